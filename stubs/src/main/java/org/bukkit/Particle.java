// Stand-in for Bukkit's Particle: particles are not drawn by the stand-in.
package org.bukkit;

public enum Particle { BLOCK }
