/*
 * Kills living entities in a running level and counts the Remains entities within a block of where
 * each died. With skeleton remains turned on, a zombie must leave one and an iron golem none.
 */
package dev.tomer.visceral.remains;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.Started;
import dev.tomer.visceral.config.VisceralConfig;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class RemainsTest {
    private static int remainsLeftBy(ServerLevel level, EntityType<? extends LivingEntity> type, double x) {
        LivingEntity body = type.create(level);
        body.setPos(x, 0, 40);
        level.addFreshEntity(body);
        // genericKill at 1000 damage is far over either mob's health, so each dies at once.
        body.hurt(level.damageSources().genericKill(), 1000);
        return level.getEntitiesOfClass(Remains.class, new AABB(x - 1, -1, 39, x + 1, 3, 41)).size();
    }

    @Test
    void aBodyWithBonesLeavesRemainsWhereItDiedAndAGolemNone() {
        ServerLevel level = Started.level();
        // Shared config, set back to false in finally so other tests see it off.
        VisceralConfig.COMMON.skeletonRemains.set(true);
        try {
            assertEquals(1, remainsLeftBy(level, EntityType.ZOMBIE, 40));
            assertEquals(0, remainsLeftBy(level, EntityType.IRON_GOLEM, 50));
        } finally {
            VisceralConfig.COMMON.skeletonRemains.set(false);
        }
    }
}
