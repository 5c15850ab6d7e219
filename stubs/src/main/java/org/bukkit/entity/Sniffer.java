// Stand-in for Bukkit's Sniffer: a sniffer.
package org.bukkit.entity;

public class Sniffer extends Ageable { }
