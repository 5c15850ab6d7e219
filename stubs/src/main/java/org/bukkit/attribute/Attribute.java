// Stand-in for Bukkit's Attribute: the attributes this project sets, with their default base values.
package org.bukkit.attribute;

public enum Attribute {
    MAX_HEALTH(20), ATTACK_DAMAGE(2), MOVEMENT_SPEED(0.1), SCALE(1);

    private final double defaultValue;

    Attribute(double defaultValue) { this.defaultValue = defaultValue; }

    public double getDefaultValue() { return defaultValue; }
}
