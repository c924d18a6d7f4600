/*
 * Makes certain undead tougher and harder to finish. A deadly head hit on a zombie type caps the
 * damage and marks the mob headless. The flag is kept in a weak server-side set and in the mob's
 * persistent data; it is restored on join, carried across conversion and sent to tracking clients,
 * which keep their own weak map. Separate hooks add a transient speed bonus to crippled crawlers,
 * may spawn a crawling hand from a lost arm, and scale max health on zombie-like mobs through a
 * permanent modifier whose amount is kept in step with the config.
 */
package dev.tomer.visceral.combat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.chem.IronBody;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.dummy.CrawlingHand;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.loot.MobLoot;
import dev.tomer.visceral.net.HalloweenPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Entities;
import dev.tomer.visceral.platform.MobKinds;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingConversionEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.player.PlayerEvent;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;

/**
 * Zombies that don't stay down: a deadly head hit knocks the head off instead of killing, crippled crawlers move
 * faster, a lost arm may crawl off on its own, and zombie-like mobs get extra max health.
 * <p>
 * Headlessness only applies to zombies, husks, drowned and zombie villagers.
 */
public final class RestlessUndead {

    /**
     * Modifier ids for the crawl speed bonus and the extra toughness.
     */
    private static final UUID CRAWL_ID = UUID.fromString("6f1d8c64-3c1e-4a8e-9b7e-1f5e0d2a9a07"),
            TOUGH_ID = UUID.fromString("0c3b7a52-9d41-4e6f-8a15-3e7d2f96b1c4");

    /**
     * Chance that a severed arm spawns a crawling hand.
     */
    private static final float HAND_CHANCE = 0.25f;

    /**
     * Persistent-data key for the headless flag.
     */
    private static final String SAVED = "visceral_headless";

    /**
     * Server-side headless mobs; weak so unloaded mobs can be collected.
     */
    private static final Set<Mob> HEADLESS = Collections.synchronizedSet(Collections.newSetFromMap(EntityKeys.weakMap()));

    /**
     * Client-side copy of the headless flag, weak for the same reason.
     */
    private static final Map<Entity, Boolean> CLIENT = Collections.synchronizedMap(EntityKeys.weakMap());

    /**
     * Heads lost this session.
     */
    private static int headsLost;

    /**
     * Static-only holder; never instantiated.
     */
    private RestlessUndead() {
    }

    /**
     * Reads the restlessUndead mode each call, so a config change applies at once to every check
     * that uses it.
     */
    public static boolean on() {
        return Halloween.on(VisceralConfig.setting(VisceralConfig.COMMON.restlessUndead));
    }

    /**
     * The zombie kinds that can lose their heads and crawl faster.
     */
    public static boolean restless(Entity e) {
        // Exact type match; these are the only types that can become headless or get the crawl
        // bonus.
        EntityType<?> t = e.getType();
        return t == EntityType.ZOMBIE || t == EntityType.HUSK || t == EntityType.DROWNED || t == EntityType.ZOMBIE_VILLAGER;
    }

    /**
     * Zombies and zoglins, plus any other non-boss, non-skeleton, non-flying mob whose gore material is undead,
     * or flesh on an undead mob.
     */
    public static boolean zombieLike(Entity e) {
        // Non-mobs are never zombie-like.
        if (!(e instanceof Mob mob)) {
            return false;
        }
        // Checked before the exclusions below, so every Zombie subclass and zoglins pass without a
        // material lookup.
        if (e instanceof Zombie || e instanceof Zoglin) {
            return true;
        }
        // Skeletons, flying mobs and bosses are excluded whatever their material.
        if (e instanceof AbstractSkeleton || e instanceof FlyingMob || e.getType().is(Tags.EntityTypes.BOSSES)) {
            return false;
        }
        String material = Materials.of(e).id;
        // An "undead" material is enough on its own; "flesh" also needs MobKinds to call the mob
        // undead.
        return "undead".equals(material) || "flesh".equals(material) && MobKinds.undead(mob);
    }

    public static boolean isHeadless(Entity e) {
        // The client answers from the packet-fed map, the server from the weak set, so each side
        // answers only for its own copy of the entity.
        if (e.level().isClientSide()) {
            return CLIENT.containsKey(e);
        }
        return e instanceof Mob m && HEADLESS.contains(m);
    }

    /**
     * On a deadly head hit, takes the head off instead and caps the damage so the mob survives.
     *
     * @return true if the head came off
     */
    public static boolean spareHead(LivingEntity target, HitInfo hit, @Nullable BodyRegion region, LivingDamageEvent event) {
        // Gives up unless every gate passes: a head hit on a restless Mob that still has its head,
        // the feature on, not IronBody, limb loss enabled, and the hit not deflected.
        if (!(target instanceof Mob mob) || region != BodyRegion.HEAD || !restless(mob) || isHeadless(mob)
                || !on() || IronBody.is(mob) || !(boolean) VisceralConfig.setting(VisceralConfig.COMMON.limbLoss) || Combat.deflected(mob)) {
            return false;
        }
        // Deadly means the damage would finish the mob, or Combat calls it a brain hit or a broken
        // head.
        boolean deadly = event.getAmount() >= mob.getHealth() || Combat.brainHit(mob, hit, region) || Combat.headBroken(mob);
        if (!deadly) {
            return false;
        }
        // Keeps at least 40% of max health, and never less than 1. With max 20, health 15 and a
        // hit of 30, keep is 8 and the damage drops to 7. With health 5 it drops to 0.
        float keep = Math.max(1.0f, mob.getMaxHealth() * 0.4f);
        event.setAmount(Math.max(0f, Math.min(event.getAmount(), mob.getHealth() - keep)));
        loseHead(mob, true);
        return true;
    }

    /**
     * Marks the mob headless, drops what it wore on its head and tells tracking clients.
     */
    public static void loseHead(Mob mob, boolean now) {
        // Set.add returns false for a mob already in the set, so repeated calls drop nothing and
        // send nothing.
        if (!HEADLESS.add(mob)) {
            return;                            // already headless
        }
        // Written to persistent data so onJoin and onConvert can restore the flag after reloads
        // and conversions.
        mob.getPersistentData().putBoolean(SAVED, true);

        // whatever it wore on its head goes with it
        ItemStack worn = mob.getItemBySlot(EquipmentSlot.HEAD);
        if (!worn.isEmpty()) {
            // MobLoot decides whether the item drops; a copy is dropped at 90% of the mob's height
            // before the slot is cleared, so either way the head ends up empty.
            if (MobLoot.dropsWorn(mob, EquipmentSlot.HEAD, worn)) {
                Entities.drop(mob, worn.copy(), mob.getBbHeight() * 0.9f);
            }
            mob.setItemSlot(EquipmentSlot.HEAD, ItemStack.EMPTY);
        }

        // Only a head lost now counts; restored or converted flags leave the counter alone.
        if (now) {
            headsLost++;
        }
        // The now flag goes to clients, so they can tell a fresh loss from one that is only being
        // restored.
        VisceralNetwork.sendToTrackers(mob, HalloweenPacket.headless(mob.getId(), now));
    }

    public static int headsLost() {
        return headsLost;
    }

    /**
     * A headless mob stays headless when it converts.
     */
    @SubscribeEvent
    public static void onConvert(LivingConversionEvent.Post event) {
        // Server only; both the old and the new entity must be Mobs, and the new one a restless
        // type.
        if (event.getEntity().level().isClientSide() || !(event.getEntity() instanceof Mob old)
                || !(event.getOutcome() instanceof Mob mob) || !restless(mob)) {
            return;
        }
        // Checks the saved flag too, in case the old mob is not in the in-memory set.
        if (HEADLESS.contains(old) || old.getPersistentData().getBoolean(SAVED)) {
            // Passes false, so a conversion does not count as a lost head.
            loseHead(mob, false);
        }
    }

    /**
     * Restores the headless flag from saved data and applies the toughness modifier.
     */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Rebuilds the in-memory set from persistent data, since the weak set does not outlive the
        // entity object.
        if (!event.getLevel().isClientSide() && event.getEntity() instanceof Mob mob) {
            if (mob.getPersistentData().getBoolean(SAVED)) {
                HEADLESS.add(mob);
            }
            // Runs for every joining Mob; toughen filters out everything that is not zombie-like.
            toughen(mob);
        }
    }

    /**
     * Applies the configured zombie toughness as a max health modifier, keeping the mob's health fraction.
     */
    public static void toughen(Mob mob) {
        // Mobs without a max health attribute, or that are not zombie-like, are left alone.
        AttributeInstance health = mob.getAttribute(Attributes.MAX_HEALTH);
        if (health == null || !zombieLike(mob)) {
            return;
        }
        // The extra is toughness minus 1, so a toughness of 1.5 gives 0.5. Blacklisted mobs get 0,
        // which removes any modifier they already have.
        double extra = MobBlacklist.listed(mob) ? 0
                : (double) VisceralConfig.setting(VisceralConfig.COMMON.zombieToughness) - 1;
        AttributeModifier had = AttributeMods.get(health, TOUGH_ID);
        // Nothing to do when there is no modifier and none is needed, or the existing amount
        // already equals the configured one.
        if (had == null ? extra <= 0 : AttributeMods.amount(had) == extra) {
            return;                            // already at the right value
        }
        // keep the same fraction of health across the change
        float share = mob.getHealth() / mob.getMaxHealth();
        // Removed first so a changed amount replaces the old modifier instead of stacking with it.
        AttributeMods.removePermanent(health, TOUGH_ID);
        if (extra > 0) {
            health.addPermanentModifier(AttributeMods.make(TOUGH_ID, "Visceral zombie toughness",
                    extra, AttributeMods.MULTIPLY_TOTAL));
        }
        // Set after the modifier, so getMaxHealth returns the new maximum.
        mob.setHealth(share * mob.getMaxHealth());
    }

    /**
     * Tells players who start tracking a headless mob about it.
     */
    @SubscribeEvent
    public static void onStartTracking(PlayerEvent.StartTracking event) {
        // Players who start tracking a mob after it lost its head are told with now false, as a
        // state update only.
        if (event.getTarget() instanceof Mob mob && HEADLESS.contains(mob) && event.getEntity() instanceof ServerPlayer player) {
            VisceralNetwork.sendTo(player, HalloweenPacket.headless(mob.getId(), false));
        }
    }

    /**
     * Only the four restless types get the crawl-speed check; it runs on every call.
     */
    public static void aiTick(Mob mob) {
        if (restless(mob)) {
            crawlPace(mob);
        }
    }

    /**
     * Speeds up crippled, crawling mobs while the feature is on.
     */
    private static void crawlPace(Mob mob) {
        // Adds a 0.6 multiply-total modifier while the mob is alive, crippled and crawling and the
        // feature is on, and removes it once any of those stops.
        AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) {
            return;
        }
        boolean relentless = on() && mob.isAlive() && Crippled.isCrippled(mob) && Combat.isCrawling(mob);
        // Checking for the modifier first keeps it from being added twice or removed when it is
        // absent.
        boolean has = AttributeMods.get(speed, CRAWL_ID) != null;
        if (relentless && !has) {
            // Transient, so the bonus is not saved and is worked out again after a reload.
            speed.addTransientModifier(AttributeMods.make(CRAWL_ID, "Visceral restless crawl", 0.6, AttributeMods.MULTIPLY_TOTAL));
        } else if (!relentless && has) {
            AttributeMods.remove(speed, CRAWL_ID);
        }
    }

    /**
     * Sometimes spawns a crawling hand from a lost arm.
     *
     * @return true if a crawling hand was spawned
     */
    public static boolean armLost(Mob mob, BodyRegion arm) {
        // Only restless types while the feature is on.
        if (!restless(mob) || !on()) {
            return false;
        }
        // The negated >= works out to nextFloat() < 0.25, a one-in-four chance. Only LEFT_ARM is
        // passed as left; any other region counts as the right arm. The result is whatever
        // CrawlingHand.spawnFrom returns.
        return mob.level() instanceof ServerLevel level
                && !(mob.getRandom().nextFloat() >= HAND_CHANCE)
                && CrawlingHand.spawnFrom(level, mob, arm == BodyRegion.LEFT_ARM);
    }

    /**
     * Sets the client-side headless flag.
     */
    public static void setClientHeadless(Entity e, boolean headless) {
        // Presence in the map is the flag; false removes the entry rather than storing FALSE.
        if (headless) {
            CLIENT.put(e, Boolean.TRUE);
        } else {
            CLIENT.remove(e);
        }
    }

    /**
     * Empties the whole client map.
     */
    public static void clearClient() {
        CLIENT.clear();
    }
}
