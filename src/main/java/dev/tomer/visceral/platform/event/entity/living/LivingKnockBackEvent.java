/*
 * An entity is knocked back. Listeners may change the strength and the direction ratios, or
 * cancel; the originals stay as they came.
 */
package dev.tomer.visceral.platform.event.entity.living;

import dev.tomer.visceral.platform.event.Cancelable;

import net.minecraft.world.entity.LivingEntity;

/**
 * Canceling drops the knockback as a whole, while the setters below only reshape it; the two paths
 * are independent, so setting strength to zero does not mark the event canceled.
 */
@Cancelable
public class LivingKnockBackEvent extends LivingEvent
{
    private float strength;
    /**
     * Only x and z ratios are carried; the event has no vertical part to change.
     */
    private double ratioX;
    private double ratioZ;
    /**
     * These three have no setters and cannot change after construction, so a listener can always
     * compare the current strength and ratios against them to see how far earlier listeners moved
     * them.
     */
    private final float originalStrength;
    private final double originalRatioX;
    private final double originalRatioZ;

    /**
     * Nothing here ties the current values to the originals: a caller that passes the same numbers
     * in both sets starts them equal, and a caller that passes different ones starts them apart.
     */
    public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ,
                                float originalStrength, double originalRatioX, double originalRatioZ)
    {
        super(target);
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
        this.originalStrength = originalStrength;
        this.originalRatioX = originalRatioX;
        this.originalRatioZ = originalRatioZ;
    }

    public float getStrength()
    {
        return strength;
    }

    public void setStrength(float strength)
    {
        this.strength = strength;
    }

    public double getRatioX()
    {
        return ratioX;
    }

    public void setRatioX(double ratioX)
    {
        this.ratioX = ratioX;
    }

    public double getRatioZ()
    {
        return ratioZ;
    }

    public void setRatioZ(double ratioZ)
    {
        this.ratioZ = ratioZ;
    }
}
