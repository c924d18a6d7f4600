/*
 * Gives a corpse the light level it is drawn with. BodyLight.of samples the world light at each
 * counted rig body, keeps the brightest block and sky light of them, adds the entity's own emitted
 * light, and stores the result on the Corpse with the frame it was read and drawn in. That stored
 * value is reused for a few frames. BodyLight.drawnWith hands it to entity rendering only when it
 * was already drawn in the current frame. All sampling goes through the shared mutable AT cursor
 * and POS vector, so calls must not run at the same time on different threads.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Gfx;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;

import org.joml.Vector3d;

/** Samples the world lighting for a corpse: the brightest light across the rig's intact bodies,
 *  combined with whatever the entity itself emits, cached for a few frames. */
public final class BodyLight {

    /** Frames a cached light is reused before it is sampled again. */
    private static final int KEEP_FRAMES = 4;
    /**
     * Scratch cursor reused by every at() call; it is reset with set() on entry, so no position
     * carries over between calls.
     */
    private static final BlockPos.MutableBlockPos AT = new BlockPos.MutableBlockPos();
    /**
     * Scratch vector that renderPos writes into; atBody reads it at once, before the next body
     * overwrites it.
     */
    private static final Vector3d POS = new Vector3d();

    private BodyLight() {
    }

    /** The corpse's lighting: the brightest light of any intact body in the rig (or the main body
     *  when none qualifies), combined with the entity's own glow. */
    static int of(Corpse corpse, BlockAndTintGetter level, double alpha) {
        long frame = RenderState.frame;
        // Reuse the stored light while it exists and is younger than KEEP_FRAMES. For example, a
        // reading at frame 10 serves frames 10 to 13 and is resampled at 14. The frame >=
        // lightRead test forces a fresh reading if the frame counter has moved backwards.
        if (corpse.light >= 0 && frame - corpse.lightRead < KEEP_FRAMES && frame >= corpse.lightRead) {
            corpse.lightDrawn = frame;
            return corpse.light;
        }
        // -1 marks that no body has been sampled yet; a real packed light is never negative.
        int light = -1;
        if (corpse.rig != null) {
            for (Bone b : corpse.rig.bones) {
                if (b.shattered || b.body.disabled) {
                    continue;
                }
                // Limbs cut away from the rig are skipped, so a severed part does not light the
                // rest of the corpse. The root always counts.
                if (b != corpse.rig.root && b.isDetached()) {
                    continue;
                }
                // The first counted body seeds the value, and each later one keeps the brighter
                // block and sky channel.
                light = light < 0 ? atBody(level, b.body, alpha) : brighter(light, atBody(level, b.body, alpha));
            }
        }
        // No body qualified, either because there is no rig or because every bone was shattered,
        // disabled or detached. The main body's position is used instead.
        if (light < 0) {
            light = atBody(level, corpse.mainBody(), alpha);
        }
        light = GlowLight.withGlow(light, ownGlow(corpse.entity, level));
        // The reading is stored as both read and drawn in this frame, so drawnWith accepts it for
        // the rest of the frame.
        corpse.light = light;
        corpse.lightRead = frame;
        corpse.lightDrawn = frame;
        return light;
    }

    /** What the dead entity itself emits: its renderer's block light measured against the world's
     *  block light at its light probe position. Zero while on fire, without a renderer, or when the
     *  renderer throws. */
    static int ownGlow(LivingEntity entity, BlockAndTintGetter level) {
        if (entity == null || entity.isOnFire() || entity.level() == null) {
            return 0;
        }
        try {
            EntityRenderer renderer = MobTextures.rendererFor(entity);
            if (renderer == null) {
                return 0;
            }
            // The renderer's own packed light at full partial tick. Only its block channel is
            // compared with the world's block light at the probe cell.
            int drawn = renderer.getPackedLightCoords(entity, 1.0F);
            BlockPos at = BlockPos.containing(entity.getLightProbePosition(1.0F));
            return GlowLight.glow(LightTexture.block(drawn), entity.level().getBrightness(LightLayer.BLOCK, at));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** Light at one body's interpolated render position. */
    private static int atBody(BlockAndTintGetter level, RigidBody body, double alpha) {
        Vector3d p = body.renderPos(alpha, POS);
        return at(level, p.x, p.y, p.z);
    }

    /** Packed light keeping the brighter channel of each component. */
    public static int brighter(int l1, int l2) {
        // Each channel is compared on its own. For example, block 5 / sky 15 against block 12 /
        // sky 3 gives block 12 / sky 15.
        return LightTexture.pack(Math.max(LightTexture.block(l1), LightTexture.block(l2)),
                Math.max(LightTexture.sky(l1), LightTexture.sky(l2)));
    }

    /** Light to draw an entity with: its corpse's light when that was drawn this frame, otherwise
     *  the vanilla packed light. */
    public static int drawnWith(LivingEntity entity, float partial) {
        Corpse c = RagdollManager.get().corpseOf(entity);
        // The corpse light is used only if of() ran in this exact frame. A corpse not yet sampled
        // this frame falls back to vanilla lighting, not to a stale value.
        if (c != null && !c.invalid && c.light >= 0 && c.lightDrawn == RenderState.frame) {
            return c.light;
        }
        return Minecraft.getInstance().getEntityRenderDispatcher().getPackedLightCoords(entity, partial);
    }

    /** The corpse's light if already drawn this frame, otherwise a fresh reading. */
    static int drawnWith(Corpse c, BlockAndTintGetter level) {
        if (c.light >= 0 && c.lightDrawn == RenderState.frame) {
            return c.light;
        }
        // Samples with the ragdoll manager's current interpolation alpha. of() may still return a
        // cached reading a few frames old.
        return of(c, level, RagdollManager.get().alpha);
    }

    /** Light at one world position: the cell itself and the cell above; a solid cell also takes
     *  its horizontal neighbours and the cell below. */
    public static int at(BlockAndTintGetter level, double x, double y, double z) {
        BlockPos.MutableBlockPos p = AT.set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        // A solid-render cell contributes no light of its own.
        boolean solid = Gfx.solidRender(level.getBlockState(p), level, p);
        // The cell above is always read, so a body resting on the top face of a block still picks
        // up the light of the air over it.
        int light = solid ? 0 : LevelRenderer.getLightColor(level, p);
        // Always take the cell above as well.
        light = brighter(light, LevelRenderer.getLightColor(level, p.move(Direction.UP)));
        // Each probe is undone straight after it, so the cursor is back on the starting cell
        // before the next offset is applied.
        p.move(Direction.DOWN);
        if (solid) {
            // Enclosed: also probe the horizontal neighbours and the cell below.
            for (Direction d : Direction.Plane.HORIZONTAL) {
                light = brighter(light, LevelRenderer.getLightColor(level, p.move(d)));
                // Step back from the neighbour so the next horizontal direction is taken from the
                // centre cell again.
                p.move(d.getOpposite());
            }
            light = brighter(light, LevelRenderer.getLightColor(level, p.move(Direction.DOWN)));
            // Return to the centre cell after the downward probe, so the cursor ends where it
            // began.
            p.move(Direction.UP);
        }
        return light;
    }
}
