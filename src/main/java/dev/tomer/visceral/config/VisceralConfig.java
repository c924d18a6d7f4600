package dev.tomer.visceral.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;

import dev.tomer.visceral.Halloween;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.adapt.BluntWeapons;
import dev.tomer.visceral.combat.armour.ArmourMode;
import dev.tomer.visceral.compat.LrTacticalMelee;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.ProjectileWounds;
import dev.tomer.visceral.loot.GraveMods;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.sync.DragRule;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Visceral's settings, in two config files: the client file ({@link Client}), each player's own, and the
 * common file ({@link Common}), the server's on a server. Client settings that must be the same for every
 * player are the common settings themselves (see {@link #sharedBody}). With {@code server.forceClientSettings}
 * on, a server also sets the client settings listed in {@link #forcible} for everyone on it, leaving each
 * player's own file untouched.
 * Code reads settings through {@link #setting(ForgeConfigSpec.ConfigValue)}, where a value put in place by
 * {@link #force} stands over the file's.
 */
public final class VisceralConfig {

    public static final double DEFAULT_GRAVITY = 16.0;

    public enum GoreLevel { OFF, LOW, FULL }

    /** How much work blood does, from LOW (fewest drops, no extras) to ULTRA (more drops still). */
    public enum BloodQuality { LOW, MEDIUM, HIGH, ULTRA }

    /** Blood colours: the CLASSIC palette (A), or DRAG's (B), the look of a dragged body's smear. */
    public enum BloodStyle { CLASSIC, DRAG }

    public enum PanelCorner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }

    /** How a dead body goes: sinking into the ground, or crumbling to ash and blowing away. */
    public enum FadeStyle { SINK, DUST }

    /** Where a dust fade starts: the end of a limb, the feet up, or the head down. */
    public enum DustStart { RANDOM_LIMB, FEET_UP, HEAD_DOWN }

    /** Client settings that are the common settings themselves: one value for every player. */
    private static final Set<ForgeConfigSpec.ConfigValue<?>> SHARED_BODY = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * The client settings a server can force, each mapped to the common setting that holds the server's
     * value. See {@link #forcible}.
     */
    private static final Map<ForgeConfigSpec.ConfigValue<?>, ForgeConfigSpec.ConfigValue<?>> SERVER_LOOK =
            new LinkedHashMap<>();

    public static final Client CLIENT;
    public static final ForgeConfigSpec CLIENT_SPEC;
    public static final Common COMMON;
    public static final ForgeConfigSpec COMMON_SPEC;

    /** Values put in place of the files' by {@link #force}. */
    private static final Map<ForgeConfigSpec.ConfigValue<?>, Object> FORCED;

    /** The player's own common file. */
    @Nullable
    private static CommentedConfig ownCommon;

    /** The server's common values while they are in place, else null. */
    @Nullable
    private static volatile Map<String, Object> serverValues;

    /** Body panel settings that moved from [debug] to [hud]. */
    private static final List<String> MOVED_TO_HUD;

    static {
        ForgeConfigSpec.Builder commonBuilder = new ForgeConfigSpec.Builder();
        COMMON = new Common(commonBuilder);
        COMMON_SPEC = commonBuilder.build();
        ForgeConfigSpec.Builder cb = new ForgeConfigSpec.Builder();
        CLIENT = new Client(cb, COMMON);
        CLIENT_SPEC = cb.build();
        FORCED = Collections.synchronizedMap(new IdentityHashMap<>());
        MOVED_TO_HUD = List.of("bodyPanel", "bodyPanelCorner", "bodyPanelX", "bodyPanelY");
    }

    private VisceralConfig() {}

    /**
     * The setting every reader goes through, in place of {@code get()}: whatever a protocol put in place
     * of the file's value (see {@link #force}), else the file's own value.
     */
    public static <T> T setting(ForgeConfigSpec.ConfigValue<T> value) {
        if (!FORCED.isEmpty()) {
            Object forced = FORCED.get(value);
            if (forced != null) return (T) forced;
        }
        return value.get();
    }

    /** A protocol sets the effective value of a setting, or clears it (null). */
    public static <T> void force(ForgeConfigSpec.ConfigValue<T> value, @Nullable T to) {
        if (to == null) FORCED.remove(value);
        else FORCED.put(value, to);
    }

    /** Is this client setting a common setting itself, one value for every player? */
    public static boolean sharedBody(ForgeConfigSpec.ConfigValue<?> value) {
        return SHARED_BODY.contains(value);
    }

    /** Keeps the player's own common file. */
    public static synchronized void commonLoaded(CommentedConfig file) {
        ownCommon = file;
    }

    /** Are the server's common values in place? */
    public static synchronized boolean onServerValues() {
        return serverValues != null;
    }

    /**
     * Put the server's common values in place, in memory, corrected by the spec so that values missing
     * read as the defaults, and put its forced client settings in place too. False when these values are
     * already in place.
     */
    public static synchronized boolean useServerValues(Map<String, Object> values) {
        if (values.equals(serverValues)) return false;
        CommentedConfig memory = CommentedConfig.inMemory();
        values.forEach((key, value) -> memory.set(List.of(key.split("\\.")), value));
        COMMON_SPEC.correct(memory);
        Platform.services().configInMemory(COMMON_SPEC, memory);
        serverValues = new LinkedHashMap<>(values);
        forceClient();
        return true;
    }

    /** Back to the player's own values. */
    public static synchronized void useOwnValues() {
        if (serverValues != null) {
            serverValues = null;
            Platform.services().configInMemory(COMMON_SPEC, null);
        }
        ownClient();
    }

    /** The player's own client file, kept while the server's values are in place. */
    @Nullable
    private static CommentedConfig ownClient;

    /** The client settings in memory while the server forces them, else null. */
    @Nullable
    private static CommentedConfig forcedClient;

    /**
     * The forced client settings as they were put in place, by path: a value that differs from it later
     * was changed by the player.
     */
    private static final Map<List<String>, Object> FORCED_MADE_WITH = new HashMap<>();

    public static synchronized void clientLoaded(CommentedConfig file) {
        ownClient = file;
    }

    /** Are the server's client settings in place? */
    public static synchronized boolean clientForced() {
        return forcedClient != null;
    }

    /** Put the server's client settings in place, when it forces them. */
    private static void forceClient() {
        ownClient();
        if (serverValues == null || ownClient == null || !COMMON.forceClientSettings.get()) return;
        // The server's value where it forces one, else the player's own.
        CommentedConfig memory = CommentedConfig.inMemory();
        for (ForgeConfigSpec.ConfigValue<?> v : clientValues()) {
            ForgeConfigSpec.ConfigValue<?> server = SERVER_LOOK.get(v);
            memory.set(v.getPath(), stored(server != null ? server.get() : v.get()));
        }
        // Corrected first, so what is recorded below is what the reader will see.
        CLIENT_SPEC.correct(memory);
        FORCED_MADE_WITH.clear();
        for (ForgeConfigSpec.ConfigValue<?> v : clientValues()) {
            FORCED_MADE_WITH.put(v.getPath(), memory.get(v.getPath()));
        }
        forcedClient = memory;
        Platform.services().configInMemory(CLIENT_SPEC, memory);
    }

    /** Back to the player's own client settings. */
    private static void ownClient() {
        if (forcedClient == null) return;
        // keep what the player changed meanwhile
        saveOwnClient();
        forcedClient = null;
        FORCED_MADE_WITH.clear();
        Platform.services().configInMemory(CLIENT_SPEC, null);
    }

    /**
     * Copies what the player changed, while the server's client settings are in place, into their own
     * file, for the settings the server does not force, and saves the file if anything changed.
     */
    public static synchronized void saveOwnClient() {
        CommentedConfig memory = forcedClient;
        if (memory == null || ownClient == null) return;
        boolean changed = false;
        for (ForgeConfigSpec.ConfigValue<?> v : clientValues()) {
            if (SERVER_LOOK.containsKey(v)) continue;
            Object now = memory.get(v.getPath());
            if (!Objects.equals(now, FORCED_MADE_WITH.get(v.getPath()))) {
                ownClient.set(v.getPath(), now);
                FORCED_MADE_WITH.put(v.getPath(), now);
                changed = true;
            }
        }
        if (changed && ownClient instanceof FileConfig file) file.save();
    }

    /** An enum value's stored form is its name. */
    private static Object stored(Object value) {
        return value instanceof Enum<?> e ? e.name() : value;
    }

    /** Every client setting. */
    public static List<ForgeConfigSpec.ConfigValue<?>> clientValues() {
        List<ForgeConfigSpec.ConfigValue<?>> out = new ArrayList<>();
        collectValues(CLIENT_SPEC.getValues(), out);
        return out;
    }

    private static void collectValues(UnmodifiableConfig config, List<ForgeConfigSpec.ConfigValue<?>> into) {
        for (Object entry : config.valueMap().values()) {
            if (entry instanceof UnmodifiableConfig section) collectValues(section, into);
            else if (entry instanceof ForgeConfigSpec.ConfigValue<?> value) into.add(value);
        }
    }

    /** Version the client migrations have run through. */
    private static final int TUNING_VERSION = 4;

    /**
     * One-time client-file changes for existing configs, versioned so a player's later choice is
     * never overwritten: version 3 turns the debug overlay off; version 4 moves a blood amount still
     * at 1 to 0.6.
     */
    public static void migrate() {
        Client c = CLIENT;
        int from = c.tuningVersion.get();
        if (from >= TUNING_VERSION) return;
        if (from < 3) c.debugOverlay.set(false);
        if (from < 4 && Math.abs(c.bloodAmount.get() - 1.0) < 1e-6) c.bloodAmount.set(0.6);
        c.tuningVersion.set(TUNING_VERSION);
        CLIENT_SPEC.save();
    }

    /**
     * The body panel settings moved from [debug] to the [hud] section of the client config. If a
     * config file still has them under [debug], lift them over once so the player's layout survives the
     * move; a value already under [hud] is kept. Runs before the config loads.
     */
    public static void moveBodyPanelToHud(Path file) {
        if (!Files.isRegularFile(file)) return;
        CommentedFileConfig config = CommentedFileConfig.builder(file).preserveInsertionOrder().build();
        try {
            config.load();
            boolean moved = false;
            for (String key : MOVED_TO_HUD) {
                List<String> from = List.of("debug", key), to = List.of("hud", key);
                if (config.contains(from)) {
                    Object value = config.remove(from);
                    if (!config.contains(to)) config.set(to, value);
                    moved = true;
                }
            }
            if (moved) {
                config.save();
                Visceral.LOGGER.info("Visceral: moved the body panel settings from [debug] to [hud]");
            }
        } catch (RuntimeException e) {
            Visceral.LOGGER.warn("Visceral: could not move the body panel settings to [hud]", e);
        } finally {
            config.close();
        }
    }

    public static final class Client {

        public final ForgeConfigSpec.BooleanValue ragdollsEnabled;
        public final ForgeConfigSpec.BooleanValue playerRagdolls;
        public final ForgeConfigSpec.IntValue corpseLifetimeSeconds;
        public final ForgeConfigSpec.IntValue maxActiveRagdolls;
        public final ForgeConfigSpec.IntValue maxCorpses;
        public final ForgeConfigSpec.IntValue maxDrawnCorpses;
        public final ForgeConfigSpec.IntValue simulationDistance;
        public final ForgeConfigSpec.DoubleValue frameBudgetMs;
        public final ForgeConfigSpec.IntValue maxNewBodiesPerTick;
        public final ForgeConfigSpec.IntValue lodDistance;
        public final ForgeConfigSpec.DoubleValue sandGrainFlowSpeed;
        public final ForgeConfigSpec.IntValue simulationHz;
        public final ForgeConfigSpec.IntValue substeps;
        public final ForgeConfigSpec.DoubleValue gravity;
        public final ForgeConfigSpec.BooleanValue selfCollision;
        public final ForgeConfigSpec.DoubleValue impulseMultiplier;
        public final ForgeConfigSpec.DoubleValue explosionPush;
        public final ForgeConfigSpec.DoubleValue gunPush;
        public final ForgeConfigSpec.DoubleValue surfaceGrip;
        public final ForgeConfigSpec.DoubleValue carryStrength;
        public final ForgeConfigSpec.DoubleValue maxImpulse;
        public final ForgeConfigSpec.BooleanValue hitReactions;
        public final ForgeConfigSpec.DoubleValue hitReactionStrength;
        public final ForgeConfigSpec.BooleanValue halfRagdollOnHit;
        public final ForgeConfigSpec.BooleanValue invertSwingSides;
        public final ForgeConfigSpec.BooleanValue livingMotion;
        public final ForgeConfigSpec.BooleanValue heavyDust;
        public final ForgeConfigSpec.DoubleValue heavyDustWeight;
        public final ForgeConfigSpec.BooleanValue burnMarks;
        public final ForgeConfigSpec.BooleanValue corpseRot;
        public final ForgeConfigSpec.BooleanValue burnToBone;
        public final ForgeConfigSpec.BooleanValue footprints;
        public final ForgeConfigSpec.BooleanValue corpseDragging;
        public final ForgeConfigSpec.BooleanValue impactSounds;
        public final ForgeConfigSpec.DoubleValue goreSoundVolume;
        public final ForgeConfigSpec.BooleanValue soundDips;
        public final ForgeConfigSpec.BooleanValue getUpStyles;
        public final ForgeConfigSpec.BooleanValue throwCharging;
        public final ForgeConfigSpec.BooleanValue deathCameraOrbit;
        public final ForgeConfigSpec.BooleanValue grabArmPose;
        public final ForgeConfigSpec.BooleanValue punchyYields;
        public final ForgeConfigSpec.BooleanValue gripIndicator;
        public final ForgeConfigSpec.BooleanValue downBar;
        public final ForgeConfigSpec.BooleanValue dyingStumble;
        public final ForgeConfigSpec.BooleanValue killMoment;
        public final ForgeConfigSpec.DoubleValue hitFeelStrength;
        public final ForgeConfigSpec.BooleanValue weaponDrag;
        public final ForgeConfigSpec.DoubleValue weaponDragStrength;
        public final ForgeConfigSpec.DoubleValue partialRagdollFlinch;
        public final ForgeConfigSpec.BooleanValue stickyProjectiles;
        public final ForgeConfigSpec.BooleanValue pinning;
        public final ForgeConfigSpec.EnumValue<GoreLevel> goreLevel;
        public final ForgeConfigSpec.BooleanValue dismemberment;
        public final ForgeConfigSpec.BooleanValue gibs;
        public final ForgeConfigSpec.BooleanValue partialDamage;
        public final ForgeConfigSpec.DoubleValue partialDamageAmount;
        public final ForgeConfigSpec.BooleanValue bulletHoles;
        public final ForgeConfigSpec.DoubleValue dismemberEase;
        public final ForgeConfigSpec.BooleanValue deathThroes;
        public final ForgeConfigSpec.BooleanValue lastingWounds;
        public final ForgeConfigSpec.BooleanValue fineWounds;
        public final ForgeConfigSpec.DoubleValue fineWoundsAbove;
        public final ForgeConfigSpec.BooleanValue innerOrgans;
        public final ForgeConfigSpec.BooleanValue screenSplatter;
        public final ForgeConfigSpec.BooleanValue woundStreams;
        public final ForgeConfigSpec.DoubleValue bloodAmount;
        public final ForgeConfigSpec.BooleanValue forceSpray;
        public final ForgeConfigSpec.EnumValue<BloodQuality> bloodQuality;
        public final ForgeConfigSpec.BooleanValue spatterShapes;
        public final ForgeConfigSpec.BooleanValue ceilingDrips;
        public final ForgeConfigSpec.BooleanValue bodySpatter;
        public final ForgeConfigSpec.BooleanValue rainRunoff;
        public final ForgeConfigSpec.BooleanValue bloodDebug;
        public final ForgeConfigSpec.EnumValue<BloodStyle> bloodStyle;
        public final ForgeConfigSpec.DoubleValue destruction;
        public final ForgeConfigSpec.DoubleValue meleeWounds;
        public final ForgeConfigSpec.BooleanValue streamerSafe;
        public final ForgeConfigSpec.ConfigValue<String> bloodColorOverride;
        public final ForgeConfigSpec.BooleanValue blood;
        public final ForgeConfigSpec.ConfigValue<String> ownBloodColor;
        public final ForgeConfigSpec.IntValue maxDecals;
        public final ForgeConfigSpec.IntValue maxStainsPerTick;
        public final ForgeConfigSpec.IntValue decalLifetimeSeconds;
        public final ForgeConfigSpec.BooleanValue bloodDrips;
        public final ForgeConfigSpec.BooleanValue bloodyWaterFog;
        public final ForgeConfigSpec.BooleanValue deathCamera;
        public final ForgeConfigSpec.BooleanValue eyeLids;
        public final ForgeConfigSpec.BooleanValue deathEyesClose;
        public final ForgeConfigSpec.DoubleValue headImpactShake;
        public final ForgeConfigSpec.BooleanValue carnivoreBiteKick;
        public final ForgeConfigSpec.BooleanValue debugRender;
        public final ForgeConfigSpec.BooleanValue repairPoseStack;
        public final ForgeConfigSpec.BooleanValue debugOverlay;
        public final ForgeConfigSpec.BooleanValue debugCommands;
        public final ForgeConfigSpec.BooleanValue ghostStream;
        public final ForgeConfigSpec.EnumValue<Halloween.Mode> spookyCorpses;
        public final ForgeConfigSpec.BooleanValue bodyPanel;
        public final ForgeConfigSpec.EnumValue<PanelCorner> bodyPanelCorner;
        public final ForgeConfigSpec.IntValue bodyPanelX;
        public final ForgeConfigSpec.IntValue bodyPanelY;
        public final ForgeConfigSpec.IntValue bodyPanelScale;
        public final ForgeConfigSpec.BooleanValue welcomeShown;
        public final ForgeConfigSpec.IntValue bodyHints;
        public final ForgeConfigSpec.IntValue downHints;
        public final ForgeConfigSpec.IntValue pinataTipYear;
        public final ForgeConfigSpec.BooleanValue reducedMotion;
        public final ForgeConfigSpec.BooleanValue colourBlindPanel;
        public final ForgeConfigSpec.IntValue tuningVersion;
        public final ForgeConfigSpec.EnumValue<FadeStyle> fadeStyle;
        public final ForgeConfigSpec.DoubleValue dustSeconds;
        public final ForgeConfigSpec.EnumValue<DustStart> dustStart;
        public final ForgeConfigSpec.IntValue dustWindDirection;
        public final ForgeConfigSpec.DoubleValue dustWind;
        public final ForgeConfigSpec.ConfigValue<String> dustColour;

        /** Records a common setting used as a client setting, one value for every player. */
        private static <V extends ForgeConfigSpec.ConfigValue<?>> V sharedBody(V value) {
            SHARED_BODY.add(value);
            return value;
        }

        Client(ForgeConfigSpec.Builder b, Common common) {
            b.push("ragdoll");
            ragdollsEnabled = b.comment("Replace vanilla deaths with physics ragdolls.").define("enabled", true);
            playerRagdolls = b.comment("Ragdoll players too (off at first where a grave or corpse mod is installed: it makes a body of its own).")
                    .define("playerRagdolls", () -> GraveMods.playerRagdollsByDefault(GraveMods.loaded()));
            corpseLifetimeSeconds = sharedBody(common.bodySeconds);
            maxActiveRagdolls = b.comment("Ragdolls simulated at once; extra ones are frozen in place.")
                    .defineInRange("maxActiveRagdolls", 32, 1, 1024);
            maxCorpses = b.comment("Corpses kept in the world; the oldest despawn first. Up to a few thousand for big battles: bodies at rest",
                            "and far away cost next to nothing (online, raise the server's maxBodies too).")
                    .defineInRange("maxCorpses", 64, 1, 5000);
            maxDrawnCorpses = b.comment("Corpses drawn at most each frame, the nearest first (bodies lying alive are always drawn). Drawing is",
                            "what a big battle's bodies cost most: lower it if the frame rate drops with thousands of them about.")
                    .defineInRange("maxDrawnCorpses", 512, 16, 5000);
            simulationDistance = b.comment("Corpses farther than this (blocks) are frozen; half this distance runs at half rate.")
                    .defineInRange("simulationDistance", 96, 8, 512);
            frameBudgetMs = b.comment("Physics time budget per frame. Over budget, the farthest ragdolls wait.")
                    .defineInRange("frameBudgetMs", 4.0, 0.5, 50.0);
            maxNewBodiesPerTick = b.comment("New bodies (a death, a mob knocked down) made at most each game tick. Making one reads the mob's pose from",
                            "its renderer and builds its skeleton: a blast that kills a crowd made them all in one frame (a freeze). The rest",
                            "are made in the next ticks, a few each.")
                    .defineInRange("maxNewBodiesPerTick", 4, 1, 64);
            lodDistance = b.comment("Detail distance (blocks). Bodies farther than this are drawn without voxel wounds, decals and",
                            "stuck arrows, and their physics steps every second frame; past twice this they also drop held items and gibs.")
                    .defineInRange("lodDistance", 24, 8, 256);
            sandGrainFlowSpeed = b.comment("Sand Serum: round 38: no longer used (eaten sand is real grains of his, pulled by his power); kept so",
                            "older config files load.")
                    .defineInRange("sandGrainFlowSpeed", 10.0, 1.0, 60.0);
            b.pop();

            // the common settings themselves, the same for every player
            b.push("physics");
            simulationHz = sharedBody(common.physicsHz);
            substeps = sharedBody(common.physicsSubsteps);
            gravity = sharedBody(common.physicsGravity);
            selfCollision = sharedBody(common.selfCollision);
            impulseMultiplier = sharedBody(common.impulseMultiplier);
            explosionPush = sharedBody(common.explosionPush);
            gunPush = sharedBody(common.gunPush);
            surfaceGrip = sharedBody(common.physicsGrip);
            carryStrength = sharedBody(common.carryStrength);
            maxImpulse = sharedBody(common.maxImpulse);
            b.pop();

            b.push("reactions");
            hitReactions = b.comment("A living mob shows a blow: the part hit is knocked and recovers while the mob keeps walking (visual only).")
                    .define("hitReactions", true);
            hitReactionStrength = b.comment("How strongly a living mob reacts to a hit (its torso and head rock back, the part hit swings a",
                            "little, then it recovers). 1 = 100%; the default is subtle. Scaled by the damage and the mob's size too.")
                    .defineInRange("hitReactionStrength", 0.6, 0.0, 1.5);
            halfRagdollOnHit = sharedBody(common.halfRagdollOnHit);
            invertSwingSides = sharedBody(common.invertSwingSides);
            livingMotion = b.comment("Living mobs carry weight: the head trails on turns, arms swing with speed changes, landings jolt.")
                    .define("livingMotion", true);
            heavyDust = b.comment("Very heavy bodies (a horse, an iron golem, a ravager, a big modded beast) lying or knocked down puff up the",
                            "ground's own dust where a part of them lands hard, more the faster and heavier.")
                    .define("heavyDust", true);
            heavyDustWeight = b.comment("From how heavy a body leaves dust as it lands, in zombies (a horse is about 4, an iron golem 7, a ravager 12).")
                    .defineInRange("heavyDustWeight", 3.0, 0.5, 100.0);
            burnMarks = b.comment("Burning mobs char, and the scorch smoulders and fades slowly (faster while healing).")
                    .define("burnMarks", true);
            corpseRot = b.comment("Corpses turn grey-green and draw flies as they near the end of their lifetime.")
                    .define("corpseRot", true);
            burnToBone = b.comment("A corpse that keeps burning loses its flesh down to the skeleton: skull, spine, ribs and bones.")
                    .define("burnToBone", true);
            footprints = b.comment("Walking through blood leaves bloody footprints; crawling mobs leave a smear.")
                    .define("footprints", true);
            corpseDragging = b.comment("Hold use with an empty hand on a corpse to drag it; let go to drop or throw it.")
                    .define("corpseDragging", true);
            impactSounds = b.comment("Thuds, bone cracks and wet cuts for hits, falling bodies and breaking parts.")
                    .define("impactSounds", true);
            goreSoundVolume = b.comment("Volume of Visceral's own sounds (wounds, bones, bodies landing, armour, grabs, syringes), on top of",
                            "the game's sliders. 1 = full, 0 = silent.")
                    .defineInRange("goreSoundVolume", 1.0, 0.0, 1.0);
            soundDips = b.comment("The kill moment and a hard knock on the head briefly muffle the game's sound.")
                    .define("soundDips", true);
            getUpStyles = b.comment("Bodies get up in different ways by how they lie (rolling onto the knees, pushing up, sitting up),",
                            "with the leading leg and the timing varied. Off: every body gets up the same way.")
                    .define("getUpStyles", true);
            throwCharging = b.comment("Throwing a held body: hold attack to wind up (40% to 100% over 0.6 s), let go to throw.",
                            "Off: a click throws at full strength at once.")
                    .define("throwCharging", true);
            dyingStumble = sharedBody(common.dyingStumble);
            killMoment = b.comment("Your headshot kills, and kills that cut a body in half or take a limb off, slow the ragdolls for a",
                            "second, letterbox the screen and dip the sound.")
                    .define("killMoment", false);
            hitFeelStrength = b.comment("Hit feel: heavy hits you land or take freeze the bodies for a couple of",
                            "frames and kick the camera toward the blow. 0 turns it off, 2 is twice as strong.")
                    .defineInRange("hitFeelStrength", 1.0, 0.0, 2.0);
            partialRagdollFlinch = b.comment("Cut flinch, with Half ragdoll on hits on: a strong cut throws the upper body limp for a moment (0.35-0.6 s) and",
                            "it catches itself on its feet. How long, as a share: 1 = as tuned, 2 = twice as long, 0 = off.")
                    .defineInRange("partialRagdollFlinch", 1.0, 0.0, 3.0);
            weaponDrag = sharedBody(common.weaponDrag);
            weaponDragStrength = sharedBody(common.weaponDragStrength);
            stickyProjectiles = sharedBody(common.stickyProjectiles);
            pinning = sharedBody(common.pinning);
            b.pop();

            b.push("gore");
            goreLevel = b.comment("OFF: no blood. LOW: particles only. FULL: decals, wounds and dismemberment.")
                    .defineEnum("level", GoreLevel.FULL);
            dismemberment = sharedBody(common.dismemberment);
            gibs = sharedBody(common.gibs);
            partialDamage = sharedBody(common.partialDamage);
            partialDamageAmount = sharedBody(common.partialDamageAmount);
            bulletHoles = sharedBody(common.bulletHoles);
            dismemberEase = sharedBody(common.dismemberEase);
            deathThroes = sharedBody(common.deathThroes);
            lastingWounds = b.comment("Living mobs keep visible wounds where they were hit and drip a blood trail when badly hurt.")
                    .define("lastingWounds", true);
            fineWounds = b.comment("Very big bodies (a giant, a dragon, a mob grown by a syringe) have voxels as big as their texture's pixels",
                            "drawn that big. With this on, their voxels split finer where they are hit, so cuts, holes and blood edges",
                            "stay as sharp as on a normal mob. Only near the wound, and only on this screen: what the server keeps is the same.")
                    .define("fineWounds", true);
            fineWoundsAbove = b.comment("Fine wounds: voxels bigger than this (blocks, as drawn) split where hit. A normal mob's are 1/16 (0.0625).")
                    .defineInRange("fineWoundsAbove", 1.0 / 12.0, 0.04, 1.0);
            innerOrgans = b.comment("Experimental: torsos opened by cuts, holes, halving or gibbing show organs inside (spine and ribs, lungs,",
                            "heart, liver, stomach, guts), heads a brain, in any red-blooded mob with a skeleton, modded ones too.",
                            "Big wounds, cuts in two, torn limbs and gibbing let organs out: they hang on their cords, swing, tear",
                            "free and lie about bleeding (drawn only, never drops). The undead's are rotten. Applies to wounds made",
                            "after it is turned on.")
                    .define("innerOrgans", false);
            screenSplatter = b.comment("Close-range gore briefly splatters blood on your screen.")
                    .define("screenSplatter", true);
            woundStreams = b.comment("Round 76: a gun's bullet wound, on a living mob or a body, streams blood out of the hole for a few seconds",
                            "(bigger rounds and closer shots longer and harder). Needs gore level FULL.")
                    .define("woundStreams", true);
            bloodAmount = b.comment("Multiplies how much blood every hit throws.")
                    .defineInRange("bloodAmount", 0.6, 0.1, 4.0);
            bloodQuality = b.comment("Blood detail. LOW: fewer drops, no extras (for weak computers). MEDIUM: fewer drops, no ceiling drips,",
                            "rain runoff or clouds in bloody water. HIGH: all of it. ULTRA: more drops still.")
                    .defineEnum("bloodQuality", BloodQuality.HIGH);
            forceSpray = b.comment("Blood flies as hard as the hit: a punch drips close, a rifle round throws fast streaks and mist",
                            "across the room, with a little back-spatter at the entry. Off = the classic spray.")
                    .define("forceSpray", false);
            spatterShapes = b.comment("Stains show how each drop flew: a glancing drop leaves a slightly longer mark with a small tail.")
                    .define("spatterShapes", true);
            ceilingDrips = b.comment("Blood on ceilings and overhangs drips down now and then.")
                    .define("ceilingDrips", true);
            bodySpatter = b.comment("Close kills spatter blood on the attacker and nearby mobs; water and rain wash it off.")
                    .define("bodySpatter", true);
            rainRunoff = b.comment("Rain thins fresh blood pink and runs it off ledges and into water.")
                    .define("rainRunoff", true);
            destruction = sharedBody(common.destruction);
            meleeWounds = sharedBody(common.meleeWounds);
            streamerSafe = b.comment("Replace blood with neutral grey dust and disable dismemberment.")
                    .define("streamerSafe", false);
            bloodColorOverride = b.comment("Force one blood colour for every mob, as #RRGGBB. Empty = per-mob colours.")
                    .define("bloodColorOverride", "");
            blood = b.comment("Visceral's blood, all of it, on or off (the first switch under Blood on the Gore page, also on Overview and",
                            "Accessibility). On: sprays, drips, pools, stains, smears and footprints; blood on mobs, players and bodies, on",
                            "weapons, items, armour and Create machines; drops falling from ceilings, wounds and swung blades; blood in water;",
                            "the blood gun; blood on your screen. Off: none of it is drawn, for another blood mod (Cruor, Hematic) to do or for",
                            "none at all. Wounds, cuts, lost limbs, organs and bones stay, and bleeding still hurts. What the server keeps (blood",
                            "on mobs, gear and water) is kept and shows again when this is turned back on. (Streamer safe is another thing: grey",
                            "dust, nothing torn off.)")
                    .define("blood", true);
            ownBloodColor = b.comment("The colour of your own blood, as #RRGGBB, for roleplay: in your wounds, sprays and body, as every",
                            "player with Visceral sees it on a server with it. Empty = red. (Blood colour above, theirs, wins on their screen.)")
                    .define("ownBloodColor", "");
            maxDecals = b.comment("Blood decals kept on blocks at once.").defineInRange("maxDecals", 512, 0, 32768);
            maxStainsPerTick = b.comment("Blood splats painted on blocks at most each game tick. More wait a tick or two (a few hundred at most);",
                            "past that they are left out. A blast on a crowd threw thousands at once.")
                    .defineInRange("maxStainsPerTick", 48, 1, 4096);
            decalLifetimeSeconds = b.comment("Seconds before a blood decal fades away.").defineInRange("decalLifetimeSeconds", 120, 5, 14400);
            bloodDrips = b.comment("A freshly bloodied blade drips for a few seconds, and feet soaked in blood leave red footprints.")
                    .define("bloodDrips", true);
            bloodyWaterFog = b.comment("Under water in a cloud of blood the water around you turns red and murky (see bloodyWater).")
                    .define("bloodyWaterFog", true);
            bloodDebug = b.comment("Debug: say in the log (lines starting \"Visceral blood:\") and in the top left corner what blood this game is",
                            "told of on mobs, armour and items, and how much of it is painted where. Off in play.")
                    .define("bloodDebug", false);
            bloodStyle = b.comment("Blood colour, A or B, for all blood at once (sprays, pools, stains, blood on mobs, weapons, water, the",
                            "screen). CLASSIC (A): as it always was. DRAG (B): the look of a dragged body's smear: an even mid tone, never",
                            "soaked near black, not darkened by dirt or grass. Each mob's own colour (a creeper's green) keeps its hue.",
                            "DRAG is the default since Sam chose it (2026-11-15).")
                    .defineEnum("bloodStyle", BloodStyle.DRAG);
            b.pop();

            spookyCorpses = sharedBody(common.spookyCorpses);

            b.push("fade");
            fadeStyle = b.comment("How a dead body goes at the end of its time. SINK: it sinks into the ground. DUST: it turns to ash and crumbles",
                            "away a texel at a time, each flake blowing off on the wind and fading to nothing (as in Avengers: Endgame).")
                    .defineEnum("fadeStyle", FadeStyle.SINK);
            dustSeconds = b.comment("DUST: seconds a body takes to crumble away (big mobs take a little longer, up to twice this).")
                    .defineInRange("dustSeconds", 6.0, 1.0, 60.0);
            dustStart = b.comment("DUST: where it starts to crumble. RANDOM_LIMB: from the end of a limb (a hand, a foot, a tail), inward.",
                            "FEET_UP: from the feet up. HEAD_DOWN: from the head down.")
                    .defineEnum("dustStart", DustStart.RANDOM_LIMB);
            dustWindDirection = b.comment("DUST: the way the wind blows the ash, in degrees: 0 north, 90 east, 180 south, 270 west.")
                    .defineInRange("dustWindDirection", 90, 0, 359);
            dustWind = b.comment("DUST: how hard the wind blows the ash (blocks per second). 0: it rises and curls where it is.")
                    .defineInRange("dustWind", 0.6, 0.0, 4.0);
            dustColour = b.comment("DUST: the ash's colour, as #RRGGBB (each texel's own lightness shows through it). Empty: ash grey.")
                    .define("dustColour", "", o -> o instanceof String s && (s.isEmpty() || s.matches("#?[0-9a-fA-F]{6}")));
            b.pop();

            b.push("camera");
            deathCamera = b.comment("When you die, the camera follows your own ragdoll.").define("deathCamera", true);
            eyeLids = b.comment("Knocked down or getting up, your eyelids droop and blink slowly over the view. Asleep or knocked out they are shut:",
                            "hold use to lift them.")
                    .define("eyeLids", true);
            deathEyesClose = b.comment("When you die, you see through your dying body's eyes as they close; then on black the respawn",
                            "options fade in (no red death screen). Off: the death screen as before (and the death camera if on).")
                    .define("deathEyesClose", true);
            headImpactShake = b.comment("Head impact shake: in first person, your head striking something (your ragdoll's head hitting the",
                            "ground or a wall, knocked down or dying; your head hitting a ceiling, a hard landing) jolts the view, dims it a",
                            "moment and thuds, by how hard. 0 is off.")
                    .defineInRange("headImpactShake", 1.0, 0.0, 2.0);
            carnivoreBiteKick = b.comment("Carnivore bite kick: in first person, your own Carnivore bite jolts the view as the jaws shut (a quick nod",
                            "down, a little roll, a short zoom in) and crunches when it takes flesh. Off: only the bite's own sounds.")
                    .define("carnivoreBiteKick", true);
            deathCameraOrbit = b.comment("The death camera circles your body slowly (it always eases out from your eyes). Never with Reduced motion.")
                    .define("deathCameraOrbit", true);
            grabArmPose = b.comment("Holding a body, both arms reach for the grip (first and third person), sway with its pull and tremble with a heavy one.")
                    .define("grabArmPose", true);
            punchyYields = b.comment("With Punchy: while Visceral's own first-person arms show (holding a body with both hands, crawling) and",
                            "while you lie knocked down or dying, Punchy stands down; its punches and arms come back when they end.",
                            "Off: Punchy keeps the first-person arms all the time, and Visceral draws none of its own.")
                    .define("punchyYields", true);
            b.pop();

            b.push("hud");
            bodyPanel = b.comment("Show your body on screen: each part green to red as it is hurt, black when lost, blinking when it bleeds.",
                            "It fades away after 5 seconds at full health and comes back when you are hurt.")
                    .define("bodyPanel", true);
            bodyPanelCorner = b.comment("Which corner of the screen the body panel sits in.")
                    .defineEnum("bodyPanelCorner", PanelCorner.TOP_LEFT);
            bodyPanelX = b.comment("How far in from the side of its corner the body panel sits (GUI pixels). It always stays on screen.")
                    .defineInRange("bodyPanelX", 4, 0, 1000);
            bodyPanelY = b.comment("How far in from the top or bottom of its corner the body panel sits (GUI pixels). It always stays on screen.")
                    .defineInRange("bodyPanelY", 4, 0, 1000);
            bodyPanelScale = b.comment("How big the body panel is drawn: 1 = one GUI pixel per panel pixel (two at GUI scale 1), 2 = twice that.")
                    .defineInRange("bodyPanelScale", 1, 1, 4);
            welcomeShown = b.comment("Internal: the one-time welcome line in chat was shown. Set it to false to see it again.")
                    .define("welcomeShown", false);
            bodyHints = b.comment("Internal: how many more times the hint by the crosshair says how to use a body (search, drag). 0: never.")
                    .defineInRange("bodyHints", 5, 0, 100);
            downHints = b.comment("Internal: how many more times the hint by the crosshair says how to open your eyes and struggle, lying down. 0: never.")
                    .defineInRange("downHints", 3, 0, 100);
            pinataTipYear = b.comment("Internal: the year the Halloween tip on how to turn Pinata mode on was last shown.")
                    .defineInRange("pinataTipYear", 0, 0, 9999);
            colourBlindPanel = b.comment("Body panel colours anyone can tell apart: blue (unhurt) through yellow to orange (badly hurt), with",
                            "badly hurt parts dotted as well, instead of green to red.")
                    .define("colourBlindPanel", false);
            gripIndicator = b.comment("Under the crosshair: an open hand when you can grab a body, a closed one while you hold it, and a",
                            "bar for how heavy it is (red: too heavy to lift, it only drags).")
                    .define("gripIndicator", true);
            downBar = b.comment("Lying knocked down, knocked out or asleep: a small bar under the crosshair shows how long is left.")
                    .define("downBar", true);
            b.pop();

            b.push("accessibility");
            reducedMotion = b.comment("Less motion on screen: no head-impact jolt or shake, no hit-feel camera kick, no crawling head bob and",
                            "a level death camera. Even without it, these follow the game's own View Bobbing, Damage Tilt and Distortion Effects.")
                    .define("reducedMotion", false);
            b.pop();

            b.push("debug");
            debugRender = b.comment("Draw physics bodies, joints and hit impulses.").define("debugRender", false);
            debugOverlay = b.comment("Show ragdoll stats on the F3 screen.").define("debugOverlay", false);
            debugCommands = b.comment("The /ragdoll commands (spawn, impulse, slowmo, clear, debug, stats), for testing and filming.",
                            "Takes effect on joining a world. The Try it buttons in the Visceral menu work without them.")
                    .define("debugCommands", false);
            ghostStream = b.comment("Online: draw the pose this client streams for a body it owns as a see-through second body, where the",
                            "other players see it (a tenth of a second behind). For testing the streaming.")
                    .define("ghostStream", false);
            repairPoseStack = b.comment("A draw that failed part way (Visceral's, or any mod's that another catches) can leave the world's pose",
                            "stack pushed, and the game then stops with \"Pose stack not empty\". On, Visceral puts it right before the game checks,",
                            "and says so once in the log. Off only to find which mod leaves it.")
                    .define("repairPoseStack", true);
            tuningVersion = b.comment("Internal: lets updates adjust default tuning. Do not edit.").defineInRange("tuningVersion", 0, 0, Integer.MAX_VALUE);
            b.pop();

            // the client settings a server with forceClientSettings on sets for every player
            forcedBy(goreLevel, common.lookGoreLevel);
            forcedBy(blood, common.lookBlood);
            forcedBy(bloodAmount, common.lookBloodAmount);
            forcedBy(streamerSafe, common.lookStreamerSafe);
            forcedBy(bloodStyle, common.lookBloodStyle);
            forcedBy(forceSpray, common.lookForceSpray);
            forcedBy(lastingWounds, common.lookLastingWounds);
            forcedBy(innerOrgans, common.lookInnerOrgans);
            forcedBy(fadeStyle, common.lookFadeStyle);
            forcedBy(ragdollsEnabled, common.lookRagdolls);
            forcedBy(playerRagdolls, common.lookPlayerRagdolls);
            forcedBy(maxActiveRagdolls, common.lookMaxActiveRagdolls);
            forcedBy(maxCorpses, common.lookMaxCorpses);
            forcedBy(simulationDistance, common.lookSimulationDistance);
            forcedBy(hitReactions, common.lookHitReactions);
            forcedBy(hitReactionStrength, common.lookHitReactionStrength);
            forcedBy(livingMotion, common.lookLivingMotion);
            forcedBy(heavyDust, common.lookHeavyDust);
            forcedBy(heavyDustWeight, common.lookHeavyDustWeight);
            forcedBy(burnMarks, common.lookBurnMarks);
            forcedBy(corpseRot, common.lookCorpseRot);
            forcedBy(burnToBone, common.lookBurnToBone);
            forcedBy(footprints, common.lookFootprints);
            forcedBy(corpseDragging, common.lookCorpseDragging);
            forcedBy(getUpStyles, common.lookGetUpStyles);
            forcedBy(throwCharging, common.lookThrowCharging);
            forcedBy(killMoment, common.lookKillMoment);
            forcedBy(hitFeelStrength, common.lookHitFeelStrength);
            forcedBy(partialRagdollFlinch, common.lookPartialRagdollFlinch);
            forcedBy(fineWounds, common.lookFineWounds);
            forcedBy(fineWoundsAbove, common.lookFineWoundsAbove);
            forcedBy(spatterShapes, common.lookSpatterShapes);
            forcedBy(ceilingDrips, common.lookCeilingDrips);
            forcedBy(bodySpatter, common.lookBodySpatter);
            forcedBy(rainRunoff, common.lookRainRunoff);
            forcedBy(bloodColorOverride, common.lookBloodColorOverride);
            forcedBy(decalLifetimeSeconds, common.lookDecalLifetimeSeconds);
            forcedBy(bloodDrips, common.lookBloodDrips);
            forcedBy(woundStreams, common.lookWoundStreams);
            forcedBy(bloodyWaterFog, common.lookBloodyWaterFog);
            forcedBy(dustSeconds, common.lookDustSeconds);
            forcedBy(dustStart, common.lookDustStart);
            forcedBy(dustWindDirection, common.lookDustWindDirection);
            forcedBy(dustWind, common.lookDustWind);
            forcedBy(dustColour, common.lookDustColour);
            forcedBy(deathCamera, common.lookDeathCamera);
            forcedBy(eyeLids, common.lookEyeLids);
            forcedBy(deathEyesClose, common.lookDeathEyesClose);
            forcedBy(grabArmPose, common.lookGrabArmPose);
        }

        /** Records the common setting that holds the server's value for a client setting. */
        private static <T> void forcedBy(ForgeConfigSpec.ConfigValue<T> own, ForgeConfigSpec.ConfigValue<T> server) {
            SERVER_LOOK.put(own, server);
        }
    }

    /** A moved default, taken only where the value was still the old one: a value someone set is kept. */
    private static void moveDefault(ForgeConfigSpec.DoubleValue value, double from, double to) {
        if (Math.abs(value.get() - from) < 1e-6) value.set(to);
    }

    /**
     * One-time common-file changes for existing configs, versioned by tuningVersion: values still at an
     * old default move to the new one, a value someone changed is kept.
     */
    public static void migrateCommon() {
        Common c = COMMON;
        int from = c.tuningVersion.get();
        if (from >= Common.TUNING_VERSION) return;
        if (from < 1 && Math.abs(c.knockdownThreshold.get() - 7.0) < 1e-6) c.knockdownThreshold.set(5.0);
        if (from < 2) c.brainShotsOnPlayers.set(true);
        if (from < 3 && Math.abs(c.limbMultiplier.get() - 0.75) < 1e-6) c.limbMultiplier.set(0.5);
        // a material power still at 1 moves to its tier's base power
        if (from < 4) {
            for (int tier : new int[]{0, 1, 2, 3, 4, -2}) {
                Material m = c.material(tier);
                if (m != null && Math.abs(m.power.get() - 1.0) < 1e-6)
                    m.power.set((double) EdgeQuality.basePower(tier));
            }
        }
        if (from < 5 && c.pinata.get() == Halloween.Mode.AUTO) c.pinata.set(Halloween.Mode.OFF);
        if (from < 6) {
            moveDefault(c.meleeHeadMultiplier, 2.0, 1.6);
            moveDefault(c.limbMultiplier, 0.5, 0.1);
            moveDefault(c.torsoMultiplier, 1.0, 0.28);
            moveDefault(c.bleedRate, 0.05, 0.036);
            moveDefault(c.limbLossEase, 1.0, 0.02);
            moveDefault(c.physicsGrip, 1.0, 1.02);
            if (c.clotSeconds.get() == 20) c.clotSeconds.set(14);
            if (c.armourMode.get() == ArmourMode.SIMPLE)
                c.armourMode.set(ArmourMode.DETAILED);
            if (c.restlessUndead.get() == Halloween.Mode.AUTO) c.restlessUndead.set(Halloween.Mode.OFF);
            c.skeletonRemains.set(false);
        }
        c.tuningVersion.set(Common.TUNING_VERSION);
        COMMON_SPEC.save();
    }

    /** The client settings a server can force. */
    public static List<ForgeConfigSpec.ConfigValue<?>> forcible() {
        return List.copyOf(SERVER_LOOK.keySet());
    }

    /** The common setting that holds the server's value for a client setting, else null. */
    @Nullable
    public static ForgeConfigSpec.ConfigValue<?> serverLook(ForgeConfigSpec.ConfigValue<?> own) {
        return SERVER_LOOK.get(own);
    }

    /** Is this setting forced by the server right now? */
    public static boolean forcedNow(ForgeConfigSpec.ConfigValue<?> own) {
        return serverValues != null && SERVER_LOOK.containsKey(own) && COMMON.forceClientSettings.get();
    }

    /**
     * A setting's effective value for this player: the server's own when its values are in place and it
     * forces this setting, else {@link #setting}.
     */
    public static <T> T look(ForgeConfigSpec.ConfigValue<T> own) {
        if (serverValues != null) {
            ForgeConfigSpec.ConfigValue<?> server = SERVER_LOOK.get(own);
            if (server != null && COMMON.forceClientSettings.get()) return (T) server.get();
        }
        return setting(own);
    }

    public static final class Material {
        public final ForgeConfigSpec.DoubleValue edge;
        public final ForgeConfigSpec.DoubleValue power;

        Material(ForgeConfigSpec.Builder b, String name, double edge, double power) {
            this.edge = b.comment(name + ": how clean its edge cuts, 0 (chewing, ragged) to 1 (razor, thin and straight).")
                    .defineInRange(name + "Edge", edge, 0.0, 1.0);
            this.power = b.comment(name + ": how deep its cuts go, against an iron blade's (1). Wood 0.3 (nicks), stone 0.55,",
                            "gold 0.45, iron 1, diamond 1.3, netherite 1.5. Under 1 it never cuts clean through.")
                    .defineInRange(name + "Power", power, 0.1, 8.0);
        }
    }

    public static final class Common {
        public Material wood;
        public Material stone;
        public Material gold;
        public Material iron;
        public Material diamond;
        public Material netherite;

        /** Version the common migrations run through: see {@link VisceralConfig#migrateCommon}. */
        static final int TUNING_VERSION = 6;

        public final ForgeConfigSpec.BooleanValue sendImpacts;
        public final ForgeConfigSpec.BooleanValue knockdowns;
        public final ForgeConfigSpec.DoubleValue knockdownThreshold;
        /** Players have a knock-down threshold of their own ({@link #playerKnockdownThreshold}); off, they go by {@link #knockdownThreshold} as mobs do. */
        public final ForgeConfigSpec.BooleanValue playerKnockdownOwnThreshold;
        /** The threshold a player is knocked down at, with {@link #playerKnockdownOwnThreshold} on. */
        public final ForgeConfigSpec.DoubleValue playerKnockdownThreshold;
        public final ForgeConfigSpec.DoubleValue knockdownMinSeconds;
        public final ForgeConfigSpec.DoubleValue knockdownMaxSeconds;
        /** A kicking mod's jump-kick, dropkick or strong kick throws what it struck as a ragdoll along the kick. */
        public final ForgeConfigSpec.BooleanValue kickRagdolls;
        /** How hard that throw is. */
        public final ForgeConfigSpec.DoubleValue kickRagdollStrength;
        /** A kick on the ground dealing at least this much (before armour) floors as a jump-kick does. */
        public final ForgeConfigSpec.DoubleValue kickStrongDamage;
        /** How long sleep lasts, mobs and players alike. */
        public final ForgeConfigSpec.DoubleValue sleepSeconds;
        public final ForgeConfigSpec.BooleanValue headKnockOuts;
        public final ForgeConfigSpec.DoubleValue knockOutForce;
        /** How long a knock-out lasts for a blow just strong enough for one, in seconds... */
        public final ForgeConfigSpec.DoubleValue knockOutMinSeconds;
        /** ...rising with the blow (three times the strength needed) to this. */
        public final ForgeConfigSpec.DoubleValue knockOutMaxSeconds;
        /** Players can be knocked out by a blunt blow to the head too, by the same rule. */
        public final ForgeConfigSpec.BooleanValue knockOutPlayers;
        /** The share of the time left a player lying down takes off with each press (jump): 0 means no struggling. */
        public final ForgeConfigSpec.DoubleValue struggleShare;
        /** ...and the most struggling can take off, as a share of the whole length. */
        public final ForgeConfigSpec.DoubleValue struggleCap;
        /** Extra hit strength toward a knockdown when a leg is hit. */
        public final ForgeConfigSpec.DoubleValue legKnockdownBonus;
        /** Invert which side sideways swings push mobs (Epic Fight). */
        public final ForgeConfigSpec.BooleanValue invertEpicFightSides;
        public final ForgeConfigSpec.BooleanValue crippling;
        public final ForgeConfigSpec.BooleanValue revive;
        /** Reanimation agent on a dead body raises that body (rotting, hostile, slower) instead of a plain zombie. */
        public final ForgeConfigSpec.BooleanValue reanimateSameBody;
        public final ForgeConfigSpec.BooleanValue slimeBrood;
        /** Slimes burst under a high force. */
        public final ForgeConfigSpec.BooleanValue slimeBurst;
        /** ...the force that bursts one, in blocks per second... */
        public final ForgeConfigSpec.DoubleValue slimeBurstForce;
        /** ...the fall that bursts one, in blocks (0: falls never do). */
        public final ForgeConfigSpec.DoubleValue slimeBurstFall;
        public final ForgeConfigSpec.BooleanValue halving;
        public final ForgeConfigSpec.BooleanValue materials;
        public final ForgeConfigSpec.BooleanValue playerKnockdowns;
        public final ForgeConfigSpec.BooleanValue selfRagdoll;
        public final ForgeConfigSpec.BooleanValue mobGrabbing;
        /** Mobs flying this fast (blocks per second) become ragdolls. */
        public final ForgeConfigSpec.DoubleValue flingSpeed;
        /** A mob hitting the ground this fast becomes a ragdoll. */
        public final ForgeConfigSpec.DoubleValue fallFlingSpeed;
        /** Weight in a fall: a mob's own fall, the ground, and what a landing lands on. */
        public final ForgeConfigSpec.BooleanValue heavyFalls;
        /** A flying body runs into the mobs and players in its way. */
        public final ForgeConfigSpec.BooleanValue bodyImpacts;
        /** A blow that reaches the brain kills outright. */
        public final ForgeConfigSpec.BooleanValue brainShots;
        /** Brain shots kill players too. */
        public final ForgeConfigSpec.BooleanValue brainShotsOnPlayers;
        /** ...the force a blow needs to reach the brain, as a share of the usual. */
        public final ForgeConfigSpec.DoubleValue brainShotForce;
        /** The zombie family's health multiplier. */
        public final ForgeConfigSpec.DoubleValue zombieToughness;
        /** Worn armour turns blows it is strong enough for, and breaks under blows far beyond its strength. */
        public final ForgeConfigSpec.BooleanValue armourDeflects;
        /** A shield in hand stops what strikes it where it is drawn, raised or not. */
        public final ForgeConfigSpec.BooleanValue passiveShields;
        /** How worn armour works: SIMPLE or DETAILED. */
        public final ForgeConfigSpec.EnumValue<ArmourMode> armourMode;
        /** How readily shots and blows go through worn armour. */
        public final ForgeConfigSpec.DoubleValue armourPiercing;
        /** Armour counted as another material, "item=tier" (leather, iron, diamond, netherite). */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> armourTiers;
        /** Weapon corrections, "key=kind". */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> weaponOverrides;
        /** LesRaisins Tactical melee weapons, "meleeId=kind". */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> lrtacticalWeapons;
        /** Gun calibres by ammo id, "ammoId=class" (pistol, intermediate, rifle, anti_materiel, buckshot, or none). */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> gunCalibres;
        /** Projectile wounds, "key=wound" (cut, pierce, blunt, burn, none), by a whole id, a tag or a wildcard. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> projectileWounds;
        /** A projectile whose id says slash, blade or cleave cuts a long slice along its flight, unless {@link #projectileWounds} names it. */
        public final ForgeConfigSpec.BooleanValue slashProjectilesCut;
        /** How big each calibre's wound is, "class=scale". */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> gunWoundSizes;
        /** A gun's wound by the range: bigger from close, smaller from far off. */
        public final ForgeConfigSpec.BooleanValue gunRangeWounds;
        /** ...and how much the range changes it (0: no change). */
        public final ForgeConfigSpec.DoubleValue gunRangeStrength;
        /** Words that make a weapon blunt, found in its item id, class, tags or category. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> bluntWeaponWords;
        public final ForgeConfigSpec.BooleanValue bluntWeapons;
        /** ...how hard the shove is (1 as tuned, 0: a blunt blow pushes no more than any other). */
        public final ForgeConfigSpec.DoubleValue bluntPush;
        /** ...how much of it a boss takes (0: none, 1: as a mob its size). */
        public final ForgeConfigSpec.DoubleValue bluntBossPush;
        /** Blunt heads, "key=head" (or "key=head:weight"). */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> weaponHeads;
        public final ForgeConfigSpec.BooleanValue bluntCarry;
        /** Mob ids Visceral leaves alone (optionally a whole mod, "modid:*"). */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> mobBlacklist;
        /** Vehicles, siege engines and machines from any mod are left alone, as blacklisted mobs. */
        public final ForgeConfigSpec.BooleanValue machinesLeftAlone;
        /** Entity ids and whole mods ("modid:*") never taken for machines. */
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> notMachines;
        /** A carved pumpkin worn on the head is a head of its own. */
        public final ForgeConfigSpec.EnumValue<Halloween.Mode> pumpkinHeads;
        /** Undead that won't stay down. */
        public final ForgeConfigSpec.EnumValue<Halloween.Mode> restlessUndead;
        /** Carving pumpkins where you strike, and lighting them with a torch. */
        public final ForgeConfigSpec.EnumValue<Halloween.Mode> pumpkinCarving;
        /** Candy and confetti instead of blood. */
        public final ForgeConfigSpec.EnumValue<Halloween.Mode> pinata;
        public final ForgeConfigSpec.BooleanValue lootBags;
        public final ForgeConfigSpec.IntValue lootBagSeconds;
        public final ForgeConfigSpec.BooleanValue mobLootBags;
        /** Whether a mob whose body keeps its gear keeps its ordinary drops there as well. */
        public final ForgeConfigSpec.BooleanValue mobBodyLoot;
        /** A lethal blow leaves a player dying, not dead. */
        public final ForgeConfigSpec.BooleanValue downedState;
        /** The dying state in single player too. */
        public final ForgeConfigSpec.BooleanValue downedAlone;
        /** A dying player bleeds out after this many seconds; 0 holds them until they choose or someone comes. */
        public final ForgeConfigSpec.IntValue bleedOutSeconds;
        public final ForgeConfigSpec.BooleanValue bodyPartDamage;
        /** Body-part damage for players too. */
        public final ForgeConfigSpec.BooleanValue bodyPartDamageOnPlayers;
        public final ForgeConfigSpec.DoubleValue headMultiplier;
        /** The head multiplier for melee hits. */
        public final ForgeConfigSpec.DoubleValue meleeHeadMultiplier;
        /** The share of the head multipliers a blow that only goes through the face takes. */
        public final ForgeConfigSpec.DoubleValue faceHitShare;
        /** Extra headshot multiplier for gun-mod hits, on top of the gun's own headshot bonus. */
        public final ForgeConfigSpec.DoubleValue gunHeadMultiplier;
        public final ForgeConfigSpec.DoubleValue limbMultiplier;
        public final ForgeConfigSpec.DoubleValue torsoMultiplier;
        /** The torso multiplier for gunshots and bullet-fast projectiles, in place of {@link #torsoMultiplier}. */
        public final ForgeConfigSpec.DoubleValue gunTorsoMultiplier;
        /** How much more it takes to kill a mob: ordinary damage costs this many times less health. */
        public final ForgeConfigSpec.DoubleValue sustain;
        /** The same for players. */
        public final ForgeConfigSpec.DoubleValue playerSustain;
        /** Players heal at one steady pace; off, the game heals as always. */
        public final ForgeConfigSpec.BooleanValue slowPlayerHealing;
        /** A player's hurt body parts and legs mend only with treatment; dying still resets them. */
        public final ForgeConfigSpec.BooleanValue woundsNeedTreatment;
        /** The gameplay preset picked in the menu; changing this line in the file re-applies nothing. */
        public final ForgeConfigSpec.EnumValue<GameplayPresets.Preset> gameplayPreset;
        /** The settings from before a preset was picked, put back by Custom; written from the menu. */
        public final ForgeConfigSpec.ConfigValue<String> presetSnapshot;
        /** How much more it takes to kill the undead, on top of sustain, the head included. */
        public final ForgeConfigSpec.DoubleValue undeadSustain;
        /** A mob's arrow at another mob costs what a player's full draw would. */
        public final ForgeConfigSpec.BooleanValue mobShotsFullDraw;
        /** A recruit takes blows from anyone but a player whole. */
        public final ForgeConfigSpec.BooleanValue recruitsFullBlows;
        /** Players get hurt like mobs: bleeding wounds, lost arms and lost legs. */
        public final ForgeConfigSpec.BooleanValue playerInjuries;
        /** A player whose legs are badly hurt crawls like a crippled zombie. */
        public final ForgeConfigSpec.BooleanValue playerLegCrawl;
        /** How much harder a mob's high fall hits, per block past the safe three (0: as the game has it). */
        public final ForgeConfigSpec.DoubleValue fallDamageCurve;
        /** The same for players (0: as the game has it). */
        public final ForgeConfigSpec.DoubleValue playerFallDamageCurve;
        /** A hard landing wounds the part that struck the ground first. */
        public final ForgeConfigSpec.BooleanValue fallGore;
        public final ForgeConfigSpec.BooleanValue bleeding;
        /** Health lost per second per point of wounding damage. */
        public final ForgeConfigSpec.DoubleValue bleedRate;
        /** ...and a ceiling on all of it at once. */
        public final ForgeConfigSpec.DoubleValue bleedMaxPerSecond;
        /** Seconds for an ordinary wound to stop bleeding. */
        public final ForgeConfigSpec.IntValue clotSeconds;
        /** A wound dealing at least this share of a mob's max health never clots. */
        public final ForgeConfigSpec.DoubleValue deepWound;
        /** The share of their most health hurt mobs heal a minute; 0 keeps them from healing. */
        public final ForgeConfigSpec.DoubleValue mobHealing;
        public final ForgeConfigSpec.BooleanValue limbLoss;
        /** A limb fitted with a prosthesis is metal or wood: it sparks and dents, does not bleed, and does not make its wearer limp. */
        public final ForgeConfigSpec.BooleanValue prosthetics;
        /** With Legendary Survival Overhaul, its body-part damage goes on the part Visceral found the blow on. */
        public final ForgeConfigSpec.BooleanValue lsoHitParts;
        /** With Legendary Survival Overhaul, its own leg penalties stand in for Visceral's limp. */
        public final ForgeConfigSpec.BooleanValue lsoLegPenalties;
        /** With Cripple, a limb Visceral takes off from a player is lost to Cripple too. */
        public final ForgeConfigSpec.BooleanValue crippleLostLimbs;
        public final ForgeConfigSpec.DoubleValue limbLossEase;
        /** A weapon blow to an arm or a leg can kill; off, such a blow leaves at least half a heart. */
        public final ForgeConfigSpec.BooleanValue limbHitsCanKill;
        public final ForgeConfigSpec.DoubleValue limpSlowdown;
        public final ForgeConfigSpec.IntValue limpSeconds;
        public final ForgeConfigSpec.DoubleValue crawlSlowdown;
        public final ForgeConfigSpec.BooleanValue stagger;
        public final ForgeConfigSpec.DoubleValue staggerThreshold;
        public final ForgeConfigSpec.DoubleValue staggerSlowdown;
        /** Version the common migrations have run through: {@link VisceralConfig#migrateCommon}. */
        public final ForgeConfigSpec.IntValue tuningVersion;
        public final ForgeConfigSpec.BooleanValue syringes;
        public final ForgeConfigSpec.IntValue flashFreezeSeconds;
        public final ForgeConfigSpec.IntValue materialSerumSeconds;
        public final ForgeConfigSpec.IntValue sizeSerumSeconds;
        /** Growth Serum: a giant smashes blocks. */
        public final ForgeConfigSpec.BooleanValue sizeTerrain;
        /** Growth Serum: blocks the giant smashes drop as if mined. Off: they are simply gone. */
        public final ForgeConfigSpec.BooleanValue sizeTerrainDrops;
        /** Growth Serum: the most blocks a giant smashes in one tick, for performance. */
        public final ForgeConfigSpec.IntValue sizeBlocksPerTick;
        /** Iron Serum: the share of an iron body, by weight, it can lose before it dies. */
        public final ForgeConfigSpec.DoubleValue ironLossToDie;
        /** Sand Serum: seconds a hole in a sand body takes to fill in again. */
        public final ForgeConfigSpec.IntValue sandWoundRegrowSeconds;
        /** Sand Serum: no longer used; kept so older config files load. */
        public final ForgeConfigSpec.DoubleValue sandBiteDamage;
        /** Sand Serum: the time constant the sandman's bonus size wears off with. */
        public final ForgeConfigSpec.IntValue sandBonusSeconds;
        /** Sand Serum: no longer used; kept so older config files load. */
        public final ForgeConfigSpec.DoubleValue sandDissolveSeconds;
        public final ForgeConfigSpec.DoubleValue sandEatPauseSeconds;
        public final ForgeConfigSpec.DoubleValue sandGibDissolveSeconds;
        /** Perma-Mend: a player or mob on it cannot die (only /kill and the void still kill). */
        public final ForgeConfigSpec.BooleanValue permaMendUndying;
        /** Perma-Mend: a mob held on the edge this long is moved to a safe spot, or let die with none; 0: never. */
        public final ForgeConfigSpec.IntValue permaMendMobStuckSeconds;
        /** Hero Serum: seconds a dose lasts. */
        public final ForgeConfigSpec.IntValue heroSerumSeconds;
        public final ForgeConfigSpec.BooleanValue heroSerumInSurvival;
        /** Hero flight speed (blocks per second). */
        public final ForgeConfigSpec.DoubleValue heroFlySpeed;
        /** Hero dash speed, holding sprint too (blocks per second). */
        public final ForgeConfigSpec.DoubleValue heroDashSpeed;
        /** Launch speed (blocks per second) at a full 3-second charge. */
        public final ForgeConfigSpec.DoubleValue heroLaunchSpeed;
        /** The most one blow of a hero's does to a boss (half hearts). */
        public final ForgeConfigSpec.DoubleValue heroBossDamage;
        /** Does a hero's force break blocks: off by default. */
        public final ForgeConfigSpec.BooleanValue heroBreaksBlocks;
        /** The hardest block a hero's force breaks. */
        public final ForgeConfigSpec.DoubleValue heroBreakHardness;
        /** Seconds a hero's beam scorch lasts. */
        public final ForgeConfigSpec.DoubleValue heroScorchSeconds;
        public final ForgeConfigSpec.DoubleValue flingSpeedUnused$placeholder = null;
        public final ForgeConfigSpec.BooleanValue skeletonRemains;
        public final ForgeConfigSpec.IntValue playerRemainsMinutes;
        public final ForgeConfigSpec.IntValue mobRemainsMinutes;
        public final ForgeConfigSpec.BooleanValue butchery;
        public final ForgeConfigSpec.IntValue butcherySeconds;
        public final ForgeConfigSpec.BooleanValue bloodyWeapons;
        public final ForgeConfigSpec.BooleanValue skinBlood;
        public final ForgeConfigSpec.IntValue livingBloodSeconds;
        public final ForgeConfigSpec.BooleanValue bloodyWater;
        public final ForgeConfigSpec.BooleanValue bloodyGear;
        public final ForgeConfigSpec.BooleanValue swingDroplets;
        public final ForgeConfigSpec.BooleanValue createMachineBlood;
        public final ForgeConfigSpec.BooleanValue jcraftHits;
        public final ForgeConfigSpec.DoubleValue jcraftBarrageGap;
        public final ForgeConfigSpec.ConfigValue<List<? extends String>> jcraftCuttingStands;
        public final ForgeConfigSpec.BooleanValue fracturePointPlates;
        public final ForgeConfigSpec.BooleanValue debugKnockdowns;
        public final ForgeConfigSpec.BooleanValue createMachinesOnBodies;
        public final ForgeConfigSpec.BooleanValue createGrindLeftovers;
        public final ForgeConfigSpec.BooleanValue createPressOnBodies;
        public final ForgeConfigSpec.BooleanValue createPressHurtsMobs;
        public final ForgeConfigSpec.BooleanValue streamRagdolls;
        public final ForgeConfigSpec.EnumValue<DragRule> dragDownedPlayers;
        public final ForgeConfigSpec.IntValue bodySeconds;
        public final ForgeConfigSpec.IntValue rotStartSeconds;
        public final ForgeConfigSpec.IntValue rotSeconds;
        public final ForgeConfigSpec.IntValue skeletonSeconds;
        public final ForgeConfigSpec.IntValue maxBodies;
        public final ForgeConfigSpec.IntValue savedBodies;
        public final ForgeConfigSpec.DoubleValue physicsGravity;
        public final ForgeConfigSpec.IntValue physicsSubsteps;
        public final ForgeConfigSpec.DoubleValue physicsGrip;
        public final ForgeConfigSpec.IntValue physicsHz;
        public final ForgeConfigSpec.BooleanValue selfCollision;
        public final ForgeConfigSpec.DoubleValue impulseMultiplier;
        public final ForgeConfigSpec.DoubleValue explosionPush;
        public final ForgeConfigSpec.DoubleValue gunPush;
        public final ForgeConfigSpec.DoubleValue carryStrength;
        public final ForgeConfigSpec.DoubleValue plainHandStrength;
        public final ForgeConfigSpec.DoubleValue maxImpulse;
        public final ForgeConfigSpec.BooleanValue invertSwingSides;
        public final ForgeConfigSpec.BooleanValue halfRagdollOnHit;
        public final ForgeConfigSpec.BooleanValue dyingStumble;
        public final ForgeConfigSpec.BooleanValue weaponDrag;
        public final ForgeConfigSpec.DoubleValue weaponDragStrength;
        public final ForgeConfigSpec.BooleanValue stickyProjectiles;
        public final ForgeConfigSpec.BooleanValue pinning;
        public final ForgeConfigSpec.BooleanValue dismemberment;
        public final ForgeConfigSpec.BooleanValue gibs;
        public final ForgeConfigSpec.BooleanValue partialDamage;
        public final ForgeConfigSpec.DoubleValue partialDamageAmount;
        public final ForgeConfigSpec.BooleanValue bulletHoles;
        public final ForgeConfigSpec.DoubleValue dismemberEase;
        public final ForgeConfigSpec.BooleanValue deathThroes;
        public final ForgeConfigSpec.DoubleValue destruction;
        public final ForgeConfigSpec.DoubleValue meleeWounds;
        public final ForgeConfigSpec.EnumValue<Halloween.Mode> spookyCorpses;
        public final ForgeConfigSpec.BooleanValue forceClientSettings;
        public final ForgeConfigSpec.EnumValue<GoreLevel> lookGoreLevel;
        public final ForgeConfigSpec.BooleanValue lookBlood;
        public final ForgeConfigSpec.DoubleValue lookBloodAmount;
        public final ForgeConfigSpec.BooleanValue lookStreamerSafe;
        public final ForgeConfigSpec.EnumValue<BloodStyle> lookBloodStyle;
        public final ForgeConfigSpec.BooleanValue lookForceSpray;
        public final ForgeConfigSpec.BooleanValue lookLastingWounds;
        public final ForgeConfigSpec.BooleanValue lookInnerOrgans;
        public final ForgeConfigSpec.EnumValue<FadeStyle> lookFadeStyle;
        public final ForgeConfigSpec.BooleanValue lookRagdolls;
        public final ForgeConfigSpec.BooleanValue lookPlayerRagdolls;
        public final ForgeConfigSpec.IntValue lookMaxActiveRagdolls;
        public final ForgeConfigSpec.IntValue lookMaxCorpses;
        public final ForgeConfigSpec.IntValue lookSimulationDistance;
        public final ForgeConfigSpec.BooleanValue lookHitReactions;
        public final ForgeConfigSpec.DoubleValue lookHitReactionStrength;
        public final ForgeConfigSpec.BooleanValue lookLivingMotion;
        public final ForgeConfigSpec.BooleanValue lookHeavyDust;
        public final ForgeConfigSpec.DoubleValue lookHeavyDustWeight;
        public final ForgeConfigSpec.BooleanValue lookBurnMarks;
        public final ForgeConfigSpec.BooleanValue lookCorpseRot;
        public final ForgeConfigSpec.BooleanValue lookBurnToBone;
        public final ForgeConfigSpec.BooleanValue lookFootprints;
        public final ForgeConfigSpec.BooleanValue lookCorpseDragging;
        public final ForgeConfigSpec.BooleanValue lookGetUpStyles;
        public final ForgeConfigSpec.BooleanValue lookThrowCharging;
        public final ForgeConfigSpec.BooleanValue lookKillMoment;
        public final ForgeConfigSpec.DoubleValue lookHitFeelStrength;
        public final ForgeConfigSpec.DoubleValue lookPartialRagdollFlinch;
        public final ForgeConfigSpec.BooleanValue lookFineWounds;
        public final ForgeConfigSpec.DoubleValue lookFineWoundsAbove;
        public final ForgeConfigSpec.BooleanValue lookSpatterShapes;
        public final ForgeConfigSpec.BooleanValue lookCeilingDrips;
        public final ForgeConfigSpec.BooleanValue lookBodySpatter;
        public final ForgeConfigSpec.BooleanValue lookRainRunoff;
        public final ForgeConfigSpec.ConfigValue<String> lookBloodColorOverride;
        public final ForgeConfigSpec.IntValue lookDecalLifetimeSeconds;
        public final ForgeConfigSpec.BooleanValue lookBloodDrips;
        public final ForgeConfigSpec.BooleanValue lookWoundStreams;
        public final ForgeConfigSpec.BooleanValue lookBloodyWaterFog;
        public final ForgeConfigSpec.DoubleValue lookDustSeconds;
        public final ForgeConfigSpec.EnumValue<DustStart> lookDustStart;
        public final ForgeConfigSpec.IntValue lookDustWindDirection;
        public final ForgeConfigSpec.DoubleValue lookDustWind;
        public final ForgeConfigSpec.ConfigValue<String> lookDustColour;
        public final ForgeConfigSpec.BooleanValue lookDeathCamera;
        public final ForgeConfigSpec.BooleanValue lookEyeLids;
        public final ForgeConfigSpec.BooleanValue lookDeathEyesClose;
        public final ForgeConfigSpec.BooleanValue lookGrabArmPose;
        public final ForgeConfigSpec.BooleanValue dustAtDeath;
        public final ForgeConfigSpec.IntValue dustAtDeathSeconds;
        public final ForgeConfigSpec.BooleanValue ashOnFireDeath;
        public final ForgeConfigSpec.DoubleValue ashOverkill;
        public final ForgeConfigSpec.IntValue ashBurnSeconds;

        /** The material of a tool tier (gold is -2); tiers above netherite count as netherite. */
        @Nullable
        public Material material(int tier) {
            return switch (tier) {
                case -2 -> gold;
                case 0 -> wood;
                case 1 -> stone;
                case 2 -> iron;
                case 3 -> diamond;
                case 4 -> netherite;
                default -> tier > 4 ? netherite : null;
            };
        }

        /** A body's lifetime in seconds: bodySeconds, cut to dustAtDeathSeconds while dustAtDeath is on. */
        public int bodyLife() {
            int life = setting(bodySeconds);
            return setting(dustAtDeath) ? Math.min(life, setting(dustAtDeathSeconds)) : life;
        }

        Common(ForgeConfigSpec.Builder b) {
            b.push("server");
            sendImpacts = b.comment("Send precise hit data to clients that have the mod.").define("sendImpacts", true);
            knockdowns = b.comment("Big hits knock mobs down for real: they stop, lie where the hit threw them (low hitbox),",
                            "take hits there, and get up from that spot. Players, bosses and fliers are never knocked down.")
                    .define("knockdowns", true);
            knockdownThreshold = b.comment("Hit strength needed to knock a mob down (a strong sword crit or a rifle round is about 5.5,",
                            "a sniper round or a close explosion 7+).")
                    .defineInRange("knockdownThreshold", 5.0, 1.0, 100.0);
            playerKnockdownOwnThreshold = b.comment("Round 75: players have a knock-down threshold of their own (playerKnockdownThreshold), so they can be",
                            "harder (or easier) to floor than mobs. Off: players go by knockdownThreshold as mobs do.")
                    .define("playerKnockdownOwnThreshold", false);
            playerKnockdownThreshold = b.comment("Hit strength needed to knock a player down, with playerKnockdownOwnThreshold on (mobs: knockdownThreshold).",
                            "A blast needs 0.6 of it, as for mobs.")
                    .defineInRange("playerKnockdownThreshold", 8.0, 1.0, 100.0);
            knockdownMinSeconds = b.comment("Stun length for a hit just over the threshold.").defineInRange("knockdownMinSeconds", 1.5, 0.25, 30.0);
            knockdownMaxSeconds = b.comment("Stun length for a much stronger hit.").defineInRange("knockdownMaxSeconds", 3.0, 0.25, 30.0);
            kickRagdolls = b.comment("Round 77: a kicking mod's (Kick!) jump-kick or dropkick, or a strong kick (see kickStrongDamage), throws what it",
                            "struck down as a ragdoll along the kick, as hard as the kick was strong (armour takes a little off; a body far too",
                            "heavy for it stays up). A plain kick on the ground hits as any blow. Nothing changes without such a mod.")
                    .define("kickRagdolls", true);
            kickRagdollStrength = b.comment("How hard a floored kick throws (1: a dropkick sends a zombie about three blocks).")
                    .defineInRange("kickRagdollStrength", 1.0, 0.1, 5.0);
            kickStrongDamage = b.comment("A kick on the ground dealing at least this much (before armour: a charged kick) floors as a jump-kick does.")
                    .defineInRange("kickStrongDamage", 6.0, 1.0, 100.0);
            sleepSeconds = b.comment("How long sleep lasts, mobs and players alike: darts and sleeping arrows put them down as a limp ragdoll for this",
                            "long. A hard hit wakes them early.")
                    .defineInRange("sleepSeconds", 60.0, 5.0, 600.0);
            headKnockOuts = b.comment("A hard blunt blow to the head (a fist, a club, a hammer, a mace) knocks a mob out cold: it lies limp, does",
                            "nothing, and comes round after a while. Bosses never.")
                    .define("headKnockOuts", true);
            knockOutForce = b.comment("Blow strength needed on the head to knock out a zombie-sized mob at full health (a full iron-shovel swing",
                            "is about 4.5, a heavy mace 8+). Bigger and tougher mobs need more, hurt ones less. Twice this always knocks out.")
                    .defineInRange("knockOutForce", 6.0, 1.0, 100.0);
            knockOutMinSeconds = b.comment("How long a knock-out lasts for a blow just strong enough.")
                    .defineInRange("knockOutMinSeconds", 10.0, 1.0, 600.0);
            knockOutMaxSeconds = b.comment("How long a knock-out lasts for a much stronger blow (three times the strength needed).")
                    .defineInRange("knockOutMaxSeconds", 60.0, 1.0, 600.0);
            knockOutPlayers = b.comment("Players can be knocked out by a blunt blow to the head too, by the same rule.")
                    .define("knockOutPlayers", false);
            struggleShare = b.comment("A player lying down mashes a key (jump) to come round sooner: the share of the time left each press takes off.",
                            "0: no struggling.")
                    .defineInRange("struggleShare", 0.02, 0.0, 0.25);
            struggleCap = b.comment("The most struggling can take off a sleep, knockout or knockdown, as a share of its whole length.")
                    .defineInRange("struggleCap", 0.5, 0.0, 0.9);
            legKnockdownBonus = b.comment("Extra hit strength toward a knockdown when the legs are hit (takes their footing).")
                    .defineInRange("legKnockdownBonus", 1.5, 0.0, 20.0);
            crippling = b.comment("Badly hurt mobs become living ragdolls that drag themselves at you: a lost leg or very low",
                            "health for good, a big blast or a crushing torso hit for a while.")
                    .define("crippling", true);
            slimeBrood = b.comment("A big slime or magma cube killed does not blow up: its small ones stay trapped in the dead body for a few",
                            "seconds, then tear it into chunks and get out. Off: they split out at once.")
                    .define("slimeBrood", true);
            slimeBurst = b.comment("Slimes are soft: a fall from very high, being thrown hard into something, a big blast or any high force",
                            "bursts a slime or magma cube into many pieces of itself, and the small ones inside come out alive or not by the force.")
                    .define("slimeBurst", true);
            slimeBurstForce = b.comment("The force that bursts a slime, in blocks per second: thrown into a wall this fast. A blast counts 1.2 for",
                            "each point of its damage, an anvil 1, a melee blow 0.4. Twice this and the small ones inside do not survive.")
                    .defineInRange("slimeBurstForce", 16.0, 1.0, 200.0);
            slimeBurstFall = b.comment("A fall of this many blocks bursts a slime, at the force above. 0: falls never do.")
                    .defineInRange("slimeBurstFall", 20.0, 0.0, 500.0);
            revive = b.comment("A healing potion (used on the corpse, or splashed by it) brings a dead mob back whole, as long as",
                            "its corpse still has its head.")
                    .define("revive", true);
            reanimateSameBody = b.comment("Reanimation agent on a dead body raises that very body again: its own kind (a villager stays a villager, a",
                            "player's body keeps their skin), its look, gear and the wounds it died with, as a rotting, hostile, slower version of itself",
                            "that burns in daylight. Off: it rises as a plain zombie (a zombie villager, a zombified piglin...) as before.")
                    .define("reanimateSameBody", true);
            halving = b.comment("A huge sword or axe blow, or cuts adding up at about the same height (iron or better), cut a mob clean in two (and kill it).")
                    .define("halving", true);
            materials = b.comment("Creatures are made of different stuff (flesh, bone, metal, slime...): how hard each kind of hit is on",
                            "them, whether they bleed, feel pain or go down to crawl, and what kills them (an iron golem lives on",
                            "without arms and legs; its body and head are what count). Data packs can change it",
                            "(visceral_materials, visceral_creatures). Off: everything is flesh.")
                    .define("materials", true);
            playerKnockdowns = b.comment("Players are knocked down too (survival): a blast or a big blow throws them as a ragdoll, they can't",
                            "move while down, then get up.")
                    .define("playerKnockdowns", true);
            selfRagdoll = b.comment("Players may go ragdoll at will (the Ragdoll key, unbound at first): they lie as a ragdoll, as when knocked down,",
                            "until they press it again or move once landed. Never riding, in bed, in water or lava, gliding or dying.")
                    .define("selfRagdoll", true);
            mobGrabbing = b.comment("Sneak and hold use with an empty hand on a living mob to grab it; lift it or yank it and it goes down as a",
                            "ragdoll in your hand. Small mobs need no help; Strength I takes medium ones (zombies, villagers,",
                            "players with PvP on), II heavy ones (cows, horses), III nearly anything. Size is the hitbox and its weight.")
                    .define("mobGrabbing", true);
            flingSpeed = b.comment("A living mob flying faster than this (blocks per second, sideways and up) goes down as a ragdoll: thrown,",
                            "knocked flying, launched by a blast. Never below 1.6x the mob's own top speed (a galloping horse is not",
                            "flying). Riders, mounts, fliers and swimmers never count. 0 = off.")
                    .defineInRange("flingSpeed", 12.0, 0.0, 200.0);
            fallFlingSpeed = b.comment("A mob that hits the ground faster than this (blocks per second, about an 8 block fall at 20) goes down",
                            "as a ragdoll where it lands. Falling itself never floors anything. A landing that hurts badly (3 hearts)",
                            "floors mobs and players whatever this says. 0 = only that.")
                    .defineInRange("fallFlingSpeed", 20.0, 0.0, 200.0);
            heavyFalls = b.comment("Weight in a fall: a heavy mob's own fall hurts it more (an elephant's more than a zombie's, a small mob's",
                            "less), the ground takes a blow by its mass, and a mob or a knocked-down body landing hard on another mob",
                            "hurts it and knocks it down, by their weights and how fast it came down. Only a real fall counts.")
                    .define("heavyFalls", true);
            bodyImpacts = b.comment("A flying body (thrown, pushed, knocked flying, launched by a shot or a blast, a dead one too) runs into the",
                            "mobs and players in its way: by their weights and how fast it was going, a heavy, fast body knocks a light",
                            "mob down and a light or slow one barely nudges it, and the body loses what it gave. Never a chain.")
                    .define("bodyImpacts", true);
            brainShots = b.comment("A blow into the skull that reaches the brain kills outright (bullets, arrows, a heavy axe, blade or spear",
                            "blow), whatever health is left, and the head stays mostly whole. How much a head bursts goes by the blow's",
                            "own force, not by the head damage multiplier.")
                    .define("brainShots", true);
            brainShotsOnPlayers = b.comment("Brain shots kill players too (needs playerInjuries on).")
                    .define("brainShotsOnPlayers", true);
            brainShotForce = b.comment("Force a blow needs to reach the brain, as a share of the usual (bullet 4, arrow or spear 6, axe 7,",
                            "sword 10; a melee blow also needs 60% of the mob's health): lower = deadlier headshots.")
                    .defineInRange("brainShotForce", 1.0, 0.1, 10.0);
            zombieToughness = b.comment("How much longer the zombie family lasts, as a multiplier on its health (1.25: a zombie has 25 health; 1: as in",
                            "vanilla). Every way of hurting it counts for less alike, and its limbs hold a little longer. Heads work as on any mob.",
                            "Zombies, husks, drowned, zombie villagers, zombified piglins, zoglins and modded undead of flesh.")
                    .defineInRange("zombieToughness", 1.25, 1.0, 5.0);
            armourDeflects = b.comment("Worn armour turns bullets and blows it is strong enough for (sparks, a bruise), and breaks under blows",
                            "far beyond its strength. Netherite never wears out or breaks.")
                    .define("armourDeflects", true);
            passiveShields = b.comment("A shield in hand (the game's or any mod's) stops an arrow, a blade or a blow that strikes it where it is",
                            "drawn, raised or not: it wears as blocking wears it and shows dents and holes. A hard round can go through a",
                            "wooden one. Off: only a raised shield blocks, as in the game.")
                    .define("passiveShields", true);
            armourMode = b.comment("How worn armour works (with armourDeflects on). SIMPLE: the game's own armour against every blow, and a bullet",
                            "on a part covered by diamond or netherite (or a modded piece with armour toughness 2 or more) glances off with a",
                            "spark. DETAILED: armour is hit where it is struck, wears holes and dents, and answers each blow by its",
                            "material. In both, an aimed blow or a shot on a spot no worn piece covers (a hand, a forearm, the face) gets no armour.")
                    .defineEnum("armourMode", ArmourMode.DETAILED);
            armourPiercing = b.comment("How readily shots and blows go through worn armour (with armourDeflects on), as a multiplier on their",
                            "piercing power. A blow goes through a piece when its power (its damage, by its kind: a bullet most, then an arrow",
                            "or a stab, a cut, a blunt blow least; a gun's armour-piercing adds to it) is past what the piece holds (leather",
                            "little, then iron, diamond, netherite most; less as it wears). Through, it holes the piece where it struck and the",
                            "rest of it, less what the piece took, wounds the body under it; short of it, nothing of it reaches the body.",
                            "1: leather gives to almost any gun, iron to strong ones, diamond to the heaviest, netherite rarely. 0: nothing pierces.")
                    .defineInRange("armourPiercing", 1.0, 0.0, 10.0);
            armourTiers = b.comment("Armour that should count as another material, as \"item_id=tier\" (tiers: leather, iron, diamond, netherite).",
                            "Modded armour is otherwise judged by its protection.")
                    .defineListAllowEmpty(List.of("armourTiers"), () -> List.of(), o -> o instanceof String s && s.contains("="));
            pumpkinHeads = b.comment("A carved pumpkin or jack o'lantern worn on the head is a head of its own: blows cut into it where they land,",
                            "the face shows through the holes, and what is left falls off once most of it is gone;",
                            "in the season some zombies and skeletons spawn wearing one (OFF, AUTO = in the Halloween season, 24 Oct - 2 Nov, ON).")
                    .defineEnum("pumpkinHeads", Halloween.Mode.AUTO);
            restlessUndead = b.comment("Zombies, husks, drowned and zombie villagers won't stay down: legless ones keep crawling at you, a",
                            "killing blow to the head takes only the head (they fight on without it), and a cut-off arm now and then",
                            "crawls away on its own (OFF, AUTO = in the season, ON). Off unless you turn it on.")
                    .defineEnum("restlessUndead", Halloween.Mode.OFF);
            pumpkinCarving = b.comment("Left-click a pumpkin with a sword or shears to carve it where you strike (sneak to break it instead);",
                            "right-click it with a torch to light it. It keeps its carving when broken (OFF, AUTO = in the season, ON).")
                    .defineEnum("pumpkinCarving", Halloween.Mode.AUTO);
            pinata = b.comment("Stream-safe candy instead of blood: hits throw sweets and confetti, and a mob blown apart pops and drops a few to eat",
                            "(OFF, AUTO = in the Halloween season, 24 Oct - 2 Nov, ON). Off unless you turn it on.")
                    .defineEnum("pinata", Halloween.Mode.OFF);
            lootBags = b.comment("When a player dies, what they carried stays with their body (right-click the body to go",
                            "through it); once the body is gone, a small bag lies there instead. Off: things drop as usual.")
                    .define("lootBags", true);
            lootBagSeconds = b.comment("How long a loot bag lasts, contents and all (dropped items last 300).")
                    .defineInRange("lootBagSeconds", 300, 10, 86_400);
            mobLootBags = b.comment("Mobs that carry gear keep it with their body as players do (right-click the body to search it): what they",
                            "wore or held, and their own inventory (a villager's, a Recruits recruit's). Whatever a mob visibly holds or wears",
                            "goes into its body every time, whatever the game's drop chance (what the body cannot hold drops); only Curse of",
                            "Vanishing and doMobLoot false take it away. Mobs that carry nothing drop as usual, and a mob dying over a hopper (a",
                            "farm), a boss, or a mob Visceral leaves alone keeps the game's own drop odds. When the bag's time is up, what is",
                            "still in it drops. Nothing is ever dropped twice. Off: mobs drop as usual (the game's own drop odds).")
                    .define("mobLootBags", true);
            mobBodyLoot = b.comment("A mob whose body keeps its gear (mobLootBags) keeps its ordinary drops there too (rotten flesh, bones,",
                            "other mods' extra drops). Off: only its gear stays in the body, the rest drops as usual.")
                    .define("mobBodyLoot", true);
            downedState = b.comment("A lethal blow leaves a player dying, not dead: a ragdoll on the ground, eyes closing, no death message or",
                            "drops yet. Another player can bring them back (healing potion, life or adrenaline syringe, /visceral revive)",
                            "until they choose to respawn or leave, which makes the death real. The void, /kill and lava still kill at once.")
                    .define("downedState", true);
            downedAlone = b.comment("Dying in single player too: with no one else in the world only /visceral revive can bring you back, so by",
                            "default you die as ever there.")
                    .define("downedAlone", false);
            bleedOutSeconds = b.comment("A dying player bleeds out (dies for real) after this many seconds, the dying screen counting down. 0 is off:",
                            "they lie dying until they choose, or someone comes.")
                    .defineInRange("bleedOutSeconds", 0, 0, 3600);
            invertEpicFightSides = b.comment("Epic Fight: flip which way sideways combo swings push mobs, if they look reversed.")
                    .define("invertEpicFightSides", false);
            mobBlacklist = b.comment("Mobs Visceral leaves alone, as the game and their own mod have them: no ragdoll or body, no gore or wounds,",
                            "no hit regions, no limb damage or bleeding, no knockdowns, and their loot drops as it always did. Entity ids",
                            "(\"minecraft:pig\") or a whole mod (\"iceandfire:*\"). Empty: Visceral takes on every mob. Mobs that keep a",
                            "dead body of their own (Ice and Fire's dragons) are left that body by themselves; list them here if they",
                            "still misbehave. Vehicles and machines (a cart, a ship, a catapult) can be listed here too.")
                    .defineListAllowEmpty(List.of("mobBlacklist"), () -> List.of(), o -> o instanceof String s && !s.isBlank());
            machinesLeftAlone = b.comment("Vehicles, siege engines, machines and objects from any mod are left alone as listed mobs are (no ragdoll, gore,",
                            "wounds or hit regions): anything tagged visceral:no_ragdoll, and a living entity named like one (a catapult, a",
                            "ballista, a cannon, a turret, an airship, a cart) that is not a creature by its name or class. Golems, robots and",
                            "other mechanical-looking creatures are never taken for machines. Off: only mobBlacklist decides.")
                    .define("machinesLeftAlone", true);
            notMachines = b.comment("Entities never taken for machines, though their name or tag says so, as mobBlacklist takes them: entity ids",
                            "(\"somemod:cannon_crab\") or a whole mod (\"somemod:*\").")
                    .defineListAllowEmpty(List.of("notMachines"), () -> List.of(), o -> o instanceof String s && !s.isBlank());
            forceClientSettings = b.comment("Everyone on this server plays with its settings: the [clientLook] values below stand in for each player's",
                            "own gore, blood, wounds, organs, spray, fade, ragdoll limits, reactions, hit feel and death camera while they are on it,",
                            "shown locked in their menu (\"Set by the server admin\"). Hosting a world to LAN, the host's own settings are what",
                            "the others get. Their own values come back when they leave, and their file is never changed. What is only theirs",
                            "(HUD and layout, keys, sound, performance, accessibility, screen splatter, blood quality, their own blood colour, debug)",
                            "is never forced. On by default since round 46 (a config file from before keeps what it says). Off: each player chooses.")
                    .define("forceClientSettings", true);
            b.pop();

            b.push("damage");
            bodyPartDamage = b.comment("Where a hit lands changes its damage (headshots hurt more, limbs less).").define("bodyPartDamage", true);
            bodyPartDamageOnPlayers = b.comment("Also apply body-part damage when players are hit.").define("bodyPartDamageOnPlayers", true);
            headMultiplier = b.comment("Damage multiplier for headshots with bows, crossbows and thrown tridents.").defineInRange("headMultiplier", 2.0, 0.1, 10.0);
            meleeHeadMultiplier = b.comment("Damage multiplier for melee hits to the head.")
                    .defineInRange("meleeHeadMultiplier", 1.6, 0.1, 10.0);
            faceHitShare = b.comment("A blow to the head that only goes through the face (a cheek, the jaw, a glance off the side) and never",
                            "into the skull: it takes this share of the head multipliers above (never less than a body blow), and it",
                            "cannot reach the brain. 1: the whole head counts as before.")
                    .defineInRange("faceHitShare", 0.5, 0.1, 1.0);
            gunHeadMultiplier = b.comment("Extra headshot multiplier for gun-mod hits (TaCZ etc.), on top of the gun's own headshot bonus.")
                    .defineInRange("gunHeadMultiplier", 1.5, 0.1, 10.0);
            limbMultiplier = b.comment("Damage multiplier for arm and leg hits.").defineInRange("limbMultiplier", 0.1, 0.1, 10.0);
            torsoMultiplier = b.comment("Damage multiplier for hits to the body (torso).").defineInRange("torsoMultiplier", 0.28, 0.1, 10.0);
            gunTorsoMultiplier = b.comment("Damage multiplier for gunshots to the body (torso): TaCZ and other gun mods' bullets, and any",
                            "projectile as fast as a bullet. Used for them in place of torsoMultiplier; melee, arrows and the rest keep that.")
                    .defineInRange("gunTorsoMultiplier", 0.18, 0.01, 10.0);
            sustain = b.comment("How much more it takes to kill a mob: ordinary damage costs it this many times less health (2: about twice",
                            "the blows), so it lives through more hits and carries more wounds. Instant kills stay instant (a brain hit,",
                            "a head broken or cut off, a body cut in two, a frozen body shattered). Wounds, limbs coming off, blood and",
                            "knockdowns go by the blow as dealt. Bleeding costs less in the same way. 1: as before.")
                    .defineInRange("sustain", 1.0, 1.0, 20.0);
            playerSustain = b.comment("The same for players (1: as before; sustain above never touches players).")
                    .defineInRange("playerSustain", 1.0, 1.0, 20.0);
            slowPlayerHealing = b.comment("Players heal at one steady pace: half a heart every 4 seconds while their food bar is nearly full.",
                            "No quick healing burst after eating (the game's own, which uses the food's saturation), and no extra",
                            "healing on Peaceful. false: as the game has it.")
                    .define("slowPlayerHealing", true);
            woundsNeedTreatment = b.comment("Round 75: a player's wounds need treating: their hurt body parts and hurt legs no longer mend by themselves",
                            "or as food heals them, only with a bandage, a mending syringe or other healing (a healing potion, a",
                            "golden apple). Dying still resets everything. Off: they mend with time and health, as before.")
                    .define("woundsNeedTreatment", false);
            undeadSustain = b.comment("How much more it takes to kill the undead (zombies, skeletons, any mob the game calls undead), on top of",
                            "sustain: ordinary damage costs them this many times less health, and unlike sustain it covers the head too: a",
                            "brain hit or a head wound needs this many times the force (2: a headshot that kills a living mob leaves a zombie",
                            "standing). Beheading, a body cut in two or blown apart still kill at once. 1: as before.")
                    .defineInRange("undeadSustain", 1.0, 1.0, 5.0);
            mobShotsFullDraw = b.comment("A mob's arrow or bolt that strikes another mob costs it what the same arrow from a player's full draw would",
                            "(the game looses mobs' arrows at about half a full draw's speed, so they cost half). Arrows at players stay",
                            "as the game and its difficulty have them.")
                    .define("mobShotsFullDraw", true);
            recruitsFullBlows = b.comment("Recruits takes about half of every blow a recruit is dealt by anyone but a player (another recruit, a",
                            "zombie, a skeleton's arrow): it is taken whole, as a player's blow is. Off: as Recruits has it.")
                    .define("recruitsFullBlows", true);
            playerInjuries = b.comment("Players get hurt like mobs: bleeding wounds, lost arms (that hand cannot hold anything) and",
                            "lost legs (crawling). A mending syringe regrows limbs; dying resets everything.")
                    .define("playerInjuries", true);
            playerLegCrawl = b.comment("A player whose legs are badly hurt (one shot through, or both hard hit) goes down and crawls like a",
                            "crippled zombie: slowly, no sprint or jump, still fighting. Up again once the legs heal (healing, mending,",
                            "bandages).")
                    .define("playerLegCrawl", true);
            fallDamageCurve = b.comment("How much harder a mob's high fall hits than the game's one point a block past the safe three: the fall's",
                            "damage is multiplied by 1 + this x the blocks past three. 0.05: a zombie takes about 2 from 5 blocks, 9 from",
                            "10, 31 from 20 (dead) and 105 from 40. 0: as the game has it. 1 to 3 blocks stay harmless.")
                    .defineInRange("fallDamageCurve", 0.05, 0.0, 1.0);
            playerFallDamageCurve = b.comment("The same for players, gentler: 0.01 takes about 2 from 5 blocks, 7.5 from 10, 20 from 20 and 51 from",
                            "40 (the game: 2, 7, 17, 37). 0: as the game has it.")
                    .defineInRange("playerFallDamageCurve", 0.01, 0.0, 1.0);
            fallGore = b.comment("A hard landing (a mob or a player on their feet, a body down or thrown, a dead one) wounds the part that",
                            "struck the ground first: the feet from a standing fall, the back or the head from a tumbling one. It bleeds",
                            "there and onto the ground, and from high up flesh is thrown out of it (with gibs on). A thud and a crack by",
                            "how hard. Nothing comes off unless limb loss or dismemberment is on.")
                    .define("fallGore", true);
            b.pop();

            b.push("bleeding");
            bleeding = b.comment("Cuts, stabs and gunshots make mobs bleed: they slowly lose health until the wound clots.").define("bleeding", true);
            bleedRate = b.comment("Health per second lost per point of wounding damage (a 10-damage wound bleeds 0.5/s).")
                    .defineInRange("bleedRate", 0.036, 0.0, 2.0);
            bleedMaxPerSecond = b.comment("Most health per second a mob can bleed, all wounds together.").defineInRange("bleedMaxPerSecond", 2.0, 0.0, 40.0);
            clotSeconds = b.comment("Seconds for an ordinary wound to stop bleeding.").defineInRange("clotSeconds", 14, 1, 3600);
            deepWound = b.comment("A wound dealing at least this fraction of the mob's max health never clots: it bleeds out.")
                    .defineInRange("deepWound", 0.4, 0.0, 10.0);
            mobHealing = b.comment("Hurt mobs heal by themselves: this share of their most health a minute (0.2 = a fifth), once nothing",
                            "has hurt them for 10 seconds and no wound of theirs bleeds. Their wounds close and their hurt legs mend as they",
                            "heal (lost limbs only grow back with mending). 0: they never do, as in vanilla. Players heal by food as before.")
                    .defineInRange("mobHealing", 0.2, 0.0, 1.0);
            b.pop();

            b.push("weapons");
            weaponOverrides = b.comment("Weapons the mod reads wrong, set to cut, chop, stab or bruise. Entries are \"key=kind\", where the key is",
                            "an item (\"modid:item\"), an item tag (\"#modid:tag\") or an Epic Fight weapon category (\"category:hammer\").",
                            "Example: [\"somemod:war_hammer=bruise\", \"#somemod:spears=stab\", \"category:scythe=chop\"]. Items win over categories.")
                    .defineListAllowEmpty(List.of("weaponOverrides"), () -> List.of(), o -> o instanceof String s && s.contains("="));
            lrtacticalWeapons = b.comment("LesRaisins Tactical Equipements (lrtactical): how each of its melee weapons wounds. All of them are the one item",
                            "lrtactical:melee; the weapon is its melee id (lrtactical:dagger, or a gun pack's own). Entries are \"meleeId=kind\", the kind",
                            "cut, chop, stab or bruise, or a blunt head (round, spiked, flanged, club, hammer). \"somepack:*=cut\" sets a whole pack.",
                            "A weapon not listed goes by the words in its id (knife cuts, machete chops, baton bruises, bayonet stabs).")
                    .defineListAllowEmpty(List.of("lrtacticalWeapons"), () -> LrTacticalMelee.DEFAULTS,
                            o -> o instanceof String s && s.contains("="));
            bluntWeaponWords = b.comment("Words that make a weapon blunt (it bruises and crushes, knocks down, and never cuts clean), found anywhere in",
                            "its item id (\"iron_heavywarhammer\"), its class, its tags, or its Epic Fight or Better Combat category. weaponOverrides",
                            "wins over this list. Empty: only the built-in rules (the item's class and what the classifier makes of it).")
                    .defineListAllowEmpty(List.of("bluntWeaponWords"), () -> BluntWeapons.DEFAULT_WORDS,
                            o -> o instanceof String s && !s.isBlank());
            bluntWeapons = b.comment("Blunt weapons (hammers, maces, clubs, from any mod) push the way they are swung, not where you look: the part",
                            "struck and the whole mob are shoved and twisted along the swing, harder the heavier the weapon (its damage and",
                            "slowness) and the fuller the swing. Spiked heads puncture and bleed; smooth heads stagger and floor more.",
                            "Off: a blunt blow pushes as any other.")
                    .define("bluntWeapons", true);
            bluntPush = b.comment("How hard blunt weapons shove (1 = as tuned, 0 = no more than any blow).")
                    .defineInRange("bluntPush", 1.0, 0.0, 3.0);
            bluntBossPush = b.comment("How much of a blunt weapon's shove and twist a boss takes (0 = none of it, 1 = as a mob its size).")
                    .defineInRange("bluntBossPush", 0.3, 0.0, 1.0);
            weaponHeads = b.comment("Blunt weapons the mod reads wrong, with their head and (optionally) weight. Entries are \"key=head\" or",
                            "\"key=head:weight\", where the key is an item (\"modid:item\"), an item tag (\"#modid:tag\") or a combat mod's category",
                            "(\"category:mace\"), the head is round, spiked, flanged, club or hammer (or blunt: the shape left to the mod), and the",
                            "weight is 0.3 to 3 (a sword's numbers are 1). Example: [\"wom:blackstar=spiked:2.2\", \"#somemod:maces=flanged\"].",
                            "Items win over tags, tags over categories. The item tags visceral:weapons/blunt_spiked (and blunt_round, blunt_flanged,",
                            "blunt_club, blunt_hammer, blunt, edged, chopping, pointed, heavy, light) do the same from a datapack.",
                            "/visceral weapon tells how the item in your hand is read, and why.")
                    .defineListAllowEmpty("weaponHeads", List.of(), o -> o instanceof String s && s.contains("="));
            bluntCarry = b.comment("Under Epic Fight, a heavy blunt weapon carries the mob it strikes along with the head for the blow's contact",
                            "frames (the way the weapon really moves), instead of Epic Fight's straight push away from you. Bosses and big mobs",
                            "much less. Off: Epic Fight's own push.")
                    .define("bluntCarry", true);
            wood = new Material(b, "wood", 0.15, EdgeQuality.basePower(0));
            stone = new Material(b, "stone", 0.3, EdgeQuality.basePower(1));
            gold = new Material(b, "gold", 0.3, EdgeQuality.basePower(-2));
            iron = new Material(b, "iron", 0.55, EdgeQuality.basePower(2));
            diamond = new Material(b, "diamond", 0.75, EdgeQuality.basePower(3));
            netherite = new Material(b, "netherite", 0.85, EdgeQuality.basePower(4));
            gunCalibres = b.comment("Round 53: gun rounds by the size of hole they make. A TaCZ round is read by its ammo id (\"tacz:9mm\" a pistol's",
                            "pin-prick, \"tacz:50bmg\" a crater and the far side blown out); this list is for ammo Visceral reads wrong or does",
                            "not know. Entries are \"ammoId=class\", the class pistol, intermediate, rifle, anti_materiel (magnums and .50s),",
                            "buckshot, or none (the old bullet hole). Example: [\"mypack:9x39=rifle\", \"mypack:44mag=anti_materiel\"].",
                            "Ammo neither here nor known goes by its damage, armour piercing and pellets.")
                    .defineListAllowEmpty("gunCalibres", List.of(), o -> o instanceof String s && s.contains("="));
            projectileWounds = b.comment("Round 76: the wound a projectile leaves, by its entity id. Entries are \"key=wound\", where the key is an",
                            "entity id (\"irons_spellbooks:blood_slash\"), an entity type tag (\"#somemod:slashes\") or a wildcard (\"somemod:*slash*\",",
                            "where * is anything), and the wound is cut (a long slice along its flight, as wide as it is, as a sword cuts), pierce",
                            "(the round hole of an arrow), blunt (a bruise), burn (a charred spot, no blood) or none (only its push). Whole ids win",
                            "over tags, tags over wildcards. Projectiles not listed leave the wound they always did. Limbs only come off a cut",
                            "as off a sword's, with limbLoss on. The defaults are the slashes of Iron's Spells and JujutsuCraft.")
                    .defineListAllowEmpty("projectileWounds", ProjectileWounds.DEFAULTS,
                            o -> o instanceof String s && s.contains("="));
            slashProjectilesCut = b.comment("Round 76: a projectile whose id says slash, blade or cleave (\"somemod:wind_slash\") cuts a long slice",
                            "along its flight instead of a round hole, unless projectileWounds names it. Off: only projectileWounds decides.")
                    .define("slashProjectilesCut", true);
            gunWoundSizes = b.comment("Round 76: how big each calibre's wound is, against its own size (1: as it is). Entries are \"class=scale\", the class",
                            "pistol, intermediate, rifle, anti_materiel or buckshot, the scale 0.25 to 3. A pistol's wound is small, a rifle's",
                            "bigger, a .50's a crater, each pellet of a shotgun's load small; ammo Visceral does not know goes by its damage.")
                    .defineListAllowEmpty("gunWoundSizes", List.of("pistol=1.0", "intermediate=1.0", "rifle=1.0", "anti_materiel=1.0", "buckshot=1.0"),
                            o -> o instanceof String s && s.contains("="));
            gunRangeWounds = b.comment("Round 76: a gun's wound by the range: a shot from close makes a bigger wound and tears an exit out of the back,",
                            "one from far off a smaller one. It changes smoothly with the shooter's distance (as the calibre says at 16 blocks).")
                    .define("gunRangeWounds", true);
            gunRangeStrength = b.comment("Round 76: how much the range changes a gun's wound (gunRangeWounds). 1: point blank 40% bigger, 64 blocks and",
                            "past 35% smaller; 2: twice that; 0: no change.")
                    .defineInRange("gunRangeStrength", 1.0, 0.0, 2.0);
            b.pop();

            b.push("limbs");
            limbLoss = b.comment("Humanoid mobs can lose arms, legs and heads to cuts, chops, gunshots and blasts (off by default).",
                            "One arm gone: half melee damage, and it drops what that hand held. Both: no melee.",
                            "A shot leg makes it limp; a lost leg makes it crawl. Off: wounds still carve where they hit, and a material",
                            "serum's own body (stone, iron, sand) still loses its parts.")
                    .define("limbLoss", false);
            limbLossEase = b.comment("How easily limbs come off. 2 = twice as easily.").defineInRange("limbLossEase", 0.02, 0.01, 10.0);
            limbHitsCanKill = b.comment("A weapon blow to an arm or a leg (melee, arrows, bullets) can kill. Off: such a blow leaves",
                            "at least half a heart (the wound can still bleed out). Falls, bleeding and other causes never kill by a limb.")
                    .define("limbHitsCanKill", true);
            limpSlowdown = b.comment("Movement slowdown while limping from a leg hit (0.4 = 40% slower).").defineInRange("limpSlowdown", 0.4, 0.0, 0.95);
            limpSeconds = b.comment("How long a leg hit makes a mob limp.").defineInRange("limpSeconds", 8, 0, 600);
            crawlSlowdown = b.comment("Movement slowdown for a mob that lost a leg and crawls.").defineInRange("crawlSlowdown", 0.75, 0.0, 0.95);
            prosthetics = b.comment("Round 77: a limb fitted with a prosthesis (Cripple's, or any item worn in a Curios slot whose name says",
                            "prosthesis and which limb) is a metal or wooden limb: a blow on it sparks and dents (or splinters), does not",
                            "bleed or leave a wound, and does not make its wearer limp. Off: it is flesh like the rest.")
                    .define("prosthetics", true);
            lsoHitParts = b.comment("Round 77: with Legendary Survival Overhaul, the body-part damage it gives a player for a blow goes on the part",
                            "Visceral found the blow on (a sword on the left arm hurts the left arm), not on one it picks itself. Falls and",
                            "blasts stay as it has them. Off: as it has them.")
                    .define("lsoHitParts", true);
            lsoLegPenalties = b.comment("Round 77: with Legendary Survival Overhaul's body damage on, its own penalties for hurt legs and feet",
                            "(hard falling, slowness) stand for a player's leg wounds, and Visceral's limp is not laid on top. Lost legs",
                            "and stumps still slow as ever. Off: both.")
                    .define("lsoLegPenalties", true);
            crippleLostLimbs = b.comment("Round 77: with Cripple, a player's arm or leg Visceral takes off (only with limbLoss on) is lost to",
                            "Cripple too (its /cripple command), so a prosthesis can be fitted. Off: Cripple is not told.")
                    .define("crippleLostLimbs", true);
            b.pop();

            b.push("stagger");
            stagger = b.comment("Strong hits make mobs stumble: a short slowdown on top of the visual jolt.").define("stagger", true);
            staggerThreshold = b.comment("Hit strength needed to stagger (a plain sword hit is about 3.5, a crit or gunshot 4.5+).")
                    .defineInRange("staggerThreshold", 4.0, 0.5, 100.0);
            staggerSlowdown = b.comment("Movement slowdown while staggering (half a second).").defineInRange("staggerSlowdown", 0.5, 0.0, 0.95);
            tuningVersion = b.comment("Internal: lets updates adjust default tuning. Do not edit.").defineInRange("tuningVersion", 0, 0, Integer.MAX_VALUE);
            b.pop();

            b.push("syringes");
            syringes = b.comment("Syringes and splash vials, Hero Serum and Perma-Mend among them. Off: none can be injected, thrown or crafted, nothing",
                            "their liquids do starts, what they were already doing ends (a Perma-Mend, a Hero Serum, a painkiller, a joint lock,",
                            "a turning zombie...), and they leave the creative tab. The items stay in the game, doing nothing, so worlds keep them.")
                    .define("enabled", true);
            flashFreezeSeconds = b.comment("How long Flash Freeze holds a mob or a dead body before it thaws, if nothing breaks it (seconds).")
                    .defineInRange("flashFreezeSeconds", 20, 3, 300);
            materialSerumSeconds = b.comment("How long an iron, stone or sand serum turns a body to that material (seconds). Milk cures it",
                            "sooner, and death ends it. Injecting again starts it over; a splash vial's edge gives less.")
                    .defineInRange("materialSerumSeconds", 180, 10, 3600);
            ironLossToDie = b.comment("Iron Serum: an iron body has no blood, organs or pain; blows dent it, then tear pieces off it, and an arm,",
                            "a leg or even the head can come off while it fights on. It dies once it has lost this share of its whole body,",
                            "by weight (the trunk is half of it, each leg about a sixth, each arm a twentieth, the head a twelfth), wherever",
                            "the loss is. Its health shows how near that it is.")
                    .defineInRange("ironLossToDie", 0.5, 0.1, 1.0);
            sandWoundRegrowSeconds = b.comment("Sand Serum: a blow knocks voxels out of a sand body, which fall and stay off; the hole fills in again with",
                            "sand from its edge inward over this many seconds (glass from heat never does).")
                    .defineInRange("sandWoundRegrowSeconds", 15, 2, 300);
            sandBiteDamage = b.comment("Sand Serum: round 38: no longer used. Loose sand deals no damage: a body dies only when the sand has",
                            "taken half its head or six tenths of its torso. Kept so older config files load.")
                    .defineInRange("sandBiteDamage", 0.25, 0.0, 10.0);
            sandBonusSeconds = b.comment("Sand Serum: sand eaten beyond what heals the sandman makes his wave and his hammer bigger for a while;",
                            "it wears off with this time constant (seconds; about two thirds gone after this long).")
                    .defineInRange("sandBonusSeconds", 60, 5, 3600);
            sandDissolveSeconds = b.comment("Sand Serum: round 38: no longer used (sand turns a body to sand only where its grains touch it);",
                            "kept so older config files load.")
                    .defineInRange("sandDissolveSeconds", 0.6, 0.1, 10.0);
            sandEatPauseSeconds = b.comment("Sand Serum: round 38: no longer used; kept so older config files load.")
                    .defineInRange("sandEatPauseSeconds", 0.15, 0.0, 10.0);
            sandGibDissolveSeconds = b.comment("Sand Serum: round 38: no longer used (a piece the sand cut off is eaten where its grains touch it);",
                            "kept so older config files load.")
                    .defineInRange("sandGibDissolveSeconds", 0.7, 0.1, 10.0);
            permaMendUndying = b.comment("Perma-Mend: a player or mob on it cannot die (only /kill and the void still kill). Blows, blasts and falls",
                            "still wound them, take limbs and even the head, and all of it grows back in seconds, from the brain. Off: as before, a big",
                            "blow still kills.")
                    .define("permaMendUndying", true);
            permaMendMobStuckSeconds = b.comment("Perma-Mend: a mob held on the edge this long by lava, fire, drowning or a wall it is stuck in (seconds)",
                            "is moved to the nearest safe spot close by, or, with none, let die of it (it would be stuck there for ever). 0: never.",
                            "Players are never moved or let die: they can get out themselves.")
                    .defineInRange("permaMendMobStuckSeconds", 30, 0, 3600);
            sizeSerumSeconds = b.comment("Growth and Shrink Serum: how long one dose keeps a body its new size (seconds). More doses add their time",
                            "(up to four doses' worth); then it eases back to its own size over a few seconds. Milk or death ends it sooner.")
                    .defineInRange("sizeSerumSeconds", 300, 10, 3600);
            sizeTerrain = b.comment("Growth Serum: a giant smashes blocks. A heavy landing (or a giant ragdoll coming down) breaks what it lands on by",
                            "its energy against each block's hardness; a walking giant ploughs through blocks its legs swing through, and kicks",
                            "what they meet. A mob only where the mobGriefing game rule allows it; a player only where they may break blocks.")
                    .define("sizeTerrain", true);
            sizeTerrainDrops = b.comment("Growth Serum: blocks a giant smashes drop as if mined. Off: they are simply gone.")
                    .define("sizeTerrainDrops", true);
            sizeBlocksPerTick = b.comment("Growth Serum: the most blocks one giant smashes in one tick (a landing or a step), for performance.")
                    .defineInRange("sizeBlocksPerTick", 48, 1, 1024);
            b.pop();

            b.push("heroSerum");
            heroSerumSeconds = b.comment("How long a Hero Serum lasts (seconds). Injecting again starts it over.")
                    .defineInRange("heroSerumSeconds", 180, 10, 3600);
            heroSerumInSurvival = b.comment("May survival players use Hero Serum? It has no recipe and shows in the creative tab: off, only a creative",
                            "player's hand (or a command) can put it in anyone.")
                    .define("heroSerumInSurvival", false);
            heroFlySpeed = b.comment("How fast a hero flies holding forward (blocks per second).")
                    .defineInRange("heroFlySpeed", 18.0, 4.0, 40.0);
            heroDashSpeed = b.comment("How fast a hero dashes holding sprint too (blocks per second). Fast flight loads chunks fast: lower it on a small server.")
                    .defineInRange("heroDashSpeed", 48.0, 10.0, 60.0);
            heroLaunchSpeed = b.comment("How fast a full three-second charge throws what the hero holds (blocks per second).")
                    .defineInRange("heroLaunchSpeed", 55.0, 10.0, 60.0);
            heroBossDamage = b.comment("The most one blow of a hero's (a ram, a body thrown into it) does to a boss (half hearts).")
                    .defineInRange("heroBossDamage", 4.0, 0.0, 40.0);
            heroBreaksBlocks = b.comment("Does a hero's force break blocks? Off by default. On: strong landings leave craters, flight goes through walls, heat vision melts what it rests on.",
                            "Unbreakable blocks, what the Wither cannot break and blocks with contents never go, claim mods can refuse any block, and off: nothing is touched.")
                    .define("heroBreaksBlocks", false);
            heroBreakHardness = b.comment("The hardest block a hero's force breaks (stone 1.5, iron block 5, obsidian 50).")
                    .defineInRange("heroBreakHardness", 6.0, 0.0, 100.0);
            heroScorchSeconds = b.comment("How long the scorch a hero's beam burns along its line lasts (seconds): it glows a moment, smokes, then fades.",
                            "Only drawn over the blocks: nothing in the world is changed.")
                    .defineInRange("heroScorchSeconds", 10.0, 2.0, 60.0);
            b.pop();

            b.push("online");
            streamRagdolls = b.comment("Every player sees the same fall: one player's game moves each body (whoever holds it, else the killer,",
                            "else the nearest player) and streams its pose to the others, about 2-3 KB/s for each body that moves.",
                            "Off: each game moves its own bodies again (cuts, lost limbs and where a body comes to rest stay shared).")
                    .define("streamRagdolls", true);
            dragDownedPlayers = b.comment("Who may drag a knocked-down or dying player's body: ANYONE, PVP (only those allowed to hurt them) or OFF.",
                            "ANYONE is meant for co-op (carry a friend out of a fight); on a public PvP-off server choose PVP or OFF. Either way a",
                            "dragged player moves a step at a time, never through walls or into lava, fire or the void, and a hand keeps a",
                            "knocked-down player down only where PvP lets it, and for 10 seconds at most.")
                    .defineEnum("dragDownedPlayers", DragRule.ANYONE);
            bodySeconds = b.comment("Seconds a dead body lies before it sinks away, the same for every player.")
                    .defineInRange("bodySeconds", 30, 1, 14_400);
            rotStartSeconds = b.comment("Seconds after death before a body starts to rot (it greys, then patches of rotten flesh, then bone",
                            "showing through here and there), the same for every player. Its own clock: a long lifetime does not slow it.",
                            "A body whose lifetime is shorter just sinks away before it rots.")
                    .defineInRange("rotStartSeconds", 180, 0, 14_400);
            rotSeconds = b.comment("Seconds the rot takes, from the first greying to bone showing in patches.").defineInRange("rotSeconds", 600, 10, 14_400);
            skeletonSeconds = b.comment("With skeleton remains on: seconds the last of the flesh takes to go at the end of a body's lifetime,",
                            "from where its rot had got to, until it is a skeleton.")
                    .defineInRange("skeletonSeconds", 90, 5, 600);
            maxBodies = b.comment("Dead bodies the server keeps track of per dimension, and saves with the world; past this the oldest go",
                            "(not those on a rope). Raise it with each player's maxCorpses for big battles: a body the server drops sinks",
                            "away on every game.")
                    .defineInRange("maxBodies", 128, 1, 10_000);
            savedBodies = b.comment("Dead bodies saved with the world per dimension, the newest (and any on a rope or still holding loot); the",
                            "world opens with no more than this, and none whose time ran out. Every one of them is built again near a player",
                            "after a reload, so keep it modest even when maxBodies is high for big battles. 0: none outlast the world closing.")
                    .defineInRange("savedBodies", 128, 0, 10_000);
            physicsGravity = b.comment("Ragdoll gravity in blocks/s\u00b2, the same for every player. Lower feels lighter and floatier; real gravity (9.8) looks",
                            "slow-motion at Minecraft scale.")
                    .defineInRange("gravity", DEFAULT_GRAVITY, 1.0, 60.0);
            physicsSubsteps = b.comment("Solver substeps per physics step, the same for every player. Higher is stiffer and slower.")
                    .defineInRange("substeps", 4, 1, 16);
            physicsGrip = b.comment("How well bodies grip the ground, the same for every player. 1 = a little slippery, higher = they stop sooner, lower = they slide on.")
                    .defineInRange("surfaceGrip", 1.02, 0.1, 4.0);
            physicsHz = b.comment("Fixed physics rate, the same for every player, independent of the 20 TPS game tick.")
                    .defineInRange("simulationHz", 60, 20, 240);
            b.pop();

            b.push("physics");
            selfCollision = b.comment("Limbs collide with the rest of their own body.").define("selfCollision", true);
            impulseMultiplier = b.comment("Melee push: how hard melee blows (and arrows, falls and other hits) throw bodies. Explosions and guns have their own.")
                    .defineInRange("impulseMultiplier", 1.0, 0.0, 10.0);
            explosionPush = b.comment("Explosions' push on bodies and gibs. 2 = blasts throw twice as hard, 0 = they don't throw.")
                    .defineInRange("explosionPush", 1.0, 0.0, 10.0);
            gunPush = b.comment("Gunshots' push on bodies (any gun mod: hitscan shots and bullet-fast projectiles).")
                    .defineInRange("gunPush", 1.0, 0.0, 10.0);
            carryStrength = b.comment("How strong you are when grabbing bodies: 2.5 = they feel 2.5x lighter (lifted higher, follow your hand faster,",
                            "slow you less, thrown further). 1 = their real weight.")
                    .defineInRange("carryStrength", 6.34, 0.5, 10.0);
            plainHandStrength = b.comment("How strong a plain hand is on bodies (no Strength, no Hero Serum, its own size), against Carry strength:",
                            "0.7 = it drags, lifts and throws bodies about two thirds as fast. Strength, heroes and giants are not touched. 1 = as strong as before.")
                    .defineInRange("plainHandStrength", 0.7, 0.1, 1.0);
            maxImpulse = b.comment("Cap on the speed (blocks/s) a hit can give a body, so huge modded damage cannot launch it into orbit.")
                    .defineInRange("maxImpulse", 12.0, 0.0, 100.0);
            b.pop();

            b.push("reactions");
            invertSwingSides = b.comment("Better Combat: flip which way sideways slashes push mobs, if they look reversed.",
                            "(Epic Fight: invertEpicFightSides in visceral-common.toml.)")
                    .define("invertSwingSides", false);
            halfRagdollOnHit = b.comment("Hits go partly physical on a living mob: the part hit swings loose, a strong cut throws the upper body limp",
                            "(the cut flinch) and pushes the mob along it, a badly hurt mob's weak limbs hang. Off, it shows the plain hit reaction",
                            "with no physics body and no push. On a server its host decides for everyone. Never a push on a mob Epic Fight",
                            "patches: it moves those itself. Knockdowns, crawling and bodies are the same either way.")
                    .define("halfRagdollOnHit", false);
            dyingStumble = b.comment("Killed mobs often stagger a step along the blow before they collapse.").define("dyingStumble", true);
            weaponDrag = b.comment("EXPERIMENTAL: a melee blow that knocks a mob down or kills it carries the struck part along the",
                            "weapon's swing for a moment (longer for heavy weapons and big hits), then lets go and the body tumbles on.")
                    .define("weaponDrag", false);
            weaponDragStrength = b.comment("EXPERIMENTAL weapon drag: how hard the swing pulls the body. 1 = as tuned, 2 = twice, 0.5 = half.")
                    .defineInRange("weaponDragStrength", 1.0, 0.1, 3.0);
            stickyProjectiles = b.comment("Arrows, tridents and modded spears stay stuck where they hit, on living mobs and corpses.").define("stickyProjectiles", true);
            pinning = b.comment("A killing arrow can nail the body to a block right behind it.").define("pinning", true);
            b.pop();

            b.push("gore");
            dismemberment = b.comment("Heavy hits can tear off heads and limbs, of bodies and of a mob as it dies (needs gore level FULL;",
                            "off by default). Off: wounds still carve where they hit, and big hits still shatter parts into chunks.")
                    .define("dismemberment", false);
            gibs = b.comment("Big hits (explosions, overkill, head-pops, deadly falls, anvils, hard slams) shatter body parts into chunks.")
                    .define("gibs", true);
            partialDamage = b.comment("People-Playground damage: hits carve 2-pixel chunks out of mobs and corpses",
                            "(bullet holes, sword cuts, dents, half a head), showing flesh, bone and brain.")
                    .define("partialDamage", true);
            partialDamageAmount = b.comment("Round 75: how much of a body part one hit carves away (partialDamage), 0.1 to 1. 1: as before (a lethal",
                            "head shot can take half the head). Lower: smaller holes and cuts, and only a far harder hit than the mob",
                            "can take tears half a part away.")
                    .defineInRange("partialDamageAmount", 1.0, 0.1, 1.0);
            bulletHoles = b.comment("Round 75: bullets carve holes into bodies (partialDamage). Off: a shot still bleeds and pushes, but",
                            "leaves no hole; blades, blasts and the rest still carve.")
                    .define("bulletHoles", true);
            dismemberEase = b.comment("How easily corpses lose heads and limbs. 2 = twice as easily. Per part: \"detach_ease\" in a ragdoll profile.")
                    .defineInRange("dismemberEase", 0.25, 0.1, 10.0);
            deathThroes = b.comment("Corpses twitch and convulse for a moment after dying.").define("deathThroes", true);
            destruction = b.comment("How easily body parts shatter into chunks. 2 = twice as easily.").defineInRange("destruction", 1.0, 0.25, 3.0);
            meleeWounds = b.comment("How much a sword, axe or fist cuts into a body (voxel wounds). 1 = full strength; lower for shallower cuts.")
                    .defineInRange("meleeWounds", 6.0, 0.1, 6.0);
            skinBlood = b.comment("Blood stays where it lands on living mobs, players and bodies: their own wounds' blood where the blow",
                            "went in, running down; the drops a blow throws, followed through the air onto whatever they hit (and",
                            "the armour or blade there); a fist's knuckles; pools they walk through. It builds up, dries darker,",
                            "fades over some minutes and washes off in water, rain or a washing fan. Every player sees the same.")
                    .define("skinBlood", true);
            livingBloodSeconds = b.comment("Seconds blood stays on a living mob or player at most: on their skin, their wounds' runs and drips, the",
                            "armour they wear and what they hold. It fades out towards the end. Healed to full, their own wounds close at",
                            "once. 0: no limit (it only fades by itself over about half an hour, and the stains a hole bled onto armour",
                            "stay until it is mended).")
                    .defineInRange("livingBloodSeconds", 300, 0, 14400);
            bloodyWater = b.comment("A lot of blood in one stretch of water (a big fight, a body bleeding out in it, a grinder in a river)",
                            "colours the water itself: a cloud that spreads with the current and thins out over a couple of minutes.",
                            "A small pond goes red, the sea only near the blood. A little blood stays drops and wisps as before.")
                    .define("bloodyWater", true);
            bloodyGear = b.comment("Worn armour and shields take blood too (needs bloodyWeapons): armour where its wearer gets bloody, a",
                            "shield that blocks a bleeding or bloody attacker. Fades and washes off like the rest.")
                    .define("bloodyGear", true);
            swingDroplets = b.comment("A bloody weapon swung flings a few droplets of its wet blood off the blade, along the swing (the arm's",
                            "arc, or the blade's own path under Epic Fight), which land and stay on whatever they hit (needs",
                            "bloodyWeapons). Each takes a little blood off the blade; dry or old blood does not fling.")
                    .define("swingDroplets", true);
            b.pop();

            b.push("halloween");
            spookyCorpses = b.comment("Bodies that twitch, sit up once, or give up a wisp of soul now and then (OFF, AUTO = in the season, ON).")
                    .defineEnum("spookyCorpses", Halloween.Mode.AUTO);
            b.pop();

            b.push("experimental");
            skeletonRemains = b.comment("EXPERIMENTAL (off by default): at the end of its life a body with bones in it (players and any mob,",
                            "modded ones too; not golems, slimes, blazes, insects and the like) turns to bone instead of sinking, and the",
                            "skeleton stays, also after a relog.",
                            "Hitting it breaks it. A player keeps 3 (a 4th death sinks the oldest), 32 per dimension at most.")
                    .define("skeletonRemains", false);
            playerRemainsMinutes = b.comment("Minutes a player's skeleton lies before it sinks into the ground (game time: it counts while unloaded).")
                    .defineInRange("playerRemainsMinutes", 20, 1, 10080);
            mobRemainsMinutes = b.comment("Minutes a mob's skeleton lies before it sinks into the ground.")
                    .defineInRange("mobRemainsMinutes", 10, 1, 10080);
            butchery = b.comment("REMOVED (round 48): does nothing. Butchery (a killed mob's loot kept in its body, to be cut out of it)",
                            "is gone: it stripped a body to the bone at the first blows after a kill. Kept so old config files load;",
                            "not on the settings screen. A body saved holding loot gives it all up at the first blow on it.")
                    .define("butchery", false);
            butcherySeconds = b.comment("REMOVED (round 48, with butchery): does nothing. Kept so old config files load.")
                    .defineInRange("butcherySeconds", 120, 10, 3600);
            bloodyWeapons = b.comment("A weapon or tool that cuts or strikes a mob that bleeds keeps that mob's blood (red for most, green",
                            "for creepers) on its own pixels where it struck: the edge or head that went in, and drops of the spray",
                            "that land on it: swords, axes, picks, shovels, hoes, shears, knives and cleavers, tridents (thrown too),",
                            "arrows pulled out of a body. It builds up with use, dries darker, fades over a few minutes and washes",
                            "off in water or rain. Kept on the item, so everyone sees the same. Items with a 3D model of their own",
                            "show none. Mobs that do not bleed (skeletons, golems) leave nothing.")
                    .define("bloodyWeapons", true);
            b.pop();

            b.push("create");
            createMachinesOnBodies = b.comment("With Create: its saws cut, drills bore, presses flatten, crushing wheels crush and grind away,",
                            "and deployers strike (with what they hold) dead bodies too, as they do the living. The same on every",
                            "player's game, and kept with the body.")
                    .define("createMachinesOnBodies", true);
            createGrindLeftovers = b.comment("With Create: a body ground away in crushing wheels leaves what it was made of (bones, which the",
                            "wheels turn to bone meal; iron nuggets from a golem; slime). Whatever loot it still held comes out too.")
                    .define("createGrindLeftovers", true);
            createPressOnBodies = b.comment("With Create: a running mechanical press comes down on a body lying under it, as on an item.")
                    .define("createPressOnBodies", true);
            createPressHurtsMobs = b.comment("With Create: a press coming down hurts what lives under it (crushed flat from above).",
                            "It still only starts for items and bodies, never for a mob walking under it.")
                    .define("createPressHurtsMobs", true);
            createMachineBlood = b.comment("With Create: a saw, drill, crushing wheels, press or belt that works on a body or a mob gets",
                            "bloody where it moves (and a deployer's held weapon too). Fades, and washes off in a washing fan's air,",
                            "in water or in the rain.")
                    .define("createMachineBlood", true);
            b.pop();

            b.push("jcraft");
            jcraftHits = b.comment("With JCraft: a stand's punches, slashes and thrown things land on the body part they strike, from the stand,",
                            "as wounds, blood, impacts and knockdowns, and they strike dead bodies lying in their reach too. A barrage",
                            "counts as a few heavy blows, not a wound for every punch. JCraft's own damage is left as it deals it.")
                    .define("jcraftHits", true);
            jcraftBarrageGap = b.comment("With JCraft: in a barrage, a blow landing sooner than this (seconds) after the last one that counted is",
                            "added to the next one that counts (its wound, its force), not shown on its own. A killing blow always counts.")
                    .defineInRange("jcraftBarrageGap", 0.4, 0.05, 5.0);
            jcraftCuttingStands = b.comment("With JCraft: the stands whose blows cut (by entity id). The others crush, unless the move itself is a",
                            "slash or a thrust by its name. Limbs only come off with limb loss on.")
                    .defineListAllowEmpty("jcraftCuttingStands", List.of("jcraft:silver_chariot", "jcraft:chariot_requiem"),
                            o -> o instanceof String s && !s.isBlank());
            b.pop();

            b.push("fracturepoint");
            fracturePointPlates = b.comment("With Fracture Point: a plate in a player's plate carrier (front or back, the side the blow came from)",
                            "that takes most of a blow to the body keeps it to a bruise: no open wound, no blood, as Visceral's own",
                            "armour does. Its sledgehammer crushes (a heavy blunt head) instead of cutting.")
                    .define("fracturePointPlates", true);
            b.pop();

            b.push("debug");
            debugKnockdowns = b.comment("Log every knockdown to the game log, server and client: when it starts and ends, where the mob and",
                            "its body are, how it gets up (rising rig, or blending as a body) and who draws it in the first frames after.")
                    .define("debugKnockdowns", false);
            b.pop();

            b.push("presets");
            gameplayPreset = b.comment("Round 75: the gameplay preset picked in the Visceral menu. REALISM: slow natural regen, wounds need",
                            "treating, more knock-downs and bleeding. FANTASY: the game's own regen, wounds mend by themselves, lighter",
                            "wounds. CUSTOM: your own settings (picking it again brings back what you had before a preset).",
                            "Set from the menu; changing this line in the file changes nothing else.")
                    .defineEnum("gameplayPreset", GameplayPresets.Preset.CUSTOM);
            presetSnapshot = b.comment("Round 75: the settings you had before you picked a preset, put back when you pick Custom again. Kept by",
                            "the menu; leave it alone.")
                    .define("presetSnapshot", "");
            b.pop();

            b.push("clientLook");
            lookGoreLevel = b.comment("With server.forceClientSettings on: the Gore level every player sees here. OFF: no blood. LOW: particles only.",
                            "FULL: stains, wounds and dismemberment.")
                    .defineEnum("goreLevel", GoreLevel.FULL);
            lookBlood = b.comment("With server.forceClientSettings on: Visceral's blood drawn for every player here (off: none, for another blood mod).")
                    .define("blood", true);
            lookBloodAmount = b.comment("With server.forceClientSettings on: how much blood every hit throws, for every player here.")
                    .defineInRange("bloodAmount", 0.6, 0.1, 4.0);
            lookStreamerSafe = b.comment("With server.forceClientSettings on: grey dust instead of blood and nothing torn off, for every player here.")
                    .define("streamerSafe", false);
            lookBloodStyle = b.comment("With server.forceClientSettings on: the blood colour every player here sees, CLASSIC (A) or DRAG (B).")
                    .defineEnum("bloodStyle", BloodStyle.DRAG);
            lookForceSpray = b.comment("With server.forceClientSettings on: blood flies as hard as the hit, for every player here.")
                    .define("forceSpray", false);
            lookLastingWounds = b.comment("With server.forceClientSettings on: living mobs keep their wounds and drip when badly hurt, for every player here.")
                    .define("lastingWounds", true);
            lookInnerOrgans = b.comment("With server.forceClientSettings on: organs inside opened bodies (experimental), for every player here.")
                    .define("innerOrgans", false);
            lookFadeStyle = b.comment("With server.forceClientSettings on: how dead bodies go for every player here, SINK or DUST (crumbling to ash).")
                    .defineEnum("fadeStyle", FadeStyle.SINK);
            lookRagdolls = b.comment("With server.forceClientSettings on: Ragdolls (vanilla deaths become physics ragdolls), for every player here (as the client setting ragdollsEnabled).")
                    .define("ragdollsEnabled", true);
            lookPlayerRagdolls = b.comment("With server.forceClientSettings on: players ragdoll too, for every player here (as the client setting playerRagdolls).")
                    .define("playerRagdolls", () -> GraveMods.playerRagdollsByDefault(GraveMods.loaded()));
            lookMaxActiveRagdolls = b.comment("With server.forceClientSettings on: ragdolls simulated at once, for every player here (as the client setting maxActiveRagdolls).")
                    .defineInRange("maxActiveRagdolls", 32, 1, 1024);
            lookMaxCorpses = b.comment("With server.forceClientSettings on: corpses kept, for every player here (as the client setting maxCorpses).")
                    .defineInRange("maxCorpses", 64, 1, 5000);
            lookSimulationDistance = b.comment("With server.forceClientSettings on: how far bodies are simulated (blocks), for every player here (as the client setting simulationDistance).")
                    .defineInRange("simulationDistance", 96, 8, 512);
            lookHitReactions = b.comment("With server.forceClientSettings on: living mobs show a blow, for every player here (as the client setting hitReactions).")
                    .define("hitReactions", true);
            lookHitReactionStrength = b.comment("With server.forceClientSettings on: how strongly they react, for every player here (as the client setting hitReactionStrength).")
                    .defineInRange("hitReactionStrength", 0.6, 0.0, 1.5);
            lookLivingMotion = b.comment("With server.forceClientSettings on: living mobs carry weight, for every player here (as the client setting livingMotion).")
                    .define("livingMotion", true);
            lookHeavyDust = b.comment("With server.forceClientSettings on: heavy bodies puff up dust, for every player here (as the client setting heavyDust).")
                    .define("heavyDust", true);
            lookHeavyDustWeight = b.comment("With server.forceClientSettings on: from how heavy (zombies), for every player here (as the client setting heavyDustWeight).")
                    .defineInRange("heavyDustWeight", 3.0, 0.5, 100.0);
            lookBurnMarks = b.comment("With server.forceClientSettings on: burning mobs char, for every player here (as the client setting burnMarks).")
                    .define("burnMarks", true);
            lookCorpseRot = b.comment("With server.forceClientSettings on: corpses rot, for every player here (as the client setting corpseRot).")
                    .define("corpseRot", true);
            lookBurnToBone = b.comment("With server.forceClientSettings on: burning corpses go to the bone, for every player here (as the client setting burnToBone).")
                    .define("burnToBone", true);
            lookFootprints = b.comment("With server.forceClientSettings on: bloody footprints, for every player here (as the client setting footprints).")
                    .define("footprints", true);
            lookCorpseDragging = b.comment("With server.forceClientSettings on: dragging bodies by hand, for every player here (as the client setting corpseDragging).")
                    .define("corpseDragging", true);
            lookGetUpStyles = b.comment("With server.forceClientSettings on: bodies get up in different ways, for every player here (as the client setting getUpStyles).")
                    .define("getUpStyles", true);
            lookThrowCharging = b.comment("With server.forceClientSettings on: winding up a throw, for every player here (as the client setting throwCharging).")
                    .define("throwCharging", true);
            lookKillMoment = b.comment("With server.forceClientSettings on: the kill moment's slow motion, for every player here (as the client setting killMoment).")
                    .define("killMoment", false);
            lookHitFeelStrength = b.comment("With server.forceClientSettings on: hit feel, for every player here (as the client setting hitFeelStrength).")
                    .defineInRange("hitFeelStrength", 1.0, 0.0, 2.0);
            lookPartialRagdollFlinch = b.comment("With server.forceClientSettings on: the cut flinch, for every player here (as the client setting partialRagdollFlinch).")
                    .defineInRange("partialRagdollFlinch", 1.0, 0.0, 3.0);
            lookFineWounds = b.comment("With server.forceClientSettings on: fine wounds on very big bodies, for every player here (as the client setting fineWounds).")
                    .define("fineWounds", true);
            lookFineWoundsAbove = b.comment("With server.forceClientSettings on: from what voxel size, for every player here (as the client setting fineWoundsAbove).")
                    .defineInRange("fineWoundsAbove", 1.0 / 12.0, 0.04, 1.0);
            lookSpatterShapes = b.comment("With server.forceClientSettings on: stains show how each drop flew, for every player here (as the client setting spatterShapes).")
                    .define("spatterShapes", true);
            lookCeilingDrips = b.comment("With server.forceClientSettings on: blood drips from ceilings, for every player here (as the client setting ceilingDrips).")
                    .define("ceilingDrips", true);
            lookBodySpatter = b.comment("With server.forceClientSettings on: close kills spatter the killer, for every player here (as the client setting bodySpatter).")
                    .define("bodySpatter", true);
            lookRainRunoff = b.comment("With server.forceClientSettings on: rain runs blood off, for every player here (as the client setting rainRunoff).")
                    .define("rainRunoff", true);
            lookBloodColorOverride = b.comment("With server.forceClientSettings on: one blood colour for every mob (#RRGGBB, empty: each its own), for every player here (as the client setting bloodColorOverride).")
                    .define("bloodColorOverride", "");
            lookDecalLifetimeSeconds = b.comment("With server.forceClientSettings on: seconds a blood decal lasts, for every player here (as the client setting decalLifetimeSeconds).")
                    .defineInRange("decalLifetimeSeconds", 120, 5, 14400);
            lookBloodDrips = b.comment("With server.forceClientSettings on: bloodied blades drip, for every player here (as the client setting bloodDrips).")
                    .define("bloodDrips", true);
            lookWoundStreams = b.comment("With server.forceClientSettings on: bullet wounds stream blood, for every player here (as the client setting woundStreams).")
                    .define("woundStreams", true);
            lookBloodyWaterFog = b.comment("With server.forceClientSettings on: bloody water turns the view red, for every player here (as the client setting bloodyWaterFog).")
                    .define("bloodyWaterFog", true);
            lookDustSeconds = b.comment("With server.forceClientSettings on: how long the dust fade takes, for every player here (as the client setting dustSeconds).")
                    .defineInRange("dustSeconds", 6.0, 1.0, 60.0);
            lookDustStart = b.comment("With server.forceClientSettings on: where the dust fade starts, for every player here (as the client setting dustStart).")
                    .defineEnum("dustStart", DustStart.RANDOM_LIMB);
            lookDustWindDirection = b.comment("With server.forceClientSettings on: the dust's wind direction, for every player here (as the client setting dustWindDirection).")
                    .defineInRange("dustWindDirection", 90, 0, 359);
            lookDustWind = b.comment("With server.forceClientSettings on: the dust's wind, for every player here (as the client setting dustWind).")
                    .defineInRange("dustWind", 0.6, 0.0, 4.0);
            lookDustColour = b.comment("With server.forceClientSettings on: the dust's colour, for every player here (as the client setting dustColour).")
                    .define("dustColour", "", o -> o instanceof String s && (s.isEmpty() || s.matches("#?[0-9a-fA-F]{6}")));
            lookDeathCamera = b.comment("With server.forceClientSettings on: the death camera, for every player here (as the client setting deathCamera).")
                    .define("deathCamera", true);
            lookEyeLids = b.comment("With server.forceClientSettings on: eyelids lying down, for every player here (as the client setting eyeLids).")
                    .define("eyeLids", true);
            lookDeathEyesClose = b.comment("With server.forceClientSettings on: the eyes closing at death, for every player here (as the client setting deathEyesClose).")
                    .define("deathEyesClose", true);
            lookGrabArmPose = b.comment("With server.forceClientSettings on: both arms reach for a held body, for every player here (as the client setting grabArmPose).")
                    .define("grabArmPose", true);
            b.pop();

            b.push("fade");
            dustAtDeath = b.comment("Bodies crumble to dust soon after death, for every player here, as in the snap in Avengers: Endgame: each",
                            "body lies dustAtDeathSeconds, then turns to ash and blows away, whatever each player's own fade style is.",
                            "Off: bodies lie for bodySeconds and go as each player chooses (sinking, unless they pick dust).")
                    .define("dustAtDeath", false);
            dustAtDeathSeconds = b.comment("With dustAtDeath on: seconds a body lies before it crumbles.")
                    .defineInRange("dustAtDeathSeconds", 2, 1, 120);
            ashOnFireDeath = b.comment("A mob that dies of fire (fire, lava, a burning floor, a fireball, another mod's fire) burnt well past its",
                            "health, or after burning long enough, crumbles to ash at once instead of leaving a body (not players).")
                    .define("ashOnFireDeath", true);
            ashOverkill = b.comment("With ashOnFireDeath on: the last burn must deal this share of the mob's most health more than it had left",
                            "(0.5: half its health past dead) for it to turn to ash. 0: any death by fire.")
                    .defineInRange("ashOverkill", 0.5, 0.0, 10.0);
            ashBurnSeconds = b.comment("With ashOnFireDeath on: a mob that burnt this many seconds on end before fire killed it turns to ash",
                            "whatever the last burn. 0: never by time alone.")
                    .defineInRange("ashBurnSeconds", 8, 0, 600);
            b.pop();
        }
    }
}
