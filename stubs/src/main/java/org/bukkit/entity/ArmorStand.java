// Stand-in for Bukkit's ArmorStand.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    private boolean visible = true, small, marker;

    public boolean isVisible() { return visible; }
    public void setVisible(boolean value) { visible = value; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean value) { small = value; }
    public boolean isMarker() { return marker; }
    public void setMarker(boolean value) { marker = value; }
}
