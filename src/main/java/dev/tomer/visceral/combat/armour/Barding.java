/*
 * Keeps horse-armour integrity as an ArmourCells.State on the item under TAG, and ties the
 * wearer's armour attribute to it. A hit location picks a barding cell through cellOn, where a
 * part's biggest box gets its main cell. General damage goes through wearEvenly, which scales wear
 * to the tier's durability. That method either reports the barding as worn out, leaving the caller
 * to call breakOff, or stores it with write. write stores first and then rescales, so rescale
 * reads the new integrity.
 */
package dev.tomer.visceral.combat.armour;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.platform.AttributeMods;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Stacks;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Horse armour worn in the body slot. Its integrity is kept in cells like other armour, stored on the item, and the
 * wearer's armour attribute is scaled to what is left of it.
 */
public final class Barding {
	private Barding() {}

	/**
	 * This tag is missing on pristine barding, because write removes it then.
	 */
	public static final String TAG = "VisceralBarding";

	/** The slot horse armour is worn in. */
	public static final EquipmentSlot SLOT = EquipmentSlot.BODY;

	/** Whether the wearer has barding on. */
	public static boolean worn(LivingEntity wearer) {
		// of gives EMPTY unless the body slot holds equestrian animal armour, so other body-slot
		// items count as not worn.
		return !of(wearer).isEmpty();
	}

	/** Limbs are only covered below this height. */
	static final double LEG_END = 0.0;
	/** Average integrity below which the barding is worn out. */
	static final double FALLS_APART = 0.2;

	/** Whether the barding covers the body part in the given direction: head and torso fully, limbs only below LEG_END. */
	public static boolean covers(BodyRegion region, double nx, double ny, double nz) {
		// A switch expression with no default must list every BodyRegion, so a new region won't
		// compile until it is placed here.
		return switch (region) {
			case HEAD, TORSO -> true;
			// A limb is covered only on directions pointing down: ny = -1 is covered, while ny = 0
			// is not.
			case LEFT_ARM, RIGHT_ARM, LEFT_LEG, RIGHT_LEG -> ny < LEG_END;
		};
	}
	public static final int ARMOUR_SLOT = 105;

	/** Id of vanilla's body armour modifier on the armour attribute. */
	static final ResourceLocation HORSE_ARMOUR = Ids.vanilla("armor.body");

	/** Whether the stack is horse armour. */
	public static boolean is(net.minecraft.world.item.ItemStack stack) {
		return stack.getItem() instanceof net.minecraft.world.item.AnimalArmorItem a && a.getBodyType() == net.minecraft.world.item.AnimalArmorItem.BodyType.EQUESTRIAN;
	}

	public static net.minecraft.world.item.ItemStack of(LivingEntity wearer) {
		var chest = wearer.getItemBySlot(SLOT);
		return is(chest) ? chest : net.minecraft.world.item.ItemStack.EMPTY;
	}

	/** The item's defense value, or 0 if it is not horse armour. */
	public static int protectionOf(net.minecraft.world.item.ItemStack stack) {
		// The cast is reached only after is() has matched an AnimalArmorItem.
		return is(stack) ? ((net.minecraft.world.item.ArmorItem) stack.getItem()).getDefense() : 0;
	}

	/** The tier for the given protection, with no toughness. */
	public static ArmourCells.Tier tierFor(int protection, boolean fireproof) {
		return ArmourCells.tierFor(protection, 0, fireproof);
	}
	public static ArmourCells.Tier tierOf(net.minecraft.world.item.ItemStack stack) {
		// A stack that isn't barding falls back to LEATHER rather than null.
		return is(stack) ? tierFor(protectionOf(stack), Stacks.fireResistant(stack)) : ArmourCells.Tier.LEATHER;
	}

	/** The cell for a body part; head and torso have a main cell and a secondary one. */
	public static ArmourCells.Cell cellFor(BodyRegion region, boolean main) {
		return switch (region) {
			case HEAD -> main ? ArmourCells.Cell.BARDING_HEAD : ArmourCells.Cell.BARDING_MUZZLE;
			case TORSO -> main ? ArmourCells.Cell.BARDING_BODY : ArmourCells.Cell.BARDING_NECK;
			case LEFT_ARM -> ArmourCells.Cell.BARDING_LEFT_FRONT;
			case RIGHT_ARM -> ArmourCells.Cell.BARDING_RIGHT_FRONT;
			case LEFT_LEG -> ArmourCells.Cell.BARDING_LEFT_HIND;
			case RIGHT_LEG -> ArmourCells.Cell.BARDING_RIGHT_HIND;
		};
	}

	/** Whether a box of the given volume is the biggest of its part, allowing for rounding. */
	public static boolean main(double volume, double biggest) {
		// With biggest = 8, a volume of 7.992 still counts as main, so boxes of equal size are all
		// main.
		return volume >= biggest * 0.999;
	}

	/**
	 * Volumes are compared as products of half-extents, one eighth of the true volume, on both
	 * sides. If no box of the wearer shares the region, biggest stays 0 and the spot counts as
	 * main.
	 */
	public static ArmourCells.Cell cellOn(LivingEntity wearer, ArmourHits.Located spot) {
		double biggest = 0;
		for (var b : ArmourHits.boxesOf(wearer)) {
			if (b.region() == spot.region()) biggest = Math.max(biggest, b.half().x * b.half().y * b.half().z);
		}
		return cellFor(spot.region(), main(spot.half().x * spot.half().y * spot.half().z, biggest));
	}

	/** The stored state, or a fresh one if none is stored. */
	public static ArmourCells.State read(net.minecraft.world.item.ItemStack stack) {
		var data = ItemData.read(stack);
		return ArmourCells.State.load(null, data != null && data.contains(TAG) ? data.getCompound(TAG) : null);
	}

	/** The stored state, or null if none is stored. */
	@Nullable
	public static ArmourCells.State stored(net.minecraft.world.item.ItemStack stack) {
		var data = ItemData.read(stack);
		// Unlike read, this lets callers tell barding with no stored wear from barding with some.
		return data != null && data.contains(TAG) ? ArmourCells.State.load(null, data.getCompound(TAG)) : null;
	}

	/** Stores the state on the item, dropping it when pristine, and rescales the wearer's armour. */
	public static void write(@Nullable LivingEntity wearer, net.minecraft.world.item.ItemStack stack, ArmourCells.State s) {
		// Pristine barding carries no tag, so an untouched item keeps no extra data.
		if (s.pristine()) ItemData.remove(stack, TAG); else ItemData.update(stack, t -> t.put(TAG, s.save()));
		if (wearer != null) rescale(wearer);
	}

	public static boolean wornOut(ArmourCells.State s) {
		// The barding is worn out once the body cell reaches 0 or the average drops below 0.2,
		// whichever comes first.
		return s.get(ArmourCells.Cell.BARDING_BODY) <= 0 || s.average() < FALLS_APART;
	}

	/** Gold barding wears twice as fast. */
	public static double wearScale(net.minecraft.world.item.ItemStack stack) {
		var id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem());
		// The test is the registry path: golden_horse_armor contains "gold" and gets 2.
		return id != null && id.getPath().contains("gold") ? 2 : 1;
	}

	/** Durability of barding of the given tier. */
	static int durability(ArmourCells.Tier tier) {
		return switch (tier) {
			case LEATHER -> 80;
			case IRON -> 240;
			case DIAMOND, NETHERITE -> 528;
		};
	}

	/** Wears all cells evenly for the given damage. Returns true when the barding is worn out; otherwise the wear is stored. */
	public static boolean wearEvenly(LivingEntity wearer, net.minecraft.world.item.ItemStack stack, float amount) {
		var tier = tierOf(stack);
		// Unbreakable tiers neither wear nor wear out.
		if (tier.unbreakable()) return false;
		var s = read(stack);
		// Damage goes into points of 4, with at least 1: 10 gives 2, and 3 still gives 1.
		int points = Math.max(1, (int) (amount / 4));
		// Spread the wear over every cell, scaled to the tier's durability.
		s.wearEvenly(points * 100.0 * s.integrity.length / durability(tier) * wearScale(stack));
		// Worn-out barding isn't stored; breaking it is left to the caller.
		if (wornOut(s)) return true;
		write(wearer, stack, s);
		return false;
	}

	/** The item's protection scaled by its remaining integrity. */
	public static double protection(net.minecraft.world.item.ItemStack stack) {
		// A defense of 5 at average integrity 0.5 gives 2.5.
		return is(stack) ? protectionOf(stack) * read(stack).average() : 0;
	}

	/** Replaces the horse armour modifier with one matching the barding's remaining protection, on the server. */
	public static void rescale(LivingEntity wearer) {
		if (wearer.level().isClientSide()) return;
		var a = wearer.getAttribute(Attributes.ARMOR);
		var m = a == null ? null : a.getModifier(HORSE_ARMOUR);
		var stack = of(wearer);
		// Only an existing vanilla modifier is replaced; if none is applied, none is added.
		if (m == null || stack.isEmpty()) return;
		double left = protection(stack);
		// The tolerance avoids churning the modifier on every write. The old modifier is removed
		// first because a modifier id can't be added twice, and the new one is transient, so it
		// isn't saved.
		if (Math.abs(AttributeMods.amount(m) - left) > 1.0E-6) { a.removeModifier(HORSE_ARMOUR); a.addTransientModifier(new AttributeModifier(HORSE_ARMOUR, left, AttributeMods.ADDITION)); }
	}

	/** Breaks the barding: plays the break, empties the slot and removes its armour modifier. */
	public static void breakOff(LivingEntity wearer) {
		// The break is played while the slot still holds the item, because of(wearer) has to read
		// it.
		wearer.onEquippedItemBroken(of(wearer).getItem(), SLOT);
		if (worn(wearer)) wearer.setItemSlot(SLOT, net.minecraft.world.item.ItemStack.EMPTY);
		var a = wearer.getAttribute(Attributes.ARMOR);
		if (a != null) a.removeModifier(HORSE_ARMOUR);
	}
}
