// Stand-in for Bukkit's AttributeInstance: an entity's attribute; no modifiers, so the value is the base value.
package org.bukkit.attribute;

public class AttributeInstance {
    private double base;

    public AttributeInstance(Attribute attribute) { this.base = attribute.getDefaultValue(); }

    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}
