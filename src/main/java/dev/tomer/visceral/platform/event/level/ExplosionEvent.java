/*
 * Level events for an explosion. The base class holds the level and the explosion, and Detonate
 * adds the lists of affected entities and block positions that handlers can read through its
 * getters.
 */
package dev.tomer.visceral.platform.event.level;

import dev.tomer.visceral.platform.event.Event;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;

public class ExplosionEvent extends Event
{
    private final Level level;
    private final Explosion explosion;

    public ExplosionEvent(Level level, Explosion explosion)
    {
        this.level = level;
        this.explosion = explosion;
    }

    public Level getLevel()
    {
        return level;
    }

    public Explosion getExplosion()
    {
        return explosion;
    }

    public static class Detonate extends ExplosionEvent
    {
        /**
         * Both lists are stored by reference, so the getters return the very lists given to the
         * constructor, and any changes a handler makes are seen by whoever passed them in.
         */
        private final List<Entity> entityList;
        private final List<BlockPos> blocks;

        public Detonate(Level level, Explosion explosion, List<Entity> entityList, List<BlockPos> blocks)
        {
            super(level, explosion);
            this.entityList = entityList;
            this.blocks = blocks;
        }

        public Detonate(Level level, Explosion explosion, List<Entity> entityList)
        {
            // When no block list is given, it defaults to the list returned by
            // explosion.getToBlow(), so edits through getAffectedBlocks act on that returned list.
            this(level, explosion, entityList, explosion.getToBlow());
        }

        public List<BlockPos> getAffectedBlocks()
        {
            return blocks;
        }

        public List<Entity> getAffectedEntities()
        {
            return entityList;
        }
    }
}
