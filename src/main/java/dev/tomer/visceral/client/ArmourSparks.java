/*
 * Turns an armour-hit packet into client feedback. onPacket reflects the incoming direction off
 * the plate normal, spawns sparks or a dust puff, may park a ricochet streak, plays a sound and
 * may pass the deflect on to HitFeel. Particles, sounds and streaks each draw from their own
 * shared budget, timed with RenderState.now(), so anything beyond what a budget grants is dropped.
 * Streaks live in a bounded static list that render ages, culls and draws in the after-particles
 * stage, and clear empties.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.combat.armour.ArmourAnswer;
import dev.tomer.visceral.net.ArmourHitPacket;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.RenderLevelStageEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client feedback for an armour deflect:
 * <ul>
 *   <li><b>Sparks</b> for metal armour, built from the particle atlas's
 *       {@code spark_0}..{@code spark_7} frames; a dust puff otherwise.</li>
 *   <li><b>Sound</b>: clank and ring for metal (plus a scrape when glanced),
 *       a thud otherwise.</li>
 *   <li><b>Streak</b>: a short glowing ribbon along the glance on a
 *       ricochet.</li>
 * </ul>
 * Each answer is rate-limited by its own budget.
 */
public final class ArmourSparks {
    private ArmourSparks() {}

    /**
     * One shared random source drives the velocity scatter, streak jitter, sound trim and grain
     * shade.
     */
    private static final RandomSource RANDOM = RandomSource.create();

    /**
     * Shared by sparks, spark and puff, so dust puffs and single sparks also use up the metal
     * spark allowance.
     */
    private static final ArmourAnswer.Budget SPARKS =
            new ArmourAnswer.Budget(80.0, 160.0);
    /**
     * Each packet asks this budget for exactly one sound.
     */
    private static final ArmourAnswer.Budget SOUNDS =
            new ArmourAnswer.Budget(3.0, 12.0);
    /**
     * Asked only for in-range ricochets, one streak per packet.
     */
    private static final ArmourAnswer.Budget STREAK_BUDGET =
            new ArmourAnswer.Budget(6.0, 15.0);

    /** Parked streaks, aged and drawn by the render pass. */
    private record Streak(Vec3 from, Vec3 dir, double start, double life,
                          double speed, double length, double range, float width) {}

    /**
     * When the list is full, streak evicts the oldest entry before adding, so the list never grows
     * past this.
     */
    private static final int MAX_STREAKS = 24;

    /**
     * Entries are appended in arrival order, so index 0 is always the oldest.
     */
    private static final List<Streak> STREAKS = new ArrayList<>(MAX_STREAKS);

    /** Client-side range beyond which no particles or streaks are spawned. */
    private static final double SPARK_RANGE = 48.0;

    /** Scales a particle count by the particle setting. */
    private static int bySetting(int want) {
        // The floor of 1 keeps a nonzero request nonzero: want 10 gives 10, 5 or 2, and want 1
        // gives 1 in every mode. The budget may still grant fewer, even zero.
        return switch (Minecraft.getInstance().options.particles().get()) {
            case ALL -> want;
            case DECREASED -> Math.max(1, want / 2);
            case MINIMAL -> Math.max(1, want / 4);
        };
    }

    /** Handles an incoming armour-hit packet. */
    static void onPacket(ArmourHitPacket p) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level the whole packet is ignored, sound and hit feel included.
        if (level == null) return;
        // Budgets and streak ages are all measured on this one clock.
        double now = RenderState.now();
        Vec3 at = new Vec3(p.x(), p.y(), p.z());
        ArmourAnswer.Material mat = ArmourAnswer.Material.byOrdinal(p.material());

        // The glance leaves along the incoming vector reflected off the plate.
        double[] r = ArmourAnswer.reflect(p.dx(), p.dy(), p.dz(), p.nx(), p.ny(), p.nz());
        Vec3 glance = new Vec3(r[0], r[1], r[2]);
        Vec3 n = new Vec3(p.nx(), p.ny(), p.nz());
        // A near-zero normal falls back to the glance vector, so the small lift-off offsets below
        // still point somewhere.
        if (n.lengthSqr() < 1.0e-6) n = glance;
        else n = n.normalize();

        // Distance is taken from the camera. Hits beyond SPARK_RANGE get no particles and no
        // streak, but still get sound.
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        double dist = camera.distanceTo(at);

        if (dist <= SPARK_RANGE) {
            if (mat.metal) {
                // Sparks fly along the glance.
                sparks(level, at.add(n.scale(0.03)), glance, n, p.damage(), now);
            } else {
                // The origin is lifted off the surface along the normal: 0.03 for sparks, 0.05 for
                // dust and 0.04 for streaks.
                puff(level, at.add(n.scale(0.05)), glance, n, now);
            }
            // The ricochet test runs first, so non-ricochets never spend streak budget.
            if (p.ricochet() && STREAK_BUDGET.take(1, now) > 0) {
                streak(at.add(n.scale(0.04)), glance, p.bullet(), now);
            }
        }

        // Sound is budgeted separately from particles and not range-limited here.
        if (SOUNDS.take(1, now) > 0) {
            // Any bullet hit counts as glanced, so a bullet on metal always adds the scrape.
            sound(at, mat, p.damage(), p.ricochet() || p.bullet());
        }

        // A melee deflect of the local player's own blow feeds the hit feel.
        if (!p.bullet() && ourBlow(mc, at, new Vec3(p.dx(), p.dy(), p.dz())))
            HitFeel.onDeflect(new Vec3(p.dx(), p.dy(), p.dz()), p.damage());
    }

    /**
     * True when the deflect plausibly answered the local player's swing: the
     * player is mid-swing, the hit point is within reach (plus slack), and the
     * blow's direction points roughly away from the player's eyes toward it.
     */
    private static boolean ourBlow(Minecraft mc, Vec3 at, Vec3 dir) {
        LocalPlayer p = mc.player;
        // A zero direction cannot be normalized, so it is rejected up front, as is a player who is
        // neither swinging nor within swing time.
        if (p == null || (!p.swinging && p.swingTime <= 0) || dir.lengthSqr() < 1.0e-6) return false;
        Vec3 toHit = at.subtract(p.getEyePosition());
        double d = toHit.length();
        // The blow must land within reach plus 1.5 and point within 60 degrees of the eye-to-hit
        // line (cosine above 0.5). A blow straight along that line gives 1 and passes; a
        // perpendicular one gives 0 and fails. The 1e-3 floor keeps the division by d finite.
        return d < Reach.entity(p) + 1.5 && d > 1.0e-3
                && toHit.scale(1.0 / d).dot(dir.normalize()) > 0.5;
    }

    /**
     * The metal answer: sparks thrown along the glance with some scatter and
     * a kick off the plate, faster for heavier hits.
     */
    private static void sparks(ClientLevel level, Vec3 at, Vec3 glance, Vec3 n, double damage, double now) {
        TextureAtlas atlas = particleAtlas();
        // The atlas is checked before the budget is asked, so a missing atlas spends nothing.
        if (atlas == null) return;
        int count = SPARKS.take(bySetting(ArmourAnswer.sparks(damage)), now);
        // For damage 0 the speed is 0.28, for damage 10 it is 0.43, and it caps at 0.53 from
        // damage of about 16.7 upward.
        double speed = 0.28 + Math.min(0.25, damage * 0.015);
        for (int i = 0; i < count; i++) {
            // Each spark travels along the glance at 0.6 to 1.3 times the speed, plus Gaussian
            // scatter with spread 0.09, an upward bias of 0.04 and a 0.04 push along the normal.
            Vec3 v = glance.scale(speed * (0.6 + RANDOM.nextDouble() * 0.7))
                    .add(RANDOM.nextGaussian() * 0.09,
                            RANDOM.nextGaussian() * 0.09 + 0.04,
                            RANDOM.nextGaussian() * 0.09)
                    .add(n.scale(0.04)); // kicked off the plate, not into it
            // Spark instances go straight to the particle engine instead of through
            // level.addParticle.
            Minecraft.getInstance().particleEngine.add(
                    new Spark(atlas, level, at.x, at.y, at.z, v.x, v.y, v.z));
        }
    }

    /**
     * Spawns a single spark with the given velocity. Uses the spark budget but
     * is not scaled by the particle setting.
     */
    public static void spark(ClientLevel level, Vec3 at, Vec3 v) {
        TextureAtlas atlas = particleAtlas();
        if (atlas == null) return;
        // The 0.04 lift matches the upward bias used in sparks.
        if (SPARKS.take(1, RenderState.now()) <= 0) return;
        Minecraft.getInstance().particleEngine.add(
                new Spark(atlas, level, at.x, at.y, at.z, v.x, v.y + 0.04, v.z));
    }

    /** The non-metal answer: a small dust puff, not sparks. */
    private static void puff(ClientLevel level, Vec3 at, Vec3 glance, Vec3 n, double now) {
        // Puffs are a fixed 4 grains before the setting and the shared spark budget cut them down.
        int count = SPARKS.take(bySetting(4), now);
        for (int i = 0; i < count; i++) {
            // Grains only drift: 0.03 along both the glance and the normal, with scatter of spread
            // 0.015.
            Vec3 v = glance.scale(0.03).add(n.scale(0.03)).add(
                    RANDOM.nextGaussian() * 0.015,
                    RANDOM.nextGaussian() * 0.015,
                    RANDOM.nextGaussian() * 0.015);
            float j = 0.85f + RANDOM.nextFloat() * 0.2f; // per-grain shade
            // Every grain uses the same base colour scaled by its shade j, so grains differ only
            // in brightness.
            level.addParticle(Particles.dust(
                    new Vector3f(0.46f * j, 0.37f * j, 0.28f * j), 0.9f),
                    at.x, at.y, at.z, v.x, v.y, v.z);
        }
    }

    /**
     * Plays the deflect sound: for metal a clank and a ring, pitched by
     * material and damage and louder for heavier hits, plus a scrape when
     * glanced; otherwise a thud.
     */
    private static void sound(Vec3 at, ArmourAnswer.Material mat, double damage, boolean glanced) {
        // A trim between 0.88 and 1.12 detunes all the sounds of one hit together.
        float trim = 0.88f + RANDOM.nextFloat() * 0.24f;
        Vector3d pos = new Vector3d(at.x, at.y, at.z);
        if (mat.metal) {
            // Every metal pitch is capped at 2.
            float pitch = ArmourAnswer.pitch(mat, damage) * trim;
            // Volume is 0.35 at damage 0 and 0.65 at damage 10, and it reaches the cap of 1 near
            // damage 21.7. Each sound then scales it down further.
            float volume = (float) Math.min(1.0, 0.35 + damage * 0.03);
            Sounds.play(pos, "armour.clank", 0.7f * volume, Math.min(2f, pitch));
            // The ring gets an extra random factor of 0.9 to 1.1 so it does not sit exactly on the
            // clank.
            Sounds.play(pos, "armour.ring", 0.6f * volume,
                    Math.min(2f, pitch * (0.9f + RANDOM.nextFloat() * 0.2f)));
            if (glanced) Sounds.play(pos, "armour.scrape", 0.5f * volume, Math.min(2f, pitch * 1.1f));
        } else {
            // The thud has a fixed volume and uses the trim itself as its pitch.
            Sounds.play(pos, "armour.thud", 0.8f, trim);
        }
    }

    /**
     * Parks one streak that starts at now. Callers reach it only after the streak budget has
     * granted one.
     */
    private static void streak(Vec3 from, Vec3 glance, boolean bullet, double now) {
        // The glance is jittered slightly so repeated streaks are not parallel.
        // A bullet's streak is faster, longer and wider than a melee one.
        Vec3 dir = glance.add(RANDOM.nextGaussian() * 0.08,
                RANDOM.nextGaussian() * 0.08,
                RANDOM.nextGaussian() * 0.08).normalize();
        // Drops the oldest streak to make room, keeping the cap.
        if (STREAKS.size() >= MAX_STREAKS) STREAKS.remove(0);
        // Bullet: life 0.16, speed 40, length 1.4, range 5, width 0.025. Melee: 0.22, 14, 0.6, 2,
        // 0.018. Life is in the same units as RenderState.now().
        STREAKS.add(bullet
                ? new Streak(from, dir, now, 0.16,
                40.0, 1.4,
                5.0, 0.025f)
                : new Streak(from, dir, now, 0.22,
                14.0, 0.6,
                2.0, 0.018f));
    }

    /**
     * Ages and draws the parked streaks after particles, as camera-relative
     * quads in the lightning render type.
     */
    static void render(RenderLevelStageEvent event) {
        // The handler is called for every stage; only the after-particles stage draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (STREAKS.isEmpty()) return;
        double now = RenderState.now();
        // Streaks whose age has reached their life are dropped before drawing.
        STREAKS.removeIf(s -> now - s.start() >= s.life());
        // A second empty check avoids taking a buffer and ending a batch with nothing in it.
        if (STREAKS.isEmpty()) return;

        Vec3 cam = event.getCamera().getPosition();
        PoseStack ps = event.getPoseStack();
        MultiBufferSource.BufferSource buffers =
                Minecraft.getInstance().renderBuffers().bufferSource();
        VertexConsumer vc = buffers.getBuffer(RenderType.lightning());
        // Vertex positions are made camera-relative by subtracting cam, then transformed by this
        // pose matrix.
        Matrix4f m = ps.last().pose();

        for (Streak s : STREAKS) {
            // By its use here, the result holds the tail distance, the head distance and the alpha
            // along dir, or null when nothing is visible.
            double[] span = ArmourAnswer.streak(now - s.start(), s.life(), s.speed(), s.length(), s.range());
            // Null or nearly zero-length spans are skipped.
            if (span == null || span[1] - span[0] < 0.001) continue;
            Vec3 tail = s.from().add(s.dir().scale(span[0])).subtract(cam);
            Vec3 head = s.from().add(s.dir().scale(span[1])).subtract(cam);
            // Billboard: widen perpendicular to both the streak and the view
            // direction to its midpoint, so the ribbon faces the camera.
            Vec3 side = s.dir().cross(tail.add(head).scale(0.5));
            // When the view runs along the streak the cross product vanishes and cannot be
            // normalized, so the streak is skipped that frame.
            if (side.lengthSqr() < 1.0e-8) continue;
            side = side.normalize();
            // The head gets this full alpha and the tail 30% of it.
            float alpha = (float) span[2];
            // These are half-widths: a bullet ribbon is 0.05 across at the head and 0.015 at the
            // tail.
            Vec3 ht = side.scale(s.width());
            Vec3 tt = side.scale(s.width() * 0.3);
            // A tapered ribbon, faded toward the tail, drawn with both windings.
            quad(vc, m, tail.subtract(tt), head.subtract(ht), head.add(ht), tail.add(tt),
                    alpha * 0.3f, alpha);
            quad(vc, m, tail.add(tt), head.add(ht), head.subtract(ht), tail.subtract(tt),
                    alpha * 0.3f, alpha);
        }
        // Ending the batch here submits the streaks within this stage instead of leaving them in
        // the shared buffer.
        buffers.endBatch(RenderType.lightning());
    }

    /**
     * Vertices go tail, head, head, tail, so the alpha blends from the tail value to the head
     * value along the ribbon.
     */
    private static void quad(VertexConsumer vc, Matrix4f m, Vec3 t0, Vec3 h0, Vec3 h1, Vec3 t1, float tailAlpha, float headAlpha) {
        vertex(vc, m, t0, tailAlpha);
        vertex(vc, m, h0, headAlpha);
        vertex(vc, m, h1, headAlpha);
        vertex(vc, m, t1, tailAlpha);
    }

    private static void vertex(VertexConsumer vc, Matrix4f m, Vec3 p, float alpha) {
        // Every vertex gets the same colour; only the alpha changes.
        Vx.of(vc).vertex(m, (float) p.x, (float) p.y, (float) p.z)
                .color(1.0f, 0.86f, 0.55f, alpha).endVertex();
    }

    /**
     * Drops all parked streaks; the budgets are left as they are.
     */
    static void clear() {
        STREAKS.clear();
    }

    private static @Nullable TextureAtlas particleAtlas() {
        // Returns null when the particle texture is not a TextureAtlas; sparks and spark then do
        // nothing.
        return Minecraft.getInstance().getTextureManager().getTexture(TextureAtlas.LOCATION_PARTICLES) instanceof TextureAtlas a ? a : null;
    }

    // Blocky sparks

    /**
     * A short-lived, full-bright spark that steps through the
     * {@code spark_0}..{@code spark_7} sprites of the particle atlas while
     * cooling in colour and fading out.
     */
    private static final class Spark extends TextureSheetParticle {
        /**
         * Built once for all sparks; each frame is looked up by name in the atlas.
         */
        private static final ResourceLocation[] FRAMES = new ResourceLocation[8];
        static {
            for (int i = 0; i < FRAMES.length; i++)
                FRAMES[i] = Ids.of("minecraft", "spark_" + i);
        }
        private final TextureAtlas atlas;

        Spark(TextureAtlas atlas, ClientLevel level, double x, double y, double z,
              double vx, double vy, double vz) {
            super(level, x, y, z);
            this.atlas = atlas;
            this.xd = vx;
            this.yd = vy;
            this.zd = vz;
            // The particle base class uses these each tick to pull the spark down and slow it.
            this.gravity = 0.9f;
            this.friction = 0.82f;
            // Lifetime is 4 to 8 ticks.
            this.lifetime = 4 + this.random.nextInt(5);
            // Size is 0.035 to 0.065.
            this.quadSize = 0.035f + this.random.nextFloat() * 0.03f;
            // With physics on, sparks collide with blocks instead of passing through them.
            this.hasPhysics = true;
            this.setSize(0.02f, 0.02f);
            // Runs in the constructor so the very first drawn frame already has a sprite and
            // colour.
            frame();
        }

        @Override
        public void tick() {
            super.tick();
            // super.tick may remove the particle once it reaches its lifetime, so the frame is
            // refreshed only while it is alive.
            if (this.isAlive()) frame();
        }

        private void frame() {
            // f is the age fraction from 0 to 1; the max of 1 guards against a zero lifetime.
            float f = Math.min(1.0f, this.age / (float) Math.max(1, this.lifetime));
            // age 0 shows frame 7; the frame index counts down as the spark ages
            int index = Math.max(0, Math.min(7, 7 - (int) (f * 8.0f)));
            TextureAtlasSprite sprite = atlas.getSprite(FRAMES[index]);
            this.setSprite(sprite);
            // As f goes from 0 to 1, green falls from 0.95 to 0.5 and blue from 0.75 to 0.1, while
            // red stays at 1.
            this.setColor(1.0f, 0.95f - 0.45f * f, 0.75f - 0.65f * f);
            // Alpha stays at 1 until f reaches 0.6, then falls linearly: 0.6 at f 0.8 and 0.2 at f
            // 1.
            this.setAlpha(f < 0.6f ? 1.0f : 1.0f - (f - 0.6f) * 2.0f);
        }

        @Override
        public ParticleRenderType getRenderType() {
            // The translucent sheet is needed because setAlpha changes the alpha on every frame.
            return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
        }

        @Override
        protected int getLightColor(float partialTicks) {
            return 0xF000F0; // sparks make their own light
        }
    }
}
