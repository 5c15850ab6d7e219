// Stand-in for Bukkit's AttributeInstance: an entity's attribute; no modifiers, so the value is the base value.
package org.bukkit.attribute;

public class AttributeInstance {
    private final Attribute attribute;
    private double base;

    public AttributeInstance(Attribute attribute) { this.attribute = attribute; this.base = attribute.getDefaultValue(); }

    public Attribute getAttribute() { return attribute; }
    public void setBaseValue(double value) { base = value; }
    public double getValue() { return base; }
}
