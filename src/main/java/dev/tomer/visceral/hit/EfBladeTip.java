/*
 * Turns the untyped array from EpicFightBlade.bladeNow into a Blade record, with two base/tip
 * pairs plus the attack object, and forwards the animates check, so callers get typed fields.
 */
package dev.tomer.visceral.hit;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** Shared access to Epic Fight's blade tracking, so callers read the live blade the same way. */
public final class EfBladeTip {
    private EfBladeTip() {}

    /** The held EF blade flattened for callers to read without EF types on their own imports. */
    public record Blade(Vec3 base0, Vec3 tip0, Vec3 base1, Vec3 tip1, Object attack) {}

    @Nullable
    public static Blade now(LivingEntity e) {
        // The array is read by position: indices 0 to 3 are the vectors and index 4 is the attack
        // object. Null means no blade is available right now.
        Object[] b = EpicFightBlade.bladeNow(e);
        if (b == null) return null;
        return new Blade((Vec3) b[0], (Vec3) b[1], (Vec3) b[2], (Vec3) b[3], b[4]);
    }

    public static boolean animates(LivingEntity e) {
        return EpicFightBlade.animates(e);
    }
}
