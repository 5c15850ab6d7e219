// Stand-in for Bukkit's FluidCollisionMode: which fluids a ray trace hits.
package org.bukkit;

public enum FluidCollisionMode { NEVER, SOURCE_ONLY, ALWAYS }
