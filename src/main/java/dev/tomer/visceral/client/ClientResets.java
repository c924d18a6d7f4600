/*
 * Groups the client's resets into four fixed lists of labelled actions and connects them to
 * platform events in init. WORLD empties world-bound state when a client level unloads and at
 * logout. LEAVING runs after WORLD, at logout only. OWN_LIFE and the per-id LIVES run when a
 * player's death is seen, either as a dead player leaving the level or as a respawn clone. Most
 * entries call a class's own clear method, while statics and lifeStatics pass named static fields
 * to StaticCaches. KEPT names static caches, each with the reason it may outlive a world.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.StaticCaches;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.api.VisceralBodies;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.client.blood.BloodClient;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.ScreenBlood;
import dev.tomer.visceral.combat.Bandages;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.hero.HeroSerum;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.hit.Dying;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.LegCrawl;
import dev.tomer.visceral.hit.OwnCorpses;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.platform.client.event.ClientPlayerNetworkEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.EntityJoinLevelEvent;
import dev.tomer.visceral.platform.event.entity.EntityLeaveLevelEvent;
import dev.tomer.visceral.platform.event.level.LevelEvent;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.sleep.Drowsy;
import dev.tomer.visceral.sync.Rules;
import dev.tomer.visceral.tie.Ties;

import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * Client-side state is keyed by the entities of the world it was built in, and entity ids
 * are reused once that world is gone. This class clears that state when a world unloads,
 * the connection ends, or a player's life ends.
 */
public final class ClientResets {

    /**
     * The class has only static members, and the private constructor means it can never be
     * instantiated.
     */
    private ClientResets() {}

    /**
     * One world or session reset. owner and method are plain text naming the class and call the
     * entry stands for. run is the action that run(List) invokes, in list order.
     */
    record Reset(String owner, String method, Runnable run) {}

    /**
     * A per-entity reset. forget receives the numeric id of the player whose life ended, exactly
     * as entity(int) passes it.
     */
    record Life(String owner, String method, IntConsumer forget) {}

    /**
     * Only builds the entry: the action is held, not run, until its list is walked.
     */
    private static Reset reset(String owner, String method, Runnable run) {
        return new Reset(owner, method, run);
    }

    /**
     * For static fields that are reset by name rather than through a method of their class. The
     * owner label is the class's simple name, and the method label is always "statics".
     * StaticCaches.clear is called here, once, while WORLD is built at class load. Only the
     * Runnable it returns runs at each reset. Example: statics(Ties.class, "CLIENT",
     * "CLIENT_HOLDER") gives a Reset labelled Ties/statics whose action is built for those two
     * fields.
     */
    private static Reset statics(Class<?> owner, String... fields) {
        return new Reset(owner.getSimpleName(), "statics", StaticCaches.clear(owner, fields));
    }

    /**
     * Like reset, this only stores the IntConsumer; it runs when entity(int) walks LIVES.
     */
    private static Life life(String owner, String method, IntConsumer forget) {
        return new Life(owner, method, forget);
    }

    /**
     * The per-id counterpart of statics. StaticCaches.forget is called once, while LIVES is built,
     * and returns an IntConsumer. That consumer then receives each ended life's id, and the method
     * label is always "statics".
     */
    private static Life lifeStatics(Class<?> owner, String... fields) {
        return new Life(owner.getSimpleName(), "statics", StaticCaches.forget(owner, fields));
    }

    /**
     * all() runs this list from top to bottom, and List.of keeps that order. Some classes appear
     * twice: once through their own method and once through statics for further named fields, as
     * with BodyStream, LostLimbs, StuckProjectiles and HeroBeamFx. Both entries are kept.
     * PoseRestore is reset by unwindTo(0) rather than by a clear. Every OWN_LIFE entry except
     * SandPowerKeys and HeroSerum.ownLifeOver is also here, so those effects are reset on unload
     * and at logout as well as on death.
     */
    static final List<Reset> WORLD = List.of(
        reset("RagdollManager", "clear", () -> RagdollManager.get().clear()),
        reset("BodyStream", "clear", BodyStream::clear),
        reset("CoGrips", "clear", CoGrips::clear),
        reset("BodyPanel", "clear", BodyPanel::clear),
        reset("InjuryScreen", "clear", InjuryScreen::clear),
        reset("ArmourVoxels", "clear", ArmourVoxels::clear),
        reset("SpookyCorpses", "clear", SpookyCorpses::clear),
        reset("DecalManager", "clear", DecalManager::clear),
        reset("GoreEffects", "clear", GoreEffects::clear),
        reset("HitReactions", "clear", HitReactions::clear),
        reset("GrabPose", "clear", GrabPose::clear),
        reset("HitFeel", "clear", HitFeel::clear),
        reset("BiteKick", "clear", BiteKick::clear),
        reset("EyeLids", "reset", EyeLids::reset),
        reset("DownBar", "clear", DownBar::clear),
        reset("Drowsy", "clearClient", Drowsy::clearClient),
        reset("EyeLook", "reset", EyeLook::reset),
        reset("WeaponDragging", "clear", WeaponDragging::clear),
        reset("DeathEyes", "clear", DeathEyes::clear),
        reset("WoundSounds", "clear", WoundSounds::clear),
        reset("Sounds", "clear", Sounds::clear),
        reset("SoundDip", "clear", SoundDip::clear),
        reset("ThrowCharge", "clear", ThrowCharge::clear),
        reset("GrabArms", "clear", GrabArms::clear),
        reset("HeroHold", "clear", HeroHold::clear),
        reset("GrabThrows", "clear", GrabThrows::clear),
        reset("CrushMarks", "clear", CrushMarks::clear),
        reset("HeroPose", "clear", HeroPose::clear),
        reset("HeroFlight", "clear", HeroFlight::clear),
        reset("HeroCorridor", "clear", HeroCorridor::clear),
        reset("HeroLaunchFx", "clear", HeroLaunchFx::clear),
        reset("HeroBeamFx", "clear", HeroBeamFx::clear),
        reset("ScorchMarks", "clear", ScorchMarks::clear),
        reset("HeroFx", "clear", HeroFx::clear),
        reset("HeroSurgeFx", "clear", HeroSurgeFx::clear),
        reset("HeroImpact", "clear", HeroImpact::clear),
        reset("HeroDebris", "clear", HeroDebris::clear),
        reset("ClientForms", "clear", ClientForms::clear),
        reset("CarnivoreClient", "clear", CarnivoreClient::clear),
        reset("MimicClient", "clear", MimicClient::clear),
        reset("CarnivoreKeys", "clear", CarnivoreKeys::clear),
        reset("CarnivoreAim", "clear", CarnivoreAim::clear),
        reset("CarnivoreRender", "clear", CarnivoreRender::clear),
        reset("HardCracks", "clear", HardCracks::clear),
        reset("HeroSerum", "clearClient", HeroSerum::clearClient),
        reset("BodyFeel", "clear", BodyFeel::clear),
        reset("ActiveRagdolls", "clear", ActiveRagdolls::clear),
        reset("VoxelDamage", "clear", VoxelDamage::clear),
        reset("LostLimbs", "clear", LostLimbs::clear),
        reset("ClientSwings", "clear", ClientSwings::clear),
        reset("Jelly", "clear", Jelly::clear),
        reset("SlimeSacs", "clear", SlimeSacs::clear),
        reset("GelSlimes", "clear", GelSlimes::clear),
        reset("LivingGels", "clear", LivingGels::clear),
        reset("Burns", "clear", Burns::clear),
        reset("Crippled", "clearClient", Crippled::clearClient),
        statics(Ties.class, "CLIENT", "CLIENT_HOLDER"),
        reset("ClientFlings", "clear", ClientFlings::clear),
        reset("Footprints", "clear", Footprints::clear),
        reset("CorpseSmears", "clear", CorpseSmears::clear),
        reset("PoseRestore", "unwindTo", () -> PoseRestore.unwindTo(0)),
        reset("LivingMotion", "clear", LivingMotion::clear),
        reset("LegLossGait", "clear", LegLossGait::clear),
        reset("Knockdowns", "clearClient", Knockdowns::clearClient),
        reset("ImpactCache", "clear", ImpactCache::clear),
        reset("PoseWatch", "clear", PoseWatch::clear),
        reset("StuckProjectiles", "clear", StuckProjectiles::clear),
        reset("LivingWounds", "clear", LivingWounds::clear),
        reset("CorpseDrag", "release", CorpseDrag::release),
        reset("LivingGrab", "end", LivingGrab::end),
        reset("ForeignGrab", "release", ForeignGrab::release),
        reset("ArrowPull", "clear", ArrowPull::clear),
        reset("ClientHitShapes", "clear", ClientHitShapes::clear),
        reset("ClientRevive", "clear", ClientRevive::clear),
        reset("ClientChem", "clear", ClientChem::clear),
        reset("FlashFreeze", "clearClient", FlashFreeze::clearClient),
        reset("ClientTransforms", "clear", ClientTransforms::clear),
        reset("ReanimatedPlayerRenderer", "clear", ReanimatedPlayerRenderer::clear),
        reset("ShockwaveFx", "clear", ShockwaveFx::clear),
        reset("ArmourSparks", "clear", ArmourSparks::clear),
        reset("Wounded", "clearClient", Wounded::clearClient),
        reset("ClientLoot", "clearGear", ClientLoot::clearGear),
        reset("ClientRemains", "clear", ClientRemains::clear),
        reset("ClientTethers", "clear", ClientTethers::clear),
        reset("ClientTies", "clear", ClientTies::clear),
        reset("ClientDying", "clear", ClientDying::clear),
        reset("HeadImpact", "clear", HeadImpact::clear),
        reset("OwnHits", "clear", OwnHits::clear),
        reset("SandPowerClient", "clear", SandPowerClient::clear),
        reset("SandKitClient", "clear", SandKitClient::clear),
        reset("FireAshClient", "clear", FireAshClient::clear),
        reset("ClientBlunt", "clear", ClientBlunt::clear),
        reset("SizeClient", "clear", SizeClient::clear),
        statics(BodySize.class, "CLIENT"),
        statics(GiantStandClient.class, "SIZE", "TOLD", "REMOTE"),
        reset("ClientButchery", "clear", ClientButchery::clear),
        reset("DustFade", "clear", DustFade::clear),
        reset("OrganDangles", "clear", OrganDangles::clear),
        reset("MendBodies", "clear", MendBodies::clear),
        reset("Twitches", "clear", Twitches::clear),
        reset("HeavyDust", "clear", HeavyDust::clear),
        reset("WornPumpkins", "clear", WornPumpkins::clear),
        reset("MobTextures", "clear", MobTextures::clear),
        reset("ScreenBlood", "clear", ScreenBlood::clear),
        reset("BloodClient", "clearWorld", BloodClient::clearWorld),
        reset("LegCrawl", "clearClient", LegCrawl::clearClient),
        reset("VisceralClient", "clearCrawlers", VisceralClient::clearCrawlers),
        statics(BodyStream.class, "TOUCHED_EARLY"),
        statics(EfCorpseSwings.class, "TRACING"),
        statics(ArmourOnLimbs.class, "SEEN"),
        statics(BardingVoxels.class, "PIECES"),
        statics(LostLimbs.class, "LOCAL_SEVERS"),
        statics(PlayerCrawl.class, "BLEND"),
        statics(PoseHooks.class, "DRAWN_BY_OTHER", "WATCH", "EXTERNAL"),
        statics(StuckProjectiles.class, "STRUCK_LIVING"),
        statics(HeroBeamFx.class, "SWEPT"),
        statics(StatueTextures.class, "SWAPPED"),
        statics(DebugRenderer.class, "ARROWS"),
        statics(Bandages.class, "CLIENT"),
        statics(OwnCorpses.class, "CLIENT"),
        statics(VisceralBodies.class, "DIED")
    );

    /** On logging out: state that belongs to the server being left. */
    static final List<Reset> LEAVING = List.of(
        reset("ClientResets", "normalSpeed", ClientResets::normalSpeed),
        reset("BodyStream", "forgetRules", BodyStream::forgetRules),
        reset("Rules", "heard", () -> Rules.heard(null)),
        reset("ServerValues", "left", ServerValues::left),
        reset("OwnBlood", "left", OwnBlood::left),
        reset("ShieldDraw", "clear", ShieldDraw::clear),
        reset("Materials", "resetClient", Materials::resetClient),
        reset("AdjustmentStore", "setFromServer", () -> AdjustmentStore.setFromServer(null)),
        reset("ClientHooks", "clearDying", ClientHooks::clearDying)
    );

    /** When the local player's own life ends: the effects on its body. */
    static final List<Reset> OWN_LIFE = List.of(
        reset("ScreenBlood", "clear", ScreenBlood::clear),
        reset("DownBar", "clear", DownBar::clear),
        reset("SoundDip", "clear", SoundDip::clear),
        reset("HitFeel", "clear", HitFeel::clear),
        reset("BiteKick", "clear", BiteKick::clear),
        reset("ThrowCharge", "clear", ThrowCharge::clear),
        reset("SandPowerKeys", "clear", SandPowerKeys::clear),
        reset("HeroSerum", "ownLifeOver", HeroSerum::ownLifeOver)
    );

    /** Per-entity state forgotten when a player's life ends. */
    static final List<Life> LIVES = List.of(
        life("MaterialForms", "setClient", id -> MaterialForms.setClient(id, null, false, new byte[6])),
        lifeStatics(MaterialForms.class, "CLIENT_SHAPE"),
        life("SandVoxels", "forget", SandVoxels::forget),
        lifeStatics(SandWoundsClient.class, "WOUNDS"),
        lifeStatics(SandBitesClient.class, "BITTEN"),
        lifeStatics(SandHammerFx.class, "FORMS"),
        lifeStatics(SandPowerClient.class, "SCALE"),
        lifeStatics(SandKitClient.class, "DUMMIES", "LEAVING", "SAND_DEATHS", "MARKS"),
        lifeStatics(SandKit.class, "CLIENT_MORPH", "CLIENT_BLOCK", "CLIENT_MORPH_SIZE"),
        lifeStatics(HardCracks.class, "VIEWS"),
        lifeStatics(HeroSerum.class, "CLIENT"),
        lifeStatics(Dying.class, "CLIENT"),
        lifeStatics(Drowsy.class, "CLIENT_SLEEPING"),
        lifeStatics(ClientTethers.class, "HELD_BY"),
        lifeStatics(GrabArms.class, "ARMS"),
        lifeStatics(ClientSwings.class, "RECENT"),
        lifeStatics(EfCorpseSwings.class, "TRACING"),
        lifeStatics(ClientBlunt.class, "HEARD"),
        lifeStatics(ImpactCache.class, "BY_ENTITY"),
        lifeStatics(BodySize.class, "CLIENT"),
        lifeStatics(SizeClient.class, "WALK"));

    /** Static caches deliberately left alone by these resets, and why each may stay. */
    static final Map<String, String> KEPT = Map.ofEntries(
        Map.entry("GunHold.GUN", "per item class, is it a TaCZ gun (the same in every world)"),
        Map.entry("SandShotRun.SCRIPT", "the screenshot run's own script, dev runs only"),
        Map.entry("SandShotRun.RESULTS", "the screenshot run's results, dev runs only"),
        Map.entry("SandShotRun.IDS", "the screenshot run's actors, dev runs only"),
        Map.entry("SandShotRun.SPAWNED", "the screenshot run's actors, dev runs only"),
        Map.entry("SizeShotRun.SCRIPT", "the screenshot run's own script, dev runs only"),
        Map.entry("SizeShotRun.RESULTS", "the screenshot run's results, dev runs only"),
        Map.entry("SizeShotRun.IDS", "the screenshot run's actors, dev runs only"),
        Map.entry("SizeShotRun.SPAWNED", "the screenshot run's actors, dev runs only"),
        Map.entry("RopeLayer.LIMBS", "the parts of each model a rope goes round (by its model, weakly): the same in every world"),
        Map.entry("ArmourVoxels.TEXTURES", "armour textures read from the resource packs (cleared on a resource reload)"),
        Map.entry("ArmourVoxels.TOLD", "per armour item: told the server once per item kind (same in every world)"),
        Map.entry("CorpseRenderer.FAILED", "entity types whose model could not be drawn as a body"),
        Map.entry("DustFade.ITEM_TEXELS", "per item: its texture's colours"),
        Map.entry("Jelly.GRAFTED", "per model"),
        Map.entry("LegLayout.CACHE", "per model"),
        Map.entry("LivingMotion.ARMS", "per model"),
        Map.entry("LivingMotion.TAILS", "per model"),
        Map.entry("ModelSupport.REASONS", "per entity type"),
        Map.entry("ModelSupport.RAGDOLL_ONLY", "per entity type"),
        Map.entry("ModelSupport.LOGGED", "log lines said once a game"),
        Map.entry("NullBufferSource.BUFFERS", "per render type"),
        Map.entry("OrganDangles.MESH_FRESH", "organ meshes, the same for every organ of a kind"),
        Map.entry("OrganDangles.MESH_ROTTEN", "organ meshes, the same for every organ of a kind"),
        Map.entry("PoseCapture.FAILED", "entity types whose pose could not be read"),
        Map.entry("PoseHooks.BROKEN", "renderer classes that broke a pose read (backed off for a while)"),
        Map.entry("PoseHooks.EVER_BROKEN", "renderer classes that ever broke a pose read"),
        Map.entry("PoseHooks.MEASURED", "models already measured"),
        Map.entry("PoseRestore.TOUCHED", "within one frame's drawing (emptied as it ends)"),
        Map.entry("PoseRestore.LOGGED", "log lines said once a game"),
        Map.entry("RagdollManager.BUILD_FAILED", "entity types whose body could not be built"),
        Map.entry("Safe.LOGGED", "log lines said once a game"),
        Map.entry("SettingsPages.DIRTY", "the settings screen's unsaved pages (saved as it closes)"),
        Map.entry("StatueTextures.MADE", "statue skins made from a texture (one per skin and material, the same in every world)"),
        Map.entry("StatueTextures.TRIED", "statue skins made from a texture"),
        Map.entry("StatueTextures.TYPES", "statue render types per texture"),
        Map.entry("VoxelDamage.ROBES", "per model"),
        Map.entry("VoxelDamage.GARMENTS", "per model"),
        Map.entry("VoxelDamage.TRIMS", "per model"),
        Map.entry("VoxelDamage.BRIMS", "per model (what hangs on a hat, worked out from the model)"),
        Map.entry("VoxelDamage.CARVED", "within one frame's drawing (VoxelDamage.clearCarved each frame)"),
        Map.entry("VoxelDamage.FOLLOWS_CARVED", "within one frame's drawing (VoxelDamage.clearCarved each frame)"),
        Map.entry("VoxelDamage.VOXELED", "within one frame's drawing (VoxelDamage.clearCarved each frame)"),
        Map.entry("gore.DecalManager.SOLID", "within one frame's drawing (refilled each frame)"),
        Map.entry("gore.DecalManager.FADING", "within one frame's drawing (refilled each frame)"),
        Map.entry("CorpseRenderer.POSE_BODY_VIEW", "within one body's drawing"),
        Map.entry("CorpseRenderer.POSE_ACTUAL", "within one body's drawing"),
        Map.entry("CorpseRenderer.POSE_POOL", "matrices reused from frame to frame"),
        Map.entry("CorpsePunch.NOTED", "log lines said once a game"),
        Map.entry("LayerAnchors.FRAMES", "within one frame's drawing"),
        Map.entry("LayerAnchors.UNDO", "within one frame's drawing"),
        Map.entry("LayerAnchors.PLACED_POSES", "within one frame's drawing"),
        Map.entry("PoseHooks.ATTACHED", "within one frame's drawing"),
        Map.entry("PoseHooks.DISPATCHED", "within one frame's drawing"),
        Map.entry("blood.AtlasDraw.BROKEN", "model classes that broke a blood atlas draw"),
        Map.entry("blood.BloodDebug.LINES", "the blood debug's last lines on screen (a debug setting)"),
        Map.entry("blood.BloodDebug.SAID", "the blood debug's lines said lately"),
        Map.entry("blood.BloodDrips.MATERIALS", "a drip material per blood colour (not per mob)"),
        Map.entry("blood.BloodMask.NEEDS", "per skin size"),
        Map.entry("blood.BloodSkins.SEEN_ON_ARMOUR", "the blood debug's armour notes, capped at 256"),
        Map.entry("blood.ItemBloodLook.OPEN", "pictures of bloody items, by item and marks (the marks are on the item: the same anywhere)"),
        Map.entry("blood.ItemBloodLook.BY_KEY", "pictures of bloody items, by item and marks"),
        Map.entry("blood.ItemBloodLook.ALL", "pictures of bloody items, by item and marks"),
        Map.entry("blood.ItemBloodLook.OPAQUE", "per item texture"),
        Map.entry("blood.SkinBloodTypes.TYPES", "per texture"),
        Map.entry("blood.SkinBloodTypes.ITEM_TYPES", "per texture"),
        Map.entry("blood.SkinTexels.KNOWN", "per skin texture (cleared on a resource reload)"),
        Map.entry("blood.SkinTexels.RETRY", "per skin texture"),
        Map.entry("blood.TexelMaps.MAPS", "per model (cleared on a resource reload)"),
        Map.entry("blood.TexelMaps.ATLASES", "per model"),
        Map.entry("blood.TexelMaps.CAPTURED", "per model"),
        Map.entry("data.RagdollProfiles.CACHE", "per entity type (cleared when tags or profiles reload)"),
        Map.entry("gore.BloodParticle.BOXES", "within one tick's collision check"),
        Map.entry("gore.BloodRenderTypes.IN_WATER", "per texture"),
        Map.entry("gore.BoneTone.TONES", "per texture (cleared on a resource reload)"),
        Map.entry("gore.CrackVoxels.MIRRORS", "per voxel grid of a body (gone with the body)"),
        Map.entry("gore.CrackVoxels.PAINTED", "per voxel grid of a body (gone with the body)"),
        Map.entry("gore.GoreEffects.FALLING", "a drop material per blood colour (not per mob)"),
        Map.entry("gore.GoreMaterials.DEFAULTS", "the built-in gore materials"),
        Map.entry("gore.OrganModels.FRESH", "organ models"),
        Map.entry("gore.OrganModels.ROTTEN", "organ models"),
        Map.entry("gore.SlimeRenderTypes.WALL", "per texture"),
        Map.entry("skeleton.BakedPartNames.NAMES", "per model part"),
        Map.entry("skeleton.ModelInfo.LOGGED", "log lines said once a game"),
        Map.entry("skeleton.ModelRoles.CACHE", "per model"),
        Map.entry("skeleton.ModelRoles.TYPES", "per model"),
        Map.entry("skeleton.PoseModel.CACHE_CLEARERS", "the model caches' own clears, registered once"),
        Map.entry("skeleton.VanillaCubes.CACHE", "per model cube"));

    /**
     * Nothing in these lists runs until this has registered the listeners, so it must be called
     * before the first client world loads. Every listener that carries a level first checks
     * isClientSide.
     */
    static void init() {
        VisceralEvents.addListener(LevelEvent.Unload.class, e -> {
            // A server-side level unloading in the same process is ignored here. LEAVING is not
            // run on unload, so server-bound state stays until logout.
            if (e.getLevel().isClientSide()) all();
        });
        VisceralEvents.addListener(ClientPlayerNetworkEvent.LoggingOut.class, e -> {
            // At logout, world state is emptied first.
            all();
            // Server-bound state is reset second, so the LEAVING entries always run after the
            // WORLD ones on this path.
            leaving();
        });
        // a dead player leaving the level ends that life's per-entity state
        VisceralEvents.addListener(EntityLeaveLevelEvent.class, e -> {
            // Entities leaving a server-side level are ignored; only the client's copies count.
            if (e.getLevel().isClientSide()) {
                Entity target = e.getEntity();
                // A living player leaving the level keeps its state. Only a player that is dead or
                // dying has its id forgotten. Example: player 57 dies and is removed from the
                // client level, so every LIVES entry receives 57.
                if (target instanceof Player p && p.isDeadOrDying()) entity(p.getId());
            }
        });
        // an id seen joining again may name a different entity than before
        VisceralEvents.addListener(EntityJoinLevelEvent.class, e -> {
            // Runs only for client levels. Both classes get the joining entity itself, not just
            // its id, and both calls share one Safe.run label.
            if (e.getLevel().isClientSide()) Safe.run("an entity's id given again", () -> {
                SandVoxels.joined(e.getEntity());
                MimicClient.joined(e.getEntity());
            });
        });
        // respawn: the old, dead player's life is over, and so are the local player's own effects
        VisceralEvents.addListener(ClientPlayerNetworkEvent.Clone.class, e -> {
            // A clone whose old player is null or still alive clears nothing. Only a clone that
            // replaces a dead player counts as a respawn here.
            if (e.getOldPlayer() != null && e.getOldPlayer().isDeadOrDying()) {
                // The dead player's id is forgotten before the local effects are reset. The same
                // id may already have gone through entity() when that player left the level, in
                // which case every LIVES entry runs again for it.
                entity(e.getOldPlayer().getId());
                // This is the only place OWN_LIFE runs, and only on a clone from a dead player. A
                // world unload does not run it.
                ownLife();
            }
        });
    }

    /**
     * Runs as the first LEAVING entry. It puts the ragdoll simulation back to a time scale of 1.0,
     * so a scale changed while connected does not carry into the next session.
     */
    private static void normalSpeed() {
        RagdollManager.get().timeScale = 1.0;
    }

    /**
     * Runs WORLD in listed order. init calls it on a client level unload and again at logout.
     */
    public static void all() {
        run(WORLD);
    }

    /**
     * Runs LEAVING in listed order. On the logout path it always comes after all(). Rules.heard
     * and AdjustmentStore.setFromServer are both passed null here.
     */
    public static void leaving() {
        run(LEAVING);
    }

    /**
     * Passes the same id to every LIVES entry in listed order, each through its own Safe.run call.
     * Example: entity(12) makes 21 calls. The first is MaterialForms.setClient(12, null, false,
     * new byte[6]), with a fresh array each time, and the last is the forget built for
     * SizeClient's WALK field.
     */
    public static void entity(int id) {
        // The lambda captures id and this loop's entry, so each Safe.run gets one forget bound to
        // the ending life.
        for (Life l : LIVES) Safe.run("a life ending", () -> l.forget().accept(id));
    }

    /**
     * Runs OWN_LIFE. Its screen, sound and input entries are also in WORLD. SandPowerKeys.clear
     * and HeroSerum.ownLifeOver are the two that WORLD lacks.
     */
    public static void ownLife() {
        run(OWN_LIFE);
    }

    /**
     * Shared by all(), leaving() and ownLife(). Each entry's Runnable goes to Safe.run on its own,
     * in list order, under the same label whichever list is running. An empty list would do
     * nothing.
     */
    private static void run(List<Reset> resets) {
        for (Reset r : resets) Safe.run("leaving a world", r.run());
    }
}
