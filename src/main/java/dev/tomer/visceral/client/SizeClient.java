/*
 * Runs the client side of body sizing: it scales how entities are drawn, keeps name tags at normal
 * size, shakes the camera, adds input inertia, adjusts the camera and steers toppling ragdolls.
 * Size packets arrive through heard, which records the scale, refreshes the entity's box and
 * queues topple steering and a walk-phase correction. The client tick then drains those queues,
 * steers ragdolls and runs the feel pass that feeds the camera shake. Render hooks must call
 * push/pop and unscaleTag/rescaleTag in matched pairs around drawing, tracked by static depth
 * counters. clear resets all of this shared static state.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.chem.Mimic;
import dev.tomer.visceral.chem.MimicForms;
import dev.tomer.visceral.mixin.client.WalkAnimationStateAccessor;
import dev.tomer.visceral.net.SizePacket;
import dev.tomer.visceral.physics.Ragdoll;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Frames;
import dev.tomer.visceral.platform.client.event.ComputeFovModifierEvent;
import dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent;
import dev.tomer.visceral.platform.client.event.RenderLivingEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeMath;
import dev.tomer.visceral.size.SizeTerrain;
import dev.tomer.visceral.size.SizeTopple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.Input;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;

/**
 * The client half of the size mechanic: render scaling, name tag compensation, camera shake,
 * input inertia, camera zoom/tilt and the steering of toppling ragdolls.
 */
public final class SizeClient {
    private SizeClient() {}

    /** Open-screen nesting depth. While it is set the drawn scale is forced to 1. */
    public static int inGui;

    /** Whether each nested {@link #push} pushed a pose, remembered so {@link #pop} pops only
     *  what was pushed. Deeper nesting than this is still counted but not recorded. */
    private static final int GUARD = 64;
    private static final boolean[] PUSHED = new boolean[GUARD];
    /**
     * Same record for name tag pairs, kept on its own counter so tag pairs and pose pairs nest
     * independently of each other.
     */
    private static final boolean[] TAGGED = new boolean[GUARD];
    private static int depth;
    private static int tagDepth;

    /** entity id -> walk phase still to be pulled in. */
    private static final Map<Integer, Float> WALK = new ConcurrentHashMap<>();
    /** entity -> {lean x, lean z, elapsed seconds, topple duration in seconds}. */
    private static final Map<Entity, double[]> TOPPLING =
            Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Hooks the packet callback and the event listeners; the packet handler and most listeners run
     * their work through Safe.run under a label.
     */
    static void init() {
        SizePacket.onClient = p -> Safe.run("body size", () -> heard(p));

        VisceralEvents.addListener(TickEvent.ClientTickEvent.class, e -> {
            // Filtering to the END phase makes the size tick run once per client tick rather than
            // once per phase.
            if (e.phase == TickEvent.Phase.END) Safe.run("body size", SizeClient::tick);
        });
        // entities joining the client level pick up their current size box
        VisceralEvents.addListener(EntityJoinLevelEvent.class, e -> {
            // When nobody is sized no refresh is needed, so joining entities keep the box they
            // already computed.
            if (e.getLevel().isClientSide() && BodySize.anyone(true)) {
                e.getEntity().refreshDimensions();
            }
        });
        // Multiplies rather than replaces the modifier, so other listeners' FOV changes are kept
        // and only scaled.
        VisceralEvents.addListener(EventPriority.HIGH, false, ComputeFovModifierEvent.class,
                e -> Safe.run("body size view", () -> e.setNewFovModifier(
                        e.getNewFovModifier() * fovCorrection(e.getPlayer()))));
        // low priority, so the shake is added on top of the other camera angle changes
        VisceralEvents.addListener(EventPriority.LOW, false,
                ViewportEvent.ComputeCameraAngles.class,
                e -> Safe.run("giant shake", () -> shakeCamera(e)));
        VisceralEvents.addListener(EventPriority.LOW, false, MovementInputUpdateEvent.class,
                e -> Safe.run("giant inertia", () -> inertia(e)));
        // the giant camera may hide an entity entirely
        VisceralEvents.addListener(EventPriority.HIGHEST, false, RenderLivingEvent.Pre.class, e -> {
            if (GiantCamera.hidden(e.getEntity())) e.setCanceled(true);
        });
        // the body is drawn at its size: pushed once no listener cancels the draw, popped after it
        VisceralEvents.addListener(EventPriority.LOWEST, false, RenderLivingEvent.Pre.class,
                e -> push(e.getEntity(), e.getPartialTick(), e.getPoseStack()));
        VisceralEvents.addListener(EventPriority.HIGHEST, false, RenderLivingEvent.Post.class, e -> pop(e.getPoseStack()));
    }

    /** entity id -> the step segment it stood on last tick (so a step is counted once
     *  per stride). */
    private static final Map<Integer, Integer> STEPS = new ConcurrentHashMap<>();
    /** entity id -> the worst fall speed (blocks/s) while airborne. */
    private static final Map<Integer, Float> FALLING = new ConcurrentHashMap<>();

    /** the screen shove, degrees-ish, decaying between impacts. */
    static float shake;
    /** clock for the shake oscillation, advanced once per tick. */
    private static float shakeTime;

    /** the extra lean given to a toppling ragdoll on its first steered tick. */
    static final double KICK = 0.1;
    /** the lean added per second of topple. */
    static final double LEAN = 0.6;

    /** stack an impact onto the screen, capped at 8 degrees; tiny impacts are ignored. */
    static void addShake(double degrees) {
        // Written as a negated comparison so NaN and negative impacts are rejected too; for
        // example a shake of 7.5 plus an impact of 1.0 is capped to 8.
        if (!(degrees > 0.02)) return;
        shake = (float) Math.min(8.0, shake + degrees);
    }

    /** the shove, applied to the camera angles. */
    private static void shakeCamera(ViewportEvent.ComputeCameraAngles e) {
        // With the 0.82 decay per tick, a full 8-degree shake falls below this threshold after
        // about 34 ticks.
        if (shake < 0.01f) return;
        // Adding the partial tick keeps the oscillation smooth between ticks; the three axes use
        // different frequencies and phases so pitch, yaw and roll never move in lockstep.
        float t = shakeTime + (float) e.getPartialTick();
        e.setPitch(e.getPitch() + shake * (float) Math.sin(t * 2.7) * 0.6f);
        e.setYaw(e.getYaw() + shake * (float) Math.sin(t * 1.9 + 1.3) * 0.35f);
        e.setRoll(e.getRoll() + shake * (float) Math.cos(t * 2.3) * 0.5f);
    }

    /**
     * Smoothed impulses carried between input updates; they are shared static state rather than
     * kept per entity.
     */
    private static float heldForward, heldSide;

    /** Inertia: the held movement input follows the pressed one at a size-dependent rate. */
    private static void inertia(MovementInputUpdateEvent e) {
        double s = BodySize.scale(e.getEntity());
        // follow is the fraction of the gap between held and pressed input closed on each update;
        // 1 or more means no inertia.
        double follow = SizeMath.inputFollow(s);
        Input in = e.getInput();
        if (follow >= 1) { // no inertia: just track the input as it is
            heldForward = in.forwardImpulse;
            heldSide = in.leftImpulse;
            return;
        }
        // With follow 0.25, pressing forward from rest gives 0.25, then 0.4375, then about 0.58;
        // releasing the key decays toward zero the same way.
        heldForward += (float) ((in.forwardImpulse - heldForward) * follow);
        heldSide += (float) ((in.leftImpulse - heldSide) * follow);
        // Snapping small values to zero stops a tiny residual impulse from creeping the player
        // forward.
        in.forwardImpulse = Math.abs(heldForward) < 0.01f ? 0 : heldForward;
        in.leftImpulse = Math.abs(heldSide) < 0.01f ? 0 : heldSide;
    }

    /** the tick's feel-pass: decay the shake, and watch every large sized entity for a footfall
     *  and a landing. */
    private static void feel(ClientLevel level) {
        // Decay only happens when feel runs; tick keeps calling feel while shake is above 0.01, so
        // the shake still dies out when nobody is sized.
        shake *= 0.82f;
        shakeTime += 1;

        Entity cam = Minecraft.getInstance().getCameraEntity();
        if (cam == null) return;

        for (Integer id : BodySize.clientIds()) {
            Entity e = level.getEntity(id);
            // Ids whose entity is gone or not living lose their step and fall tracking.
            if (!(e instanceof LivingEntity l)) { STEPS.remove(id); FALLING.remove(id); continue; }
            double s = BodySize.scale(l);
            if (s < 1.5) continue; // only large bodies shake the camera

            // The camera entity's own footfalls count at distance zero.
            double distance = (l == cam) ? 0 : l.distanceTo(cam);
            int step = SizeMath.stepIndex(l.walkAnimation.position());
            // put returns the previous segment; the comparison with step unboxes, so a footfall
            // counts only when the segment index changes while moving and on the ground.
            Integer was = STEPS.put(id, step);
            if (was != null && was != step && l.walkAnimation.speed() > 0.08f && l.onGround()) {
                addShake(SizeMath.stepShake(s, distance));
            }

            // airborne -> track the worst fall speed; grounded -> a landing, if it was fast enough
            float down = (float) ((l.yo - l.getY()) * 20);
            if (!l.onGround()) {
                // Upward motion is clamped to zero, and merging with max keeps the worst speed of
                // the whole airborne spell.
                FALLING.merge(id, Math.max(0f, down), Math::max);
            } else {
                Float fell = FALLING.remove(id);
                // A landing shakes only when faster than 6 blocks/s and also at least the
                // size-dependent landing speed.
                if (fell != null && fell > 6.0f && fell >= SizeTerrain.landingSpeedFor(s)) addShake(SizeMath.landShake(s, fell, distance));
            }
        }
    }

    /**
     * The scale is recorded even if the entity is not loaded on this client; the box refresh and
     * topple only apply when it is.
     */
    static void heard(SizePacket p) {
        BodySize.setClient(p.entityId(), p.scale());
        ClientLevel level = Minecraft.getInstance().level;
        Entity e = level == null ? null : level.getEntity(p.entityId());
        if (e != null) e.refreshDimensions();
        if (e != null && p.topples()) {
            // The floor keeps a zero or negative scale out of SizeTopple.ticks; ticks are
            // converted to seconds at 20 per second, and the elapsed time starts at 0, which marks
            // the first steered tick for the kick.
            double s = Math.max(0.001, p.scale());
            TOPPLING.put(e, new double[]{p.toppleX(), p.toppleZ(), 0, SizeTopple.ticks(s) / 20.0});
        }
        // the walk phase the server reports is pulled in over the next ticks
        if (e instanceof LivingEntity l && Float.isFinite(p.walk())) {
            // Only the gap between the reported and current phase is stored, so tick can ease it
            // in rather than jump.
            float behind = p.walk() - ((WalkAnimationStateAccessor) l.walkAnimation).visceral$position();
            WALK.put(p.entityId(), behind);
        }
    }

    private static void tick() {
        ClientLevel level = Minecraft.getInstance().level;
        // Each id handed back by BodySize.clientTick gets its box recomputed, if its entity is
        // loaded.
        BodySize.clientTick(id -> {
            Entity e = level == null ? null : level.getEntity(id);
            if (e != null) e.refreshDimensions();
        });

        // 0.05 seconds is one tick at 20 ticks per second.
        if (!TOPPLING.isEmpty()) steer(0.05);

        if (level != null && (shake > 0.01f || BodySize.anyone(true))) feel(level);
        GiantCamera.tickBob();

        if (WALK.isEmpty()) return;
        for (var en : WALK.entrySet()) {
            Entity e = level == null ? null : level.getEntity(en.getKey());
            // WALK is a concurrent map, so entries can be removed while it is being iterated.
            if (!(e instanceof LivingEntity l)) { WALK.remove(en.getKey()); continue; }
            WalkAnimationStateAccessor walk = (WalkAnimationStateAccessor) l.walkAnimation;
            float behind = en.getValue();
            // a large gap is taken at once, a small one eased in
            float step = Math.abs(behind) > 40f ? behind : behind * 0.35f;
            walk.visceral$setPosition(walk.visceral$position() + step);
            float rest = behind - step;
            if (Math.abs(rest) < 0.01f) WALK.remove(en.getKey());
            else en.setValue(rest);
        }
    }

    /** Lean each toppling corpse's ragdoll for the topple's duration, shake on impact, and drop
     *  entries that are finished or lost their corpse. */
    private static void steer(double dt) {
        List<Map.Entry<Entity, double[]>> all;
        // A synchronized map must be iterated under its lock, and the copy lets entries be removed
        // during the loop.
        synchronized (TOPPLING) { all = new ArrayList<>(TOPPLING.entrySet()); }
        for (var en : all) {
            double[] t = en.getValue();
            Corpse c = RagdollManager.get().corpseOf(en.getKey());
            if (c == null || c.invalid) {
                // With no usable corpse, an entry that had started steering, or whose entity was
                // removed, is marked finished; an untouched one waits for its corpse to appear.
                if (t[2] > 0 || en.getKey().isRemoved()) t[2] = Double.MAX_VALUE;
            } else if (t[2] <= t[3]) {
                // The kick is given only on the tick where elapsed is still exactly 0.
                lean(c.ragdoll, t[0], t[1], t[2] == 0 ? KICK : 0, dt);
                // The impact shake fires once, on the last steered tick, with a fall speed
                // estimated as 12 times the square root of the scale, so 24 at scale 4.
                if (t[2] + dt > t[3]) {
                    Entity cam = Minecraft.getInstance().getCameraEntity();
                    double s = BodySize.scale(en.getKey());
                    addShake(SizeMath.landShake(s,
                            12.0 * Math.sqrt(s),
                            cam == null ? 0 : cam.distanceTo(en.getKey())));
                }
                t[2] += dt;
            } else t[2] += dt;
            // Entries live half a second past the topple duration; a finished marker of
            // Double.MAX_VALUE stays above that after adding dt, so those entries go on this pass.
            if (t[2] > t[3] + 0.5) TOPPLING.remove(en.getKey());
        }
    }

    /** Push the ragdoll's bodies sideways along (x, z), more the higher they sit. */
    static void lean(Ragdoll ragdoll, double x, double z, double kick, double dt) {
        if (ragdoll.bodies.isEmpty()) return;
        double low = Double.MAX_VALUE, high = -Double.MAX_VALUE;
        for (RigidBody b : ragdoll.bodies) {
            low = Math.min(low, b.pos.y);
            high = Math.max(high, b.pos.y);
        }
        // The 0.1 floor avoids dividing by zero when all bodies sit at one height.
        double height = Math.max(0.1, high - low);
        for (RigidBody b : ragdoll.bodies) {
            double up = (b.pos.y - low) / height;
            // up runs from 0 at the lowest body to 1 at the highest; for height 2 on the first
            // tick with dt 0.05, the top body gets 2 × (0.1 + 0.03) = 0.26 times the lean
            // direction.
            double dv = height * up * (kick + LEAN * dt);
            b.vel.add(x * dv, 0, z * dv);
        }
        // Waking the ragdoll makes the added velocity take effect even if it was at rest.
        ragdoll.wake();
    }

    /** The scale an entity is drawn at: 1 while a screen is open or nobody is sized. */
    static float drawn(Entity e, float partial) {
        // Forcing 1 inside screens keeps entity previews in menus at normal size.
        if (inGui > 0 || !BodySize.anyone(true)) return 1f;
        return BodySize.clientScale(e.getId(), partial);
    }

    /**
     * Pushes a scaled pose when the drawn scale is not 1, and records whether it did so that
     * {@link #pop} can pair it.
     */
    public static void push(Entity e, float partial, PoseStack ps) {
        float s = drawn(e, partial);
        // The tolerance avoids pushing a pose for scales that are 1 up to float noise.
        boolean scaled = Math.abs(s - 1f) > 0.0001f;
        if (scaled) {
            ps.pushPose();
            ps.scale(s, s, s);
        }
        // Beyond 64 levels depth still counts, but the matching pop finds nothing recorded and
        // pops nothing.
        if (depth < GUARD) PUSHED[depth] = scaled;
        depth++;
    }

    /** Pairs with {@link #push}; pops only if that one pushed. */
    public static void pop(PoseStack ps) {
        if (depth <= 0) return; // an unmatched pop must not underflow
        depth--;
        if (depth < GUARD && PUSHED[depth]) ps.popPose();
    }

    /** Scales the given pose in place (no push) by the entity's client scale. */
    static void capture(Entity e, float partial, PoseStack ps) {
        // Unlike drawn, this ignores inGui, so it scales even while a screen is open.
        float s = BodySize.anyone(true)
                ? BodySize.clientScale(e.getId(), partial) : 1f;
        if (Math.abs(s - 1f) > 0.0001f) ps.scale(s, s, s);
    }

    /** The shadow radius, scaled with the drawn size. */
    public static float shadow(Entity e, float partial, float size) {
        return size * drawn(e, partial);
    }

    /** Cancel the drawn scale around the name tag, so it keeps its normal size. */
    public static void unscaleTag(Entity e, PoseStack ps) {
        // The tag is scaled by the inverse, so at drawn scale 2 it gets 0.5 and ends up at its
        // normal size.
        float s = drawn(e, Frames.partialTick());
        boolean scaled = Math.abs(s - 1f) > 0.0001f;
        if (scaled) {
            ps.pushPose();
            ps.scale(1f / s, 1f / s, 1f / s);
        }
        if (tagDepth < GUARD) TAGGED[tagDepth] = scaled;
        tagDepth++;
    }

    public static void rescaleTag(Entity e, PoseStack ps) {
        // Undoes the matching unscaleTag; with no open tag pair it returns without popping.
        if (tagDepth <= 0) return;
        tagDepth--;
        if (tagDepth < GUARD && TAGGED[tagDepth]) ps.popPose();
    }

    /**
     * FOV modifier correction for the size-dependent movement speed.
     */
    static float fovCorrection(Player p) {
        double s = BodySize.scale(p);
        float walking = p.getAbilities().getWalkingSpeed();
        // The negated check also catches a NaN walking speed, and a zero speed would divide by
        // zero below.
        if (s == 1.0 || !(walking > 0f)) return 1f;
        double r = p.getAttributeValue(Attributes.MOVEMENT_SPEED) / walking;
        double k = SizeMath.speedFactor(s);
        // r is the player's speed relative to its walking speed, and k is the size speed factor
        // that fovShare divides back out.
        return (float) fovShare(r, k);
    }

    static double fovShare(double r, double k) {
        // With r 1 and k 2 this gives (0.5 + 1) / 2 = 0.75; with k 1 it is always 1.
        return (r / k + 1.0) / (r + 1.0);
    }

    /** Current eye-height camera scale, including the mimic form's camera share. */
    public static double cameraScale(Entity e) {
        // The mimic form's share applies even when nobody is sized, and is 1 for a null entity.
        double form = e == null ? 1.0 : MimicForms.cameraShare(Mimic.size(e));
        if (e == null || !BodySize.anyone(true)) return form;
        return zoom(BodySize.clientScale(e.getId(), Frames.partialTick())) * form;
    }

    /** Linear when shrunk, compressed when grown. */
    static double zoom(double s) {
        // Continuous at 1; a scale of 4 gives about 3.03.
        return s <= 1 ? s : Math.pow(s, 0.8);
    }

    /** Scale for the third-person back camera distance. */
    public static double backScale(Entity e) {
        if (e == null || !BodySize.anyone(true)) return 1.0;
        return backZoom(BodySize.clientScale(e.getId(), Frames.partialTick()));
    }

    public static double backZoom(double s) { return s; }

    /**
     * The camera tilt for a grown entity, in degrees; zero at or below normal size.
     */
    public static float cameraTilt(Entity e) {
        if (e == null || !BodySize.anyone(true)) return 0f;
        return tilt(BodySize.clientScale(e.getId(), Frames.partialTick()));
    }

    /** 10 degrees per doubling of size, capped at 30. */
    static float tilt(double s) {
        // The log ratio is log base 2, so scale 2 gives 10, scale 4 gives 20, and scale 8 or more
        // gives 30.
        return s <= 1 ? 0f : (float) Math.min(30.0,
                10.0 * Math.log(s) / Math.log(2.0));
    }

    /** The near clip plane, adjusted for the camera entity's size. */
    public static float nearPlane(float near) {
        Entity cam = Minecraft.getInstance().getCameraEntity();
        if (cam == null || !BodySize.anyone(true)) return near;
        float s = BodySize.clientScale(cam.getId(), Frames.partialTick());
        return nearFor(near, s);
    }

    /** Scaled with a floor when shrunk, scaled up to 4x when grown. */
    static float nearFor(float near, float s) {
        // With near 0.05, scale 0.1 gives 0.005, raised to the 0.008 floor; scale 8 gives 0.05 × 4
        // = 0.2.
        return s < 1 ? Math.max(0.008f, near * s) : near * Math.min(4f, s);
    }

    /** Resets all client size state. */
    static void clear() {
        WALK.clear();
        STEPS.clear();
        FALLING.clear();
        shake = 0f; heldSide = 0f; heldForward = 0f;
        TOPPLING.clear();
        GiantCamera.clear();
        // Resetting the depth counters drops any pairs left open, so later pushes start recording
        // from level zero again.
        depth = 0;
        tagDepth = 0;
        inGui = 0;
    }
}
