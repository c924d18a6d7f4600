/*
 * Runs a scripted photo tour on a fresh flat creative world: build() fills SCRIPT with steps that
 * act on the client, run a body on the server thread, wait a number of ticks, or ask for a
 * screenshot. The client tick event runs the current step once per tick until it reports done,
 * then moves to the next step. A shot step publishes a Want, and the render event takes the frame
 * once it is ready. The camera event places the view where the cam function says. Server steps set
 * O, IDS, SPAWNED and facts, which later client steps, notes and result lines read. The results
 * file is rewritten after every shot and at the end.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.ChemEffects;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SandForm;
import dev.tomer.visceral.chem.SandHoles;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.chem.SandKitRules;
import dev.tomer.visceral.chem.SandPass;
import dev.tomer.visceral.chem.SandPower;
import dev.tomer.visceral.chem.SandSpear;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Crippled;
import dev.tomer.visceral.item.SandSpearItem;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.net.SandKitPacket;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * A scripted tour through the sand body on a flat world at midday, each state photographed when
 * {@code -Dvisceral.sandShots} is set, after which the client stops.
 *
 * Each shot is written with a line in the results file: what the shot should show, what the client
 * saw, and what the server said at the step before it.
 */
public final class SandShotRun {
	/** The current stage's origin: where the player stands, at ground level. */
	private static volatile Vec3 O = Vec3.ZERO;
	/**
	 * Maps a partial tick to {eye, point looked at}; null leaves the vanilla camera alone, and the
	 * function itself may also return null for a frame.
	 */
	@Nullable
	private static volatile Function<Float, Vec3[]> cam;
	/**
	 * The shot waiting for its moment: set by a shot step on the client tick, cleared by the
	 * render event once the frame is saved, which is what lets the shot step finish.
	 */
	@Nullable
	private static volatile Want want;
	/** What the server said at the step just run, named into the next shot. */
	private static volatile String facts = "";
	/**
	 * The partial tick of the frame being drawn, stored at render start so a shot's readiness test
	 * can place a moving entity as that frame shows it.
	 */
	private static volatile float partial;
	/**
	 * The camera's one-Vec3 position setter, looked up by reflection on first use and kept; reset
	 * to null after a reflective failure so the next frame searches again.
	 */
	@Nullable
	private static java.lang.reflect.Method setPosition;

	/**
	 * Filled once by build() before any tick runs; indexed by at.
	 */
	private static final List<Step> SCRIPT = new ArrayList<>();
	/**
	 * Synchronized because server-thread bodies add lines while the client copies the list in
	 * write().
	 */
	private static final List<String> RESULTS = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Script key to entity id, from spawn(); also holds "startX" as a rounded x times 100. Cleared
	 * at each stage, so a key only resolves inside its own stage.
	 */
	private static final java.util.Map<String, Integer> IDS = new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Every entity spawn() made in the current stage, discarded at the next stage and checked for
	 * fire each server tick.
	 */
	private static final List<Entity> SPAWNED = Collections.synchronizedList(new ArrayList<>());
	/**
	 * 800 client ticks, 40 s at 20 ticks a second: after this a step that is still not done is
	 * forced on and logged as timed out.
	 */
	private static final int STEP_TIMEOUT = 800;

	/**
	 * Set once world creation has been started from the title screen, so it happens only once.
	 */
	private static boolean started;
	/**
	 * Client ticks spent waiting for the world after creation began; past 3600, which is 180 s,
	 * the run gives up.
	 */
	private static int waiting;
	/**
	 * at is the index of the running step, stepTicks the ticks it has run, and shots numbers the
	 * files as build() adds shot steps.
	 */
	private static int at, stepTicks, shots;
	/**
	 * Once set, tick() does nothing more.
	 */
	private static boolean done;

	private SandShotRun() {
	}

	/** Whether the flag asks for a photographed tour through the body. */
	public static boolean on() {
		// Any non-empty value turns the tour on; build() reads the same property to choose between
		// the "giant", "r42" and full scripts.
		return !System.getProperty("visceral.sandShots", "").isEmpty();
	}

	/**
	 * The script has to be complete before the listeners are added, since the first client tick
	 * may already read SCRIPT.
	 */
	static void init() {
		build();
		VisceralEvents.addListener(TickEvent.ClientTickEvent.class, SandShotRun::tick);
		VisceralEvents.addListener(TickEvent.RenderTickEvent.class, SandShotRun::render);
		VisceralEvents.addListener(EventPriority.LOWEST, false, ViewportEvent.ComputeCameraAngles.class, SandShotRun::camera);
		VisceralEvents.addListener(TickEvent.ServerTickEvent.class, SandShotRun::serverTick);
	}

	private static java.io.File dir() {
		String d = System.getProperty("visceral.sandShotsDir", "");
		// The visceral.sandShotsDir property overrides the default screenshots/sand under the game
		// directory; mkdirs runs on every call and its result is not checked.
		java.io.File f = d.isEmpty() ? new java.io.File(Minecraft.getInstance().gameDirectory, "screenshots/sand") : new java.io.File(d);
		f.mkdirs();
		return f;
	}

	/**
	 * Every scheduling call adds to SCRIPT in order, so the order of the calls here is the order
	 * the tour runs in.
	 */
	private static void build() {
		SCRIPT.clear();
		// The giant script does its own world setup and skips setup(), so no serum is injected.
		if ("giant".equals(System.getProperty("visceral.sandShots", ""))) {
			giant();
			finish();
			return;
		}
		if ("r42".equals(System.getProperty("visceral.sandShots", ""))) {
			/* Only taking shape from loose sand, and the creeper's blast with the fall after it. */
			setup();
			reformFollowed(1);
			creeperAndFall(2);
			finish();
			return;
		}
		// The full tour: each section starts with stage(n) and moves to its own column 48·n blocks
		// along x.
		setup();
		morph();
		spear();
		mound();
		burrow();
		sandBlock();
		wheel();
		carving();
		crumbs();
		leglessAndCrawl();
		healing();
		creeperAndFall(13);
		spearKill();
		finish();
	}

	/**
	 * Waits 20 ticks, then writes the results, sets done so tick() stops stepping, and shuts the
	 * client down.
	 */
	private static void finish() {
		wait(20);
		client(() -> {
			write();
			done = true;
			Minecraft.getInstance().stop();
		});
	}

	private static void setup() {
		server("setup", p -> {
			ServerLevel level = p.serverLevel();
			// 6000 is noon in day ticks; with the daylight cycle off it stays noon.
			level.setDayTime(6000);
			/* Midday, held still. */
			level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
			/* No mob spawns: only the mobs the script puts there. */
			level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
			level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, level.getServer());
			// Clear weather for 72000 ticks, no rain, no thunder.
			level.setWeatherParameters(72000, 0, false, false);
			p.setGameMode(GameType.CREATIVE);
			p.getAbilities().flying = false;
			p.onUpdateAbilities();
			/* The last hotbar slot holds the serum. */
			p.getInventory().setItem(8, new ItemStack(VisceralItems.FILLED.get(Liquid.SAND).get(), 4));
			p.getInventory().selected = 0;
			// The player is both the one injected and the source; the result goes into the fact
			// shown on the next shot.
			boolean took = Chemistry.inject(p, Liquid.SAND, p);
			// keepSerum re-injects if the form is not sand and adds a long sand-form effect, so
			// the form holds through the run.
			keepSerum(p);
			fact("sand serum injected: " + took + ", form " + MaterialForms.of(p));
		});
		client(() -> {
			Minecraft mc = Minecraft.getInstance();
			// No HUD in frames, no pause when the window loses focus (the script would stall), no
			// view bobbing to shake the camera.
			mc.options.hideGui = true;
			mc.options.pauseOnLostFocus = false;
			mc.options.bobView().set(false);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
		});
		// 40 ticks for the injection to settle before the form is checked again.
		wait(40);
		// This line goes straight into RESULTS, before any shot, and includes the fact from the
		// setup step.
		server("serum check", p -> RESULTS.add("setup: " + facts + "; form now " + MaterialForms.of(p)));
	}

	/**
	 * Morphing into a zombie and a villager and back, each shot at a set time after the switch, with a
	 * note on what the body should look like then.
	 */
	private static void morph() {
		// Stage 1: the column at x = 48.
		stage(1);
		server("morph: a zombie", p -> {
			// Three blocks along +x, yaw 90, so it faces back toward the player, who looks down
			// +x.
			spawn(p, EntityType.ZOMBIE, 3, 0, 90, false, "zombie");
			fact("a zombie 3 blocks in front, he is himself (server morph " + SandKit.morphOf(p) + ", box " + p.getBbHeight() + ")");
		});
		// A fixed camera 4.2 blocks out on +z, level with the zombie's middle, looking back at the
		// pair.
		cam(new Vec3(1.5, 1.7, 4.2), new Vec3(1.5, 0.95, 0.0));
		wait(20);
		// The note supplier runs when the frame is taken, so the client morph and box it reports
		// are the ones seen in the picture.
		shot("morph-before", () -> "before: client morph " + clientMorph() + ", box " + box());

		/* Into the zombie, looking at it. */
		server("morph: into the zombie", p -> {
			Entity z = entity(p, "zombie");
			if (z != null)
				p.lookAt(EntityAnchorArgument.Anchor.EYES, z.position().add(0, z.getBbHeight() * 0.6, 0));
			// Done after lookAt, so the choice is made with him facing the zombie; kind 3 is the
			// one stage() uses to leave a morph.
			boolean ok = choose(p, (byte) 3);
			fact("morph chosen " + ok + ": server morph " + SandKit.morphOf(p) + ", box " + p.getBbHeight());
		});
		// 13 ticks is 0.65 s at 20 ticks a second, the time the note gives.
		wait(13);
		shot("morph-zombie-sand", () -> "0.65 s after choosing: the zombie's shape should be all sand (client morph " + clientMorph() + ")");
		// 13 + 50 = 63 ticks, about 3.1 s after the choice.
		wait(50);
		shot("morph-zombie", () -> "3 s after: exactly a zombie, its own colours, no sand: client morph " + clientMorph() + ", box " + box());

		/* Back: sand first, then his own skin. */
		server("morph: back (sand first)", p -> fact(facts + "; back " + choose(p, (byte) 3)));
		// 16 ticks = 0.8 s; the next wait brings it to 76 ticks, 3.8 s.
		wait(16);
		shot("morph-back-sand", () -> "0.8 s after leaving the zombie: his own body, all sand (morph " + clientMorph() + ")");
		wait(60);
		shot("morph-back-own", () -> "3.8 s after: his own skin again");

		/* The same with a villager. */
		server("morph: a villager", p -> {
			/* The zombie from before goes. */
			boolean back = SandKit.morphOf(p) == null;
			Entity z = entity(p, "zombie");
			if (z != null)
				z.discard();
			spawn(p, EntityType.VILLAGER, 3, 0, 90, false, "villager");
			fact("back to himself " + back + " (morph " + SandKit.morphOf(p) + ")");
		});
		// Leaves time for the villager to reach the client before he looks at it and chooses.
		wait(25);
		server("morph: into the villager", p -> {
			Entity v = entity(p, "villager");
			if (v != null)
				p.lookAt(EntityAnchorArgument.Anchor.EYES, v.position().add(0, v.getBbHeight() * 0.6, 0));
			boolean ok = choose(p, (byte) 3);
			fact(facts + "; villager morph chosen " + ok + ": server morph " + SandKit.morphOf(p) + ", box " + p.getBbHeight());
		});
		wait(60);
		shot("morph-villager", () -> "3 s after: exactly a villager: client morph " + clientMorph() + ", box " + box());

		// The same kind again takes him back out of the villager; there is no shot, and stage()
		// also undoes a morph that is left.
		server("morph: back", p -> choose(p, (byte) 3));
	}

	/** The spear: formed, drawn back, thrown, and read from what became of it. */
	private static void spear() {
		// Stage 2, at x = 96: a throw of 12 blocks down +x.
		stage(2);
		server("spear: a zombie and the spear", p -> {
			// Kind 1 is the one stage() uses to put the spear away; here it forms the spear in
			// hand.
			Entity z = spawn(p, EntityType.ZOMBIE, 12, 0, 90, false, "zombie");
			boolean ok = choose(p, (byte) 1);
			/* Aimed at the zombie. */
			p.lookAt(EntityAnchorArgument.Anchor.EYES, z.position().add(0, 1.25, 0));
			fact("spear formed " + ok + ", in hand " + p.getMainHandItem().getItem());
		});
		wait(15);
		/* First person with the GUI, to see the spear in hand. */
		client(() -> {
			Minecraft mc = Minecraft.getInstance();
			// With cam null the camera event leaves the view alone, so vanilla first person, with
			// the GUI shown, draws the held spear.
			cam = null;
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.hideGui = false;
		});
		wait(12);
		shot("spear-held-first-person", () -> "held, not drawn: item " + Minecraft.getInstance().player.getMainHandItem().getItem());
		// Holding the use key starts the draw the same way a held mouse button would; letting it
		// go later throws.
		client(() -> Minecraft.getInstance().options.keyUse.setDown(true));
		wait(3);
		shot("spear-drawing-first-person", () -> "coming up: ticks " + Minecraft.getInstance().player.getTicksUsingItem());
		wait(18);
		shot("spear-drawn-first-person", () -> "drawing back: using " + Minecraft.getInstance().player.isUsingItem()
				+ ", ticks " + Minecraft.getInstance().player.getTicksUsingItem()
				+ ", item " + Minecraft.getInstance().player.getMainHandItem().getItem());
		/* Seen from his right side: he faces +x, to the right of the picture. */
		client(() -> Minecraft.getInstance().options.hideGui = true);
		// Camera 2.5 blocks on +z, close to his side; with +x to the right of the picture, the
		// throw flies left to right.
		cam(new Vec3(0.9, 1.75, 2.5), new Vec3(0.15, 1.45, 0));
		wait(3);
		shot("spear-drawn-side", () -> "drawing back, seen from his right side (he faces +x, to the right of the picture): using " + Minecraft.getInstance().player.isUsingItem());
		// Moved to the middle of the path before the release, so the flight passes in front of it.
		cam(new Vec3(6.0, 1.8, 5.5), new Vec3(6.0, 1.3, 0));
		wait(3);
		/* Let go: the spear is thrown at the zombie. */
		client(() -> Minecraft.getInstance().options.keyUse.setDown(false));
		// The readiness test runs every frame, so the shot lands on the first frame with the spear
		// 3.5 to 9.5 blocks out; after 30 ticks it is taken anyway and marked as timed out.
		shotWhen("spear-in-flight",
				() -> "thrown at the zombie 12 blocks off (flying left to right): " + spearNow(),
				() -> {
					SandSpear s = spearOnClient();
					if (s == null)
						return false;
					/* Taken mid-flight, between 3.5 and 9.5 blocks out. */
					double d = s.getPosition(partial).x - O.x;
					return d > 3.5 && d < 9.5;
				}, 30, null);
		wait(5);
		// Five ticks after the flight shot; the fact is shown on the next shot.
		server("spear: stuck?", p -> spearFacts(p, "just after the hit"));
		cam(new Vec3(10.1, 1.8, 2.3), new Vec3(12.0, 1.2, 0));
		wait(2);
		shot("spear-stuck-dissolving", () -> "client: " + spearNow());
		// 55 ticks, about 2.75 s, for the spear to come apart before the last report.
		wait(55);
		server("spear: after", p -> spearFacts(p, "after it came apart"));
		shot("spear-after-patch", () -> "client: " + spearNow()
				+ ", spear in his hand again " + (Minecraft.getInstance().player.getMainHandItem().getItem() instanceof SandSpearItem));
	}

	/**
	 * Writes one fact line: the zombie's health, pin, dissolved voxels and nearby spears. When a
	 * spear is found, the id it is stuck in is printed beside the zombie's id so the two can be
	 * compared.
	 */
	private static void spearFacts(ServerPlayer p, String when) {
		Entity z = entity(p, "zombie");
		if (z instanceof LivingEntity l) {
			java.util.List<SandSpear> spears = p.serverLevel().getEntitiesOfClass(SandSpear.class,
					new AABB(l.blockPosition()).inflate(20));
			fact(when + ": zombie health " + l.getHealth() + " of " + l.getMaxHealth()
					+ ", pinned " + SandKit.pinned(l)
					+ ", dissolved voxels " + SandPower.bitten(l).total()
					+ ", spears " + spears.size()
					+ (spears.isEmpty() ? "" : " stuck in " + spears.get(0).stuckIn() + " (zombie " + l.getId() + ")"));
		} else
			fact(when + ": the zombie is gone");
	}

	/** Turning loose, taking shape again, and flying loose. */
	private static void mound() {
		// Stage 5, at x = 240.
		stage(5);
		// The toggle's result goes into the fact, so a refused toggle shows on the next shot line.
		server("mound: loose", p -> fact("loose: toggled " + SandForm.toggle(p)));
		cam(new Vec3(1.5, 1.15, 2.1), new Vec3(0, 0.25, 0));
		wait(50);
		/* The mound at rest, side on. */
		shot("mound-still", () -> "standing still: dispersed " + MaterialForms.dispersed(Minecraft.getInstance().player)
				+ ", share " + String.format("%.2f", MaterialForms.clientShare(Minecraft.getInstance().player)) + ", box " + box());

		/* Moving to +x, seen from the side and then from behind. */
		follow(new Vec3(-0.4, 1.2, 2.4), new Vec3(0.2, 0.25, 0));
		// He faces +x (yaw -90 from stage()), so the forward key moves him along +x.
		client(() -> Minecraft.getInstance().options.keyUp.setDown(true));
		wait(25);
		shot("mound-moving-side", () -> "moving to +x (right of the picture), seen from the side: speed "
				+ String.format("%.3f", Minecraft.getInstance().player.getDeltaMovement().horizontalDistance()) + " blocks a tick");
		follow(new Vec3(-2.3, 1.3, 1.4), new Vec3(0, 0.2, 0));
		wait(6);
		shot("mound-moving-behind", () -> "moving away from the camera's side: the tail should trail toward the camera; speed "
				+ String.format("%.3f", Minecraft.getInstance().player.getDeltaMovement().horizontalDistance()));
		client(() -> Minecraft.getInstance().options.keyUp.setDown(false));
		wait(12);

		/* Taking shape again: whole in sand first, then his own skin. */
		server("mound: take shape", p -> RESULTS.add("  mound: took shape again " + SandForm.toggle(p)));
		cam(new Vec3(1.5, 1.5, 3.4), new Vec3(0, 0.9, 0));
		// 34 ticks = 1.7 s; the next 70 bring it to 104 ticks, about 5.2 s.
		wait(34);
		shot("reform-sand", () -> "1.7 s after taking shape: whole, and all sand");
		wait(70);
		shot("reform-own", () -> "5 s after: his own skin again");

		/* Loose again, then flying 3 blocks up. */
		server("flight: loose", p -> fact("loose: toggled " + SandForm.toggle(p) + ", may fly " + p.getAbilities().mayfly));
		// 30 ticks loose before flight is forced on.
		wait(30);
		server("flight: up", p -> {
			p.getAbilities().flying = true;
			p.onUpdateAbilities();
			// Lifts him 3 blocks so the flight shot is clear of the ground; the note reports the
			// height above O.y.
			p.teleportTo(p.getX(), p.getY() + 3, p.getZ());
			fact(facts + "; flying " + p.getAbilities().flying + ", speed " + p.getAbilities().getFlyingSpeed());
		});
		follow(new Vec3(-1.0, 1.0, 3.5), new Vec3(0.3, 0.2, 0));
		client(() -> Minecraft.getInstance().options.keyUp.setDown(true));
		wait(25);
		shot("flight", () -> "flying forward 3 blocks up: a stream of sand along his path; flying "
				+ Minecraft.getInstance().player.getAbilities().flying + ", y above ground "
				+ String.format("%.2f", Minecraft.getInstance().player.getY() - O.y));
		/* Landing, then taking shape. */
		client(() -> Minecraft.getInstance().options.keyUp.setDown(false));
		// Holding sneak in creative flight descends; 50 ticks brings him down before he takes
		// shape.
		client(() -> Minecraft.getInstance().options.keyShift.setDown(true));
		wait(50);
		client(() -> Minecraft.getInstance().options.keyShift.setDown(false));
		// The landing check and the toggle back run in the same server step; only RESULTS records
		// them.
		server("flight: landed", p -> RESULTS.add("  flight: landed, flying " + p.getAbilities().flying
				+ ", on ground " + p.onGround() + "; took shape " + SandForm.toggle(p) + ", may fly " + p.getAbilities().mayfly));
		wait(40);
	}

	/**
	 * Burrowing through a sand floor laid under the player: first person inside the sand, then from
	 * above the surface as he moves.
	 */
	private static void burrow() {
		// Stage 6, at x = 288.
		stage(6);
		server("burrow: a sand floor", p -> {
			ServerLevel level = p.serverLevel();
			// Sand 3 deep under the surface, from 4 behind to 16 ahead along x and 4 either side
			// in z; flag 2 sends the blocks to clients without neighbour updates.
			int y = (int) Math.round(O.y);
			int x0 = (int) Math.floor(O.x), z0 = (int) Math.floor(O.z);
			for (int x = x0 - 4; x <= x0 + 16; x++)
				for (int z = z0 - 4; z <= z0 + 4; z++)
					for (int dy = 1; dy <= 3; dy++)
						level.setBlock(new BlockPos(x, y - dy, z), Blocks.SAND.defaultBlockState(), 2);
		});
		wait(10);
		server("burrow: loose", p -> fact("loose: toggled " + SandForm.toggle(p)));
		wait(60);
		// Reports whether he sank, his feet against ground level, and which block is at his eye
		// height.
		server("burrow: in?", p -> fact(facts + "; burrowed " + SandPass.burrowed(p) + ", feet y "
				+ String.format("%.2f", p.getY()) + " (ground " + O.y + "), eyes in "
				+ p.level().getBlockState(BlockPos.containing(p.getX(), p.getEyeY(), p.getZ())).getBlock()));
		client(() -> {
			Minecraft mc = Minecraft.getInstance();
			cam = null;
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			mc.options.hideGui = false;
			/* Looking down a little; set on xRotO as well, so the frame does not lerp the turn back. */
			mc.player.setXRot(15.0f);
			mc.player.xRotO = 15.0f;
		});
		wait(5);
		// Both numbers are read on the client at the frame, unlike the server fact joined after
		// them.
		shot("burrow-inside", () -> "first person, in the sand: client burrowed " + SandPass.burrowed(Minecraft.getInstance().player)
				+ ", eye y " + String.format("%.2f", Minecraft.getInstance().player.getEyeY()));
		client(() -> {
			Minecraft.getInstance().options.hideGui = true;
			Minecraft.getInstance().options.keyUp.setDown(true);
			/* Following him from above the surface (O.y is the surface). */
			cam = pt -> {
				var mc = Minecraft.getInstance();
				if (mc.player == null)
					return null;
				Vec3 me = mc.player.getPosition(pt);
				Vec3 top = new Vec3(me.x, O.y, me.z);
				return new Vec3[]{ top.add(-0.6, 1.5, 1.6), top };
			};
			// Third person, so his own model is drawn; the camera event then moves the view to the
			// cam point.
			mc_third();
		});
		wait(30);
		shot("burrow-surface-puffs", () -> "moving underground to +x, seen from above the surface: client burrowed "
				+ SandPass.burrowed(Minecraft.getInstance().player) + ", moved to x "
				+ String.format("%.2f", Minecraft.getInstance().player.getX() - O.x));
		client(() -> Minecraft.getInstance().options.keyUp.setDown(false));
		wait(5);
		server("burrow: surface", p -> {
			// Back to the surface height, keeping his rotation, before he toggles out of the loose
			// form.
			p.teleportTo(p.serverLevel(), p.getX(), O.y, p.getZ(), p.getYRot(), p.getXRot());
			RESULTS.add("  burrow: came up " + SandForm.toggle(p) + ", now at y " + String.format("%.2f", p.getY()));
		});
		wait(25);
	}

	/** The block form, beside a real sand block. */
	private static void sandBlock() {
		// Stage 7, at x = 336.
		stage(7);
		server("block: a real one beside him", p -> {
			// Two blocks behind him along -x, on his ground level; flag 3 also updates neighbours.
			BlockPos real = BlockPos.containing(O.x - 2, O.y, O.z);
			p.serverLevel().setBlock(real, Blocks.SAND.defaultBlockState(), 3);
			// Kind 4 is the one stage() uses to leave the block form.
			boolean ok = choose(p, (byte) 4);
			fact("a block of sand: " + ok + " (server " + SandKit.isBlock(p) + ", box " + p.getBbHeight()
					+ "); the real sand block is at x-2");
		});
		cam(new Vec3(-1, 1.9, 3.6), new Vec3(-1.0, 0.5, 0.5));
		wait(25);
		shot("sand-block", () -> "left: a real sand block; right: him (client block " + SandKit.isBlock(Minecraft.getInstance().player) + ")");
		/* Back to his own form. */
		server("block: take shape", p -> RESULTS.add("  block: took shape " + choose(p, (byte) 4)));
	}

	/** The choice wheel, open. */
	private static void wheel() {
		// Stage 8, at x = 384.
		stage(8);
		client(() -> {
			cam = null;
			Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON);
		});
		wait(5);
		/* The wheel is opened again on each tick until it is up. */
		shotWhen("wheel", () -> "the wheel: " + SandKitRules.WHEEL.length + " choices",
				() -> Minecraft.getInstance().screen instanceof SandWheelScreen,
				60, () -> {
					var mc = Minecraft.getInstance();
					if (!(mc.screen instanceof SandWheelScreen))
						mc.setScreen(new SandWheelScreen());
				});
		// Closed right after the frame so the next stage starts with no screen; stage() closes any
		// open screen too.
		client(() -> Minecraft.getInstance().setScreen(null));
	}

	/** A blow at a sand zombie's face, and the grains that fall from the hole. */
	private static void carving() {
		// Stage 9, at x = 432.
		stage(9);
		// A sand zombie 2 blocks ahead, given 200 health and injected with the serum.
		server("carving: a sand zombie", p -> sandMob(p, EntityType.ZOMBIE, 2, 0, 90, "zombie"));
		cam(new Vec3(0.9, 1.9, 1.4), new Vec3(2, 1.6, 0));
		wait(30);
		shot("carving-before", () -> "a sand zombie, unhurt");

		server("carving: head hit", p -> {
			LivingEntity z = (LivingEntity) entity(p, "zombie");
			// 1.72 above its feet: face height for a zombie.
			strike(p, z, new Vec3(0, 1.72, 0), 6f);
			fact(facts + "; one blow at its face: holes " + holes(z) + " (head " + headHoles(z) + ")");
		});
		wait(3);
		shot("carving-head-hit", () -> "3 ticks after a blow at its face");

		wait(40);
		// The server step finishes before the shot step starts, so its fact is in the shot's line.
		server("carving: later", p -> fact("2 s on: holes " + holes((LivingEntity) entity(p, "zombie"))));
		shot("carving-grains-below", () -> "2 s after: the hole and the grains that fell");
	}

	/** A creeper going off beside a sand zombie, then a sand zombie dropped from 10 blocks. */
	private static void creeperAndFall(int at) {
		stage(at);
		server("creeper: a sand zombie and a creeper", p -> {
			sandMob(p, EntityType.ZOMBIE, 3, 0, 90, "zombie");
			Creeper c = spawn(p, EntityType.CREEPER, 3, 1.2, 0, false, "creeper");
			fact("a sand zombie and a creeper beside it");
		});
		cam(new Vec3(3.0, 2.0, 5.5), new Vec3(3.0, 0.8, 0));
		wait(30);
		server("creeper: boom", p -> {
			Entity c = entity(p, "creeper");
			if (c != null) {
				/* No block damage, so the ground stays as it was. */
				p.serverLevel().explode(c, c.getX(), c.getY() + 0.5, c.getZ(), 3f, Level.ExplosionInteraction.NONE);
				c.discard();
			}
			LivingEntity z = (LivingEntity) entity(p, "zombie");
			// Lost limbs print as a binary mask, and a zombie gone after the blast gives "alive
			// false", health 0 and "?".
			fact("the creeper went off: zombie alive " + (z != null && z.isAlive()) + ", health "
					+ (z == null ? 0 : z.getHealth()) + ", limbs lost " + (z == null ? "?" : Integer.toBinaryString(Combat.lostLimbs(z))));
		});
		wait(3);
		shot("creeper-blast", () -> "0.15 s after the creeper: thrown, pieces flying, sand gore");
		wait(30);
		shot("creeper-pieces-crumbling", () -> "1.7 s after: pieces lying, turning to sand");
		wait(50);
		shot("creeper-after", () -> "4 s after: the pieces gone, their sand drifted back");

		server("fall: a sand zombie 10 up", p -> {
			LivingEntity z = sandMob(p, EntityType.ZOMBIE, 1, -2, 90, "faller");
			// Spawned 2 blocks to -z and then raised 10, inside the view of the camera placed
			// below.
			z.teleportTo(z.getX(), z.getY() + 10, z.getZ());
			// Reset per run of this section, so the per-tick steps below start by applying
			// gravity.
			FELL[0] = false;
			fact("a sand zombie 10 blocks up");
		});
		cam(new Vec3(1.0, 1.2, 2.2), new Vec3(1.0, 0.4, -2.0));
		/* Gravity by hand, one step per tick, until it lands; the mob has no AI. */
		for (int t = 0; t < 45; t++) {
			server("fall: a tick of gravity", p -> {
				Entity z = entity(p, "faller");
				if (z == null || FELL[0])
					return;
				// Already at rest on the ground near the surface: marks it landed without moving
				// it.
				if (z.onGround() && z.getDeltaMovement().y <= 0 && z.fallDistance == 0 && z.getY() < O.y + 0.5) {
					FELL[0] = true;
					return;
				}
				Vec3 v = z.getDeltaMovement();
				// Gravity of 0.08 a step, then a drag of 0.98; x and z stay 0.
				z.setDeltaMovement(0, (v.y - 0.08) * 0.98, 0);
				// move() also sets onGround, which the check just after it reads.
				z.move(MoverType.SELF, z.getDeltaMovement());
				if (z.onGround()) {
					FELL[0] = true;
					LivingEntity l = (LivingEntity) z;
					fact(facts + "; landed: holes " + holes(l) + ", health " + l.getHealth());
				}
			});
			// The shot is put between gravity steps 30 and 31; later steps do nothing once FELL is
			// set.
			if (t == 30)
				shot("fall-landed", () -> "just after landing from 10 blocks: its feet crumbling where they hit (landed " + FELL[0] + ")");
		}
		wait(30);
		server("fall: after", p -> {
			LivingEntity z = (LivingEntity) entity(p, "faller");
			fact("after the fall: holes " + holes(z) + ", health " + (z == null ? 0 : z.getHealth()));
		});
		shot("fall-after", () -> "1.5 s after landing");
	}

	/** Turning loose and taking shape again, followed from the side at set times. */
	private static void reformFollowed(int at) {
		// Used by the r42 script as stage 1.
		stage(at);
		server("reform: loose", p -> fact("loose: toggled " + SandForm.toggle(p)));
		wait(50);
		// A low camera 1.6 along x and 2.6 out on +z from his middle, moving with him.
		follow(new Vec3(1.6, 0.4, 2.6), new Vec3(0, 0.9, 0));
		wait(5);
		shot("reform-loose", () -> "loose, standing: the sand lying low on the ground ("
				+ SandVoxels.debug(Minecraft.getInstance().player.getId()) + ")");
		server("reform: take shape", p -> fact(facts + "; took shape " + SandForm.toggle(p)));
		wait(10);
		// 10 ticks = 0.5 s, then 1.0 s; the last wait adds 12 ticks for 1.6 s in all.
		shot("reform-0.5s", () -> "0.5 s after the key: the body building from the feet as the grains come home, in sand ("
				+ SandVoxels.debug(Minecraft.getInstance().player.getId()) + ")");
		wait(10);
		shot("reform-1.0s", () -> "1.0 s after: most of him, in sand, his own colours starting to come back ("
				+ SandVoxels.debug(Minecraft.getInstance().player.getId()) + ")");
		wait(12);
		shot("reform-whole", () -> "1.6 s after: whole (server says 1.4 s), his own skin, no sand left ("
				+ SandVoxels.debug(Minecraft.getInstance().player.getId()) + ")");
	}

	/** A spear thrown into a nearly dead zombie, and the sand it gives back. */
	private static void spearKill() {
		// Stage 14, at x = 672.
		stage(14);
		server("spear kill: a zombie, nearly dead", p -> {
			LivingEntity z = spawn(p, EntityType.ZOMBIE, 6, 0, 90, false, "zombie");
			// At 1 health, so the spear kills it.
			z.setHealth(1);
			boolean ok = choose(p, (byte) 1);
			p.lookAt(EntityAnchorArgument.Anchor.EYES, z.position().add(0, 1.2, 0));
			fact("spear formed " + ok);
		});
		cam(new Vec3(3.0, 1.8, 4.5), new Vec3(3, 0.9, 0));
		wait(15);
		// Thrown straight from the server with 10 passed, with no use key pressed.
		server("spear kill: throw", p -> SandKit.throwSpear(p, 10));
		/* The zombie crumbling and its sand flying to the player. */
		wait(12);
		shot("spear-kill-sand", () -> "0.6 s after the throw: the zombie crumbling to sand, flying to him");
		wait(20);
		shot("spear-kill-after", () -> "1.6 s after");
		// The stored amount is rounded for the line; stage() spends from the same store before
		// each stage.
		server("spear kill: fed", p -> fact("stored sand now " + Math.round(SandKit.stored(p))));
	}

	/** A small blast at a sand zombie's leg, and how the pieces crumble. */
	private static void crumbs() {
		// Stage 10, at x = 480.
		stage(10);
		server("crumbs: a sand zombie", p -> sandMob(p, EntityType.ZOMBIE, 3, 0, 90, "zombie"));
		cam(new Vec3(3.0, 1.5, 3.4), new Vec3(3.0, 0.4, 0));
		wait(30);
		server("crumbs: blast at its leg", p -> {
			LivingEntity z = (LivingEntity) entity(p, "zombie");
			// Power 1.6 with no source, set 0.35 up and 0.55 along z from the feet, toward one
			// leg.
			p.serverLevel().explode(null, z.getX() + 0.15, z.getY() + 0.35, z.getZ() + 0.55, 1.6f, Level.ExplosionInteraction.NONE);
			fact("a small blast at its leg: limbs lost " + Integer.toBinaryString(Combat.lostLimbs(z))
					+ ", holes " + holes(z) + ", health " + z.getHealth());
		});
		wait(4);
		shot("crumbs-chunk", () -> "0.2 s after the blast");
		wait(36);
		shot("crumbs-crumbling", () -> "2 s after the blast");
		wait(40);
		shot("crumbs-gone", () -> "4 s after the blast");
	}

	/**
	 * Blows at one knee of a sand zombie until the leg is holed through, then the crippled zombie
	 * crawling after a villager.
	 */
	private static void leglessAndCrawl() {
		// Stage 11, at x = 528.
		stage(11);
		server("legless: a sand zombie", p -> sandMob(p, EntityType.ZOMBIE, 2, 0, 90, "zombie"));
		cam(new Vec3(2.2, 1.3, 3.0), new Vec3(2.2, 0.45, 0));
		wait(30);
		/* Eight blows at knee height. */
		for (int i = 0; i < 8; i++) {
			server("legless: knee blow", p -> {
				LivingEntity z = (LivingEntity) entity(p, "zombie");
				if (z != null && z.isAlive())
					strike(p, z, new Vec3(0, 0.55, 0.12), 6f);
			});
			wait(4);
		}
		wait(20);
		server("legless: down?",
				p -> {
					LivingEntity z = (LivingEntity) entity(p, "zombie");
					fact("8 blows on one knee: leg holed through " + SandPower.legHoled(z)
							+ ", crippled " + Crippled.isCrippled(z) + ", pose " + z.getPose()
							+ ", holes " + holes(z) + ", health " + z.getHealth());
				});
		shot("legless-down", () -> "1 s after the last knee blow");

		server("crawl: after a villager", p -> {
			LivingEntity z = (LivingEntity) entity(p, "zombie");
			// Ten blocks ahead with yaw -90, facing away, toward +x.
			var v = spawn(p, EntityType.VILLAGER, 10, 0, -90, false, "villager");
			/* Its AI back on, with the villager as its target. */
			if (z instanceof Mob m) {
				// spawn() left it with no AI; it is turned on only now, with the villager as its
				// target.
				m.setNoAi(false);
				m.setTarget(v);
			}
			// IDS holds integers, so x is stored times 100: x = 530.47 is stored as 53047 and read
			// back as 530.47.
			IDS.put("startX", (int) Math.round(z.getX() * 100));
		});
		/* From above and ahead, over its path. */
		cam(new Vec3(5.5, 3.2, 4.0), new Vec3(5, 0, 0));
		// 120 ticks = 6 s of the chase.
		wait(120);
		server("crawl: how far", p -> {
			LivingEntity z = (LivingEntity) entity(p, "zombie");
			fact("6 s chasing the villager: crawled " + String.format("%.2f", z.getX() - IDS.getOrDefault("startX", 0) / 100.0)
					+ " blocks, crippled " + Crippled.isCrippled(z) + ", pose " + z.getPose());
		});
		shot("crawl-no-blood", () -> "6 s of crawling toward the villager (right): the grass behind it");
	}

	/**
	 * Three blows at a sand zombie standing on a sand floor, and grains from the floor flying into
	 * its holes over the next seconds.
	 */
	private static void healing() {
		// Stage 12, at x = 576.
		stage(12);
		server("healing: a sand floor and a sand zombie", p -> {
			ServerLevel level = p.serverLevel();
			int y = (int) Math.round(O.y);
			int x0 = (int) Math.floor(O.x), z0 = (int) Math.floor(O.z);
			// One layer of sand right under the surface, from 3 behind to 6 ahead along x and 4
			// either side in z, for grains to come from.
			for (int x = x0 - 3; x <= x0 + 6; x++)
				for (int z = z0 - 4; z <= z0 + 4; z++)
					level.setBlock(new BlockPos(x, y - 1, z), Blocks.SAND.defaultBlockState(), 2);
			sandMob(p, EntityType.ZOMBIE, 2, 0, 90, "zombie");
		});
		cam(new Vec3(0.8, 1.7, 2.2), new Vec3(2.0, 0.9, 0));
		wait(30);
		/* Head, chest and belly. */
		server("healing: blows", p -> {
			LivingEntity z = (LivingEntity) entity(p, "zombie");
			strike(p, z, new Vec3(0, 1.72, 0), 6f);
		});
		wait(2);
		// Each blow is its own server step with 2 ticks between, as the strikes at head, chest and
		// belly.
		server("healing: blows", p -> strike(p, (LivingEntity) entity(p, "zombie"), new Vec3(0, 1.2, 0), 6f));
		wait(2);
		server("healing: blows", p -> {
			LivingEntity z = (LivingEntity) entity(p, "zombie");
			strike(p, z, new Vec3(0, 1.0, -0.15), 6f);
			fact("three blows on a sand floor: holes " + holes(z));
			/* The player steps out of the frame. */
			p.teleportTo(p.serverLevel(), O.x - 5, O.y, O.z + 6, -90, 0);
		});
		wait(3);
		shot("healing-holed", () -> "just after three blows (head, chest, belly)");
		for (int i = 0; i < 3; i++) {
			// The first reading comes 33 ticks after the holed shot and then every 12; the notes
			// call it 40, 52 and 64 ticks, i.e. 2.0, 2.6 and 3.2 s.
			wait(i == 0 ? 33 : 12);
			// A fresh final per pass, so each lambda keeps its own time.
			final int at = 40 + 12 * i;
			server("healing: now", p -> fact("about " + String.format("%.1f", at / 20.0)
					+ " s after: holes " + holes((LivingEntity) entity(p, "zombie")) + ", growing "
					+ growing((LivingEntity) entity(p, "zombie"))));
			shot("healing-grains-flying-" + (i + 1), () -> "about " + String.format("%.1f", at / 20.0)
					+ " s after the blows: grains from the sand into the holes");
		}
		// 80 more ticks, about 4 s, before the last reading.
		wait(80);
		server("healing: later", p -> fact("about 6 s after: holes " + holes((LivingEntity) entity(p, "zombie"))));
		shot("healing-after", () -> "about 6 s after the blows");
	}

	/** One blow from the player at a point on the target: aimed, then dealt. */
	private static void strike(ServerPlayer p, @Nullable LivingEntity t, Vec3 at, float damage) {
		// A null or dead target is skipped, so a step that lost its mob does nothing.
		if (t == null || !t.isAlive())
			return;
		var point = t.position().add(at);
		// He is turned to the point first, so the blow is dealt while facing it.
		p.lookAt(EntityAnchorArgument.Anchor.EYES, point);
		// Cleared so back-to-back blows are not absorbed by the target's hurt cooldown.
		t.invulnerableTime = 0;
		// Dealt as a player attack from him, with the given damage.
		t.hurt(p.damageSources().playerAttack(p), damage);
	}

	private static String holes(@Nullable LivingEntity e) {
		// No entity or no holes data gives "none" here and "0" from the two helpers below.
		SandHoles h = e == null ? null : SandPower.holes(e);
		return h == null ? "none" : String.valueOf(h.total());
	}

	private static String growing(@Nullable LivingEntity e) {
		SandHoles h = e == null ? null : SandPower.holes(e);
		return h == null ? "0" : String.valueOf(h.growing());
	}

	private static String headHoles(@Nullable LivingEntity e) {
		SandHoles h = e == null ? null : SandPower.holes(e);
		return h == null ? "0" : String.valueOf(h.lost(BodyRegion.HEAD));
	}

	/**
	 * Two giants, each cut twice on the chest with a sword: one drawn with fine wounds on, one with
	 * them off, each photographed near and wide.
	 */
	private static void giant() {
		// Sets up the world itself: noon held still, no mob spawns, clear weather, creative, an
		// iron sword in slot 0 and selected, and no serum.
		server("giant: setup", p -> {
			ServerLevel level = p.serverLevel();
			level.setDayTime(6000);
			level.getGameRules().getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
			level.getGameRules().getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
			level.getGameRules().getRule(GameRules.RULE_WEATHER_CYCLE).set(false, level.getServer());
			level.setWeatherParameters(72000, 0, false, false);
			p.setGameMode(GameType.CREATIVE);
			p.getAbilities().flying = false;
			p.onUpdateAbilities();
			p.getInventory().selected = 0;
			p.getInventory().setItem(0, new ItemStack(Items.IRON_SWORD));
			/* Loads the chunks around where the giants stand. */
			for (int cx = 0; cx <= 2; cx++)
				for (int cz = -1; cz <= 1; cz++)
					level.getChunk(cx, cz);
			// The ground height at x = 16; O sits on that block's centre.
			BlockPos g = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(16, 0, 0));
			O = new Vec3(16.5, g.getY(), 0.5);
			p.teleportTo(level, O.x, O.y, O.z, -90, 0);
			for (String key : new String[]{ "fine", "coarse" }) {
				// Six blocks ahead on +x: "fine" at z -5 and "coarse" at z +5, 10 apart, both with
				// no AI and facing the player.
				LivingEntity e = spawn(p, EntityType.GIANT, 6, key.equals("fine") ? -5 : 5, 90, false, key);
				var health = e.getAttribute(Attributes.MAX_HEALTH);
				if (health != null) {
					// Max and current health 1000, so the cuts do not kill them.
					health.setBaseValue(1000);
					e.setHealth(1000);
				}
			}
			fact("two giants 6 blocks in front, 10 apart");
		});
		client(() -> {
			Minecraft mc = Minecraft.getInstance();
			mc.options.hideGui = true;
			mc.options.pauseOnLostFocus = false;
			mc.options.bobView().set(false);
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			VisceralConfig.CLIENT.fineWounds.set(true);
		});
		// 60 ticks for the giants to arrive on the client before the cuts.
		wait(60);
		// The loop only schedules steps; key and on are captured per pass, and the steps run later
		// in this order.
		for (String key : new String[]{ "fine", "coarse" }) {
			boolean on = key.equals("fine");
			// Set before the cuts, so those wounds are drawn under this setting.
			client(() -> VisceralConfig.CLIENT.fineWounds.set(on));
			/* Two cuts, each aimed anew. */
			server("giant: cut " + key, p -> {
				LivingEntity z = (LivingEntity) entity(p, key);
				// 7.2 and then 6.4 above the giant's feet, 1.6 toward -x: two cuts on the chest.
				strike(p, z, new Vec3(-1.6, 7.2, 0.3), 7f);
			});
			wait(8);
			server("giant: cut " + key + " again", p -> {
				LivingEntity z = (LivingEntity) entity(p, key);
				strike(p, z, new Vec3(-1.6, 6.4, -0.4), 7f);
				fact(key + ": two sword cuts on the chest, fine wounds " + (on ? "on" : "off"));
			});
			/* A still camera, near and then wide. */
			wait(20);
			// The camera goes to the row of the giant just cut: z -5 for the fine one, +5 for the
			// coarse one.
			double dz = on ? -5.0 : 5.0;
			cam(new Vec3(3.2, 6.9, dz + 0.2), new Vec3(5.25, 6.8, dz));
			wait(10);
			// One note for both frames; it is evaluated at each frame, so the report can differ
			// between them.
			Supplier<String> note = () -> key + " giant, fine wounds " + (on ? "on" : "off") + ": " + giantFacts(key);
			shot("giant-" + key, note);
			cam(new Vec3(1.0, 6.5, dz + 2.5), new Vec3(5.25, 6.8, dz));
			wait(5);
			shot("giant-" + key + "-wide", note);
		}
		// Leaves fine wounds on when the giant script ends.
		client(() -> VisceralConfig.CLIENT.fineWounds.set(true));
	}

	/** The client's report on a giant's fine wounds. */
	private static String giantFacts(String key) {
		Minecraft mc = Minecraft.getInstance();
		Integer id = IDS.get(key);
		// Looks the client's entity up by the id the server recorded, so it is "no giant" if
		// either the key or the client level is missing.
		Entity e = id == null || mc.level == null ? null : mc.level.getEntity(id);
		return e instanceof LivingEntity l ? VoxelDamage.fineReport(l) : "no giant";
	}

	/** Clears the last stage and moves the player, whole and in his own form, to this stage's column. */
	private static void stage(int n) {
		// Client side first: vanilla camera, keys released, no HUD, no open screen.
		client(() -> {
			Minecraft mc = Minecraft.getInstance();
			cam = null;
			mc.options.keyUp.setDown(false);
			mc.options.keyUse.setDown(false);
			mc.options.hideGui = true;
			mc.options.setCameraType(CameraType.FIRST_PERSON);
			if (mc.screen != null)
				mc.setScreen(null);
		});
		server("stage " + n, p -> {
			/* The last stage's mobs go. */
			synchronized (SPAWNED) {
				for (Entity e : SPAWNED)
					if (!e.isRemoved())
						e.discard();
				SPAWNED.clear();
			}
			IDS.clear();
			/* Out of whatever form the last stage left him in. */
			if (SandKit.isBlock(p))
				choose(p, (byte) 4);
			if (SandKit.morphOf(p) != null)
				choose(p, (byte) 3);
			if (SandKit.holdingSpear(p))
				choose(p, (byte) 1);
			SandKit.spendForTests(p, 1_000_000);
			keepSerum(p);
			// Full health before the move, so damage from one stage does not carry into the next.
			p.setHealth(p.getMaxHealth());
			/* Each stage has its own column, 48 blocks along x. */
			ServerLevel level = p.serverLevel();
			// Loads the chunk before the heightmap query: stage 5 is x = 240, chunk 15.
			level.getChunk((n * 48) >> 4, 0);
			BlockPos g = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING, new BlockPos(n * 48, 0, 0));
			// The block centre at x = 48·n + 0.5, z = 0.5, on top of the highest motion-blocking
			// block there.
			O = new Vec3(n * 48 + 0.5, g.getY(), 0.5);
			// Yaw -90 faces +x, the direction all stage cameras and spawns assume.
			p.teleportTo(level, O.x, O.y, O.z, -90, 0);
			p.setDeltaMovement(Vec3.ZERO);
			// A loose form left from the stage before is toggled back, and a line notes it.
			if (MaterialForms.dispersed(p)) {
				boolean back = SandForm.toggle(p);
				RESULTS.add("  stage " + n + ": he was still loose; took shape " + back);
			}
			// Cleared so shots in the new stage do not carry the last stage's facts.
			facts = "";
		});
		// 30 ticks for the teleport and the changes to reach the client.
		wait(30);
	}

	private static void keepSerum(ServerPlayer p) {
		if (MaterialForms.of(p) != MaterialForm.SAND)
			Chemistry.inject(p, Liquid.SAND, p);
		// The sand form effect for 36000 ticks (30 minutes), amplifier 0, not ambient, without
		// particles, icon shown.
		p.addEffect(new MobEffectInstance(Effects.ref(ChemEffects.FORMS.get(MaterialForm.SAND).get()), 36_000, 0, false, false, true));
	}

	/**
	 * Places the mob at O + (dx, 0, dz) on ground level. When ai is false the mob stands still, it
	 * never despawns, and head and body are set to the yaw so it faces that way at once. It is
	 * recorded under key, where a repeated key takes the newest entity, and a type that cannot be
	 * created throws, which fails the step.
	 */
	private static <T extends Entity> T spawn(ServerPlayer p, EntityType<T> type, double dx, double dz, float yaw, boolean ai, String key) {
		ServerLevel level = p.serverLevel();
		@SuppressWarnings("unchecked")
		T e = (T) type.create(level);
		if (e == null)
			throw new IllegalStateException("no " + type);
		e.moveTo(O.x + dx, O.y, O.z + dz, yaw, 0);
		if (e instanceof Mob m) {
			m.setNoAi(!ai);
			m.setPersistenceRequired();
			m.setYHeadRot(yaw);
			m.setYBodyRot(yaw);
		}
		level.addFreshEntity(e);
		SPAWNED.add(e);
		IDS.put(key, e.getId());
		return e;
	}

	/**
	 * Spawns with no AI, gives 200 max and current health, injects the sand serum from the player,
	 * and adds the result to facts, after a "; " when facts is not empty.
	 */
	private static <T extends LivingEntity> T sandMob(ServerPlayer p, EntityType<T> type, double dx, double dz, float yaw, String key) {
		T e = spawn(p, type, dx, dz, yaw, false, key);
		var health = e.getAttribute(Attributes.MAX_HEALTH);
		if (health != null) {
			health.setBaseValue(200);
			e.setHealth(200);
		}
		boolean ok = Chemistry.inject(e, Liquid.SAND, p);
		fact(facts + (facts.isEmpty() ? "" : "; ") + key + " on the sand serum " + ok
				+ " (form " + MaterialForms.of(e) + ")");
		return e;
	}

	@Nullable
	private static Entity entity(ServerPlayer p, String key) {
		Integer id = IDS.get(key);
		return id == null ? null : p.serverLevel().getEntity(id);
	}

	/**
	 * One of the body's choices, taken exactly as the packet would take it: the client's pick and the
	 * test's pick must never be different questions.
	 */
	private static boolean choose(ServerPlayer p, byte kind) {
		return SandKitPacket.serve(p, SandKitPacket.choose(kind));
	}

	/**
	 * Replaces facts; callers that want to keep the earlier fact build the new string from it.
	 */
	private static void fact(String s) {
		facts = s;
	}

	private static String box() {
		net.minecraft.client.player.LocalPlayer me = Minecraft.getInstance().player;
		// Width by height of his client box to two decimals, or "?" before the player exists.
		return me == null ? "?" : String.format("%.2f x %.2f", me.getBbWidth(), me.getBbHeight());
	}

	private static String clientMorph() {
		net.minecraft.client.player.LocalPlayer me = Minecraft.getInstance().player;
		return me == null ? "?" : String.valueOf(SandKit.CLIENT_MORPH.get(me.getId()));
	}

	/**
	 * The client-side distance from the player to the keyed entity, or "?" when either is missing.
	 */
	private static String distTo(String key) {
		Minecraft mc = Minecraft.getInstance();
		Integer id = IDS.get(key);
		Entity e = id == null || mc.level == null ? null : mc.level.getEntity(id);
		return e == null || mc.player == null ? "?" : String.format("%.2f", e.distanceTo(mc.player));
	}

	/** The first spear within 24 blocks of the stage's origin on the client. */
	@Nullable
	private static SandSpear spearOnClient() {
		Minecraft mc = Minecraft.getInstance();
		if (mc.level == null)
			return null;
		java.util.List<SandSpear> all = mc.level.getEntitiesOfClass(SandSpear.class,
				new AABB(O, O).inflate(24));
		return all.isEmpty() ? null : all.get(0);
	}

	private static String spearNow() {
		SandSpear s = spearOnClient();
		if (s == null)
			return "no spear entity in the air";
		Vec3 v = s.getDeltaMovement();
		// Offset along x from O, angles, speed and stuckIn, all read on the client.
		return String.format("spear at +%.2f blocks, yaw %.0f, pitch %.0f, moving %.2f, stuck in %d", s.getX() - O.x, s.getYRot(), s.getXRot(), v.length(), s.stuckIn());
	}

	// --- the script ---

	private interface Step {
		/** Called once per client tick with the ticks since the step began; true when it is done. */
		boolean run(int tick);
	}

	/**
	 * Done when the step's tick count reaches ticks; the count starts at 0, so wait(20) holds the
	 * script for 21 client ticks.
	 */
	private static void wait(int ticks) {
		SCRIPT.add(t -> t >= ticks);
	}

	/**
	 * Runs once on the client thread and ends the step on the same tick.
	 */
	private static void client(Runnable r) {
		SCRIPT.add(t -> {
			r.run();
			return true;
		});
	}

	/**
	 * On the first tick the body is posted to the server thread; later ticks only poll, so the
	 * script does not move on until the body has run. A failure is logged and written as FAILED,
	 * and the step still completes.
	 */
	private static void server(String what, Consumer<ServerPlayer> body) {
		// A one-element array because the lambda cannot assign a captured local; each call gets
		// its own, so each body runs only once.
		final CompletableFuture<Void>[] f = new CompletableFuture[1];
		SCRIPT.add(t -> {
			if (f[0] == null) {
				f[0] = new CompletableFuture<>();
				MinecraftServer s = Minecraft.getInstance().getSingleplayerServer();
				CompletableFuture<Void> mine = f[0];
				s.execute(() -> {
					try {
						// Takes the first player in the list, the only one on this singleplayer
						// world.
						body.accept(s.getPlayerList().getPlayers().get(0));
					} catch (Throwable ex) {
						RESULTS.add("  FAILED: " + what + ": " + ex);
						Visceral.LOGGER.error("sand shots: {} failed", what, ex);
					} finally {
						mine.complete(null);
					}
				});
			}
			return f[0].isDone();
		});
	}

	/** A fixed camera at {@code O + eye}, looking at {@code O + look}. */
	private static void cam(Vec3 eye, Vec3 look) {
		client(() -> {
			// The eye and target are fixed relative to O, which is read when each frame is drawn,
			// and the partial tick is ignored.
			cam = pt -> new Vec3[]{ O.add(eye), O.add(look) };
			mc_third();
		});
	}

	/** A camera following the player: it looks at his position plus {@code focus}, from {@code offset} beyond that. */
	private static void follow(Vec3 offset, Vec3 focus) {
		client(() -> {
			cam = pt -> {
				Minecraft mc = Minecraft.getInstance();
				if (mc.player == null)
					return null;
				// His interpolated position for this frame, so the view moves smoothly between
				// ticks.
				Vec3 f = mc.player.getPosition(pt).add(focus);
				return new Vec3[]{ f.add(offset), f };
			};
			mc_third();
		});
	}

	private static void mc_third() {
		// Third person is needed for his model to be drawn; the camera event then overrides where
		// the view sits.
		Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
	}

	private static void shot(String name, Supplier<String> note) {
		// Ready at the first frame after the step starts; 40 ticks is the limit.
		shotWhen(name, note, () -> true, 40, null);
	}

	/**
	 * Takes the shot when {@code ready} says the moment is there, or {@code timeout} ticks after the
	 * script got here at the latest. When the deadline passes the frame is taken anyway and the note
	 * says the wait failed.
	 */
	private static void shotWhen(String name, Supplier<String> note, BooleanSupplier ready, int timeout,
			@Nullable Runnable each) {
		// Numbered at build time in script order: the seventh shot, named "morph-zombie", becomes
		// 07-morph-zombie.
		String file = String.format("%02d-%s", ++shots, name);
		SCRIPT.add(t -> {
			// On the first tick: clears toasts so none cover the frame, runs each once, and
			// publishes the wanted shot.
			if (t == 0) {
				Minecraft.getInstance().getToasts().clear();
				if (each != null)
					each.run();
				want = new Want(file, note, ready);
				return false;
			}
			Want w = want;
			// want is null only after the render event has taken the frame, so the step ends on
			// the tick after the shot.
			if (w == null)
				return true;
			// Past the timeout the shot is swapped for one that is always ready, with a note
			// saying it timed out; later ticks keep returning false until the frame is taken.
			if (t > timeout)
				want = new Want(w.name(), () -> "(TIMED OUT waiting for the moment; taken anyway) "
						+ w.note().get(), () -> true);
			else if (each != null)
				each.run();
			return false;
		});
	}

	private record Want(String name, Supplier<String> note, BooleanSupplier ready) {
	}

	// --- the machinery ---

	/** Whether the falling zombie has landed, set from the server steps. */
	private static final boolean[] FELL = {false};

	private static void tick(TickEvent.ClientTickEvent e) {
		// Runs once a tick, at the end of the client tick, until done is set.
		if (e.phase != TickEvent.Phase.END || done)
			return;
		Minecraft mc = Minecraft.getInstance();
		// Creates the world only from the title or accessibility screen, and only once.
		if (!started && (mc.screen instanceof TitleScreen || mc.screen instanceof AccessibilityOnboardingScreen)) {
			started = true;
			mc.options.onboardAccessibility = false;
			mc.options.pauseOnLostFocus = false;
			mc.getTutorial().setStep(TutorialSteps.NONE);
			// A unique name with the current time, creative, not hardcore, normal difficulty,
			// commands allowed, no structures and no bonus chest, using the flat preset.
			mc.createWorldOpenFlows().createFreshLevel("sand-shots-" + System.currentTimeMillis(),
					new LevelSettings("sand-shots", GameType.CREATIVE, false, Difficulty.NORMAL, true,
							new GameRules(), WorldDataConfiguration.DEFAULT),
					new WorldOptions(4040, false, false),
					reg -> reg.registryOrThrow(Registries.WORLD_PRESET).getHolderOrThrow(WorldPresets.FLAT).value()
							.createWorldDimensions(),
					mc.screen);
			return;
		}
		// Until the level, player and integrated server all exist, steps wait; after 20 × 180 =
		// 3600 ticks the run writes what it has and stops.
		if (mc.level == null || mc.player == null || mc.getSingleplayerServer() == null) {
			if (started && ++waiting > 20 * 180) {
				RESULTS.add("the world never came up (screen "
						+ (mc.screen == null ? "none" : mc.screen.getClass().getSimpleName()) + ")");
				write();
				done = true;
				mc.stop();
			}
			return;
		}
		// Past the end of the script nothing more is run.
		if (at >= SCRIPT.size())
			return;
		boolean next;
		try {
			// A step that throws is recorded and skipped, so one broken step does not stop the
			// tour.
			next = SCRIPT.get(at).run(stepTicks);
		} catch (RuntimeException ex) {
			RESULTS.add("  FAILED at step " + at + ": " + ex);
			Visceral.LOGGER.error("sand shots: step {} failed", at, ex);
			next = true;
		}
		// Counted after the call, so a step first sees 0.
		stepTicks++;
		// A step still not done after 800 runs is forced on; a shot's own timeout is usually much
		// shorter.
		if (!next && stepTicks > STEP_TIMEOUT) {
			RESULTS.add("  step " + at + " timed out");
			next = true;
		}
		if (next) {
			at++;
			stepTicks = 0;
		}
	}

	/** Records the frame's partial tick, and takes the wanted shot once it is ready. */
	private static void render(TickEvent.RenderTickEvent e) {
		// The start phase stores the partial tick; the end phase comes after the frame is drawn,
		// so the screenshot holds the finished frame.
		if (e.phase == TickEvent.Phase.START) {
			partial = e.renderTickTime;
			return;
		}
		Want w = want;
		Minecraft mc = Minecraft.getInstance();
		if (w == null || mc.level == null)
			return;
		boolean ready;
		try {
			ready = w.ready().getAsBoolean();
		} catch (RuntimeException ex) {
			// A readiness test that throws counts as ready, so the frame is still taken.
			ready = true;
		}
		if (!ready)
			return;
		// Cleared before the capture so the next frame does not take it again; the shot step then
		// sees null and finishes.
		want = null;
		String note;
		try {
			note = w.note().get();
		} catch (RuntimeException ex) {
			note = "(note failed: " + ex + ")";
		}
		// For example "07-morph-zombie.png: <note> | server: <facts>", with the server part left
		// out when facts is empty.
		String line = w.name() + ".png: " + note + (facts.isEmpty() ? "" : " | server: " + facts);
		// try-with-resources closes the image, and a failed capture or write is noted on the line
		// instead of stopping the run.
		try (NativeImage img = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
			img.writeToFile(new java.io.File(dir(), w.name() + ".png"));
		} catch (Exception ex) {
			line += " | SCREENSHOT FAILED: " + ex;
		}
		RESULTS.add(line);
		// Rewritten after every shot, so the file is complete up to the last frame even if the
		// client stops early.
		write();
	}

	/** Places the camera where {@link #cam} says, through the camera's position setter found by reflection. */
	private static void camera(ViewportEvent.ComputeCameraAngles e) {
		Function<Float, Vec3[]> c = cam;
		if (c == null)
			return;
		// A null result, such as no player yet, leaves this frame's camera as vanilla set it.
		Vec3[] v = c.apply((float) e.getPartialTick());
		if (v == null)
			return;
		// d points from the eye to the target. Looking along +x, d = (1, 0, 0) gives yaw atan2(-1,
		// 0) = -90, the same yaw the player stands at; a target below the eye gives a positive
		// pitch, which looks down.
		Vec3 d = v[1].subtract(v[0]);
		float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
		float pitch = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
		try {
			if (setPosition == null) {
				// Takes the first non-static void method of Camera that has one Vec3 parameter and
				// makes it accessible.
				for (var m : Camera.class.getDeclaredMethods())
					if (m.getReturnType() == void.class && m.getParameterCount() == 1
							&& m.getParameterTypes()[0] == Vec3.class && !java.lang.reflect.Modifier.isStatic(m.getModifiers())) {
						m.setAccessible(true);
						setPosition = m;
						break;
					}
			}
			if (setPosition != null)
				setPosition.invoke(e.getCamera(), v[0]);
		} catch (ReflectiveOperationException ex) {
			Visceral.LOGGER.error("sand shots: could not place the camera", ex);
			// Cleared so the next frame searches for the setter again.
			setPosition = null;
		}
		// The angles are set even when the position could not be, so the view still turns toward
		// the target.
		e.setYaw(yaw);
		e.setPitch(pitch);
		e.setRoll(0);
	}

	/** Puts out the spawned mobs' fire every tick, since the run is kept at midday. */
	private static void serverTick(TickEvent.ServerTickEvent e) {
		// Runs at the end of each server tick; with nothing spawned there is nothing to do.
		if (e.phase != TickEvent.Phase.END || SPAWNED.isEmpty())
			return;
		// Holds the list's lock while iterating, the same lock stage() takes to discard and clear.
		synchronized (SPAWNED) {
			for (Entity x : SPAWNED)
				if (x.isAlive() && x.getRemainingFireTicks() > 0)
					x.clearFire();
		}
	}

	private static void write() {
		try {
			java.util.List<String> copy;
			// Copied under the lock because server-thread steps may add lines meanwhile.
			synchronized (RESULTS) {
				copy = new ArrayList<>(RESULTS);
			}
			// Replaces results.txt with the whole list each time; a failure is only logged.
			java.nio.file.Files.write(new java.io.File(dir(), "results.txt").toPath(), copy);
		} catch (Exception ex) {
			Visceral.LOGGER.error("sand shots: could not write results", ex);
		}
	}
}
