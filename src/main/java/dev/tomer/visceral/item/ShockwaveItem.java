/*
 * Implements a leveled cone push whose level is held in the stack's "Level" tag. A sneaking use
 * cycles the level. A plain use sets a level-scaled cooldown and lets the client draw the caster's
 * own effect. On the server it plays sounds, sends effect packets to nearby players and pushes
 * each living entity within range and the view cone. Each hit is reported to trackers, then either
 * knocked down through Knockdowns or given extra velocity along pushDir.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.net.ShockwaveFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Uses;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * The Shockwave Gauntlet: a leveled cone push. The force falls off
 * across the radius but even the edge is a real push; mobs that can be
 * knocked down go down, everything else is shoved.
 */
public final class ShockwaveItem extends Item {

    public static final int MIN_LEVEL = 1;
    public static final int MAX_LEVEL = 5;
    /** Half-cone membership, measured on view dot product (~35°). */
    public static final double CONE = 0.82;

    public ShockwaveItem(Item.Properties props) { super(props); }

    public static int level(ItemStack stack) {
        CompoundTag tag = ItemData.read(stack);
        // A missing tag or key defaults to 3, and values outside the range are clamped, so a
        // stored 9 reads as 5 and 0 as 1.
        int v = tag != null && tag.contains("Level") ? tag.getInt("Level") : 3;
        return Math.max(MIN_LEVEL, Math.min(MAX_LEVEL, v));
    }

    /** Reach in blocks: 9 (L1) to 21 (L5). */
    public static double range(int level) { return 6.0 + 3.0 * level; }

    /** Speed at {@code distance}: brutal close, weaker far. */
    public static double speedAt(double distance, int level) {
        // near falls from 1 at the caster to 0 at range and is floored at 0 beyond it. At level 3
        // (range 15), speed is 26 at distance 0, 17.75 at 7.5 and 9.5 at the edge.
        double near = Math.max(0.0, 1.0 - distance / range(level));
        return 2.0 + 2.5 * level + 5.5 * level * near;
    }

    /** The push direction: look, nudged up so it throws instead of bores. */
    public static Vec3 pushDir(Player player) {
        Vec3 look = player.getViewVector(1.0f);
        // When looking level, (0, 0, 1) becomes (0, 0.28, 1), which normalizes to about (0, 0.27,
        // 0.96).
        return look.add(0.0, 0.28, 0.0).normalize();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        out.add(Component.translatable("item.visceral.shockwave_gauntlet.level",
                        level(stack), MAX_LEVEL).withStyle(ChatFormatting.AQUA));
        out.add(Component.translatable("item.visceral.shockwave_gauntlet.desc")
                .withStyle(ChatFormatting.GRAY));
    }

    @Override
    public boolean isFoil(ItemStack stack) { return level(stack) >= MAX_LEVEL; }

    @Override
    public InteractionResultHolder<ItemStack> use(Level world, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        int level = level(stack);

        if (player.isShiftKeyDown()) {
            if (!world.isClientSide()) {
                // Level 5 wraps back to 1; the sound pitch rises with the new level, for example
                // 1.25 at level 3.
                int next = level >= MAX_LEVEL ? MIN_LEVEL : level + 1;
                ItemData.update(stack, tag -> tag.putInt("Level", next));
                player.displayClientMessage(Component.translatable(
                        "item.visceral.shockwave_gauntlet.set", next, MAX_LEVEL), true);
                world.playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.4f, 0.8f + next * 0.15f);
            }
            return Uses.sidedSuccess(stack, world.isClientSide());
        }

        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0f);
        Vec3 dir = pushDir(player);
        // Set on both sides before they split; level 3 gives 15 ticks.
        Uses.cooldown(player, stack, 6 + level * 3);

        if (world.isClientSide()) {
            VisceralHooks.client().onShockwave(player, dir, level);
            return Uses.success(stack);
        }
        ServerLevel server = (ServerLevel) world;
        server.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.FIREWORK_ROCKET_LARGE_BLAST, SoundSource.PLAYERS,
                0.6f + level * 0.15f, 0.55f - level * 0.04f);
        server.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.PLAYERS, 0.5f + level * 0.1f, 0.6f);
        // The visual goes to other players within 96 blocks; the caster
        // draws its own on the client.
        for (var other : server.players()) {
            if (other != player && other.distanceToSqr(player) < 96.0 * 96.0) {
                VisceralNetwork.sendTo(other, new ShockwaveFxPacket(
                        eye.x, eye.y, eye.z, (float) dir.x, (float) dir.y, (float) dir.z, level));
            }
        }

        double range = range(level);
        // The inflated box is only a coarse pre-filter; the exact eye-to-centre distance and the
        // cone test below decide which entities are hit.
        var hit = player.getBoundingBox().inflate(range);
        for (var e : server.getEntitiesOfClass(LivingEntity.class, hit,
                x -> x != player && x.isAlive() && !x.isSpectator())) {
            Vec3 to = e.getBoundingBox().getCenter().subtract(eye);
            double d = to.length();
            // A centre almost at the eye has no usable direction for the cone test, so it is
            // skipped.
            if (d > range || d < 0.001) continue;
            // Membership is tested against the raw look vector, while the push uses the raised
            // pushDir.
            if (to.normalize().dot(look) < CONE) continue;

            double speed = speedAt(d, level);
            Vec3 center = e.getBoundingBox().getCenter();
            HitInfo info = new HitInfo(center, dir, eye, HitKind.PUSH, PartHint.NONE,
                    0.0f, 0.0f, (float) speed);
            // Tell everyone tracking the victim about the impact.
            VisceralNetwork.sendToTrackers(e, new ImpactPacket(e.getId(), info, -1));

            if (e instanceof Mob mob && Knockdowns.canKnockDown(mob)) {
                // Re-based, not stacked: the force belongs to the blast.
                Knockdowns.release(mob);
                // The knockdown lasts 40 plus twice the speed, so a speed of 26 gives 92.
                Knockdowns.down(mob, 40 + (int) (speed * 2), info, speed);
            } else {
                // Players (and anything that cannot be knocked down) are
                // shunted instead - a real push, not a tickle.
                double v = speed / 20.0 * 0.90;
                e.setDeltaMovement(e.getDeltaMovement().add(dir.scale(v)));
                // hurtMarked flags the entity so its new velocity is sent to clients.
                e.hurtMarked = true;
            }
        }
        return Uses.consume(stack);
    }
}
