// Stand-in for Bukkit's HappyGhast: a happy ghast, which players can ride.
package org.bukkit.entity;

public class HappyGhast extends Ageable { }
