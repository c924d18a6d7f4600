/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal.target;

import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;

public class NearestAttackableTargetGoal<T extends LivingEntity> extends Goal {
    private final Mob mob;
    private final Class<T> targetType;
    private final int randomInterval;
    private final boolean mustSee;
    @Nullable private final Predicate<LivingEntity> selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) { this(mob, targetType, 10, mustSee, false, null); }
    /**
     * mustReach is dropped here; Minecraft keeps it and then only targets entities the mob can
     * path to.
     */
    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee, boolean mustReach, @Nullable Predicate<LivingEntity> selector) {
        this.mob = mob; this.targetType = targetType; this.randomInterval = randomInterval; this.mustSee = mustSee; this.selector = selector;
    }
}
