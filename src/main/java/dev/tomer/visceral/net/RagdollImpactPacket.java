/*
 * Turns a client's report that a ragdoll hit something into damage on the server, after checking
 * that the sender may report on the body and working out the amount from the speed itself. handle
 * looks up the entity in the queued work and calls land, which runs an ordered chain of checks and
 * hand-offs to other systems before hurting the target. Three static collections tie the pieces
 * together: LAST throttles each entity's landings, LANDING marks players in the middle of a
 * landing so that onDamage can cap their damage, and FELL records recent real falls, filled in by
 * onFall. NetGuard's server-stop handler calls clear to empty them.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.RubberBones;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.hero.HeroBowling;
import dev.tomer.visceral.hit.DownedFalls;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.hit.FallImpacts;
import dev.tomer.visceral.hit.FallWeight;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.SlimeBurst;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingFallEvent;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.size.BodyCrash;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;

/**
 * client → server: a ragdolled body hit something at {@code speed} with {@code region}. The
 * server checks that the sender may report on the body and works out the damage from the speed
 * itself.
 */
public record RagdollImpactPacket(int entityId, int region, float speed) {

    /** At or below this speed, a landing is free. */
    public static final float HARMLESS = 6.0f;
    /** The most damage speed alone can deal. */
    public static final float MAX_DAMAGE = 12.0f;

    /** Game time of the last accepted landing per entity id. */
    private static final Map<Long, Long> LAST = new ConcurrentHashMap<>();

    /** Players being hurt by a landing right now; their damage is capped so it cannot kill. */
    private static final Set<LivingEntity> LANDING =
        Collections.newSetFromMap(Collections.synchronizedMap(EntityKeys.weakMap()));

    /** Game time of each player's last fall further than {@link #SAFE_FALL}. */
    private static final Map<LivingEntity, Long> FELL =
        Collections.synchronizedMap(EntityKeys.weakMap());

    /** A fall further than this, or one within {@link #FALL_GAP} ticks, already covers a landing. */
    static final float SAFE_FALL = 3.0f;
    static final int FALL_GAP = 10;

    public static void encode(RagdollImpactPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeByte(p.region);
        buf.writeFloat(p.speed);
    }

    public static RagdollImpactPacket decode(FriendlyByteBuf buf) {
        return new RagdollImpactPacket(buf.readVarInt(), buf.readByte(), buf.readFloat());
    }

    /** Speed to damage. */
    public static float damageAt(float speed) {
        // Non-finite speeds give zero, so a NaN or infinite speed from a client never reaches pow.
        if (!Float.isFinite(speed) || speed <= HARMLESS) return 0;
        double over = Math.min(speed, 30f) - HARMLESS;
        // Example: speed 10 gives over = 4 and 0.45 * 4^1.6, about 4.1 damage. The 12 cap is
        // reached from a speed of about 13.8, so the clamp at 30 only bounds the input to pow.
        return (float) Math.min(MAX_DAMAGE, 0.45 * Math.pow(over, 1.6));
    }

    /** Whether a sender may report a landing for this target: itself, a player it owns when PvP
     * allows hurting them, or a body it owns or is grabbing. */
    public static boolean mayReport(ServerPlayer sender, LivingEntity target) {
        if (target == sender) return true;
        if (target instanceof Player victim) {
            // Another player counts only if the sender owns their body and PvP, canHarmPlayer and
            // the victim's game mode all allow hurting them.
            return SharedBodies.owns(sender, victim) && sender.getServer() != null
                && sender.getServer().isPvpAllowed() && sender.canHarmPlayer(victim)
                && !victim.isCreative() && !victim.isSpectator();
        }
        // The nearest-modded lookup is passed to MobGrabs as a supplier and is not evaluated here.
        return SharedBodies.owns(sender, target)
            || MobGrabs.reportsFor(sender, target,
            () -> LiveShapePacket.nearestModded(sender, target));
    }

    public static void handle(RagdollImpactPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            land(sender, packet.entityId, packet.region, packet.speed);
        });
        ctx.get().setPacketHandled(true);
    }

    /** The same claim, by entity id. */
    public static boolean land(ServerPlayer sender, int entityId, int region, float speed) {
        Entity e = sender.level().getEntity(entityId);
        return e instanceof LivingEntity target && land(sender, target, region, speed);
    }

    public static boolean land(ServerPlayer sender, LivingEntity target, int region, float speed) {
        // Checks on the reported values, range, aliveness, downed state and permission all come
        // before NetGuard.allow, so a report that fails them spends no rate token.
        if (region < 0 || region >= BodyRegion.values().length) return false;
        if (!Float.isFinite(speed) || speed <= HARMLESS) return false;
        int entityId = target.getId();
        if (!target.isAlive() || sender.distanceToSqr(target) > 64 * 64.0) return false;
        if (!Knockdowns.isDowned(target)) return false;
        if (!mayReport(sender, target)) return false;
        if (HeroBowling.pathLeads(target)) return false;
        if (!NetGuard.allow(sender, NetGuard.Kind.RAGDOLL_IMPACT)) return false;
        boolean hero = HeroBowling.flying(target);
        // A target flying for HeroBowling takes no speed damage, and its landing goes on only if
        // it is a mob other than a slime.
        if (hero && (!(target instanceof Mob) || target instanceof Slime)) return false;
        // When FlashFreeze returns true it has dealt with the landing, and the report counts as
        // accepted.
        if (!hero && FlashFreeze.onLanding(target, speed)) return true;
        if (RubberBones.active(target)) return false;
        if (CarnivoreBite.mouthCalm(target)) return false;
        if (target instanceof Slime slime) {
            // Slimes leave here for SlimeBurst, so they skip the per-entity cooldown below.
            return SlimeBurst.onLanding(slime, speed);
        }
        long now = sender.level().getGameTime();
        FallImpacts.noteReported(target, BodyRegion.values()[region]);
        if (target instanceof ServerPlayer downed && DownedFalls.landNow(downed)) return true;
        // For server players, the larger of the vanilla fall distance and the fall tracked by
        // DownedFalls is used.
        float fell = target instanceof ServerPlayer sp
            ? Math.max(target.fallDistance, DownedFalls.fallSoFar(sp)) : target.fallDistance;
        // A player's real fall already pays for this landing.
        if (target instanceof Player && fallTakesIt(fell, sinceFall(target, now))) return false;
        long key = entityId;
        // Every report that gets this far prunes entries older than 200 ticks or stamped after
        // now, which keeps the map small.
        LAST.values().removeIf(t -> now - t > 200L || now < t);
        Long last = LAST.get(key);
        // A second landing for the same entity within 8 ticks is dropped; for example, of reports
        // at ticks 100 and 105 only the first counts.
        if (last != null && now - last < 8) return false;
        LAST.put(key, now);

        float amount = hero ? 0f : damageAt(speed);
        double came = 0;
        if (target instanceof Mob) {
            came = Knockdowns.fallen(target);
            // Mobs take the larger of the speed damage and a fall-weight figure built from how far
            // they fell, their size factor and their impact curve.
            amount = Math.max(amount, FallWeight.ragdollFall(
                came, MobGrabs.sizeFactor(target), FallImpacts.curve(target)));
        }
        if (amount < 0.5f) return false;
        // The amount is tested against 0.5 again after BodyCrash.owed, because that call may
        // change it.
        amount = BodyCrash.owed(target, amount, now);
        if (amount < 0.5f) return false;

        // The finally block removes the player even if hurtAt throws, so the cap that keeps the
        // hit from killing never stays on them.
        if (target instanceof Player) LANDING.add(target);
        try {
            Combat.hurtAt(target, BodyRegion.values()[region], target.damageSources().flyIntoWall(), amount);
        } finally {
            LANDING.remove(target);
        }
        if (!hero) {
            float dealt = amount;
            double struck = FallCrash.gameHeight(Math.min(speed, 40.0f));
            // The height worked out from speed, with speed capped at 40, counts only from 6 up,
            // and a mob's fallen distance is used instead when it is larger.
            double height = Math.max(came, struck >= 6.0 ? struck : 0);
            LogOnce.guard("a body's hard landing", () -> FallImpacts.landed(target,
                BodyRegion.values()[region],
                height, dealt,
                !target.isAlive() || target.isDeadOrDying()));
        }
        if (target instanceof Player p && p.isAlive() && BodyRegion.values()[region].isLeg()) {
            LegCrawl.landed(p, BodyRegion.values()[region], speed);
        }
        return true;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        if (target.level().isClientSide()) return;
        if (LANDING.contains(target)) {
            event.setAmount(nonLethal(target.getHealth(), event.getAmount()));
        }
    }

    static boolean fallTakesIt(float fallDistance, long sinceFall) {
        // True when the fall itself was longer than 3 blocks, or when a recorded real fall is 0 to
        // 10 ticks old.
        return fallDistance > SAFE_FALL || (sinceFall >= 0 && sinceFall <= FALL_GAP);
    }

    private static long sinceFall(LivingEntity target, long now) {
        Long at = FELL.get(target);
        if (at == null) return -1;
        // A missing record, or one stamped after now, gives -1, which fallTakesIt rejects.
        return now >= at ? now - at : -1;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onFall(LivingFallEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        // Only uncancelled player falls longer than SAFE_FALL are stamped, with the game time of
        // the fall.
        if (e instanceof Player && !event.isCanceled() && event.getDistance() > SAFE_FALL)
            FELL.put(e, e.level().getGameTime());
    }

    public static boolean testFellLately(LivingEntity e) {
        // Passing distance 0 leaves only the 0-10 tick timing test.
        return fallTakesIt(0, sinceFall(e, e.level().getGameTime()));
    }

    /** Caps damage so it leaves at least one health. */
    public static float nonLethal(float health, float amount) {
        // Example: health 5 and amount 8 give 4, while at health 0.5 the result stops at 0.
        return Math.max(0, Math.min(amount, health - 1));
    }

    public static void forgetLandingsForTests() {
        LAST.clear();
    }

    static void clear() {
        LAST.clear();
        LANDING.clear();
        FELL.clear();
    }
}
