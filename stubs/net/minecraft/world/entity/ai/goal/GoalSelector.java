/*
 * Stand-in for the host's net.minecraft.world.entity.ai.goal.GoalSelector: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class GoalSelector {
    private final List<Map.Entry<Integer, Goal>> goals = new ArrayList<>();

    public void addGoal(int priority, Goal goal) { goals.add(Map.entry(priority, goal)); }
    public void removeAllGoals(Predicate<Goal> filter) { goals.removeIf(e -> filter.test(e.getValue())); }
}
