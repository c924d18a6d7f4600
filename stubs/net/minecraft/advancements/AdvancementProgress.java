/*
 * Stand-in for the host's net.minecraft.advancements.AdvancementProgress: only the members the mod calls.
 */
package net.minecraft.advancements;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> remaining = new LinkedHashSet<>();

    public AdvancementProgress(AdvancementHolder advancement) { remaining.addAll(advancement.criteria()); }
    /**
     * Needs every criterion; the host needs one per requirement group.
     */
    public boolean isDone() { return remaining.isEmpty(); }
    public Iterable<String> getRemainingCriteria() { return List.copyOf(remaining); }
    public boolean grantProgress(String criterion) { return remaining.remove(criterion); }
}
