/*
 * Checks that an OSTEO dose acts on the 40th tick. After 39 ticks the zombie is still in the level
 * and the spider is alive. On the 40th tick the zombie is removed and exactly one AbstractSkeleton
 * appears within 5 blocks of where it stood, while the spider, which has no skeleton form, dies.
 * The spider stands 10 blocks away, outside the search box, so only the zombie's skeleton is
 * counted.
 */
package dev.tomer.visceral.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.tomer.visceral.Started;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class OsteoSerumTest {
    private static void ticks(ServerLevel level, int n) {
        for (int i = 0; i < n; i++) level.getServer().tickServer(() -> true);
    }

    @Test
    void osteomorphosisTurnsAZombieToASkeletonAndKillsWhatHasNoSkeletonForm() {
        ServerLevel level = Started.level();
        Zombie zombie = EntityType.ZOMBIE.create(level);
        zombie.setPos(2800, 0, 0);
        level.addFreshEntity(zombie);
        Spider spider = EntityType.SPIDER.create(level);
        spider.setPos(2810, 0, 0);
        level.addFreshEntity(spider);

        assertTrue(Chemistry.inject(zombie, Liquid.OSTEO, null));
        assertTrue(Chemistry.inject(spider, Liquid.OSTEO, null));
        ticks(level, 39);
        assertFalse(zombie.isRemoved());
        assertTrue(spider.isAlive());
        ticks(level, 1);
        List<AbstractSkeleton> made = level.getEntitiesOfClass(AbstractSkeleton.class, new AABB(2795, -5, -5, 2805, 5, 5));
        assertEquals(1, made.size());
        assertTrue(zombie.isRemoved());
        assertFalse(spider.isAlive());
    }
}
