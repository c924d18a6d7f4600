/*
 * Keeps the client's live slime sacs and routes every event that reaches them. Stage-0 brood
 * packets that arrive before a sac exists are parked in WORD by entity id; begin() later builds
 * the sac from that packet, and tick() expires parked packets, tests projectiles, and ticks each
 * sac, dropping any that returns false or throws. Melee attacks, locally tracked projectiles and
 * server shot paths each find where a ray enters a sac with SlimeSac.enter and pass a HitInfo to
 * struck. All state is static and is emptied together by clear().
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.client.gore.BloodQuality;
import dev.tomer.visceral.compat.TaczCalibre;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.SlimeSplit;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.net.ShotPathPacket;
import dev.tomer.visceral.net.SlimeBroodPacket;
import dev.tomer.visceral.platform.Reach;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * Client-side slime sacs: the live sacs, the brood packets that start and drive them, and the
 * melee hits and projectiles that strike them.
 */
final class SlimeSacs {

    /** How long a brood packet waits for its sac to begin before it is dropped. */
    private static final double FORGET_SECONDS = 5.0;

    /** Live sacs allowed before new ones get the coarsest resolution. */
    private static final int FULL_DETAIL = 6;

    /** A brood packet waiting for its sac to begin, and when it arrived. */
    private record Word(SlimeBroodPacket packet, double at) {
    }

    /**
     * One waiting packet per entity id; a newer stage-0 packet for the same entity replaces the
     * older one.
     */
    private static final Map<Integer, Word> WORD = new HashMap<>();
    /**
     * Searched linearly by find; its size also caps the detail budget in resolution.
     */
    private static final List<SlimeSac> SACS = new ArrayList<>();

    private SlimeSacs() {
    }

    /**
     * Detail level for a slime's sac: 1 when blood quality is low, the sac budget is full, or the
     * slime is beyond twice the LOD distance; otherwise 2 for small slimes and 3 with details on.
     */
    static int resolution(Slime slime) {
        // Once six sacs are live, every further sac gets resolution 1.
        if (BloodQuality.drops() < 0.5 || SACS.size() >= FULL_DETAIL) {
            return 1;
        }
        double lod = VisceralConfig.CLIENT.lodDistance.get() * 2.0;
        // Squared distances are compared, e.g. a LOD distance of 32 gives a limit of 64 blocks,
        // checked as 4096.
        if (slime.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z) > lod * lod) {
            return 1;
        }
        return slime.getSize() <= 2 ? 2 : (BloodQuality.details() ? 3 : 2);
    }

    /** Tile step for a resolution; one coarser when extras are off. */
    static int tile(int resolution) {
        // Resolution 1 always gives step 2; resolution 3 gives 3 with extras on and 4 with extras
        // off.
        return resolution == 1 ? 2 : resolution + (BloodQuality.extras() ? 0 : 1);
    }

    /** How many pieces a slime of this size splits into; at most 4 without details. */
    static int pieces(int size) {
        // A size-3 slime gives 7 pieces with details on and 4 without; a size-1 slime gives 5, or
        // 4.
        int max = size <= 2 ? 5 : (size <= 4 ? 7 : 8);
        return BloodQuality.details() ? max : Math.min(4, max);
    }

    @Nullable
    private static SlimeSac find(int slimeId) {
        for (SlimeSac s : SACS) {
            if (s.entity.getId() == slimeId) {
                return s;
            }
        }
        return null;
    }

    /**
     * Stage 0 syncs a live sac or queues the packet until the sac begins; 1 tears the sac;
     * 2 cuts it; 3 is forwarded to {@link SlimeBursts}.
     */
    static void onPacket(SlimeBroodPacket p) {
        double now = RenderState.now();
        SlimeSac sac = find(p.entityId());
        switch (p.stage()) {
            case 0 -> {
                // A live sac is synced at once; without one the packet waits in WORD for begin.
                if (sac != null) {
                    sac.sync(p.left(), p.freed(), now);
                } else {
                    WORD.put(p.entityId(), new Word(p, now));
                }
            }
            case 1 -> {
                // Tears and cuts for an entity with no live sac are dropped; only stage 0 is kept
                // for later.
                if (sac != null) {
                    sac.tear(now, true);
                }
            }
            case 2 -> {
                // A cut without a sac is dropped.
                if (sac != null) {
                    sac.cut(p.freed(), p.dx(), p.dy(), p.dz(), now);
                }
            }
            case 3 -> SlimeBursts.onPacket(p);
            default -> {
            }
        }
    }

    /**
     * @return what the entity's sac took from the bite, or 0 if it has no sac
     */
    static double bite(LivingEntity prey, JawMath.Jaw jaw, double now) {
        // Skips the lookup when no sac exists.
        if (SACS.isEmpty()) {
            return 0.0;
        }
        SlimeSac sac = find(prey.getId());
        return sac == null ? 0.0 : sac.bite(jaw, now);
    }

    /** Bites every sac except those whose entity ids are in {@code except}; returns the total taken. */
    static double biteAll(JawMath.Jaw jaw, Set<Integer> except, double now) {
        double took = 0;
        // Iterates over a copy so a change to SACS during a bite cannot break the loop.
        for (SlimeSac s : new ArrayList<>(SACS)) {
            if (!except.contains(s.entity.getId())) {
                took += s.bite(jaw, now);
            }
        }
        return took;
    }

    /** Removes and disposes the entity's sac and forgets its waiting packet. */
    @Nullable
    static SlimeSac take(int slimeId) {
        // The waiting packet is removed first so the sac cannot be started again from it; removing
        // a null sac leaves SACS unchanged.
        WORD.remove(slimeId);
        SlimeSac sac = find(slimeId);
        SACS.remove(sac);
        if (sac != null) {
            sac.dispose();
        }
        return sac;
    }

    /**
     * Starts a sac from the entity's waiting packet, if one arrived within the last
     * {@link #FORGET_SECONDS}. The time left is reduced by the packet's age, and a sac already
     * near its end tears at once.
     */
    static boolean begin(LivingEntity prey, @Nullable Vector3d twitch, double now) {
        Word word = WORD.remove(prey.getId());
        // The packet is taken out of WORD even when it is too old or the sac cannot be built, so
        // each packet starts at most one sac.
        if (word == null || now - word.at > FORGET_SECONDS) {
            return false;
        }
        double age = now - word.at;
        SlimeBroodPacket p = word.packet;
        SlimeSac sac = SlimeSac.of(prey, p.seed(), twitch, now);
        if (sac == null) {
            return false;
        }
        // left is reduced at 20 per second of packet age and never below 0, e.g. a packet 1.5 s
        // old with left 100 syncs with 70.
        sac.sync(Math.max(0, p.left() - (int) (age * 20)), p.freed(), now);
        SACS.add(sac);
        // The tear test reads left as the packet carried it.
        if (p.left() <= 14) {
            sac.tear(now, false);
        }
        return true;
    }

    /** Builds a sac seeded from the entity's UUID and tears it immediately. */
    static boolean comeApart(LivingEntity prey, @Nullable Vector3d twitch, double now) {
        // No packet is needed here: the seed comes from the entity's UUID and the sac tears
        // straight away.
        SlimeSac sac = SlimeSac.of(prey, SlimeSplit.seed(prey.getUUID()), twitch, now);
        if (sac == null) {
            return false;
        }
        SACS.add(sac);
        sac.tear(now, false);
        return true;
    }

    // --- client loop ---------------------------------------------------------

    static void tick(double now) {
        WORD.values().removeIf(w -> now - w.at > FORGET_SECONDS);
        // Projectile tests run before the sac ticks and are guarded the same way, so a failure
        // there does not stop the ticks.
        Safe.run("slime sac shots", () -> shots(now));
        Iterator<SlimeSac> it = SACS.iterator();
        while (it.hasNext()) {
            SlimeSac s = it.next();
            // A one-slot array lets the lambda report its result; it starts false, so a tick that
            // throws leaves it false and the sac is removed.
            boolean[] keep = {false};
            // A failing sac is dropped instead of breaking the others' tick.
            Safe.run("slime sac", () -> keep[0] = s.tick(now));
            if (!keep[0]) {
                // The sac is disposed before the iterator removes it, which is the only removal
                // that is valid while iterating.
                s.dispose();
                it.remove();
            }
        }
    }

    static void render(PoseStack poseStack, MultiBufferSource buffers, float partial, double now) {
        if (SACS.isEmpty()) {
            return;
        }
        // Unlike resolution, this uses the LOD distance without doubling it.
        double lod = VisceralConfig.CLIENT.lodDistance.get();
        for (SlimeSac s : SACS) {
            // The entity box is grown by 0.5 on each side before the frustum test; with no frustum
            // every sac is drawn.
            AABB box = s.entity.getBoundingBox().inflate(0.5);
            if (RenderState.frustum != null && !RenderState.frustum.isVisible(box)) {
                continue;
            }
            boolean near = s.entity.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z) <= lod * lod;
            // near tells the sac whether the camera is within the LOD distance.
            PoseStacks.run("slime sac draw", poseStack, () -> s.render(poseStack, buffers, partial, now, near));
        }
    }

    // --- players attacking prey in the sac ----------------------------------

    /**
     * A local melee hit on an entity with a sac: strikes the sac where the look ray enters it
     * within reach + 1, or at the target's centre if the ray misses.
     */
    static void attacked(Player me, Entity target) {
        if (SACS.isEmpty()) {
            return;
        }
        SlimeSac sac = find(target.getId());
        if (sac == null) {
            return;
        }
        Vec3 eye = me.getEyePosition();
        Vec3 look = me.getViewVector(1f);
        Vector3d origin = new Vector3d(eye.x, eye.y, eye.z);
        Vector3d dir = new Vector3d(look.x, look.y, look.z).normalize();
        // enter returns the distance along dir to where the ray enters the sac, or a negative
        // value on a miss; the reach gets one extra block.
        double t = sac.enter(origin, dir, Reach.entity(me) + 1.0);
        Vec3 at = t >= 0 ? eye.add(look.scale(t)) : target.getBoundingBox().getCenter();
        float damage = (float) me.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The swing direction keeps 40% of the vertical look and is lifted by 0.1, e.g. a level
        // look (1, 0, 0) becomes about (0.995, 0.0995, 0).
        HitInfo hit = new HitInfo(at,
                new Vec3(look.x, look.y * 0.4 + 0.1, look.z).normalize(),
                eye, HitKind.MELEE, PartHint.NONE, damage, 0, 0, WeaponType.of(me));
        sac.struck(hit, RagdollManager.deltaV(hit), RenderState.now());
    }

    // --- shots through the jell ---------------------------------------------

    /** Each projectile's last seen position and the sacs it has already struck, so a projectile
     *  strikes each sac once. Weak keys: the projectile's lifetime decides. */
    private static final Map<Entity, Vec3> LAST_POS = EntityMaps.weakIdentity();
    private static final Map<Entity, Set<SlimeSac>> SHOT = EntityMaps.weakIdentity();

    /**
     * Tests every moving projectile's path since last tick against every sac; the first entry not
     * blocked by a block strikes that sac.
     */
    private static void shots(double now) {
        ClientLevel level = Minecraft.getInstance().level;
        // With no sacs or no level, tracking is dropped, so a projectile seen again later starts
        // from its previous-tick position.
        if (SACS.isEmpty() || level == null) {
            LAST_POS.clear();
            SHOT.clear();
            return;
        }
        for (Entity e : level.entitiesForRendering()) {
            if (!(e instanceof Projectile) || StuckProjectiles.isHidden(e)) {
                continue;
            }
            Vec3 here = e.position();
            // The position is stored before the speed check, so slow projectiles still have a
            // fresh start point.
            Vec3 prev = LAST_POS.put(e, here);
            // Slow or resting projectiles are ignored.
            Vec3 motion = e.getDeltaMovement();
            // 0.04 squared is 0.2 blocks per tick, 4 blocks per second.
            if (motion.lengthSqr() < 0.04) {
                continue;
            }
            if (prev == null) {
                // A first sighting uses the entity's previous-tick position as the start of its
                // path.
                prev = new Vec3(e.xo, e.yo, e.zo);
            }
            Vec3 seg = here.subtract(prev);
            double len = seg.length();
            // Paths shorter than 0.0001 or longer than 200 blocks are skipped.
            if (len < 0.0001 || len > 200) {
                continue;
            }
            Vector3d origin = new Vector3d(prev.x, prev.y, prev.z);
            Vector3d dir = new Vector3d(seg.x / len, seg.y / len, seg.z / len);
            // Speed is in blocks per second, the per-tick motion times 20; an arrow with base
            // damage 2 moving 3 blocks per tick deals 6.
            float speed = (float) (motion.length() * 20);
            // Arrows scale their base damage by speed; anything else is fast (8) or slow (0.5).
            float damage = e instanceof AbstractArrow arrow
                    ? (float) (arrow.getBaseDamage() * motion.length())
                    : speed > 90 ? 8.0f : 0.5f;
            for (SlimeSac sac : new ArrayList<>(SACS)) {
                // Identity sets are used because sacs are compared as instances.
                Set<SlimeSac> done = SHOT.computeIfAbsent(e, k -> Collections.newSetFromMap(new IdentityHashMap<>()));
                if (done.contains(sac)) {
                    continue;
                }
                double t = sac.enter(origin, dir, len);
                if (t < 0.0) {
                    continue;
                }
                // t is a distance along the unit direction, so t/len is the fraction of the
                // segment where the path enters the sac.
                Vec3 in = prev.add(seg.scale(t / len));
                // A block collider between the start and the entry point shields the sac; fluids
                // are ignored.
                BlockHitResult wall = level.clip(new ClipContext(prev, in, ClipContext.Block.COLLIDER,
                        ClipContext.Fluid.NONE, e));
                if (wall.getType() != HitResult.Type.MISS) {
                    continue;
                }
                // A sac is only marked once it is actually struck, so one shielded this tick can
                // still be struck on a later tick.
                done.add(sac);
                HitInfo hit = new HitInfo(in, new Vec3(dir.x, dir.y, dir.z), prev,
                        HitKind.PROJECTILE, PartHint.NONE, damage, 0.0f, speed).withCalibre(TaczCalibre.of(e));
                sac.struck(hit, RagdollManager.deltaV(hit), now);
            }
        }
    }

    /** A shot path from the server: strikes every sac the path enters within its length plus {@code pad}. */
    static void onShotPath(ShotPathPacket p, double pad) {
        if (SACS.isEmpty()) {
            return;
        }
        Vec3 seg = p.to().subtract(p.from());
        double len = seg.length();
        if (len < 0.0001 || len > 200) {
            return;
        }
        Vector3d origin = new Vector3d(p.from().x, p.from().y, p.from().z);
        Vector3d dir = new Vector3d(seg.x / len, seg.y / len, seg.z / len);
        // Unlike local projectiles, a server path has no block test and no once-per-sac record,
        // and may reach pad past its end.
        for (SlimeSac sac : new ArrayList<>(SACS)) {
            double t = sac.enter(origin, dir, len + pad);
            if (t < 0.0) {
                continue;
            }
            // The hit point is origin plus t times the unit direction.
            Vector3d at = new Vector3d(origin).fma(t, dir);
            HitInfo hit = new HitInfo(new Vec3(at.x, at.y, at.z), new Vec3(dir.x, dir.y, dir.z), p.from(),
                    HitKind.PROJECTILE, PartHint.NONE, p.damage(), 0.0f, p.speed()).withCalibre(p.calibre());
            sac.struck(hit, RagdollManager.deltaV(hit), RenderState.now());
        }
    }

    static void clear() {
        // Sacs are disposed here before being dropped.
        WORD.clear();
        for (SlimeSac s : SACS) {
            s.dispose();
        }
        SACS.clear();
        LAST_POS.clear();
        SHOT.clear();
    }
}
