/*
 * Checks that a mob type registered by another mod is classified by its Java class once one of its
 * mobs joins a level. Before any mob of the type exists, AutoDetect.creature reports "flesh" for
 * it. After a SwampWisp is added to the server level, the same type reports "spirit".
 */
package dev.tomer.visceral.adapt;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.Started;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

class AutoDetectTest {
    /** Another mod's mob: its type's id tells nothing of what it is, its class does. */
    static class SwampWisp extends PathfinderMob {
        SwampWisp(EntityType<SwampWisp> type, Level level) { super(type, level); }
    }

    @Test
    void aModdedMobSeenJoiningIsClassifiedByItsClassWords() {
        // The id "othermod:marsh_thing" says nothing about the mob, so this first lookup can go
        // only by the type and gives "flesh".
        EntityType<SwampWisp> type = Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.fromNamespaceAndPath("othermod", "marsh_thing"),
                EntityType.Builder.of(SwampWisp::new, MobCategory.MONSTER).build("marsh_thing"));
        assertEquals("flesh", AutoDetect.creature(type).material());

        ServerLevel level = Started.level();
        SwampWisp wisp = type.create(level);
        wisp.setPos(3850, 0, 0);
        // Adding the mob to the level is the only change between the two lookups on the same type,
        // and it turns the answer into "spirit".
        level.addFreshEntity(wisp);
        assertEquals("spirit", AutoDetect.creature(type).material());
    }
}
