// Part of the stand-in Minecraft server (stubs/): plain host work for the plugin, nothing drawn.
package standin;

import org.bukkit.attribute.AttributeInstance;

/** An attribute with its base value; no modifiers are modelled, so the value is the base. */
final class StandInAttribute implements AttributeInstance {
    private double base;

    StandInAttribute(double base) {
        this.base = base;
    }

    @Override public double getBaseValue() { return base; }
    @Override public void setBaseValue(double value) { base = value; }
    @Override public double getValue() { return base; }
}
