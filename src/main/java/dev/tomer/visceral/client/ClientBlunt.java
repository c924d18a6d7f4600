/*
 * Keeps the last blunt blow heard on each entity, keyed by entity id and stamped with RenderState
 * time, so that a melee hit's effects can use that blow's head and weight. When no fresh blow is
 * stored and the hit's ray began at our own eyes, the weapon profile comes from our own main-hand
 * item instead.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.hit.BluntBlows;
import dev.tomer.visceral.hit.BluntMath;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.WeaponType;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.LivingEntity;

/** Client-side memory of blunt blows: what hit which entity, so the hit's effects can match the weapon. Falls back to our own held item when the blow came from our own eyes. */
final class ClientBlunt {
	/** How long a heard blow stays usable, in `RenderState.now()` seconds. */
	private static final double FRESH = 0.5;

	/** The weapon details of a blunt blow. */
	record Info(BluntMath.Head head, double weight) {
	}

	private record Heard(Info info, double time) {
	}

	/** target entity id -> the last blow heard on it. */
	private static final Map<Integer, Heard> HEARD = new HashMap<>();

	private ClientBlunt() {
	}

	/** Records a blunt blow on an entity; stale entries are pruned once the map grows past 64. */
	static void heard(int entityId, BluntMath.Head head, double weight) {
		double now = RenderState.now();
		// Pruning runs only once the map holds more than 64 entries, and it keeps every entry no
		// older than FRESH, so the map can stay above 64 when many blows are recent.
		if (HEARD.size() > 64) {
			HEARD.values().removeIf(h -> now - h.time > FRESH);
		}
		// A newer blow on the same entity replaces the older one.
		HEARD.put(entityId, new Heard(new Info(head, weight), now));
	}

	/** The blunt weapon behind a melee hit: a fresh heard blow on the target, else our own main-hand profile when the hit's ray started at our eyes, else null. */
	@Nullable
	static Info of(LivingEntity target, HitInfo hit) {
		if (hit.kind() != HitKind.MELEE || hit.weapon() != WeaponType.BLUNT) {
			return null;
		}
		Heard h = HEARD.get(target.getId());
		// A stale entry is ignored here but left in the map until the next prune.
		if (h != null && RenderState.now() - h.time <= FRESH) {
			return h.info;
		}
		LocalPlayer me = Minecraft.getInstance().player;
		if (me == null || !BluntBlows.on() || hit.rayOrigin() == null
				|| hit.rayOrigin().distanceToSqr(me.getEyePosition()) >= 1.0) {
			return null;
		}
		BluntMath.Profile p = BluntBlows.profile(me.getMainHandItem());
		return p == null ? null : new Info(p.head(), p.weight());
	}

	static void clear() {
		HEARD.clear();
	}
}
