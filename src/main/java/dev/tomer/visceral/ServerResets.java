/*
 * Empties named static caches when the server stops. Each cache is declared as a Reset made by
 * statics, which passes a holder and its field names to StaticCaches.clear and keeps the Runnable
 * it returns, labelled with the holder's short name. STOPPED lists these in the order they are
 * emptied. all walks that list and hands each Runnable, with a message naming the holder, to
 * LogOnce.guard; onStopped is the stop-time entry that calls all. KEPT records, by holder path
 * under the base package and field name, the static caches left alone across a stop, each with its
 * reason (per item, per entity type, per class, registered once at start). Map.ofEntries throws
 * IllegalArgumentException on a duplicate key, so adding a KEPT entry whose key already exists
 * makes this class fail to initialise.
 */
package dev.tomer.visceral;

import dev.tomer.visceral.block.PumpkinCarving;
import dev.tomer.visceral.blood.BloodClear;
import dev.tomer.visceral.blood.BloodEvents;
import dev.tomer.visceral.blood.BloodPools;
import dev.tomer.visceral.blood.BloodWater;
import dev.tomer.visceral.blood.DropFlight;
import dev.tomer.visceral.blood.FallingBlood;
import dev.tomer.visceral.blood.SkinBlood;
import dev.tomer.visceral.blood.SwingBlood;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.CarnivoreHunger;
import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Fireworks;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.HardFeel;
import dev.tomer.visceral.chem.HardForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.Mimic;
import dev.tomer.visceral.chem.PermaMend;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.chem.Reanimated;
import dev.tomer.visceral.chem.RubberBones;
import dev.tomer.visceral.chem.SandDeaths;
import dev.tomer.visceral.chem.SandForm;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.chem.SerumUpkeep;
import dev.tomer.visceral.chem.SyringeSwitch;
import dev.tomer.visceral.chem.Transformations;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.Bandages;
import dev.tomer.visceral.combat.BodyStatus;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.EvenBlows;
import dev.tomer.visceral.combat.HardRicochet;
import dev.tomer.visceral.combat.MobHealing;
import dev.tomer.visceral.combat.Pinata;
import dev.tomer.visceral.combat.PlayerHealing;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.armour.ArmourCoverage;
import dev.tomer.visceral.combat.armour.ArmourDebug;
import dev.tomer.visceral.combat.armour.Shields;
import dev.tomer.visceral.compat.JCraftHits;
import dev.tomer.visceral.compat.KickCompat;
import dev.tomer.visceral.compat.LsoCompat;
import dev.tomer.visceral.compat.Prosthetics;
import dev.tomer.visceral.compat.TaczHits;
import dev.tomer.visceral.compat.create.MachineBlood;
import dev.tomer.visceral.compat.epicfight.EfPartReach;
import dev.tomer.visceral.hero.HeroBeam;
import dev.tomer.visceral.hero.HeroBlast;
import dev.tomer.visceral.hero.HeroBowling;
import dev.tomer.visceral.hero.HeroBreak;
import dev.tomer.visceral.hero.HeroEnding;
import dev.tomer.visceral.hero.HeroGrip;
import dev.tomer.visceral.hero.HeroScorch;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.ArrowPulls;
import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.BluntCarry;
import dev.tomer.visceral.hit.BodyImpacts;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.CutThrough;
import dev.tomer.visceral.hit.DownClock;
import dev.tomer.visceral.hit.DownedFalls;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.FallImpacts;
import dev.tomer.visceral.hit.FireAsh;
import dev.tomer.visceral.hit.FishFlops;
import dev.tomer.visceral.hit.FlingRagdolls;
import dev.tomer.visceral.hit.GoLimp;
import dev.tomer.visceral.hit.GrabPush;
import dev.tomer.visceral.hit.HeadCuts;
import dev.tomer.visceral.hit.HeavyLandings;
import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.OwnCorpses;
import dev.tomer.visceral.hit.PartHits;
import dev.tomer.visceral.hit.Revival;
import dev.tomer.visceral.hit.ServerHitEvents;
import dev.tomer.visceral.hit.ShotPush;
import dev.tomer.visceral.hit.SlimeBurst;
import dev.tomer.visceral.hit.StandBlows;
import dev.tomer.visceral.hit.Stoning;
import dev.tomer.visceral.hit.StrongHits;
import dev.tomer.visceral.hit.TridentSticks;
import dev.tomer.visceral.hit.VanillaArc;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.item.BandageItem;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.loot.Loot;
import dev.tomer.visceral.loot.MobLoot;
import dev.tomer.visceral.net.BloodGunPacket;
import dev.tomer.visceral.net.NetGuard;
import dev.tomer.visceral.net.RagdollImpactPacket;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;
import dev.tomer.visceral.size.BodyCrash;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.Crush;
import dev.tomer.visceral.size.GiantBlasts;
import dev.tomer.visceral.size.GiantStand;
import dev.tomer.visceral.size.PartStrikes;
import dev.tomer.visceral.size.SizeTerrain;
import dev.tomer.visceral.size.SizeTopple;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.sync.PlayerBlood;
import dev.tomer.visceral.sync.SharedBodies;
import dev.tomer.visceral.tether.BodyTether;
import dev.tomer.visceral.tie.Ties;

import java.util.List;
import java.util.Map;

/**
 * What a stopping server empties, by holder and field name.
 */
public final class ServerResets {

    /**
     * No instances are made. Every member is static and is reached through onStopped, all or the
     * two lists directly.
     */
    private ServerResets() {}

    /**
     * One entry of STOPPED. owner is only a label, used in the message that all builds. method
     * names the kind of reset, and every entry built in this class says statics. run is the
     * Runnable that does the emptying. The list may hold the same owner more than once, as it does
     * for SharedBodies and Armor, each with different fields. Each such entry is a separate Reset,
     * run at its own position. Being a record, it gets equals and hashCode over all three
     * components, but nothing here compares entries.
     */
    record Reset(String owner, String method, Runnable run) {}

    /**
     * Builds a reset for a holder this file can name as a class. The label comes from
     * Class.getSimpleName, so a nested holder shows only its own name, without the enclosing
     * class. StaticCaches.clear is called right here, not at stop time. For the entries in STOPPED
     * that happens while ServerResets itself is being initialised, so anything clear throws at
     * that point makes the whole class fail to initialise. Only running the returned Runnable is
     * left for the stop.
     */
    private static Reset statics(Class<?> owner, String... fields) {
        // The field names are varargs and go through unchanged, so an entry with one name and one
        // with fourteen take the same path. Their spelling must match the holder's field names
        // exactly, since only strings connect them.
        return new Reset(owner.getSimpleName(), "statics", StaticCaches.clear(owner, fields));
    }

    /**
     * Works like the class overload, but the holder is given as a fully qualified class name
     * string. This file then holds no compile-time reference to that class. Turning the name into
     * a class is left to StaticCaches.clear, and the label is cut out of the string here instead
     * of coming from a Class object.
     */
    private static Reset statics(String owner, String... fields) {
        // The label is the text after the last dot, so a name like a.b.Holder gives Holder. With
        // no dot, lastIndexOf returns -1, the start index becomes 0 and the whole string is kept.
        // A nested class written with a dollar sign keeps its outer part, as in Outer$Inner,
        // unlike the name getSimpleName would give.
        return new Reset(
                owner.substring(owner.lastIndexOf('.') + 1),
                "statics",
                StaticCaches.clear(owner, fields));
    }

    /**
     * The static caches emptied on every stop, in order, by {@link #all}.
     */
    static final List<Reset> STOPPED = List.of(
            statics(SerumUpkeep.class, "TURNING"),
            statics(PumpkinCarving.class, "LAST_STROKE"),
            statics(HardRicochet.class, "GLANCED"),
            statics(SharedBodies.class, "LOADS"),
            statics(BloodClear.class, "LAST"),
            statics(BloodPools.class, "POOLS"),
            statics(FireAsh.class, "BURNING", "LAST_BURN", "DECIDED"),
            statics(BloodEvents.class, "WOUNDED"),
            statics(BloodWater.class, "CLOUDS", "TOLD"),
            statics(DropFlight.class, "FLIGHTS", "COUNT", "LANDINGS"),
            statics(FallingBlood.class, "STATES"),
            statics(SkinBlood.class, "COATS", "DIRTY", "SENT", "BLED",
                    "LOADED", "SAME_BLOW", "TOLD"),
            statics(SwingBlood.class, "LAST", "WATCHED"),
            statics(Chemistry.class, "TASKS", "PAINLESS", "IMMORTAL",
                    "STIFF", "LAST", "DOSED_BY"),
            statics(Fireworks.class, "FLIGHTS"),
            statics(FlashFreeze.class, "LIVING", "CORPSES", "BROKE"),
            statics(HardFeel.class, "LAST"),
            statics(HardForm.class, "BODIES", "RAW", "GROUND"),
            statics(MaterialForms.class, "SERVER"),
            statics(PermaMend.class, "MENDS", "DIED"),
            statics(PermaWreck.class, "WRECKS", "BLOWS", "STUCK", "THROW_FOR_TESTS"),
            statics(RubberBones.class, "LIVING", "CORPSES", "BOUNCING"),
            statics(SandForm.class, "STATES", "SHAPES"),
            statics(CarnivoreBite.class, "JAWS", "SWALLOWED", "DEAD_ALLOWANCE",
                    "EATEN_ALIVE", "CALM", "STILL", "LEAN_TOLD", "LAST_OF"),
            statics(CarnivoreLean.class, "TARGET", "ON", "LEAN"),
            statics(Mimic.class, "KNOWS", "DEAD"),
            statics(PlayerHealing.class, "NATURAL"),
            statics(CarnivoreHunger.class, "SENT", "LOOT_START", "EATEN"),
            statics(SandPower.class, "POWERS", "BITTEN", "DEAD_BITTEN", "BITER"),
            statics(SandKit.class, "KITS", "PINNED"),
            statics(SandDeaths.class, "HITS"),
            statics(SyringeSwitch.class, "PENDING"),
            statics(Transformations.class, "CHANGES"),
            statics(Reanimated.class, "APPLIED"),
            statics(BodySize.class, "SERVER", "DEAD"),
            statics(SizeTerrain.class,
                    "KICKED", "LANDED", "SHOCKS", "QUIET", "HEAPS", "DIGS", "THROUGH"),
            statics(BodyCrash.class, "LIVING", "DEAD", "HURT"),
            statics(SizeTopple.class, "TOPPLES", "WAITING"),
            statics(PartStrikes.class, "SEEN"),
            statics(GiantStand.class, "SURFACES", "CONTACTS", "PLAYERS_ON",
                    "TEST_STANDERS", "DEAD", "WANTED", "RIDES"),
            statics(GiantBlasts.class, "AIMS", "LAST", "STRIKING",
                    "SEVERITY", "SPOTS"),
            statics(FallImpacts.class, "LAST", "REPORTED", "RAW"),
            statics(Crush.class, "CRUSHED", "TIERS", "STRESS"),
            statics(Armor.class, "RESULTS", "COVERED", "SPOTLESS", "ROUNDS",
                    "GLANCED", "ANSWERS"),
            statics(Bandages.class, "SERVER"),
            statics(BodyStatus.class, "STATUS"),
            statics(Combat.class, "STATES", "LOCATED", "FORCED", "ARMOUR_FORCE"),
            statics(EvenBlows.class, "RAISED"),
            statics(MobHealing.class, "LAST_HURT", "SEEN"),
            statics(Pinata.class, "GIBBED"),
            statics(RestlessUndead.class, "HEADLESS"),
            statics(WeaponBlood.class, "RAINED_ON"),
            statics(ArmourCoverage.class, "PENDING"),
            statics(ArmourDebug.class, "WATCHING"),
            statics(Shields.class, "PENDING"),
            statics(TaczHits.class, "STRUCK", "NOTED", "LANDED"),
            statics(EfPartReach.class, "CROSSED"),
            statics("dev.tomer.visceral.compat.create.live.CreateBodies",
                    "STRUCK", "GRINDING"),
            statics("dev.tomer.visceral.compat.create.live.CreateHits", "LAST"),
            statics("dev.tomer.visceral.compat.create.live.FanCurrents", "TICKED"),
            statics(MachineBlood.class, "STAINS", "CHANGED"),
            statics(HeroBeam.class, "CROSSED", "HALVED"),
            statics(HeroScorch.class, "TRAILS"),
            statics(HeroBlast.class, "STRUCK", "WAVES"),
            statics(HeroBowling.class, "SHOTS"),
            statics(HeroBreak.class, "JOBS", "SPENT"),
            statics(HeroEnding.class, "CRASH"),
            statics(HeroGrip.class, "GRIPS"),
            statics(HeroSerum.class, "SERVER"),
            statics(ArrowPulls.class, "STUCK", "GRIPS"),
            statics(BluntBlows.class, "CHARGES", "CURRENT", "PUSHES", "COMBO"),
            statics(BluntCarry.class, "CARRIES"),
            statics(BodyImpacts.class, "LIVING", "DEAD"),
            statics(Crippled.class, "SERVER"),
            statics(CutThrough.class, "WOUNDS"),
            statics(DownClock.class, "STATES"),
            statics(DownedFalls.class, "PEAK"),
            statics(Dying.class, "DYING", "CERTAIN", "FINAL"),
            statics("dev.tomer.visceral.hit.EpicFightBlade", "LAST", "LAST_HAND"),
            statics(FlingRagdolls.class, "STREAK", "LAST", "THREW"),
            statics(GoLimp.class, "LIMP"),
            statics(GrabPush.class, "LAST"),
            statics(HeadCuts.class, "WOUNDS"),
            statics(HeavyLandings.class, "CRUSHED", "MET"),
            statics(HitShapes.class, "LIVE", "LIVE_AT", "FLIGHTS", "PENDING", "POSED"),
            statics(Knockdowns.class, "SERVER", "FLUNG", "SETTLED", "PEAK", "REPORTED",
                    "FOLLOW", "FLOORED", "TETHER_START", "TETHERED", "CRAWL_FLIGHT",
                    "BLAST_HOLD", "GROGGY", "RISE", "DOWN_AT"),
            statics(LegCrawl.class, "SERVER"),
            statics(MobGrabs.class, "HELD", "LAST", "PLAYER_HOLDS", "PULLS", "FOLLOWS"),
            statics(OwnCorpses.class, "SERVER"),
            statics(PartHits.class, "LAST", "NONE_UNTIL", "CLOSE"),
            statics(Revival.class, "RUINED", "DEATHS", "SPLASHES", "PLAYER_BODIES"),
            statics(ServerHitEvents.class, "PENDING_HINTS", "LAST_SHOT", "BEFORE_ARMOUR"),
            statics(KickCompat.class, "STRUCK", "PENDING"),
            statics(ShotPush.class, "VOLLEYS", "BURSTS"),
            statics(FishFlops.class, "STATE"),
            statics(TridentSticks.class, "SHOWN"),
            statics(SlimeBurst.class, "BURSTING", "FLYING"),
            statics(Stoning.class, "STONED"),
            statics(StrongHits.class, "FLINCHING"),
            statics(VanillaArc.class, "LAST", "FRAMES"),
            statics(Wounded.class, "TALLY", "SERVER"),
            statics(BandageItem.class, "TARGETS"),
            statics(SyringeItem.class, "TARGETS"),
            statics(Butchery.class, "STARTS", "ROLLED", "MARRED", "HINTED", "LATER"),
            statics(Loot.class, "LATEST", "WORN"),
            statics(MobLoot.class, "GEAR", "OPEN", "RAISED", "GIVEN"),
            statics(BloodGunPacket.class, "FIRED"),
            statics(NetGuard.class, "BUCKETS"),
            statics(RagdollImpactPacket.class, "LAST", "LANDING", "FELL"),
            statics(Drowsy.class, "DARTED_BY", "TO_WAKE", "LYING", "KNOCKED"),
            statics(PlayerBlood.class, "SERVER", "HEARD"),
            statics(SharedBodies.class,
                    "BODIES", "LAST_IMPACT", "HITS", "RELAYS", "MACHINE_HITS"),
            statics(BodyTether.class, "DEATHS"),
            statics(Ties.class, "JOBS", "PRESSED", "HOLDERS", "TOLD_HOLDER"),
            statics(Armor.class, "OTHER_PLATES"),
            statics(JCraftHits.class, "TALLIES", "SEEN", "BODY_STRUCK"),
            statics(LsoCompat.class, "PENDING"),
            statics(Prosthetics.class, "SEEN", "FITTED"),
            statics(StandBlows.class, "PENDING")
    );

    /**
     * Static caches kept across a stop, keyed {@code Holder.Field}, each with the reason it may stay.
     */
    static final Map<String, String> KEPT = Map.ofEntries(
            Map.entry("LogOnce.SEEN", "log lines said once a game"),
            Map.entry("compat.JCraftHits.TEST_TYPES",
                    "GameTest stand-in damage types, registered by the tests"),
            Map.entry("compat.LsoCompat.PART_VALUES",
                    "LSO's body-part enum constants by name (the same in every save)"),
            Map.entry("hit.Calibre.TABLE",
                    "the built-in ammo ids' calibres, fixed (an immutable copy)"),
            Map.entry("adapt.Machines.CLASSES", "per entity class: is it a machine"),
            Map.entry("combat.Armor.WORN_BY_GAME", "per entity class: does it wear its own armour"),
            Map.entry("adapt.AdjustmentStore.LISTENERS", "listeners registered once at start"),
            Map.entry("api.grab.VisceralGrab.PROVIDERS",
                    "other mods' grab providers, registered once at start (api.grab)"),
            Map.entry("net.VisceralNetwork.PACKETS", "the packet classes registered once at start"),
            Map.entry("adapt.AutoDetect.WEAPONS", "per item"),
            Map.entry("adapt.AutoDetect.WEAPON_FACTS", "per item"),
            Map.entry("adapt.AutoDetect.CREATURES", "per entity type"),
            Map.entry("adapt.AutoDetect.SEEN", "per entity type"),
            Map.entry("adapt.AutoDetect.BLUNT", "per item (rebuilt when its setting changes)"),
            Map.entry("adapt.WeaponLook.READINGS", "per item"),
            Map.entry("adapt.WeaponLook.LOOKS", "per item"),
            Map.entry("adapt.WeaponTable.GLOBS", "patterns per text"),
            Map.entry("chem.ChemEffects.FORMS", "a registry"),
            Map.entry("chem.SandForm.FIELDS", "per class"),
            Map.entry("chem.SandPass.HOLED", "per block state"),
            Map.entry("combat.Armor.WHOLENESS", "per armour cells as written on the item (the same anywhere)"),
            Map.entry("combat.BodyPlans.SHAPED", "per entity type"),
            Map.entry("combat.BodyPlans.TEST_SHAPES", "GameTests: per entity type"),
            Map.entry("combat.EvenBlows.RECRUITS", "per class"),
            Map.entry("combat.WeaponBlood.TYPE_BLOOD", "per entity type"),
            Map.entry("combat.WeaponBlood.USED_ITEM", "per class"),
            Map.entry("combat.armour.ArmourCoverage.MASKS",
                    "per armour piece's model (the same in every save)"),
            Map.entry("combat.armour.Shields.SHAPES", "per shield item's model"),
            Map.entry("combat.armour.Shields.VANILLA", "the vanilla shield's shape"),
            Map.entry("combat.material.Materials.BUILTIN", "the built-in creature materials"),
            Map.entry("combat.material.Materials.BUILTIN_ASSIGNMENTS", "the built-in creature materials"),
            Map.entry("combat.material.Materials.FORMS", "the serum forms' materials"),
            Map.entry("compat.EmfCompat.HELD", "within one frame's drawing (this game's own)"),
            Map.entry("compat.citadel.CitadelCubes.CACHE", "per model (this game's own)"),
            Map.entry("compat.citadel.CitadelInfo.FAILED", "per class (this game's own)"),
            Map.entry("compat.citadel.CitadelInfo.OWNERS", "per model (this game's own)"),
            Map.entry("compat.epicfight.EfMaterialSkin.DRAWN",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.epicfight.EfMaterialSkin.ADDED", "per Epic Fight renderer"),
            Map.entry("compat.epicfight.EfPoseAdapter.RIGS", "per model"),
            Map.entry("compat.epicfight.EfPoseAdapter.MODEL_SPACE",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.epicfight.EfPoseAdapter.LAST_POSE",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.epicfight.EfPoseAdapter.LAID",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.epicfight.EfPoseAdapter.POSED",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.epicfight.EfSkinBlood.DRAWN",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.epicfight.EfSkinBlood.PICTURE",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.epicfight.EfSkinBlood.ADDED", "per Epic Fight renderer"),
            Map.entry("compat.epicfight.EfSkinBlood.ASKED",
                    "this game's own, by the very entity (weak: gone with it); Epic Fight only"),
            Map.entry("compat.geckolib.GeoHooks.KINDS", "per entity type"),
            Map.entry("compat.geckolib.GeoInfo.CACHE", "per model"),
            Map.entry("config.VisceralConfig.SHARED_BODY", "settings"),
            Map.entry("config.VisceralConfig.SERVER_LOOK", "settings"),
            Map.entry("config.VisceralConfig.FORCED", "settings a GameTest forces (tests only)"),
            Map.entry("hit.BluntBlows.PROFILES", "per item"),
            Map.entry("hit.EpicFightBlade.MISSES", "log lines said once a game"),
            Map.entry("hit.EpicFightBlade.FIELDS", "per class"),
            Map.entry("hit.HitShapes.TYPES",
                    "per entity type: its parts' boxes as players' games measured its model"),
            Map.entry("hit.HitShapes.TURNING", "per entity type"),
            Map.entry("hit.HitShapes.TRUSTED_TYPES", "per entity type"),
            Map.entry("hit.OwnCorpses.FOUND", "per entity type"),
            Map.entry("hit.ShapeEstimates.TURNING", "per entity type: a vanilla model's layout, worked out once"),
            Map.entry("hit.PartHits.WITH_PARTS", "per entity type"),
            Map.entry("hit.PartHits.REACH", "per entity type"),
            Map.entry("item.SyringeItem.MADE", "per recipe manager (weak)"),
            Map.entry("item.VisceralItems.FILLED", "a registry"),
            Map.entry("item.VisceralItems.VIALS", "a registry"),
            Map.entry("sound.VisceralSounds.BY_NAME", "a registry"),
            Map.entry("sync.SharedBodies.MODDED_FOR_TESTS", "GameTests: stand-in players with the mod")
    );

    /** Empties every declared cache when the server stops. */
    public static void onStopped(ServerStoppedEvent event) {
        // Does not read the event. It always runs the full STOPPED list through all, and KEPT
        // plays no part, so a cache is emptied at stop only if it has an entry in STOPPED.
        all();
    }

    /**
     * Runs each reset in order, each wrapped by {@link LogOnce#guard}.
     */
    public static void all() {
        // Goes through STOPPED in the order written, since List.of keeps insertion order. The two
        // Armor entries, for example, run at their own separate positions, the second near the
        // end, not back to back. Because STOPPED is built once, the same Runnables are reused if
        // the server stops more than once in one process.
        for (Reset r : STOPPED) {
            // Here r.run() is the record's accessor: it returns the stored Runnable without
            // calling it, and LogOnce.guard receives that Runnable with the message. For the
            // BloodPools entry the message reads "emptying BloodPools as the server stopped". The
            // owner label is the only part that varies, so the two SharedBodies entries, or the
            // two Armor entries, give identical text even though they empty different fields.
            LogOnce.guard("emptying " + r.owner() + " as the server stopped", r.run());
        }
    }
}
