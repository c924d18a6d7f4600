/*
 * Calls the hooks that two mixins reach, directly, to check armour wear and armour value. wear()
 * follows the wear hook: Armor.vanillaWear runs first, and the vanilla hurtAndBreak runs only when
 * it returns false. armour() sums the ARMOR amounts that ForgeItemModifiers.modified yields for
 * the chest slot. The tests expect a netherite plate to take no vanilla damage, an iron plate to
 * take the 4 points and carry cell data, and the armour value to scale with the average of the
 * plate's cell state after a cell is worn and holed.
 */
package dev.tomer.visceral.combat.armour;

import static dev.tomer.visceral.ServerTicks.player;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.forge.ForgeItemModifiers;
import dev.tomer.visceral.platform.ItemData;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.ArmorMaterials;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.junit.jupiter.api.Test;

/** The game's wear and its read of a worn plate's modifiers, each reached as its mixin reaches the hook. */
class ArmourWearTest {
    /** A chestplate of the material with the game's 6 armour, worn by a new player. */
    private static ItemStack plate(Holder<ArmorMaterial> material, ServerPlayer wearer) {
        // The item is built on the spot with durability 240 and a single ARMOR modifier of 6 for
        // the chest group, so an untouched plate reads exactly 6.
        ItemStack plate = new ItemStack(new ArmorItem(material, ArmorItem.Type.CHESTPLATE, new Item.Properties().durability(240)
                .attributes(ItemAttributeModifiers.builder().add(Attributes.ARMOR, new AttributeModifier(
                        ResourceLocation.withDefaultNamespace("armor.chestplate"), 6, AttributeModifier.Operation.ADD_VALUE),
                        EquipmentSlotGroup.CHEST).build())));
        // Each plate goes in the chest slot, and a later call replaces the earlier plate there.
        wearer.setItemSlot(EquipmentSlot.CHEST, plate);
        return plate;
    }

    /** ItemStack.hurtAndBreak as ArmourWearMixin runs it. */
    private static void wear(ItemStack stack, ServerPlayer wearer, int amount) {
        // A true result from Armor.vanillaWear skips the vanilla damage entirely.
        if (!Armor.vanillaWear(stack, wearer, amount)) stack.hurtAndBreak(amount, wearer, EquipmentSlot.CHEST);
    }

    /** The armour ItemStack.forEachModifier walks, as ItemModifiersMixin redirects its walk. */
    private static double armour(ItemStack stack) {
        // A one-element array holds the running sum, because a lambda can't assign a local
        // variable.
        double[] sum = {0};
        // Falling back to EMPTY lets a stack without a modifiers component still be walked.
        ForgeItemModifiers.modified(stack, stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY))
                .forEach(EquipmentSlot.CHEST, (a, m) -> { if (a.equals(Attributes.ARMOR)) sum[0] += m.amount(); });
        return sum[0];
    }

    @Test
    void theGamesWearLeavesNetheriteWholeAndWearsAnIronPlatesCells() {
        ServerPlayer p = player(-3100, 0);
        ItemStack netherite = plate(ArmorMaterials.NETHERITE, p);
        wear(netherite, p, 4);
        // The netherite plate takes no damage at all from 4 points of wear.
        assertEquals(0, netherite.getDamageValue());

        ItemStack iron = plate(ArmorMaterials.IRON, p);
        wear(iron, p, 4);
        // The iron plate takes the vanilla 4 points, gains a "VisceralArmor" entry, and its cells
        // average below 1.
        assertTrue(ItemData.has(iron, "VisceralArmor"));
        assertEquals(4, iron.getDamageValue());
        assertTrue(Armor.read(iron, EquipmentSlot.CHEST).average() < 1);
    }

    @Test
    void aHoledPlatesArmourShrinksWithItsWholeness() {
        ServerPlayer p = player(-3100, 4);
        ItemStack plate = plate(ArmorMaterials.IRON, p);
        // An untouched plate gives the full modifier of 6.
        assertEquals(6, armour(plate), 1e-9);

        ArmourCells.State s = Armor.read(plate, EquipmentSlot.CHEST);
        ArmourCells.Cell cell = ArmourCells.cellsOf(EquipmentSlot.CHEST).get(0);
        // The first chest cell is set and holed, and the state is written back, so the next read
        // of the plate sees the change.
        s.set(cell, 40);
        s.addHole(new ArmourCells.Hole(cell, 4, 0.5f, 0.5f, 0.2f));
        Armor.write(plate, s);
        // The walked armour must equal 6 times the state's average, and the average must fall
        // below 1, so the value really drops.
        assertEquals(6 * s.average(), armour(plate), 1e-9);
        assertTrue(s.average() < 1);
    }
}
