/*
 * Declares the sleep module's registry entries and connects them to the game: one effect, two
 * projectile entity types backed by the single SleepDart class, and four items. The static
 * RegistryObject fields are handles whose suppliers run when the platform's DeferredRegister
 * processes them, and register() starts that for all three registers. register() also lists the
 * dart and arrow in the combat creative tab and hands the Drowsy class to the event system.
 * SleepDart relies on DART_ENTITY and the two ammo items to tell its kinds apart and to choose its
 * pickup stack.
 */
package dev.tomer.visceral.sleep;

import dev.tomer.visceral.platform.event.BuildCreativeModeTabContentsEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.registry.DeferredRegister;
import dev.tomer.visceral.platform.registry.Registering;
import dev.tomer.visceral.platform.registry.RegistryObject;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Sleep content: the drowsy effect, the sleeping dart and sleeping arrow, the sleep tincture and the blowgun.
 */
public final class SleepRegistry {
    /**
     * All three registers use the "visceral" namespace, so entries are named visceral:<name>.
     */
    private static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "visceral");
    private static final DeferredRegister<EntityType<?>> ENTITIES = DeferredRegister.create(Registries.ENTITY_TYPE, "visceral");
    private static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "visceral");

    public static final RegistryObject<MobEffect> DROWSY =
            EFFECTS.register("drowsy", DrowsyEffect::new);

    /**
     * Both entity types construct SleepDart through its (type, level) constructor. The type passed
     * in is what makes isDart true for this one only. The dart hitbox is 0.4 blocks wide, against
     * 0.5 for the arrow.
     */
    public static final RegistryObject<EntityType<SleepDart>> DART_ENTITY = ENTITIES.register("sleeping_dart",
            () -> EntityType.Builder.<SleepDart>of(SleepDart::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F).clientTrackingRange(4).updateInterval(20)
                    .build(Registering.entityId("sleeping_dart")));
    public static final RegistryObject<EntityType<SleepDart>> ARROW_ENTITY = ENTITIES.register("sleeping_arrow",
            () -> EntityType.Builder.<SleepDart>of(SleepDart::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(4).updateInterval(20)
                    .build(Registering.entityId("sleeping_arrow")));

    /**
     * The tincture is a plain item whose only behaviour is a gray, translated description line
     * added to its tooltip.
     */
    public static final RegistryObject<Item> SLEEP_TINCTURE = ITEMS.register("sleep_tincture",
            () -> new Item(new Item.Properties()) {
                @Override
                public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                            List<Component> tooltip, TooltipFlag flag) {
                    tooltip.add(Component.translatable("item.visceral.sleep_tincture.desc")
                            .withStyle(ChatFormatting.GRAY));
                }
            });
    /**
     * The boolean given to SleepAmmoItem is true for the dart and false for the arrow.
     */
    public static final RegistryObject<Item> SLEEPING_DART =
            ITEMS.register("sleeping_dart", () -> new SleepAmmoItem(new Item.Properties(), true));
    public static final RegistryObject<Item> SLEEPING_ARROW =
            ITEMS.register("sleeping_arrow", () -> new SleepAmmoItem(new Item.Properties(), false));
    /**
     * The blowgun is a damageable item with 160 durability points.
     */
    public static final RegistryObject<Item> BLOWGUN = ITEMS.register("blowgun",
            () -> new BlowgunItem(new Item.Properties().durability(160)));

    private SleepRegistry() {}

    /**
     * Starts processing of the item, entity and effect registers that back every RegistryObject
     * handle used elsewhere, such as those read in SleepDart.
     */
    public static void register() {
        ITEMS.register();
        ENTITIES.register();
        EFFECTS.register();

        // The dart and arrow are listed in the combat tab.
        VisceralEvents.addListener(BuildCreativeModeTabContentsEvent.class, event -> {
            // Only the dart and arrow are added, and only to the combat tab. The tincture and
            // blowgun are not placed in any tab here.
            if (event.getTabKey() == CreativeModeTabs.COMBAT) {
                event.accept(SLEEPING_DART);
                event.accept(SLEEPING_ARROW);
            }
        });

        VisceralEvents.register(Drowsy.class);
    }
}
