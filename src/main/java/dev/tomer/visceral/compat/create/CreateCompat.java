/*
 * Holds one process-wide Create bridge and its client half as static state, starting from the
 * do-nothing bridge. init must run before initClient, because initClient returns early while on()
 * is false. Each builds its live class by reflection and keeps it only if the result implements
 * the expected interface. The static helpers check on() first, so callers get null or false when
 * support is absent.
 */
package dev.tomer.visceral.compat.create;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.hit.HitInfo;

import javax.annotation.Nullable;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * One door into everything Visceral knows about Create.
 *
 * <p>The Create-facing classes are built by name through reflection, so nothing outside
 * {@code compat.create.live} names a Create class and Visceral still starts without Create.</p>
 */
public final class CreateCompat {

	/** Create's modid. */
	public static final String MOD = "create";

	/**
	 * Replaced only by a successful init. on() compares against NONE by identity, so it stays
	 * false until then.
	 */
	private static CreateBridge bridge = CreateBridge.NONE;

	/** The client half, set only by {@link #initClient}. */
	@Nullable
	private static CreateClientBridge client;

	private CreateCompat() {}

	/** Whether the Create-facing bridge is in. */
	public static boolean on() {
		return bridge != CreateBridge.NONE;
	}

	public static CreateBridge bridge() {
		return bridge;
	}

	/** The client half, or null if it was never set up. */
	@Nullable
	public static CreateClientBridge client() {
		return client;
	}

	/** Build the bridge. */
	public static void init() {
		Object live = make("dev.tomer.visceral.compat.create.live.CreateLive");
		// A null from make, or an object of another type, leaves the bridge at NONE.
		if (live instanceof CreateBridge b) {
			bridge = b;
			Visceral.LOGGER.info("Visceral: Create support enabled");
		}
	}

	/** Build the client half, only once the bridge is in. */
	public static void initClient() {
		if (!on()) return;
		Object live = make("dev.tomer.visceral.compat.create.live.CreateClientLive");
		if (live instanceof CreateClientBridge b) client = b;
	}

	/**
	 * Builds a class by name. A build without Create support doesn't contain the class, so the name is
	 * written as a string and a missing class is only warned about.
	 */
	@Nullable
	private static Object make(String name) {
		try {
			return Class.forName(name).getDeclaredConstructor().newInstance();
		} catch (ClassNotFoundException e) {
			Visceral.LOGGER.warn("Visceral: Create is installed but this build of Visceral has no Create support (built without its jar)");
		} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
			// Any other failure to load or construct the class, linkage errors included, is logged
			// with its stack trace and also yields null.
			Visceral.LOGGER.error("Visceral: Create support could not start, carrying on without it", e);
		}
		return null;
	}

	/** The blow dealt to {@code target} when Create dealt it, or null. */
	@Nullable
	public static HitInfo resolve(LivingEntity target, DamageSource source, float damage) {
		if (!on()) return null;
		try {
			return bridge.resolve(target, source, damage);
		} catch (RuntimeException | LinkageError e) {
			// A throwing bridge is logged through LogOnce and the blow is treated as not Create's,
			// so damage handling carries on.
			LogOnce.warn("a blow of Create's", e);
			return null;
		}
	}

	/** Whether bodies should ignore {@code entity}. */
	public static boolean ignoredByBodies(Entity entity) {
		return on() && bridge.ignoredByBodies(entity);
	}
}
