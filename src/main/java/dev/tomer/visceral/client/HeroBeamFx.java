/*
 * Client state for every player's beam lives in two maps keyed by entity id: FIRING holds each
 * firing player's looping sound and LIT the time that player's beam lit. The key only sends
 * requests through KEY, and the server's answers arrive as on() and off(), which start or stop
 * that state; clear() drops all of it. Each client tick walks FIRING to drop unpowered players,
 * scatter particles where the ray ends and, for the local player, cut corpses along it. Each
 * frame, render() draws ribbons along the same endOf() ray, frame() and onCameraAngles() read LIT
 * for recoil and rumble, and tint() adds screen bands.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hero.HeroMath;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hero.HeroTitan;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.net.HeroAskPacket;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.sound.VisceralSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Client side of the hero's eye beams: the key, the looping sound, recoil and
 * camera rumble, particles where the beam lands, cutting corpses in its path,
 * and the two ribbons drawn from the eyes to where the ray ends.
 */
final class HeroBeamFx {
    private HeroBeamFx() {
    }

    /**
     * Shared source of Gaussian jitter for all particle spreads.
     */
    private static final Random RANDOM = new Random();
    /**
     * EYES is how far each outer ribbon sits to the side of centre and OUT how far ahead of the
     * eye both start; beams() multiplies both by the size-based width.
     */
    private static final double EYES = 0.09, OUT = 0.25;
    /**
     * First-person counterparts: the ribbons start further forward, drop by OWN_LOW along the up
     * vector, and sit OWN_APART to each side.
     */
    private static final double OWN_OUT = 0.6, OWN_LOW = 0.24, OWN_APART = 0.14;
    // Half widths of the three ribbon layers, narrowest first.
    private static final float CORE = 0.024f, HOT = 0.05f, GLOW = 0.13f;
    // Extra width when the beam lights, fading out over this many seconds.
    private static final double FLARE = 4.5, FLARE_SECONDS = 0.35;
    /**
     * BODY_REACH limits how far a corpse's middle may lie from the ray or past its end, and is the
     * half span stepped around it; BODY_STEP is the step length.
     */
    private static final double BODY_REACH = 3.0, BODY_STEP = 0.1;
    /**
     * Offset above and below the entry and exit points, giving the stab cut its height.
     */
    private static final double SLIT = 0.025;
    private static final double THICK = 0.3;
    // Share of the screen height each edge tint band covers.
    private static final float TINT_SHARE = 0.18f;
    // Alpha of the edge tint.
    private static final int TINT_ALPHA = 0x38;

    /**
     * An id's presence in FIRING is what firing() reports; LIT feeds recoil, rumble and the flare
     * width.
     */
    private static final Map<Integer, Loop> FIRING = new HashMap<>();
    private static final Map<Integer, Double> LIT = new HashMap<>();
    /**
     * Turns raw key states into ON or OFF transitions; other results send nothing.
     */
    private static final HeroMath.BeamKey KEY = new HeroMath.BeamKey();

    /**
     * Client tick counter, used to cut on even ticks and to age crossings.
     */
    private static int ticks;

    /**
     * Equal to 1 / 0.15.
     */
    private static final double TURN_UNITS = 20.0 / 3.0;
    /**
     * Caps one frame's recoil step at 0.1 s, so a long stall cannot apply a large jump of recoil
     * at once.
     */
    private static final double RECOIL_FRAME = 0.1;
    /**
     * Updated on every frame, firing or not, so the first firing frame measures a short step.
     */
    private static double lastFrame;

    /** Each frame the beam's recoil turns the aim on its own. */
    static void frame() {
        Minecraft mc = Minecraft.getInstance();
        double now = RenderState.now();
        double dt = Math.min(RECOIL_FRAME, now - lastFrame);
        // Updated before the early return, so time spent paused or in a menu is never replayed as
        // recoil.
        lastFrame = now;
        LocalPlayer me = mc.player;
        Double lit = me == null ? null : LIT.get(me.getId());
        if (lit == null || dt <= 0 || mc.isPaused() || mc.screen != null)
            return;
        // The lift is in degrees; turn() scales its input by 0.15, so it is
        // scaled back up here.
        double s = now - lit;
        // Only the change in lift since last frame is applied, so the summed turns track beamLift
        // from lighting on; e.g. a lift rising from 1.0 to 1.3 gives turn -2, which turn() scales
        // to -0.3 degrees of pitch, upward.
        me.turn(0, -(HeroMath.beamLift(s) - HeroMath.beamLift(s - dt)) * TURN_UNITS);
    }

    /**
     * What the beam does to the sight: a little judder, scaled by the comfort
     * setting. Rides the camera event, so it shakes the view without drifting
     * the aim.
     */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        LocalPlayer me = Minecraft.getInstance().player;
        Double lit = me == null ? null : LIT.get(me.getId());
        double distortion = Comfort.distortion();
        if (lit == null || distortion <= 0)
            return;
        // Three sines at unrelated rates keep the axes out of step; yaw and roll swing at 0.7 and
        // 0.6 of pitch's size.
        double s = RenderState.now() - lit;
        double size = HeroMath.beamRumble(s) * distortion;
        event.setYaw(event.getYaw() + (float) (size * 0.7 * Math.sin(s * 53 + 1.3)));
        event.setPitch(event.getPitch() + (float) (size * Math.sin(s * 67)));
        event.setRoll(event.getRoll() + (float) (size * 0.6 * Math.sin(s * 41 + 0.4)));
    }

    /** Asks the server to turn the beam on or off as the key changes. */
    static void key(boolean down) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer me = mc.player;
        // Feeding a released key here keeps KEY from holding a press for a player without the
        // serum.
        if (me == null || !HeroSerum.active(me)) {
            KEY.tick(false, true);
            return;
        }
        switch (KEY.tick(down, true)) {
            case ON -> ClientNet.send(new HeroAskPacket((byte) 7));
            case OFF -> ClientNet.send(new HeroAskPacket((byte) 8));
            default -> {
            }
        }
    }

    static boolean firing(Player p) {
        return FIRING.containsKey(p.getId());
    }

    static void on(int id) {
        // A repeated on() for a firing id is ignored, so the sound is not doubled and the lit time
        // is not reset.
        if (FIRING.containsKey(id) || Minecraft.getInstance().level == null)
            return;
        if (!(Minecraft.getInstance().level.getEntity(id) instanceof Player p))
            return;
        Loop loop = new Loop(p);
        FIRING.put(id, loop);
        LIT.put(id, RenderState.now());
        Minecraft.getInstance().getSoundManager().play(loop);
        Vec3 look = p.getViewVector(1);
        // The shockwave is placed 0.6 ahead of the eye along the look vector.
        ShockwaveFx.add(p.getEyePosition().add(look.scale(0.6)), look, 3);
        HeroImpact.beamStarts(p.getEyePosition());
    }

    static void off(int id) {
        // An id that is not firing falls through; only a present loop is stopped.
        Loop loop = FIRING.remove(id);
        LIT.remove(id);
        if (loop != null)
            loop.end();
        Minecraft mc = Minecraft.getInstance();
        // Only the local player's KEY is told, so a beam ended by the server also ends the held
        // state here.
        if (mc.player != null && mc.player.getId() == id)
            KEY.stopped();
    }

    /** Where the beam ends, whether that end is in fluid, and the living things it crosses. */
    private record End(Vec3 at, boolean water, List<Vec3> flesh, BlockHitResult block) {
    }

    private static End endOf(Player p, Vec3 eye, Vec3 look) {
        // The ray is 64 blocks long; a MISS ends it there.
        Vec3 far = eye.add(look.scale(64.0));
        // Clipped against colliders and any fluid.
        BlockHitResult block = p.level().clip(
                new ClipContext(eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, p));
        Vec3 stop = block.getType() == HitResult.Type.MISS ? far : block.getLocation();
        // A hit on a block holding fluid marks the end as water.
        boolean water = block.getType() == HitResult.Type.BLOCK
                && !p.level().getFluidState(block.getBlockPos()).isEmpty();
        List<Vec3> flesh = new ArrayList<>();
        // The search box spans eye to end, widened by 1.3; the shooter, dead, unpickable and
        // fist-held entities are left out.
        for (Entity e : p.level().getEntities(p, new AABB(eye, stop).inflate(1.3),
                x -> x instanceof LivingEntity && x.isAlive() && x.isPickable() && !inAFist(x))) {
            // Widened by 0.3 so a ray grazing a body still counts; entities in the search box
            // whose box the ray misses are dropped.
            AABB box = e.getBoundingBox().inflate(0.3);
            // An eye inside the box has no entry point to clip to, so the eye
            // itself counts.
            Vec3 at = box.contains(eye) ? eye : box.clip(eye, stop).orElse(null);
            if (at != null)
                flesh.add(at);
        }
        return new End(stop, water, flesh, block);
    }

    /** Held in a fist, a body is the hold's to account for, not the beam's. */
    private static boolean inAFist(net.minecraft.world.entity.Entity e) {
        // True only when the entity has a corpse and that corpse is bound by a hold.
        Corpse c = RagdollManager.get().corpseOf(e);
        return c != null && HeroHold.bound(c);
    }

    /**
     * Sparks where the beam ends on a block and a sear on each living target
     * it crosses; beams of players no longer powered are stopped.
     */
    static void tick(ClientLevel level) {
        // Counts every tick, even with no beam firing.
        ticks++;
        
        // Walked with an explicit iterator so entries can be removed mid-walk.
        Iterator<java.util.Map.Entry<Integer, Loop>> it = FIRING.entrySet().iterator();
        
        while (it.hasNext()) {
            java.util.Map.Entry<Integer, Loop> f = it.next();
            // A player gone from the level or no longer powered has its sound ended and its FIRING
            // entry removed.
            if (!(level.getEntity(f.getKey()) instanceof Player p) || !HeroSerum.powered(p)) {
                f.getValue().end();
                it.remove();
                continue;
            }
            Vec3 eye = p.getEyePosition();
            Vec3 look = p.getViewVector(1);
            End end = endOf(p, eye, look);
            
            // Sparks appear only when the ray actually hit a block; an open-air end shows nothing.
            if (end.block.getType() != HitResult.Type.MISS)
                spot(level, end);

            end.flesh.forEach(at -> sear(level, at));
            
            // Only the local player's own beam cuts corpses, every other tick.
            if (p == Minecraft.getInstance().player && (ticks % 2) == 0)
                cutBodies(p, eye, look, end.at);
        }
    }

    private static void sear(ClientLevel level, Vec3 at) {
        // Four sparks in a Gaussian spread of 0.12, then one smoke puff rising at 0.04.
        for (int i = 0; i < 4; i++)
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.12, RANDOM.nextGaussian() * 0.12, RANDOM.nextGaussian() * 0.12);
        level.addParticle(ParticleTypes.SMOKE, at.x, at.y, at.z, 0, 0.04, 0);
    }

    /** The ray, drawn as a knife: corpses the beam runs through open. */
    private static void cutBodies(Player p, Vec3 eye, Vec3 look, Vec3 stop) {
        double length = stop.distanceTo(eye);
        double now = RenderState.now();
        // Up against the ray, slit-thick, seated like a blade.
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product vanish, so the x axis stands in for
        // the side vector.
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        // Perpendicular to both look and side, scaled to SLIT.
        Vec3 up = side.cross(look).normalize().scale(SLIT);
        for (Corpse c : RagdollManager.get().corpses()) {
            // Skipped: invalid or knocked-down corpses, corpses held by another player's hold,
            // ones without bodies, and ones without an entity.
            if (c.invalid || c.knockdown || (HeroHold.bound(c) && !HeroHold.ownHolds(c)) || c.ragdoll.bodies.isEmpty() || c.entity == null)
                continue;
            Vector3d m = c.mainBody().pos;
            Vec3 mid = new Vec3(m.x, m.y, m.z);
            // Only corpses whose middle lies near the ray, ahead of the eye and
            // no further than its end plus the reach.
            double along = mid.subtract(eye).dot(look);
            // along is the middle's distance down the ray; e.g. with a ray of length 10, a middle
            // at along 12 passes and one at 13.5 fails, as does one more than 3 from the ray.
            if (along < 0 || along > length + BODY_REACH
                    || mid.distanceTo(eye.add(look.scale(along))) > BODY_REACH)
                continue;
            // Step along the ray around the body to find where it enters and
            // where it leaves.
            Vec3 in = null, out = null;
            // The window is [along - 3, min(length, along + 3)], about 61 samples at most; the
            // first touching sample becomes the entry and the last the exit.
            double last = Math.min(length, along + BODY_REACH);
            for (double t = Math.max(0, along - BODY_REACH); t <= last; t += BODY_STEP) {
                Vec3 at = eye.add(look.scale(t));
                if (EfCorpseSwings.touches(c, at)) {
                    in = in == null ? at : in;
                    out = at;
                }
            }
            // A corpse in your own fist is only cut clear of the grip.
            if (in != null && HeroHold.ownHolds(c)) {
                // With no grip found the corpse is not cut at all.
                var grip = HeroHold.scruff(c);
                if (grip == null ||
                        !HeroMath.clearOfGrip(new Vector3d(in.x, in.y, in.z), grip, HeroHold.heldFist(p, RenderState.partialTick)))
                    in = null;
            }
            if (in == null)
                continue;
            // A crossing that moved since a recent one rakes across between
            // them; otherwise the beam stabs, and the last crossing is kept.
            Crossing before = SWEPT.get(c);
            // A sweep needs a crossing within the last 4 ticks and either end moved at least
            // SWEPT_SPEED from it.
            boolean sweeping = before != null && ticks - before.tick <= 4 &&
                    Math.max(before.in.distanceTo(in), before.out.distanceTo(out)) >= SWEPT_SPEED;
            boolean fresh = before != null && ticks - before.tick <= 4;
            // A fresh crossing that did not sweep keeps its old points under the new tick, so slow
            // drift adds up against them; e.g. moves of 0.02 per check give no sweep, then 0.04
            // from the kept points, a sweep.
            SWEPT.put(c, !sweeping && fresh ? new Crossing(ticks, before.in, before.out) : new Crossing(ticks, in, out));
            // A slash runs from the previous entry and exit to the current ones; a stab is a short
            // vertical slit at each, SLIT above and below.
            BladeCut path = sweeping
                    ? new BladeCut(BladeCut.Kind.SLASH, false, p.getId(), c.entity.position(), List.of(before.in, in), List.of(before.out, out), 1f, 92f)
                    : new BladeCut(BladeCut.Kind.STAB, false, p.getId(), c.entity.position(), List.of(in.add(up), in.subtract(up)), List.of(out.add(up), out.subtract(up)), 1f, 9.2f);
            // The hit starts at the entry, points along the look, and carries the blade path built
            // above.
            var hit = new HitInfo(in, look, eye, HitKind.MELEE, PartHint.NONE, DEPTH, 0f, 0f, WeaponType.PIERCE, true,
                    path);
            CorpseHits.local(c, hit, RagdollManager.deltaV(hit), now);
        }
    }

    /** Last tick's opening through a body, to read a sweep against. */
    private record Crossing(int tick, Vec3 in, Vec3 out) {
    }

    /** How deep the beam's wound goes. */
    private static final float DEPTH = 2.5f;

    /** How far an opening must move between crossings to count as a sweep. */
    private static final double SWEPT_SPEED = 0.04;

    /** Weak keys, so a corpse that is gone is not kept alive by its last crossing. */
    private static final Map<Corpse, Crossing> SWEPT = new WeakHashMap<>();

    private static void spot(ClientLevel level, End end) {
        Vec3 at = end.at;
        // Fluid ends get three clouds jittered 0.2 sideways, 0.1 above, rising, plus a bubble pop,
        // and return before the sparks.
        if (end.water) {
            // Water does not sear: it boils.
            for (int i = 0; i < 3; i++)
                level.addParticle(ParticleTypes.CLOUD, at.x + RANDOM.nextGaussian() * 0.2, at.y + 0.1,
                        at.z + RANDOM.nextGaussian() * 0.2, 0, 0.12, 0);
            level.addParticle(ParticleTypes.BUBBLE_POP, at.x, at.y, at.z, 0, 0.05, 0);
            return;
        }
        // A bright point rather than a plume.
        for (int i = 0; i < 3; i++)
            level.addParticle(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z,
                    RANDOM.nextGaussian() * 0.12, RANDOM.nextGaussian() * 0.12, RANDOM.nextGaussian() * 0.12);
        // One smoke puff jittered 0.1 in each axis, rising slowly.
        level.addParticle(ParticleTypes.SMOKE, at.x + RANDOM.nextGaussian() * 0.1, at.y + RANDOM.nextGaussian() * 0.1,
                at.z + RANDOM.nextGaussian() * 0.1, 0, 0.05, 0);
    }

    /** Draws the beams of every firing player after translucent blocks. */
    static void render(RenderLevelStageEvent e) {
        // Runs only at this stage and only when something fires.
        if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS || FIRING.isEmpty())
            return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null)
            return;
        // Vertices are given relative to the camera, so every point has cam subtracted.
        Vec3 cam = e.getCamera().getPosition();
        float partial = e.getPartialTick();
        PoseStack ps = e.getPoseStack();
        Matrix4f m = ps.last().pose();
        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // One buffer for every beam, flushed once at the end.
        VertexConsumer out = buffers.getBuffer(RenderType.lightning());
        // Ids whose entity is not a loaded player draw nothing but stay in FIRING until tick()
        // drops them.
        for (int id : FIRING.keySet())
            if (level.getEntity(id) instanceof Player p)
                beams(out, m, cam, p, partial);
        buffers.endBatch(RenderType.lightning());
    }

    /** The two lasers, one from each eye, to where the ray ends. */
    private static void beams(VertexConsumer out, Matrix4f m, Vec3 cam, Player p, float partial) {
        // Partial-tick eye and look keep the ribbons smooth between ticks.
        Vec3 eye = p.getEyePosition(partial);
        Vec3 look = p.getViewVector(partial);
        Vec3 side = look.cross(new Vec3(0, 1, 0));
        side = side.lengthSqr() < 1e-4 ? new Vec3(1, 0, 0) : side.normalize();
        Vec3 up = side.cross(look).normalize();
        // The end is traced again from the interpolated ray, separate from tick()'s trace.
        Vec3 end = endOf(p, eye, look).at;
        // When true, the first-person offsets apply: the start moves further forward and lower.
        boolean own = HeroPose.inOwnEyes(p);
        // Offsets and width grow with the player's size.
        double big = HeroTitan.beamWidth(HeroSerum.size(p));
        double apart = (own ? OWN_APART : EYES) * big;
        Vec3 from = own ? eye.add(look.scale(OWN_OUT * big)).subtract(up.scale(OWN_LOW * big))
                : eye.add(look.scale(OUT * big));
        // The flare factor and size factor multiply.
        float width = width(p.getId()) * (float) big;
        ribbons(out, m, cam, from.add(side.scale(apart)), end, width);
        ribbons(out, m, cam, from.subtract(side.scale(apart)), end, width);
    }

    /** Drawn wide when lit, settling to normal width. */
    private static float width(int id) {
        Double lit = LIT.get(id);
        // With FLARE 4.5: at lighting t = 0 gives width 5.5; at 0.175 s, t = 0.5 gives 2.125; from
        // 0.35 s on, 1. No LIT entry gives 1.
        double t = lit == null ? 1 : Math.min(1, (RenderState.now() - lit) / FLARE_SECONDS);
        return (float) (1 + FLARE * (1 - t) * (1 - t));
    }

    private static void ribbons(VertexConsumer out, Matrix4f m,
                                Vec3 cam, Vec3 a, Vec3 b, float width) {
        // Widest first: a faint glow at alpha 0.3, a hot band at 0.9, then an opaque near-white
        // core.
        ribbon(out, m, cam, a, b, GLOW * width, 1.0f, 0.12f, 0.04f, 0.30f);
        ribbon(out, m, cam, a, b, HOT * width, 1.0f, 0.30f, 0.12f, 0.90f);
        ribbon(out, m, cam, a, b, CORE * width, 1.0f, 0.96f, 0.90f, 1.0f);
    }

    /** A camera-facing quad, emitted in both windings. */
    private static void ribbon(VertexConsumer out, Matrix4f m,
                                      Vec3 cam, Vec3 a, Vec3 b, float half, float r, float g, float bl, float alpha) {
        Vec3 along = b.subtract(a);
        // Crossing the beam with the line of sight to its start gives a width direction facing the
        // camera.
        Vec3 across = along.cross(a.subtract(cam));
        // With the camera on the beam's line the cross product vanishes and nothing is drawn.
        if (across.lengthSqr() < 1e-8)
            return;
        across = across.normalize().scale(half);
        Vec3 topA = a.add(across).subtract(cam);
        Vec3 botA = a.subtract(across).subtract(cam);
        Vec3 botB = b.subtract(across).subtract(cam);
        Vec3 topB = b.add(across).subtract(cam);
        corner(out, m, topA, r, g, bl, alpha);
        corner(out, m, botA, r, g, bl, alpha);
        corner(out, m, botB, r, g, bl, alpha);
        corner(out, m, topB, r, g, bl, alpha);
        // The second four corners run in reverse order, so one winding faces the camera from
        // either side.
        corner(out, m, topB, r, g, bl, alpha);
        corner(out, m, botB, r, g, bl, alpha);
        corner(out, m, botA, r, g, bl, alpha);
        corner(out, m, topA, r, g, bl, alpha);
    }

    private static void corner(VertexConsumer out, Matrix4f m,
                               Vec3 p, float r, float g, float b, float alpha) {
        // Every vertex goes through Vx.of.
        Vx.of(out).vertex(m, (float) p.x, (float) p.y, (float) p.z).color(r, g, b, alpha).endVertex();
    }

    /**
     * Warm bands at the top and bottom of the screen while the local player
     * fires. First person only, and not with reduced motion.
     */
    static void tint(GuiGraphics g, int width, int height) {
        Minecraft mc = Minecraft.getInstance();
        // Shown only while the local player's id is in FIRING, in first person, with reduced
        // motion off.
        if (mc.player == null || !FIRING.containsKey(mc.player.getId())
                || VisceralConfig.CLIENT.reducedMotion.get() || !mc.options.getCameraType().isFirstPerson())
            return;
        // E.g. a 480 px screen gives bands of 86 px.
        int band = (int) (height * TINT_SHARE);
        // Alpha sits in the top byte.
        int warm = (TINT_ALPHA << 24) | 0xFF6A1E; // warm orange
        // Bright against the edge, fading out toward the middle.
        g.fillGradient(0, 0, width, band, warm, warm & 0xFFFFFF);
        // Colours reversed so the bottom band is bright at the bottom edge.
        g.fillGradient(0, height - band, width, height, warm & 0xFFFFFF, warm);
    }

    /** Stops every beam and resets the key. */
    static void clear() {
        // Sounds are stopped before the map is emptied, since nothing else holds the loops.
        FIRING.values().forEach(Loop::end);
        FIRING.clear();
        LIT.clear();
        KEY.tick(false, true);
    }

    /**
     * A looping sound pinned to its player, kept until end() or the player's removal.
     */
    private static final class Loop extends AbstractTickableSoundInstance {
        private final Player player;

        Loop(Player player) {
            super(VisceralSounds.get("hero.beam"),
                    SoundSource.PLAYERS, SoundInstance.createUnseededRandom());
            this.player = player;
            // Loops until stop() is called.
            this.looping = true;
            this.delay = 0;
            this.volume = 0.8f;
            // Placed at the player's eye height.
            this.x = player.getX();
            this.y = player.getEyeY();
            this.z = player.getZ();
        }

        void end() {
            stop();
        }

        @Override
        public void tick() {
            // Stops itself once the player is removed, even if off() never arrives.
            if (player.isRemoved()) {
                stop();
                return;
            }
            // Follows the player on every sound tick.
            x = player.getX();
            y = player.getEyeY();
            z = player.getZ();
        }
    }
}
