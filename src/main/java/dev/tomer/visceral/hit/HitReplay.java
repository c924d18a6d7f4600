/*
 * Replays one hit through a fixed list of handler classes without going through the platform's
 * global event bus. The first call loads each listed class by name and subscribes its static hurt
 * and damage listeners to a private bus, which is then kept. `replay` posts a hurt event, then a
 * damage event seeded with the amount the hurt listeners left, and reports `-1` when the blow was
 * stopped.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.platform.SimpleEventBus;
import dev.tomer.visceral.platform.event.Event;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDamageEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/// Runs one Visceral-dealt hit through the `LivingHurtEvent` and `LivingDamageEvent` listeners of the handler
/// classes below, on a private `SimpleEventBus`.
public final class HitReplay {
	private HitReplay() {}

	/// The classes whose static `LivingHurtEvent` / `LivingDamageEvent` listeners are replayed. A class that fails to
	/// load is logged and skipped.
	static final List<String> HANDLERS = List.of("dev.tomer.visceral.blood.BloodEvents", //
			"dev.tomer.visceral.blood.SkinBlood", "dev.tomer.visceral.chem.HardFeel", "dev.tomer.visceral.chem.HardForm", //
			"dev.tomer.visceral.chem.IronBody", "dev.tomer.visceral.chem.MaterialForms", "dev.tomer.visceral.chem.PermaWreck", //
			"dev.tomer.visceral.chem.SandDeaths", "dev.tomer.visceral.chem.SandForm", "dev.tomer.visceral.combat.Armor", //
			"dev.tomer.visceral.combat.Combat", "dev.tomer.visceral.combat.EvenBlows", //
			"dev.tomer.visceral.combat.MobHealing", "dev.tomer.visceral.combat.PumpkinHeads", "dev.tomer.visceral.combat.WeaponBlood", //
			"dev.tomer.visceral.compat.KickCompat", "dev.tomer.visceral.hit.FallImpacts", "dev.tomer.visceral.hit.FireAsh", //
			"dev.tomer.visceral.hit.ServerHitEvents", "dev.tomer.visceral.hit.SlimeBurst", "dev.tomer.visceral.loot.Butchery", //
			"dev.tomer.visceral.net.RagdollImpactPacket", "dev.tomer.visceral.size.BodySize", "dev.tomer.visceral.sleep.Drowsy", //
			"dev.tomer.visceral.tie.Ties");

	/// The bus the handlers answer on, built on first use and kept.
	@Nullable
	private static SimpleEventBus bus;

	/**
	 * Synchronized so that concurrent first callers build and register only once. The bus is
	 * assigned even when some classes failed, so those failures are not retried on later calls.
	 */
	private static synchronized SimpleEventBus bus() {
		if (bus == null) {
			SimpleEventBus b = new SimpleEventBus();
			for (String name : HANDLERS) try {
				register(b, Class.forName(name));
			} catch (ClassNotFoundException | LinkageError | RuntimeException e) {
				LogOnce.warn("replaying a blow through " + name, e);
			}
			bus = b;
		}
		return bus;
	}

	/// Subscribes `owner`'s static, `@SubscribeEvent` methods that take exactly one `LivingHurtEvent` or
	/// `LivingDamageEvent` onto `b`; anything else is skipped. Returns how many were subscribed.
	static int register(final SimpleEventBus b, final Class<?> owner) {
		int n = 0;
		for (Method m : owner.getDeclaredMethods()) {
			SubscribeEvent sub = m.getAnnotation(SubscribeEvent.class);
			Class<?>[] params = m.getParameterTypes();
			// Only static methods qualify, because listeners are invoked with a null receiver.
			if (sub == null || !Modifier.isStatic(m.getModifiers()) || params.length != 1) continue;
			if (params[0] != LivingHurtEvent.class && params[0] != LivingDamageEvent.class) continue;
			// Needed because handler methods may be private or package-private.
			m.setAccessible(true);
			// `asSubclass` supplies the typed class the generic `add` needs; the check on the line
			// above guarantees it succeeds.
			add(b, sub, params[0].asSubclass(Event.class), m);
			n++;
		}
		return n;
	}

	/// Subscribes `m` to exactly `type`, with the annotation's priority; a listener's failure is logged, not thrown.
	private static <T extends Event> void add(final SimpleEventBus b, final SubscribeEvent sub, final Class<T> type, final Method m) {
		// The original priority and `receiveCanceled` flag are kept, so the replayed order and
		// cancellation behaviour follow each handler's own annotation.
		b.addListener(sub.priority(), sub.receiveCanceled(), type, e -> {
			try {
				m.invoke(null, e);
			} catch (InvocationTargetException ex) {
				// The cause is unwrapped so that the log shows the handler's own exception instead
				// of the reflection wrapper.
				LogOnce.warn("a replayed blow in " + m.getDeclaringClass().getSimpleName() + "." + m.getName(), ex.getCause());
			} catch (IllegalAccessException ex) {
				LogOnce.warn("a replayed blow in " + m.getDeclaringClass().getSimpleName() + "." + m.getName(), ex);
			}
		});
	}

	/// Posts a `LivingHurtEvent`, then a separate `LivingDamageEvent` carrying the hurt amount, and reports what
	/// survived: `-1f` when either was cancelled or the hurt amount is not positive, otherwise the final amount.
	public static float replay(final LivingEntity target, final DamageSource source, final float amount) {
		SimpleEventBus b = bus();
		LivingHurtEvent hurt = new LivingHurtEvent(target, source, amount);
		b.post(hurt);
		// The `!(x > 0)` form also rejects NaN. Example: hurt listeners that bring 5 down to 0
		// give `-1`, and no damage event is posted.
		if (hurt.isCanceled() || !(hurt.getAmount() > 0)) return -1F;
		// The damage event starts from the amount after the hurt listeners, not from the original
		// `amount`.
		LivingDamageEvent damage = new LivingDamageEvent(target, source, hurt.getAmount());
		b.post(damage);
		return damage.isCanceled() ? -1F : damage.getAmount();
	}
}
