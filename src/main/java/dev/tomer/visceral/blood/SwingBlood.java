/*
 * Makes blood on a held weapon fly off when its holder swings, all of it on the server. onSwing
 * either flings at once through swing or, for entities whose blade EfBladeTip animates, records
 * the swing in a per-entity Watch. tick then runs each server tick: ef flings one or two drops per
 * tick along the blade from a budget for each move, and swings still unread after VANILLA_GRACE
 * ticks go to swing. Both paths end in fling, which thins the stack's stain, writes it back, hands
 * the drops to SkinBlood by colour and sends them to nearby players.
 */
package dev.tomer.visceral.blood;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.WeaponBloodMath;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.EfBladeTip;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.net.SwingBloodPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.annotation.Nullable;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Blood on the weapon in hand flies off when it is swung.
 *
 * <p>A vanilla swing flings right away. An entity whose swing is animated by Epic Fight is watched instead:
 * its blade tip is read every tick and blood is flung along it; if no blade was read within
 * {@link #VANILLA_GRACE} ticks of a swing, the swing is handled like a vanilla one.
 */
public final class SwingBlood {
    /** Players within this distance of a fling receive it. */
    public static final double SEND_RANGE = 64.0;
    /** Minimum ticks between two vanilla swing flings of the same entity. */
    static final int EVERY = 3;

    /** Ticks an entity stays watched after it was last marked. */
    static final int WATCH_FOR = 200;

    /**
     * Game time of each entity's last vanilla-path fling, read by the rate limit in swing.
     */
    private static final Map<LivingEntity, Long> LAST = EntityKeys.weakMap();
    /**
     * Per-entity watch state, created or renewed by watched and pruned by tick.
     */
    private static final Map<LivingEntity, Watch> WATCHED = EntityKeys.weakMap();
    /** Visual-only randomness. */
    private static final Random RANDOM = new Random();
    /** Ticks a watched swing waits for a blade read before it is flung like a vanilla swing. */
    static final int VANILLA_GRACE = 3;

    /**
     * Running count of drops sent by fling.
     */
    public static int FLUNG;
    /** Drops sent by the last fling, where {@link #FLUNG} is the running total. */
    public static int LAST_FLUNG;

    /**
     * Per-entity state of an Epic Fight watch; tick drops the entry once the game time passes
     * until.
     */
    private static final class Watch {
        long until;
        @Nullable Object attack;   // the move being read, compared by identity
        int left;                  // how many drops the current move may still fling
        long swungAt = -1;         // game time of the last swing still waiting for a read, or -1
        InteractionHand hand = InteractionHand.MAIN_HAND;
        boolean readSince;         // saw the blade since that swing
    }

    private SwingBlood() {}

    /** Whether swing droplets are enabled. */
    public static boolean active() {
        return WeaponBlood.active() && VisceralConfig.setting(VisceralConfig.COMMON.swingDroplets);
    }

    /**
     * A swing with a stained weapon: flung right away, or, for an Epic Fight animated entity, left to the watch.
     */
    public static void onSwing(LivingEntity e, InteractionHand hand) {
        // Only the server side flings; client calls end here.
        if (!(e.level() instanceof ServerLevel level)) return;
        // An unstained weapon or disabled droplets skip the swing entirely, so such a swing
        // neither starts nor renews a watch.
        if (!WeaponBlood.marked(e.getItemInHand(hand)) || !active()) return;
        LogOnce.guard("blood flung off a swung blade", () -> {
            if (EfBladeTip.animates(e)) {
                // Fetching the watch also renews it for another WATCH_FOR ticks.
                Watch w = watched(e);
                if (w != null) {
                    w.swungAt = level.getGameTime();
                    w.hand = hand;
                    w.readSince = false;  // the next blade read decides whether this swing is handled by the watch
                }
            } else swing(level, e, hand);
        });
    }

    /** @return how many drops were flung. */
    static int swing(ServerLevel level, LivingEntity e, InteractionHand hand) {
        // Rate limit; a game time that went backwards does not suppress the fling.
        long now = level.getGameTime();
        Long last = LAST.get(e);
        // Example: with last 100, now 102 is within EVERY and returns 0, while now 103 flings; if
        // now is 90, now >= last fails and the fling goes ahead.
        if (last != null && now - last < EVERY && now >= last) return 0;

        ItemStack stack = e.getItemInHand(hand);
        List<WeaponBloodMath.Mark> marks = WeaponBlood.read(stack).marks();
        int n = SwingFling.count(marks, now, RANDOM);
        if (n <= 0) return 0;
        // The cooldown starts only when the marks yield drops, so an empty count does not block
        // the next swing.
        LAST.put(e, now);

        // Whether the swinging hand is on the entity's right side.
        boolean right = (hand == InteractionHand.MAIN_HAND) == (e.getMainArm() == HumanoidArm.RIGHT);
        // Scaled to the entity's height.
        double scale = e.getBbHeight() / 1.8;
        double yaw = e.getYHeadRot();
        double[] r = SwingFling.right(yaw);
        double side = right ? 1 : -1;
        // The start sits 0.32 × scale toward the swinging side along SwingFling.right(yaw), where
        // scale is height / 1.8, so a 0.9 tall entity halves the offset.
        double sx = e.getX() + r[0] * 0.32 * side * scale;
        double sy = e.getY() + e.getBbHeight() * 0.78;   // about shoulder height
        double sz = e.getZ() + r[2] * 0.32 * side * scale;
        // Example: a PIERCE weapon on a 1.8 tall entity reaches (0.6 + 1.2) × 1 = 1.8.
        double reach = (0.6 + bladeLength(stack)) * scale;
        List<SprayPlan.Drop> plan = SwingFling.vanilla(RANDOM.nextLong(), sx, sy, sz, yaw, e.getXRot(), right, reach, n);
        return fling(level, e, stack, plan, now);
    }

    /** Blade length by weapon type. */
    static double bladeLength(ItemStack stack) {
        return switch (WeaponType.of(stack)) {
            case CHOP, BLUNT -> 0.8;
            case PIERCE -> 1.2;
            default -> 0.95;
        };
    }

    /** Thins the stack's stain by the planned drops and flings those that took a mark, grouped by colour. */
    static int fling(ServerLevel level, LivingEntity e, ItemStack stack, List<SprayPlan.Drop> plan, long now) {
        WeaponBloodMath.Stain was = WeaponBlood.read(stack);
        WeaponBloodMath.Mark[] from = new WeaponBloodMath.Mark[plan.size()];
        // thinned fills from[i] with the mark drop i took, or leaves it null when it took none;
        // the remaining marks are written back, stamped with now, before anything is sent.
        List<WeaponBloodMath.Mark> left = SwingFling.thinned(was.marks(), plan.size(), now, from);
        WeaponBlood.write(stack, new WeaponBloodMath.Stain(now, left, was.body()));

        Map<Integer, List<SprayPlan.Drop>> byColour = new HashMap<>();
        List<SprayPlan.Drop> sent = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        for (int i = 0; i < plan.size(); i++) {
            // Drops that took no mark are neither passed on nor sent, and do not count in the
            // return value.
            if (from[i] == null) continue;
            // Only the low 24 bits are kept, so the top byte is dropped.
            int colour = from[i].colour & 0xFFFFFF;
            byColour.computeIfAbsent(colour, c -> new ArrayList<>()).add(plan.get(i));
            sent.add(plan.get(i));
            // colours stays index-aligned with sent, which tell relies on.
            colours.add(colour);
        }
        if (sent.isEmpty()) return 0;
        // The first sent drop's position is the origin for SkinBlood.fly and for the range check
        // in tell.
        Vec3 at = new Vec3(sent.get(0).x, sent.get(0).y, sent.get(0).z);
        for (var en : byColour.entrySet())
            SkinBlood.fly(level, e, at, SkinBlood.drops(en.getValue()), en.getKey());
        tell(level, e, sent, colours, at);
        FLUNG += sent.size();
        LAST_FLUNG = sent.size();
        return sent.size();
    }

    /** Sends up to 24 drops to the players within 64 blocks. */
    static void tell(ServerLevel level, LivingEntity by, List<SprayPlan.Drop> drops,
                     List<Integer> colours, Vec3 near) {
        // The packet carries at most 24 drops; the others go only to SkinBlood.fly.
        int n = Math.min(24, drops.size());
        double[] at = new double[n * 3];
        float[] velocity = new float[n * 3];
        float[] stains = new float[n];
        int[] cs = new int[n];
        byte[] ticks = new byte[n];
        for (int i = 0; i < n; i++) {
            SprayPlan.Drop d = drops.get(i);
            at[i * 3] = d.x; at[i * 3 + 1] = d.y; at[i * 3 + 2] = d.z;
            velocity[i * 3] = (float) d.vx; velocity[i * 3 + 1] = (float) d.vy; velocity[i * 3 + 2] = (float) d.vz;
            stains[i] = d.stain;
            cs[i] = colours.get(i);
            // Ticks are clamped to 0–40 to fit the byte array, so a spurt tick above 40 arrives as
            // 40.
            ticks[i] = (byte) Math.max(0, Math.min(40, d.tick));
        }
        SwingBloodPacket p = new SwingBloodPacket(by.getId(), at, velocity, stains, cs, ticks);
        for (ServerPlayer player : level.players())
            if (player.distanceToSqr(near) < SEND_RANGE * SEND_RANGE) VisceralNetwork.sendTo(player, p);
    }

    /** Watches this entity's blade for the next {@link #WATCH_FOR} ticks. */
    public static void watch(LivingEntity e) {
        // Called only for its side effect of creating or extending the watch; the result is
        // discarded.
        watched(e);
    }

    @Nullable
    private static Watch watched(LivingEntity e) {
        if (e.level() instanceof ServerLevel level) {
            // Each call pushes until to now + WATCH_FOR, so an entity that keeps swinging stays
            // watched.
            Watch w = WATCHED.computeIfAbsent(e, k -> new Watch());
            w.until = level.getGameTime() + WATCH_FOR;
            return w;
        }
        // Client-side entities get no watch.
        return null;
    }

    /**
     * Reads the watched Epic Fight blades and flings what drips off them; swings that saw no blade read
     * within {@link #VANILLA_GRACE} ticks are flung like vanilla swings.
     */
    public static void tick(MinecraftServer server) {
        // Skips the guard and the loop when nothing is watched.
        if (WATCHED.isEmpty()) return;
        LogOnce.guard("blood flung off an Epic Fight blade", () -> {
            for (var it = WATCHED.entrySet().iterator(); it.hasNext(); ) {
                var en = it.next();
                LivingEntity e = en.getKey();
                Watch w = en.getValue();
                // Entries whose entity is gone, dead or off a server level, whose watch has run
                // out, or whose feature is off are removed through the iterator, since removing
                // through the map while iterating would break the loop.
                if (e == null || e.isRemoved() || !e.isAlive()
                        || !(e.level() instanceof ServerLevel level) || level.getGameTime() > w.until
                        || !active()) { it.remove(); continue; }
                // ef runs before the grace check, so a blade read this tick sets readSince in
                // time.
                ef(level, e, w);
                // Example: for a swing at 100 this check first passes at 103 with VANILLA_GRACE 3.
                if (w.swungAt >= 0 && level.getGameTime() - w.swungAt >= VANILLA_GRACE) {
                    if (!w.readSince) swing(level, e, w.hand);  // no blade read since the swing: fling it as vanilla
                    w.swungAt = -1;
                }
            }
        });
    }

    private static void ef(ServerLevel level, LivingEntity e, Watch w) {
        // Only the main-hand item is read, whichever hand swung.
        ItemStack stack = e.getMainHandItem();
        // Clearing attack makes the next blade read count as a new move with a fresh budget.
        if (!WeaponBlood.marked(stack)) { w.attack = null; return; }
        EfBladeTip.Blade b = EfBladeTip.now(e);
        if (b == null) { w.attack = null; return; }
        w.readSince = true;
        long now = level.getGameTime();
        // A new move gets a fresh budget of drops.
        if (b.attack() != w.attack) { w.attack = b.attack(); w.left = SwingFling.count(WeaponBlood.read(stack).marks(), now, RANDOM); }
        if (w.left <= 0) return;

        // k is 2 with a chance of one in three and 1 otherwise, and never above the remaining
        // budget.
        int k = Math.min(w.left, 1 + (RANDOM.nextInt(3) == 0 ? 1 : 0)); //between 1-2 random drops
        List<SprayPlan.Drop> plan = SwingFling.alongTip(RANDOM.nextLong(),
                arr(b.base0()), arr(b.tip0()), arr(b.base1()), arr(b.tip1()), k);
        if (plan.isEmpty()) return;
        w.left -= fling(level, e, stack, plan, now); // only the drops actually sent count against the budget
    }

    private static double[] arr(Vec3 v) { return new double[]{v.x, v.y, v.z}; }

    /** Tests only: resets all state. */
    public static void clearForTests() {
        LAST.clear();
        WATCHED.clear();
        LAST_FLUNG = 0;
    }

    /** Tests only: flings a given plan off the entity's main-hand item. */
    public static int flingForTests(LivingEntity e, List<SprayPlan.Drop> plan) {
        // Returns 0 off a server level.
        return e.level() instanceof ServerLevel level
            ? fling(level, e, e.getMainHandItem(), plan, level.getGameTime()) : 0;
    }

    /** Tests only: seeds the swing randomness. */
    public static void seedForTests(long seed) {
        RANDOM.setSeed(seed);
    }
}
