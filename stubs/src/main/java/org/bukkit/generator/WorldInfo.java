// Stand-in for Bukkit's WorldInfo: a world's name and height range.
package org.bukkit.generator;

public interface WorldInfo {
    String getName();
    int getMinHeight();
    int getMaxHeight();
}
