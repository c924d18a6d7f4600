/*
 * Teaches the client which way each Better Combat hit swung, by registering a listener on Better
 * Combat's ATTACK_HIT publisher through a dynamic proxy of its PlayerAttackHit interface. Each hit
 * passes the attack hand and target list to onHit(), which derives a SwingDirection.Swing from the
 * animation name, or failing that from the hitbox shape, and stores it per target id in
 * ClientSwings. The same event is also forwarded to BcCorpseSwings. The hooked flag records
 * whether registration succeeded.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.BcCorpseSwings;
import dev.tomer.visceral.client.ClientSwings;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.SwingDirection;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;

import net.minecraft.world.entity.Entity;

/**
 * Learns which way each Better Combat attack swings from its animation, so its hits cut the
 * body in the same direction the swing connects. The listener is registered through a dynamic
 * proxy, so no Better Combat type is named at compile time.
 */
public final class BetterCombatClient {

    /**
     * Set only after register() returns normally; volatile so readers on other threads see it once
     * it is set.
     */
    private static volatile boolean hooked;

    private BetterCombatClient() {}

    public static boolean hooked() {
        return hooked;
    }

    /**
     * Hooks Better Combat's attack-hit event reflectively; any failure is caught and logged, and
     * only costs Better Combat swings their direction.
     */
    public static void init() {
        try {
            Class<?> events = Class.forName("net.bettercombat.api.client.BetterCombatClientEvents");
            Field hitField = events.getField("ATTACK_HIT");
            // ATTACK_HIT is a static field, so it is read with a null receiver.
            Object publisher = hitField.get(null);
            Class<?> listener = Class.forName(
                    "net.bettercombat.api.client.BetterCombatClientEvents$PlayerAttackHit");
            // register is found on the publisher's runtime class with an Object parameter, so the
            // proxy can be passed without naming the listener type.
            Method register = publisher.getClass().getMethod("register", Object.class);
            // The proxy is defined in the listener interface's own class loader so that interface
            // is visible to it.
            Object proxy = Proxy.newProxyInstance(listener.getClassLoader(),
                    new Class<?>[]{listener}, (self, method, args) -> {
                        // java.lang.Object's methods answer for the proxy itself
                        if (method.getDeclaringClass() == Object.class) {
                            // Without these answers, hashCode, equals and toString on the proxy
                            // would fall through to the hit branch and return null, which cannot
                            // be unboxed into an int or a boolean.
                            return switch (method.getName()) {
                                case "hashCode" -> System.identityHashCode(self);
                                case "equals" -> self == args[0];
                                default -> "VisceralBetterCombatListener";
                            };
                        }
                        // Arguments are read by position: args[1] is the attack hand, args[2] the
                        // target list, and args[0] goes to BcCorpseSwings. Calls with fewer than
                        // three arguments are ignored.
                        if (args != null && args.length >= 3) {
                            onHit(args[1], args[2]);
                            BcCorpseSwings.onAttack(args[0], args[1]);
                        }
                        return null;
                    });
            register.invoke(publisher, proxy);
            hooked = true;
            Visceral.LOGGER.info("Visceral: Better Combat swing directions enabled");
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Only e.toString() is logged, with no stack trace, and hooked stays false.
            Visceral.LOGGER.warn("Visceral: Better Combat found but its attack event could not be hooked ({})",
                    e.toString());
        }
    }

    private static void onHit(Object attackHand, Object targets) {
        try {
            // Both getters are looked up by name on the runtime classes on every hit.
            Object attack = attackHand.getClass().getMethod("attack").invoke(attackHand);
            Object animation = attack.getClass().getMethod("animation").invoke(attack);
            // The client's invertSwingSides setting is applied when the animation name is turned
            // into a swing.
            SwingDirection.Swing swing = SwingDirection.fromBetterCombat(
                    animation == null ? null : animation.toString(),
                    VisceralConfig.CLIENT.invertSwingSides.get());
            if (swing == null) {
                // fall back to the hitbox shape: a vertical plane cuts top-to-bottom, a forward box
                // plainly forward
                Object hitbox = attack.getClass().getMethod("hitbox").invoke(attack);
                // Hitboxes are matched by their toString name: VERTICAL_PLANE gives Swing(0, -1)
                // and FORWARD_BOX gives Swing(0, 0). Any other shape leaves swing null, so nothing
                // is remembered for this hit.
                if (hitbox != null && hitbox.toString().equals("VERTICAL_PLANE")) {
                    swing = new SwingDirection.Swing(0, -1);
                } else if (hitbox != null && hitbox.toString().equals("FORWARD_BOX")) {
                    swing = new SwingDirection.Swing(0, 0);
                }
            }
            // Targets must arrive as a List; elements that are not entities are skipped.
            if (swing != null && targets instanceof List<?> list) {
                for (Object t : list) {
                    if (t instanceof Entity e) {
                        // Stored by entity id, so every target struck by this hit gets the same
                        // swing.
                        ClientSwings.remember(e.getId(), swing);
                    }
                }
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // cosmetic only: this hit just keeps the plain cut
        }
    }
}
