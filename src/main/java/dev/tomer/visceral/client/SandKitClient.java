package dev.tomer.visceral.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.chem.SandKitRules;
import dev.tomer.visceral.chem.SandPass;
import dev.tomer.visceral.chem.SandSpear;
import dev.tomer.visceral.client.gore.Gibs;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.net.SandKitPacket;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.client.Vx;
import dev.tomer.visceral.platform.client.event.ClientPlayerNetworkEvent;
import dev.tomer.visceral.platform.client.event.MovementInputUpdateEvent;
import dev.tomer.visceral.platform.client.event.RenderBlockScreenEffectEvent;
import dev.tomer.visceral.platform.client.event.RenderGuiEvent;
import dev.tomer.visceral.platform.client.event.RenderHighlightEvent;
import dev.tomer.visceral.platform.client.event.RenderLivingEvent;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Client side of the sand kit: morph stand-ins, the block form, the drawn burrow and its fog, sand grains and the sand
 * spear.
 */
public final class SandKitClient {

    /**
     * Plain texture that the spear renderer draws every grain cube with; each vertex color
     * supplies the actual sand shade.
     */
    private static final ResourceLocation WHITE = Visceral.id("textures/gore/white.png");

    /**
     * Grains drawn when a sand-form shape flows into place.
     */
    static final int RESHAPE_GRAINS = 220;

    /**
     * Per-player stand-in renderers for sand-form morphs.
     */
    private static final Map<Integer, LivingEntity> DUMMIES = new HashMap<>();

    /**
     * Which entities are sand-kit stand-ins, with the time each was made.
     */
    private static final Map<Entity, Double> STAND_INS = EntityKeys.weakMap();

    /**
     * Morph-backs on their way: the old model holds briefly, then bursts into grains.
     */
    private static final Map<Integer, Leaving> LEAVING = new HashMap<>();

    /**
     * Deaths by sand: entity id to ({@code ops.sandman} random, time received).
     */
    private static final Map<Integer, double[]> SAND_DEATHS = new HashMap<>();

    /**
     * Sand marks: entity id to ({@code ops.sandman} random, gone-at time).
     */
    private static final Map<Integer, double[]> MARKS = new HashMap<>();

    /**
     * Seconds after which an uncollected sand death goes stale.
     */
    static final double DEATH_WAIT = 3.0;

    /**
     * Seconds a gib lies intact before crumbling back to sand.
     */
    static final double GIB_LIES = 0.7;

    /**
     * Cap on grains a crumbling gib sheds.
     */
    static final int GIB_GRAINS = 160;

    /**
     * Seconds over which a gib releases its grains.
     */
    static final double GIB_CRUMBLE = 1.4;

    /**
     * Seconds a sand gib's grains take to drift home.
     */
    static final double GIB_DRIFT = 1.3;

    /**
     * Color the crumbling pieces tint toward.
     */
    static final int SAND_TINT = 0xd8c392;

    /**
     * A servant's random if they died by sand and the drop is fresh.
     */
    static int sandDeathOf(final int id, final double now) {
        // Cheap exit for the common case where no sand death is pending.
        if (SAND_DEATHS.isEmpty()) {
            return -1;
        }
        // A recorded death is consumed by the first lookup whether it is fresh or stale. With one
        // received at 10.0, a lookup at 12.5 returns the random (2.5 ≤ 3), while a lookup at 13.5
        // returns -1 and still removes the entry.
        final double[] d = SAND_DEATHS.get(id);
        if (d == null) {
            return -1;
        }
        SAND_DEATHS.remove(id);
        return now - d[1] > DEATH_WAIT ? -1 : (int) d[0];
    }

    /**
     * A servant's random if they are marked and near.
     */
    static int sandMarkNear(final double x, final double y, final double z, final double now) {
        // Skips the world lookup entirely when no marks are held.
        if (MARKS.isEmpty()) {
            return -1;
        }
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return -1;
        }
        // Returns the first mark whose entity is loaded, whose gone-at time has not passed and
        // which lies within 4 blocks (squared distance under 16). HashMap order is unspecified, so
        // when several marks match, which one wins is not fixed.
        for (final Map.Entry<Integer, double[]> m : MARKS.entrySet()) {
            final Entity e = level.getEntity(m.getKey());
            if (e != null && m.getValue()[1] >= now && e.distanceToSqr(x, y, z) < 16.0) {
                return (int) m.getValue()[0];
            }
        }
        return -1;
    }

    /**
     * Piece bodies shed their gibs as sand: each gib lies intact for {@link #GIB_LIES}, then releases its grains over
     * {@link #GIB_CRUMBLE}, and the empty carcass goes. Grains fly home to the sand-form servant ({@code ops.sandman});
     * if that servant is gone they fall where they are.
     */
    private static void piecesToSand(final double now) {
        // Iterates the ragdoll manager's loose bodies in place; only their gib lists are changed
        // here, through an iterator.
        final List<RagdollManager.Loose> all = RagdollManager.get().loose;

        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        for (RagdollManager.Loose l : all) {
            // Bodies with a negative sandman carry no sand death, and bodies still inside
            // `GIB_LIES` keep their gibs intact. Bodies whose gibs are all gone are skipped too.
            if (l.sandman < 0 || now - l.born < GIB_LIES || l.gibs.isEmpty()) {
                continue;
            }
            // May be null when the servant is unloaded; the grains then fall where they are
            // instead of flying home.
            final Entity to = level.getEntity(l.sandman);
            // Crumble progress from 0 to 1. Born at 5.0 and now 6.4 gives (6.4 - 5.0 - 0.7) / 1.4
            // = 0.5.
            final double way = Math.min(1.0, (now - l.born - GIB_LIES) / GIB_CRUMBLE);
            // The tint reaches full sand color once progress hits 0.4, because progress is
            // multiplied by 2.5 and capped at 1.
            l.tint = mixRgb(0xffffff, SAND_TINT, Math.min(1.0, way * 2.5));
            for (final Iterator<Gibs.Gib> it = l.gibs.iterator(); it.hasNext(); ) {
                final Gibs.Gib g = it.next();
                final RigidBody b = g.body;
                final double v = 0.0625;
                // The body's full box volume, as eight times the product of its half extents.
                final double volume = 8.0 * b.halfExtents.x * b.halfExtents.y * b.halfExtents.z;
                // Grain budget: the gib's voxel count when it has one, otherwise box volume
                // divided by the volume of one cubic cell of side v, clamped to 4..`GIB_GRAINS`.
                // Half extents of 0.125 give 0.015625 / 0.000244 = 64 grains.
                final int total = (int) Math.min(GIB_GRAINS, Math.max(4L, g.voxels > 0 ? g.voxels : Math.round(volume / (v * v * v))));
                // Grains due so far scale with progress. Only the difference from the count stored
                // in `GIB_RELEASED` is emitted, so each tick sheds just its new share. For
                // example, total 64 at progress 0.5 with 20 done emits 12.
                final int due = (int) Math.ceil(total * way);
                final int done = GIB_RELEASED.getOrDefault(g, 0);
                final Vector3d local = new Vector3d();
                final float half = 0.029296875F;
                for (int i = done; i < due; i++) {
                    // A uniform random point inside the body's local box, which the next line
                    // rotates and translates to world space.
                    local.set((SandVoxels.RANDOM.nextDouble() * 2 - 1) * b.halfExtents.x, (SandVoxels.RANDOM.nextDouble() * 2 - 1) * b.halfExtents.y, (SandVoxels.RANDOM.nextDouble() * 2 - 1) * b.halfExtents.z);
                    final Vector3d w = b.rot.transform(local, new Vector3d()).add(b.pos);
                    final int rgb = VoxelCarver.sandGrain(i, i * 3, i * 7, 0);
                    if (to == null) {
                        // Gone servant: the grains settle where they fell.
                        SandVoxels.freeGrain(w.x, w.y, w.z, SandVoxels.RANDOM.nextGaussian() * 0.30, 0.60, SandVoxels.RANDOM.nextGaussian() * 0.30, half, rgb, 1.0);
                    } else {
                        // Grains lob home to a random spot within the servant's body.
                        final double tx = to.getX() + (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.5;
                        final double tz = to.getZ() + (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.5;
                        final double ty = to.getY() + SandVoxels.RANDOM.nextDouble() * Math.max(0.3, to.getBbHeight() * 0.8);
                        final double time = SandKitClient.GIB_DRIFT * (0.7 + SandVoxels.RANDOM.nextDouble() * 0.6);
                        // `SandVoxels.arc` yields the launch velocity that carries the grain to
                        // the target over the chosen time.
                        final double[] vel = SandVoxels.arc(tx - w.x, ty - w.y, tz - w.z, time, 16.0, 1.6);
                        SandVoxels.freeGrain(w.x, w.y, w.z, vel[0], vel[1], vel[2], half, rgb, time);
                    }
                }
                // Records how many grains this gib has released so the next tick continues from
                // there.
                GIB_RELEASED.put(g, Math.max(done, due));
                // A fully crumbled gib leaves the body and its counter is freed, so the identity
                // map does not keep finished gibs alive.
                if (way >= 1.0) {
                    GIB_RELEASED.remove(g);
                    it.remove();
                }
            }
            // The break sound plays at the first debris body once crumbling is complete.
            if (way >= 1.0 && !l.debris.bodies.isEmpty()) {
                final Vector3d at = l.debris.bodies.get(0).pos;
                level.playLocalSound(at.x, at.y, at.z, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.5f, 0.9f, false);
            }
        }
    }

    /**
     * Grains released per gib carcass, keyed by the gib.
     */
    private static final Map<Object, Integer> GIB_RELEASED = new IdentityHashMap<>();

    /**
     * Linear blend per RGB channel: t = 0 gives `from`, t = 1 gives `to`, and alpha is dropped.
     * White toward `SAND_TINT` at 0.5 gives red (255 + 216) / 2 = 235, green 225, blue 200.
     */
    private static int mixRgb(final int from, final int to, final double t) {
        final int r = (int) ((from >> 16 & 0xff) * (1 - t) + (to >> 16 & 0xff) * t);
        final int g = (int) ((from >> 8 & 0xff) * (1 - t) + (to >> 8 & 0xff) * t);
        final int b = (int) ((from & 0xff) * (1 - t) + (to & 0xff) * t);
        return r << 16 | g << 8 | b;
    }

    /**
     * A player's morph-back being rendered out.
     */
    static final class Leaving {

        final LivingEntity body;

        /**
         * `RenderState` time when the dummy was retired; `preRender` measures the hold and gather
         * phases from it.
         */
        final double at;

        /**
         * Whether the player was dispersed when the morph ended; such players skip the gather-back
         * hiding.
         */
        final boolean loose;

        /**
         * Set once `crumbleAway` has run, so the grain burst fires only once per leave.
         */
        boolean burst;

        Leaving(final LivingEntity body, final double at, final boolean loose) {
            this.body = body;
            this.at = at;
            this.loose = loose;
        }
    }

    /**
     * Grains gathering when a morph begins (seconds).
     */
    static final double MORPH_GATHER = 0.45;

    /**
     * Wait after gathering before the model starts to reveal (seconds).
     */
    static final double MORPH_SAND = 0.55;

    /**
     * The model's reveal duration (seconds).
     */
    static final double MORPH_FADE = 1.1;

    /**
     * How long the old model holds when a morph ends (seconds).
     */
    static final double LEAVE_SAND = 0.25;

    /**
     * Sand gathering back to the body form (seconds).
     */
    static final double LEAVE_GATHER = 0.35;

    /**
     * Volume-weighted surface points on {@code body}'s posed shape, taken from the captured skeleton pose.
     */
    static List<Vec3> shapePoints(final LivingEntity body, final int most) {
        // An empty result means the pose could not be captured. Callers then fall back: `gather`
        // to `reshape` and `crumbleAway` to `burst`.
        final List<Vec3> out = new ArrayList<>();
        final Vector3d origin = new Vector3d(body.getX(), body.getY(), body.getZ());
        final PoseSnapshot pose;
        try {
            pose = PoseCapture.capture(body, 1.0F, origin, RenderState.now());
        } catch (final RuntimeException | LinkageError e) {
            return out;
        }
        if (pose == null) {
            return out;
        }
        double volume = 0;
        final List<float[]> boxes = new ArrayList<>();
        final List<Matrix4f> mats = new ArrayList<>();
        for (final Object part : pose.info.all) {
            final Matrix4f w = pose.parts.get(part);
            // Only parts that have a world matrix, are shown and are not listed in `followerOf`
            // contribute boxes.
            if (w == null || !pose.info.isShown(part) || pose.info.followerOf.containsKey(part)) {
                continue;
            }
            final List<CubeGeo> cubes = pose.info.cubeGeometry(part);
            // A part without cube geometry falls back to its overall bounds, placed with the
            // part's own matrix.
            if (cubes.isEmpty()) {
                final float[] b = pose.info.bounds(part);
                if (b != null) {
                    boxes.add(b);
                    mats.add(new Matrix4f(w));
                    volume += Math.abs((b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]));
                }
                continue;
            }
            for (final CubeGeo c : cubes) {
                // Box layout used throughout: indices 0-2 are the minimum corner and 3-5 the
                // maximum corner.
                final float[] b = {c.min().x, c.min().y, c.min().z, c.max().x, c.max().y, c.max().z};
                boxes.add(b);
                // The cube's placement composes the part's world matrix with the cube-to-part
                // transform.
                mats.add(new Matrix4f(w).mul(c.cubeToPart()));
                volume += Math.abs((b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2]));
            }
        }
        // No usable boxes, or zero total volume, would make the share division meaningless, so no
        // points are produced.
        if (boxes.isEmpty() || volume <= 0) {
            return out;
        }
        final Vector3f q = new Vector3f();
        for (int c = 0; c < boxes.size(); c++) {
            final float[] b = boxes.get(c);
            final double share = Math.abs((b[3] - b[0]) * (b[4] - b[1]) * (b[5] - b[2])) / volume;
            // Each box gets points in proportion to its volume share, with at least 2. The `most *
            // 2` cap bounds the total even though the minimum of 2 per box inflates it. With
            // `most` 420, a box holding 10% of the volume gets 42 points.
            final int n = Math.max(2, (int) Math.round(most * share));
            for (int i = 0; i < n && out.size() < most * 2; i++) {
                // Surface points: one coordinate is pinned to a face of the cube.
                float u = SandVoxels.RANDOM.nextFloat();
                float v = SandVoxels.RANDOM.nextFloat();
                float w = SandVoxels.RANDOM.nextFloat();
                final int face = SandVoxels.RANDOM.nextInt(6);
                // Face 0 or 1 pins u to the min or max x side, faces 2-3 pin v on y, and faces 4-5
                // pin w on z; the other two stay random across that face.
                if (face < 2) u = face;
                else if (face < 4) v = face - 2;
                else w = face - 4;
                q.set(b[0] + (b[3] - b[0]) * u, b[1] + (b[4] - b[1]) * v, b[2] + (b[5] - b[2]) * w);
                // The transformed point is offset by `origin`, the body position passed to the
                // capture, to give a world position.
                mats.get(c).transformPosition(q);
                out.add(new Vec3(origin.x + q.x, origin.y + q.y, origin.z + q.z));
            }
        }
        return out;
    }

    /**
     * Grains fly from the player's feet into the morph's posed shape.
     */
    private static void gather(final ClientLevel level, final Player p, final LivingEntity into) {
        // One grain per sampled shape point, so the grains together trace the morph's posed
        // silhouette.
        final List<Vec3> to = shapePoints(into, SandKitClient.SHAPE_GRAINS);
        final float half = 0.029296875F;
        // Grains start in a square patch 1.4 times the player's width (at least 0.5), just above
        // the feet.
        final double w = Math.max(0.5, p.getBbWidth()) * 1.4;
        for (int i = 0; i < to.size(); i++) {
            final Vec3 t = to.get(i);
            final double x = p.getX() + (SandVoxels.RANDOM.nextDouble() - 0.5) * w;
            final double z = p.getZ() + (SandVoxels.RANDOM.nextDouble() - 0.5) * w;
            final double y = p.getY() + SandVoxels.RANDOM.nextDouble() * 0.3;
            final double time = SandKitClient.MORPH_GATHER * (0.55 + SandVoxels.RANDOM.nextDouble() * 0.45);
            final double[] v = SandVoxels.arc(t.x - x, t.y - y, t.z - z, time, 16.0, 1.6);
            SandVoxels.freeGrain(x, y, z, v[0], v[1], v[2], half, VoxelCarver.sandGrain(i, i * 3, i * 7, 0), time);
        }
        // No shape points means capture failed; a generic reshape spray stands in for the gather.
        if (to.isEmpty()) {
            reshape(level, p);
        }
    }

    /**
     * Grains leave the old model's shape and arc onto the player as the morph ends.
     */
    private static void crumbleAway(final ClientLevel level, final LivingEntity body, final Player p, final boolean loose) {
        // Grains start on the old dummy's posed surface and end on the player.
        final List<Vec3> from = shapePoints(body, SandKitClient.SHAPE_GRAINS);
        final float half = 0.029296875F;
        for (int i = 0; i < from.size(); i++) {
            final Vec3 f = from.get(i);
            final double tx = p.getX() + (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.6;
            final double tz = p.getZ() + (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.6;
            // A dispersed player takes the grains at its feet; otherwise they land over its height.
            final double ty = p.getY() + (loose ? 0.05 : SandVoxels.RANDOM.nextDouble() * p.getBbHeight());
            // Flights take 50%-100% of `LEAVE_GATHER`, which fits inside the window where
            // `preRender` hides the player after the hold.
            final double time = SandKitClient.LEAVE_GATHER * (0.5 + SandVoxels.RANDOM.nextDouble() * 0.5);
            final double[] v = SandVoxels.arc(tx - f.x, ty - f.y, tz - f.z, time, 16.0, 1.6);
            SandVoxels.freeGrain(f.x, f.y, f.z, v[0], v[1], v[2], half, VoxelCarver.sandGrain(i, i * 5, i * 3, 0), time);
        }
        // Fallback when the old shape could not be sampled.
        if (from.isEmpty()) {
            SandKitClient.burst(level, body, p);
        }
        level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.8f, 0.9f, false);
    }

    /**
     * Static-only holder; never instantiated.
     */
    private SandKitClient() {
    }

    /**
     * Wires the client event hooks.
     */
    static void init() {
        VisceralEvents.addListener(EventPriority.HIGHEST, false, RenderLivingEvent.Pre.class, e -> Safe.run("sand kit draw", () -> preRender(e)));
        VisceralEvents.addListener(TickEvent.ClientTickEvent.class, e -> {
            // Only the END phase runs, so the work happens once per client tick.
            if (e.phase == TickEvent.Phase.END) {
                Safe.run("sand kit", SandKitClient::tick);
            }
        });
        VisceralEvents.addListener(MovementInputUpdateEvent.class, e -> {
            // In block form all movement is frozen: both impulses are zeroed and every movement
            // key flag is cleared.
            if (SandKit.isBlock(e.getEntity())) {
                e.getInput().forwardImpulse = 0;
                e.getInput().leftImpulse = 0;
                e.getInput().right = e.getInput().left = e.getInput().down = e.getInput().up = e.getInput().jumping = e.getInput().shiftKeyDown = false;
            }
        });
        // Installs the client reaction into the spear's static hook, so spear code can trigger the
        // puff without referring to this class.
        SandSpear.ON_STRUCK = s -> Safe.run("sand spear struck", () -> spearStruck(s));
        // The drawn burrow: no outline, close sand-colored fog, and a sand overlay in place of the block screen.
        VisceralEvents.addListener(RenderHighlightEvent.Block.class, e -> {
            // Checks the camera's entity, so the outline is hidden only when the viewer itself is
            // burrowed.
            if (SandPass.burrowed(e.getCamera().getEntity())) {
                e.setCanceled(true);
            }
        });
        VisceralEvents.addListener(ViewportEvent.ComputeFogColor.class, e -> {
            if (SandPass.burrowed(e.getCamera().getEntity())) {
                e.setRed(BURROW_FOG[0]);
                e.setGreen(BURROW_FOG[1]);
                e.setBlue(BURROW_FOG[2]);
            }
        });
        VisceralEvents.addListener(ViewportEvent.RenderFog.class, e -> {
            if (SandPass.burrowed(e.getCamera().getEntity())) {
                // Fog starts at the eye and closes in at `BURROW_SIGHT`; the event is canceled
                // along with setting these distances.
                e.setNearPlaneDistance(0);
                e.setFarPlaneDistance(BURROW_SIGHT);
                e.setCanceled(true);
            }
        });
        VisceralEvents.addListener(RenderBlockScreenEffectEvent.class, e -> {
            // Only the in-block overlay is suppressed; other overlay types still draw while
            // burrowed.
            if (e.getOverlayType() == RenderBlockScreenEffectEvent.OverlayType.BLOCK && SandPass.burrowed(e.getPlayer())) {
                e.setCanceled(true);
            }
        });
        VisceralEvents.addListener(RenderGuiEvent.Pre.class, e -> {
            final LocalPlayer me = Minecraft.getInstance().player;
            if (me != null && SandPass.burrowed(me)) {
                // Passes GUI-scaled dimensions, matching the coordinates `GuiGraphics` draws in.
                burrowView(e.getGuiGraphics(), e.getWindow().getGuiScaledWidth(), e.getWindow().getGuiScaledHeight(), me);
            }
        });
        // Logging out wipes all sand-kit client state so nothing carries into the next world.
        VisceralEvents.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> clear());
    }

    /**
     * Clears client sand-kit state on world exit.
     */
    static void clear() {
        // Besides this class's maps, it resets the shared `SandKit` client maps. `morphReveal`
        // goes back to 10, the same value `drawStandIn` restores after every draw.
        DUMMIES.clear();
        STAND_INS.clear();
        LEAVING.clear();
        SAND_DEATHS.clear();
        MARKS.clear();
        GIB_RELEASED.clear();
        SandKit.CLIENT_MORPH_SIZE.clear();
        StatueTextures.morphReveal = 10;
        SandKit.CLIENT_MORPH.clear();
        SandKit.CLIENT_BLOCK.clear();
    }

    /**
     * The drawn burrow's fog color, a sand-dusk gloom behind {@link #BURROW_SIGHT} blocks.
     */
    static final float[] BURROW_FOG = {0.30f, 0.24f, 0.16f};

    /**
     * View distance in a burrow (blocks).
     */
    static final float BURROW_SIGHT = 2.2f;

    /**
     * Opacity of the drawn sand over the view (0–1).
     */
    static final float BURROW_COVER = 0.72f;

    /**
     * Most burrow blocks a stir climbs to find the surface.
     */
    static final int STIR_DEPTH = 12;

    /**
     * Consecutive ticks the local player has held jump while dispersed; reset whenever any
     * condition in `tick` fails.
     */
    private static int jumpHeld;

    /**
     * Grains sampled over a morph's posed shape.
     */
    static final int SHAPE_GRAINS = 420;

    /**
     * Ticks jump must be held while dispersed before flight starts.
     */
    static final int FLY_AFTER_TICKS = 5;

    /**
     * Draws the burrow view over the HUD: tiles of the burrow block shifted with the bearer's position, darkened toward
     * the top and bottom edges.
     */
    private static void burrowView(final GuiGraphics g, final int w, final int h, final LocalPlayer me) {
        // Particle tiles of the burrow block at eye height, or plain sand.
        final BlockPos eye = BlockPos.containing(me.getX(), me.getEyeY(), me.getZ());
        // The sprite comes from the block at eye height when it is a burrow block, otherwise from
        // plain sand.
        final BlockState in = me.level().getBlockState(eye);
        final TextureAtlasSprite sprite = Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getParticleIcon(in.is(SandPass.BURROW) ? in : Blocks.SAND.defaultBlockState());
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The sand tint and `BURROW_COVER` alpha apply to every tile blit below.
        g.setColor(0.55f, 0.50f, 0.42f, SandKitClient.BURROW_COVER);
        // Tile side is a quarter of the screen height, at least 32 GUI pixels; a 270-high screen
        // gives 67.
        final int tile = Math.max(32, h / 4);
        // The offset follows the bearer's position so the sand appears to slide as they move;
        // floorMod keeps it in 0..tile-1. At x 10, z 4 this gives 90 mod 67 = 23.
        final int shift = Math.floorMod((int) (me.getX() * 7 + me.getZ() * 5), tile);
        // Starting one tile before the offset covers the left and top edges; the vertical offset
        // is half the horizontal one.
        for (int x = -tile + shift; x < w; x += tile) for (int y = -tile + shift / 2; y < h; y += tile) g.blit(x, y, 0, tile, tile, sprite);
        // Resets the shader color so later GUI drawing is not tinted.
        g.setColor(1, 1, 1, 1);
        // Dark gradients over the top and bottom thirds.
        final int edge = h / 3;
        // Colors are ARGB: the same dark brown fades from alpha 0x90 at the screen edge to 0
        // toward the middle.
        g.fillGradient(0, 0, w, edge, 0x90140C04, 0x00140C04);
        g.fillGradient(0, h - edge, w, h, 0x00140C04, 0x90140C04);
        RenderSystem.disableBlend();

    }

    /**
     * A sand puff and thrown grains where the spear strikes.
     */
    static void spearStruck(final SandSpear s) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        final Vec3 at = s.position();
        // A block-particle puff plus 24 grains thrown outward and upward that live 1.4 seconds.
        SandVoxels.puff(level, at, 18, Blocks.SAND.defaultBlockState());
        final float half = 0.029296875F;
        for (int i = 0; i < 24; i++) {
            final double vx = (SandVoxels.RANDOM.nextDouble() - 0.5) * 1.6;
            final double vz = (SandVoxels.RANDOM.nextDouble() - 0.5) * 1.6;
            SandVoxels.freeGrain(at.x + vx * 0.06, at.y + (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.15, at.z + vz * 0.06, vx, 0.4 + SandVoxels.RANDOM.nextDouble(), vz, half, VoxelCarver.sandGrain(i, i * 5, i * 3, 1), 1.4);
        }
        level.playLocalSound(at.x, at.y, at.z, SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 1.0f, 0.7f, false);
    }

    /**
     * Whether {@code e} is a sand-kit stand-in dummy.
     */
    static boolean isMorph(final Entity e) {
        return e != null && !STAND_INS.isEmpty() && STAND_INS.containsKey(e);
    }

    /** The returning spear breaks into a line of grains that flow home to entity {@code p.b()}. */
    private static void spearHome(final ClientLevel level, final SandKitPacket p) {
        // The spear may already be gone on the client; its scale then defaults to 1.
        final Entity spear = level.getEntity(p.id());
        final Vec3 at = new Vec3(p.x(), p.y(), p.z());
        // Yaw rides in `value` and pitch in `a` as hundredths of a degree, so `a` = -4500 means
        // -45 degrees.
        final float yaw = p.value(), pitch = p.a() / 100f;
        final double scale = spear instanceof SandSpear s ? s.scale() : 1.0;
        final Vec3 along = Vec3.directionFromRotation(pitch, yaw);
        final float half = (float) (0.029296875 * scale);
        // Grain count to span 1.75 blocks at the spear's scale; at scale 1 this rounds to 30.
        final int n = (int) Math.round(1.75 / (half * 2.0F));
        for (int i = 0; i < n; i++) {
            // Grains are laid along the spear's direction, centered on the packet position.
            final Vec3 w = at.subtract(along.scale((i - n * 0.5) * half * 2));
            final int rgb = VoxelCarver.sandGrain(i, i * 3, i * 5, 1);
            // Each grain gets a small random kick upward before `flowHome` carries it to entity
            // `p.b()`.
            SandVoxels.flowHome(p.b(), w.x, w.y, w.z, (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.6, 0.6 + SandVoxels.RANDOM.nextDouble() * 0.6, (SandVoxels.RANDOM.nextDouble() - 0.5) * 0.6, half, rgb);
        }
        SandVoxels.puff(level, at, 6, Blocks.SAND.defaultBlockState());
    }

    /**
     * Applies one sand-kit message by kind; unknown kinds are ignored. The entity may be unloaded,
     * in which case map updates still happen but entity effects are skipped.
     */
    static void onPacket(final SandKitPacket p) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return;
        }
        final Entity e = level.getEntity(p.id());
        switch (p.kind()) {
            // Morph set or cleared.
            case 3 -> {
                // Empty or unparsable text yields null, which clears the morph.
                final var type = p.text().isEmpty() ? null : ResourceLocation.tryParse(p.text());
                if (type == null) {
                    SandKit.CLIENT_MORPH.remove(p.id());
                    SandKit.CLIENT_MORPH_SIZE.remove(p.id());
                } else {
                    SandKit.CLIENT_MORPH.put(p.id(), type);
                    // The target's size rides along; a zero height clears it.
                    if (p.y() > 0) {
                        // Layout is width, height, depth and scale, with scale defaulting to 1
                        // when not positive; `drawStandIn` reads the scale at index 3.
                        SandKit.CLIENT_MORPH_SIZE.put(p.id(), new float[]{p.x(), p.y(), p.z(), p.value() > 0 ? p.value() : 1f});
                    } else {
                        SandKit.CLIENT_MORPH_SIZE.remove(p.id());
                    }
                }
                // Any current dummy is retired into `LEAVING`, even when switching straight to
                // another morph. The old model then plays out, and the next `standIn` call builds
                // a fresh dummy.
                final LivingEntity was = DUMMIES.remove(p.id());
                final boolean loose = e != null && MaterialForms.dispersed(e);
                if (was != null) {
                    LEAVING.put(p.id(), new Leaving(was, RenderState.now(), loose));
                    // Back to the body: sand skin until the leave animation is over.
                    if (type == null && !loose) {
                        SandVoxels.sandSkin(p.id(), RenderState.now() + SandKitClient.LEAVE_SAND + SandKitClient.LEAVE_GATHER);
                    }
                }
                if (e instanceof Player pl) {
                    // Recomputes the player's dimensions, which depend on the morph size just
                    // stored.
                    pl.refreshDimensions();
                    if (type != null && !loose) {
                        final LivingEntity in = standIn(pl);
                        if (in != null) {
                            pose(in, pl);
                            gather(level, pl, in);
                        }
                    }
                    level.playLocalSound(pl.getX(), pl.getY(), pl.getZ(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.8f, 0.8f, false);
                }
            }
            // Block form on or off.
            case 7 -> {
                // Any nonzero `a` turns block form on.
                if (p.a() != 0) {
                    SandKit.CLIENT_BLOCK.add(p.id());
                } else {
                    SandKit.CLIENT_BLOCK.remove(p.id());
                }
                if (e instanceof LivingEntity l) {
                    l.refreshDimensions();
                    // The entity's size changes, so a reshape spray covers the switch.
                    reshape(level, l);
                }
            }
            // Sand puff at the entity.
            case 1 -> {
                if (e != null) {
                    SandVoxels.puff(level, e.position().add(0, e.getBbHeight() * 0.6, 0), 6, Blocks.SAND.defaultBlockState());
                }
            }
            // Spear returning home.
            case 5 -> {
                spearHome(level, p);
            }
            // Stores the servant's random and the arrival time; `sandDeathOf` consumes it within
            // `DEATH_WAIT` seconds.
            case 8 -> SAND_DEATHS.put(p.id(), new double[]{p.b(), RenderState.now()});
            // Sand mark lasting p.a() ticks.
            case 9 -> MARKS.put(p.id(), new double[]{p.b(), RenderState.now() + p.a() / 20.0});
            default -> {
            }
        }
    }

    /**
     * A sand-form shape change: grains spray around the entity and flow home to it.
     */
    private static void reshape(final ClientLevel level, final LivingEntity e) {
        final float half = 0.029296875F;
        // Minimum sizes keep the spray visible around very small entities.
        final double w = Math.max(0.4, e.getBbWidth());
        final double h = Math.max(0.5, e.getBbHeight());
        for (int i = 0; i < SandKitClient.RESHAPE_GRAINS; i++) {
            // Spawn points fill a box 1.4 times the width and the full height. Each grain is flung
            // outward at three times its offset and upward, then flows home to the entity.
            final double x = e.getX() + (SandVoxels.RANDOM.nextDouble() - 0.5) * w * 1.4;
            final double y = e.getY() + SandVoxels.RANDOM.nextDouble() * h;
            final double z = e.getZ() + (SandVoxels.RANDOM.nextDouble() - 0.5) * w * 1.4;
            SandVoxels.flowHome(e.getId(), x, y, z, (x - e.getX()) * 3.0, 1.0 + SandVoxels.RANDOM.nextDouble() * 1.5, (z - e.getZ()) * 3.0, half, VoxelCarver.sandGrain(i, i * 3, i * 7, 0));
        }
        SandVoxels.puff(level, e.position().add(0, h * 0.5, 0), 14, Blocks.SAND.defaultBlockState());
        level.playLocalSound(e.getX(), e.getY(), e.getZ(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.8f, 0.8f, false);
    }

    private static void preRender(final RenderLivingEvent.Pre e) {
        if (e.getEntity() instanceof final Player p) {
            // Block form: a sand block in place of the body.
            if (SandKit.isBlock(p)) {
                e.setCanceled(true);
                e.getPoseStack().pushPose();
                // The single-block renderer draws from the block's corner, so shifting by half a
                // block centers the sand on the entity's feet.
                e.getPoseStack().translate(-0.5, 0.0, -0.5);
                Minecraft.getInstance().getBlockRenderer().renderSingleBlock(Blocks.SAND.defaultBlockState(), e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), OverlayTexture.NO_OVERLAY);
                e.getPoseStack().popPose();
                return;
            }
            final double now = RenderState.now();
            // Leave phases use `LEAVE_SAND` 0.25 and `LEAVE_GATHER` 0.35. At t = 0.1 the old model
            // holds; at t = 0.3 the crumble fires once and the player stays hidden; after t = 0.6
            // the entry is removed and normal drawing resumes.
            if (!LEAVING.isEmpty()) {
                final Leaving l = LEAVING.get(p.getId());
                if (l != null) {
                    final double t = now - l.at;
                    if (t < SandKitClient.LEAVE_SAND) {
                        // The morph-back: the old model holds briefly in the player's pose.
                        e.setCanceled(true);
                        pose(l.body, p);
                        drawStandIn(l.body, p, e.getPartialTick(), e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), 0);
                        return;
                    }
                    if (!l.burst) {
                        l.burst = true;
                        final ClientLevel lv = Minecraft.getInstance().level;
                        if (lv != null) {
                            crumbleAway(lv, l.body, p, l.loose);
                        }
                    }
                    // A dispersed player is done once the crumble starts.
                    if (l.loose) {
                        LEAVING.remove(p.getId());
                        return;
                    }
                    // Hide the player while the grains gather back, unless a new morph is already showing.
                    if (t > SandKitClient.LEAVE_SAND + SandKitClient.LEAVE_GATHER || SandKit.CLIENT_MORPH.containsKey(p.getId())) {
                        LEAVING.remove(p.getId());
                    } else {
                        e.setCanceled(true);
                        return;
                    }
                }
            }
            // May create the dummy on the spot if the morph was set without one.
            final LivingEntity standIn = standIn(p);
            if (standIn != null) {
                e.setCanceled(true);
                // A negative step hides the player entirely while the grains are still gathering.
                final int step = revealStep(standIn, now);
                if (step < 0) {
                    return; // Still gathering.
                }
                pose(standIn, p);
                drawStandIn(standIn, p, e.getPartialTick(), e.getPoseStack(), e.getMultiBufferSource(), e.getPackedLight(), step);
            }
            return;
        }
    }

    /**
     * Reveal step for a stand-in: -1 while grains gather, then stepping through the fade.
     */
    static int revealStep(final LivingEntity standIn, final double now) {
        final Double born = STAND_INS.get(standIn);
        final double t = born == null ? 99 : now - born;
        if (t < SandKitClient.MORPH_GATHER) {
            return -1;
        }
        // The fade clock starts after `MORPH_GATHER` plus `MORPH_SAND`, 1.0 second in total. At t
        // = 0.6 the value passed is -0.4, and the rules turn it into one of ten steps over
        // `MORPH_FADE`.
        return SandKitRules.revealStep(t - SandKitClient.MORPH_GATHER - SandKitClient.MORPH_SAND, MORPH_FADE, 10);
    }

    /**
     * Renders the stand-in scaled from the player's drawn size to the morph's size, at the given reveal step.
     */
    private static void drawStandIn(final LivingEntity d, final Player p, final float partial, final PoseStack ps, final MultiBufferSource buffers, final int light, final int step) {
        ps.pushPose();
        // The player's current drawn scale, which the pose stack already carries.
        final float own = SizeClient.drawn(p, partial);
        final float[] copied = SandKit.CLIENT_MORPH_SIZE.isEmpty() ? null : SandKit.CLIENT_MORPH_SIZE.get(p.getId());
        final float want = copied != null && copied[3] > 0 ? copied[3] : 1f;
        // Rescales by the morph's scale over the drawn scale, so a morph at scale 1 on a half-size
        // player draws at 2x. The guard on `own` avoids dividing by a near-zero scale.
        if (Math.abs(want - own) > 0.0001f && own > 0.0001f) {
            final float s = want / own;
            ps.scale(s, s, s);
        }
        // `morphReveal` is shared static state read while the dummy renders. The finally block
        // restores it, even on exceptions, so entities drawn afterward are unaffected.
        StatueTextures.morphReveal = step;
        try {
            @SuppressWarnings("unchecked") final EntityRenderer<LivingEntity> r = (EntityRenderer<LivingEntity>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(d);
            // The dummy is rendered with the player's interpolated yaw, not its own.
            r.render(d, Mth.lerp(partial, p.yRotO, p.getYRot()), partial, ps, buffers, light);
        } finally {
            StatueTextures.morphReveal = 10;
            ps.popPose();
        }
    }

    /**
     * Fallback burst: grains scatter off the body's box, then flow home to the player.
     */
    private static void burst(@Nullable final ClientLevel level, final LivingEntity body, final Player p) {
        if (level == null) {
            return;
        }
        final float half = 0.029296875F;
        // Size comes from the old body, but the box is centered on the player.
        final double w = Math.max(0.4, body.getBbWidth());
        final double h = Math.max(0.5, body.getBbHeight());
        for (int i = 0; i < SandKitClient.RESHAPE_GRAINS; i++) {
            final double x = p.getX() + (SandVoxels.RANDOM.nextDouble() - 0.5) * w;
            final double y = p.getY() + SandVoxels.RANDOM.nextDouble() * h;
            final double z = p.getZ() + (SandVoxels.RANDOM.nextDouble() - 0.5) * w;
            // Outward flick, then the flow home to the player.
            SandVoxels.flowHome(p.getId(), x, y, z, (x - p.getX()) * 4.0, 0.6 + SandVoxels.RANDOM.nextDouble(), (z - p.getZ()) * 4.0, half, VoxelCarver.sandGrain(i, i * 3, i * 7, 0));
        }
        level.playLocalSound(p.getX(), p.getY(), p.getZ(), SoundEvents.SAND_BREAK, SoundSource.PLAYERS, 0.8f, 0.9f, false);
    }

    /**
     * The player's stand-in dummy of the morph's entity type, made on first use.
     */
    @Nullable
    private static LivingEntity standIn(final Player p) {
        final ResourceLocation id = SandKit.CLIENT_MORPH.isEmpty() ? null : SandKit.CLIENT_MORPH.get(p.getId());
        if (id == null) {
            return null;
        }
        final LivingEntity d = DUMMIES.get(p.getId());
        // A cached dummy is reused only in the player's current level; otherwise a new one is made
        // and replaces it.
        if (d != null && d.level() == p.level()) {
            return d;
        }
        final EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.get(id);
        final Entity made = type == null ? null : type.create(p.level());
        if (made instanceof final LivingEntity l) {
            // The dummy is kept inert: no gravity and, for mobs, no AI, because `pose` drives all
            // of its movement.
            l.setNoGravity(true);
            if (l instanceof Mob m) {
                m.setNoAi(true);
            }
            DUMMIES.put(p.getId(), l);
            STAND_INS.put(l, RenderState.now());
            return l;
        }
        return null;
    }

    /**
     * Mirrors the player's position, rotation and animation state onto their stand-in.
     */
    private static void pose(final LivingEntity d, final Player p) {
        // Copies both current and previous values, so the renderer's interpolation between them
        // matches the player frame for frame.
        d.setPos(p.getX(), p.getY(), p.getZ());
        d.xo = p.xo;
        d.yo = p.yo;
        d.zo = p.zo;
        d.xOld = p.xOld;
        d.yOld = p.yOld;
        d.zOld = p.zOld;
        d.yBodyRot = p.yBodyRot;
        d.yBodyRotO = p.yBodyRotO;
        d.yHeadRot = p.yHeadRot;
        d.yHeadRotO = p.yHeadRotO;
        d.setYRot(p.getYRot());
        d.yRotO = p.yRotO;
        d.setXRot(p.getXRot());
        d.xRotO = p.xRotO;
        d.setOnGround(p.onGround());
        d.setShiftKeyDown(p.isShiftKeyDown());
        d.setSprinting(p.isSprinting());
        d.attackAnim = p.attackAnim;
        d.oAttackAnim = p.oAttackAnim;
        d.swinging = p.swinging;
        d.swingTime = p.swingTime;
        d.hurtTime = p.hurtTime;
        // Death time is forced to 0 so the dummy never draws in a dying pose.
        d.deathTime = 0;
        // Only crouching carries over; any other pose stands. A mob stand-in looks aggressive while the player swings.
        d.setPose(p.getPose() == Pose.CROUCHING ? Pose.CROUCHING : Pose.STANDING);
        d.swingingArm = p.swingingArm;
        if (d instanceof Mob m) {
            m.setAggressive(p.swinging || p.attackAnim > 0.0F);
        }
    }

    /**
     * Ticks stand-ins so limb animation runs, handles the dispersed fly gesture, expires marks and stirs burrows.
     */
    private static void tick() {
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) {
            return;
        }
        if (!DUMMIES.isEmpty()) {
            for (final Iterator<Map.Entry<Integer, LivingEntity>> it = DUMMIES.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry<Integer, LivingEntity> en = it.next();
                // Drops dummies whose player is unloaded or no longer morphed; retired dummies
                // live on in `LEAVING` instead.
                if (!(level.getEntity(en.getKey()) instanceof final Player p) || !SandKit.CLIENT_MORPH.containsKey(en.getKey())) {
                    it.remove();
                    continue;
                }
                final LivingEntity d = en.getValue();
                // Horizontal distance moved this tick drives the walk animation at four times that
                // speed, capped at 1; 0.1 blocks gives 0.4.
                final float moved = (float) Mth.length(p.getX() - p.xo, 0, p.getZ() - p.zo);
                d.walkAnimation.update(Math.min(moved * 4f, 1f), 0.4f);
                // Advances the dummy's tick count, since the dummy itself is never ticked.
                d.tickCount++;
                try {
                    // Any error from the platform's living-tick hook is ignored, so one bad dummy
                    // cannot stop the rest of the tick.
                    Platform.services().postLivingTick(d);
                } catch (final RuntimeException | LinkageError e) { // best-effort tick
                }
            }
        }
        // Dispersed players start flying by holding jump in the air.
        final LocalPlayer me = mc.player;
        // All conditions must hold each tick: dispersed, allowed to fly, not already flying, no
        // screen open, and jump held.
        if (me != null && MaterialForms.dispersed(me) && me.getAbilities().mayfly && !me.getAbilities().flying && mc.screen == null && mc.options.keyJump.isDown()) {
            // The counter keeps climbing while grounded, so flight starts on the first airborne
            // tick once jump has been held for `FLY_AFTER_TICKS` ticks.
            if (++jumpHeld >= SandKitClient.FLY_AFTER_TICKS && !me.onGround()) {
                me.getAbilities().flying = true;
                // Notifies the game that the player's abilities changed after setting the flying
                // flag.
                me.onUpdateAbilities();
                jumpHeld = 0;
            }
        } else {
            jumpHeld = 0;
        }
        // Drop marks two seconds after they end.
        if (!MARKS.isEmpty()) {
            final double t = RenderState.now();
            // Frees marks more than two seconds past their gone-at time; `sandMarkNear` already
            // ignores expired ones.
            MARKS.values().removeIf(m -> m[1] < t - 2.0);
        }
        // Gib crumbling advances every client tick from here.
        piecesToSand(RenderState.now());
        // Players in a burrow stir the sand at its surface: sparse when idle, denser when moving.
        for (final Player p : level.players()) {
            if (SandPass.inBurrow(p)) {
                SandKitClient.stir(level, p);
            }
        }
    }

    /**
     * Throws grains and block dust from the top of the burrow column above a player, if open air is above it.
     */
    private static void stir(final ClientLevel level, final Player p) {
        // Find the surface: the burrow block at or above the bearer, walking up the column.
        BlockPos top = p.blockPosition();
        // When the feet block is not a burrow block, the search starts one block higher.
        if (!level.getBlockState(top).is(SandPass.BURROW)) {
            top = top.above();
        }
        int up = 0;
        // Climbs while the next block up is still burrow, at most `STIR_DEPTH` steps.
        while (up < SandKitClient.STIR_DEPTH && level.getBlockState(top.above()).is(SandPass.BURROW)) {
            top = top.above();
            up++;
        }
        final BlockState state = level.getBlockState(top);
        // Stops unless the column top is a burrow block with an empty collision shape directly
        // above it.
        if (!state.is(SandPass.BURROW) || !level.getBlockState(top.above()).getCollisionShape(level, top.above()).isEmpty()) {
            return;
        }
        final double moved = Math.sqrt((p.getX() - p.xo) * (p.getX() - p.xo) + (p.getZ() - p.zo) * (p.getZ() - p.zo));
        final boolean moving = moved > 0.01;
        // A moving player throws 6 grains per tick; an idle one throws 2 on a one-in-three chance,
        // otherwise none.
        final int grains = moving ? 6 : level.random.nextInt(3) == 0 ? 2 : 0;
        final double y = top.getY() + 1.0;
        // Grains take the burrow block's map color as their base shade.
        final int base = state.getMapColor(level, top).col;
        final BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, state);
        final float half = 0.029296875F;
        for (int i = 0; i < grains; i++) {
            final double ang = level.random.nextDouble() * Math.PI * 2;
            // The square root spreads points evenly over a disc of radius 0.7 instead of bunching
            // them at the center.
            final double r = Math.sqrt(level.random.nextDouble()) * 0.7;
            final double x = p.getX() + Math.cos(ang) * r;
            final double z = p.getZ() + Math.sin(ang) * r;
            final double vx = Math.cos(ang) * (0.4 + level.random.nextDouble() * 0.8);
            final double vz = Math.sin(ang) * (0.4 + level.random.nextDouble() * 0.8);
            // Each grain is shaded between 0.85 and 1.10 of the base color.
            final int rgb = SandKitClient.shade(base, 0.85f + level.random.nextFloat() * 0.25f);
            SandVoxels.freeGrain(x, y + half, z, vx, 1.0 + level.random.nextDouble() * 1.6, vz, half, rgb, 1.1);
            // Block dust alongside each grain.
            level.addParticle(dust, x, y + 0.05, z, vx * 0.1, 0.12 + level.random.nextDouble() * 0.12, vz * 0.1);
        }
        // A quiet step sound on every seventh tick while moving.
        if (moving && p.tickCount % 7 == 0) {
            level.playLocalSound(p.getX(), y, p.getZ(), SoundEvents.SAND_STEP, SoundSource.PLAYERS, 0.35f, 0.7f + level.random.nextFloat() * 0.2f, false);
        }
    }

    /**
     * Scales each channel and clamps it at 255, so 200 times 1.1 gives 220.
     */
    private static int shade(final int rgb, final float f) {
        final int r = Math.min(255, (int) ((rgb >> 16 & 0xff) * f));
        final int g = Math.min(255, (int) ((rgb >> 8 & 0xff) * f));
        final int b = Math.min(255, (int) ((rgb & 0xff) * f));
        return r << 16 | g << 8 | b;
    }

    /**
     * Draws the sand spear as a shaft of grain cubes, tapered toward the nose.
     */
    public static final class SpearRenderer extends EntityRenderer<SandSpear> {

        public SpearRenderer(final EntityRendererProvider.Context ctx) {
            super(ctx);
        }

        @Override
        public void render(final SandSpear spear, final float yaw, final float partial, final PoseStack ps, final MultiBufferSource buffers, final int light) {
            ps.pushPose();
            // The -90 degree yaw turn points the entity's facing along +x; pitch then tilts about
            // z.
            ps.mulPose(Axis.YP.rotationDegrees(Mth.lerp(partial, spear.yRotO, spear.getYRot()) - 90));
            ps.mulPose(Axis.ZP.rotationDegrees(Mth.lerp(partial, spear.xRotO, spear.getXRot())));
            final VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(WHITE));
            // Grain half size, scaled with the spear.
            final float h = (float) (0.029296875 * spear.scale());
            final int owner = spear.getOwner() == null ? -1 : spear.getOwner().getId();
            // Nose toward +x (the entity's facing).
            final int n = (int) Math.round(1.75 * spear.scale() / (h * 2.0F));
            final Matrix4f pose = ps.last().pose();
            final Matrix3f normal = ps.last().normal();
            for (int i = 0; i < n; i++) {
                // Slices run from -0.75n to +0.25n grain widths along x. With n = 30, slice 0 sits
                // at -22.5 widths and slice 29 at +6.5.
                final float x = (i - n * 0.75f) * h * 2;
                // Taper: the distance from the nose (n - i) sets the slice's width.
                final int head = n - i;
                // Half width by distance from the nose: 1 gives 0, 2-3 give 1, 4-6 give 2, 7-8
                // give 1, and 9 or more give 0. The result is a thin shaft that swells into a head
                // before the point.
                final int width = head <= 1 ? 0 : head <= 3 ? 1 : head <= 6 ? 2 : head <= 8 ? 1 : 0;
                for (int w = -width; w <= width; w++) {
                    for (int v = -width; v <= width; v++) {
                        // Diamond cross-section trims the box corners, then each grain gets its own color.
                        if (Math.abs(w) + Math.abs(v) <= width) {
                            final int rgb = VoxelCarver.sandGrain(i, w + 3, v + 3, 1);
                            cube(vc, pose, normal, x, w * h * 2, v * h * 2, h, rgb, light);
                        }
                    }
                }
            }
            ps.popPose();
            super.render(spear, yaw, partial, ps, buffers, light);
        }

        /**
         * Emits the six faces of one axis-aligned grain cube of half size h centered at (x, y, z),
         * all in one color.
         */
        private static void cube(final VertexConsumer vc, final Matrix4f pose, final Matrix3f normal, final float x, final float y, final float z, final float h, final int rgb, final int light) {
            final int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
            final float[][] n = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
            for (final float[] f : n) {
                // A face quad per normal.
                final float ux = f[0] != 0 ? 0 : 1, uy = f[0] != 0 ? 1 : 0, uz = 0; // u tangent
                final float vx = 0, vz = f[2] != 0 ? 0 : 1;
                float vy = f[1] != 0 ? 0 : f[0] != 0 ? 0 : 1;
                if (f[2] != 0) vy = 1;
                final float cx = x + f[0] * h, cy = y + f[1] * h, cz = z + f[2] * h;
                final float[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
                for (final float[] c : corners) {
                    // Every vertex samples the texture's center, so the white texture lets the
                    // vertex color show as the grain's shade.
                    Vx.of(vc).vertex(pose, cx + (ux * c[0] + vx * c[1]) * h, cy + (uy * c[0] + vy * c[1]) * h, cz + (uz * c[0] + vz * c[1]) * h).color(r, g, b, 255).uv(0.5f, 0.5f).overlayCoords(OverlayTexture.NO_OVERLAY).uv2(light).normal(normal, f[0], f[1], f[2]).endVertex();
                }
            }
        }

        @Override
        public ResourceLocation getTextureLocation(final SandSpear spear) {
            // Returns the same plain texture the render pass binds.
            return WHITE;
        }
    }
}
