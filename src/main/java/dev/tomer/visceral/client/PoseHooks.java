/*
 * Routes the client's entity-render hooks into the ragdoll, pose, wound and tint code, all through
 * static state on the render thread. A frame starts in beginFrame, which clears leftover records
 * and steps physics. Each living entity's render is pushed onto a stack by beforeRender and
 * bracketed by beginEntityRender/endEntityRender. afterSetupAnim saves and reposes the model, then
 * hands it to onPosed, which branches on RenderState.mode (capture, corpse or normal). While the
 * model's parts draw, onPartRender measures its top-level parts against the frame saved at pose
 * time. afterRender then unwinds anything the render left open, and a render that skipped the
 * entry hooks is taken up late at its first top-level part.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.ReanimatedRules;
import dev.tomer.visceral.client.blood.PartTrack;
import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.PartStates;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.compat.EmfCompat;
import dev.tomer.visceral.compat.citadel.CitadelInfo;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.KnockdownLog;
import dev.tomer.visceral.platform.client.Gfx;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Matrix4f;

/**
 * The pose mixin bodies — the routing table that sends each model-pass event to the right
 * renderer and lifecycle.
 *
 * <p>{@link #afterSetupAnim} runs once the model has posed its bones and hands the pose to the pass
 * that owns it; {@link #onPartRender} measures the hidden parts as they draw.
 * {@link #beginEntityRender}/{@link #endEntityRender} bound each entity's block and keep
 * entities independent.
 */
public final class PoseHooks {

    /**
     * Per-model-class disable flag (weak — never pins an unloaded class). A class that threw
     * while posing is knocked out for {@link #BROKEN_RETRY_NANOS}, so a broken model can't retry — and
     * re-log — every frame, and can't stop every <em>other</em> model.
     * Past that it gets one more try; if it throws again it is knocked out again.
     */
    private static final Map<Class<?>, Long> BROKEN = new WeakHashMap<>();
    /** How long a thrower stays {@link #BROKEN}. */
    private static final long BROKEN_RETRY_NANOS = 30_000_000_000L;
    /** Classes already reported for throwing, so only the first throw is warned about. */
    private static final java.util.Set<Class<?>> EVER_BROKEN =
            java.util.Collections.newSetFromMap(new WeakHashMap<>());
    /** The hidden set read before this model's parts were measured, if it wasn't known yet. */
    @Nullable
    private static Map<Object, Matrix4f> provisional;
    /**
     * The entity that provisional was read for; it is always set and cleared together with
     * provisional.
     */
    @Nullable
    private static LivingEntity provisionalEntity;
    /** The entity whose pose a screen wants; its model and frame are kept in {@link #guiInfo}/{@link #GUI_FRAME}. */
    @Nullable
    static LivingEntity guiTarget;
    /**
     * The model handed to onPosed for guiTarget on its most recent pose.
     */
    @Nullable
    static PoseModel guiInfo;

    /**
     * Holds only while the stored deadline lies ahead, and an expired entry is removed on the way
     * out. Once removed, a later throw sets a fresh 30 s deadline, but EVER_BROKEN still keeps it
     * at debug level.
     */
    static boolean isBroken(Class<?> modelClass) {
        // Fast path: most frames have no paused class at all.
        if (BROKEN.isEmpty()) return false;
        Long until = BROKEN.get(modelClass);
        if (until == null) return false;
        // Subtracting before comparing keeps this right across a wrap of System.nanoTime. If
        // markBroken ran at t, the deadline is t+30e9 ns, and at exactly t+30e9 the difference is
        // 0, so the class is released.
        if (System.nanoTime() - until >= 0) { BROKEN.remove(modelClass); return false; }
        return true;
    }

    /**
     * Static hooks only; never instantiated.
     */
    private PoseHooks() {}

    /** Whether one of our poses is on this player's model right now. */
    public static boolean poseOnModel(Player player) {
        // True as soon as any one of the grab-arm, grab-pull, hero or hero-moment states holds for
        // this player.
        return GrabArms.shows(player) || GrabPose.pulled(player) || HeroPose.shows(player)
                || HeroPose.moment(player);
    }

    /** Called once the model's setupAnim has posed its bones, before the model draws. */
    public static void afterSetupAnim(LivingEntity entity, EntityModel<?> model, PoseStack poseStack) {
        // When the mimic path poses this model, nothing below runs: no save, no measuring and no
        // onPosed.
        if (MimicClient.posed(entity, model, poseStack)) return;

        // Ragdolls off or this model paused: only a carnivore player's jaw is still posed.
        if (RenderState.mode == RenderState.Mode.NORMAL
                && (!(boolean) VisceralConfig.CLIENT.ragdollsEnabled.get() || isBroken(((Object) model).getClass()))) {
            // Inside this early exit only the ragdolls-off case still poses the carnivore jaw, and
            // never for a paused class. The pose is saved first so the game pose can be put back
            // after drawing.
            if (!(boolean) VisceralConfig.CLIENT.ragdollsEnabled.get() && entity instanceof Player player
                    && model instanceof HumanoidModel<?> humanoid && !isBroken(((Object) model).getClass())) {
                Safe.run("carnivore jaw", () -> {
                    if (MaterialForms.carnivore(player)) {
                        PoseRestore.saveOnce(ModelInfo.of(model));
                        CarnivoreRender.thirdPerson(player, humanoid, RenderState.partialTick);
                    }
                });
            }
            // Returning here skips startMeasuring and onPosed, so no parts of this model are
            // measured and no effects are placed.
            return;
        }
        // Citadel models take their own route and never go through ModelInfo.of.
        if (CitadelInfo.isCitadel(model)) { afterCitadelSetupAnim(entity, model, poseStack); return; }
        // EMF's animation runs before ModelInfo reads the model, so the read sees EMF's bones.
        if (EmfCompat.EMF) EmfCompat.animateEarly(model);
        final ModelInfo info;
        try {
            // Reading the model's structure can throw for layouts it can't handle; that case is
            // caught just below.
            info = ModelInfo.of(model);
        } catch (RuntimeException e) {
            // Don't let a model we can't read take the entity with it: pause the model class and
            // leave the game pose drawing unchanged.
            markBroken(((Object) model).getClass(), e, entity); return;
        }
        // The gel graft runs for every entity in every render mode, ahead of any reposing.
        Safe.run("slime gel", () -> Jelly.graftGel(entity, info));
        // Player poses apply only in NORMAL mode. The pose is saved once before the five pose
        // steps, which run in this fixed order so each one sees the bones the earlier ones left.
        if (RenderState.mode == RenderState.Mode.NORMAL && entity instanceof Player player && model instanceof HumanoidModel<?> humanoid) {
            PoseRestore.saveOnce(info);
            Safe.run("player crawl", () -> PlayerCrawl.thirdPerson(player, humanoid, RenderState.partialTick));
            Safe.run("hero pose", () -> HeroPose.thirdPerson(player, humanoid, RenderState.partialTick));
            Safe.run("grab arm", () -> GrabArms.thirdPerson(player, humanoid, RenderState.partialTick));
            Safe.run("carnivore jaw", () -> CarnivoreRender.thirdPerson(player, humanoid, RenderState.partialTick));
            Safe.run("tied hands", () -> ClientTies.thirdPerson(player, humanoid));
        } else if (RenderState.mode == RenderState.Mode.NORMAL && model instanceof HumanoidModel<?> humanoid) {
            // Non-player humanoids get the prone-head curl once they're crawling.
            float fall = LostLimbs.crawlFall(entity);
            // EMF models start the crawl from the body's initial pose.
            if (fall > 0 && EmfCompat.EMF && EmfCompat.isEmfModel(model)) {
                // The save comes before loadPose overwrites the body, so the EMF pose can still be
                // restored afterwards.
                PoseRestore.saveOnce(info);
                humanoid.body.loadPose(humanoid.body.getInitialPose());
            }
            if (fall > 0) {
                PoseRestore.saveOnce(info);
                Safe.run("crawl head", () -> CrawlHead.proneHead(entity, humanoid, RenderState.partialTick, fall));
            }
            // Tied wrists on a mob.
            if (ClientTies.posesMob(entity)) {
                PoseRestore.saveOnce(info);
                Safe.run("tied wrists", () -> ClientTies.mob(entity, humanoid));
            }
        }
        // Every model that gets this far is measured, players and mobs alike, in any render mode.
        startMeasuring(entity, info, Gfx.young(model), poseStack);
        // The top of the pose stack is the entity frame here, because parts have not yet pushed
        // their own transforms.
        onPosed(entity, info, poseStack.last().pose());
        // The EMF animation is held only when a pose was saved in this pass, keyed to the current
        // restore depth so the matching release frees it.
        if (EmfCompat.EMF && PoseRestore.savedNow(info)) EmfCompat.holdAnimation(model, PoseRestore.depth());
    }

    /** Keep the entity frame and get ready to measure this model's hidden parts as they draw. */
    private static void startMeasuring(LivingEntity entity, PoseModel info, boolean young,
                                       PoseStack poseStack) {
        // Resets the per-model measuring state, so each top-level part is measured at most once
        // for this model.
        measuring = info;
        measuringYoung = young;
        // Matrix4f.set copies the values, so the frame survives later pushes and pops of the pose
        // stack.
        MEASURE_FRAME.set(poseStack.last().pose());
        MEASURED.clear();
        provisional = null;
        provisionalEntity = null;
        try {
            // While the hidden set isn't known, a snapshot of the current guess is kept so
            // settleProvisional can compare it once the parts are measured.
            if (!info.hiddenKnown()) {
                provisional = info.hiddenNow();
                provisionalEntity = entity;
            }
        } catch (RuntimeException ignored) {
            // If hiddenNow throws, provisionalEntity was never assigned, so both stay null and
            // settleProvisional does nothing.
            provisional = null;
        }
    }

    /**
     * Once the measuring model's hidden set has been measured, hand it on together with the
     * provisional set read before, so captures and the pose watch can re-measure.
     */
    private static void settleProvisional() {
        // Both fields are read and cleared before any check, so the hand-off happens at most once
        // per measured model.
        Map<Object, Matrix4f> before = provisional;
        LivingEntity entity = provisionalEntity;
        PoseModel info = measuring;
        provisional = null;
        provisionalEntity = null;
        if (before == null || entity == null || info == null) return;
        // The hand-off waits until the hidden set has been measured for this young/adult variant;
        // otherwise the snapshot is simply dropped.
        if (!info.hiddenMeasured(measuringYoung)) return;
        // Capture and the pose watch both get the same earlier set and the same saved frame.
        Safe.run("remeasured pose", () -> {
            PoseCapture.remeasured(entity, info, MEASURE_FRAME, before);
            PoseWatch.remeasured(entity, info, MEASURE_FRAME, before);
        });
    }

    /** The Citadel half of {@link #afterSetupAnim}, after all the guards there have passed. */
    private static void afterCitadelSetupAnim(LivingEntity entity, EntityModel<?> model, PoseStack poseStack) {
        // Mirrors the ModelInfo route: a throwing read pauses the model class, and a null read is
        // only reported.
        CitadelInfo info;
        try {
            info = CitadelInfo.of(model);
        } catch (RuntimeException e) {
            markBroken(((Object) model).getClass(), e, entity);
            return;
        }
        // A null result does not pause the class, so the next frame tries the read again.
        if (info == null) {
            // A Citadel model we can't read: report it and leave it alone.
            ModelSupport.report(entity.getType(), ModelSupport.Reason.CITADEL_MODEL);
            return;
        }
        // Saved before measuring and before onPosed moves any bones.
        PoseRestore.saveOnce(info);
        startMeasuring(entity, info, Gfx.young(model), poseStack);
        onPosed(entity, info, poseStack.last().pose());
        // For young models the posed scales are noted after onPosed, so they reflect the final
        // pose.
        if (Gfx.young(model)) Safe.run("citadel scales", info::notePosedScales);
    }

    /**
     * Called as a Citadel part renders. Measures and places the parts of the model being posed, and
     * copies the pose onto layers that draw the same parts. Returns false where the part is not to
     * draw itself because it is placed at draw time.
     */
    public static boolean onCitadelPartRender(Object box, PoseStack poseStack) {
        // Called for every Citadel box drawn, whether or not it belongs to the model being
        // measured.
        PoseModel current = measuring;
        // Boxes of the model being measured: note the scale when young, measure it once, and place
        // it at draw time if the model does that.
        if (current instanceof CitadelInfo info && info.owns(box)) {
            if (measuringYoung) info.noteDrawnScale(box);
            // MEASURED.add is false on a box's second draw, so each top-level box is measured only
            // once per model pass.
            if (info.topLevel.contains(box) && MEASURED.add(box)) {
                info.measureHidden(box, measuringYoung, MEASURE_FRAME, poseStack.last().pose());
            }
            if (info.placesAtDraw()) {
                if (info.drawnByCopy(box)) info.showForCopy(box);
                info.placeAtDraw(box, poseStack.last().pose());
            }
            // An owned box always draws itself, even after placeAtDraw.
            return true;
        }
        // Not the model being measured: the posed one (or the measured one) is the pose source.
        PoseModel posed = PoseRestore.currentPosed();
        // The posed model is preferred as the source; the measured model is the fallback when
        // nothing is posed.
        CitadelInfo source = posed instanceof CitadelInfo p ? p : (current instanceof CitadelInfo m ? m : null);
        if (source == null) return true;
        // A box with an original in the source returns false exactly when the source places its
        // parts at draw time.
        if (source.originalOf(box) != null) {
            return !source.placesAtDraw();
        }
        // A part of another Citadel layer: it takes the source's pose.
        CitadelInfo layer = CitadelInfo.ownerOf(box);
        // An unknown owner, or the source itself, draws with no change.
        if (layer == null || layer == source) return true;
        // Each top-level box of another layer copies the source's pose onto that layer before it
        // draws.
        if (layer.topLevel.contains(box)) layer.copyPoseFrom(source);
        if (layer.placesAtDraw()) layer.placeAtDraw(box, poseStack.last().pose());
        return true;
    }

    /** The entity frame of {@link #guiTarget}'s last pose. */
    static final Matrix4f GUI_FRAME = new Matrix4f();

    /** Called just after the model's setupAnim has posed bones — the game transform is in place, model not yet drawn. */
    public static void onPosed(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
        // Marks the innermost dispatched render as posed, so afterRender won't report this entity
        // as using a renderer of its own.
        DispatchedRender d = DISPATCHED.peek();
        if (d != null && d.entity == entity) d.posed = true;
        Safe.run("model skin", () -> ModelSkin.note(entity, info));
        // A model with no bones at all is reported once per type.
        if (info.all.isEmpty()) ModelSupport.reportIfNew(entity.getType(), ModelSupport.Reason.NO_BONES);
        else ModelSupport.ok(entity.getType());
        // Roles are bound to the entity type on every pose, not only the first.
        ModelRoles.bind(info, entity.getType());
        // A screen asking for this entity gets its model and a copy of its frame.
        if (entity == guiTarget) {
            guiInfo = info;
            GUI_FRAME.set(entityFrame);
        }
        // The carved set and the world-pose cache are reset before anything below moves bones.
        VoxelDamage.clearCarved();
        PoseWorldCache.invalidate();
        // CAPTURE only records the pose; CORPSE poses the one corpse being drawn; NORMAL runs the
        // live effects.
        switch (RenderState.mode) {
            case CAPTURE -> PoseCapture.onCapturePose(entity, info, entityFrame);
            case CORPSE -> {
                // Only the corpse being drawn right now is posed; other entities reaching here in
                // CORPSE mode are left alone.
                Corpse c = RenderState.corpse;
                if (c != null && c.entity == entity) {
                    // Pose with the render's own interpolation weight.
                    CorpseRenderer.applyPose(c, info, entityFrame, c.poseWeight(RenderState.frameTime));
                    // applyPose moved the bones, so world positions cached earlier in this call
                    // are stale.
                    PoseWorldCache.invalidate();
                    // Wounds and carving each have their own pause per entity kind.
                    boolean guarded = TypeGuard.CLIENT.anyPaused();
                    String kind = guarded ? TypeGuard.kindOf(entity.getType()) : null;
                    // Wounds go only on a knocked-down body at lod 0, and only when its kind's
                    // wounds are not paused.
                    if (c.knockdown && c.lod == 0 && (!guarded
                            || !TypeGuard.CLIENT.paused("wounds|" + kind))) {
                        // A failure is reported under the same "wounds|" key that paused() checks
                        // above.
                        try {
                            // Arrows first, flesh second.
                            StuckProjectiles.onPosed(entity, info, entityFrame);
                            LivingWounds.onPosed(entity, info, entityFrame);
                        } catch (RuntimeException e) {
                            TypeGuard.CLIENT.fail("wounds|" + TypeGuard.kindOf(entity.getType()), "placing wounds on a body", e);
                        }
                    }
                    // Voxel carving only when this pass applied the pose, or for a jelly body without a rig.
                    if (RenderState.poseApplied || c.jelly && c.rig == null) {
                        // The try statement is the whole body of this if, so a paused carving kind
                        // skips both calls.
                        if (!guarded || !TypeGuard.CLIENT.paused("carving|" + kind)) try {
                            VoxelDamage.onPosed(entity, info, entityFrame, c);
                            OrganDangles.posed(entity, info, entityFrame, c);
                        } catch (RuntimeException e) {
                            TypeGuard.CLIENT.fail("carving|" + TypeGuard.kindOf(entity.getType()), "carving a body", e);
                        }
                    }
                }
            }
            case NORMAL -> {
                // Live effects need the level pass, ragdolls switched on and an entity that is not
                // blacklisted.
                if (RenderState.inLevelPass && (boolean) VisceralConfig.CLIENT.ragdollsEnabled.get() && !MobBlacklist.listed(entity)) {
                    try {
                    // Only the main-camera pose drives the physics, carving and dangling organs;
                    // other passes only record and draw wounds.
                    boolean mainCamera = PoseWatch.isMainCamera(entity, entityFrame, info.yUp());
                    Corpse c = RagdollManager.get().corpseOf(entity);
                    if (c == null) {
                        // A pose through our hooks overrides any TRUE set by another mod's
                        // renderer earlier.
                        if (mainCamera) DRAWN_BY_OTHER.put(entity, Boolean.FALSE);
                        // Name who draws an entity that just got up.
                        if (!WATCH.isEmpty()) {
                            ActiveRagdolls.Active rising = ActiveRagdolls.get(entity);
                            // Label: a rig that is rising gives "rising rig", any other active rig
                            // gives "groggy", and no rig gives "plain animation".
                            watchDraw(entity, rising != null && rising.rising(RenderState.frameTime)
                                    ? "Visceral, rising rig"
                                    : rising != null ? "Visceral, rig (groggy)" : "Visceral, plain animation");
                        }
                    }
                    // A knocked-down body still drawn as the living model takes the corpse pose;
                    // otherwise the live reactions run.
                    if (c != null && c.knockdown) {
                        CorpseRenderer.applyPose(c, info, entityFrame, c.poseWeight(RenderState.frameTime));
                    } else {
                        LegLossGait.poseLegs(entity, info);
                        // Short-circuit: off the main camera the ragdoll hook is skipped and hit
                        // reactions always apply; on it, they apply only when
                        // ActiveRagdolls.onPosed returns false.
                        if (!mainCamera || !ActiveRagdolls.onPosed(entity, info, entityFrame)) {
                            HitReactions.apply(entity, info, entityFrame);
                        }
                        GrabPose.apply(entity, info, entityFrame);
                    }
                    if (mainCamera && c == null && !PoseWatch.lyingOnPurpose(entity)) LivingMotion.apply(entity, info);
                    // The bones moved above; the world reads that follow must see the new pose.
                    PoseWorldCache.invalidate();
                    // Lost limbs are handled here only when there is no corpse.
                    if (c == null) LostLimbs.onPosed(entity, info, entityFrame, mainCamera);
                    if (mainCamera) {
                        VoxelDamage.onPosed(entity, info, entityFrame, c);
                        OrganDangles.posed(entity, info, entityFrame, c);
                    }
                    // Every pass is recorded, so later passes can be matched against it.
                    PoseWatch.record(entity, info, entityFrame);
                    // Wounds are drawn for the main camera, and for any pass the watch ties back
                    // to it.
                    if (mainCamera || PoseWatch.fromMainCamera(entity, entityFrame, info.yUp())) {
                        StuckProjectiles.onPosed(entity, info, entityFrame);
                        LivingWounds.onPosed(entity, info, entityFrame);
                    }
                    } catch (RuntimeException e) {
                        // Any failure above pauses the model class for 30 s; the game pose still
                        // draws.
                        markBroken(info.model.getClass(), e, entity);
                    }
                // Outside the level pass: the local player's wounds in a screen.
                } else if (!RenderState.inLevelPass && entity == Minecraft.getInstance().player
                        && !MobBlacklist.listed(entity)) {
                    // Outside the level pass only the local player is handled, for voxel damage
                    // drawn in a screen.
                    Safe.run("wounds in a screen", () -> VoxelDamage.drawInScreen(entity, info, entityFrame));
                }
            }
        }
    }

    /**
     * A pose another mod set up and draws itself (Epic Fight): limbs, carving and wounds still
     * follow its frame, unless the entity is a knocked-down body.
     */
    public static void onExternalPosed(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
        // Same guards as NORMAL mode in onPosed.
        if (RenderState.mode != RenderState.Mode.NORMAL || !RenderState.inLevelPass
                || !(boolean) VisceralConfig.CLIENT.ragdollsEnabled.get() || MobBlacklist.listed(entity)) return;
        // The time stamp feeds externallyPosed; the TRUE flag feeds drawnByOtherMod.
        EXTERNAL.put(entity, RenderState.frameTime);
        DRAWN_BY_OTHER.put(entity, Boolean.TRUE);
        Safe.run("model skin", () -> ModelSkin.note(entity, info));
        watchDraw(entity, "Epic Fight (its own animation; our rig is not drawn)");
        Corpse c = RagdollManager.get().corpseOf(entity);
        // A corpse owns this entity's look, so no limb, carving or wound work runs on it, though
        // the draw was still noted above.
        if (c != null) return;
        VoxelDamage.clearCarved();
        PoseWorldCache.invalidate();
        boolean mainCamera = PoseWatch.isMainCamera(entity, entityFrame, info.yUp());
        LostLimbs.onPosed(entity, info, entityFrame, mainCamera);
        if (mainCamera) {
            VoxelDamage.onPosed(entity, info, entityFrame, null);
            OrganDangles.posed(entity, info, entityFrame, null);
        }
        PoseWatch.record(entity, info, entityFrame);
        if (mainCamera || PoseWatch.fromMainCamera(entity, entityFrame, info.yUp())) {
            StuckProjectiles.onPosed(entity, info, entityFrame);
            LivingWounds.onPosed(entity, info, entityFrame);
        }
    }

    /** Another mod draws this entity, but gave us no model to follow. */
    public static void drawnByOtherModUnmatched(LivingEntity entity) {
        // No model is available here, so the entity is only marked as drawn by another mod.
        if (RenderState.mode != RenderState.Mode.NORMAL || !RenderState.inLevelPass) return;
        EXTERNAL.put(entity, RenderState.frameTime);
        DRAWN_BY_OTHER.put(entity, Boolean.TRUE);
    }

    /** Whether another mod's renderer drew the entity on its last level pass. */
    private static final Map<LivingEntity, Boolean> DRAWN_BY_OTHER = EntityKeys.weakMap();

    public static boolean drawnByOtherMod(LivingEntity entity) {
        // Either the last level pass was drawn by another mod, or another mod posed it within one
        // unit of frame time.
        return Boolean.TRUE.equals(DRAWN_BY_OTHER.get(entity)) || externallyPosed(entity);
    }

    /** Entities whose return-to-feet is under watch, and how many draws are left to log. */
    private static final Map<LivingEntity, Integer> WATCH = EntityKeys.weakMap();

    /** Log who draws the next six frames of an entity that just got up, when the knockdown log is on. */
    static void watchAfterGetUp(LivingEntity entity) {
        // Six is the number of draws still to log for this entity.
        if (KnockdownLog.on()) WATCH.put(entity, 6);
    }

    private static void watchDraw(LivingEntity entity, String how) {
        // Each logged draw counts one down. Starting at 6, the logs come at 6, 5, 4, 3, 2 and 1,
        // and the entry is removed on the last one.
        Integer left = WATCH.isEmpty() ? null : WATCH.get(entity);
        if (left == null) return;
        if (left <= 1) WATCH.remove(entity);
        else WATCH.put(entity, left - 1);
        KnockdownLog.log(entity,
                "drawn after getting up by %s, at %s", how,
                KnockdownLog.at(entity.getX(), entity.getY(), entity.getZ()));
    }

    /** Frame time at which another mod last posed each entity. */
    private static final Map<LivingEntity, Double> EXTERNAL = EntityKeys.weakMap();

    /** Whether another mod posed this entity within the last unit of frame time. */
    public static boolean externallyPosed(LivingEntity entity) {
        // Example: posed at frameTime 100.0, this is true at 100.5 and false from 101.0 on.
        Double at = EXTERNAL.get(entity);
        return at != null && RenderState.frameTime - at < 1.0;
    }

    /** True while the entity's own base model draws. */
    private static boolean baseDraw;

    /**
     * Called before a model draws: carries the posed model's pose onto a layer model, notes the base
     * draw's overlay, and draws layers and covers over voxel damage.
     */
    public static void beforeModelDraw(EntityModel<?> model, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
        // The layer takes its pose before anything is noted or drawn over it.
        beforeModelDraw(model);
        // Only the base model's draw carries the overlay noted for voxel damage, and never in
        // CAPTURE.
        if (baseDraw && RenderState.mode != RenderState.Mode.CAPTURE) {
            Safe.run("base overlay", () -> VoxelDamage.noteBaseOverlay(PoseRestore.currentEntity(), overlay));
        }
        // Layer and cover draws over voxels happen only for non-base draws, while some voxel
        // damage exists and while PartTrack is inactive.
        if (!baseDraw && VoxelDamage.anyVoxeled() && !PartTrack.active) {
            Safe.test("layer over voxels", () -> VoxelDamage.drawLayerOver(model, buffer, light, overlay, r, g, b, a), false);
            Safe.test("cover over voxels", () -> VoxelDamage.drawCoverOver(model, buffer, light, overlay, r, g, b, a), false);
        }
    }

    /** Set around the draw of the entity's own model. */
    public static void baseDraw(boolean drawing) {
        // Set around the base model's draw and cleared by endEntityRender, afterRender's unwind
        // and beginFrame.
        baseDraw = drawing;
    }

    /**
     * A layer drawing its own model during the posed entity's render takes the posed model's pose
     * before it draws.
     */
    public static void beforeModelDraw(EntityModel<?> model) {
        // Only a ModelInfo source is copied; Citadel layers are matched part by part in
        // onCitadelPartRender.
        PoseModel posed = PoseRestore.currentPosed();
        if (posed != null && posed.model != model && posed instanceof ModelInfo source) {
            try {
                ModelInfo layer = ModelInfo.of(model);
                // The layer is saved before its pose is overwritten, so it is put back when the
                // entity's render closes.
                PoseRestore.saveOnce(layer);
                // The source's saved state is passed along only when it is a PartStates; otherwise
                // the copy gets null.
                Object saved = PoseRestore.savedState(source);
                layer.copyPoseFrom(source, saved instanceof PartStates states ? states : null);
                if (EmfCompat.EMF) EmfCompat.holdAnimation(model, PoseRestore.depth());
            } catch (RuntimeException e) {
                // No entity is at hand here, so the class is paused without a per-type report.
                markBroken(((Object) model).getClass(), e, null);
            }
        }
        // Called on every model draw while EMF is present, whether or not a pose was copied.
        if (EmfCompat.EMF) EmfCompat.keepHeld(model);
    }

    /** Whether each open layer pushed a pose, innermost first. */
    private static final ArrayDeque<Boolean> ATTACHED = new ArrayDeque<>();

    /**
     * A body layer on a posed humanoid draws inside the body part's frame, so it follows the body.
     * Closed by {@link #endBodyAttachedLayer}.
     */
    public static void beginBodyAttachedLayer(PoseStack poseStack, EntityModel<?> parentModel) {
        // The layer attaches only to the posed humanoid's own model.
        PoseModel posed = PoseRestore.currentPosed();
        boolean attach = posed != null && posed.model == parentModel
                && parentModel instanceof HumanoidModel<?>;
        if (attach) {
            // Pushed here and popped by endBodyAttachedLayer, so the layer's transform never leaks
            // into later draws.
            poseStack.pushPose();
            ((HumanoidModel<?>) parentModel).body.translateAndRotate(poseStack);
            LayerAnchors.placedByLayer(poseStack.last());
        }
        // Past 32 open entries the stack is cleared, and any end that follows finds it empty and
        // pops no pose.
        if (ATTACHED.size() > 32) ATTACHED.clear();
        // false is pushed too, so every end pops exactly one entry in step with its begin.
        ATTACHED.push(attach);
    }

    /**
     * A layer anchored to a named part of the posed model draws at that part's posed place.
     * Closed by {@link #endBodyAttachedLayer}.
     */
    public static void beginAnchoredLayer(PoseStack poseStack, EntityModel<?> parentModel, String partName,
                                          boolean allowed) {
        boolean attach = false;
        // With allowed false, no anchor is looked up and nothing is pushed.
        PoseModel posed = allowed ? PoseRestore.currentPosed() : null;
        if (posed != null && posed.model == parentModel) {
            Object part = posed.partNamed(partName);
            // No part by that name, or a null anchor, leaves attach false and the layer draws
            // where it would anyway.
            Matrix4f delta = part == null ? null : HeldItems.anchor(posed, part, new Matrix4f());
            if (delta != null) {
                poseStack.pushPose();
                HeldItems.apply(poseStack, delta);
                LayerAnchors.placedByLayer(poseStack.last());
                attach = true;
            }
        }
        if (ATTACHED.size() > 32) ATTACHED.clear();
        ATTACHED.push(attach);
    }

    public static void endBodyAttachedLayer(PoseStack poseStack) {
        // A pose is popped only when the matching begin pushed one.
        if (!ATTACHED.isEmpty() && ATTACHED.pop()) {
            poseStack.popPose();
            LayerAnchors.layerDone();
        }
    }

    private static void markBroken(Class<?> modelClass, RuntimeException e, @Nullable LivingEntity entity) {
        // Each throw sets a deadline 30 s from now, replacing any earlier one.
        BROKEN.put(modelClass, System.nanoTime() + BROKEN_RETRY_NANOS);
        // The per-type report goes out on every throw that comes with an entity.
        if (entity != null) ModelSupport.report(entity.getType(), ModelSupport.Reason.MODEL_ERROR);
        // The first throw of a class is warned about, with its trace at debug; later throws log
        // one debug line.
        if (EVER_BROKEN.add(modelClass)) {
            Visceral.LOGGER.warn("Visceral: paused ragdoll posing for model {}{} for 30 s after an error, other models go on: {}",
                    modelClass.getName(),
                    entity == null ? "" : " (" + TypeGuard.kindOf(entity.getType()) + ")", TypeGuard.oneLine(e));
            Visceral.LOGGER.debug("Visceral: stack trace of the failure above", e);
        } else {
            Visceral.LOGGER.debug("Visceral: model {} threw again; paused for another 30 s: {}", modelClass.getName(),
                    e.toString());
        }
    }

    public static boolean isShatteredPart(ModelPart part) {
        Corpse c = RenderState.corpse;
        // A part is hidden only during a corpse render, and only if it is in that corpse's
        // hiddenParts.
        return RenderState.mode == RenderState.Mode.CORPSE && c != null && c.hiddenParts.contains(part);
    }

    /** The colour channel of a drawn body: burns, rot and greying, then the living entity's own tint. */
    public static float corpseTint(float value, int channel) {
        // The base tint comes first; a living entity's tint multiplies it, a reanimated corpse is
        // re-tinted, and anything else keeps the base.
        float base = baseTint(value, channel);
        // A living entity is read only in NORMAL mode; in other modes this is always null.
        LivingEntity living = RenderState.mode == RenderState.Mode.NORMAL ? PoseRestore.currentEntity() : null;
        if (living == null) {
            Corpse c = RenderState.corpse;
            return RenderState.mode == RenderState.Mode.CORPSE && c != null && ClientTransforms.reanimated(c.entity)
                    ? ReanimatedRules.tinted(base, channel) : base;
        }
        return base * ClientTransforms.tint(living, channel);
    }

    /**
     * Char, rot and grey default to 0; for a living entity only char can be non-zero.
     */
    private static float baseTint(float value, int channel) {
        float charLevel = 0f;
        float rot = 0f;
        float grey = 0f;
        Corpse c = RenderState.corpse;
        if (RenderState.mode == RenderState.Mode.CORPSE && c != null) {
            charLevel = c.charLevel(RenderState.frameTime);
            // A knocked-down body shows whichever is higher: its corpse char or the entity's own
            // burns.
            if (c.knockdown) charLevel = Math.max(charLevel, Burns.level(c.entity));
            // Only an ageing body greys; rot is read either way.
            if (c.ages()) {
                grey = c.greyLevel(RenderState.frameTime);
                rot = c.rotLevel(RenderState.frameTime);
            } else {
                rot = c.rotLevel(RenderState.frameTime);
            }
        } else if (RenderState.mode == RenderState.Mode.NORMAL && PoseRestore.currentEntity() != null) {
            charLevel = Burns.level(PoseRestore.currentEntity());
        }
        // The frozen flag holds only for a corpse render.
        return CorpseLooks.tint(value, channel, charLevel, rot, grey,
                RenderState.mode == RenderState.Mode.CORPSE && c != null && c.frozen);
    }

    /** A body's char, rot and grey levels at the given time, in that order. */
    static float[] deadLevels(Corpse c, double time) {
        // Same levels as baseTint reads for a corpse, but without the knockdown burns, at any
        // given time.
        float grey = 0f;
        float rot;
        if (c.ages()) {
            grey = c.greyLevel(time);
            rot = c.rotLevel(time);
        } else {
            rot = c.rotLevel(time);
        }
        return new float[]{c.charLevel(time), rot, grey};
    }

    public static boolean isPrivateRender() {
        // Every mode except NORMAL counts as a private render.
        return RenderState.mode != RenderState.Mode.NORMAL;
    }

    public static boolean hideEntity(Entity entity) {
        // Hiding happens only in NORMAL mode, when the ragdoll manager or the stuck-projectile
        // list claims the entity.
        return RenderState.mode == RenderState.Mode.NORMAL
                && (RagdollManager.get().hides(entity) || StuckProjectiles.isHidden(entity));
    }

    public static void beginEntityRender() {
        // Opens a render with no entity.
        beginEntityRender(null);
    }

    public static void beginEntityRender(@Nullable LivingEntity entity) {
        DispatchedRender d = DISPATCHED.peek();
        // Marks the innermost dispatched render as entered, which stops takeUpRender and the
        // custom-renderer report.
        if (d != null && d.entity == entity) d.entered = true;
        // EMF holds deeper than the level about to open are released before it opens.
        EmfCompat.release(PoseRestore.depth() + 1);
        PoseRestore.begin(entity);
    }

    /** One living entity's render through the dispatcher, and how far our hooks saw it. */
    private static final class DispatchedRender {
        final LivingEntity entity;
        final EntityRenderer<?> renderer;
        boolean entered;
        boolean lazy;
        int depth;
        boolean posed;
        final int startDepth = PoseRestore.depth();

        DispatchedRender(LivingEntity entity, EntityRenderer<?> renderer) {
            this.entity = entity;
            this.renderer = renderer;
        }
    }

    /**
     * Innermost render on top; nested entity renders stack inside an outer one.
     */
    private static final ArrayDeque<DispatchedRender> DISPATCHED = new ArrayDeque<>();
    /** The model whose hidden parts are being measured as they draw. */
    @Nullable
    private static PoseModel measuring;
    private static boolean measuringYoung;

    /**
     * Non-living entities get no record, so their afterRender finds a different top and returns.
     */
    public static void beforeRender(Entity entity, EntityRenderer<?> renderer) {
        if (!(entity instanceof LivingEntity living)) return;
        // Past 32 records the stack is cleared, which drops any records still open.
        if (DISPATCHED.size() > 32) DISPATCHED.clear();
        DISPATCHED.push(new DispatchedRender(living, renderer));
    }

    public static void afterRender(Entity entity) {
        DispatchedRender d = DISPATCHED.peek();
        // Acts only on its own record; a mismatched entity leaves the stack untouched.
        if (d == null || d.entity != entity) return;
        DISPATCHED.pop();
        // A late take-up began PoseRestore itself, so it is settled here and unwound to the depth
        // taken before it began.
        if (d.lazy) {
            settleProvisional();
            measuring = null;
            PoseRestore.unwindTo(d.depth);
        }
        // Anything the render left open is put back.
        if (PoseRestore.depth() > d.startDepth) {
            measuring = null;
            baseDraw = false;
            PoseRestore.unwindTo(d.startDepth);
        }
        EmfCompat.release(PoseRestore.depth() + 1);
        LayerAnchors.renderEnd();
        // Drawn without our hooks ever seeing its model: a renderer of its own.
        if (!d.entered && !d.posed && RenderState.mode == RenderState.Mode.NORMAL && RenderState.inLevelPass
                && !d.entity.isInvisible() && (boolean) VisceralConfig.CLIENT.ragdollsEnabled.get()) {
            ModelSupport.reportIfNew(d.entity.getType(), ModelSupport.Reason.CUSTOM_RENDERER);
        }
    }

    /**
     * A renderer that skipped our entry hooks but draws a top-level part of its model: begin the
     * entity there and pose it late.
     */
    private static void takeUpRender(DispatchedRender d, ModelPart part, PoseStack poseStack) {
        // Only a LivingEntityRenderer gives the model to check the part against.
        if (!(d.renderer instanceof LivingEntityRenderer<?, ?> living)) return;
        EntityModel<?> model = living.getModel();
        if (model == null || isBroken(((Object) model).getClass()) || CitadelInfo.isCitadel(model)) return;
        ModelInfo info;
        try {
            info = ModelInfo.of(model);
        } catch (RuntimeException e) {
            markBroken(((Object) model).getClass(), e, d.entity);
            return;
        }
        // Waits for a top-level part of this model; other parts don't start the take-up.
        if (!info.topLevel.contains(part)) return;
        // The depth is taken before begin, so afterRender unwinds exactly what this take-up
        // opened.
        d.lazy = true;
        d.depth = PoseRestore.depth();
        d.entered = true;
        PoseRestore.begin(d.entity);
        // Posing late uses the pose stack as it stands at this part's draw, as the entity frame.
        afterSetupAnim(d.entity, model, poseStack);
    }

    /** Begins an entity's render outside the dispatcher; -1 when it is already the current one. */
    public static int beginUnannounced(LivingEntity entity) {
        // Already the current entity, so no new level is opened.
        if (PoseRestore.depth() > 0 && PoseRestore.currentEntity() == entity) return -1;
        return PoseRestore.begin(entity);
    }

    public static void endUnannounced(int serial) {
        PoseRestore.close(serial);
    }

    public static void endEntityRender() {
        LayerAnchors.renderEnd();
        // Runs before measuring is cleared, because settleProvisional reads it.
        settleProvisional();
        measuring = null;
        baseDraw = false;
        // EMF holds at and above the current depth are released before the level is closed.
        EmfCompat.release(PoseRestore.depth());
        PoseRestore.end();
    }

    /** The entity frame the measured model was posed in. */
    private static final Matrix4f MEASURE_FRAME = new Matrix4f();
    /** Parts already measured for the current model. */
    private static final Set<Object> MEASURED = Collections.newSetFromMap(new IdentityHashMap<>());

    public static void onPartRender(ModelPart part, PoseStack poseStack) {
        DispatchedRender d = DISPATCHED.peek();
        // The take-up runs first, so the model it starts measuring has this same part measured
        // just below.
        if (d != null && !d.entered) takeUpRender(d, part, poseStack);
        PoseModel info = measuring;
        // Only top-level parts of the measuring model are measured, each once.
        if (info != null && info.topLevel.contains(part) && MEASURED.add(part)) {
            info.measureHidden(part, measuringYoung, MEASURE_FRAME, poseStack.last().pose());
        }
    }

    public static void beginFrame() {
        // Records left by renders that never reached afterRender are dropped at the start of each
        // frame.
        if (!DISPATCHED.isEmpty()) DISPATCHED.clear();
        measuring = null;
        baseDraw = false;
        // Models still holding our poses from the last frame are put back before anything draws.
        Safe.run("putting models back", PoseRestore::frameStart);
        LayerAnchors.clear();
        long t = Perf.start();
        // The physics step runs once per frame, timed under the PHYSICS section.
        Safe.run("physics step", () -> RagdollManager.get().frame());
        Perf.stop(Perf.Section.PHYSICS, t);
    }

    public static void beginLevelRender(PoseStack poseStack, Camera camera, float partialTick) {
        RenderState.beginFrame(poseStack, camera, partialTick);
        // Set after beginFrame; onPosed's NORMAL branch runs live effects only while it holds.
        RenderState.inLevelPass = true;
    }

    public static void renderInEntityPass(PoseStack poseStack, float partialTick,
                                          MultiBufferSource.BufferSource buffers) {
        // Corpses draw outside the level pass, so onPosed's live NORMAL effects don't run for
        // them.
        RenderState.inLevelPass = false;
        PoseStacks.run("corpse rendering", poseStack, () -> CorpseRenderer.renderAll(poseStack, partialTick, buffers));
    }
}
