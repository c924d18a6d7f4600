/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.RangedAttribute: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue, maxValue;

    /**
     * Unlike Minecraft, no check that minValue ≤ default ≤ maxValue.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        super(descriptionId, defaultValue);
        this.minValue = minValue;
        this.maxValue = maxValue;
    }
    public double getMaxValue() { return maxValue; }
    @Override public double sanitizeValue(double value) { return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value)); }
}
