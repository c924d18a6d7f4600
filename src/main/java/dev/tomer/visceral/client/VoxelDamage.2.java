/*
 * Turns hits, contacts and acid into pending wounds for each entity, then carves them into the
 * parts of the posed model and decides which parts are drawn as voxels instead of their normal
 * cubes. The queue methods only add Pending entries to an entity's EntityDamage, kept in maps
 * weakly keyed by entity. onPosed must run after the model is posed for the frame: it binds the
 * model, drains the wounds that are old enough, runs the sand, bite and crack effects, and hides
 * each carved part together with its garments and followers. CARVED and VOXELED are cleared at the
 * start of every onPosed, so they only describe the entity posed last. woundStamp and carvedAny
 * let callers notice when the wounds have changed.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.adapt.AdjustmentStore;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.client.gore.WeaponWounds;
import dev.tomer.visceral.client.skeleton.CubeGeo;
import dev.tomer.visceral.client.skeleton.ModelRoles;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.Prosthetics;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.Calibre;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.size.BodySize;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3d;

/**
 * Client-side voxel carving of wounds into the parts of posed entity models.
 */
public final class VoxelDamage {
	/**
	 * Used only by queueAcid, to pick a random entry direction.
	 */
	private static final RandomSource RANDOM = RandomSource.create();

	/** Parts hidden this frame because only their carved voxel form is drawn. */
	private static final java.util.Set<Object> CARVED =
			java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
	/** Hidden follower or garment part → the carved part it rides on. */
	private static final java.util.Map<Object, Object> FOLLOWS_CARVED =
			new java.util.IdentityHashMap<>();

	/** Parts drawn as voxels this frame. */
	private static final Set<Object> VOXELED = Collections.newSetFromMap(new IdentityHashMap<>());
	/**
	 * The entity from the last onPosed that left any part drawn as voxels, paired with
	 * voxeledDamage. It is set only when posingUnseen is false.
	 */
	@Nullable
	private static LivingEntity voxeledEntity;
	@Nullable
	private static EntityDamage voxeledDamage;

	/**
	 * Records a cut this client already drew: attacker id, time from RenderState.now and swept
	 * length. queue reads it to skip the matching server melee cut for 0.6 seconds unless that cut
	 * is big or longer.
	 */
	private record ClientCut(int attacker, double time, double length) {
	}

	private static final Map<LivingEntity, ClientCut> CLIENT_CUTS = EntityKeys.weakMap();

	/** Torso plus the overlay parts that flex with it like a robe. */
	private record Robe(Object torso, java.util.List<Object> overlays,
			boolean robeCube, java.util.BitSet cubes, java.util.List<Object> legs) {
		/**
		 * Overlays always flex. The torso flexes only when robeCube is set.
		 */
		boolean flexes(final Object part) {
			return this.overlays.contains(part) || this.robeCube && part == this.torso;
		}
	}

	/** A garment part worn over another part, with its cubes. */
	record Garment(Object part, java.util.List<CubeGeo> cubes) {
	}

	/** Wound state per entity. */
	private static final Map<LivingEntity, EntityDamage> DAMAGE = EntityMaps.weakIdentity();

	/** Nanoseconds spent carving. */
	private static long carveNanos;
	// While set, posing does not count as the entity being seen.
	private static boolean posingUnseen;

	/** Which effect strips the cubes of a part. */
	enum Strip { FIRE, ACID, DISSOLVE, ROT, MELT, DECAY, CARVE, DUST }

	/**
	 * onPosed tests isEmpty before containsKey, so entities without jaw bites are rejected
	 * cheaply.
	 */
	private static final Map<LivingEntity, List<JawBite>> JAW_BITES =
			EntityMaps.weakIdentity();

	/** Hash of the pending count and every grid's edit count; changes whenever the wounds change. */
	static long woundStamp(final LivingEntity entity) {
		// With no damage state, the stamp is 0. For example, 2 pending wounds and one grid with 5
		// edits give 2*1000003 = 2000006, then 2000006*31 + 6 = 62000192. Overflow only wraps,
		// which is harmless for a change stamp. The +1 per grid makes the number of grids count
		// even when their edit counts are zero.
		EntityDamage d = DAMAGE.get(entity);
		if (d == null) {
			return 0L;
		}
		long stamp = d.pending.size() * 1000003L;
		for (PartState s : d.parts.values()) {
			for (VoxelCarver.Grid g : s.carver.grids) {
				stamp = stamp * 31L + g.edits() + 1L;
			}
		}
		return stamp;
	}

	/**
	 * Wounds still pending count as carving, even before any grid has changed.
	 */
	static boolean carvedAny(final LivingEntity entity) {
		EntityDamage d = DAMAGE.get(entity);
		if (d == null) {
			return false;
		}
		if (!d.pending.isEmpty()) {
			return true;
		}
		for (PartState s : d.parts.values()) {
			if (s.carver.damaged()) {
				return true;
			}
		}
		return false;
	}

	/** Forget every carved part of one entity. */
	static void dropCarved(final LivingEntity entity) {
		// Only the part states are cleared. Pending wounds stay and are carved again on the next
		// pose.
		EntityDamage d = DAMAGE.get(entity);
		if (d != null) {
			d.parts.clear();
		}
	}

	static boolean woundsPending(final LivingEntity entity) {
		EntityDamage d = DAMAGE.get(entity);
		return d != null && !d.pending.isEmpty();
	}

	// --- Queueing wounds -----------------------------------------------------

	public static boolean enabled() {
		// All three must hold: partial damage is on, the gore level is FULL and streamer-safe mode
		// is off.
		VisceralConfig.Client cfg = VisceralConfig.CLIENT;
		return cfg.partialDamage.get()
				&& VisceralConfig.look(cfg.goreLevel)
				== VisceralConfig.GoreLevel.FULL
				&& !VisceralConfig.look(cfg.streamerSafe);
	}

	/**
	 * Material of the whole entity, from its ragdoll profile.
	 */
	private static GoreMaterial material(final LivingEntity e) {
		return GoreMaterials.forEntity(e, RagdollProfiles.forType(e.getType()));
	}

	/** Per-part material, only looked up when the entity has part materials or prosthetics. */
	private static GoreMaterial material(final LivingEntity e,
			final PoseModel info, final Object part) {
		// Shortcut: without part materials or prosthetics, every part shares the entity's
		// material.
		if (!AdjustmentStore.hasPartMaterials(e.getType(), true) && !Prosthetics.any(e)) {
			return material(e);
		}
		return GoreMaterials.forPart(e, RagdollProfiles.forType(e.getType()),
				ModelRoles.regionOf(info, part));
	}

	/** Creature material of one part, falling back to the entity's own. */
	private static CreatureMaterial stuff(final LivingEntity e, final PoseModel info, final Object part) {
		if (!AdjustmentStore.hasPartMaterials(e.getType(), true) && !Prosthetics.any(e)) {
			return Materials.of(e);
		}
		String region = ModelRoles.regionOf(info, part);
		// A part with no region, or a region with no material of its own, falls back to the
		// entity's material.
		CreatureMaterial own = region == null ? null : Materials.partOwn(e, region);
		return own != null ? own : Materials.of(e);
	}

	static void queue(final LivingEntity entity, final HitInfo hit, final boolean big) {
		queue(entity, hit, big, null, null);
	}

	/**
	 * Rejected when carving is off, the material is NONE or the part has no cubes. A part already
	 * tracked is always accepted. A new part is accepted only while fewer than mostParts(info) are
	 * tracked.
	 */
	static boolean canCarve(final LivingEntity entity, final PoseModel info, final Object part) {
		if (!enabled() || material(entity).kind() == GoreMaterial.Kind.NONE
				|| info.cubeGeometry(part).isEmpty()) {
			return false;
		}
		EntityDamage d = DAMAGE.get(entity);
		return d == null || d.parts.containsKey(part) || d.parts.size() < mostParts(info);
	}

	static void queue(final LivingEntity entity, final HitInfo hit, final boolean big,
			@Nullable final Vector3d aim, @Nullable final Object part) {
		queue(entity, hit, big, aim, part, null);
	}

	static void queue(final LivingEntity entity, final HitInfo hit, boolean big,
			@Nullable final Vector3d aim, @Nullable final Object part,
			@Nullable final Follow follow) {
		// A hit is still taken when carving is off but SandVoxels tracks the entity. Falls, OTHER
		// hits and any set GoreEffects.sink end it at once.
		HitKind kind = hit.kind();
		if ((!enabled() && !SandVoxels.tracks(entity)) || GoreEffects.sink != null
				|| kind == HitKind.FALL
				|| kind == HitKind.OTHER) {
			return;
		}
		if (material(entity).kind() == GoreMaterial.Kind.NONE) {
			return;
		}

		Vector3d point = new Vector3d(hit.point().x, hit.point().y, hit.point().z);
		Vector3d dir;
		// Only a large entity (scale at least 1.2) keeps a blast's own nonzero direction. Other
		// blasts carve from the hit point toward the aim or the body's middle.
		if (kind == HitKind.EXPLOSION && BodySize.scale(entity) >= 1.2
				&& hit.direction().lengthSqr() > 1e-6) {
			dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		} else if (kind == HitKind.EXPLOSION) {
			// Blasts carve toward the aim point or the middle of the body.
			Vector3d center = aim != null ? new Vector3d(aim)
					: new Vector3d(entity.getX(), entity.getY() + entity.getBbHeight() * 0.5,
					entity.getZ());
			dir = center.sub(point);
		} else {
			dir = new Vector3d(hit.direction().x, hit.direction().y, hit.direction().z);
		}
		BladeCut cut = hit.cut();
		// An entity with a corpse counts as not living, even if it is still alive.
		boolean living = entity.isAlive()
				&& RagdollManager.get().corpseOf(entity) == null;
		@Nullable Vector3d anchor = null;
		boolean clientCut = isClientCut(hit);
		// The anchor records where a living entity was, from the cut's anchor or the server
		// position. Blasts get no anchor, and neither do client hits without a blade cut or cuts
		// that FirstPersonCuts recentres.
		if (living && kind != HitKind.EXPLOSION && (!clientCut || cut != null)
				&& (cut == null || !FirstPersonCuts.recentres(cut))) {
			anchor = cut != null ? new Vector3d(cut.anchor().x, cut.anchor().y, cut.anchor().z)
					: serverPosition(entity);
		}
		if (cut != null && kind == HitKind.MELEE && cut.followed() && anchor != null) {
			// Stabs follow their axis and other cuts their travel. A near-zero vector keeps the
			// earlier direction.
			Vec3 way = cut.kind() == BladeCut.Kind.STAB && cut.axis() != null ? cut.axis() : cut.travel();
			if (way != null && way.lengthSqr() > 1e-8) {
				dir = new Vector3d(way.x, way.y, way.z);
			}
		} else if (cut != null && kind == HitKind.MELEE && cut.followed()) {
			// Without an anchor, move the cut from where it was made to where the entity is now.
			Vec3 offset = clientCut ? Vec3.ZERO :
					entity.position().subtract(cut.anchor());
			cut = cut.shifted(offset);
			point.add(offset.x, offset.y, offset.z);
			if (FirstPersonCuts.recentres(cut)) {
				FirstPersonCuts.Placed placed = FirstPersonCuts.place(entity, cut);
				if (placed != null) {
					cut = placed.cut();
					point.set(placed.struck().x, placed.struck().y, placed.struck().z);
				}
			}
			Vec3 way = cut.kind() == BladeCut.Kind.STAB && cut.axis() != null ? cut.axis() : cut.travel();
			if (way != null && way.lengthSqr() > 1e-8) {
				dir = new Vector3d(way.x, way.y, way.z);
			}
		}
		// A non-finite point or direction, or a direction of near-zero length, drops the hit
		// without queueing anything.
		if (Double.isFinite(point.x) && Double.isFinite(point.y) && Double.isFinite(point.z)
				&& Double.isFinite(dir.x) && Double.isFinite(dir.y) && Double.isFinite(dir.z)
				&& !(dir.lengthSquared() < 1e-8)) {
			dir.normalize();
			EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
			double now = RenderState.now();
			boolean awaitClient = false;
			BladeCut serverCut = hit.cut();
			// Only a server melee cut is checked against CLIENT_CUTS. It may also be flagged to
			// wait for the client's trace.
			if (serverCut != null && kind == HitKind.MELEE && !isClientCut(hit)) {
				// A server cut already drawn by this client is skipped unless it is bigger or longer.
				ClientCut done = CLIENT_CUTS.get(entity);
				if (done != null && done.attacker == serverCut.attacker()
						&& now - done.time < 0.6 && !big
						&& !longer(serverCut.sweptLength(), done.length)) {
					return;
				}
				awaitClient = entity.isAlive()
						&& EfCorpseSwings.tracing(serverCut.attacker(), now);
			}
			// Buckshot pellets land close together, so they need a tighter sameness radius.
			double sameWithin = hit.calibre() == Calibre.BUCKSHOT ? 0.0009 : 0.01;
			// Blade hits match by cut equality. Other hits match by distance: under 0.1 block
			// (sqrt 0.01), or 0.03 (sqrt 0.0009) for buckshot.
			boolean same = hit.cut() != null ? hit.cut().equals(d.lastCut)
					: d.lastPoint != null && d.lastPoint.distanceSquared(point) < sameWithin;
			// A repeat within 0.5 seconds is dropped, unless it is big and the last one was not.
			if (same && now - d.lastTime < 0.5 && (!big || d.lastBig)) {
				// A repeated hit only lends its follow to a matching pending wound.
				if (follow != null) {
					Vector3d p = point;
					d.pending.replaceAll(q -> q.follow == null && q.cut == null
							&& q.point.distanceSquared(p) < 0.01 ? q.following(follow) : q);
				}
				return;
			}
			// Stored even when the wound ends up held or over the cap, so the next duplicate check
			// uses this hit.
			d.lastCut = hit.cut();
			d.lastPoint = point;
			d.lastTime = now;
			d.lastBig = big;
			float damage = hit.damage();
			boolean bigSwing = cut != null && cut.heavy();
			// Light melee damage is scaled by the meleeWounds setting, and a big hit stays big
			// only if the scaled damage is at least 8. For example, 10 damage times 0.5 gives 5,
			// so big becomes false.
			if (kind == HitKind.MELEE && !bigSwing) {
				damage *= ((Double) VisceralConfig.CLIENT.meleeWounds.get()).floatValue();
				big &= damage >= 8f;
			}
			dropStale(d, now);
			Pending made = new Pending(point, dir, woundTool(hit), hit.hint(), damage, big, part, now,
					hit.burning(), kind == HitKind.MELEE ? cut : null, awaitClient,
					anchor, CorpseHits.seed(), follow, hit.calibre(), hit.woundSize());
			// A client cut on a living entity waits for the server's verdict.
			if (clientCut && living && ClientHooks.serverHasMod()) {
				ClientCut mine = CLIENT_CUTS.get(entity);
				// The verdict comes from recentVerdict, or is taken as yes when OwnHits says this
				// attacker cuts at once. With no verdict yet, the wound is held instead of queued.
				// A no verdict discards it.
				@Nullable Boolean said = recentVerdict(d,
						mine != null ? mine.attacker : -1, now);
				if (said == null && mine != null
						&& OwnHits.cutsAtOnce(entity, mine.attacker)) {
					said = Boolean.TRUE;
				}
				if (said == null) {
					// Held wounds older than 0.6 seconds are pruned first. At most 8 are held, and
					// extras are lost.
					d.held.removeIf(p -> now - p.time > 0.6);
					if (d.held.size() < 8) {
						d.held.add(made);
					}
					return;
				}
				if (!said) {
					return;
				}
			}
			// At most 8 wounds are pending. Further hits are silently dropped.
			if (d.pending.size() < 8) {
				d.pending.add(made);
			}
		}
	}

	static VoxelCarver.Tool woundTool(final HitInfo hit) {
		// A melee blade cut picks its tool from the cut kind. Every other hit picks it from the
		// hit kind and weapon, with toolFor as the default.
		return hit.cut() != null && hit.kind() == HitKind.MELEE
				? WeaponWounds.cutTool(hit.cut().kind())
				: WeaponWounds.tool(hit.kind(), hit.weapon(), toolFor(hit));
	}

	static void queueContact(final LivingEntity entity, final Vec3 point, final Vec3 dir,
			final VoxelCarver.Tool tool, final float damage, final PartHint hint) {
		// Unlike queue, contacts skip the duplicate and verdict checks. Zero, negative or NaN
		// damage is rejected by !(damage > 0f).
		if (!enabled() || GoreEffects.sink != null
				|| material(entity).kind() == GoreMaterial.Kind.NONE
				|| !(damage > 0f) || dir.lengthSqr() < 1e-8) {
			return;
		}
		double now = RenderState.now();
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		dropStale(d, now);
		Vec3 way = dir.normalize();
		if (d.pending.size() < 8) {
			d.pending.add(new Pending(new Vector3d(point.x, point.y, point.z),
					new Vector3d(way.x, way.y, way.z), tool, hint, damage, false,
					null, now, false, null, false, serverPosition(entity), 0));
		}
	}

	/** Queues an acid wound entering from a random direction toward the middle of the body. */
	static void queueAcid(final LivingEntity entity, final float strength) {
		if (!enabled() || material(entity).kind() == GoreMaterial.Kind.NONE) {
			return;
		}
		AABB box = entity.getBoundingBox();
		Vector3d center = new Vector3d(box.getCenter().x, box.getCenter().y, box.getCenter().z);
		// The vertical part is scaled by 0.6, so acid tends to enter from the sides rather than
		// from above or below.
		Vector3d dir = new Vector3d(RANDOM.nextGaussian(), RANDOM.nextGaussian() * 0.6,
				RANDOM.nextGaussian());
		// A near-zero random vector would not normalize, so a fixed direction is used.
		if (dir.lengthSquared() < 1e-6) {
			dir.set(1, 0, 0);
		}
		dir.normalize();
		EntityDamage d = DAMAGE.computeIfAbsent(entity, e -> new EntityDamage());
		dropStale(d, RenderState.now());
		if (d.pending.size() < 8) {
			// The wound starts 0.3 blocks back from the centre along -dir and carves along dir
			// toward it.
			d.pending.add(new Pending(new Vector3d(center).fma(-0.3, dir), dir,
					VoxelCarver.Tool.ACID, PartHint.NONE, strength, false, null,
					RenderState.now(), false, null, false, null, 0));
		}
	}

	static VoxelCarver.Tool toolFor(final HitInfo hit) {
		return switch (hit.kind()) {
			case EXPLOSION -> VoxelCarver.Tool.BLAST;
			case HITSCAN -> VoxelCarver.Tool.BULLET;
			// Fast projectiles, at speed 90 or more, cut like bullets. Slower ones cut like
			// arrows.
			case PROJECTILE -> hit.projectileSpeed() >= 90f
					? VoxelCarver.Tool.BULLET : VoxelCarver.Tool.ARROW;
			case MELEE -> switch (hit.weapon()) {
				case BLADE -> VoxelCarver.Tool.BLADE;
				case CHOP -> VoxelCarver.Tool.CHOP;
				case BLUNT -> VoxelCarver.Tool.BLUNT;
				case PIERCE -> VoxelCarver.Tool.ARROW;
				case NONE -> VoxelCarver.Tool.OTHER;
			};
			default -> VoxelCarver.Tool.OTHER;
		};
	}

	// --- Posing ------------------------------------------

	/**
	 * Called once the entity's parts are posed: applies pending wounds and hides the parts
	 * that are drawn as carved voxels this frame.
	 */
	static void onPosed(final LivingEntity entity, final PoseModel info, final Matrix4f entityFrame,
			@Nullable final Corpse corpse) {
		// Cleared for every posed entity, so these sets reflect only the current entity.
		CARVED.clear();
		VOXELED.clear();
		EntityDamage d = DAMAGE.get(entity);
		// An entity waiting for hard cracks gets damage state before any wound arrives.
		if (d == null && enabled()
				&& HardCracks.waiting(entity) && !entity.isInvisible()) {
			d = new EntityDamage();
			DAMAGE.put(entity, d);
		}
		// Robes apply only to corpses, and only while carving is enabled.
		Robe robe = corpse != null && enabled() ? robeOf(info) : null;
		boolean dust = corpse != null && corpse.dust != null;
		boolean sand = SandVoxels.tracks(entity)
				&& (corpse == null || SandVoxels.posesRagdoll(entity));
		boolean bitten = SandBitesClient.tracks(entity);
		boolean jawed = !JAW_BITES.isEmpty() && JAW_BITES.containsKey(entity) && enabled();
		// Any effect that draws voxels needs damage state, even without wounds.
		if (d == null && (robe != null || dust || sand || bitten || jawed)
				&& !entity.isInvisible()) {
			d = new EntityDamage();
			DAMAGE.put(entity, d);
		}
		// Dust, sand and bites still run with carving disabled. Invisible entities are never
		// processed.
		if (d == null || !(enabled() || dust || sand || bitten) || entity.isInvisible()) {
			return;
		}
		d.posedFrame = RenderState.frame;
		// Must run before drain, so wounds carve into parts of the current model.
		useModel(d, info);
		if (dust && corpse.dust.wantsParts() && corpse.rig != null
				&& DustFade.mayBuild()) {
			DustFade.build(corpse, dustParts(corpse, d, info), info, MobTextures.of(entity));
		}

		// With no overlays, the torso itself is the robe. New parts still respect mostParts and
		// the corpse's hidden parts, and every robe part is forced to draw as voxels.
		if (robe != null) {
			List<Object> overlays = robe.overlays().isEmpty()
					? List.of(robe.torso()) : robe.overlays();
			for (Object part : overlays) {
				if (!d.parts.containsKey(part) && d.parts.size() < mostParts(info)
						&& !corpse.hiddenParts.contains(part)) {
					List<CubeGeo> cubes = info.cubeGeometry(part);
					if (!cubes.isEmpty()) {
						d.parts.put(part, newState(entity, info, part, cubes));
					}
				}
				@Nullable final PartState s = d.parts.get(part);
				if (s != null) {
					// Robe parts are drawn as voxels even when uncarved.
					s.alwaysDraw = true;
				}
			}
		}
		Map<Object, Matrix4f> world = PoseWorldCache.get(entity, info, entityFrame);
		// Wounds are carved before the cracks, sand and bite passes. Each of those passes runs
		// under Safe.run with its own label.
		drain(entity, d, info, world, corpse);
		Safe.run("hard cracks", () -> HardCracks.posed(entity, info, world, corpse));
		if (sand) {
			EntityDamage posedNow = d;
			Safe.run("sand voxels", () -> sandPosed(entity, posedNow, info, world, corpse));
		}
		if (bitten) {
			EntityDamage posedNow = d;
			Safe.run("sand bites", () -> bitesPosed(entity, posedNow, info, world, corpse));
		}
		if (jawed) {
			EntityDamage posedNow = d;
			Safe.run("carnivore bites", () -> jawPosed(entity, posedNow, info, world, corpse));
		}
		startRegrowth(entity, d, info);

		if (d.parts.isEmpty()) {
			return;
		}
		// LOD 1 or higher counts as far away.
		boolean far = corpse != null && corpse.lod >= 1;
		@Nullable ResourceLocation drawn = MobTextures.of(entity);
		if (drawn != null) {
			d.texture = drawn;
		}
		d.form = corpse != null ? corpse.form() : StatueTextures.formOf(entity);
		PoseRestore.saveOnce(info);
		for (final Map.Entry<Object, PartState> e : d.parts.entrySet()) {
			Object part = e.getKey();
			final PartState s = e.getValue();
			Matrix4f m = world.get(part);
			// Skips parts with no matrix, undamaged parts that are not forced, and hidden parts.
			// Far away, it also skips lightly carved parts. For example, a part with nothing
			// dropped, no burn plan, no strip mode and 90 of 100 voxels solid skips, since 0.9 ≥
			// 0.85.
			if (m == null || !s.carver.damaged() && !s.alwaysDraw
					|| !info.isShown(part)
					|| corpse != null && corpse.hiddenParts.contains(part)
					|| far && s.alwaysDraw && !s.carver.damaged()
					|| s.trimmed && s.mesh == null && !admitTrimmed()
					// Far away, barely carved parts keep their normal model.
					|| far && s.burnPlan == null && s.stripMode == null && s.dropped == 0
					&& s.carver.solidCount() >= 0.85 * s.carver.totalCount()
					|| far && s.stripMode == Strip.DECAY && s.burnPlan != null
					&& s.burned <= s.burnPlan.size() * 0.35 && s.dropped == 0
					&& s.carver.solidCount() >= 0.6 * s.carver.totalCount()) {
				continue;
			}
			// The normal model part is hidden so only the voxels draw.
			info.setShown(part, false);
			VOXELED.add(part);
			// Dropped or swinging parts are not counted as merely carved.
			boolean carvedOnly = s.dropped == 0 && s.pendulum == null;
			if (carvedOnly) {
				CARVED.add(part);
			}
			s.wornNow.clear();
			// Garments are covered only on opaque parts that are not stripped or burning. A
			// garment is hidden only if its own state is absent or neither damaged nor forced, so
			// carved garments draw themselves.
			if (!s.translucent && s.stripMode == null && s.burnPlan == null) {
				// Garments over this part are hidden and drawn as a cover on its voxels.
				for (Garment g : garmentsOver(info, part)) {
					PartState own = d.parts.get(g.part());
					if (info.isShown(g.part())
							&& (own == null || !own.carver.damaged() && !own.alwaysDraw)) {
						info.setShown(g.part(), false);
						coverOf(s, g, material(entity).bleeds());
						s.wornNow.add(g);
						if (carvedOnly) {
							FOLLOWS_CARVED.put(g.part(), part);
						}
					}
				}
			}
			// Followers of this part are hidden with it.
			for (Map.Entry<Object, Object> f : info.followerOf.entrySet()) {
				if (f.getValue() == part) {
					info.setShown(f.getKey(), false);
					if (carvedOnly) {
						FOLLOWS_CARVED.put(f.getKey(), part);
					}
				}
			}
			// Runs after the garment and follower hiding, so every part riding on this one is
			// already hidden. Parts cut off below this one are hidden with their whole subtree.
			trim(info, part, s);
			brims(info, part, s);
			for (Object child : s.cutChildren) {
				hideTree(info, child);
			}
			// Copies the matrix into the part state so the voxels draw in this frame's pose.
			s.world.set(m);
			s.seenFrame = RenderState.frame;
			swing(s, m, far);
			// Swinging parts and far parts never skirt, and skirtOn is reset so an earlier skirt
			// does not linger.
			Robe worn = robeOf(info);
			if (worn != null && worn.flexes(part) && !s.swinging) {
				if (far) {
					s.skirtOn = false;
				} else {
					skirt(s, m, info, world, worn, corpse);
				}
			} else {
				s.skirtOn = false;
			}
		}
		// While posingUnseen is set, the seen frame and voxeled entity are left as they were.
		if (posingUnseen) {
			return;
		}
		d.seenFrame = RenderState.frame;
		d.seenAt = RenderState.frameTime;
		if (!VOXELED.isEmpty()) {
			voxeledEntity = entity;
			voxeledDamage = d;
		}
	}

	/** Bind {@code info} to {@code d}, dropping parts carved on a different model. */
	private static void useModel(final EntityDamage d, final PoseModel info) {
		// Parts are cleared only when switching from one model to another. Binding the first model
		// keeps any parts already present.
		if (d.model != info) {
			if (d.model != null) {
				d.parts.clear();
			}
			d.model = info;
		}
	}

	private static void drain(final LivingEntity entity, final EntityDamage d, final PoseModel info,
			final Map<Object, Matrix4f> world, @Nullable final Corpse corpse) {
		if (d.pending.isEmpty()) {
			return;
		}
		// A dying entity may get its corpse a little later; wounds briefly wait for it.
		boolean awaitCorpse = corpse == null && entity.isDeadOrDying()
				&& VisceralConfig.CLIENT.ragdollsEnabled.get();
		List<Pending> later = new ArrayList<>();
		// Iterates a copy, and pending is rebuilt from the later list at the end. For example,
		// with carveAllowed false, a wound 0.2 seconds old is kept, one 0.35 seconds old is carved
		// and one 0.6 seconds old is discarded.
		for (final Pending p : new ArrayList<>(d.pending)) {
			double age = RenderState.now() - p.time;
			if (awaitCorpse && age < 0.3) {
				later.add(p);
				continue;
			}
			// A wound flagged to wait for the client waits up to 0.25 seconds.
			if (p.awaitClient && age < 0.25) {
				later.add(p);
				continue;
			}
			if (age >= 0.5 || carveAllowed() || age >= 0.3) {
				// Wounds older than half a second are dropped.
				if (age < 0.5) {
					// Carving time is added both to carveNanos and to the CARVE section of Perf.
					long t = Perf.start();
					long began = System.nanoTime();
					// Each wound is re-anchored to where the entity or corpse is drawn now before
					// it is carved.
					apply(entity, d, info, world, p.reanchored(drawnAt(entity, corpse)), corpse);
					carveNanos += System.nanoTime() - began;
					Perf.stop(Perf.Section.CARVE, t);
				}
			} else {
				later.add(p);
			}
		}
		d.pending.clear();
		d.pending.addAll(later);
	}
}
