/*
 * A sand projectile that flies as an ordinary arrow until it strikes a living body, then stays
 * fixed to that body. When it strikes, the server syncs the victim's id, the strike offset, the
 * victim's body yaw and the spear's own yaw. Every side can then rebuild the spear's position and
 * facing from the body on each tick. onHitEntity writes that state on the server. tick then
 * follows the body, lets each client fire ON_STRUCK once, and has only the server call comeApart.
 * The server does so when the pin lapses, the victim dies or is gone, or an unstuck spear rests in
 * the ground or flies too long. comeApart is the single way out: it hands the spear to
 * SandKit.spearHome and discards it, and the home flag stops a second run.
 */
package dev.tomer.visceral.chem;

import dev.tomer.visceral.dummy.VisceralEntities;

import java.util.function.Consumer;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * A thrown spear of sand. It pins the living body it strikes for a while, then
 * comes apart and goes home to its owner.
 */
public class SandSpear extends AbstractArrow {
    /** Id of the entity the spear is stuck in, or -1 while it is not stuck. */
    private static final EntityDataAccessor<Integer> STUCK = SynchedEntityData.defineId(SandSpear.class,
            EntityDataSerializers.INT);
    /** Size multiplier of the spear, synced so clients can read it. */
    private static final EntityDataAccessor<Float> SCALE = SynchedEntityData.defineId(SandSpear.class,
            EntityDataSerializers.FLOAT);
    /** Where the shaft was struck, as an offset from the victim */
    private static final EntityDataAccessor<Vector3f> OFFSET = SynchedEntityData.defineId(SandSpear.class,
            EntityDataSerializers.VECTOR3);
    /** The victim's body yaw when struck, so a turn can be subtracted */
    private static final EntityDataAccessor<Float> YAW0 = SynchedEntityData.defineId(SandSpear.class,
            EntityDataSerializers.FLOAT);
    /** The spear's own yaw when struck */
    private static final EntityDataAccessor<Float> AIM = SynchedEntityData.defineId(SandSpear.class,
            EntityDataSerializers.FLOAT);

    /** Client-side: whether {@link #ON_STRUCK} has already fired for this spear. */
    private boolean burst;

    /** Client hook, run once when a stuck spear is first seen; a no-op until set. */
    public static Consumer<SandSpear> ON_STRUCK = s -> {
    };

    /** Server-side game time at which a stuck spear comes apart. */
    private long stuckUntil = -1;
    /** Home claimed. Stops the spear coming apart twice. */
    private boolean home;

    /** Scratch buffer for the rotated offset against the victim */
    private final double[] scratch = new double[3];

    /**
     * Used when the entity type builds a spear with no owner. Pickup is disallowed here as in the
     * other constructor, so a player can never collect one.
     */
    public SandSpear(EntityType<? extends SandSpear> type, Level level) {
        super(type, level);
        pickup = Pickup.DISALLOWED;
    }

    /**
     * @param scale size multiplier of the spear.
     */
    public SandSpear(Level level, LivingEntity owner, double scale) {
        // The arrow stack only feeds the AbstractArrow constructor. Pickup is disallowed and both
        // pickup items are empty, so the spear never turns back into an item.
        super(VisceralEntities.SAND_SPEAR.get(), owner, level, new ItemStack(Items.ARROW), null);
        pickup = Pickup.DISALLOWED;
        // Stored narrowed to float in the synced slot and read back through scale() as a double,
        // for example by spearDamage when the spear hits.
        entityData.set(SCALE, (float) scale);
    }

    // ----- synced state -----------------------------------------------------

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        // The super call comes first so the arrow's own synced fields exist. The defaults make a
        // fresh spear unstuck (-1), at scale 1, with a zero offset and zero yaws.
        super.defineSynchedData(entityData);
        entityData.define(STUCK, -1);
        entityData.define(SCALE, 1f);
        entityData.define(OFFSET, new Vector3f());
        entityData.define(YAW0, 0f);
        entityData.define(AIM, 0f);
    }

    /**
     * Any value of 0 or more counts as stuck, both in tick and in onHitEntity.
     */
    public int stuckIn() {
        return entityData.get(STUCK);
    }

    /** The synced size multiplier. */
    public double scale() {
        return entityData.get(SCALE);
    }

    // ----- what it is made of -----------------------------------------------

    @Override
    protected ItemStack getDefaultPickupItem() {
        // Both pickup items are empty, so nothing is handed back even if pickup rules were to
        // allow it.
        return ItemStack.EMPTY;
    }

    @Override
    protected ItemStack getPickupItem() {
        return ItemStack.EMPTY;
    }

    @Override
    protected SoundEvent getDefaultHitGroundSoundEvent() {
        // Played when the spear lands in a block, in place of the arrow sound.
        return SoundEvents.SAND_HIT;
    }

    // ----- flight -----------------------------------------------------------

    @Override
    public void tick() {
        // The stuck branch returns before super.tick, so no arrow flight, gravity or ground
        // collision runs while the spear is pinned.
        int stuck = stuckIn();
        if (stuck >= 0) {
            // Only the id is synced, so the body is looked up again on every tick. A client that
            // cannot find the body returns here and leaves removal to the server.
            Entity body = level().getEntity(stuck);
            if (body == null || !body.isAlive()) {
                // the victim is gone or dead: the spear comes apart
                if (!level().isClientSide())
                    comeApart();
                return;
            }
            // A living body uses yBodyRot, the same angle YAW0 stored, so the turn is measured
            // between like angles.
            float yaw = body instanceof LivingEntity l ? l.yBodyRot : body.getYRot();
            float yaw0 = entityData.get(YAW0);
            Vector3f o = entityData.get(OFFSET);
            // rotate the stored offset by how far the body has turned since the strike
            SandKitRules.stuckOffset(o.x, o.y, o.z, yaw0, yaw, scratch);
            // The previous position is recorded before moving, so rendering interpolates from last
            // tick's spot instead of jumping.
            setOldPosAndRot();
            // scratch holds the rotated offset that stuckOffset wrote just above.
            setPos(body.getX() + scratch[0], body.getY() + scratch[1], body.getZ() + scratch[2]);
            // The spear turns with the body. For example, with AIM 90, YAW0 10 and the body now at
            // 40, the yaw becomes 90 - (40 - 10) = 60.
            setYRot(entityData.get(AIM) - (yaw - yaw0));
            setDeltaMovement(Vec3.ZERO);
            // burst is a plain field on this instance, not synced, so each client fires ON_STRUCK
            // once for its own copy of the spear.
            if (level().isClientSide()) {
                if (!burst) {
                    burst = true;
                    ON_STRUCK.accept(this);
                }
                return;
            }
            // the pin has lapsed
            if (level().getGameTime() >= stuckUntil)
                comeApart();
            return;
        }

        // Unstuck flight runs the arrow's own movement and hit checks, which may call onHitEntity.
        // After it, the server ends a spear that has been in the ground for 30 ticks or has lived
        // for 100 ticks, whichever comes first.
        super.tick();

        // only the server decides when a spear comes apart
        if (level().isClientSide())
            return;
        // a spear resting in the ground, or flying too long, comes apart
        if (inGround && inGroundTime >= 30 || tickCount >= 100)
            comeApart();
    }

    /**
     * Runs on both sides. The spear ignores its owner and does nothing once it is stuck or already
     * going home, so it can pin only one body.
     */
    @Override
    protected void onHitEntity(EntityHitResult result) {
        Entity target = result.getEntity();
        Entity owner = getOwner();
        if (target == owner || stuckIn() >= 0 || home)
            return;

        // Damage comes from the synced scale. The trident source credits the owner when there is
        // one, and otherwise the spear itself.
        float damage = (float) SandKitRules.spearDamage(scale());
        boolean hurt = target.hurt(damageSources().trident(this, owner == null ? this : owner), damage);
        // The sound plays whether or not the hurt call landed.
        playSound(SoundEvents.TRIDENT_HIT, 1f, 0.8f);

        // isAlive is checked after the damage, so a lethal hit skips pinning and falls through to
        // comeApart below.
        if (target instanceof LivingEntity body && body.isAlive()) {
            if (!level().isClientSide()) {
                // where the shaft meets the body's box
                Vec3 at = SandKitRules.strikePoint(
                        position(),
                        getDeltaMovement(),
                        body.getBoundingBox());
                // Keeps the strike height between 0.1 and 95% of the body's height. For example, a
                // body 1.8 tall struck 2.0 above its feet gets 1.71, and one struck at its feet
                // gets 0.1.
                double oy = Math.max(.1, Math.min(body.getBbHeight() * .95, at.y - body.getY()));
                entityData.set(OFFSET,
                        new Vector3f((float) (at.x - body.getX()), (float) oy, (float) (at.z - body.getZ())));
                // YAW0 and AIM are taken at the same moment, so tick can later subtract exactly
                // the turn made since the strike.
                entityData.set(YAW0, body.yBodyRot);
                entityData.set(AIM, getYRot());
                // pinned exactly where it is shown, not where the arrow clipped in.
                setPos(at.x, body.getY() + oy, at.z);
                // how long the sand holds before it lets go and comes home
                stuckUntil = level().getGameTime() + 40;
                // From here on the server's tick follows this body. The 40-tick pin below matches
                // the 40 ticks added to stuckUntil.
                entityData.set(STUCK, body.getId());
                // With no physics, the spear does not collide with the victim's box or with blocks
                // while tick moves it by setPos.
                setNoPhysics(true);
                setDeltaMovement(Vec3.ZERO);
                if (hurt || body.isAlive())
                    SandKit.pin(body, 40);
                // The bite runs only when the owner is a server player and the victim is still
                // alive.
                if (owner instanceof ServerPlayer sp && body.isAlive())
                    SandPower.spearBite(sp, body, at);
            }
            // Returns on the client too, so a living target never reaches comeApart from this
            // method.
            return;
        }

        // not a living target, or it died under the spear: home the spear here
        if (!level().isClientSide())
            comeApart();
    }

    /**
     * Sends the spear home to its owner and removes it. Runs at most once.
     */
    void comeApart() {
        // Both tick and onHitEntity can reach this method. The flag makes every later call return,
        // so spearHome runs at most once.
        if (home)
            return;
        home = true;
        SandKit.spearHome(getOwner(), this);
        discard();
    }

    // ----- persistence and picking ------------------------------------------

    @Override
    public boolean shouldBeSaved() {
        // The spear is never written to the save, so it does not come back on reload. stuckUntil
        // and home are not stored.
        return false;
    }

    @Override
    public boolean isPickable() {
        // Not pickable, so player picking and aiming pass through the spear.
        return false;
    }
}
