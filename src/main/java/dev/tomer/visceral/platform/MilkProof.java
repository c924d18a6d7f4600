/*
 * Decides which active effects survive a milk-style clear, combining per-instance marks kept in a
 * shared weak set with a per-type answer from effects that implement Proof. clearAllBut applies
 * that test to an entity's effects and removes the rest.
 */
package dev.tomer.visceral.platform;

import com.google.common.collect.MapMaker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/**
 * Tells which effects a bucket of milk cannot clear: instances marked here, and effects whose
 * type implements {@link Proof} and says so.
 */
public final class MilkProof {

    private MilkProof() {}

    /**
     * Instances marked milk-proof, held weakly so a mark does not keep its instance alive, and by
     * identity, since an instance's equality and hash change as its duration ticks down.
     */
    private static final Set<MobEffectInstance> PROOF =
            Collections.synchronizedSet(Collections.newSetFromMap(new MapMaker().weakKeys().makeMap()));

    /** Implemented by effects that decide for themselves whether milk clears them. */
    public interface Proof {
        /**
         * The default is milk-proof, so implementing Proof without overriding this already
         * protects the effect.
         */
        default boolean milkProof() {
            return true;
        }
    }

    public static void mark(MobEffectInstance instance) {
        PROOF.add(instance);
    }

    public static boolean isProof(MobEffectInstance instance) {
        Object kind = instance.getEffect().value();
        // Either a mark on this instance or the type's own answer is enough; the type is only
        // asked when the instance is not marked.
        return PROOF.contains(instance) || kind instanceof Proof p && p.milkProof();
    }

    /** Whether milk may clear this instance. */
    public static boolean curedByMilk(MobEffectInstance instance) {
        return !isProof(instance);
    }

    /**
     * Clears every effect that is not milk-proof; true if any was removed. Walks a copy, since
     * removing changes the entity's effect collection.
     */
    public static boolean clearAllBut(LivingEntity entity) {
        boolean any = false;
        for (MobEffectInstance e : new ArrayList<>(entity.getActiveEffects())) {
            if (!isProof(e)) {
                // Removes by effect type and ORs each result, so one successful removal makes the
                // whole call return true.
                any |= entity.removeEffect(e.getEffect());
            }
        }
        return any;
    }
}
