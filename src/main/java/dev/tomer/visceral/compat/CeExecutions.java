/*
 * Decides when Visceral must leave a body to a Combat Evolution execution. executed() checks
 * membership in the handler's static EXECUTION_TARGETS map, which map() reads reflectively once
 * and caches, with a test set checked first. spared() builds on that: for an executed target it
 * spares damage tagged as an execution blow but not as the finishing one, unless the source
 * bypasses invulnerability. A test map can stand in for the tag reads.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.ModList;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

/**
 * Combat Evolution's executions: its {@code ExecutionHandler} keeps the bodies being executed,
 * and Visceral reads that map reflectively and leaves those bodies alone. If the map cannot be
 * read, nothing is yielded and nothing else breaks.
 */
public final class CeExecutions {

    /**
     * Named by string so this class loads and runs without Combat Evolution present.
     */
    private static final String HANDLER = "net.shelmarow.combat_evolution.execution.ExecutionHandler";

    /**
     * The execution handler's target map, when it could be read.
     */
    @Nullable private static volatile Map<?, ?> targets;
    /**
     * Set before the lookup runs, so map() tries only once; if that try fails, targets stays null
     * for good.
     */
    private static volatile boolean looked;
    /**
     * Bodies that count as executed, for tests.
     */
    @Nullable private static volatile Set<Entity> forTests;

    private CeExecutions() {}

    /**
     * Marks the given bodies as executed, or clears the override with {@code null}.
     */
    public static void executingForTests(@Nullable Set<Entity> executed) {
        forTests = executed;
    }
    /**
     * Combat Evolution's damage-type tags, read by identifier.
     */
    private static final TagKey<DamageType> EXECUTION = TagKey.create(Registries.DAMAGE_TYPE,
            Ids.of("combat_evolution", "execution"));
    /**
     * A blow carrying this tag is never spared, even during an execution.
     */
    private static final TagKey<DamageType> FINISHED = TagKey.create(Registries.DAMAGE_TYPE,
            Ids.of("combat_evolution", "execution_finished"));
    /**
     * A stored true makes spared() return false, and a stored false makes it return true.
     */
    @Nullable private static volatile Map<DamageSource, Boolean> blowsForTests;

    /** Stands {@code blows} in for the damage-type tag read, for tests. */
    public static void blowsForTests(@Nullable Map<DamageSource, Boolean> blows) {
        blowsForTests = blows;
    }

    /**
     * Whether {@code source} spares the executed {@code target}: an execution blow that is not
     * the finishing one, unless the source bypasses invulnerability.
     */
    public static boolean spared(@Nullable Entity target, DamageSource source) {
        // Targets that are not being executed, and sources that bypass invulnerability, are never
        // spared.
        if (!executed(target) || source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        Map<DamageSource, Boolean> test = blowsForTests;
        // The test map only overrides the sources it holds as keys; all others fall through to the
        // real tags.
        if (test != null && test.containsKey(source)) {
            return !test.get(source);
        }
        // a read that fails ends in the safe answer: spare nothing
        try {
            // An execution-tagged blow is spared, but one also tagged as finished is not, so the
            // finishing blow lands.
            return source.is(EXECUTION) && !source.is(FINISHED);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether {@code e} is a body being executed.
     */
    public static boolean executed(@Nullable Entity e) {
        if (e == null) return false;
        Set<Entity> test = forTests;
        // The test set can only add executed bodies; it never hides one the real map holds.
        if (test != null && test.contains(e)) return true;
        Map<?, ?> map = map();
        // An unreadable or empty map answers false without a lookup.
        if (map == null || map.isEmpty()) return false;
        // only membership is read; the lookup may throw, which counts as not executed
        try { return map.containsKey(e); } catch (RuntimeException ex) { return false; }
    }

    /**
     * Looks up the execution handler's target map reflectively, once.
     */
    @Nullable
    private static Map<?, ?> map() {
        // After the first call this returns whatever was cached, which may be null.
        if (looked) return targets;
        looked = true;
        if (!ModList.get().isLoaded("combat_evolution")) return null;
        try {
            Field f = Class.forName(HANDLER).getDeclaredField("EXECUTION_TARGETS");
            // The field is read through getDeclaredField, so setAccessible is needed in case it is
            // not public.
            f.setAccessible(true);
            // A null or non-Map value leaves targets null, without a log.
            if (f.get(null) instanceof Map<?, ?> m) {
                targets = m;
                Visceral.LOGGER.info("Visceral: Combat Evolution executions found; bodies being executed are left to them");
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // The failure goes through LogOnce; targets stays null, so executed() answers false
            // from then on.
            LogOnce.warn("Combat Evolution's executions (mobs being executed may be floored mid-execution)", ex);
        }
        return targets;
    }
}
