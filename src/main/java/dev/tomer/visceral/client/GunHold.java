/*
 * Detects whether a living entity's main-hand item is a TACZ gun and, if so, which HumanoidModel
 * arms the gun claims. gunHeld checks a cached mod-loaded flag and then a per-item-class verdict
 * built by matching the names of the class, its superclasses and its interfaces. Arm choice uses
 * bit masks, 0x10 for left and 0x20 for right: hangBits takes the hanging arms from the wounded
 * stance, onGunBits is their complement within both arms, and parts turns bits into an identity
 * set of model parts that holds() tests.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.hit.Wounded;
import dev.tomer.visceral.platform.ModList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Firearm-hold detection for TACZ by class-name match, cached per held item class; maps held guns to the model arms they claim. */
public final class GunHold {

    private static final Map<Class<?>, Boolean> GUN = new ConcurrentHashMap<>();
    //  Cached result of the TACZ loaded check.
    private static @Nullable Boolean tacz;

    private GunHold() {}

    //  Left arm (0x10) and right arm (0x20) bits.
    private static final int BOTH = 48;

    /** The arms a gun holds up, whatever the stance. */
    public static Set<Object> heldArms(LivingEntity entity, PoseModel info) {
        // Both arm bits are used here, so the stance is ignored.
        return gunHeld(entity) ? parts(info, BOTH) : Set.of();
    }

    /** The arms that hang with the wounded stance while a gun is held. */
    public static Set<Object> hangingArms(LivingEntity entity, PoseModel info) {
        return gunHeld(entity) ? parts(info, hangBits(Wounded.clientStance(entity), gunInRight(entity))) : Set.of();
    }

    /** The arms that stay on the gun: those not hanging, and none while getting up. */
    public static Set<Object> onGunArms(LivingEntity entity, PoseModel info, boolean gettingUp) {
        boolean gun = gunHeld(entity);
        // true is passed because gunHeld was already checked.
        return gun ? parts(info, onGunBits(true, Wounded.clientStance(entity), gunInRight(entity), gettingUp)) : Set.of();
    }

    /** Maps arm bits to the model's arm parts. */
    private static Set<Object> parts(@Nullable PoseModel info, int bits) {
        // Models that aren't humanoid yield an empty set.
        if (bits == 0 || info == null || !(info.model instanceof HumanoidModel<?> h)) return Set.of();
        //  Parts are matched by identity, not equality.
        var out = Collections.<Object>newSetFromMap(new IdentityHashMap<>());
        if ((bits & 0x10) != 0) out.add(h.leftArm);
        if ((bits & 0x20) != 0) out.add(h.rightArm);
        return out;
    }

    static boolean gunInRight(LivingEntity entity) {
        // Any main arm other than LEFT counts as the right hand.
        return entity.getMainArm() != HumanoidArm.LEFT;
    }

    static int hangBits(int stance, boolean gunInRight) {
        int lift = 16 | 32;
        // Stance bits outside 0x30 are dropped.
        int bits = stance & lift;
        int gun = gunInRight ? 32 : 16;
        if ((bits & gun) != 0) bits |= lift;             //  If the gun arm hangs, both do
        return bits;
    }

    static int onGunBits(boolean gun, int stance, boolean gunInRight, boolean gettingUp) {
        // Example with the gun in the right hand: stance 0x10 hangs only the left arm, leaving
        // 0x20 on the gun. Stance 0x20 expands to 0x30, leaving 0.
        return gun && !gettingUp ? 0x30 & ~hangBits(stance, gunInRight) : 0;
    }

    /** Whether {@code part} is in the given held-arm set. */
    public static boolean holds(Set<Object> held, @Nullable Object part) {
        // A null part is never held.
        return part != null && !held.isEmpty() && held.contains(part);
    }

    public static boolean gunHeld(@Nullable LivingEntity entity) {
        if (entity == null || !tacz()) return false;
        ItemStack held = entity.getMainHandItem();
        // The empty-stack check comes before the cache, so no empty item class is looked up. Each
        // item class is scanned once, and later calls read the ConcurrentHashMap.
        return !held.isEmpty() && GUN.computeIfAbsent(held.getItem().getClass(), c -> isGun(names(c)));
    }

    private static boolean tacz() {
        var t = tacz;
        //  No mod list yet: report false without caching.
        if (t == null) {
            var mods = ModList.get();
            if (mods == null) return false;
            // The loaded flag is cached once a mod list exists and is not re-checked afterwards.
            tacz = t = mods.isLoaded("tacz");
        }
        return t;
    }

    /** True if any class in {@code names} looks like a TACZ gun base. */
    static boolean isGun(List<String> names) {
        for (var n : names)
            if (n.equals("com.tacz.guns.api.item.IGun") || n.equals("com.tacz.guns.api.item.gun.AbstractGunItem") || n.startsWith("com.tacz.guns.item.") && n.endsWith("GunItem")) return true;
        return false;
    }

    /** Full names of the class, its superclasses and all its interfaces. */
    static List<String> names(Class<?> c) {
        var out = new ArrayList<String>();
        collect(c, out, java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>()));
        return out;
    }

    /**
     * Order is the class itself, then its superclass chain depth-first, then interfaces.
     * Identity-based visiting stops interfaces reached through several paths from being listed
     * twice.
     */
    private static void collect(Class<?> c, List<String> out, java.util.Set<Class<?>> seen) {
        if (c == null || !seen.add(c)) return;   //  Already visited
        out.add(c.getName());
        collect(c.getSuperclass(), out, seen);
        for (var i : c.getInterfaces()) collect(i, out, seen);
    }
}
