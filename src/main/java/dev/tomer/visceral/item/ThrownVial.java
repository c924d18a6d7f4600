/*
 * Makes the projectile that VialItem spawns; when it hits something on the server, the liquid of
 * the vial it carries bursts at the point of impact, credited to the thrower when that is a server
 * player, and then the projectile is removed.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.VialSplash;
import dev.tomer.visceral.dummy.VisceralEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * A thrown splash vial. On impact the server bursts the vial's liquid at the hit location and removes the
 * projectile.
 */
public class ThrownVial extends ThrowableItemProjectile {
    /**
     * Used when the entity type creates the projectile, for example when it is loaded, not thrown.
     */
    public ThrownVial(EntityType<? extends ThrownVial> type, Level level) { super(type, level); }

    public ThrownVial(Level level, LivingEntity thrower) {
        super(VisceralEntities.THROWN_VIAL.get(), thrower, level);
    }

    /**
     * The item shown when none has been set, taken from the LIFE vial.
     */
    @Override protected Item getDefaultItem() { return VisceralItems.VIALS.get(Liquid.LIFE).get(); }

    /**
     * Gravity per tick.
     */
    @Override protected double getDefaultGravity() { return 0.05F; }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // The isRemoved check keeps a projectile that has already been discarded from bursting
        // twice.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;

        if (getItem().getItem() instanceof VialItem vial) {
            // A carried item that is not a vial gives no burst, but the projectile is still
            // removed.
            VialSplash.burst(level, result.getLocation(), vial.liquid, getOwner() instanceof ServerPlayer p ? p : null);
        }
        discard();
    }
}
