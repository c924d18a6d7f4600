/*
 * Registers the mod's items and its creative tab in deferred registers, which register() must
 * submit before any RegistryObject can be resolved. Filled syringes and vials are built in static
 * blocks from the Liquid enum, so the maps they fill have to be declared before those blocks. The
 * tab's contents are decided each time it is built, depending on the syringe switch, retirement
 * and Butchery.on(), while the candies and the pumpkin are added to vanilla tabs through a
 * listener.
 */
package dev.tomer.visceral.item;

import dev.tomer.visceral.block.VisceralBlocks;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.SyringeSwitch;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.BuildCreativeModeTabContentsEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.registry.DeferredRegister;
import dev.tomer.visceral.platform.registry.RegistryObject;
import dev.tomer.visceral.sleep.SleepRegistry;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;

/**
 * The mod's items and its creative tab. {@link #SYRINGE} is the empty syringe; {@link #FILLED} holds one
 * filled syringe per offered {@link Liquid}, and {@link #VIALS} one splash vial per liquid that has one.
 */
public final class VisceralItems {

	private VisceralItems() {}

	/**
	 * Both registers use the "visceral" namespace, so ids become "visceral:<name>".
	 */
	private static final DeferredRegister<Item> ITEMS =
			DeferredRegister.create(Registries.ITEM, "visceral");
	private static final DeferredRegister<CreativeModeTab> TABS =
			DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "visceral");

	/**
	 * A null liquid makes this the empty syringe that used() and emptied() give back.
	 */
	public static final RegistryObject<Item> SYRINGE =
			ITEMS.register("syringe", () -> new SyringeItem(null, new Item.Properties().stacksTo(16)));

	public static final Map<Liquid, RegistryObject<Item>> FILLED = new EnumMap<>(Liquid.class);

	static {
		// Only offered liquids get a filled syringe, so FILLED.get can return null for the others.
		for (Liquid l : Liquid.offered()) {
			// The id suffix matches the "item.visceral.syringe_<id>" translation keys used in the
			// tooltips.
			FILLED.put(l, ITEMS.register("syringe_" + l.id,
					() -> new SyringeItem(l, new Item.Properties().stacksTo(16))));
		}
	}

	public static final Map<Liquid, RegistryObject<Item>> VIALS = new EnumMap<>(Liquid.class);
	static {
		// Covers every liquid, including ones that are not offered, but only those that report
		// hasVial.
		for (Liquid l : Liquid.values()) if (l.hasVial()) {
			VIALS.put(l, ITEMS.register("splash_vial_" + l.id,
					() -> new VialItem(l, new Item.Properties().stacksTo(16))));
		}
	}

	public static final RegistryObject<Item> BANDAGE =
			ITEMS.register("bandage", () -> new BandageItem(new Item.Properties().stacksTo(16)));

	public static final RegistryObject<Item> MOP =
			ITEMS.register("mop", () -> new MopItem(new Item.Properties().durability(96)));

	public static final RegistryObject<Item> SHOCKWAVE =
			ITEMS.register("shockwave_gauntlet", () -> new ShockwaveItem(new Item.Properties().stacksTo(1)));

	public static final RegistryObject<Item> BLOOD_GUN =
			ITEMS.register("blood_gun", () -> new BloodGunItem(new Item.Properties().stacksTo(1)));

	public static final RegistryObject<Item> BUTCHER_KNIFE = ITEMS.register("butcher_knife",
			() -> new SwordItem(Tiers.IRON,
					new Item.Properties().attributes(SwordItem.createAttributes(Tiers.IRON, 1, -1.8F))));

	public static final RegistryObject<Item> CLEAVER = ITEMS.register("cleaver",
			() -> new AxeItem(Tiers.IRON,
					new Item.Properties().attributes(AxeItem.createAttributes(Tiers.IRON, 4.0F, -2.7F))));

	public static final RegistryObject<Item> SAND_HAMMER =
			ITEMS.register("sand_hammer", () -> new SandHammerItem(new Item.Properties()));

	public static final RegistryObject<Item> SAND_SPEAR =
			ITEMS.register("sand_spear", () -> new SandSpearItem(new Item.Properties()));

	public static final RegistryObject<Item> SAND_WHIP =
			ITEMS.register("sand_whip", () -> new SandWhipItem(new Item.Properties()));

	/** Shared by the three candies: a small, fast snack with a short speed boost. */
	private static final FoodProperties CANDY =
			new FoodProperties.Builder()
					.nutrition(2).saturationModifier(0.1F).fast()
					.effect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 0), 1.0F)
					.build();

	public static final RegistryObject<Item> CANDY_CORN =
			ITEMS.register("candy_corn", () -> new Item(new Item.Properties().food(CANDY)));

	public static final RegistryObject<Item> WRAPPED_SWEET =
			ITEMS.register("wrapped_sweet", () -> new Item(new Item.Properties().food(CANDY)));

	public static final RegistryObject<Item> LOLLIPOP =
			ITEMS.register("lollipop", () -> new Item(new Item.Properties().food(CANDY)));

	public static final RegistryObject<Item> HAND_CARVED_PUMPKIN =
			ITEMS.register("hand_carved_pumpkin", () -> new CarvedPumpkinItem(VisceralBlocks.HAND_CARVED_PUMPKIN.get(), new Item.Properties()));

	/**
	 * The icon assumes LIFE has a filled syringe and resolves it only when the tab draws its icon.
	 */
	public static final RegistryObject<CreativeModeTab> TAB = TABS.register("main", () ->
			Platform.services().creativeTab()
					.title(Component.translatable("itemGroup.visceral"))
					.icon(() -> new ItemStack(FILLED.get(Liquid.LIFE).get()))
					.displayItems((params, out) -> {
						// Syringes and vials are listed only while the switch is on, and never retired ones.
						if (SyringeSwitch.on()) {
							out.accept(SYRINGE.get());
							// Listed in the order Liquid.offered() returns, with retired liquids
							// left out.
							for (Liquid l : Liquid.offered()) if (!l.retired()) out.accept(FILLED.get(l).get());
							for (Map.Entry<Liquid, RegistryObject<Item>> vial : VIALS.entrySet()) {
								// Vials follow the enum's order, since EnumMap iterates by
								// ordinal.
								if (!vial.getKey().retired()) out.accept(vial.getValue().get());
							}
						}
						out.accept(BANDAGE.get());
						out.accept(MOP.get());
						out.accept(SleepRegistry.BLOWGUN.get());
						out.accept(SleepRegistry.SLEEP_TINCTURE.get());
						out.accept(SHOCKWAVE.get());
						out.accept(BLOOD_GUN.get());
						// The knife and cleaver are listed only while Butchery.on() is true,
						// though they are always registered.
						if (Butchery.on()) {
							out.accept(BUTCHER_KNIFE.get());
							out.accept(CLEAVER.get());
						}
					})
					.build());

	/**
	 * Must be called once during mod setup, so that the deferred entries, the tab and the
	 * vanilla-tab listener are all put in place.
	 */
	public static void register() {
		ITEMS.register();
		TABS.register();

		// The candies and the pumpkin go into the vanilla tabs rather than the mod's own.
		VisceralEvents.addListener(BuildCreativeModeTabContentsEvent.class, e -> {
			// Tab keys are compared by reference against the vanilla constants.
			if (e.getTabKey() == CreativeModeTabs.FOOD_AND_DRINKS) {
				e.accept(CANDY_CORN);
				e.accept(WRAPPED_SWEET);
				e.accept(LOLLIPOP);
			}
			if (e.getTabKey() == CreativeModeTabs.NATURAL_BLOCKS) e.accept(HAND_CARVED_PUMPKIN);
		});
	}
}
