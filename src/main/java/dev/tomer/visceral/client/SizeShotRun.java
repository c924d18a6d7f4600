/*
 * Drives an unattended screenshot run inside the client. build() fills SCRIPT with small Step
 * lambdas, and the client tick handler runs the current step once per tick, passing the ticks it
 * has run, until the step returns true. A step acts on the client at once, hands a body to the
 * integrated server and polls until it finishes, waits, or queues a Want that the render tick
 * turns into a PNG and a caption line. The threads share volatile statics: O is the stage origin,
 * cam the camera, drive the per-server-tick work, and flag and facts hold what the server saw.
 * results.txt is rewritten after every shot, so it is complete up to the last one taken.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.platform.Effects;
import dev.tomer.visceral.platform.client.Screens;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.size.BodySize;
import dev.tomer.visceral.size.SizeEffects;
import dev.tomer.visceral.size.SizeMath;
import dev.tomer.visceral.size.SizeTopple;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.AccessibilityOnboardingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.tutorial.TutorialSteps;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.WorldDataConfiguration;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A scripted screenshot run of the size features, gated on {@code -Dvisceral.sizeShots}.
 *  It opens a fresh flat world from the title screen, walks a script of stages, takes a
 *  screenshot at each shot and writes every caption to {@code results.txt}, then closes
 *  the game. */
public final class SizeShotRun {
    private SizeShotRun() {}

    /** On when {@code -Dvisceral.sizeShots} is set to anything non-empty. */
    public static boolean on() {
        // With the property unset the default is the empty string, so the run stays off; any value
        // at all, even "false", turns it on.
        return !System.getProperty("visceral.sizeShots", "").isEmpty();
    }

    /** Build the script and hook the client, render, camera and server ticks. */
    static void init() {
        // The script is filled before any listener is registered, so the first client tick already
        // sees the whole list.
        build();
        // Client ticks advance the script, render ticks take shots, camera events place the
        // scripted view, and server ticks run the drive and put out fires.
        VisceralEvents.addListener(TickEvent.ClientTickEvent.class, SizeShotRun::tick);
        VisceralEvents.addListener(TickEvent.RenderTickEvent.class, SizeShotRun::render);
        VisceralEvents.addListener(EventPriority.LOWEST, false, ViewportEvent.ComputeCameraAngles.class,
            SizeShotRun::camera);
        VisceralEvents.addListener(TickEvent.ServerTickEvent.class, SizeShotRun::serverTick);
    }

    /** One step of the script: run each client tick, return whether it is done.
     *  {@code elapsed} is this step's own ticks since it began. */
    @FunctionalInterface
    private interface Step { boolean run(int elapsed); }

    /** The shot the render tick is waiting to take, its caption, and the test that says
     *  whether the world is ready for it. */
    private record Want(String name, Supplier<String> note, BooleanSupplier ready) {}

    /**
     * The steps in order; tick runs the one at index at, and a step is never revisited once it has
     * returned true.
     */
    private static final List<Step> SCRIPT = new ArrayList<>();
    /** Every line the run writes; added to from the client and the server thread. */
    private static final List<String> RESULTS = Collections.synchronizedList(new ArrayList<>());
    /** Entity ids and the house corner, by name. Cleared at every stage. */
    private static final Map<String, Integer> IDS = new ConcurrentHashMap<>();
    /** Everything the run spawned, so each stage can clear the last one's entities. */
    private static final List<Entity> SPAWNED = Collections.synchronizedList(new ArrayList<>());
    /** The most ticks a single step may take before it is skipped. */
    private static final int STEP_TIMEOUT = 800;
    /** Where the current stage stands; every position in the script is relative to it. */
    private static volatile Vec3 O = Vec3.ZERO;
    /** The scripted camera as {@code {eye, target}}, or null for the game's own camera. */
    @Nullable private static volatile Function<Float, Vec3[]> cam;
    /** The one screenshot the render tick is waiting to take. */
    @Nullable private static volatile Want want;
    /** Runs every server tick while set. */
    @Nullable private static volatile Consumer<ServerPlayer> drive;
    /** What the server reported for the current stage, added to the next caption. */
    private static volatile String facts = "";
    /** Scratch for a drive to mark that its moment came; reset by the stages that use it. */
    private static volatile boolean flag;

    /** The partial tick of the frame being drawn. */
    private static volatile float partial;

    /**
     * Client-thread bookkeeping: started is set once world creation is asked for, done once the
     * run ends, waiting counts ticks spent without a world, at is the current SCRIPT index and
     * stepTicks that step's elapsed ticks.
     */
    private static boolean started, done;
    /**
     * shots is incremented while build runs, so it numbers the screenshot files in script order.
     */
    private static int waiting, at, stepTicks, shots;

    /** Where to put the screenshots: {@code -Dvisceral.sizeShotsDir}, or
     *  {@code screenshots/size} in the game directory. */
    private static File dir() {
        String d = System.getProperty("visceral.sizeShotsDir", "");
        // A relative -Dvisceral.sizeShotsDir resolves against the working directory, not the game
        // directory.
        File f = d.isEmpty() ? new File(Minecraft.getInstance().gameDirectory, "screenshots/size") : new File(d);
        // The directory and any parents are created before each screenshot or results write.
        f.mkdirs();
        return f;
    }

    /** Fill {@link #SCRIPT}. */
    private static void build() {
        // After the clear, the list holds exactly the steps appended by the calls below, in the
        // order they are made.
        SCRIPT.clear();
        // Each call only appends steps; nothing runs until the world is open. The numbers passed
        // to stage() are not in call order, but each number picks its own ground, so the call
        // order alone decides the sequence of shots.
        setup();
        items();
        sizes();
        tiny();
        walkThrough();
        fall();
        kick();
        topple();
        getUp();
        giantView();
        playerThroughHouse();
        playerOntoHouse();
        effects();
        colossus();
        finish();
    }

    /** Midday with the daylight cycle, mob spawning and weather off, clear skies,
     *  creative, no GUI, first person. */
    private static void setup() {
        server("setup", p -> {
            ServerLevel level = p.serverLevel();
            // 6000 is noon in the game's day, and with the daylight rule off it stays there.
            level.setDayTime(6000);
            level.getGameRules()
                 .getRule(GameRules.RULE_DAYLIGHT).set(false, level.getServer());
            level.getGameRules()
                 .getRule(GameRules.RULE_DOMOBSPAWNING).set(false, level.getServer());
            level.getGameRules()
                 .getRule(GameRules.RULE_WEATHER_CYCLE).set(false, level.getServer());
            // Clear weather for 72000 ticks with no rain or thunder.
            level.setWeatherParameters(72000, 0, false, false);
            p.setGameMode(GameType.CREATIVE);
            // Flying is switched off and the abilities are pushed to the client, so the player
            // stands on the ground after each teleport.
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
        });
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = true;
            // Keep the game running when the window loses the focus.
            mc.options.pauseOnLostFocus = false;
            // With view bobbing off, first-person shots don't depend on the walk cycle.
            mc.options.bobView().set(false);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        });
        // Two seconds for the server's rule and mode changes to reach the client before the first
        // stage.
        wait(40);
    }

    /** The five items drawn at 3x with their tooltips, then in the hotbar. */
    private static void items() {
        stage(1);
        server("items in the hotbar", p -> {
            // Hotbar slots 0 to 4 get the five items and slot 0 is selected, so the hotbar shot
            // shows them left to right.
            ItemStack[] row = rowItems();
            for (int i = 0; i < row.length; i++) p.getInventory().setItem(i, row[i]);
            p.getInventory().selected = 0;
        });
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            // GUI scale 2 is set and resizeDisplay called so the new scale applies before the
            // screen opens.
            mc.options.guiScale().set(2);
            mc.resizeDisplay();
            // Chat is cleared so earlier messages don't show over the shot.
            mc.gui.getChat().clearMessages(false);
            mc.setScreen(new ItemsScreen());
        });
        wait(10);
        shot("items-row-and-tooltip", () -> "Growth, Shrink, Permanence syringes and the two "
            + "vials, 3x, with the gold badge; Growth Serum's tooltip");
        // Index 2 in rowItems' order is the PERMANENCE filled item, so its tooltip is drawn
        // instead.
        client(() -> Minecraft.getInstance().setScreen(new ItemsScreen(2)));
        wait(5);
        shot("items-permanence-tooltip", () -> "the Permanence syringe's tooltip");
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            // Closing the screen and showing the GUI puts the game's own hotbar, filled above,
            // into the next shot.
            mc.setScreen(null);
            mc.options.hideGui = false;
        });
        wait(10);
        shot("items-hotbar", () -> "the five in the hotbar (game GUI, scale 2)");
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = true;
            // Scale 0 is the game's automatic GUI scale, restored so later stages get the default.
            mc.options.guiScale().set(0);
            mc.resizeDisplay();
        });
    }

    /**
     * Every call builds new stacks, so the screen and the hotbar never share them; the order here
     * fixes the tip indices used by ItemsScreen.
     */
    private static ItemStack[] rowItems() {
        return new ItemStack[] {
            new ItemStack(VisceralItems.FILLED.get(Liquid.GROWTH).get()),
            new ItemStack(VisceralItems.FILLED.get(Liquid.SHRINK).get()),
            new ItemStack(VisceralItems.FILLED.get(Liquid.PERMANENCE).get()),
            new ItemStack(VisceralItems.VIALS.get(Liquid.GROWTH).get()),
            new ItemStack(VisceralItems.VIALS.get(Liquid.SHRINK).get()) };
    }

    /** Draws the five items in a row at 3x on slot frames, with the tooltip of the item
     *  at {@code tip}. */
    private static final class ItemsScreen extends Screen {
        /**
         * Index into rowItems of the item whose tooltip is drawn; the no-argument constructor
         * picks 0, the GROWTH filled item.
         */
        private final int tip;
        ItemsScreen() { this(0); }
        ItemsScreen(int tip) { super(Component.literal("size shots")); this.tip = tip; }
        @Override
        public void render(GuiGraphics g, int mouseX, int mouseY, float partial) {
            Screens.background(this, g, mouseX, mouseY, partial);
            ItemStack[] row = rowItems();
            float scale = 3;
            // Each slot takes 20 item pixels times the scale, 60 screen pixels, and the row is
            // centred: with five items and a width of 480, x0 = 240 - 150 = 90.
            int each = (int) (20 * scale);
            int x0 = width / 2 - row.length * each / 2, y0 = height / 4;
            for (int i = 0; i < row.length; i++) {
                // Each item gets its own push and pop, so the translate and scale apply to that
                // slot only.
                g.pose().pushPose();
                g.pose().translate(x0 + i * each, y0, 0);
                g.pose().scale(scale, scale, 1);
                // A slot frame in vanilla's colors.
                g.fill(-2, -2, 18, 18, 0xff8b8b8b);
                g.fill(-1, -1, 17, 17, 0xff373737);
                g.renderItem(row[i], 0, 0);
                // Decorations draw the stack count and durability bar at the same scale.
                g.renderItemDecorations(font, row[i], 0, 0);
                g.pose().popPose();
            }
            // The tooltip sits right of the chosen slot and below the row: for tip 2 and x0 90 it
            // starts at x 220, y0 + 76.
            g.renderTooltip(font, row[tip], x0 + tip * each + 10, y0 + each + 16);
        }
        @Override
        public boolean isPauseScreen() { return false; }
    }

    /** A villager and a house with the player at 1x, 4x and 16x, then 16x in the game's
     *  own third-person camera. */
    private static void sizes() {
        stage(2);
        server("a villager and a house", p -> {
            house(p, 7, -3);
            spawn(p, EntityType.VILLAGER, 5.5, -2.5, 180f, false, "villager");
            // Zero steps clears any size effect, so the first shot is at normal size.
            size(p, 0);
        });
        // Eye and target are offsets from O; the eye stands back along +Z and looks toward the
        // house and villager at negative Z.
        cam(new Vec3(2.5, 2.2, 8.5), new Vec3(4.5, 1.4, -1));
        wait(30);
        shot("player-1x-villager-house", () -> "his own size: box " + box());
        // Each larger size gets a farther, higher camera and a longer wait before its shot.
        server("4x", p -> size(p, 4));
        cam(new Vec3(2.5, 5.5, 18), new Vec3(4.5, 3.2, -1));
        wait(40);
        shot("player-4x-villager-house", () -> "4x: box " + box());
        server("16x", p -> size(p, 8));
        cam(new Vec3(6, 17, 44), new Vec3(6, 12, -1));
        wait(60);
        shot("player-16x-villager-house", () -> "16x: box " + box());
        // Dropping cam hands the view back to the game, now in its own third-person-back camera.
        client(() -> {
            cam = null;
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
        server("16x: look down at the house", p -> p.setYRot(-90));
        // lookAt aims the eyes at a point 60 blocks along +X and 3 toward -Z at ground level,
        // setting yaw and pitch.
        server("16x: look", p -> p.lookAt(EntityAnchorArgument.Anchor.EYES,
            O.add(60, 0, -3)));
        wait(20);
        shot("player-16x-own-third-person", () -> "16x in the game's own third-person camera "
            + "(it stands back 64 blocks): box " + box());
    }

    /** The player at 1/16 beside a villager, in first person, and pressed against a wall. */
    private static void tiny() {
        stage(3);
        server("tiny", p -> {
            // The villager stands 1.1 blocks along +X at yaw 90, which faces -X, toward the
            // player.
            spawn(p, EntityType.VILLAGER, 1.1, 0, 90f, false, "villager");
            // -8 steps applies SHRINK at amplifier 7, the smallest size in the run.
            size(p, -8);
        });
        cam(new Vec3(-0.25, 0.16, 0.42), new Vec3(0.35, 0.2, 0));
        wait(40);
        shot("player-tiny-by-villager", () -> "1/16: box " + box() + ", eyes " + eyes());
        client(() -> { cam = null; Minecraft.getInstance().options.setCameraType(CameraType.FIRST_PERSON); });
        server("look up at the villager", p -> {
            Entity v = entity(p, "villager");
            // Aims at 1.6 above the villager's feet; if the villager is gone the player keeps its
            // last facing.
            if (v != null) p.lookAt(EntityAnchorArgument.Anchor.EYES,
                v.position().add(0, 1.6, 0));
        });
        wait(20);
        shot("player-tiny-first-person", () -> "1/16 in first person, looking up at the "
            + "villager: eyes " + eyes());
        server("tiny: by a wall", p -> {
            ServerLevel level = p.serverLevel();
            // A plank wall 5 wide and 3 high in the block column just west of O: O.x - 0.6 is n*96
            // - 0.1, which floors to n*96 - 1. Flag 2 sends each change to clients without
            // neighbour updates.
            for (int y = 0; y < 3; y++) for (int z = -2; z <= 2; z++)
                level.setBlock(BlockPos.containing(O.x - 0.6, O.y + y, O.z + z),
                    Blocks.OAK_PLANKS.defaultBlockState(), 2);
            // The player stands 0.42 from the wall's face at x = n*96, at yaw 90, facing -X into
            // it.
            p.teleportTo(p.serverLevel(), O.x - 0.08, O.y, O.z, 90f, 0f);
        });
        wait(20);
        shot("player-tiny-face-to-a-wall", () -> "1/16 pressed against a wall, looking at it: "
            + "it should not be seen through");
        server("tiny: back", p -> size(p, 0));
    }

    /** An 8x zombie walked through a house. */
    private static void walkThrough() {
        stage(4);
        server("house and giant", p -> {
            // The house's near face is 10 along +X and the zombie starts at -8, 18 blocks from it.
            house(p, 10, -2);
            LivingEntity z = spawn(p, EntityType.ZOMBIE, -8, 0, -90f, false, "giant");
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            size(z, 6);
            // The fact reports the box the server holds right after the scale is set.
            fact("an 8x zombie (box " + z.getBbWidth() + " x " + z.getBbHeight() + ")");
        });
        cam(new Vec3(6, 8, 24), new Vec3(6, 6.5, 0));
        wait(40);
        shot("walk-before", () -> "the giant and the house before it walks");
        // The drive moves the giant 0.30 blocks per server tick, 6 blocks a second, until the stop
        // step clears it.
        server("walk", p -> drive = sp -> walk(sp, "giant", 0.30));
        // Ready once the client's interpolated giant is past 10.5 along X, just inside the house
        // that starts at 10: from -8 that is 18.5 blocks, about 62 ticks of walking.
        shotWhen("walk-mid-stride", () -> "mid-stride in the house: " + count("house"),
            () -> { Entity g = client("giant"); return g != null && g.getPosition(partial).x - O.x > 10.5; }, 200, null);
        wait(4);
        shot("walk-mid-stride-2", () -> "a few ticks later");
        // Past 24 the giant has cleared the far wall, which spans 14 to 15; from -8 that is 32
        // blocks, about 107 ticks after the walk began.
        shotWhen("walk-after", () -> "after: " + count("house"),
            () -> { Entity g = client("giant"); return g != null && g.getPosition(partial).x - O.x > 24;}, 200, null);
        server("stop", p -> drive = null);
    }

    /** Six villagers round a house and an 8x zombie dropped from 16 blocks above it: shots
     *  in the air, at the landing, after, and of the crater with the giant gone. */
    private static void fall() {
        stage(5);
        server("villagers and a giant up high", p -> {
            // An offset of -2, -2 centres the 5x5 footprint on the block under O, so the giant
            // lands on the house.
            house(p, -2, -2);
            for (int i = 0; i < 6; i++) {
                // Six villagers on a ring of radius 3.4, just outside the walls, at 60-degree
                // spacing; the keys villager0 to villager5 match what villagers() reads.
                double a = i * Math.PI / 3;
                spawn(p, EntityType.VILLAGER, 3.4 * Math.cos(a), 3.4 * Math.sin(a), i * 60f,
                    true, "villager" + i);
            }
            LivingEntity z = spawn(p, EntityType.ZOMBIE, 0, 0, -90f, false, "giant");
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            // The giant is placed at ground level, then lifted 16 blocks.
            z.setPos(O.x, O.y + 16, O.z);
            size(z, 6);
            // flag is reset here and set once by the drive when the giant lands.
            flag = false;
        });
        cam(new Vec3(0, 12, 26), new Vec3(0, 9, 0));
        // Until the drive is set below, nothing moves the giant, so this shot shows it at its
        // starting height.
        wait(3);
        shot("fall-in-the-air", () -> "coming down");
        server("watch the landing", p -> drive = sp -> {
            Entity g = entity(sp, "giant");
            // The giant has no AI, so its fall is moved here with vanilla's gravity and drag.
            if (g != null && !g.onGround()) {
                Vec3 v = g.getDeltaMovement();
                // One tick of fall: from rest v.y becomes (0 - 0.08) * 0.98 = -0.0784, then
                // (-0.0784 - 0.08) * 0.98, about -0.155; horizontal motion is zeroed.
                g.setDeltaMovement(0, (v.y - 0.08) * 0.98, 0);
                g.move(MoverType.SELF, g.getDeltaMovement());
            }
            // The first tick on the ground records the villagers' state once; flag then stops
            // further facts and makes the impact shot ready.
            if (g != null && g.onGround() && !flag) {
                flag = true;
                fact("landed: " + villagers(sp));
            }
        });
        // The lower camera is set while the giant is still falling; the impact shot waits up to 80
        // ticks for flag.
        cam(new Vec3(0, 7, 22), new Vec3(0, 4, 0));
        shotWhen("fall-impact", () -> "just after it landed", () -> flag, 80, null);
        wait(6);
        shot("fall-flung", () -> "a moment later: villagers thrown");
        wait(50);
        // A fresh villager report 50 ticks after the flung shot replaces the landing facts in the
        // next caption.
        server("after", p -> fact(villagers(p)));
        shot("fall-crater", () -> "2.5 s later");
        server("crater from above", p -> {
            // With the giant and the drive removed only the blocks are left for the next shot.
            Entity g = entity(p, "giant");
            if (g != null) g.discard();
            drive = null;
        });
        cam(new Vec3(0, 11, 7), new Vec3(0, -1, 0));
        wait(10);
        shot("fall-crater-giant-gone", () -> "the crater, the giant taken away");
    }

    /** An 8x zombie walked into a villager that is held in its path until the hit lands. */
    private static void kick() {
        stage(6);
        server("villager and giant", p -> {
            // The villager's AI is on, but the drive holds it at +4 every tick until the hit, so
            // it can't walk off.
            spawn(p, EntityType.VILLAGER, 4, 0, 90f, true, "villager");
            LivingEntity z = spawn(p, EntityType.ZOMBIE, -6, 0, -90f, false, "giant");
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            size(z, 6);
            flag = false;
        });
        cam(new Vec3(2, 6, 19), new Vec3(2, 4.5, 0));
        wait(30);
        shot("kick-before", () -> "the giant and the villager in its way");
        server("walk", p -> drive = sp -> {
            // At 0.35 blocks a tick, 7 a second, the giant covers the 10 blocks between the two
            // spawn points in about 29 ticks.
            walk(sp, "giant", 0.35);
            Entity v = entity(sp, "villager");
            // Hold the villager in place until the hit lands.
            if (!flag && v != null) v.setPos(O.x + 4, O.y, O.z);
            // The hit: health down, or thrown.
            if (!flag && v instanceof LivingEntity l
                    && (l.getHealth() < l.getMaxHealth() || l.getDeltaMovement().length() > 0.30)) {
                flag = true;
                fact("kicked: health " + l.getHealth() + ", speed "
                    + String.format("%.2f", l.getDeltaMovement().length() * 20) + " blocks/s, downed "
                    + Knockdowns.isDowned(l));
            }
        });
        shotWhen("kick-contact", () -> "the leg meets the villager", () -> flag ,200, null);
        // A wait of 5 is a quarter second; the further 15 brings it to one second after contact.
        wait(5);
        shot("kick-flying", () -> "a quarter second later");
        wait(15);
        shot("kick-after", () -> "a second later");
        server("stop", p -> drive = null);
    }

    /** An 8x zombie held beside a house with two villagers beyond it, then knocked down
     *  toward them across the house. */
    private static void topple() {
        // Stage 9 stands at x 864, 96 blocks from every other stage number.
        stage(9);
        server("house, villagers and giant", p -> {
            // The house spans 4 to 8 along X; the villagers at 11 and 13.5 stand just past its far
            // wall, on the +X side.
            house(p, 4, -2);
            spawn(p, EntityType.VILLAGER, 11, 0.5, 90f, true, "villager");
            spawn(p, EntityType.VILLAGER, 13.5, -1, 90f, true, "villager2");
            LivingEntity z = spawn(p, EntityType.ZOMBIE, 0, 0, -90f, true, "giant");
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            size(z, 6);
            flag = false;
            // Hold all three in place until the knockdown.
            drive = sp -> {
                if (flag) return;
                pin(sp, "giant", 0, 0, -90f);
                pin(sp, "villager", 11, 0.5, 90f);
                pin(sp, "villager2", 13.5, -1, 90f);
            };
        });
        cam(new Vec3(8, 10, 30), new Vec3(8, 4, 0));
        wait(30);
        shot("topple-before", () -> "an 8x zombie beside a house, villagers beyond: "
            + count("house"));
        server("knock it over east", p -> {
            // flag goes true before the knockdown, so pinning stops on the same server tick.
            flag = true;
            Entity g = entity(p, "giant");
            if (g instanceof Mob m) {
                Knockdowns.down(m, 100, new HitInfo(m.position().add(0, 4, 0),
                    new Vec3(1, 0, 0), null, HitKind.CRUSH, PartHint.NONE, 10f, 0, 0), 0);
                // Reports, right after the call, whether the server counts the mob as downed and
                // what SizeTopple says of it.
                fact("downed " + Knockdowns.isDowned(m) + ", toppling on the server "
                    + SizeTopple.toppling(m) + " toward " + SizeTopple.testDirection(m));
            }
        });
        // The waits of 30, 14 and 16 ticks put the shots at 1.5, 2.2 and 3 seconds after the
        // knockdown.
        wait(30);
        shot("topple-mid", () -> "going over (about 40 degrees): " + count("house"));
        wait(14);
        shot("topple-landing", () -> "coming down across it: " + count("house"));
        wait(16);
        // Appends both villagers' health to the knockdown facts already held, so the down shot's
        // caption carries both.
        server("after the fall", p -> fact(facts + "; villagers: " + health(p, "villager") + ", " + health(p, "villager2")));
        shot("topple-down", () -> "down across it: " + count("house"));
        wait(60);
        shot("topple-after", () -> "after: " + count("house"));
        server("stop", p -> drive = null);
    }

    /** Hold a living entity still at an offset from {@link #O}, facing {@code yaw}. */
    private static void pin(ServerPlayer p, String key, double dx, double dz, float yaw) {
        Entity e = entity(p, key);
        // Moves to ground level at the offset, clears motion and sets yaw, body and head together;
        // anything not living is left alone.
        if (e instanceof LivingEntity l) {
            l.setPos(O.x + dx, O.y, O.z + dz);
            l.setDeltaMovement(Vec3.ZERO);
            l.setYRot(yaw);
            l.setYBodyRot(yaw);
            l.setYHeadRot(yaw);
        }
    }

    private static String health(ServerPlayer p, String key) {
        Entity e = entity(p, key);
        // One villager's state for a caption, such as "12 hp down"; a key with no living entity
        // reads "gone".
        return e instanceof LivingEntity l ? String.format("%.0f hp%s%s", l.getHealth(),
            Knockdowns.isDowned(l) ? " down" : "", l.isAlive() ? "" : " dead") : "gone";
    }

    /** A 4x zombie knocked down and getting back up, with its box at each shot. */
    private static void getUp() {
        stage(10);
        server("giant", p -> {
            LivingEntity z = spawn(p, EntityType.ZOMBIE, 4, 0, 90f, true, "giant");
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            // Four GROWTH steps with AI on; the caption boxes come from the client's copy via
            // boxOf.
            size(z, 4);
        });
        cam(new Vec3(4, 5, 16), new Vec3(4, 3, 0));
        wait(30);
        shot("getup-standing", () -> "a 4x zombie: box " + boxOf("giant"));
        server("down", p -> {
            Entity g = entity(p, "giant");
            if (g instanceof Mob m) {
                // Knockdowns.down is given 30 and no hit info; the fact reports the ticks it says
                // are left.
                Knockdowns.down(m, 30, null, 0);
                fact("down for " + Knockdowns.ticksLeft(m) + " ticks");
            }
        });
        wait(30);
        shot("getup-lying", () -> "down: box " + boxOf("giant"));
        // The rise shot fires on the first frame in which the client no longer counts the zombie
        // as downed, within 200 ticks of this step starting.
        shotWhen("getup-rising", () -> "rising: box " + boxOf("giant"),
            () -> { Entity g = client("giant"); return g != null && !Knockdowns.isDowned(g); }, 200, null);
        // The waits of 12, 25 and 60 ticks catch the box at 0.6, 1.85 and 4.85 seconds into the
        // rise.
        wait(12);
        shot("getup-rising-2", () -> "half a second into the rise: box " + boxOf("giant"));
        wait(25);
        shot("getup-rising-3", () -> "later in the rise: box " + boxOf("giant"));
        wait(60);
        shot("getup-standing-again", () -> "standing again: box " + boxOf("giant"));
    }

    private static String boxOf(String key) {
        // Reads the client's entity, so the box is the one being drawn; "?" when the key or the
        // client entity is missing.
        Entity e = client(key);
        return e == null ? "?" : String.format("%.2f x %.2f (size %.3f)",
            e.getBbWidth(), e.getBbHeight(), BodySize.scale(e));
    }

    /** The player at 8x in creative walking forward through a house. */
    private static void playerThroughHouse() {
        stage(12);
        server("8x creative player, a house ahead", p -> {
            // Creative with flying off, so holding forward walks on the ground.
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            house(p, 12, -2);
            size(p, 6);
            // The house starts 12 along +X, straight ahead of a player at yaw -90.
            p.teleportTo(p.serverLevel(), O.x, O.y, O.z, -90f, 10f); // facing +X, toward the door
        });
        cam(new Vec3(14, 10, 30), new Vec3(14, 6, 0));
        wait(40);
        shot("player-walk-before", () -> "an 8x player in creative, a house ahead: " + count("house"));
        // Walking is held on the client, as a pressed forward key.
        client(() -> Minecraft.getInstance().options.keyUp.setDown(true));
        // Ready once the player is 9.5 along X, about two blocks short of the house, within 160
        // ticks.
        shotWhen("player-walk-mid", () -> "walking into it: " + count("house") + ", player at +"
            + playerX(), () -> { LocalPlayer me = Minecraft.getInstance().player;
            return me != null && me.getX() - O.x > 9.5; }, 160, null);
        wait(6);
        shot("player-walk-mid-2", () -> "a moment later: " + count("house")
            + ", player at +" + playerX());
        // Past 22 the player is well beyond the far wall, which spans 16 to 17.
        shotWhen("player-walk-after", () -> "through it: " + count("house")
            + ", player at +" + playerX(), () -> { LocalPlayer me = Minecraft.getInstance().player;
            return me != null && me.getX() - O.x > 22; }, 200, null);
        // Released only after the after shot, or its timeout, so the player walks until then.
        client(() -> Minecraft.getInstance().options.keyUp.setDown(false));
        wait(10);
        // From eye (14, 16, 14) to target (14, 0, 0) the pitch is -atan2(-16, 14), about 49
        // degrees down, facing -Z over the house's footprint.
        cam(new Vec3(14, 16, 14), new Vec3(14, 0, 0));
        wait(10);
        shot("player-walk-after-above", () -> "where the house was, from above: "
            + count("house"));
    }

    private static String playerX() {
        LocalPlayer me = Minecraft.getInstance().player;
        // The player's X relative to O, to one decimal, as the client sees it.
        return me == null ? "?" : String.format("%.1f", me.getX() - O.x);
    }

    /** The player at 8x dropped from 22 blocks onto a house ringed by five villagers, then
     *  the crater from above at 1x. */
    private static void playerOntoHouse() {
        stage(13);
        server("a house, villagers, the player up high", p -> {
            p.setGameMode(GameType.CREATIVE);
            p.getAbilities().flying = false;
            p.onUpdateAbilities();
            house(p, -2, -2);
            for (int i = 0; i < 5; i++) {
                // Five villagers on a ring of radius 6 at 72-degree spacing, keys villager0 to
                // villager4.
                double a = i * Math.PI * 2 / 5;
                spawn(p, EntityType.VILLAGER, 6 * Math.cos(a), 6 * Math.sin(a),
                    i * 72f, true, "villager" + i);
            }
            size(p, 6);
            // At 6 steps, 22 blocks above O, facing +X and pitched 30 degrees down.
            p.teleportTo(p.serverLevel(), O.x + 0.5, O.y + 22.0, O.z + 0.5, -90f, 30f);
            flag = false;
        });
        cam(new Vec3(0, 14, 34), new Vec3(0, 8, 0));
        // Only four ticks, so the first shot comes early in the drop.
        wait(4);
        shot("player-drop-in-the-air", () -> "coming down: " + count("house"));
        // Ready on the first frame the local player is on the ground, within 120 ticks.
        shotWhen("player-drop-impact", () -> "landed: " + count("house"),
            () -> { LocalPlayer me = Minecraft.getInstance().player; return me != null && me.onGround(); }, 120, null);
        wait(8);
        server("after", p -> fact(villagers(p)));
        shot("player-drop-after", () -> "a moment later: " + count("house"));
        server("small again, off the house", p -> {
            size(p, 0);
            // Normal size again and 20 along +Z, behind the camera at z 12, so the player stays
            // out of the top view.
            p.teleportTo(p.serverLevel(), O.x, O.y + 1.0, O.z + 20, 180f, 30f);
        });
        cam(new Vec3(0, 12, 12), new Vec3(0, 0, 0));
        wait(30);
        shot("player-drop-crater", () -> "the crater, from above: " + count("house"));
        // Sets creative for the stages that follow.
        server("survival again", p -> p.setGameMode(GameType.CREATIVE));
    }

    /** The player at 16x with the HUD on, looking at the ground ahead in first and third
     *  person, then level in third person. */
    private static void giantView() {
        stage(11);
        server("16x, a house ahead", p -> {
            // The house is 40 along +X with a villager 4 blocks to its side; at 8 steps the player
            // looks at the ground 30 blocks ahead.
            house(p, 40, -3);
            spawn(p, EntityType.VILLAGER, 36, 4, 90f, false, "villager");
            size(p, 8);
            p.lookAt(EntityAnchorArgument.Anchor.EYES,
                O.add(30, 0, 0));
        });
        // cam is cleared so the game's own camera draws this stage, with the HUD on for the
        // crosshair and the block outline.
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            cam = null;
            mc.options.hideGui = false;
            mc.gui.getChat().clearMessages(false);
            mc.options.setCameraType(CameraType.FIRST_PERSON);
        });
        wait(40);
        shot("giant-16x-first-person-hud",
                () -> "16x first person, looking at the ground 30 ahead: crosshair, the "
                + "block outlined " + hitNow());
        client(() -> Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK));
        wait(20);
        shot("giant-16x-third-person-hud",
            () -> "16x, the game's own third person (back 64, looking down 30 degrees): " + hitNow());
        server("level look", p -> p.lookAt(EntityAnchorArgument.Anchor.EYES,
            O.add(80, 26, 0)));
        wait(10);
        shot("giant-16x-third-person-level", () -> "16x third person, looking level");
        // HUD hidden again and size cleared before the next stage.
        client(() -> Minecraft.getInstance().options.hideGui = true);
        server("back", p -> size(p, 0));
    }

    private static String hitNow() {
        // The client's current crosshair target and its distance from the player's eyes, read when
        // the caption is built; "nothing" when there is no hit result.
        HitResult hit = Minecraft.getInstance().hitResult;
        return hit == null ? "nothing"
            : hit.getType() + " at " + String.format("%.1f blocks",
                hit.getLocation().distanceTo(Minecraft.getInstance().player.getEyePosition()));
    }

    // --- effects -------------------------------------------------------------

    /** Growth dosed three times and Permanence, in survival: the inventory's effect list
     *  and the HUD's icons. */
    private static void effects() {
        stage(7);
        server("growth III and permanence", p -> {
            // Survival for this stage; the closing server step puts creative back.
            p.setGameMode(GameType.SURVIVAL);
            for (int i = 0; i < 3; i++) Chemistry.dose(p, Liquid.GROWTH, p, 1.0);
            // Night vision for 1800 ticks at amplifier 0 adds a third effect to the list.
            p.addEffect(new MobEffectInstance(
                MobEffects.NIGHT_VISION, 1800, 0));
            Chemistry.dose(p, Liquid.PERMANENCE, p, 1.0);
            // Lists each active effect's description id, amplifier and remaining ticks, or "inf"
            // for infinite ones, as the server holds them right after dosing.
            fact("effects: " + p.getActiveEffects().stream()
                .map(i -> Effects.of(i).getDescriptionId()
                    + " " + i.getAmplifier() + " "
                    + (i.isInfiniteDuration() ? "inf" : i.getDuration()))
                .toList());
        });
        // Sixty ticks, three seconds, pass between dosing and opening the inventory.
        wait(60);
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.guiScale().set(2);
            mc.resizeDisplay();
            mc.setScreen(new InventoryScreen(mc.player));
        });
        wait(10);
        shot("effects-growth-iii-permanence", () -> "the inventory's effect list");
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.setScreen(null);
            mc.options.hideGui = false;
        });
        wait(5);
        shot("effects-hud", () -> "the HUD's icons in the corner");
        client(() -> {
            Minecraft mc = Minecraft.getInstance();
            mc.options.hideGui = true;
            mc.options.guiScale().set(0);
            mc.resizeDisplay();
        });
        server("back", p -> {
            // Clears every effect, the size ones included, then resets size and mode for the
            // stages that follow.
            p.removeAllEffects();
            size(p, 0);
            p.setGameMode(GameType.CREATIVE);
        });
    }

    // --- 32x -----------------------------------------------------------------

    /** A 32x zombie by a house and a villager, then the player at 32x in the game's own
     *  third-person camera. */
    private static void colossus() {
        stage(8);
        server("colossus", p -> {
            house(p, 30, -3);
            spawn(p, EntityType.VILLAGER, 26, 4, 180f, false, "villager");
            LivingEntity z = spawn(p, EntityType.ZOMBIE, 0, 0, -90f, false, "giant");
            z.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.CARVED_PUMPKIN));
            // Ten GROWTH steps; the fact records the box straight after scaling.
            size(z, 10);
            fact("a 32x zombie: box " + z.getBbWidth() + " x " + z.getBbHeight());
            p.teleportTo(p.serverLevel(), O.x + 40, O.y, O.z + 60, 180f, 0f);
        });
        // The camera is 150 back along +Z and 32 up, aimed 30 up at the zombie's side of the
        // origin.
        cam(new Vec3(30, 32, 150), new Vec3(10, 30, 0));
        wait(80);
        shot("colossus-32x-zombie",
            () -> "the 32x zombie with a house and a villager by its foot");
        server("player 32x", p -> {
            // The zombie is removed and the player put at O facing +X, pitched 20 down, then given
            // the same 10 steps.
            Entity z = entity(p, "giant");
            if (z != null) z.discard();
            p.teleportTo(p.serverLevel(), O.x, O.y, O.z, -90f, 20f);
            size(p, 10);
        });
        client(() -> { cam = null; Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK); });
        wait(60);
        shot("colossus-32x-player-own-third-person", () -> "the player at 32x, the game's own "
            + "third-person camera (128 blocks back): box " + box());
        server("back", p -> size(p, 0));
    }

    // --- close -----------------------------------------------------------------

    /** Write the results and close the game. */
    private static void finish() {
        // One last second before the results are written.
        wait(20);
        // done makes tick do nothing more; the results are written before stop, so results.txt is
        // complete.
        client(() -> { write(); done = true; Minecraft.getInstance().stop(); });
    }

    // --- machinery ---------------------------------------------------------

    /** Size an entity by steps: the growth or shrink effect at that level, and the scale
     *  set directly. Zero clears both. */
    private static void size(LivingEntity e, int steps) {
        // Both size effects are removed first, so a change of direction never leaves GROWTH and
        // SHRINK on together.
        e.removeEffect(Effects.ref(SizeEffects.GROWTH.get()));
        e.removeEffect(Effects.ref(SizeEffects.SHRINK.get()));
        // The effect level is |steps| - 1: 6 steps gives GROWTH amplifier 5 and -8 gives SHRINK
        // amplifier 7. It lasts 36000 ticks, half an hour, not ambient, with no particles but with
        // its icon.
        if (steps != 0) {
            e.addEffect(new MobEffectInstance(Effects.ref(steps > 0
                    ? SizeEffects.GROWTH.get() : SizeEffects.SHRINK.get()),
                36000, Math.abs(steps) - 1, false, false, true));
        }
        // The scale is also set directly from SizeMath.scale(steps), for 0 as well, where no
        // effect is added.
        BodySize.testSet(e, SizeMath.scale(steps));
    }

    /** A 5x5 house, walls four high, a slab roof, log corners, pane windows and a two-high
     *  door gap on the x = 0 face. Its corner is kept under {@code "house"} for
     *  {@link #count}. */
    private static void house(ServerPlayer p, int dx, int dz) {
        ServerLevel level = p.serverLevel();
        // The house's low corner is the block containing O plus the offset; every loop below
        // builds up from it.
        BlockPos o = BlockPos.containing(O.x + dx, O.y, O.z + dz);
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) for (int y = 0; y < 4; y++) {
            // Only the 16 perimeter cells of each 5x5 row get a block; the inside is left as it
            // is.
            boolean wall = x == 0 || x == 4 || z == 0 || z == 4;
            if (!wall) continue;
            boolean corner = (x == 0 || x == 4) && (z == 0 || z == 4);
            BlockState s = corner ? Blocks.OAK_LOG.defaultBlockState()
                : Blocks.OAK_PLANKS.defaultBlockState();
            // Row 1 gets a pane in the middle of each face: at x 2 on the z faces and z 2 on the x
            // faces.
            if (!corner && y == 1 && (x == 2 || z == 2)) s = Blocks.GLASS_PANE.defaultBlockState();
            // The door overrides both: x 0, z 2, rows 0 and 1 are air, the window there included.
            if (x == 0 && z == 2 && y < 2) s = Blocks.AIR.defaultBlockState();
            level.setBlock(o.offset(x, y, z), s, 2);
        }
        // A full 5x5 slab roof on row 4.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++)
            level.setBlock(o.offset(x, 4, z), Blocks.OAK_SLAB.defaultBlockState(), 2);
        // The corner is kept under house.x, .y and .z, in the same map as the entity ids; count
        // rebuilds the same 5x5x5 box from it.
        IDS.put("house.x", o.getX());
        IDS.put("house.y", o.getY());
        IDS.put("house.z", o.getZ());
    }

    /** How many of the house's blocks the client still sees. */
    private static String count(String key) {
        Minecraft mc = Minecraft.getInstance();
        Integer hx = IDS.get(key + ".x"), hy = IDS.get(key + ".y"), hz = IDS.get(key + ".z");
        // "?" before a level is loaded or when this stage built no house.
        if (mc.level == null || hx == null) return "?";
        int n = 0;
        // Counts every non-air block in the box as the client sees it. A whole house gives 87: 16
        // perimeter blocks on 4 rows is 64, less the 2 door gaps, plus 25 roof slabs.
        for (int x = 0; x < 5; x++) for (int z = 0; z < 5; z++) for (int y = 0; y < 5; y++) {
            if (!mc.level.getBlockState(new BlockPos(hx + x, hy + y, hz + z)).isAir()) n++;
        }
        return n + " of the house's 87 blocks still standing";
    }

    /** Step a living entity {@code speed} blocks along +X, facing that way. */
    private static void walk(ServerPlayer p, String key, double speed) {
        Entity g = entity(p, key);
        // The position is set directly, without collision or gravity, and yaw, body and head are
        // held at -90, facing +X. Drives call this once per server tick, so speed is in blocks per
        // tick.
        if (g instanceof LivingEntity l) {
            l.setPos(l.getX() + speed, l.getY(), l.getZ());
            l.setYRot(-90f);
            l.setYBodyRot(-90f);
            l.setYHeadRot(-90f);
        }
    }

    private static String villagers(ServerPlayer p) {
        // One entry per key from villager0 to villager5: health, speed in blocks per second
        // (motion per tick times 20), and down, up or dead; a key with no living entity reads
        // gone.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            Entity v = entity(p, "villager" + i);
            if (v instanceof LivingEntity l) {
                b.append(String.format("v%d %.0fhp %.1fb/s %s; ", i, l.getHealth(),
                    l.getDeltaMovement().length() * 20,
                    Knockdowns.isDowned(l) ? "down" : (l.isAlive() ? "up" : "dead")));
            }
            else b.append("v").append(i).append(" gone; ");
        }
        return b.toString();
    }

    /** Start stage {@code n}: reset the client view, clear everything the last stage
     *  spawned, and move the player to fresh ground 96 blocks per stage along X. */
    private static void stage(int n) {
        // On the client first: scripted camera off, HUD hidden, first person, and any open screen
        // closed.
        client(() -> { Minecraft mc = Minecraft.getInstance(); cam = null; mc.options.hideGui = true;
            mc.options.setCameraType(CameraType.FIRST_PERSON);
            if (mc.screen != null) mc.setScreen(null); });
        server("stage " + n, p -> {
            // drive is cleared first so the last stage's per-tick work can't act on what is about
            // to be removed.
            drive = null;
            // Iterating a synchronized list needs its lock; the server tick also reads SPAWNED.
            synchronized (SPAWNED) {
                for (Entity e : SPAWNED) if (!e.isRemoved()) e.discard();
                SPAWNED.clear();
            }
            // The last stage's keys, its house corner included, are dropped so no lookup reaches
            // old entities.
            IDS.clear();
            size(p, 0);
            p.setHealth(p.getMaxHealth());
            ServerLevel level = p.serverLevel();
            // Loads the chunk at this stage's X before the height query: (n * 96) >> 4 is chunk n
            // * 6, so stage 5 at block 480 is chunk 30.
            level.getChunk((n * 96) >> 4, 0);
            BlockPos g = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING,
                new BlockPos(n * 96, 0, 0));
            // The origin is the centre of block (n * 96, 0) at ground height: stage 2 gives x
            // 192.5, z 0.5.
            O = new Vec3(n * 96 + 0.5, g.getY(), 0.5);
            // Faces yaw -90, which is +X, and motion is zeroed so no fall speed carries into the
            // stage.
            p.teleportTo(level, O.x, O.y, O.z, -90f, 0f);
            p.setDeltaMovement(Vec3.ZERO);
            // facts is cleared so no earlier server report reaches this stage's captions.
            facts = "";
        });
        // Thirty ticks for the teleport and the new ground to reach the client.
        wait(30);
    }

    private static <T extends Entity> T spawn(ServerPlayer p, EntityType<T> type, double dx, double dz,
            float yaw, boolean ai, String key) {
        ServerLevel level = p.serverLevel();
        T e = type.create(level);
        if (e == null) throw new IllegalStateException("no " + type);
        // Placed at ground height at the offset, with the given yaw and pitch 0.
        e.moveTo(O.x + dx, O.y, O.z + dz, yaw, 0f);
        if (e instanceof Mob m) {
            // With ai false the mob has NoAi set and stays still unless a drive moves it.
            m.setNoAi(!ai);
            // Persistence keeps the mob from despawning during the run.
            m.setPersistenceRequired();
            m.setYHeadRot(yaw);
            m.setYBodyRot(yaw);
        }
        // Added to the level, then remembered both for clearing and under key by its numeric id; a
        // repeated key points at the newest entity.
        level.addFreshEntity(e);
        SPAWNED.add(e);
        IDS.put(key, e.getId());
        return e;
    }

    @Nullable
    private static Entity entity(ServerPlayer p, String key) {
        Integer id = IDS.get(key);
        // A server-side lookup by the stored id; null when the key is unset or the entity is gone.
        return id == null ? null : p.serverLevel().getEntity(id);
    }

    @Nullable
    private static Entity client(String key) {
        Minecraft mc = Minecraft.getInstance();
        Integer id = IDS.get(key);
        // A client-side lookup with the same id, which the client's copy of the entity also
        // carries; null before a level exists.
        return id == null || mc.level == null ? null : mc.level.getEntity(id);
    }

    /** Record what the server saw, for the next caption. */
    private static void fact(String s) { facts = s; }

    private static String box() {
        // The local player's box and BodySize scale, as the client sees them.
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? "?" : String.format("%.2f x %.2f (size %.3f)",
            me.getBbWidth(), me.getBbHeight(), BodySize.scale(me));
    }

    private static String eyes() {
        LocalPlayer me = Minecraft.getInstance().player;
        return me == null ? "?" : String.format("%.3f", me.getEyeHeight());
    }

    /**
     * Done once its own count reaches n: wait(40) is called for t from 0 to 40, 41 client ticks,
     * before the next step begins.
     */
    private static void wait(int ticks) { SCRIPT.add(t -> t >= ticks); }

    /**
     * Runs r once and is done on the same tick.
     */
    private static void client(Runnable r) { SCRIPT.add(t -> { r.run(); return true; }); }

    /** Run {@code body} once on the server thread with the first player; the step is done
     *  when it has run. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void server(String what, Consumer<ServerPlayer> body) {
        // The one-element array lets the lambda keep its future between ticks: the first call
        // submits the body and later calls only poll it.
        CompletableFuture<Void>[] f = new CompletableFuture[1];
        SCRIPT.add(t -> {
            if (f[0] == null) {
                f[0] = new CompletableFuture<>();
                // The body gets the first player in the integrated server's list, queued onto the
                // server thread by execute.
                MinecraftServer s = Minecraft.getInstance().getSingleplayerServer();
                var mine = f[0];
                s.execute(() -> {
                    try {
                        body.accept(s.getPlayerList().getPlayers().get(0));
                    }
                    catch (Throwable ex) {
                        // A failure is logged and recorded, and the future completes in finally
                        // either way, so the step always finishes and the script moves on.
                        RESULTS.add("  FAILED: " + what + ": " + ex);
                        Visceral.LOGGER.error("size shots: {} failed", what, ex);
                    }
                    finally { mine.complete(null); }
                });
            }
            return f[0].isDone();
        });
    }

    /** Point the camera: {@code eye} and {@code target} relative to {@link #O}. */
    private static void cam(Vec3 eye, Vec3 look) {
        // O is read inside the function on every frame, so eye and target follow the current
        // stage's origin; third-person-back makes the game draw the local player's own body.
        client(() -> {
            cam = pt -> new Vec3[] { O.add(eye), O.add(look) };
            Minecraft.getInstance().options.setCameraType(CameraType.THIRD_PERSON_BACK);
        });
    }

    /** Take a shot at the next frame. */
    private static void shot(String name, Supplier<String> note) { shotWhen(name, note, () -> true, 40, null); }

    /** Queue a shot for the render tick, taken once {@code ready} holds, or anyway (and
     *  captioned so) after {@code timeoutTicks}. The step is done once the shot is taken. */
    private static void shotWhen(String name, Supplier<String> note, BooleanSupplier ready,
            int timeoutTicks, @Nullable Runnable nudge) {
        // Numbered at script build, so the files sort in script order.
        final String file = String.format("%02d-%s", ++shots, name);
        // "%02d" pads to two digits, so the first shot in the script is 01-items-row-and-tooltip.
        SCRIPT.add(t -> {
            // On its first tick the step clears toasts, so none cover the frame, and publishes the
            // Want; it is never done on that tick.
            if (t == 0) {
                Minecraft.getInstance().getToasts().clear();
                want = new Want(file, note, ready);
                return false;
            }
            Want w = want;
            // render sets want to null once the shot is taken, which is how this step finishes.
            if (w == null) return true;
            // Past the limit the Want is replaced by one that is always ready and whose caption
            // begins with TIMED OUT, so the next frame takes it; with a limit of 200 that starts
            // at t 201.
            if (t > timeoutTicks) {
                want = new Want(w.name(), () -> "(TIMED OUT waiting for the moment; taken anyway) "
                    + w.note().get(), () -> true);
            }
            return false;
        });
    }

    // --- ticking -----------------------------------------------------------

    /** Opens a fresh flat world from the title screen, then runs one script step per
     *  client tick while in the world; gives up if the world never comes up. */
    private static void tick(TickEvent.ClientTickEvent event) {
        // Only the END phase counts, so the script advances once per client tick; after done
        // nothing runs.
        if (event.phase != TickEvent.Phase.END || done) return;
        Minecraft mc = Minecraft.getInstance();
        // World creation starts, once only, from either the title screen or the first-launch
        // accessibility screen.
        if (!started && (mc.screen instanceof TitleScreen
                         || mc.screen instanceof AccessibilityOnboardingScreen)) {
            started = true;
            // Onboarding and the tutorial are turned off so their prompts don't show up in the
            // shots.
            mc.options.onboardAccessibility = false;
            mc.options.pauseOnLostFocus = false;
            mc.getTutorial().setStep(TutorialSteps.NONE);
            // The world name carries the current millis, so each run gets its own save: creative,
            // normal difficulty, commands on, seed 4041, no structures or bonus chest, and the
            // flat preset's dimensions.
            mc.createWorldOpenFlows()
                    .createFreshLevel("size-shots-" + System.currentTimeMillis(),
                    new LevelSettings("size-shots",
                        GameType.CREATIVE, false, Difficulty.NORMAL, true, new GameRules(),
                        WorldDataConfiguration.DEFAULT),
                    new WorldOptions(4041L, false, false),
                    registry -> registry.registryOrThrow(Registries.WORLD_PRESET)
                        .getHolderOrThrow(WorldPresets.FLAT).value()
                        .createWorldDimensions(), mc.screen);
            // Returns so the script waits until a later tick finds the world up.
            return;
        }
        // Nothing runs until the level, the player and the integrated server all exist; after 3600
        // such ticks, three minutes, the run records the failure, writes the results and closes
        // the game.
        if (mc.level == null || mc.player == null
                || mc.getSingleplayerServer() == null) {
            if (started && ++waiting > 3600) { RESULTS.add("the world never came up"); write(); done = true; mc.stop(); }
            return;
        }
        // Past the last step the handler idles; finish normally stops the game before this point
        // is reached.
        if (at >= SCRIPT.size()) return;
        boolean next;
        // A step that throws is recorded and skipped, not retried.
        try { next = SCRIPT.get(at).run(stepTicks); }
        catch (RuntimeException ex) {
            RESULTS.add("  FAILED at step " + at + ": " + ex);
            Visceral.LOGGER.error("size shots: step {} failed", at, ex);
            next = true;
        }
        // The step's t is 0 on its first call; one still not done after more than 800 calls is
        // recorded and skipped.
        stepTicks++;
        if (!next && stepTicks > STEP_TIMEOUT) {
            RESULTS.add("  step " + at + " timed out");
            next = true;
        }
        // The next step starts again at t 0.
        if (next) { at++; stepTicks = 0; }
    }

    /** Keeps the frame's partial tick, and after the frame takes the queued shot once it
     *  is ready, adding its caption to the results. */
    private static void render(TickEvent.RenderTickEvent event) {
        // The START phase only records the partial tick that the ready tests use; the shot is
        // taken at END, after the frame has been drawn.
        if (event.phase == TickEvent.Phase.START) { partial = event.renderTickTime; return; }
        Want w = want;
        Minecraft mc = Minecraft.getInstance();
        if (w == null || mc.level == null) return;
        boolean ready;
        // A ready test that throws counts as ready, so the failure doesn't hold the shot back.
        try { ready = w.ready().getAsBoolean(); } catch (RuntimeException ex) { ready = true; }
        if (!ready) return;
        // want is cleared before the capture; that stops a second capture on the next frame and
        // ends the waiting shotWhen step.
        want = null;
        String note;
        // The caption is built now, after the frame, in the form "name.png: note | server: facts",
        // with the server part left out when facts is empty.
        try { note = w.note().get(); } catch (RuntimeException ex) { note = "(note failed: " + ex + ")"; }
        String line = w.name() + ".png: " + note + (facts.isEmpty() ? "" : " | server: " + facts);
        // The main render target is read back into a NativeImage, written as PNG, and closed by
        // try-with-resources.
        try (NativeImage img = Screenshot.takeScreenshot(mc.getMainRenderTarget())) {
            img.writeToFile(new File(dir(), w.name() + ".png"));
        } catch (Exception ex) {
            // A failed capture still adds its caption line, marked as failed.
            line += " | SCREENSHOT FAILED: " + ex;
        }
        RESULTS.add(line);
        // The results file is rewritten after every shot.
        write();
    }

    /** Place the camera at the scripted eye and aim it at the scripted target. */
    private static void camera(ViewportEvent.ComputeCameraAngles e) {
        // cam is read once into a local so a concurrent clear can't change it between the checks;
        // with no camera function the game's angles are left alone.
        Function<Float, Vec3[]> c = cam;
        if (c == null) return;
        Vec3[] v = c.apply((float) e.getPartialTick());
        if (v == null) return;
        // Yaw is atan2(-dx, dz), 0 toward +Z and -90 toward +X; pitch is minus the elevation
        // angle, so a target 1 below and 1 ahead gives yaw 0 and pitch 45, looking down.
        Vec3 d = v[1].subtract(v[0]);
        float yaw = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.y,
            Math.sqrt(d.x * d.x + d.z * d.z)));
        // The event sets angles only; the position goes through Camera's private
        // void (Vec3) setter, found once by reflection.
        try {
            // Looked up on the first frame and cached: the first non-static void method of Camera
            // that takes a single Vec3.
            if (setPosition == null) {
                for (Method m : Camera.class.getDeclaredMethods()) {
                    if (m.getReturnType() == void.class && m.getParameterCount() == 1
                            && m.getParameterTypes()[0] == Vec3.class
                            && !Modifier.isStatic(m.getModifiers())) {
                        m.setAccessible(true);
                        setPosition = m;
                        break;
                    }
                }
            }
            // Moves the camera to the scripted eye.
            if (setPosition != null) setPosition.invoke(e.getCamera(), v[0]);
        } catch (ReflectiveOperationException ex) {
            Visceral.LOGGER.error("size shots: could not place the camera", ex);
            // After a failure the cache is cleared, so the next frame searches again.
            setPosition = null;
        }
        // The angles are set even if placing failed, and roll is always zeroed.
        e.setYaw(yaw);
        e.setPitch(pitch);
        e.setRoll(0);
    }

    /**
     * The cached handle used by camera; null until it is found.
     */
    @Nullable private static Method setPosition;

    /** Runs the drive, and puts out any fire on the entities the run spawned. */
    private static void serverTick(TickEvent.ServerTickEvent event) {
        // END phase only, once per server tick.
        if (event.phase != TickEvent.Phase.END) return;
        Consumer<ServerPlayer> d = drive;
        MinecraftServer s = event.getServer();
        // The drive gets the first player in the list, the same one the server steps use.
        if (d != null && s != null && !s.getPlayerList().getPlayers().isEmpty()) {
            try { d.accept(s.getPlayerList().getPlayers().get(0)); }
            catch (RuntimeException ex) { RESULTS.add("  FAILED in a drive: " + ex); drive = null; }
        }
        // Quick check without the lock; the loop below holds it, as iterating a synchronized list
        // requires. Zombies catch fire in daylight, and the world is held at noon.
        if (SPAWNED.isEmpty()) return;
        synchronized (SPAWNED) {
            for (Entity x : SPAWNED) {
                if (x.isAlive() && x.getRemainingFireTicks() > 0) x.clearFire();
            }
        }
    }

    private static void write() {
        try {
            List<String> copy;
            // The copy is taken under RESULTS' lock, so the server thread can keep adding while
            // the file is written; the whole file is replaced each time.
            synchronized (RESULTS) { copy = new ArrayList<>(RESULTS); }
            Files.write(new File(dir(), "results.txt").toPath(), copy);
        } catch (Exception ex) {
            // A failed write is only logged and the run carries on.
            Visceral.LOGGER.error("size shots: could not write results", ex);
        }
    }
}
