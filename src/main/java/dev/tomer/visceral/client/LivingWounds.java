/*
 * Keeps short-lived marks on living mobs, bound to posed model parts, and paints, heals, drips and
 * hands them to corpses. Hit handlers add wounds to a per-entity list in the world space of the
 * hit. Each frame onPosed binds every wound to a model part and records that part's
 * camera-relative matrix and frame number. render paints only wounds recorded in the current
 * frame. tick ages, heals and drips the wounds, and drops entities that died, were removed or have
 * no wounds left. List order is insertion order, so index 0 is always the oldest, and every
 * eviction loop relies on that.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.tomer.visceral.blood.BloodAge;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.Blood;
import dev.tomer.visceral.client.gore.BloodFlow;
import dev.tomer.visceral.client.gore.BloodQuality;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.client.skeleton.Rig;
import dev.tomer.visceral.combat.Healing;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.Gfx;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Lasting wounds on living mobs: marks bound to the posed model parts, fading as the mob
 * heals, dripping while open, and handed over to the corpse when the mob dies.
 *
 * <p>What colour the marks take is decided by the material ({@link GoreMaterial});
 * this file only asks whether it bleeds.
 */
public final class LivingWounds {
	private LivingWounds() {}

	/**
	 * Cap on non-hole wounds per entity, enforced by makeRoom before each insert; holes are never
	 * counted.
	 */
	private static final int MAX_PER_ENTITY = 8;
	/** Default lifetime of a mark in seconds, when no blood age limit is configured. */
	private static final double MAX_AGE = 5 * 60;

	/**
	 * One mark of any kind; the boolean flags pick the kind. hit and dir are world-space data from
	 * creation, and part, model and the local vectors are filled in later by bind.
	 */
	private static final class Wound {
		final Vector3d hit;
		final Vector3d dir;
		final float size;
		/**
		 * Not final: in tick, wet spatter has its birth time moved back so that it jumps to its
		 * fade-out.
		 */
		double born;
		boolean dent;
		@Nullable
		EquipmentSlot dentSlot;
		@Nullable
		ItemStack dentOn;
		boolean seared;
		/** Blood sprayed onto this body from a hit nearby. */
		boolean spatter;
		/**
		 * Used as the tint only when spatter is set; other kinds take their colour in render.
		 */
		int spatterColor;
		/** Decal sprite index; -1 = flat colour only. */
		int sprite = 4;
		/** The mark sits on a worn armour piece. */
		boolean onArmour;

		// Painted grid: pairs of pixel offsets around the mark. Null = a single sprite quad.
		@Nullable
		byte[] pixels;
		/** Vertical stripe: blood running down rather than sitting. */
		boolean run;

		/** Open wound: bleeds until {@link #bleedUntil} or until it heals. */
		boolean bleed;
		/**
		 * Absolute time on the same clock as now; heal can pull it down to now so the bleed ends
		 * on the next tick.
		 */
		double bleedUntil;
		/** The source point of a blood stream. */
		boolean stream;
		/** Hole mark. */
		boolean hole;
		int holeIndex;
		@Nullable
		Item holeItem;
		float holeSpot;

		/** Model part this wound is bound to. Null = not bound yet. */
		@Nullable
		Object part;
		@Nullable
		PoseModel model;
		/** Part-local position and outward normal, bind-time. */
		final Vector3f localPos = new Vector3f();
		final Vector3f localNormal = new Vector3f();
		/** Camera-relative world matrix of the bound part as of the last pose this wound was in. */
		final Matrix4f lastWorld = new Matrix4f();
		/** Camera position that matrix was drawn against (RenderState.cam). */
		final Vector3d lastCam = new Vector3d();
		/**
		 * -1 means never posed. current demands equality with RenderState.frame, while the stream
		 * supplier and transferToCorpse only need it to be at least 0 and accept an older matrix.
		 */
		long seenFrame = -1;

		// Fade out while healing
		float fade = 1f;
		/**
		 * Target opacity lowered by heal; tick steps fade toward it by FADE_PER_TICK, so a drop
		 * from 1 to 0 takes 34 ticks (1 / 0.03 = 33.3).
		 */
		float fadeTo = 1f;
		/**
		 * Accumulated healing share; a bleed closes once this reaches 0.25.
		 */
		float healed;

		Wound(Vector3d hit, Vector3d dir, float size, double born) {
			this.hit = hit;
			this.dir = dir;
			this.size = size;
			this.born = born;
		}
	}

	/**
	 * Per-entity wound lists in insertion order; tick removes an entry once its list empties or
	 * its entity is gone.
	 */
	private static final Map<LivingEntity, List<Wound>> WOUNDS =
			EntityMaps.weakIdentity();

	/** Health at the last tick per entity — the delta is the healing that closes wounds. */
	private static final Map<LivingEntity, float[]> HEALTH = EntityMaps.weakIdentity();

	/// Fade step per tick
	private static final float FADE_PER_TICK = 0.03f;

	/**
	 * Counts every seared wound, including those from burning hits through add, not only those
	 * from charSpot.
	 */
	static final int MAX_CHARRED = 5;

	/** Most open bleeds kept per entity. */
	private static final int MAX_BLEEDS = 3;

	/** Most spatter marks kept per entity. */
	private static final int MAX_SPATTER = 6;
	/** Spatter reaches bodies this close to the hit. */
	private static final double SPATTER_REACH = 4.0;
	/** Spatter lasts 60s, the last 3s fading out. */
	private static final double SPATTER_SECONDS = 60;
	/**
	 * Spatter alpha is (60 - age) / 3, clamped to 0..1, so a mark 58.5 s old draws at 0.5 and one
	 * 57 s old or younger at full strength.
	 */
	private static final double SPATTER_FADE = 3;

	/** Lasting wounds are on, gore is at full level, streamer-safe is off and piñata mode is off. */
	static boolean enabled() {
		// All four settings must agree; each add path and tick's holders rely on this one gate.
		var c = VisceralConfig.CLIENT;
		return VisceralConfig.look(c.lastingWounds)
				&& VisceralConfig.look(c.goreLevel) == VisceralConfig.GoreLevel.FULL
				&& !(boolean) VisceralConfig.look(c.streamerSafe)
				&& !GoreMaterials.pinata();
	}

	/** What this mob is made of. */
	private static GoreMaterial material(LivingEntity e) {
		// The material is looked up again on every call, not cached, so a change of profile shows
		// at once.
		return GoreMaterials.forEntity(e,
				RagdollProfiles.forType(e.getType()));
	}

	/** Remember one hit. {@code deltaV} scales the size of the mark. */
	static void add(LivingEntity target, HitInfo hit, double deltaV, double now) {
		// deltaV is clamped to 10, so size runs from 0.10 to 0.24; for example deltaV 5 gives 0.10
		// + 0.07 = 0.17, and a chop or blade makes that 0.238.
		float size = 0.10f + (float) Math.min(deltaV, 10) * 0.014f;
		// Chops and blades leave bigger marks.
		if (hit.weapon() == WeaponType.CHOP || hit.weapon() == WeaponType.BLADE) {
			size *= 1.4f;
		}
		// Burning hits leave a seared mark.
		addAt(target, new Vector3d(hit.point().x, hit.point().y, hit.point().z),
				new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z), size, hit.burning(), now);
	}

	/** Remember a mark at a world point, coming in along {@code way}. */
	static void addAt(LivingEntity target, Vector3d point, Vector3d way, float size, boolean seared, double now) {
		// Mobs whose material doesn't bleed get no marks at all, seared ones included.
		if (!enabled() || !material(target).bleeds() || !point.isFinite()) {
			return;
		}
		Vector3d dir = new Vector3d(way);
		// A zero or non-finite direction can't be normalized, and bind needs it to cast its ray.
		if (!dir.isFinite() || dir.lengthSquared() < 1.0e-8) {
			return;
		}
		dir.normalize();
		// Room is made before the add, so the list holds at most MAX_PER_ENTITY non-hole wounds
		// afterwards.
		List<Wound> list = WOUNDS.computeIfAbsent(target, e -> new ArrayList<>());
		makeRoom(list);
		Wound w = new Wound(new Vector3d(point), dir, size, now);
		w.seared = seared;
		list.add(w);
	}

	/** Fire touches someone: a charred mark, up to {@link #MAX_CHARRED} per entity. */
	static void charSpot(LivingEntity target, HitInfo hit, double now) {
		if (!enabled()) {
			return;
		}
		List<Wound> list = WOUNDS.get(target);
		// Once the entity carries MAX_CHARRED seared wounds, fire adds nothing; below that, addAt
		// may still refuse on its own gates.
		if (list == null || list.stream().filter(w -> w.seared).count() < MAX_CHARRED) {
			AABB box = target.getBoundingBox();
			Vec3 c = box.getCenter();
			var r = ThreadLocalRandom.current();
			// A hit point away from the box centre is used as is; otherwise pick a random
			// spot on the side of the box, facing inward.
			Vector3d point, dir;
			// A hit point within 0.05 of the box centre carries no useful location, so a spot is
			// made up instead.
			if (hit.point().distanceToSqr(c) > 0.05 * 0.05) {
				point = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
				dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
			} else {
				// A random angle around the box gives a point on the ellipse inscribed in its
				// horizontal section, at a random fraction h of its height; for a = 0 the point is
				// the middle of the +x side and dir is (-1, 0, 0), pointing inward.
				double a = r.nextDouble() * Math.PI * 2;
				// In lava: low on the body.
				double h = target.isInLava() ? 0.05 + r.nextDouble() * 0.35 : 0.1 + r.nextDouble() * 0.85;
				point = new Vector3d(c.x + Math.cos(a) * box.getXsize() * 0.5, box.minY + h * box.getYsize(),
						c.z + Math.sin(a) * box.getZsize() * 0.5);
				dir = new Vector3d(-Math.cos(a), 0, -Math.sin(a));
			}
			// Charred marks are 0.12 to 0.20 in size.
			addAt(target, point, dir, 0.12f + r.nextFloat() * 0.08f, true, now);
		}
	}

	/** A damaging hit opens a bleed that drips until it times out or heals. */
	static void bleedFrom(LivingEntity target, HitInfo hit, double now) {
		if (!enabled() || hit.damage() <= 0) {
			return;
		}
		Vector3d dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		if (!dir.isFinite() || dir.lengthSquared() < 1.0e-8) {
			return;
		}
		dir.normalize();
		List<Wound> list = WOUNDS.computeIfAbsent(target, e -> new ArrayList<>());
		// Stream sources don't count toward MAX_BLEEDS, so streams never push ordinary bleeds out.
		int bleeds = 0;
		for (Wound w : list) {
			if (w.bleed && !w.stream) bleeds++;
		}
		// At the cap the oldest ordinary bleed is replaced, so the non-hole count stays the same
		// and makeRoom is not needed.
		if (bleeds >= MAX_BLEEDS) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).bleed && !list.get(i).stream) {
					list.remove(i);
					break;
				}
			}
		} else makeRoom(list);
		// Size 0 and an empty pixel array make render take the grid path and draw nothing, so a
		// bleed is invisible and only feeds drips and the corpse.
		Wound w = new Wound(new Vector3d(hit.point().x, hit.point().y, hit.point().z), dir, 0, now);
		w.bleed = true;
		w.bleedUntil = now + BloodFlow.bleedSeconds(hit.damage());
		w.pixels = new byte[0];
		list.add(w);
	}

	/**
	 * Adds a bleeding stream source at {@code point} for {@code seconds}, and returns a supplier of
	 * its live surface point and outward direction — or null once the mob died, was removed, or the
	 * wound is gone.
	 */
	@Nullable
	static Supplier<Vector3d[]> streamSpot(LivingEntity target, Vector3d point, Vector3d out,
			double seconds, double now) {
		// Returns null at once when the gate fails or the point or direction can't be used.
		if (!enabled() || !point.isFinite() || !out.isFinite() || out.lengthSquared() < 1.0e-8) return null;
		Vector3d way = new Vector3d(out).normalize();
		List<Wound> list = WOUNDS.computeIfAbsent(target, e -> new ArrayList<>());
		makeRoom(list);
		// The stored direction points into the body, so bind's ray starts 0.6 outside the surface
		// and shoots back in.
		Wound w = new Wound(new Vector3d(point), new Vector3d(way).negate(), 0, now);
		w.bleed = true;
		w.stream = true;
		w.bleedUntil = now + seconds;
		w.pixels = new byte[0];
		list.add(w);
		// The entity position at creation, so an unbound wound can follow the body by the entity's
		// offset since then.
		Vector3d from = new Vector3d(target.getX(), target.getY(), target.getZ());
		Vector3d at = new Vector3d(point);
		return () -> {
			var l = WOUNDS.get(target);
			// contains compares by identity here, so the supplier stops once this exact wound is
			// evicted, expires or heals shut.
			if (!target.isAlive() || target.isRemoved() || l == null || !l.contains(w)) {
				return null; // dead, removed or the wound is gone
			}
			Vector3d pos = new Vector3d();
			Vector3f n = new Vector3f();
			// Uses the last recorded matrix even if it is from an earlier frame, so the stream
			// keeps a position while the part is off screen.
			if (w.part != null && w.seenFrame >= 0) {
				Vector3f p = w.lastWorld.transformPosition(w.localPos, new Vector3f());
				w.lastWorld.transformDirection(w.localNormal, n).normalize();
				pos.set(p.x + w.lastCam.x, p.y + w.lastCam.y, p.z + w.lastCam.z);
				// Blends 60% surface normal with 40% original way; for a normal of (1,0,0) and way
				// (0,1,0) that is (0.6, 0.4, 0), normalized to about (0.83, 0.55, 0).
				Vector3d d = new Vector3d(n.x, n.y, n.z).mul(0.6).add(new Vector3d(way).mul(0.4));
				return new Vector3d[]{pos, d.lengthSquared() < 1.0e-8 ? new Vector3d(way) : d.normalize()};
			}
			// Not bound yet: the remembered world point moves with the body.
			pos.set(at).add(target.getX() - from.x, target.getY() - from.y, target.getZ() - from.z);
			return new Vector3d[]{pos, new Vector3d(way)};
		};
	}

	/**
	 * Body spatter: other living bodies near a hit get blood on them, up to four bodies within
	 * {@link #SPATTER_REACH} blocks, more marks on the closer ones.
	 */
	static void spatterAround(@Nullable Entity target, HitInfo hit, int color, double now) {
		ClientLevel level = Minecraft.getInstance().level;
		// Spatter needs a loaded level, the main gate, the body spatter setting, detailed blood
		// quality and blood shown.
		if (level == null || !enabled() || !VisceralConfig.CLIENT.bodySpatter.get()
				|| !BloodQuality.details()
				|| !Blood.shown()) {
			return;
		}
		Vec3 p = hit.point();
		Vec3 dir = hit.direction();
		if (dir.lengthSqr() < 1.0e-8) {
			return;
		}
		dir = dir.normalize();
		int done = 0;
		// The query box is a cube 4 blocks each way, so the distance check below trims its corners
		// to a sphere; the struck target itself is excluded.
		for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
				new AABB(p, p).inflate(SPATTER_REACH), x -> x != target && x.isAlive() && !x.isSpectator())) {
			// At most four bodies, taken in the order the level returns them.
			if (done >= 4) {
				break;
			}
			Vec3 c = e.getBoundingBox().getCenter();
			Vec3 to = c.subtract(p);
			double d = to.length();
			if (d < 1.0e-3 || d > SPATTER_REACH) {
				continue;
			}
			to = to.scale(1.0 / d);
			// facing is the cosine between the hit direction and the way to the body: at 0.4 or
			// more the body is ahead of the blow, at -0.2 or less it is behind it.
			double facing = to.dot(dir);
			// Bodies roughly off to the side of the hit direction are skipped.
			if (facing > -0.2 && facing < 0.4) {
				continue;
			}
			// Beyond 2 blocks the chance of being hit drops with distance.
			if (d > 2.0 && e.getRandom().nextDouble() > 1.0 - (d - 2.0) / 2.0 * 0.7) {
				continue;
			}
			// The segment from the hit to the body centre enters the box at the facing side; if
			// the hit is inside the box there is no entry point and the centre is used.
			Vec3 at = e.getBoundingBox().clip(p, c).orElse(c);
			// Within 2 blocks a body gets 3 marks, within 3 blocks 2, beyond that 1.
			int marks = d < 2 ? 3 : d < 3 ? 2 : 1;
			for (int i = 0; i < marks; i++) {
				// Each mark is moved up to 30% of the width sideways and 20% of the height
				// vertically.
				Vec3 jitter = at.add(
						(e.getRandom().nextDouble() - 0.5) * e.getBbWidth() * 0.6,
						(e.getRandom().nextDouble() - 0.5) * e.getBbHeight() * 0.4,
						(e.getRandom().nextDouble() - 0.5) * e.getBbWidth() * 0.6);
				addSpatter(e, jitter, to, color, now);
			}
			done++;
		}
	}

	private static void addSpatter(LivingEntity e, Vec3 at, Vec3 dir, int color, double now) {
		List<Wound> list = WOUNDS.computeIfAbsent(e, k -> new ArrayList<>());
		int count = 0;
		for (Wound w : list) {
			if (w.spatter) count++;
		}
		// At the spatter cap the oldest spatter is replaced; otherwise makeRoom frees a slot in
		// the overall cap.
		if (count >= MAX_SPATTER) {
			// Drop the oldest spatter.
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).spatter) {
					list.remove(i);
					break;
				}
			}
		} else {
			makeRoom(list);
		}
		// Each spatter mark is a cluster of 2 to 5 pixels.
		list.add(stain(e, at, dir, color, now, cluster(e.getRandom(), 2 + e.getRandom().nextInt(4))));
	}

	/** Spatter mark of {@code pixels} pixels at a point on a living body, gated like body spatter. */
	static void addStain(LivingEntity e, Vec3 at, Vec3 dir, int color, int pixels, double now) {
		if (!enabled() || !VisceralConfig.CLIENT.bodySpatter.get()
				|| !BloodQuality.details()
				|| !Blood.shown()) return;
		List<Wound> list = WOUNDS.computeIfAbsent(e, k -> new ArrayList<>());
		int count = 0;
		for (Wound w : list) if (w.spatter) count++;
		// Same caps as addSpatter, but the caller chooses the pixel count.
		if (count >= MAX_SPATTER) // drop the oldest
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).spatter) { list.remove(i); break; }
			}
		else makeRoom(list);
		list.add(stain(e, at, dir, color, now, cluster(e.getRandom(), pixels)));
	}

	/** A spatter mark at a point on the body, lifted further when it sits on armour. */
	private static Wound stain(LivingEntity e, Vec3 at, Vec3 dir, int color, double now, byte[] pixels) {
		// Size 0.10 only matters if the mark ever draws as a single sprite; with pixels set,
		// render uses the grid.
		Wound w = new Wound(new Vector3d(at.x, at.y, at.z), new Vector3d(dir.x, dir.y, dir.z), 0.10f, now);
		w.spatter = true;
		w.spatterColor = color;
		w.sprite = -1;
		w.pixels = pixels;
		// Whether it sits on armour is fixed at creation from the gear worn then; bind uses it for
		// the lift.
		w.onArmour = armourAt(e, at.y);
		return w;
	}

	/** A cluster of {@code n} pixels, each touching an earlier one, as x/y offset pairs. */
	static byte[] cluster(RandomSource r, int n) {
		// Pixel 0 sits at (0, 0), and each later pixel steps one unit in one of four directions
		// from a random earlier pixel, so offsets stay within n - 1 of the origin; n = 0 gives an
		// empty array and n = 1 a single pixel.
		byte[] out = new byte[n * 2];
		for (int i = 1; i < n; i++) {
			int from = r.nextInt(i); // attach to any earlier pixel
			int d = r.nextInt(4);
			out[i * 2] = (byte) (out[from * 2] + (d == 0 ? 1 : d == 1 ? -1 : 0));
			out[i * 2 + 1] = (byte) (out[from * 2 + 1] + (d == 2 ? 1 : d == 3 ? -1 : 0));
		}
		return out;
	}

	/** Whether the armour slot covering this height holds an armour item. */
	private static boolean armourAt(LivingEntity e, double y) {
		// f is the height fraction above the feet; at 1.8 tall, a point 1.5 up gives 0.83 and
		// picks HEAD, and the 0.1 floor keeps a zero-height box from dividing by zero.
		double f = (y - e.getY()) / Math.max(0.1, e.getBbHeight());
		EquipmentSlot slot = f > 0.75 ? EquipmentSlot.HEAD
				: f > 0.45 ? EquipmentSlot.CHEST : f > 0.2 ? EquipmentSlot.LEGS : EquipmentSlot.FEET;
		return e.getItemBySlot(slot).getItem() instanceof ArmorItem;
	}

	/** Blood running down from a hit: a short vertical column of pixels that wanders sideways
	 *  now and then. Gated like body spatter. */
	static void runFrom(LivingEntity target, HitInfo hit, int color, double now) {
		if (!enabled() || !VisceralConfig.CLIENT.bodySpatter.get()
				|| !BloodQuality.details()
				|| !Blood.shown()) {
			return;
		}
		// Too close to the feet for blood to run.
		if (hit.point().y < target.getY() + 0.15) {
			return;
		}
		Vector3d dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		if (!dir.isFinite() || dir.lengthSquared() < 1.0e-8) return;
		dir.normalize();
		List<Wound> list = WOUNDS.computeIfAbsent(target, k -> new ArrayList<>());
		makeRoom(list);
		// The column is 3 to 5 pixels long.
		int length = 3 + target.getRandom().nextInt(3);
		byte[] column = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			// Each row moves one pixel left or right with chance 1 in 4, otherwise keeps the
			// previous row's x; the y offset is the row index, which render turns downhill.
			column[i * 2] = (byte) (i > 0 && target.getRandom().nextInt(4) == 0
					? column[(i - 1) * 2] + (target.getRandom().nextBoolean() ? 1 : -1)
					: i > 0 ? column[(i - 1) * 2] : 0);
			column[i * 2 + 1] = (byte) i;
		}
		// Built through stain, so a run also counts as spatter: it shares the spatter cap, fades
		// after 60 s and is never an open wound.
		Wound w = stain(target, hit.point(), new Vec3(dir.x, dir.y, dir.z), color, now, column);
		w.run = true;
		list.add(w);
	}

	/** Keeps the non-hole wounds under {@link #MAX_PER_ENTITY}: a spatter goes first, otherwise
	 *  the oldest non-hole wound. Holes don't count and are never evicted here. */
	private static void makeRoom(List<Wound> list) {
		// Removes at most one wound per call; because every add calls it first or replaces a wound
		// of its own kind, the cap holds without a loop.
		int count = 0;
		for (Wound w : list) if (!w.hole) count++;
		if (count >= MAX_PER_ENTITY) {
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).spatter) {
					list.remove(i);
					return;
				}
			}
			for (int i = 0; i < list.size(); i++) {
				if (!list.get(i).hole) {
					list.remove(i);
					return;
				}
			}
		}
	}

	/** A dent in the armour piece in {@code slot}; it stays until that slot's item changes. */
	static void addDent(LivingEntity target, HitInfo hit, EquipmentSlot slot, double now) {
		// dentOn keeps the stack worn at the time of the hit; tick drops the dent once the slot
		// holds a different item.
		if (!enabled()) return;
		Vector3d dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		if (!dir.isFinite() || dir.lengthSquared() < 1.0e-8) return;
		dir.normalize();
		List<Wound> list = WOUNDS.computeIfAbsent(target, e -> new ArrayList<>());
		makeRoom(list);
		Wound w = new Wound(new Vector3d(hit.point().x, hit.point().y, hit.point().z), dir,
				0.07f + target.getRandom().nextFloat() * 0.04f, now);
		w.dent = true;
		w.dentSlot = slot;
		w.dentOn = target.getItemBySlot(slot);
		list.add(w);
	}

	/**
	 * Ride the pose: every wound on this entity binds to the part it touches, and records that
	 * part's world matrix for this frame.
	 */
	static void onPosed(LivingEntity entity, PoseModel info, Matrix4f entityFrame) {
		List<Wound> list = WOUNDS.get(entity);
		if (list == null || list.isEmpty()) {
			return;
		}
		// Per-part camera-relative world matrices for this pose.
		Map<Object, Matrix4f> world =
				PoseWorldCache.get(entity, info, entityFrame);
		for (Wound w : list) {
			// A wound is rebound when it was never bound or when the entity is now drawn with a
			// different model.
			if (w.part == null || w.model != info) {
				bind(w, info, world);
			}
			Matrix4f m = w.part == null ? null : world.get(w.part);
			// A hidden part still counts as seen if VoxelDamage reports it drawn as voxels.
			if (m != null && !info.isShown(w.part) && !VoxelDamage.drawnAsVoxels(w.part)) {
				m = null; // hidden part: not seen this frame
			}
			// The camera is stored with the matrix, so the world position can be recovered later
			// after the camera has moved.
			if (m != null) {
				w.lastWorld.set(m);
				w.lastCam.set(RenderState.cam);
				w.seenFrame = RenderState.frame;
			}
		}
	}

	/** Snap the wound onto the part under it: ray along the hit direction, then the nearest
	 *  face of the part's box. */
	private static void bind(Wound w, PoseModel info, Map<Object, Matrix4f> world) {
		// The hit is made camera-relative to match the world matrices.
		Vector3f hitCam = new Vector3f(
				(float) (w.hit.x - RenderState.cam.x),
				(float) (w.hit.y - RenderState.cam.y),
				(float) (w.hit.z - RenderState.cam.z));
		Vector3f dir = new Vector3f((float) w.dir.x, (float) w.dir.y, (float) w.dir.z);
		// Ray starts a bit in front of the hit, along the incoming direction.
		Vector3f origin = new Vector3f(hitCam).fma(-0.6f, dir);
		Object part = PartPick.pick(info, world, origin, dir, hitCam);
		// Bounds hold the minimum x, y, z at 0..2 and the maximum at 3..5 in part space.
		float[] b = part == null ? null : info.bounds(part);
		if (b == null) {
			return; // nothing to bind to
		}
		Matrix4f inv = new Matrix4f(world.get(part)).invert();
		Vector3f lp = inv.transformPosition(hitCam, new Vector3f());
		// Nearest face of the box.
		int bestAxis = 0;
		boolean bestMax = false;
		float bestDist = Float.MAX_VALUE;
		// Picks the face closest to the local hit; ties keep the earlier axis and the min face.
		// For a box from (-4,-4,-2) to (4,4,2) and a point at (1, 0, 1.9), the +z face is 0.1 away
		// and wins.
		for (int a = 0; a < 3; a++) {
			float dMin = Math.abs(lp.get(a) - b[a]);
			float dMax = Math.abs(b[a + 3] - lp.get(a));
			if (dMin < bestDist) {
				bestDist = dMin;
				bestAxis = a;
				bestMax = false;
			}
			if (dMax < bestDist) {
				bestDist = dMax;
				bestAxis = a;
				bestMax = true;
			}
		}
		// Clamping first keeps the point on the face even when the hit lies outside the box.
		for (int a = 0; a < 3; a++) {
			lp.setComponent(a, Math.max(b[a], Math.min(b[a + 3], lp.get(a))));
		}
		// Lift off the face: holes furthest, dents and marks on armour clear of the armour
		// layer, bare skin marks just above the surface.
		float lift = w.hole ? 0.08f : (w.dent || w.onArmour) ? 0.068f : 0.004f;
		// For example, a bare-skin mark on the +z face above sits at z = 2.004.
		lp.setComponent(bestAxis, bestMax ? b[bestAxis + 3] + lift : b[bestAxis] - lift);
		w.localPos.set(lp);
		// The normal is the local axis of the chosen face, so it turns with the part.
		w.localNormal.zero().setComponent(bestAxis, bestMax ? 1.0f : -1.0f);
		w.part = part;
		w.model = info;
	}

	/** World position and outward normal of this wound, if its part was posed this frame. */
	private static boolean current(Wound w, Vector3d pos, Vector3f normal) {
		// Gives no position unless the part was posed this very frame, so render and drips use no
		// stale matrix.
		if (w.part == null || w.seenFrame != RenderState.frame) {
			return false;
		}
		Vector3f p = w.lastWorld.transformPosition(w.localPos, new Vector3f());
		w.lastWorld.transformDirection(w.localNormal, normal).normalize();
		pos.set(p.x + w.lastCam.x, p.y + w.lastCam.y, p.z + w.lastCam.z);
		return true;
	}

	/** Paint every wound posed this frame. */
	static void render(PoseStack poseStack, MultiBufferSource buffers) {
		if (WOUNDS.isEmpty()) {
			return;
		}
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null) {
			return;
		}
		// One translucent buffer on the decal sheet serves every wound of every entity.
		VertexConsumer vc = buffers.getBuffer(Gfx.entityTranslucentCull(DecalManager.SHEET));
		PoseStack.Pose pose = poseStack.last();
		Vector3d pos = new Vector3d();
		Vector3f n = new Vector3f();
		boolean blood = Blood.shown();
		for (Map.Entry<LivingEntity, List<Wound>> e : WOUNDS.entrySet()) {
			// Colour comes from the entity's material; without blood, a darkened flesh tint.
			GoreMaterial gore = material(e.getKey());
			// Colour and light are worked out once per entity and shared by all of its wounds.
			int color = blood ? gore.color() : darker(GoreMaterials.fleshTint(gore));
			int light = BodyLight.drawnWith(e.getKey(),
					RenderState.partialTick);
			for (Wound w : e.getValue()) {
				// Without blood, spatter and runs are not drawn.
				if (!blood && (w.spatter || w.run)) {
					continue;
				}
				if (!current(w, pos, n)) {
					continue;
				}
				Vector3f c = new Vector3f(
						(float) (pos.x - RenderState.cam.x),
						(float) (pos.y - RenderState.cam.y),
						(float) (pos.z - RenderState.cam.z));
				// The helper axis avoids a cross product with a nearly parallel vector when the
				// normal points up or down.
				Vector3f helper = Math.abs(n.y) < 0.9f
						? new Vector3f(0, 1, 0) : new Vector3f(1, 0, 0);
				Vector3f u = new Vector3f(n).cross(helper).normalize();
				Vector3f v = new Vector3f(n).cross(u).normalize();
				int tint = w.hole ? 0x121212 : w.dent ? 0x55595F : w.seared ? 0x3B2216
						: w.spatter ? w.spatterColor : color;
				// Only spatter fades with age; every kind is also scaled by the healing fade.
				float alpha = (w.spatter
						? (float) Math.max(0.0, Math.min(1.0, (SPATTER_SECONDS - (RenderState.now() - w.born)) / SPATTER_FADE))
						: 1.0f) * w.fade;
				// Only plain marks from addAt and dents have no pixel array.
				if (w.pixels == null) {
					// A single sprite mark.
					DecalManager.quad(vc, pose, c, u, v, n, w.size * 0.5f, w.sprite, tint, alpha, light);
					continue;
				}
				// Pixel grid around the mark. A run turns the grid so its rows go down with gravity.
				Vector3f across = u;
				Vector3f down = v;
				if (w.run) {
					// Gravity is projected onto the surface plane, g - (g·n)n; on a surface facing
					// straight up or down that is nearly zero, so the grid's own axis is used
					// instead.
					down = new Vector3f(0, -1, 0).fma(-new Vector3f(0, -1, 0).dot(n), n);
					if (down.lengthSquared() < 1.0e-4f) {
						down = v;
					} else {
						down.normalize();
					}
					across = new Vector3f(n).cross(down).normalize();
				}
				// Every third pixel is drawn darker.
				int dark = darker(tint);
				// Each pixel is a quad 1/16 wide at offsets in 1/16 steps, so neighbouring pixels
				// touch.
				for (int i = 0; i + 1 < w.pixels.length; i += 2) {
					Vector3f at = new Vector3f(c)
							.fma(w.pixels[i] / 16.0f, across)
							.fma(w.pixels[i + 1] / 16.0f, down);
					DecalManager.quad(vc, pose, at, across, down, n, 1.0f / 32.0f, -1,
							(i / 2) % 3 == 0 ? dark : tint, alpha, light);
				}
			}
		}
	}

	private static int darker(int rgb) {
		// Each channel is scaled by 0.7 and truncated, and bits above the colour are dropped;
		// 0xFF0000 becomes 0xB20000.
		return (int) ((rgb >> 16 & 0xFF) * 0.7f) << 16 | (int) ((rgb >> 8 & 0xFF) * 0.7f) << 8
				| (int) ((rgb & 0xFF) * 0.7f);
	}

	/** Age, heal and drip every entity's wounds. */
	static void tick(double now) {
		ClientLevel level = Minecraft.getInstance().level;
		if (level == null || WOUNDS.isEmpty()) {
			return;
		}
		if (holeTick++ % 10 == 0) {
			for (Entity en : level.entitiesForRendering()) {
				if (en instanceof LivingEntity le && le.isAlive()
						&& le.distanceToSqr(RenderState.cam.x,
						RenderState.cam.y,
						RenderState.cam.z) < 64 * 64) {
				}
			}
		}
		Iterator<Map.Entry<LivingEntity, List<Wound>>> it = WOUNDS.entrySet().iterator();
		long limit = BloodAge.limitTicks();
		// The blood age limit is in ticks, so 2400 gives 120 s; a limit of 0 or less falls back to
		// MAX_AGE.
		double maxAge = limit > 0 ? limit / 20.0 : MAX_AGE;
		Vector3d pos = new Vector3d();
		Vector3f n = new Vector3f();
		while (it.hasNext()) {
			Map.Entry<LivingEntity, List<Wound>> e = it.next();
			LivingEntity entity = e.getKey();
			List<Wound> list = e.getValue();
			// Holes don't age out.
			list.removeIf(w -> !w.hole && now - w.born > maxAge);
			// Water and rain jump spatter to its fade-out.
			boolean wet = entity.isInWaterOrRain();
			for (Wound w : list) {
				if (w.spatter && wet) {
					// Wet spatter is made at least 57 s old, so its alpha falls from 1 to 0 over
					// the next 3 s.
					w.born = Math.min(w.born, now - (SPATTER_SECONDS - SPATTER_FADE));
				}
			}
			list.removeIf(w -> w.spatter && now - w.born > SPATTER_SECONDS
					|| w.bleed && now > w.bleedUntil);
			// -1 marks no health reading yet, so the first tick for an entity never counts as
			// healing.
			float[] was = HEALTH.computeIfAbsent(entity, k -> new float[]{-1f});
			float gain = was[0] < 0
					? 0f
					: Healing.closes(was[0], entity.getHealth(), entity.getMaxHealth())
							* 0.33333334f;
			was[0] = entity.getHealth();
			if (gain > 0) {
				heal(list, gain, now);
			}
			for (Wound w : list) {
				if (w.fade > w.fadeTo) {
					w.fade = Math.max(w.fadeTo, w.fade - FADE_PER_TICK);
				}
			}
			// Dents never fade out; only their slot change removes them.
			list.removeIf(w -> !w.dent && w.fade <= 0);
			// Full health a little after the newest wound clears everything but dents.
			boolean healed = !list.isEmpty() && entity.getHealth() >= entity.getMaxHealth()
					&& now - list.get(list.size() - 1).born > 1.5;
			// Holes go every tick; a dent goes once the item in its slot changes.
			list.removeIf(w -> w.hole || w.dent && (w.dentSlot == null || w.dentOn == null
					|| entity.getItemBySlot(w.dentSlot).getItem() != w.dentOn.getItem()));
			if (healed) {
				list.removeIf(w -> !w.dent);
			}
			// A dead or removed entity, or one with no wounds left, loses both its wound list and
			// its health reading.
			if (!list.isEmpty() && !entity.isRemoved() && entity.isAlive()) {
				// Drip: chance from BloodFlow.dripChance, from one randomly picked open wound.
				float hurt = 1.0f - entity.getHealth() / Math.max(1.0f, entity.getMaxHealth());
				// Horizontal speed only; above 0.03 the mob counts as moving for the drip chance.
				double speed = Math.sqrt(entity.getDeltaMovement().x * entity.getDeltaMovement().x
						+ entity.getDeltaMovement().z * entity.getDeltaMovement().z);
				int open = 0;
				for (Wound w : list) {
					// Plain marks, bleeds and streams count as open; dents, seared marks, spatter
					// and runs don't.
					open += (w.dent || w.seared || w.spatter) ? 0 : 1;
				}
				if (open > 0 && level.random.nextDouble()
						< BloodFlow.dripChance(speed > 0.03, open, hurt)) {
					// pick counts down across the open wounds; with 3 open and pick 1, the first
					// open wound moves pick to 0 and is skipped, and the second is chosen.
					int pick = level.random.nextInt(open);
					for (Wound w : list) {
						if (w.dent || w.seared || w.spatter || pick-- != 0) {
							continue;
						}
						// fallback always succeeds, so a chosen drip always falls, from the body
						// middle if the wound wasn't posed this frame.
						if (current(w, pos, n) || fallback(entity, pos)) {
							drip(level, entity, pos);
						}
						break;
					}
				}
			}
			else {
				it.remove();
				HEALTH.remove(entity);
			}
		}
	}

	/** Tick counter for the scan every 10 ticks. */
	private static int holeTick;

	/** Drip point when the wound wasn't posed this frame: middle of the body. */
	private static boolean fallback(LivingEntity entity, Vector3d pos) {
		// Half the bounding-box height above the feet, on the entity's axis.
		pos.set(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5, entity.getZ());
		return true;
	}

	/** Drop a drip locally, unless the server sends drips. */
	private static void drip(ClientLevel level, LivingEntity entity, Vector3d pos) {
		if (FallingDrips.serverDrips()) {
			return;
		}
		GoreEffects.drop(new Vec3(pos.x, pos.y, pos.z),
				material(entity));
	}

	/**
	 * Hand a body's wounds to its corpse: spatter as stains, bleeds as bleeding bodies, the rest as
	 * corpse wounds on the rigid body under them. Dents and never-seen wounds stay behind.
	 */
	static void transferToCorpse(LivingEntity entity, Corpse corpse) {
		// Removing first leaves the entity with no wounds; its HEALTH entry stays until forget or
		// tick removes it.
		List<Wound> list = WOUNDS.remove(entity);
		if (list == null) return;
		Vector3d pos = new Vector3d();
		Vector3f n = new Vector3f();
		for (Wound w : list) {
			// Dents belong to the armour, and unbound or never-seen wounds have no part matrix to
			// place them with.
			if (w.part == null || w.seenFrame < 0 || w.dent) continue;
			Vector3f p = w.lastWorld.transformPosition(w.localPos, new Vector3f());
			w.lastWorld.transformDirection(w.localNormal, n).normalize();
			pos.set(p.x + w.lastCam.x, p.y + w.lastCam.y, p.z + w.lastCam.z);
			if (w.spatter) {
				// The stain keeps the pixel count, one per pair, at least 1; a spatter without
				// pixels counts as 2.
				corpse.addStain(pos, w.spatterColor, Math.max(1, w.pixels == null ? 2 : w.pixels.length / 2),
						entity.getRandom());
				continue;
			}
			if (w.bleed) {
				// The bleed carries its absolute end time to the corpse.
				corpse.bleed(corpse.ragdoll.closestBody(pos), w.bleedUntil);
				continue;
			}
			// Prefer the body bound to the same part; otherwise the closest one.
			RigidBody body = null;
			// A binding is only looked up when the corpse rig uses the same model the wound was
			// bound against.
			if (corpse.rig != null && w.model == corpse.rig.info) {
				Rig.Binding binding = corpse.rig.bindings.get(w.part);
				body = binding == null ? null : binding.body();
			}
			if (body == null || body.disabled) {
				body = corpse.ragdoll.closestBody(pos);
			}
			if (body == null) continue;
			Vector3d local = body.worldToLocal(pos, new Vector3d());
			// The normal is turned into the body frame and snapped to its main axis.
			Vector3d ln = body.rot.transformInverse(new Vector3d(n.x, n.y, n.z));
			corpse.wounds.add(new Corpse.Wound(body, local, dominantAxis(ln), w.size));
		}
	}

	private static Vector3d dominantAxis(Vector3d v) {
		// Ties favour x, then y; (0.5, -0.7, 0.1) gives (0, -1, 0), and a zero vector gives all
		// zeros.
		double ax = Math.abs(v.x), ay = Math.abs(v.y), az = Math.abs(v.z);
		return ax >= ay && ax >= az ? new Vector3d(Math.signum(v.x), 0, 0)
				: ay >= az ? new Vector3d(0, Math.signum(v.y), 0) : new Vector3d(0, 0, Math.signum(v.z));
	}

	// Adds healing to every wound but dents: a bleed closes once it has 0.25,
	// other marks fade by three times the share.
	private static void heal(List<Wound> list, float share, double now) {
		// mendLiving's share of 1 shuts every bleed at once and sets every other fadeTo to 0, so
		// marks fade out over about 34 ticks.
		for (Wound w : list) {
			if (w.dent) {
				continue;
			}
			w.healed += share;
			if (w.bleed) {
				if (w.healed >= 0.25f) {
					w.bleedUntil = Math.min(w.bleedUntil, now);
				}
			} else {
				w.fadeTo = Math.max(0.0f, w.fadeTo - share / 0.33333334f);
			}
		}
	}

	/** Fully heal a living body's wounds. */
	static void mendLiving(LivingEntity entity, double now) {
		List<Wound> list = WOUNDS.get(entity);
		if (list != null) heal(list, 1.0f, now);
	}

	/** Drop everything kept for this entity. */
	static void forget(LivingEntity entity) {
		// Clears both maps so a later entity starts without an old health reading.
		WOUNDS.remove(entity);
		HEALTH.remove(entity);
	}

	static void clear() {
		// Drops every wound and health reading for all entities.
		WOUNDS.clear();
		HEALTH.clear();
	}

	/** Remove all spatter marks. */
	static void clearSpatter() {
		for (List<Wound> list : WOUNDS.values()) {
			// Runs are spatter too, so they go as well.
			list.removeIf(w -> w.spatter);
		}
	}
}
