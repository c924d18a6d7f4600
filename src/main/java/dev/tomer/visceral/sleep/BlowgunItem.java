/*
 * The blowgun: one puff sends a sleeping dart from the shooter's inventory along the look, and
 * each shot wears the blowgun by one. Only sleeping darts load it; a creative player needs none
 * and spends none.
 */
package dev.tomer.visceral.sleep;

import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shoots {@link SleepDart} darts, one a use. */
public final class BlowgunItem extends Item {
    /** Launch speed of a dart, blocks per tick. */
    static final float SPEED = 2.5F;

    public BlowgunItem(Item.Properties props) { super(props); }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack gun = player.getItemInHand(hand);
        boolean free = player.getAbilities().instabuild;
        ItemStack dart = darts(player);
        if (dart.isEmpty() && !free) return InteractionResultHolder.fail(gun);
        if (!level.isClientSide()) {
            ItemStack ammo = dart.isEmpty() ? new ItemStack(SleepRegistry.SLEEPING_DART.get()) : dart;
            AbstractArrow shot = ((SleepAmmoItem) SleepRegistry.SLEEPING_DART.get()).createArrow(level, ammo, player, gun);
            // A creative shot can't be picked up again, as with a bow.
            if (free) shot.pickup = AbstractArrow.Pickup.CREATIVE_ONLY;
            shot.shootFromRotation(player, player.getXRot(), player.getYRot(), 0.0F, SPEED, 1.0F);
            level.addFreshEntity(shot);
            gun.hurtAndBreak(1, player, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            level.playSound(null, player.getX(), player.getEyeY(), player.getZ(), SoundEvents.TRIDENT_THROW,
                    SoundSource.PLAYERS, 0.4F, 1.8F);
        }
        if (!free) dart.shrink(1);
        return InteractionResultHolder.sidedSuccess(gun, level.isClientSide());
    }

    /** The first stack of sleeping darts in the inventory, or empty. */
    static ItemStack darts(Player player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(SleepRegistry.SLEEPING_DART.get())) return s;
        }
        return ItemStack.EMPTY;
    }
}
