// Stand-in for Bukkit's ArmorStand: its looks are not rendered, so they are not kept.
package org.bukkit.entity;

public class ArmorStand extends LivingEntity {
    public void setVisible(boolean value) { }
    public void setSmall(boolean value) { }
    public void setMarker(boolean value) { }
}
