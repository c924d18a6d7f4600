/*
 * Wires up the mod's common side. init registers entities, blocks, items, effects, sounds and
 * sleep data, hands many handler classes to VisceralEvents, and adds listeners for command
 * registration, server stop and player logout. setup is a separate entry that registers networking
 * and then compatibility hooks. id turns short paths into resource locations under MOD_ID;
 * VisceralAdvancements relies on it to find the mod's advancements. registerDevTools looks up
 * optional test handlers by name and tolerates their absence.
 */
package dev.tomer.visceral;

import com.mojang.logging.LogUtils;

import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.adapt.AutoDetect;
import dev.tomer.visceral.block.VisceralBlocks;
import dev.tomer.visceral.chem.CarnivoreBite;
import dev.tomer.visceral.chem.CarnivoreHunger;
import dev.tomer.visceral.chem.ChemEffects;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Fireworks;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.HardFeel;
import dev.tomer.visceral.chem.HardForm;
import dev.tomer.visceral.chem.IronBody;
import dev.tomer.visceral.chem.IronCarnivore;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.Mimic;
import dev.tomer.visceral.chem.PermaMend;
import dev.tomer.visceral.chem.PermaWreck;
import dev.tomer.visceral.chem.Quicksand;
import dev.tomer.visceral.chem.Reanimated;
import dev.tomer.visceral.chem.RemovedSerum;
import dev.tomer.visceral.chem.RubberBones;
import dev.tomer.visceral.chem.SandDeaths;
import dev.tomer.visceral.chem.SandFlight;
import dev.tomer.visceral.chem.SandForm;
import dev.tomer.visceral.chem.SandHammer;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.chem.SerumUpkeep;
import dev.tomer.visceral.chem.SyringeSwitch;
import dev.tomer.visceral.chem.Transformations;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.Bandages;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.EvenBlows;
import dev.tomer.visceral.combat.HardRicochet;
import dev.tomer.visceral.combat.LimbCommand;
import dev.tomer.visceral.combat.MobHealing;
import dev.tomer.visceral.combat.Pinata;
import dev.tomer.visceral.combat.PumpkinHeads;
import dev.tomer.visceral.combat.RestlessUndead;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.armour.ArmourDebug;
import dev.tomer.visceral.combat.armour.Shields;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.KickCompat;
import dev.tomer.visceral.dummy.VisceralEntities;
import dev.tomer.visceral.hero.HeroBowling;
import dev.tomer.visceral.hero.HeroBreak;
import dev.tomer.visceral.hero.HeroEnding;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.ArrowPulls;
import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.BluntCarry;
import dev.tomer.visceral.hit.BodyImpacts;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.FallImpacts;
import dev.tomer.visceral.hit.FireAsh;
import dev.tomer.visceral.hit.FishFlops;
import dev.tomer.visceral.hit.FlingRagdolls;
import dev.tomer.visceral.hit.HeavyLandings;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.LegCrawlCommand;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.hit.Revival;
import dev.tomer.visceral.hit.ServerHitEvents;
import dev.tomer.visceral.hit.ShotPush;
import dev.tomer.visceral.hit.SlimeBrood;
import dev.tomer.visceral.hit.SlimeBurst;
import dev.tomer.visceral.hit.TridentSticks;
import dev.tomer.visceral.hit.WeaponCommand;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.item.SyringeItem;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.loot.Loot;
import dev.tomer.visceral.net.NetGuard;
import dev.tomer.visceral.net.RagdollImpactPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.event.RegisterCommandsEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.server.ServerStoppedEvent;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.size.BodyCrash;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.GiantBlasts;
import dev.tomer.visceral.size.GiantStand;
import dev.tomer.visceral.size.PartStrikes;
import dev.tomer.visceral.size.Permanence;
import dev.tomer.visceral.size.SizeEffects;
import dev.tomer.visceral.size.SizeTopple;
import dev.tomer.visceral.sleep.SleepRegistry;
import dev.tomer.visceral.sound.VisceralSounds;
import dev.tomer.visceral.sync.PlayerBlood;
import dev.tomer.visceral.sync.ServerSettings;
import dev.tomer.visceral.sync.SharedBodies;
import dev.tomer.visceral.tether.BodyTether;
import dev.tomer.visceral.tie.Ties;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Common entry point of the Visceral mod: registers its content, commands and event handlers.
 */
public final class Visceral {
    /**
     * Every id built by id() uses this namespace, so changing it renames all of the mod's resource
     * locations, including the advancements looked up in VisceralAdvancements.
     */
    public static final String MOD_ID = "visceral";
    /**
     * LogUtils.getLogger names the logger after the calling class, here Visceral; the whole mod
     * logs through this one field.
     */
    public static final Logger LOGGER = LogUtils.getLogger();

    private Visceral() {}

    /** Registers entities, blocks, items, effects, sounds, commands and event handlers. */
    public static void init(Runnable devTools) {
        // Entity types are registered first, before Humans.load and before any handler class is
        // handed to VisceralEvents.
        VisceralEntities.register();
        Humans.load();

        // Commands.
        VisceralEvents.addListener(RegisterCommandsEvent.class, e -> {
            // This lambda runs whenever RegisterCommandsEvent fires, so the five command trees go
            // onto the dispatcher carried by that event, not onto anything available while init
            // runs.
            LimbCommand.register(e.getDispatcher());
            Dying.registerCommand(e.getDispatcher());
            LegCrawlCommand.register(e.getDispatcher());
            ArmourDebug.register(e.getDispatcher());
            WeaponCommand.register(e.getDispatcher());
        });

        VisceralBlocks.register();
        VisceralItems.register();

        // Chemistry and size effects are registered before the size handler classes that follow.
        ChemEffects.register();
        SizeEffects.register();
        // Each VisceralEvents.register call passes a handler class object. The groups below follow
        // the packages of their imports: size, hit, hero, combat, blood, limbs, chemistry, loot,
        // sync and network.
        VisceralEvents.register(BodySize.class);
        VisceralEvents.register(GiantBlasts.class);
        VisceralEvents.register(Permanence.class);
        VisceralEvents.register(SizeTopple.class);
        VisceralEvents.register(BodyCrash.class);
        VisceralEvents.register(PartStrikes.class);
        VisceralEvents.register(GiantStand.class);
        SleepRegistry.register();
        VisceralSounds.register();

        VisceralEvents.register(ServerHitEvents.class);
        VisceralEvents.register(KickCompat.class);
        VisceralEvents.register(Knockdowns.class);
        VisceralEvents.register(ShotPush.class);
        VisceralEvents.register(BluntBlows.class);
        VisceralEvents.register(BluntCarry.class);
        VisceralEvents.register(FlingRagdolls.class);
        VisceralEvents.register(HeavyLandings.class);
        VisceralEvents.register(FallImpacts.class);
        VisceralEvents.register(BodyImpacts.class);
        VisceralEvents.register(MobGrabs.class);
        VisceralEvents.register(ArrowPulls.class);
        VisceralEvents.register(HardRicochet.class);
        VisceralEvents.register(FishFlops.class);
        VisceralEvents.register(TridentSticks.class);
        VisceralEvents.register(HeroSerum.class);
        VisceralEvents.register(HeroEnding.class);
        VisceralEvents.register(HeroBowling.class);
        VisceralEvents.register(HeroBreak.class);
        VisceralEvents.register(Combat.class);
        VisceralEvents.register(EvenBlows.class);
        VisceralEvents.register(MobHealing.class);
        VisceralEvents.register(Armor.class);
        VisceralEvents.register(Shields.class);
        VisceralEvents.register(PumpkinHeads.class);
        VisceralEvents.register(RestlessUndead.class);
        VisceralEvents.register(Pinata.class);
        VisceralEvents.register(WeaponBlood.class);
        // BloodEvents registers itself through its own method, unlike WeaponBlood on the line
        // above (which also keeps the stains on worn armour), passed to VisceralEvents.
        dev.tomer.visceral.blood.BloodEvents.register();
        VisceralEvents.register(FireAsh.class);
        // Server-stop handling goes to ServerResets.onStopped, passed as a method reference.
        VisceralEvents.addListener(ServerStoppedEvent.class, ServerResets::onStopped);

        // Forget a player's pumpkin-carving state when they log out.
        VisceralEvents.addListener(dev.tomer.visceral.platform.event.entity.player.PlayerEvent.PlayerLoggedOutEvent.class,
            e -> dev.tomer.visceral.block.PumpkinCarving.forget(e.getEntity()));

        VisceralEvents.register(Crippled.class);
        VisceralEvents.register(LegCrawl.class);
        VisceralEvents.register(Ties.class);
        // BandageItem uses StaticSubscribers, which calls VisceralEvents.registerDeclared instead
        // of register. PermaMend, SyringeItem, Remains and BodyTether take the same route below.
        StaticSubscribers.register(dev.tomer.visceral.item.BandageItem.class);
        VisceralEvents.register(Bandages.class);
        VisceralEvents.register(Revival.class);

        VisceralEvents.register(SlimeBrood.class);

        VisceralEvents.register(Chemistry.class);
        VisceralEvents.register(FlashFreeze.class);
        VisceralEvents.register(RubberBones.class);
        VisceralEvents.register(Fireworks.class);
        VisceralEvents.register(Transformations.class);
        VisceralEvents.register(Reanimated.class);
        StaticSubscribers.register(PermaMend.class);
        VisceralEvents.register(PermaWreck.class);
        VisceralEvents.register(MaterialForms.class);
        VisceralEvents.register(IronCarnivore.class);
        VisceralEvents.register(SandForm.class);
        VisceralEvents.register(RemovedSerum.class);
        // RemovedSerum gets one more call, ignoreMissing, right after its handlers are registered.
        RemovedSerum.ignoreMissing();
        VisceralEvents.register(CarnivoreBite.class);
        VisceralEvents.register(Mimic.class);
        VisceralEvents.register(CarnivoreHunger.class);
        VisceralEvents.register(SerumUpkeep.class);
        VisceralEvents.register(SandPower.class);
        VisceralEvents.register(SandHammer.class);
        VisceralEvents.register(SandKit.class);
        VisceralEvents.register(SandFlight.class);
        VisceralEvents.register(SandDeaths.class);
        VisceralEvents.register(Quicksand.class);
        VisceralEvents.register(HardForm.class);
        VisceralEvents.register(HardFeel.class);
        VisceralEvents.register(IronBody.class);
        VisceralEvents.register(SyringeSwitch.class);
        VisceralEvents.register(Wounded.class);
        StaticSubscribers.register(SyringeItem.class);

        // For Materials and AdjustmentStore, the nested Events classes are registered rather than
        // the outer classes.
        VisceralEvents.register(Materials.Events.class);
        VisceralEvents.register(AdjustmentStore.Events.class);
        // Each living entity that joins a level is noted, so its type is classified by its live class.
        VisceralEvents.addListener(EntityJoinLevelEvent.class, e -> AutoDetect.noteSeen(e.getEntity()));
        VisceralEvents.register(Loot.class);
        VisceralEvents.register(Butchery.class);
        StaticSubscribers.register(Remains.class);
        StaticSubscribers.register(BodyTether.class);

        // Dying's event handlers are registered here; its command was added separately in the
        // command listener above.
        VisceralEvents.register(Dying.class);

        VisceralEvents.register(SharedBodies.class);
        VisceralEvents.register(ServerSettings.class);
        VisceralEvents.register(PlayerBlood.class);
        VisceralEvents.register(SlimeBurst.class);

        // The packet handler classes are registered with the event bus in init, while
        // VisceralNetwork.register runs later in setup.
        VisceralEvents.register(NetGuard.class);
        VisceralEvents.register(RagdollImpactPacket.class);

        if (devTools != null) {
            devTools.run();
            registerDevTools();
        }
    }

    /** Registers the development-build test tools, warning for each one that is absent. */
    private static void registerDevTools() {
        // Each test tool is looked up by simple name under dev.tomer.visceral.test. A missing one
        // only logs a warning and the loop moves on, so any subset of the three may end up
        // registered.
        for (String name : new String[] {"LegacyLimbDefaults", "TaczHolesCommand", "TestFilter"}) {
            try {
                // The one-argument Class.forName initializes the class it finds, so each tool's
                // static initializer runs before the class reaches VisceralEvents.
                VisceralEvents.register(Class.forName("dev.tomer.visceral.test." + name));
            } catch (ClassNotFoundException e) {
                LOGGER.warn("Visceral: development build without its test tool {}", name);
            }
        }
    }

    /** Network and compatibility setup. */
    public static void setup() {
        // Networking is registered before Compat.init.
        VisceralNetwork.register();
        dev.tomer.visceral.compat.Compat.init();
    }

    public static ResourceLocation id(String path) {
        // Hands MOD_ID and the path to Ids.of; for example, VisceralAdvancements passes names such
        // as "hang_em" here to build its lookup keys.
        return Ids.of(MOD_ID, path);
    }
}
