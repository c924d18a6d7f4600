/*
 * Keeps each tracked living entity's char level and last health in a weak identity map. tick runs
 * once per unpaused client tick. It first adds char to every burning, alive, non-immune,
 * non-blacklisted entity within 48 blocks of the player. It then walks the whole table: it drops
 * removed entities, detects healing by comparing health, fades char, emits smoke or flames, and
 * deletes entries that reach zero. scorch adds char from elsewhere, and level is what the
 * rendering side reads.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.config.VisceralConfig;

import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

/**
 * How scorched each living entity near the player has become. Char grows while an entity burns and fades once it is out of the fire,
 * faster while it heals. Burning entities throw small flames, charred ones smoke.
 */
public final class Burns {
	private Burns() {}

	/** How dark the heaviest char gets. */
	private static final double MAX = 0.75;

	/** Char gained per client tick while burning. */
	private static final double GROW_PER_TICK = 0.012;
	/** Char lost per client tick out of fire and not healing. */
	private static final double FADE_PER_TICK = 0.0008;

	/** Weak keys: a mark on a body that has since left the world must not keep that body alive. */
	private static final Map<LivingEntity, double[]> LEVEL = EntityMaps.weakIdentity(); // [char, last health]

	/** How charred the entity presently is, 0 clean and {@link #MAX} heaviest. */
	public static float level(Entity entity) {
		// Non-living or untracked entities read as clean.
		double[] l = entity instanceof LivingEntity living ? LEVEL.get(living) : null;
		return l == null ? 0 : (float) l[0];
	}

	/** Char an entity by the given amount. No-op when the option is off or the entity is fire immune. */
	static void scorch(LivingEntity entity, double amount) {
		if (!enabled() || entity.fireImmune()) return;
		// Seeding the last health with the current health keeps the next tick from taking the
		// first comparison as healing.
		double[] l = LEVEL.computeIfAbsent(entity, k -> new double[]{0, entity.getHealth()});
		l[0] = Math.min(MAX, l[0] + amount);
	}

	static boolean enabled() {
		return VisceralConfig.CLIENT.burnMarks.get();
	}

	/** How far around the player burning entities are picked up. */
	private static final double SCAN_RANGE = 48.0;

	static void tick() {
		Minecraft mc = Minecraft.getInstance();
		ClientLevel level = mc.level;
		// With no world or player, or with the option off, every mark is wiped rather than left to
		// fade.
		if (level == null || mc.player == null || !enabled()) { LEVEL.clear(); return; }
		// While paused nothing grows, fades or smokes.
		if (mc.isPaused()) return;
		// Burning entities are found by scanning around the player every tick.
		for (Entity e : level.getEntities(mc.player, mc.player.getBoundingBox().inflate(SCAN_RANGE),
			x -> x instanceof LivingEntity)) {
			LivingEntity living = (LivingEntity) e;
			if (!living.isOnFire() || !living.isAlive() || living.fireImmune() || MobBlacklist.listed(living)) continue;
			// A new entry starts with zero char and zero last health.
			double[] l = LEVEL.computeIfAbsent(living, k -> new double[2]);
			l[0] = Math.min(MAX, l[0] + GROW_PER_TICK);
		}
		var it = LEVEL.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			LivingEntity e = en.getKey();
			double[] l = en.getValue();
			if (e.isRemoved()) { it.remove(); continue; }
			// Healing means health rose by more than 0.01 since the last tick. At full char,
			// healing clears it in about 38 ticks, while plain fading takes about 938.
			boolean healing = e.getHealth() > l[1] + 0.01;
			l[1] = e.getHealth();
			if (!e.isOnFire()) {
				// Healing sheds the mark faster; otherwise it fades slowly.
				l[0] -= healing ? 0.02 : FADE_PER_TICK;
				// A heavy enough char smokes now and then.
				if (l[0] > 0.15
					&& level.random.nextFloat() < l[0] * 0.08) {
					AABB box = e.getBoundingBox();
					level.addParticle(ParticleTypes.SMOKE,
						box.minX + level.random.nextDouble() * box.getXsize(),
						box.minY + level.random.nextDouble() * box.getYsize(),
						box.minZ + level.random.nextDouble() * box.getZsize(),
						0, 0.02, 0);
				}
			} else if (level.random.nextFloat() < 0.25) {
				AABB box = e.getBoundingBox();
				level.addParticle(ParticleTypes.SMALL_FLAME,
					box.minX + level.random.nextDouble() * box.getXsize(),
					box.minY + level.random.nextDouble() * box.getYsize(),
					box.minZ + level.random.nextDouble() * box.getZsize(),
					0, 0.03, 0);
			}
			// Char can dip just below zero on its last fade; the entry is then removed.
			if (l[0] <= 0) it.remove();
		}
	}

	/** Drops the entity's char from the table. */
	static void forget(LivingEntity entity) {
		LEVEL.remove(entity);
	}

	static void clear() {
		LEVEL.clear();
	}
}
