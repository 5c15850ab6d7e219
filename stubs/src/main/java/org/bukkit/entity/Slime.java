// Stand-in for Bukkit's Slime: a mob with a size.
package org.bukkit.entity;

public class Slime extends Mob {
    private int size = 1;

    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
}
