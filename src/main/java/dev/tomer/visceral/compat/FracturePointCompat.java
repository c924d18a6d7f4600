/*
 * Passes armour-plate protection from another mod into Visceral's armour handling. init() resolves
 * the plate holder capability and a matching ItemStack.getCapability overload once, and registers
 * the hurt listener only when both are found. A non-null cap is the shared sign that setup
 * succeeded. Each server-side hit on a player then resolves the chest item's holder and picks the
 * front or back plate from the attacker's horizontal direction. That plate's reduction for the hit
 * amount is passed to Armor.otherPlate.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.combat.Armor;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.VisceralEvents;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * Fracture Point's armour plates, reached through reflection.
 *
 * <p>On a hit to a player, the front or back plate (depending on where the attacker stands) is read
 * from the chest item and its damage reduction is passed on to {@link Armor#otherPlate}.
 */
public final class FracturePointCompat {

    public static final String MOD = "fracturepoint";

    /**
     * Resolved by name through Reflect.find, so nothing links against the plate mod.
     */
    static final String HOLDER_PROVIDER = "com.raiiiden.warborn.common.object.capability.PlateHolderProvider";

    /**
     * cap is set only when a getCapability overload that accepts it was found, so either both
     * handles are usable or cap stays null.
     */
    @Nullable private static Object cap;
    @Nullable private static Method getCapability;

    private FracturePointCompat() {}

    static void init() {
        Class<?> provider = Reflect.find(HOLDER_PROVIDER);
        if (provider == null) {
            Visceral.LOGGER.warn("Visceral: Fracture Point's plate holder not found; its plates are not known to Visceral");
            return;
        }
        try {
            Field f = provider.getField("CAP");
            Object c = f.get(null);
            if (c == null) return;
            // Find the single-argument ItemStack.getCapability that accepts this capability object.
            for (Method m : ItemStack.class.getMethods()) {
                // getMethods lists every public overload; if several accept the capability object,
                // the last one seen is kept.
                if (m.getName().equals("getCapability") && m.getParameterCount() == 1
                        && m.getParameterTypes()[0].isInstance(c)) {
                    getCapability = m;
                }
            }
            cap = getCapability == null ? null : c;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            Visceral.LOGGER.warn("Visceral: Fracture Point's plate capability not readable: {}", e.toString());
        }
        if (cap == null) return;
        // Registered at HIGH priority, with the handler run inside LogOnce.guard under the label
        // given.
        VisceralEvents.addListener(EventPriority.HIGH, false, LivingHurtEvent.class,
                e -> LogOnce.guard("a Fracture Point plate", () -> onHurt(e)));
        Visceral.LOGGER.info("Visceral: Fracture Point armour plates integration enabled");
    }

    /**
     * Reads the plate from the chest slot on every hit.
     */
    private static void onHurt(LivingHurtEvent event) {
        // Only server-side hurts to players are handled.
        if (!(event.getEntity() instanceof Player p) || p.level().isClientSide()) return;
        if (cap == null
                || !VisceralConfig.setting(VisceralConfig.COMMON.fracturePointPlates)) return;
        Entity attacker = event.getSource().getEntity();
        ItemStack chest = p.getItemBySlot(EquipmentSlot.CHEST);
        // A hit with no attacking entity, such as fall damage, has no side to pick a plate from
        // and is ignored.
        if (attacker == null || chest.isEmpty()) return;
        Object lazy = Reflect.call(getCapability, chest, cap);
        // The capability call returns a wrapper whose resolve() gives an Optional; an empty
        // Optional means the chest item holds no plate holder.
        Object resolved = lazy == null ? null
                : Reflect.call(Reflect.method(lazy.getClass(), "resolve"), lazy);
        if (!(resolved instanceof Optional<?> holder) || holder.isEmpty()) return;
        Object h = holder.get();
        // The second vector points from the player to the attacker.
        boolean front = front(p.getLookAngle(), attacker.position().subtract(p.position()));
        if (!Boolean.TRUE.equals(Reflect.call(
                Reflect.method(h.getClass(), front ? "hasFrontPlate" : "hasBackPlate"), h))) return;
        Object plate = Reflect.call(
                Reflect.method(h.getClass(), front ? "getFrontPlate" : "getBackPlate"), h);
        if (plate == null) return;
        Method reduce = Reflect.method(plate.getClass(), "calculateDamageReduction", float.class);
        // A result that isn't a Float, including null, passes nothing on.
        if (Reflect.call(reduce, plate, event.getAmount()) instanceof Float share)
            Armor.otherPlate(p, share);
    }

    /**
     * Whether the attacker is in front, judged on the horizontal (xz) plane alone, so an attacker
     * above or below still counts as in front.
     */
    static boolean front(Vec3 look, Vec3 toAttacker) {
        // Example: looking along (1,0,0) with the attacker at (-3,5,0) relative gives a dot
        // product of -3, which means the back. An attacker at (0,0,4) gives 0, which counts as
        // front, so a side hit uses the front plate.
        return new Vec3(look.x, 0, look.z)
                .dot(new Vec3(toAttacker.x, 0, toAttacker.z)) >= 0;
    }

    /**
     * True for a torso hit whose share is at least half.
     */
    public static boolean keepsToBruise(@Nullable BodyRegion region, double share) {
        // Example: TORSO with a share of 0.5 gives true, 0.49 gives false, and a null region
        // always gives false.
        return region == BodyRegion.TORSO && share >= 0.5;
    }
}
