/*
 * Draws every live ragdoll corpse each frame, then the other gore layers on top: loose pieces,
 * wounds, dust, slime heaps, stains, blood drops, stuck projectiles and living wounds. renderAll
 * picks a detail tier for each corpse, culls it by distance, by facing away from the camera, by
 * the frustum and by a budget, and hands the rest to renderCorpse. renderCorpse places the pose
 * stack at the physics body, temporarily rewrites entity and RenderState fields, and calls the mob
 * renderer; pose hooks call back into applyPose, which sets each model part from its rigid body.
 * renderGore then draws stains and stump caps straight from the bodies, in the same light. The
 * scratch matrices, pools and RenderState fields are plain statics shared by every call, so each
 * draw saves what it changes and puts it back in finally blocks.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.client.draw.PoseDriver;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BloodParticle;
import dev.tomer.visceral.client.gore.BloodStyle;
import dev.tomer.visceral.client.gore.BoneShapes;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.compat.EmfCompat;
import dev.tomer.visceral.compat.citadel.CitadelInfo;
import dev.tomer.visceral.compat.epicfight.EfEntityUi;
import dev.tomer.visceral.compat.epicfight.EfPoseAdapter;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.ModList;
import dev.tomer.visceral.platform.client.Gfx;
import dev.tomer.visceral.platform.client.Vx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaterniond;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Draws every corpse in the world: each mob model positioned at the body the physics
 * moves.
 */
public final class CorpseRenderer {
    /** 160 blocks, squared — past this a corpse is not drawn at all. */
    private static final double RENDER_DISTANCE_SQ = 25_600.0;

    /** Frames a knocked-down rigged corpse may go unposed before it is given up on. */
    private static final int MAX_MISSED_POSES = 40;

    /**
     * Read once at class load; a null ModList counts as Epic Fight being absent.
     */
    private static final boolean EPIC_FIGHT = ModList.get() != null && ModList.get().isLoaded("epicfight");

    /** Corpse count per LOD tier (0 near, 1 far, 2 very far). */
    static final int[] LOD_COUNTS = new int[3];

    /** Entity types that have already thrown — log them once, not every frame. */
    private static final Set<EntityType<?>> FAILED = Collections.synchronizedSet(new HashSet<>());

    private CorpseRenderer() {}

    /**
     * Corpses are drawn first, then each later layer runs inside PoseStacks.run with its label and
     * the shared stack, in a fixed order ending with the optional debug overlay.
     */
    static void renderAll(PoseStack matrices, float partialTick, MultiBufferSource.BufferSource bufferSource) {
        RagdollManager ragdolls = RagdollManager.get();
        ClientLevel level = Minecraft.getInstance().level;
        // Returning here also skips the reset below, so LOD_COUNTS keeps the previous frame's
        // tallies.
        if (level == null) return;

        double frameTime = RenderState.frameTime;
        // Camera look direction, for skipping corpses behind the camera.
        Vector3f look = Minecraft.getInstance().gameRenderer.getMainCamera().getLookVector();
        // Level of detail — far corpses skip their pieces and draw only plain stump caps.
        double lod = VisceralConfig.CLIENT.lodDistance.get();
        double lodSq = lod * lod;
        // Counts are tallied for every corpse within range, before the behind-camera, frustum and
        // budget tests, so they include corpses skipped later in the loop.
        Arrays.fill(LOD_COUNTS, 0);

        // Budget for corpses that are not knocked down; knocked-down bodies never reach the
        // decrement because of the short-circuit in the budget test.
        int drawn = VisceralConfig.CLIENT.maxDrawnCorpses.get();
        for (Corpse corpse : ragdolls.corpses()) {
            // An invalid corpse, or one past 160 blocks, is skipped entirely, even when it has
            // pending wound work.
            boolean visible = !corpse.invalid
                    && corpse.mainBody().pos.distanceSquared(RenderState.cam) <= RENDER_DISTANCE_SQ;
            if (visible) {
                double d2 = corpse.mainBody().pos.distanceSquared(RenderState.cam);
                // With a LOD distance of 32: a corpse 20 blocks away is tier 0, 40 blocks is tier
                // 1, and 70 blocks is tier 2, since 4 × lodSq is the square of twice the LOD
                // distance.
                corpse.lod = d2 > 4 * lodSq ? 2 : d2 > lodSq ? 1 : 0;
                LOD_COUNTS[corpse.lod]++;
                // The test needs d2 above 36, so anything within 6 blocks is never counted as
                // behind; beyond that, a corpse counts as behind when the cosine between the look
                // vector and the direction to it is below -0.45, about 117 degrees off the view
                // line.
                Vector3d p = corpse.mainBody().pos;
                // Past a small range, a corpse well behind the camera is skipped.
                boolean behind = d2 > 36 && (p.x - RenderState.cam.x) * look.x()
                        + (p.y - RenderState.cam.y) * look.y()
                        + (p.z - RenderState.cam.z) * look.z() < -0.45 * Math.sqrt(d2);
                // Pending wound work is drawn regardless of culling.
                if ((behind || !visible(corpse.ragdoll)) && !VoxelDamage.hasPending(corpse.entity)) continue;
                // The local player's own downed body is not drawn in first person or through
                // the dying eyes, unless the death camera shows it; pending wound work is
                // still posed unseen.
                if (corpse.entity == Minecraft.getInstance().player
                        && (corpse.knockdown && Minecraft.getInstance().options.getCameraType().isFirstPerson()
                            || DeathCamera.inDyingEyes()) && !DeathCamera.seesOwnBody()) {
                    // Only wound work is done for the player's own hidden body: it is posed into
                    // NullBufferSource.INSTANCE with the corpse's own alpha swapped in, and the
                    // shared alpha is put back even if posing throws.
                    if (VoxelDamage.hasPending(corpse.entity)) {
                        double fade = ragdolls.alpha;
                        double a = corpse.renderAlpha(fade);
                        ragdolls.alpha = a;
                        try {
                            VoxelDamage.poseUnseen(() -> renderCorpse(corpse, matrices, partialTick,
                                    NullBufferSource.INSTANCE, level, a, frameTime));
                        } finally {
                            ragdolls.alpha = fade;
                        }
                    }
                    // The player's own hidden body never gets its pieces drawn or a budget slot
                    // used.
                    continue;
                }
                // Example with a budget of 2: the third non-knocked-down corpse finds drawn at 0
                // and is skipped, unless wound work is pending for it.
                if (!corpse.knockdown && (drawn-- <= 0) && !VoxelDamage.hasPending(corpse.entity)) continue;
                // Set only for corpses that pass every cull and the budget.
                corpse.drawnFrame = RenderState.frame;

                long t = Perf.start();
                // The shared interpolation alpha, read by applyPose and the gore code, becomes
                // this corpse's renderAlpha for the draw; the finally block puts the frame value
                // back even if drawing throws.
                double fade = ragdolls.alpha;
                double a = corpse.renderAlpha(fade);
                ragdolls.alpha = a;
                try {
                    renderCorpse(corpse, matrices, partialTick, bufferSource, level, a, frameTime);
                    Perf.stop(Perf.Section.CORPSES, t);

                    // Pieces are cut from the corpse, so they fade with it; the farthest tier
                    // skips them.
                    if (corpse.lod < 2) {
                        t = Perf.start();
                        try {
                            // Pieces use the same sink and char level as the body at this frame
                            // time, and a frozen corpse tints them.
                            Gibs.render(corpse.gibs, matrices, bufferSource, RenderState.cam, a,
                                    corpse.sinkOffset(frameTime), corpse.charLevel(frameTime),
                                    corpse.frozen ? 0xBFDCFF : 0xFFFFFF);
                        } catch (RuntimeException ex) {
                            // A broken piece list drops this body's pieces, not the whole
                            // corpse pass.
                            LogOnce.warn("drawing a body's pieces", ex);
                        }
                        Perf.stop(Perf.Section.GIBS, t);
                    }
                } finally {
                    ragdolls.alpha = fade;
                }
            }
        }

        // Piles have no per-corpse alpha, so they use the frame's shared alpha.
        PoseStacks.run("loose pieces", matrices, () -> {
            // Loose pieces shrink and sink as they fade.
            long t1 = Perf.start();
            for (RagdollManager.Loose pile : ragdolls.loose) {
                if (visible(pile.debris)) {
                    double fade = pile.fade(RenderState.now());
                    // Fade 0 keeps full size and no sink; fade 0.5 gives a shrink of 0.575 and a
                    // sink of 0.06; fade 1 gives 0.15 and 0.12 blocks.
                    Gibs.shrink = (float) (1.0 - 0.85 * fade);
                    try {
                        Gibs.render(pile.gibs, matrices, bufferSource, RenderState.cam,
                                ragdolls.alpha, 0.12 * fade, pile.charLevel, pile.tint);
                    } finally {
                        // Gibs.shrink is static, so it is reset here to keep the shrink off the
                        // next pile and off corpse pieces.
                        Gibs.shrink = 1.0f;
                    }
                }
            }
            Perf.stop(Perf.Section.GIBS, t1);
        });

        PoseStacks.run("wounds", matrices, () -> {
            long t1 = Perf.start();
            VoxelDamage.render(matrices, bufferSource);
            Perf.stop(Perf.Section.WOUNDS, t1);
        });

        // Dust flakes are timed with the gibs.
        PoseStacks.run("dust flakes", matrices, () -> {
            long t1 = Perf.start();
            DustCubes.render(matrices, bufferSource);
            Perf.stop(Perf.Section.GIBS, t1);
        });

        PoseStacks.run("slime sacs", matrices, () -> {
            long t1 = Perf.start();
            // Slime sacs, gel slimes and living gels share one timer, which is counted under
            // corpses.
            SlimeSacs.render(matrices, bufferSource, partialTick, frameTime);

            GelSlimes.render(matrices, bufferSource, ragdolls.alpha, frameTime);
            LivingGels.render(matrices, bufferSource, ragdolls.alpha);
            Perf.stop(Perf.Section.CORPSES, t1);
        });

        PoseStacks.run("stains", matrices, () -> {
            long t1 = Perf.start();
            // DecalManager takes a Vec3, so the camera vector is copied into one.
            Vec3 cam = new Vec3(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z);
            DecalManager.render(matrices, cam, bufferSource, RenderState.now());
            Perf.stop(Perf.Section.DECALS, t1);
        });

        PoseStacks.run("blood drops", matrices, () -> {
            long t1 = Perf.start();
            BloodParticle.renderAll(matrices, bufferSource, partialTick);
            Perf.stop(Perf.Section.BLOOD, t1);
        });

        PoseStacks.run("stuck projectiles", matrices, () -> StuckProjectiles.render(matrices, bufferSource, partialTick));

        PoseStacks.run("arrow outline", matrices, () -> ArrowPull.render(matrices, bufferSource));

        // Bodies still on their feet wear their wounds too.
        PoseStacks.run("living wounds", matrices, () -> LivingWounds.render(matrices, bufferSource));

        PoseStacks.run("stream ghosts", matrices, () -> BodyStream.renderGhosts(matrices, bufferSource));

        if (VisceralConfig.CLIENT.debugRender.get()) {
            PoseStacks.run("debug render", matrices, () -> DebugRenderer.render(matrices, bufferSource, ragdolls));
        }
    }

    // ─────────── frustum culling ───────────

    /** Whether a ragdoll's padded bounds are in the view frustum. */
    static boolean visible(Ragdoll ragdoll) {
        // Drawing is the default whenever there is nothing to test against.
        Frustum frustum = RenderState.frustum;
        // No frustum, or no bodies yet: draw rather than cull.
        if (frustum == null || ragdoll.bodies.isEmpty()) return true;
        // Bounds are read as min x, y, z then max x, y, z, matching the AABB constructor below.
        double[] b = ragdoll.bounds();
        // Half a block of padding around the bounds.
        return frustum.isVisible(new AABB(b[0] - 0.5, b[1] - 0.5, b[2] - 0.5, b[3] + 0.5, b[4] + 0.5, b[5] + 0.5));
    }

    private static void renderCorpse(Corpse corpse, PoseStack matrices, float partialTick,
                                     MultiBufferSource bufferSource, ClientLevel level, double alpha,
                                     double frameTime) {
        // A forced light of -1 means the light is worked out from the world.
        renderCorpse(corpse, matrices, partialTick, bufferSource, level, alpha, frameTime, -1);
    }

    /**
     * The forced light is the only change between the world pass and the GUI pass: any value of 0
     * or more skips BodyLight and the Epic Fight UI.
     */
    private static void renderCorpse(Corpse corpse, PoseStack matrices, float partialTick,
                                     MultiBufferSource bufferSource, ClientLevel level, double alpha,
                                     double frameTime, int forcedLight) {
        // A gel heap draws itself instead of the mob model.
        if (corpse.gel != null) {
            // A gel heap returns before the clocks, gear and renderGore, so it gets no stains or
            // caps.
            corpse.gel.render(matrices, bufferSource, alpha, 1.0, 0xFF);
            return;
        }

        LivingEntity entity = corpse.entity;
        EntityRenderer renderer = MobTextures.rendererFor(entity);
        // The main body gives the model origin and also drives BodyLight and sinkOffset through
        // the corpse.
        RigidBody main = corpse.mainBody();

        // The body's position comes straight from physics, smoothed between ticks by alpha.
        Vector3d pos = main.renderPos(alpha, new Vector3d());

        // A knocked-down rigged body is placed at the entity's interpolated position.
        if (corpse.knockdown && corpse.rig != null) {
            // A knocked-down entity is still moving in the world, so its model follows the
            // entity's own tick-interpolated place; physics only supplies the rig pose through
            // applyPose.
            pos.set(
                    Mth.lerp(partialTick, entity.xo, entity.getX()),
                    Mth.lerp(partialTick, entity.yo, entity.getY()),
                    Mth.lerp(partialTick, entity.zo, entity.getZ())
            );
        }

        // Worked out once so placement and gore sink by the same amount.
        double sink = corpse.sinkOffset(frameTime);

        // Light once, shared by the body and its gore.
        int light = forcedLight >= 0 ? forcedLight : BodyLight.of(corpse, level, alpha);

        // Zero the death clock (and, unless knocked down, the hurt clock) for the draw;
        // both are restored afterwards.
        int deathTime = entity.deathTime;
        int hurtTime = entity.hurtTime;
        entity.deathTime = 0;
        // The vanilla living renderer reads these clocks for its death roll and hurt tint; a
        // knocked-down body keeps its hurt clock so hits still show.
        if (!corpse.knockdown) entity.hurtTime = 0;

        // If placement throws, restore the stack and the clocks before rethrowing.
        int stackDepth = PoseStacks.depth(matrices);
        matrices.pushPose();
        try {
        // A throw from placement is rethrown without marking the corpse invalid or logging; the
        // restore here is needed because the finally block below is not yet active.
        placeCorpse(corpse, matrices, partialTick, entity, main, pos, sink, alpha, frameTime);
        } catch (RuntimeException | LinkageError ex) {
            PoseStacks.popTo(matrices, stackDepth);
            entity.deathTime = deathTime;
            entity.hurtTime = hurtTime;
            throw ex;
        }

        // The placed transform already carries a jelly's squash, so freeze the slime's own
        // squish for the draw and put it back afterwards.
        float squish = 0.0f, oSquish = 0.0f;
        // Saved before zeroing so the finally block can restore both values; for non-jelly corpses
        // the zeros are never written back.
        if (corpse.jelly && entity instanceof Slime slime) {
            squish = slime.squish;
            oSquish = slime.oSquish;
            slime.squish = 0.0f;
            slime.oSquish = 0.0f;
        }

        // Mark the corpse draw so the pose hooks can tell it apart.
        RenderState.Mode previousMode = RenderState.mode;
        RenderState.mode = RenderState.Mode.CORPSE;
        RenderState.corpse = corpse;
        // Reset so the check in the finally block can tell whether applyPose ran during this draw.
        RenderState.poseApplied = false;
        // Pose changes recorded by PoseRestore above this depth are undone after the draw.
        int restoreDepth = PoseRestore.depth();
        ItemStack[] worn = null;
        // One slots array serves the save, the dressing and the restore, so all three index by the
        // same ordinals.
        EquipmentSlot[] slots = EquipmentSlot.values();
        Object mounted = null;
        try {
            // Mounted stays null when ETF is off or the mount call throws, and unmount is still
            // called with that value.
            mounted = EmfCompat.ETF ? EmfCompat.mount(entity) : null;

            // Dress the entity in the gear the corpse keeps; the worn gear is put back after
            // the draw.
            if (corpse.gear != null && !corpse.knockdown) {
                // Gear slots past the end of corpse.gear keep the entity's own item; knocked-down
                // bodies always wear their own gear.
                worn = new ItemStack[slots.length];
                for (EquipmentSlot slot : slots) {
                    worn[slot.ordinal()] = entity.getItemBySlot(slot);
                }
                for (EquipmentSlot slot : slots) {
                    if (slot.ordinal() < corpse.gear.length) entity.setItemSlot(slot, corpse.gear[slot.ordinal()]);
                }
            }

            // beforeRender and afterRender are paired: afterRender sits in the inner finally, so
            // it runs even if the draw throws.
            PoseHooks.beforeRender(entity, renderer);
            // Mark the entity as drawn as a body for the duration of the draw.
            Object drawnAsBody = VisceralHooks.drawnAsBody;
            // The previous value is kept so a nested draw restores the outer one instead of
            // clearing it.
            VisceralHooks.drawnAsBody = entity;
            try {
                // The model is drawn into the placed stack with the entity's own yaw and the light
                // chosen above.
                PoseDriver.get().draw(renderer, entity, entity.getYRot(), partialTick, matrices,
                        bufferSource, light);
            } finally {
                VisceralHooks.drawnAsBody = drawnAsBody;
                PoseHooks.afterRender(entity);
            }
            // Epic Fight's entity UI over a living knocked-down body, in the world pass only,
            // drawn under the caller's mode rather than the corpse mode.
            if (corpse.knockdown && forcedLight < 0 && entity.isAlive() && EPIC_FIGHT) {
                // The UI draw runs under the caller's mode, and the corpse mode is restored for
                // the rest of this method.
                RenderState.Mode prior = RenderState.mode;
                RenderState.mode = previousMode;
                try {
                    EfEntityUi.draw(entity, matrices, bufferSource, partialTick);
                } finally {
                    RenderState.mode = prior;
                }
            }
        } catch (RuntimeException | LinkageError t) {
            // A body that throws is culled rather than taking the whole pass down with it.
            corpse.invalid = true;
            // FAILED is a synchronized set and add returns true only the first time, so each
            // entity type logs one warning and one debug trace, however many corpses of it fail.
            if (FAILED.add(entity.getType())) {
                Visceral.LOGGER.warn("Visceral: corpse of {} failed to render; removed: {}",
                    EntityType.getKey(entity.getType()), TypeGuard.oneLine(t));
                Visceral.LOGGER.debug("Visceral: stack trace of the failure above", t);
            }
        } finally {
            // Restores run in reverse of the setup: mod mount, slime squish, worn gear, pose
            // edits, then globals, clocks and the stack.
            EmfCompat.unmount(mounted);
            if (corpse.jelly && entity instanceof Slime slime) {
                slime.squish = squish;
                slime.oSquish = oSquish;
            }
            if (worn != null) {
                for (EquipmentSlot slot : slots) entity.setItemSlot(slot, worn[slot.ordinal()]);
            }

            // Undo whatever the draw posed.
            PoseRestore.unwindTo(restoreDepth);

            // A rigged body that was not posed is dropped; a knocked-down one gets
            // MAX_MISSED_POSES frames of grace.
            if (corpse.rig != null && !RenderState.poseApplied) {
                // A normal rigged corpse that goes unposed is dropped at once; a knocked-down one
                // is dropped on the 41st frame in a row without a pose, and any posed frame resets
                // the count to 0.
                if (!corpse.knockdown || ++corpse.missedPoses > MAX_MISSED_POSES) corpse.invalid = true;
            } else {
                corpse.missedPoses = 0;
            }

            RenderState.mode = previousMode;
            RenderState.corpse = null;
            entity.deathTime = deathTime;
            entity.hurtTime = hurtTime;
            // Pops the placed transform, so renderGore works from the caller's camera-relative
            // stack.
            PoseStacks.popTo(matrices, stackDepth);
        }

        // Gore is still drawn this frame when the model draw failed and marked the corpse invalid;
        // renderAll skips it from then on.
        renderGore(corpse, matrices, bufferSource, alpha, sink, light);
    }

    /**
     * Put the stack at the body's rendered place and attitude.
     */
    private static void placeCorpse(
            Corpse corpse,
            PoseStack matrices,
            float partialTick,
            LivingEntity entity,
            RigidBody main,
            Vector3d pos,
            double sink,
            double alpha,
            double frameTime
    ) {
        // y is lowered while a corpse settles into the ground (see sinkOffset).
        matrices.translate(pos.x - RenderState.cam.x, pos.y - sink - RenderState.cam.y, pos.z - RenderState.cam.z);

        // Without a tumble body the model gets only the translation and stays upright, apart from
        // any size scaling.
        if (corpse.tumbleBody != null) {
            // Orientation from the tumble body's physics rotation.
            Quaterniond q = main.renderRot(alpha, new Quaterniond());
            // While the corpse gets back up, blend from the physics orientation (minus the
            // righting twist) toward upright by the pose weight.
            if (corpse.knockdown && corpse.gettingUp(frameTime)) {
                float w = corpse.poseWeight(frameTime);
                Quaterniond tilt = new Quaterniond(q).mul(new Quaterniond(corpse.rightingTwist).conjugate());
                // Slerp from identity: a weight of 1 gives the full physics tilt without the
                // righting twist, 0 gives upright, and 0.5 gives halfway.
                q = new Quaterniond().slerp(tilt, w);
                // Ease the position toward the entity's own place by the same weight.
                Vector3d up = new Vector3d(
                    Mth.lerp(partialTick, entity.xo, entity.getX()),
                    Mth.lerp(partialTick, entity.yo, entity.getY()),
                    Mth.lerp(partialTick, entity.zo, entity.getZ())
                ).sub(corpse.tumbleOffset);
                // The shift is applied before the rotation, so it is in world axes: at a weight of
                // 1 nothing moves, at 0.25 the model is moved 75% of the way to the entity's
                // place.
                matrices.translate((up.x - pos.x) * (1 - w), (up.y - pos.y) * (1 - w), (up.z - pos.z) * (1 - w));
            }
            // Soft bodies squash in the tilted frame (see Jelly).
            if (corpse.jelly) Jelly.squashOnDraw(corpse, matrices, q, frameTime);
            // The rotation is applied after the squash, so the squash is expressed in the tilted
            // frame.
            matrices.mulPose(new Quaternionf((float) q.x, (float) q.y, (float) q.z, (float) q.w));
            // Offset from the tumble body to the model origin.
            matrices.translate(corpse.tumbleOffset.x, corpse.tumbleOffset.y, corpse.tumbleOffset.z);
        }

        // Scale to the entity's size as set by other mods, if any.
        SizeClient.capture(entity, partialTick, matrices);
    }

    /**
     * Draws a corpse into a GUI pose, full-bright, borrowing the view, camera and alpha for
     * the pass and putting them back afterwards.
     */
    static void renderInGui(Corpse corpse, PoseStack matrices, MultiBufferSource bufferSource, Vector3d cam,
            double alpha, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        // An invalid corpse is never drawn in the GUI.
        if (level == null || corpse.invalid) return;

        // View, camera and pass flag are mutated in place with set, so copies are taken and
        // restored in the finally block.
        Matrix4f savedView = new Matrix4f(RenderState.view);
        Matrix4f savedViewInv = new Matrix4f(RenderState.viewInv);
        Vector3d savedCam = new Vector3d(RenderState.cam);
        RagdollManager ragdolls = RagdollManager.get();
        double savedAlpha = ragdolls.alpha;
        boolean savedLevelPass = RenderState.inLevelPass;
        try {
            // The GUI stack's current pose becomes the view, so bodyViewMatrix places bodies
            // relative to the GUI and not the world camera.
            RenderState.view.set(matrices.last().pose());
            RenderState.view.invert(RenderState.viewInv);
            RenderState.cam.set(cam);
            RenderState.inLevelPass = false;
            ragdolls.alpha = alpha;

            // The same time serves as frame time for the body, sink and char level.
            double now = RenderState.now();
            // Full-bright packed light.
            renderCorpse(corpse, matrices, partialTick, bufferSource, level, alpha, now, 0xf0_00f0);
            // The pieces are drawn full-bright too.
            Gibs.fullBright = true;
            // Gibs.fullBright is static and is cleared even if drawing the pieces throws.
            try {
                Gibs.render(corpse.gibs, matrices, bufferSource, cam, alpha, corpse.sinkOffset(now),
                        corpse.charLevel(now), corpse.frozen ? 0xBFDCFF : 0xFFFFFF);
            } finally {
                Gibs.fullBright = false;
            }
        } finally {
            RenderState.view.set(savedView);
            RenderState.viewInv.set(savedViewInv);
            RenderState.cam.set(savedCam);
            RenderState.inLevelPass = savedLevelPass;
            ragdolls.alpha = savedAlpha;
        }
    }

    /** Whether the corpse now being drawn is this entity and is held whole this frame. */
    static boolean holdsStill(Entity entity) {
        Corpse corpse = RenderState.corpse;
        // True only while renderCorpse has the corpse mode set, because RenderState.corpse is
        // cleared when that draw ends.
        return RenderState.mode == RenderState.Mode.CORPSE && corpse != null && corpse.entity == entity
                && corpse.heldWhole(RenderState.frameTime);
    }

    /** Reusable temporaries for the pose pass — it runs per drawn body per frame. */
    private static final Map<RigidBody, Matrix4f> POSE_BODY_VIEW = new IdentityHashMap<>();
    /** Actual part→model transforms for this draw (see applyPose). */
    private static final Map<Object, Matrix4f> POSE_ACTUAL = new IdentityHashMap<>();
    /**
     * The pool only grows; posePoolUsed is reset on every applyPose, so a pooled matrix stays
     * valid only until the next applyPose call.
     */
    private static final List<Matrix4f> POSE_POOL = new ArrayList<>();
    private static int posePoolUsed;

    /**
     * The rest are single-use scratch for applyPose and bodyViewMatrix, overwritten on every use.
     */
    private static final Matrix4f POSE_HIDDEN = new Matrix4f();

    private static final Matrix4f POSE_LOCAL = new Matrix4f();
    private static final Matrix4f POSE_ROOT = new Matrix4f();
    private static final Matrix4f POSE_INVERSE = new Matrix4f();

    /** A part's animated local matrix, for blending. */
    private static final Matrix4f POSE_ANIMATED = new Matrix4f();
    /** Scratch for bodyViewMatrix. */
    private static final Vector3d VIEW_POS = new Vector3d();

    private static final Quaterniond VIEW_ROT = new Quaterniond();
    private static final Quaternionf VIEW_ROT_F = new Quaternionf();

    /**
     * Pose the model parts from the ragdoll bodies: each bound part gets the local matrix that
     * puts it at its body, blended with the animation while {@code poseWeight} is below 1.
     * Fixed roots keep {@code entityFrame × hidden × local}.
     */
    static void applyPose(Corpse corpse, PoseModel info, Matrix4f entityFrame, float poseWeight) {
        // Does nothing unless the model being posed is the one the corpse's rig was built for.
        Rig rig = corpse.rig;
        if (rig == null || info != rig.info) return;
        // Flag read by renderCorpse to decide whether an unposed rig drops the corpse.
        RenderState.poseApplied = true;
        // The model's original state is saved so renderCorpse's PoseRestore.unwindTo can undo
        // these writes.
        PoseRestore.saveOnce(info);
        PoseRestore.markPosed(info);

        // The per-corpse alpha set by renderAll or renderInGui for this draw.
        double alpha = RagdollManager.get().alpha;
        double sink = corpse.sinkOffset(RenderState.frameTime);
        Map<RigidBody, Matrix4f> bodyView = POSE_BODY_VIEW;
        Map<Object, Matrix4f> actual = POSE_ACTUAL;
        bodyView.clear();
        actual.clear();
        // Earlier matrices go back to the pool, so anything still holding them from the last call
        // will see them overwritten.
        posePoolUsed = 0;
        Matrix4f hidden = POSE_HIDDEN, local = POSE_LOCAL;
        // While blending with Epic Fight drawing this entity, its last local pose is the stance.
        LivingEntity standsAs = poseWeight < 1.0F && EPIC_FIGHT && PoseHooks.drawnByOtherMod(corpse.entity)
                ? corpse.entity : null;
        // A child is posed only if its parent was posed earlier in info.all, so the order of that
        // list matters.
        for (Object part : info.all) {
            Rig.Binding binding = rig.bindings.get(part);
            if (binding == null) continue;
            Object parent = info.parent.get(part);
            // A fixed root takes no physics input and keeps its animated placement; its actual
            // transform is still stored so its children can pose from it.
            if (parent == null && info.fixedRoot(part)) {
                actual.put(part, pooledMatrix()
                        .set(entityFrame).mul(info.hiddenTransform(part, hidden)).mul(info.localMatrix(part, local)));
                continue;
            }
            // Several parts bound to one body share one view matrix, built once per call.
            Matrix4f body = bodyView.get(binding.body());
            if (body == null) {
                body = bodyViewMatrix(binding.body(), alpha, sink, pooledMatrix());
                bodyView.put(binding.body(), body);
            }
            // Target is where the part should end up in view space: its body's transform times the
            // part's fixed offset from that body.
            Matrix4f target = pooledMatrix().set(body).mul(binding.rel());
            Matrix4f parentActual = parent == null
                    ? POSE_ROOT.set(entityFrame).mul(info.hiddenTransform(part, hidden))
                    : actual.get(parent);
            if (parentActual == null) continue; // parent not posed
            // Local is the parent's inverse times the target, so parent × local gives back the
            // target.
            POSE_INVERSE.set(parentActual).invert().mul(target, local);
            // A weight of 1 or more skips the blend and uses the pure physics local.
            if (poseWeight < 1.0F) {
                // Blend toward the animated (or Epic Fight's) local pose.
                Matrix4f stance = standsAs == null ? null : EfPoseAdapter.lastLocal(standsAs, part);
                PoseMath.blend(stance != null ? POSE_ANIMATED.set(stance)
                        : info.localMatrix(part, POSE_ANIMATED), local, poseWeight, local);
                // Keep the target in step with the blended local.
                target.set(parentActual).mul(local);
            }
            info.writeLocal(part, local);
            // Parts the corpse has lost are hidden after their local is written.
            if (corpse.hiddenParts.contains(part)) info.setShown(part, false);
            actual.put(part, target);
        }
        // Citadel's boxes follow the posed parts.
        if (info instanceof CitadelInfo boxes) boxes.setDrawTargets(actual);

    }

    private static Matrix4f pooledMatrix() {
        // A new matrix is added only when every pooled one is in use; returned matrices keep stale
        // contents, so callers always set them first.
        if (posePoolUsed == POSE_POOL.size()) POSE_POOL.add(new Matrix4f());
        return POSE_POOL.get(posePoolUsed++);
    }

    /** The body's view-space transform, written into {@code dest}. */
    private static Matrix4f bodyViewMatrix(RigidBody body, double alpha, double sink, Matrix4f dest) {
        // View × translate to the sunk, camera-relative position × rotate; the camera is
        // subtracted in double before the cast to float, which keeps the precision of nearby
        // values.
        Vector3d p = body.renderPos(alpha, VIEW_POS);
        Quaterniond q = body.renderRot(alpha, VIEW_ROT);
        return dest.set(RenderState.view)
                .translate((float) (p.x - RenderState.cam.x), (float) (p.y - sink - RenderState.cam.y), (float) (p.z - RenderState.cam.z))
                .rotate(VIEW_ROT_F.set((float) q.x, (float) q.y, (float) q.z, (float) q.w));
    }

    // ─────────── wounds · split stumps · spilled blood ───────────

    /**
     * Blood stains on the corpse's own bodies and caps on severed ends. Far corpses get only
     * plain caps.
     */
    private static void renderGore(Corpse corpse, PoseStack matrices, MultiBufferSource bufferSource,
                                   double alpha, double sink, int light) {
        // A corpse with no wounds, stumps or stains draws no gore at all.
        if (corpse.wounds.isEmpty() && corpse.stumps.isEmpty() && corpse.stains.isEmpty()) return;

        // Vertices below are built in camera-relative world space from the bodies, so this is the
        // caller's pose, not a body's.
        PoseStack.Pose pose = matrices.last();

        // Far tiers: one flat quad per stump that mostly shows, no stains.
        if (corpse.lod >= 1) {
            // Far tiers draw no stains and no shaded cells, only caps whose mask passes mostShows.
            VertexConsumer flat = bufferSource.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            for (Corpse.Stump s : corpse.stumps) {
                if (!s.body().disabled && mostShows(StumpCaps.of(corpse, s)))
                    plainCap(flat, pose, s, corpse.gore, alpha, sink, light);
            }
            return;
        }
        // Near tier: stain pixels are decal quads on the decal sheet.
        VertexConsumer vc = bufferSource.getBuffer(Gfx.entityTranslucentCull(DecalManager.SHEET));

        // Stains are blood and follow the blood setting.
        boolean blood = Blood.shown();

        for (Corpse.Stain s : corpse.stains) {
            // When blood is hidden every stain is skipped, and the stump caps are still drawn.
            if (s.body().disabled || !blood) continue;
            Vector3d n = s.normal();
            // Pixel offsets are in sixteenths of a block along a and b; a pair of 3 and -2 puts
            // the pixel at local plus 3/16 a minus 2/16 b.
            Vector3d a = n.x != 0 ? new Vector3d(0, 1, 0) : new Vector3d(1, 0, 0);
            Vector3d b = new Vector3d(n).cross(a);
            // Pixels are read as offset pairs; a trailing odd value is ignored.
            for (int i = 0; i + 1 < s.pixels().length; i += 2) {
                Vector3d local = new Vector3d(s.local())
                        .fma(s.pixels()[i] / 16.0, a)
                        .fma(s.pixels()[i + 1] / 16.0, b);
                // Every third pixel is darker, for depth.
                int base = BloodStyle.colour(s.color());
                // Pairs 0, 3, 6 and so on are darker: i of 0 and 6 give the darker colour, i of 2
                // and 4 the base.
                int color = (i / 2) % 3 == 0 ? darker(base) : base;

                // A half-size of 1/32 block makes each quad 1/16 wide, the same step as the pixel
                // offsets; a sprite of -1 is passed on as given.
                surfaceQuad(vc, pose, s.body(), local, n, 0.03125f, -1, color, alpha, sink, light);
            }
        }

        // Stains drawn, no stumps: the cutout buffer is not requested.
        if (corpse.stumps.isEmpty()) return;
        VertexConsumer flat = bufferSource.getBuffer(RenderType.entityCutoutNoCull(WHITE));
        for (Corpse.Stump s : corpse.stumps) {
            if (s.body().disabled) continue;
            boolean[] mask = StumpCaps.of(corpse, s); // where the stump actually shows
            // A mask with no cell showing draws no cap at all.
            if (!StumpCaps.any(mask)) continue;
            stumpCap(flat, pose, s, corpse.gore, alpha, sink, light, mask);
        }
    }

    /** Whether at least three fifths of a stump's cells show; no mask means all of them. */
    private static boolean mostShows(@Nullable boolean[] mask) {
        // An empty mask also passes, since 0 × 5 ≥ 0 × 3.
        if (mask == null) return true;
        int on = 0;
        for (boolean b : mask) on += b ? 1 : 0;
        // Example: with 10 cells, 6 showing gives 30 ≥ 30 and passes, 5 showing gives 25 and
        // fails.
        return on * 5 >= mask.length * 3;
    }

    /**
     * Every cap samples one point of this texture and takes its colour from the vertex colour.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /**
     * The stump's cut end as a grid of shaded cells, limited to the cells {@code mask} says
     * show. For blood and ender gore the cells inside the bone's half-size are drawn in the
     * bone colour, lifted slightly above the flesh.
     */
    private static void stumpCap(VertexConsumer vc, PoseStack.Pose pose, Corpse.Stump s,
                                 GoreMaterial gore, double alpha, double sink, int light,
                                 @Nullable boolean[] mask) {
        // Axes come from the body's interpolated rotation; v is n × u, so the cap grid is laid out
        // across the cut face.
        RigidBody body = s.body();
        Vector3d p = body.renderPos(alpha, new Vector3d());
        Quaterniond q = body.renderRot(alpha, new Quaterniond());
        Vector3d n = q.transform(new Vector3d(s.normal()));
        Vector3d u = q.transform(new Vector3d(s.uAxis()));
        Vector3d v = new Vector3d(n).cross(u);
        Vector3d centre = q.transform(new Vector3d(s.local())).add(p);

        // StumpCaps.pixels turns each half-size into a cell count; the mask is read row by row,
        // with u as the row, at index i × nv + j.
        int nu = StumpCaps.pixels(s.halfU()), nv = StumpCaps.pixels(s.halfV());
        // Blood and ender gore mix the flesh tint into the gore colour.
        boolean meaty = gore.kind() == GoreMaterial.Kind.BLOOD
                || gore.kind() == GoreMaterial.Kind.ENDER;
        // Meaty gore is 45% gore colour and 55% flesh tint per channel; other gore kinds use the
        // gore colour as is.
        int flesh = meaty ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        float cx = (float) (centre.x - RenderState.cam.x), cy = (float) (centre.y - sink - RenderState.cam.y),
                cz = (float) (centre.z - RenderState.cam.z);
        // -1 marks no bone colour, which makes boneHalf 0 and keeps every cell flesh.
        int boneRgb = meaty ? BoneShapes.color(gore) : -1;
        double boneHalf = boneRgb >= 0 ? s.boneHalf() : 0;

        for (int i = 0; i < nu; i++) {
            for (int j = 0; j < nv; j++) {
                if (mask != null && !mask[i * nv + j]) continue;
                // Cell centres in -1 to 1: with four cells, i of 0 to 3 gives -0.75, -0.25, 0.25
                // and 0.75.
                double fu = (i + 0.5) / nu * 2 - 1, fv = (j + 0.5) / nv * 2 - 1;
                // A cell is bone when its centre lies within boneHalf of the cap centre on both
                // axes.
                boolean bone = boneHalf > 0
                        && Math.abs(fu * s.halfU()) < boneHalf
                        && Math.abs(fv * s.halfV()) < boneHalf;
                // Per-cell shade from a hash of the cell — deterministic, so the cut does not
                // read as one flat disc.
                int h = (i * 73856093) ^ (j * 19349663) ^ System.identityHashCode(s);
                // Eight bits of the hash give a shade from 0.82 to 1.12; shades above 1 brighten,
                // and the min caps each channel, so 240 × 1.12 becomes 255.
                float shade = 0.82f + (h >>> 9 & 0xFF) / 255f * 0.30f;
                int col = bone ? boneRgb : flesh;
                int r = Math.min(255, (int) (((col >> 16) & 0xFF) * shade));
                int g = Math.min(255, (int) (((col >> 8) & 0xFF) * shade));
                int b = Math.min(255, (int) ((col & 0xFF) * shade));

                // Cell edges split the full width, minus halfU to plus halfU, into nu equal steps,
                // and the same for v.
                double u0 = -s.halfU() + 2.0 * s.halfU() * i / nu, u1 = -s.halfU() + 2.0 * s.halfU() * (i + 1) / nu;
                double v0 = -s.halfV() + 2.0 * s.halfV() * j / nv, v1 = -s.halfV() + 2.0 * s.halfV() * (j + 1) / nv;
                // Bone cells sit slightly proud of the flesh so the two do not z-fight.
                double lift = bone ? 0.002 : 0;
                double[][] corners = {{u0, v0}, {u1, v0}, {u1, v1}, {u0, v1}};
                // Four vertices per cell, in order around the cell, form one quad; alpha is always
                // 255, since the alpha parameter here is the physics interpolation, not a fade.
                for (double[] c : corners) {
                    float x = cx + (float) (u.x * c[0] + v.x * c[1] + n.x * lift);
                    float y = cy + (float) (u.y * c[0] + v.y * c[1] + n.y * lift);
                    float z = cz + (float) (u.z * c[0] + v.z * c[1] + n.z * lift);
                    // The fixed UV samples the white texture, so the cell colour is the vertex
                    // colour alone.
                    Vx.of(vc).vertex(m, x, y, z).color(r, g, b, 255).uv(0.5f, 0.5f)
                            .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                            .normal(nm, (float) n.x, (float) n.y, (float) n.z).endVertex();
                }
            }
        }
    }

    /** The whole stump cap as one flat quad, regardless of the mask. */
    private static void plainCap(VertexConsumer vc, PoseStack.Pose pose, Corpse.Stump s,
                                 GoreMaterial gore, double alpha, double sink, int light) {
        // Unlike stumpCap, the u and v axes are scaled by the half-sizes up front, so the corners
        // are just plus or minus 1 on each.
        RigidBody body = s.body();
        Vector3d p = body.renderPos(alpha, new Vector3d());
        Quaterniond q = body.renderRot(alpha, new Quaterniond());
        Vector3d n = q.transform(new Vector3d(s.normal()));
        Vector3d u = q.transform(new Vector3d(s.uAxis())).mul(s.halfU());
        // v is built in body space and then rotated, which gives the same direction as crossing
        // the rotated n and u.
        Vector3d v = new Vector3d(s.normal()).cross(s.uAxis());
        q.transform(v).mul(s.halfV());
        Vector3d centre = q.transform(new Vector3d(s.local())).add(p);
        // Blood and ender gore mix the flesh tint into the gore colour.
        boolean meaty = gore.kind() == GoreMaterial.Kind.BLOOD
                || gore.kind() == GoreMaterial.Kind.ENDER;
        // Same flesh mix as stumpCap, with no per-cell shade and no bone.
        int col = meaty ? mix(gore.color(), GoreMaterials.fleshTint(gore), 0.55f) : gore.color();
        int r = (col >> 16) & 0xFF, g = (col >> 8) & 0xFF, b = col & 0xFF;
        float cx = (float) (centre.x - RenderState.cam.x), cy = (float) (centre.y - sink - RenderState.cam.y),
                cz = (float) (centre.z - RenderState.cam.z);
        Matrix4f m = pose.pose();
        Matrix3f nm = pose.normal();
        double[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (double[] k : corners) {
            Vx.of(vc).vertex(m, cx + (float) (u.x * k[0] + v.x * k[1]),
                            cy + (float) (u.y * k[0] + v.y * k[1]), cz + (float) (u.z * k[0] + v.z * k[1]))
                    .color(r, g, b, 255).uv(0.5f, 0.5f)
                    .overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light)
                    .normal(nm, (float) n.x, (float) n.y, (float) n.z).endVertex();
        }
    }

    /**
     * Linear blend per channel, truncated: a red of 200 mixed with 100 at t 0.55 gives 200 × 0.45
     * + 100 × 0.55 = 145.
     */
    private static int mix(int a, int b, float t) {
        int r = (int) (((a >> 16) & 0xFF) * (1 - t) + ((b >> 16) & 0xFF) * t);
        int g = (int) (((a >> 8) & 0xFF) * (1 - t) + ((b >> 8) & 0xFF) * t);
        int bl = (int) ((a & 0xFF) * (1 - t) + (b & 0xFF) * t);
        return (r << 16) | (g << 8) | bl;
    }

    /**
     * Scales each channel to 70% and truncates, so 200 becomes 140; bits above the three colour
     * bytes are dropped.
     */
    private static int darker(int rgb) {
        return (int) (((rgb >> 16) & 0xFF) * 0.7f) << 16
                | (int) (((rgb >> 8) & 0xFF) * 0.7f) << 8
                | (int) ((rgb & 0xFF) * 0.7f);
    }

    /**
     * One stain pixel as a decal quad on a body, given in that body's local space.
     */
    private static void surfaceQuad(VertexConsumer vc, PoseStack.Pose pose, RigidBody body,
                                    Vector3d local, Vector3d localNormal, float half, int sprite,
                                    int color, double alpha, double sink, int light) {
        // The stain point and normal go from body space to world space with the interpolated body
        // transform, then the camera and sink are subtracted.
        Vector3d p = body.renderPos(alpha, new Vector3d());
        Quaterniond q = body.renderRot(alpha, new Quaterniond());
        Vector3d world = q.transform(new Vector3d(local)).add(p);
        Vector3d nWorld = q.transform(new Vector3d(localNormal)).normalize();

        Vector3f c = new Vector3f(
                (float) (world.x - RenderState.cam.x),
                (float) (world.y - sink - RenderState.cam.y),
                (float) (world.z - RenderState.cam.z)
        );
        Vector3f n = new Vector3f((float) nWorld.x, (float) nWorld.y, (float) nWorld.z);
        // The helper is world up unless the normal is within about 26 degrees of vertical, so the
        // cross product never collapses to zero.
        Vector3f helper = Math.abs(n.y) < 0.9f ? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
        // u and v are an orthonormal tangent pair on the surface, so the decal lies flat on the
        // body whatever way it faces.
        Vector3f u = new Vector3f(n).cross(helper).normalize();
        Vector3f v = new Vector3f(n).cross(u).normalize();
        DecalManager.quad(vc, pose, c, u, v, n, half, sprite, color, 1f, light);
    }

}
