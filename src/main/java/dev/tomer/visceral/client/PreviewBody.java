/*
 * Runs a self-contained preview body and its blood in a menu panel. tick compares a hash of the
 * relevant client settings and the entity type with the last one seen, and uses it to schedule
 * hits. Each hit discards the old corpse, spawns a fresh living entity at a fixed point, asks
 * RagdollManager for a preview corpse and applies a blow. render is the only caller of simulate,
 * so the body moves only while the panel is drawn; simulate advances the solver from the
 * accumulator and moves the drops. The corpse and the drops are then drawn through one shared pose
 * matrix. Gore emitted during hits, throes and solver steps reaches drops only because those calls
 * run inside muted.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.Lighting;

import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.physics.CollisionWorld;
import dev.tomer.visceral.physics.SolverSettings;
import dev.tomer.visceral.physics.XpbdSolver;
import dev.tomer.visceral.platform.Entities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3d;
import org.joml.Vector4f;

/**
 * A live preview: one body of the chosen entity type, created through {@link RagdollManager}, is hit
 * on a schedule and simulated with the real solver on a private floor far above the world. Blood
 * drops produced during its hits are caught by this preview and drawn as flat GUI rects.
 *
 * <p>{@link #tick} handles settings changes, hit scheduling and throes; every rendered frame runs
 * the fixed-step solver and moves the drops.</p>
 */
final class PreviewBody {
    /** Seconds between automatic hits. */
    private static final double HIT_EVERY = 3.2;
    /** Delay before the next hit after a settings change. */
    private static final double AFTER_CHANGE = 0.45;
    /**
     * Fixed solver step of one sixtieth of a second; simulate spends the accumulator in these
     * units and alpha is the leftover fraction of one step.
     */
    private static final double STEP = 1 / 60.0;
    /** Far from the real world so a leaked preview effect can never read real terrain. */
    private static final double FLOOR_Y = 4096.0;
    /**
     * The spawn point; the 0.5 offsets centre it in a block column, and the floor slab spans 8
     * blocks around it.
     */
    private static final Vec3 ORIGIN = new Vec3(0.5, FLOOR_Y, 0.5);
    /**
     * Applied in render as an X rotation after the Z flip, so the floor plane is seen at an angle
     * rather than edge-on.
     */
    private static final float TILT = (float) Math.toRadians(-20.0);
    /** Blows travel toward -X. */
    private static final Vec3 BLOW = new Vec3(-1.0, 0.0, 0.0);
    /** Camera offset toward -X from the origin. */
    private static final double STAND_LEFT = 0.55;
    /**
     * Once reached, onDrop evicts the oldest drop before adding, so the 501st drop removes the
     * first.
     */
    private static final int MAX_DROPS = 500;

    /** Solid one-block slab under the origin, 8 blocks each way; nothing else collides. */
    private static final CollisionWorld FLOOR = new CollisionWorld() {
        // Adds one unit box per block column where the query overlaps the slab, or nothing if the
        // clamped range is empty because x0 > x1 or z0 > z1.
        @Override public void collectBoxes(double minX, double minY, double minZ,
                                           double maxX, double maxY, double maxZ, List<double[]> out) {
            // A query whose bottom is at or above the slab top cannot overlap it, so touching
            // exactly at FLOOR_Y yields no boxes.
            if (minY >= FLOOR_Y) {
                return;
            }
            // Example: minX = -20 and maxX = 0.3 clamp to floor(-7.5) = -8 and floor(0.3) = 0,
            // giving columns -8 through 0.
            int x0 = (int) Math.floor(Math.max(minX, ORIGIN.x - 8));
            int x1 = (int) Math.floor(Math.min(maxX, ORIGIN.x + 8));
            int z0 = (int) Math.floor(Math.max(minZ, ORIGIN.z - 8));
            int z1 = (int) Math.floor(Math.min(maxZ, ORIGIN.z + 8));
            for (int x = x0; x <= x1; x++) {
                for (int z = z0; z <= z1; z++) {
                    out.add(new double[]{x, FLOOR_Y - 1, z, x + 1, FLOOR_Y, z + 1});
                }
            }
        }

        @Override public boolean isRegionLoaded(double minX, double minY, double minZ,
                                                double maxX, double maxY, double maxZ) {
            // Reports every region as loaded, whatever the bounds.
            return true;
        }

        @Override public double fluidSurface(double x, double y, double z) {
            // No point in the preview has a fluid surface.
            return Double.NaN;
        }

        @Override public boolean isLava(double x, double y, double z) {
            return false;
        }
    };

    /** A blood drop drawn by the preview itself. */
    private static final class Drop {
        final Vector3d pos;
        final Vector3d vel;
        /**
         * Full ARGB colour from the material; drawDrops keeps only its RGB bits.
         */
        final int color;
        final double born;
        /**
         * Negative while falling; simulate sets it to the landing time, which then drives the fade
         * and the removal.
         */
        double landed = -1;

        Drop(Vec3 p, Vec3 v, int color, double born) {
            this.pos = new Vector3d(p.x, p.y, p.z);
            this.vel = new Vector3d(v.x, v.y, v.z).mul(20); // per tick to per second
            this.color = color;
            this.born = born;
        }
    }

    /**
     * One solver instance steps both the ragdoll and its debris.
     */
    private final XpbdSolver solver = new XpbdSolver();
    private final SolverSettings settings = new SolverSettings();
    /**
     * Refreshed in every simulate call from the main settings: same gravity, but 2 substeps and no
     * self collision.
     */
    private final SolverSettings debrisSettings = new SolverSettings();
    private final List<Drop> drops = new ArrayList<>();
    /**
     * Held in a field so muted always installs the same sink object.
     */
    private final GoreEffects.DropSink sink = this::onDrop;

    /**
     * Null after discard or a failed creation; a non-null but invalid corpse is treated the same
     * way.
     */
    @Nullable private Corpse body;
    /**
     * Feeds the cycling index of nextBlow; it only grows on non-test hits.
     */
    private int hits;
    /**
     * tick treats a negative value as no pending hit.
     */
    private double nextHit = -1; // <0 = idle
    /**
     * Zero means no fingerprint seen yet, which is why settingsFingerprint never returns zero.
     */
    private int lastSettings;
    /**
     * Unsimulated seconds carried between frames; simulate caps it at one STEP.
     */
    private double accumulator;
    /**
     * Leftover fraction of a step, handed to the renderer for interpolation.
     */
    private double alpha;
    /**
     * Negative makes the next simulate use dt = 0; hit resets it to the creation time.
     */
    private double lastFrame = -1;
    /**
     * Message render shows instead of a body after a failed creation; cleared on success.
     */
    @Nullable private Component problem;
    /** When set, each created body is hit with one blow of that kind and nothing is rescheduled. */
    @Nullable private Test test;

    /**
     * Per-tick update: drops the body when there is no world, schedules a hit after a settings
     * change (immediately the first time), fires a due hit, and runs the body's throes.
     */
    void tick(EntityType<?> type) {
        Safe.run("live preview tick", () -> {
            double now = RenderState.now();
            if (Minecraft.getInstance().level == null) {
                discard();
                return;
            }
            int fingerprint = settingsFingerprint(type);
            // In test mode the new fingerprint is absorbed without scheduling anything, so
            // settings changes do not restart automatic hits.
            if (test != null) {
                lastSettings = fingerprint;
            } else if (fingerprint != lastSettings) {
                boolean first = lastSettings == 0;
                lastSettings = fingerprint;
                // The first change hits at once. Later, an idle schedule gets now + 0.45, and a
                // pending hit is only ever pulled earlier: at now + 3.0 it becomes now + 0.45,
                // while at now + 0.2 it stays.
                nextHit = first ? now : Math.min(nextHit < 0 ? now : nextHit, now + AFTER_CHANGE);
            }
            // hit itself reschedules to now + HIT_EVERY, which gives the regular cycle.
            if (nextHit >= 0 && now >= nextHit) {
                hit(type);
            }
            Corpse c = body;
            if (c != null && !c.invalid) {
                // Throes can emit gore, so they run inside muted to send the drops here.
                muted(() -> c.throes(now));
            }
        });
    }

    /** Hit now without waiting for the schedule. */
    void hitNow(EntityType<?> type) {
        Safe.run("live preview hit", () -> hit(type));
        if (test != null) {
            nextHit = -1;
        }
    }

    boolean testing() {
        return test != null;
    }

    boolean hasBody() {
        // && binds tighter than ||, so a stored problem message counts as content even when there
        // is no body.
        return body != null && !body.invalid || problem != null;
    }

    /** The three blows the live test can deal. */
    enum Test { CUT, STAB, SHOT }

    /** The weapon class the live test hands to cuts and stabs. */
    private WeaponType testWeapon = WeaponType.BLADE;

    /** Switch to test mode, hit with one blow of the asked kind, and stop the schedule. */
    void testHit(EntityType<?> type, Test test, WeaponType weapon) {
        // test is set before hit so that hit picks testBlow. nextHit is cleared afterwards because
        // hit has just rescheduled it.
        this.test = test;
        this.testWeapon = weapon;
        Safe.run("live preview test hit", () -> hit(type));
        nextHit = -1;
    }

    /**
     * Unlike nextBlow, any bone with the wanted role qualifies, detachable or not. Among them the
     * one with the largest x wins, which is the side the blow comes from.
     */
    private HitInfo testBlow(Corpse c, Test t) {
        // Cuts aim at an arm, stabs and shots at the torso; fall back to the main body.
        Bone.Role want = t == Test.CUT ? Bone.Role.ARM : Bone.Role.TORSO;
        Vector3d at = null;
        if (c.rig != null) {
            for (Bone b : c.rig.bones) {
                if (b.role == want && (at == null || b.body.pos.x > at.x)) {
                    at = new Vector3d(b.body.pos);
                }
            }
        }
        if (at == null) {
            at = new Vector3d(c.mainBody().pos);
        }
        Vec3 point = new Vec3(at.x, at.y, at.z);
        Vec3 dir = BLOW;
        // With BLOW = (-1, 0, 0), from = point + (1.5, 0, 0), so the blow starts 1.5 blocks toward
        // +X and travels through the point.
        Vec3 from = point.subtract(dir.scale(1.5));

        return switch (t) {
            case CUT -> new HitInfo(point, dir, from, HitKind.MELEE, PartHint.NONE, 14, 0.4f, 0, testWeapon);
            // A stab keeps BLUNT when that is the chosen test weapon and otherwise becomes PIERCE;
            // a shot ignores testWeapon entirely.
            case STAB -> new HitInfo(point, dir, from, HitKind.MELEE, PartHint.NONE, 12, 0.3f, 0,
                    testWeapon == WeaponType.BLUNT ? WeaponType.BLUNT : WeaponType.PIERCE);
            case SHOT -> new HitInfo(point, dir, from, HitKind.HITSCAN, PartHint.NONE, 14, 0.2f, 0, WeaponType.NONE);
        };
    }

    /** Delete the body and its drops. */
    void discard() {
        if (body != null) {
            // Flags the corpse before dropping the reference, so code still holding it sees it as
            // invalid.
            body.invalid = true;
        }
        body = null;
        drops.clear();
        // Cleared so the next body does not start with time left over from the old one.
        accumulator = 0;
    }

    private static int settingsFingerprint(EntityType<?> type) {
        VisceralConfig.Client c = VisceralConfig.CLIENT;
        // The entity type is part of the hash, so switching type counts as a settings change and
        // triggers a hit.
        int h = Objects.hash(type, VisceralConfig.look(c.goreLevel),
                VisceralConfig.look(c.streamerSafe), VisceralConfig.look(c.bloodAmount),
                c.gibs.get(), c.dismemberment.get(), c.destruction.get(), c.dismemberEase.get(),
                c.deathThroes.get(), c.gravity.get(),
                c.impulseMultiplier.get(), VisceralConfig.look(c.blood));
        // Zero is reserved for "never seen", so a real zero hash is mapped to 1 to keep first-time
        // detection correct.
        return h == 0 ? 1 : h;
    }

    private void hit(EntityType<?> type) {
        double now = RenderState.now();
        // Rescheduled before anything can fail, so a failed creation is retried HIT_EVERY seconds
        // later.
        nextHit = now + HIT_EVERY;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            discard();
            return;
        }
        // Every hit starts from a fresh body: the previous corpse is invalidated and its drops are
        // cleared.
        discard();
        Entity raw = Entities.create(type, mc.level);
        if (!(raw instanceof LivingEntity living)) {
            // Only living entities can become preview bodies; body stays null and render shows the
            // message.
            problem = Component.translatable("visceral.menu.preview.cannot");
            return;
        }
        // The same yaw goes into the current and previous head and body rotations, so nothing
        // interpolates from a default facing.
        final float yaw = 215f;
        living.moveTo(ORIGIN.x, ORIGIN.y, ORIGIN.z, yaw, 0);
        living.yHeadRotO = yaw;
        living.yHeadRot = yaw;
        living.yBodyRotO = yaw;
        living.yBodyRot = yaw;

        Corpse c = RagdollManager.get().createPreview(living, now);
        if (c == null) {
            problem = Component.translatable("visceral.menu.preview.cannot");
            return;
        }
        problem = null;
        body = c;
        // The next simulate measures dt from creation rather than from the old body's last frame.
        lastFrame = now;
        // Test mode uses its own blow; otherwise the blows cycle.
        HitInfo blow = test != null ? testBlow(c, test) : nextBlow(c, hits++);
        // Applied inside muted so the blood from this blow lands in drops.
        muted(() -> c.applyHit(blow, 2.5, true, now));
        c.ragdoll.wake();
    }

    /** Cycle the blows through a detachable arm, the head and a leg. */
    private static HitInfo nextBlow(Corpse c, int n) {
        // Hits 0, 1, 2, 3 aim at ARM, HEAD, LEG, ARM in turn.
        Bone.Role want = switch (n % 3) {
            case 0 -> Bone.Role.ARM;
            case 1 -> Bone.Role.HEAD;
            default -> Bone.Role.LEG;
        };
        Vector3d at = null;
        if (c.rig != null) {
            for (Bone b : c.rig.bones) {
                if (b.role == want && b.detachable && (at == null || b.body.pos.x > at.x)) {
                    at = new Vector3d(b.body.pos);
                }
            }
        }
        // Decided before the fallback, so when no detachable head is found the blow is a CHOP at
        // the main body, not a HEAD-hinted blunt hit.
        boolean head = want == Bone.Role.HEAD && at != null;
        if (at == null) {
            at = new Vector3d(c.mainBody().pos);
        }
        Vec3 point = new Vec3(at.x, at.y, at.z);
        Vec3 dir = BLOW;
        Vec3 from = point.subtract(dir.scale(1.5));
        return head
                ? new HitInfo(point, dir, from, HitKind.MELEE, PartHint.HEAD, 24, 0.4f, 0, WeaponType.BLUNT)
                : new HitInfo(point, dir, from, HitKind.MELEE, PartHint.NONE, 14, 0.4f, 0, WeaponType.CHOP);
    }

    /** Run the action with gore drops routed into this preview. */
    private void muted(Runnable action) {
        // The previous global sink is restored in finally, so a throwing action or a nested call
        // leaves the sink as it found it.
        GoreEffects.DropSink before = GoreEffects.sink;
        GoreEffects.sink = sink;
        try {
            action.run();
        } finally {
            GoreEffects.sink = before;
        }
    }

    private void onDrop(Vec3 p, Vec3 v, GoreMaterial mat) {
        if (drops.size() >= MAX_DROPS) {
            // The oldest drop goes first; removing index 0 shifts the rest of the list.
            drops.remove(0);
        }
        drops.add(new Drop(p, v, mat.color(), RenderState.now()));
    }

    /**
     * Advances one frame: fixed solver steps for the body and its debris (at most six per frame),
     * then the drops.
     */
    private void simulate() {
        Corpse c = body;
        double now = RenderState.now();
        // dt is capped at 0.1 s, so a stall adds at most 0.1 s of simulation time.
        double dt = lastFrame < 0 ? 0 : Math.min(0.1, now - lastFrame);
        lastFrame = now;
        if (c != null && !c.invalid) {
            VisceralConfig.Client cfg = VisceralConfig.CLIENT;
            settings.gravity = cfg.gravity.get();
            settings.substeps = cfg.substeps.get();
            settings.selfCollision = cfg.selfCollision.get();
            debrisSettings.gravity = settings.gravity;
            debrisSettings.substeps = 2;
            debrisSettings.selfCollision = false;
            accumulator += dt;
            int steps = 0;
            // Example: an accumulator of 0.11 runs 6 steps and leaves about 0.01. A large backlog
            // still stops at 6 steps, and the clamp below then drops the excess.
            while (accumulator >= STEP && steps++ < 6) {
                accumulator -= STEP;
                muted(() -> {
                    c.updateTone(now);
                    solver.step(c.ragdoll, FLOOR, STEP, settings);
                    // The threshold is 13.0 divided by the destruction setting, so destruction 2
                    // gives 6.5.
                    c.checkSlams(now, 13.0 / cfg.destruction.get());
                    // Debris is stepped only when it has bodies.
                    if (!c.debris.bodies.isEmpty()) {
                        solver.step(c.debris, FLOOR, STEP, debrisSettings);
                    }
                });
            }
            accumulator = Math.min(accumulator, STEP); // overload never builds an unbounded backlog
            // Because of the clamp, alpha lies between 0 and 1.
            alpha = accumulator / STEP;
        }
        Iterator<Drop> it = drops.iterator();
        while (it.hasNext()) {
            Drop d = it.next();
            if (d.landed < 0) {
                // Explicit Euler at 20 blocks/s² of gravity: velocity first, then position += dt
                // times velocity.
                d.vel.y -= 20 * dt;
                d.pos.fma(dt, d.vel);
                // Drops test only against the floor height, not the slab's extent or the body, and
                // rest 0.01 above the floor.
                if (d.pos.y <= FLOOR_Y + 0.01) {
                    d.pos.y = FLOOR_Y + 0.01;
                    d.landed = now;
                }
            }
            // A landed drop goes after 2.5 s, matching its fade in drawDrops; any drop goes 5 s
            // after its birth.
            if ((d.landed >= 0 && now - d.landed > 2.5) || now - d.born > 5.0) {
                it.remove();
            }
        }
    }

    /**
     * Render the live body and its drops inside the panel, or a note when there is no world or
     * the body could not be made.
     *
     * @param g       the gui context
     * @param x       panel left
     * @param y       panel top
     * @param w       panel width
     * @param h       panel height
     * @param partial the partial tick
     */
    void render(GuiGraphics g, int x, int y, int w, int h, float partial) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            note(g, Component.translatable("visceral.menu.preview.no_world"), x, y, w, h);
            return;
        }
        Corpse c = body;
        if (problem != null || c == null || c.invalid) {
            if (problem != null) {
                note(g, problem, x, y, w, h);
            }
            return;
        }
        Safe.run("live preview simulation", this::simulate);

        LivingEntity e = c.entity;
        double span = Math.max(e.getBbHeight(), e.getBbWidth());
        // Fit the entity's bounding box, not the body's current pose.
        float s = (float) Math.min(w * 0.85 / (span + 0.6), h * 0.78 / (e.getBbHeight() + 0.20));
        int px = x + w / 2;
        // The floor line sits 86% of the way down the panel.
        int py = y + (int) (h * 0.86);

        // Floor shading and a thin floor line.
        g.fillGradient(x, py - 6, x + w, y + h, 0x00000000, 0x60000000);
        g.fill(x, py, x + w, py + 1, 0x40FFFFFF);

        // World positions are drawn relative to this point, so the pose origin at (px, py) stands
        // 0.55 blocks toward -X from the body, at floor height.
        Vector3d cam = new Vector3d(ORIGIN.x - STAND_LEFT, FLOOR_Y, ORIGIN.z);
        Matrix4f view = new Matrix4f();
        // Flushing before enabling the scissor keeps earlier batched GUI drawing from being
        // clipped.
        g.flush();
        g.enableScissor(x, y, x + w, y + h);
        try {
            g.pose().pushPose();
            try {
                g.pose().translate(px, py, 150f);
                // The negative z scale flips depth, and the Z rotation by pi flips x and y, so
                // world up points up on screen.
                g.pose().mulPose(new Matrix4f().scaling(s, s, -s));
                g.pose().mulPose(new Quaternionf().rotateZ((float) Math.PI));
                g.pose().mulPose(new Quaternionf().rotateX(TILT));
                // Drops reuse the same transform.
                view = new Matrix4f(g.pose().last().pose());

                // Entity lighting is set for the body and restored in finally even if rendering
                // throws.
                Lighting.setupForEntityInInventory();
                CorpseRenderer.renderInGui(c, g.pose(),
                        Minecraft.getInstance().renderBuffers().bufferSource(), cam,
                        alpha, partial);
                g.flush();
            } finally {
                Lighting.setupFor3DItems();
                g.pose().popPose();
            }
            // Drawn inside the scissor but outside the popped pose, using the saved matrix.
            drawDrops(g, view, cam, s);
            g.flush();
        } finally {
            g.disableScissor();
        }
    }

    private void drawDrops(GuiGraphics g, Matrix4f view, Vector3d cam, float bodyScale) {
        if (drops.isEmpty()) {
            return;
        }
        double now = RenderState.now();
        // Example: a scale of 58.5 gives round(2.09) = 2-pixel drops; never below 1.
        int size = Math.max(1, Math.round(bodyScale / 28f));
        // Draw the drops in front of the body.
        g.pose().pushPose();
        // Raised to z 300, above the body's 150, so drops draw in front of it.
        g.pose().translate(0, 0, 300);
        Vector4f p = new Vector4f();
        for (Drop d : drops) {
            // Made relative to the camera the same way the body is, so one matrix maps both to
            // panel pixels.
            p.set((float) (d.pos.x - cam.x), (float) (d.pos.y - cam.y),
                    (float) (d.pos.z - cam.z), 1);
            view.transform(p);
            int gx = Math.round(p.x);
            int gy = Math.round(p.y);
            int a = 255;
            int w = size;
            int hh = size;
            if (d.landed >= 0) {
                // Landed drops fade linearly: one second after landing the alpha is 255·0.6 = 153.
                // They are also drawn twice as wide and half as tall, as a smear.
                a = (int) (255 * Math.max(0, 1 - (now - d.landed) / 2.5));
                w = size * 2;
                hh = Math.max(1, size / 2);
            }
            // The computed alpha replaces the alpha bits of the material colour.
            g.fill(gx, gy, gx + w, gy + hh, (a << 24) | (d.color & 0xFFFFFF));
        }
        g.pose().popPose();
    }

    private static void note(GuiGraphics g, Component text, int x, int y, int w, int h) {
        Font font = Minecraft.getInstance().font;
        // Wraps at the panel width less a margin, never narrower than 20 pixels.
        List<FormattedCharSequence> lines = font.split(text, Math.max(20, w - 12));
        // Centres the block of lines vertically, with one pixel between lines.
        int top = y + (h - lines.size() * (font.lineHeight + 1)) / 2;
        for (int i = 0; i < lines.size(); i++) {
            FormattedCharSequence line = lines.get(i);
            g.drawString(font, line, x + (w - font.width(line)) / 2, top + i * (font.lineHeight + 1), 0xA0A0A0);
        }
    }
}
