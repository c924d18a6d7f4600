/*
 * Cleans blood with a block click. useOn rejects clicks while the item is on cooldown. On the
 * server it then washes blood around the clicked block, shows splash particles, plays a brush
 * sound, and charges the player one durability and a COOLDOWN-tick wait. Wool or the inherited
 * repair rule can mend it.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.blood.BloodWash;
import dev.tomer.visceral.platform.Stacks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * A wool mop that washes blood off the clicked spot. Repairable with wool.
 *
 * One durability per swipe, six ticks apart.
 */
public final class MopItem extends Item {
    public static final int USES = 96;

    /**
     * Ticks between swipes; set only after a server-side swipe with a player present.
     */
    static final int COOLDOWN = 6;

    public MopItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();
        Player player = ctx.getPlayer();
        BlockPos pos = ctx.getClickedPos();

        // Returns PASS rather than success, so no swipe is performed while on cooldown.
        if (player != null && player.getCooldowns().isOnCooldown(this)) {
            return InteractionResult.PASS;
        }
        if (level instanceof ServerLevel server) {
            // The wash is centred on the clicked block, while the particles and sound use the
            // exact click point, just above the surface.
            BloodWash.wash(server, Vec3.atCenterOf(pos), 0.0, 0.5, 4);
            Vec3 at = ctx.getClickLocation();
            server.sendParticles(ParticleTypes.SPLASH, at.x, at.y + 0.05, at.z, 8, 0.25, 0.02, 0.25, 0.05);
            level.playSound(null, at.x, at.y, at.z, SoundEvents.BRUSH_GENERIC,
                    SoundSource.PLAYERS, 0.8f, 0.9f + level.random.nextFloat() * 0.2f);
            // With no player, blood is still washed but no durability is taken and no cooldown is
            // set.
            if (player != null) {
                Stacks.hurt(ctx.getItemInHand(), 1, player, Stacks.slot(ctx.getHand()));
                player.getCooldowns().addCooldown(this, COOLDOWN);
            }
        }
        // The client reports success without doing anything; the server reports consume.
        return InteractionResult.sidedSuccess(level.isClientSide());
    }

    @Override
    public boolean isValidRepairItem(ItemStack stack, ItemStack repair) {
        return repair.is(ItemTags.WOOL) || super.isValidRepairItem(stack, repair);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.visceral.mop.tip").withStyle(ChatFormatting.GRAY));
    }
}
