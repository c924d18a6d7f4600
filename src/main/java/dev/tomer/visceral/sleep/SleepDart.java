/*
 * Projectile entity shared by the sleeping dart and sleeping arrow. The entity type it was built
 * with decides which one it is, and through that its base damage, pickup item and range behaviour.
 * On each server tick, after the vanilla arrow update, a dart still in flight measures its
 * distance from the point where it was first tracked, and it is slowed a single time once past its
 * range. On hitting a living target it hands the target and its owner to Drowsy.dose. Only the
 * spent flag is written to save data.
 */
package dev.tomer.visceral.sleep;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** The sleeping dart and sleeping arrow, told apart by {@link #isDart()}. */
public final class SleepDart extends AbstractArrow {
    /** Dart range in blocks; past it the dart slows down. */
    public static final double DART_RANGE = 16.0;
    private static final double DART_DAMAGE = 0.4;
    private static final double ARROW_DAMAGE = 0.5;

    @Nullable
    private Vec3 start;
    /**
     * Set once the range slowdown has been applied, so the quarter-speed cut never stacks. Saved
     * under "Spent".
     */
    private boolean spent;

    public SleepDart(EntityType<? extends SleepDart> type, Level level) {
        super(type, level);
        setBaseDamage(isDart() ? DART_DAMAGE : ARROW_DAMAGE);
    }

    public SleepDart(EntityType<? extends SleepDart> type, LivingEntity shooter, Level level,
                     @Nullable ItemStack weapon) {
        super(type, shooter, level,
                new ItemStack(type == SleepRegistry.DART_ENTITY.get()
                        ? SleepRegistry.SLEEPING_DART.get() : SleepRegistry.SLEEPING_ARROW.get()),
                weapon);
        setBaseDamage(isDart() ? DART_DAMAGE : ARROW_DAMAGE);
    }

    /** True for a sleeping dart, false for a sleeping arrow. */
    public boolean isDart() {
        return getType() == SleepRegistry.DART_ENTITY.get();
    }

    @Override
    public void tick() {
        super.tick();
        // Only server-side darts that are still flying and not yet slowed are tracked. Arrows and
        // stuck darts skip the range check.
        if (level().isClientSide() || !isDart() || spent || inGround) {
            return;
        }
        // The first tracked tick records the launch point, and the check starts on the tick after.
        // Comparing squared distances avoids a square root: a range of 16 blocks gives 256.
        if (start == null) {
            start = position();
        } else if (position().distanceToSqr(start) > DART_RANGE * DART_RANGE) {
            // Out of range: the dart loses most of its speed once.
            spent = true;
            // Scaling by 0.25 turns a speed of 3 blocks per tick into 0.75.
            setDeltaMovement(getDeltaMovement().scale(0.25));
        }
    }

    @Override
    protected void doPostHurtEffects(LivingEntity target) {
        super.doPostHurtEffects(target);
        // The owner is passed exactly as returned, so it may be null.
        Drowsy.dose(target, getOwner());
    }

    @Override
    protected ItemStack getDefaultPickupItem() {
        return new ItemStack(isDart()
                ? SleepRegistry.SLEEPING_DART.get() : SleepRegistry.SLEEPING_ARROW.get());
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Spent", spent);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without the key reads as false, so the dart is treated as unspent.
        spent = tag.getBoolean("Spent");
    }
}
