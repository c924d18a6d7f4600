/*
 * Declares the mod's entity types and one spawn egg as deferred registrations in the "visceral"
 * namespace, and hooks them into the game when register() is called. Each RegistryObject holds
 * only a supplier, so the builders below run later, when the register submits them. register()
 * first submits both registers and then adds two listeners. One listener gives attribute sets to
 * the three types that need them, and the other puts the egg in the spawn-egg creative tab. The
 * listeners call get() inside their callbacks, so the registered types are read only when those
 * events fire, not when this class loads.
 */
package dev.tomer.visceral.dummy;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.SandSpear;
import dev.tomer.visceral.item.ThrownVial;
import dev.tomer.visceral.loot.LootBag;
import dev.tomer.visceral.platform.Platform;
import dev.tomer.visceral.platform.event.BuildCreativeModeTabContentsEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.EntityAttributeCreationEvent;
import dev.tomer.visceral.platform.registry.DeferredRegister;
import dev.tomer.visceral.platform.registry.Registering;
import dev.tomer.visceral.platform.registry.RegistryObject;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.tether.BodyTether;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;

/** Entity types and the test dummy spawn egg. */
public final class VisceralEntities {

    /**
     * Entity types and items go through separate registers because they target different
     * registries. Neither register does anything until register() below calls it.
     */
    private static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "visceral");
    private static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(Registries.ITEM, "visceral");

    /**
     * The dummy is 0.6 wide by 1.95 tall, the same box as REANIMATED_PLAYER. Although it is in the
     * MISC category, it still gets an attribute set in register().
     */
    public static final RegistryObject<EntityType<TestDummy>> TEST_DUMMY = ENTITIES.register("test_dummy",
            () -> EntityType.Builder.of(TestDummy::new, MobCategory.MISC).sized(0.6F, 1.95F)
                    .clientTrackingRange(10).build(Registering.entityId("test_dummy")));

    /**
     * The egg is given the TEST_DUMMY RegistryObject rather than a built type, so it can be
     * created before the entity type resolves. Its description line is a gray translatable text.
     */
    public static final RegistryObject<Item> TEST_DUMMY_EGG = ITEMS.register("test_dummy_spawn_egg",
            () -> Platform.services()
                    .spawnEgg(TEST_DUMMY, 0xC9B38C, 0x8E2F2F,
                            new Item.Properties(),
                            Component.translatable("item.visceral.test_dummy_spawn_egg.desc")
                                    .withStyle(ChatFormatting.GRAY)));

    /**
     * This type and the next are flat and fire-immune, and they send position updates only every
     * 20 ticks.
     */
    public static final RegistryObject<EntityType<LootBag>> LOOT_BAG = ENTITIES.register("loot_bag",
            () -> EntityType.Builder.of(LootBag::new, MobCategory.MISC).sized(0.7F, 0.4F)
                    .clientTrackingRange(8).updateInterval(20).fireImmune()
                    .build(Registering.entityId("loot_bag")));

    public static final RegistryObject<EntityType<Remains>> REMAINS = ENTITIES.register("remains",
            () -> EntityType.Builder.of(Remains::new, MobCategory.MISC).sized(1.2F, 0.4F)
                    .clientTrackingRange(8).updateInterval(20).fireImmune()
                    .build(Registering.entityId("remains")));

    /**
     * This type sends updates every 5 ticks, more often than the bags and remains.
     */
    public static final RegistryObject<EntityType<BodyTether>> BODY_TETHER = ENTITIES.register("body_tether",
            () -> EntityType.Builder.of(BodyTether::new, MobCategory.MISC).sized(0.3F, 0.3F)
                    .clientTrackingRange(8).updateInterval(5).fireImmune()
                    .build(Registering.entityId("body_tether")));

    /**
     * noSave keeps spears out of saved chunk data. updateInterval 1 sends their position every
     * tick.
     */
    public static final RegistryObject<EntityType<SandSpear>> SAND_SPEAR = ENTITIES.register("sand_spear",
            () -> EntityType.Builder.<SandSpear>of(SandSpear::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F).clientTrackingRange(6).updateInterval(1).noSave()
                    .build(Visceral.id("sand_spear").toString()));

    public static final RegistryObject<EntityType<ThrownVial>> THROWN_VIAL = ENTITIES.register("thrown_vial",
            () -> EntityType.Builder.<ThrownVial>of(ThrownVial::new, MobCategory.MISC)
                    .sized(0.25F, 0.25F).clientTrackingRange(4).updateInterval(10)
                    .build(Registering.entityId("thrown_vial")));

    /**
     * This is one of the two MONSTER-category types. Both get attributes in register().
     */
    public static final RegistryObject<EntityType<CrawlingHand>> CRAWLING_HAND = ENTITIES.register("crawling_hand",
            () -> EntityType.Builder.of(CrawlingHand::new, MobCategory.MONSTER).sized(0.35F, 0.2F)
                    .clientTrackingRange(8).build(Registering.entityId("crawling_hand")));

    /**
     * This type has no attribute builder of its own. It reuses vanilla Zombie attributes below.
     */
    public static final RegistryObject<EntityType<ReanimatedPlayer>> REANIMATED_PLAYER = ENTITIES.register("reanimated_player",
            () -> EntityType.Builder.of(ReanimatedPlayer::new, MobCategory.MONSTER).sized(0.6F, 1.95F)
                    .clientTrackingRange(8).build(Visceral.id("reanimated_player").toString()));

    private VisceralEntities() {
    }

    /**
     * Call this once during setup. It submits the registers and adds the attribute and
     * creative-tab listeners.
     */
    public static void register() {
        ENTITIES.register();
        ITEMS.register();
        // Only these three types get an attribute entry here; every other type registered above
        // gets none.
        VisceralEvents.addListener(EntityAttributeCreationEvent.class, e -> {
            e.put(TEST_DUMMY.get(), TestDummy.attributes().build());
            e.put(CRAWLING_HAND.get(), CrawlingHand.attributes().build());
            e.put(REANIMATED_PLAYER.get(),
                    Zombie.createAttributes().build());
        });
        VisceralEvents.addListener(BuildCreativeModeTabContentsEvent.class, e -> {
            // The tab key is compared by reference, so the egg is added to the spawn-egg tab and
            // to no other tab.
            if (e.getTabKey() == CreativeModeTabs.SPAWN_EGGS) {
                e.accept(TEST_DUMMY_EGG);
            }
        });
    }
}
