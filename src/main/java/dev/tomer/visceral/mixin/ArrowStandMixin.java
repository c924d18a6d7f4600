/*
 * Makes arrows treat a giant's body, as reported by GiantStand, like a block. At the start of
 * every tick a flying arrow tests its path for a body. On a hit it runs vanilla's block-hit
 * handling, advances itself, and marks itself stuck both in a cached field and in persistent data.
 * A stuck arrow asks GiantStand every few ticks whether the body still holds it and, if not,
 * leaves the ground state so it falls. On the client, hits on living entities are left to the
 * server.
 */
package dev.tomer.visceral.mixin;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.size.GiantStand;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Lets arrows stick in a giant's body as if it were a block, and falls them out again once the body is gone.
 */
@Mixin(AbstractArrow.class)
public abstract class ArrowStandMixin {

    @Shadow
    protected boolean inGround;
    /**
     * Reset to 0 when the arrow is freed from a body.
     */
    @Shadow
    private int life;

    @Shadow
    protected abstract void onHitBlock(BlockHitResult hit);

    @Shadow
    @Nullable
    protected abstract EntityHitResult findHitEntity(Vec3 from, Vec3 to);

    /**
     * Injected at HEAD so the body test runs before vanilla moves the arrow or processes its
     * ground state this tick.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void visceral$giantBodies(CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        try {
            // Any arrow in the ground goes through held, even when GiantStand is off; only arrows
            // flagged as stuck in a giant are acted on there.
            if (inGround) {
                visceral$held(self);
            } else if (!self.isNoPhysics() && GiantStand.on(self.level())) {
                visceral$fly(self);
            }
        } catch (RuntimeException e) {
            // Runs every tick: logged once.
            LogOnce.warn("an arrow and a giant's body", e);
        }
    }

    /** Cached "stuck in a giant" flag: 0 not read yet, 1 yes, 2 no. Persisted as {@code visceral:inGiant}. */
    @Unique
    private byte visceral$inGiant;

    @Unique
    private void visceral$held(AbstractArrow self) {
        if (visceral$inGiant == 0) {
            // Read lazily from persistent data, so the flag survives a save and reload.
            visceral$inGiant = self.getPersistentData().getBoolean("visceral:inGiant") ? (byte) 1 : (byte) 2;
        }
        // Checked every fourth tick, staggered by entity id
        if (visceral$inGiant == 1 && (self.tickCount + self.getId() & 3) == 0) {
            if (!GiantStand.holdsShot(self.level(), self.position())) {
                // The body is gone: let the arrow fall
                inGround = false;
                Vec3 v = self.getDeltaMovement();
                // Each axis of velocity is scaled by a random factor in [0, 0.2), so the arrow
                // drops away slowly instead of keeping its old speed.
                self.setDeltaMovement(v.multiply(self.level().getRandom().nextFloat() * 0.2F, self.level().getRandom().nextFloat() * 0.2F, self.level().getRandom().nextFloat() * 0.2F));
                life = 0;
                visceral$inGiant = 2;
                self.getPersistentData().remove("visceral:inGiant");
            }
        }
    }

    /** In flight: if this tick's path meets a giant's body before any block or entity, hit the body as a block. */
    @Unique
    private void visceral$fly(AbstractArrow self) {
        Vec3 from = self.position();
        Vec3 way = self.getDeltaMovement();
        // The segment is one tick's travel at the current velocity.
        Vec3 to = from.add(way);

        // Null means the segment meets no giant body.
        BlockHitResult hit = GiantStand.shot(self, from, to);
        if (hit == null) {
            return;
        }

        // A real block at or before the body is hit the vanilla way
        BlockHitResult block = self.level().clip(new net.minecraft.world.level.ClipContext(from, to, net.minecraft.world.level.ClipContext.Block.COLLIDER, net.minecraft.world.level.ClipContext.Fluid.NONE, self));
        // Blocks are clipped with collider shapes and fluids are ignored; with <=, a block at the
        // same distance as the body wins.
        if (block.getType() != HitResult.Type.MISS && block.getLocation().distanceToSqr(from) <= hit.getLocation().distanceToSqr(from)) {
            return;
        }

        // So is an entity in front of the body
        if (findHitEntity(from, hit.getLocation()) != null) {
            // An entity on the way to the body point takes precedence; returning leaves the arrow
            // to vanilla's own entity hit this tick.
            return;
        }

        // Position just short of the hit point, so the arrow rests against the body
        Vec3 rest = hit.getLocation().subtract(way.normalize().scale(0.05));
        // The block position comes from a point 0.05 back along the flight direction, so it lies
        // on the arrow's side of the body surface.
        BlockHitResult in = new BlockHitResult(hit.getLocation(), hit.getDirection(), BlockPos.containing(rest), false);
        // If the platform's impact event is cancelled, the arrow flies on as if nothing was hit.
        if (dev.tomer.visceral.platform.Platform.services().projectileImpactCancelled(self, in)) {
            return;
        }

        onHitBlock(in);

        // Move on by the new velocity, as the rest of tick would
        Vec3 d = self.getDeltaMovement();
        // setPos does no collision check, so this step can't be stopped by anything in the way.
        self.setPos(self.getX() + d.x, self.getY() + d.y, self.getZ() + d.z);

        visceral$inGiant = 1;
        // Both the cache and the persistent tag are set, so held uses the fast path now and a
        // reload restores the flag.
        self.getPersistentData().putBoolean("visceral:inGiant", true);
    }

    /** On the client, arrows don't hit living entities; the server decides those hits. */
    @Inject(method = "onHitEntity", at = @At("HEAD"), cancellable = true)
    private void visceral$serverSaysWhatWentIn(EntityHitResult result, CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow) (Object) this;
        // Only living targets are skipped on the client; hits on other entities still run there.
        if (self.level().isClientSide() && result.getEntity() instanceof LivingEntity) {
            ci.cancel();
        }
    }
}
