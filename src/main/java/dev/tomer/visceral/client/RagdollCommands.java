/*
 * Registers the client "ragdoll" command tree and carries out each branch: spawning a test body in
 * front of the player, pushing existing corpses, scaling ragdoll time, clearing corpses and gore,
 * toggling the debug view and printing stats. Each executor reads its arguments from the Brigadier
 * context, acts through the shared RagdollManager singleton or the client config, and reports back
 * in chat. An executor's return value is the command's result count. spawnInFront and
 * clearCorpsesAndBlood are public, so other code can trigger the same actions without a command
 * context.
 */
package dev.tomer.visceral.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import dev.tomer.visceral.client.blood.ClientBloodClear;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.net.ClearBloodPacket;
import dev.tomer.visceral.platform.Entities;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceArgument;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Client commands for testing the ragdoll. */
public final class RagdollCommands {
    private RagdollCommands() {}

    /**
     * The whole tree is built in one register call. Brigadier enforces the argument bounds (push 0
     * to 50, strength 0 to 100, factor 0 to 4) before any executor runs, so executors never see
     * values outside those ranges.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher,
                                CommandBuildContext context) {
        dispatcher.register(Commands.literal("ragdoll")
                // Spawns a ragdoll of any entity type in front of you. `push` is the speed it is
                // launched with along your look (3 when left out); 0 just drops it limp.
                .then(Commands.literal("spawn")
                        .then(Commands.argument("entity", ResourceArgument.resource(context, Registries.ENTITY_TYPE))
                                .executes(ctx -> spawn(ctx, 3.0))
                                .then(Commands.argument("push", DoubleArgumentType.doubleArg(0.0, 50.0))
                                        .executes(ctx -> spawn(ctx, DoubleArgumentType.getDouble(ctx, "push"))))))
                // Hits existing corpses instead of spawning new bodies: every corpse you're looking
                // at (within 24 blocks) or standing near (within 6 blocks).
                .then(Commands.literal("impulse")
                        .then(Commands.argument("strength", DoubleArgumentType.doubleArg(0.0, 100.0))
                                .executes(ctx -> impulse(ctx, DoubleArgumentType.getDouble(ctx, "strength")))))
                // Scales ragdoll time: 0.25 is quarter speed; 1 returns to normal.
                .then(Commands.literal("slowmo")
                        .then(Commands.argument("factor", DoubleArgumentType.doubleArg(0.0, 4.0))
                                .executes(ctx -> slowmo(ctx, DoubleArgumentType.getDouble(ctx, "factor")))))
                .then(Commands.literal("clear")
                        .executes(RagdollCommands::clear))
                .then(Commands.literal("debug")
                        .executes(RagdollCommands::toggleDebug))
                .then(Commands.literal("stats")
                        .executes(RagdollCommands::stats)));
    }

    /**
     * Returns 1 when a ragdoll was made and 0 otherwise. spawnInFront reports success by returning
     * null and failure by returning the chat text to show.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, double push) throws CommandSyntaxException {
        Holder.Reference<EntityType<?>> type = ResourceArgument.getResource(ctx, "entity", Registries.ENTITY_TYPE);
        String error = spawnInFront(type.value(), push);
        if (error == null) {
            ctx.getSource().sendSuccess(() -> Component.literal("Spawned a " + type.key().location() + " ragdoll"), false);
            return 1;
        }
        ctx.getSource().sendFailure(Component.literal(error));
        return 0;
    }

    /**
     * Spawns `type` 3 blocks in front of the local player, facing them, and ragdolls it imparting
     * `push` blocks/s of momentum along the look. Returns null on success, or an error for the chat.
     */
    public static String spawnInFront(EntityType<?> type, double push) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        ClientLevel level = mc.level;
        if (player == null || level == null) return "Join a world first";

        Entity created = Entities.create(type, level);
        if (!(created instanceof LivingEntity living)) {
            return "Not a living entity: " + EntityType.getKey(type);
        }
        Vec3 look = player.getViewVector(1.0F);
        // Drops the vertical part of the look so the body lands level with the player even when
        // they look up or down. Looking straight up or down leaves a near-zero vector, which
        // Vec3.normalize returns as zero, so the body is then placed at the player's feet.
        Vec3 flat = new Vec3(look.x, 0, look.z).normalize();
        Vec3 at = player.position().add(flat.scale(3.0));
        // Adding 180 to the player's yaw turns the body to face back toward the player.
        living.moveTo(at.x, at.y, at.z, player.getYRot() + 180.0F, 0);
        // Turn head and body to face the player as well.
        float f = player.getYRot() + 180.0F;
        living.yHeadRotO = f;
        living.yHeadRot = f;
        living.yBodyRotO = f;
        living.yBodyRot = f;

        // Launch velocity is push along the flat look plus a fifth of push straight up. The
        // default push of 3 gives 3 horizontally and 0.6 up, and push 0 gives a zero vector, so
        // the body just drops.
        if (!RagdollManager.get().spawnDebug(living, flat.scale(push).add(0, push * 0.2, 0))) {
            return "Could not ragdoll " + EntityType.getKey(type);
        }
        return null;
    }

    /**
     * A corpse is hit when the eye ray meets its ragdoll closer than 24, or when its main body is
     * within 6 of the eye. Returns the number of corpses hit, and 0 without a player.
     */
    private static int impulse(CommandContext<CommandSourceStack> ctx, double strength) {
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) return 0;
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        Vector3d origin = new Vector3d(eye.x, eye.y, eye.z);
        Vector3d dir = new Vector3d(look.x, look.y, look.z);

        double now = RenderState.now();
        int hits = 0;
        for (Corpse c : RagdollManager.get().corpses()) {
            // A one-element array that raycast writes the hit distance into.
            double[] t = new double[1];
            // Because of short-circuiting, t[0] is only read after raycast returned non-null.
            boolean aimed = c.ragdoll.raycast(origin, dir, t) != null && t[0] < 24.0;
            // A corpse not under the crosshair is still hit when it is close, at its main body.
            boolean near = c.mainBody().pos.distance(origin) < 6.0;
            if (!aimed && !near) continue;
            // An aimed hit lands at the ray's contact point, eye plus look times t. A nearby hit
            // lands on the main body's position.
            Vec3 point = aimed
                    ? eye.add(look.scale(t[0]))
                    : new Vec3(c.mainBody().pos.x, c.mainBody().pos.y, c.mainBody().pos.z);
            // Every hit is HITSCAN with no part hint. strength is passed both into the HitInfo and
            // to applyHit.
            HitInfo hit = new HitInfo(point, look, eye, HitKind.HITSCAN, PartHint.NONE,
                    (float) strength, 0f, 0f);
            c.applyHit(hit, strength, false, now);
            ++hits;
        }
        // Copied into an effectively final local so the chat lambda can capture it.
        int count = hits;
        ctx.getSource().sendSuccess(() -> Component.literal("Pushed " + count + " corpse(s)"), false);
        return hits;
    }

    private static int slowmo(CommandContext<CommandSourceStack> ctx, double factor) {
        // Written straight into the manager's shared field, so it takes effect for all ragdolls at
        // once. 0 is within the allowed range.
        RagdollManager.get().timeScale = factor;
        ctx.getSource().sendSuccess(() -> Component.literal("Ragdoll time scale: " + factor), false);
        return 1;
    }

    private static int clear(CommandContext<CommandSourceStack> ctx) {
        clearCorpsesAndBlood();
        ctx.getSource().sendSuccess(() -> Component.literal("Cleared all corpses and blood"), false);
        return 1;
    }

    /**
     * "Clear all corpses and blood": the client's remains and corpses, decals, gore effects,
     * footprints, smears and wound spatter, then asks the server to clear its side too.
     */
    public static void clearCorpsesAndBlood() {
        ClientRemains.clearByPlayer();
        RagdollManager.get().clearByPlayer();
        DecalManager.clear();
        GoreEffects.clear();
        Footprints.clear();
        CorpseSmears.clear();
        LivingWounds.clearSpatter();
        ClientBloodClear.clearHere();
        // Ask the server to clear as well.
        ClientNet.send(new ClearBloodPacket((byte) 0));
    }

    private static int toggleDebug(CommandContext<CommandSourceStack> ctx) {
        // Reads the stored value and writes back its opposite, so each call flips the debug view.
        boolean on = !VisceralConfig.CLIENT.debugRender.get();
        VisceralConfig.CLIENT.debugRender.set(on);
        ctx.getSource().sendSuccess(() -> Component.literal("Ragdoll debug view " + (on ? "on" : "off")), false);
        return 1;
    }

    private static int stats(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().sendSuccess(() -> Component.literal(VisceralClient.statsLine()), false);
        return 1;
    }
}
