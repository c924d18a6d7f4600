/*
 * Stand-in for the host's net.minecraft.world.entity.ai.navigation.PathNavigation: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private boolean moving;

    public PathNavigation(Mob mob, Level level) { this.mob = mob; this.level = level; }
    public boolean isDone() { return !moving; }
    public void stop() { moving = false; }
}
