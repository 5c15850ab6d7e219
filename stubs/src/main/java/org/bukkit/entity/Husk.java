// Stand-in for Bukkit's Husk: a husk (desert zombie).
package org.bukkit.entity;

public class Husk extends Ageable { }
