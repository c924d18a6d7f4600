/*
 * Each client tick, every nearby player caught mid-swing has its swept blade tested against
 * ragdoll corpses within reach and then against the recorded poses of living entities that have no
 * corpse. A contact counts only if the shared SwingBook accepts it as the first for that attack
 * phase. It then becomes a melee HitInfo whose push mixes the blade's tangent with the horizontal
 * direction from swinger to target. Corpses take the hit through CorpseHits and living entities
 * through VoxelDamage, and both get slash effects. The full cut shape is built lazily, once per
 * sweep, and shared by both halves. Any runtime or linkage failure sets the off flag, and nothing
 * here clears it again.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.SlashFx;
import dev.tomer.visceral.client.skeleton.PoseSnapshot;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.BladeCut;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.EpicFightSweeps;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.SwingDirection;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.VisceralEvents;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Lets Epic Fight swings cut ragdoll corpses and living entities on the client.
 *
 * Each tick, every striking player's swept blade is tested against the bodies
 * of nearby corpses and against the last recorded pose ({@link PoseWatch}) of
 * nearby living entities; the first contact per attack phase is cut.
 */
public final class EfCorpseSwings {
  /** How far from the swinger a body can be cut. */
  private static final double REACH = 6;
  /**
   * Shared by the corpse and living halves, so a corpse and a living entity are both gated by the
   * same first-contact check. The check is keyed on player id, attack, phase, elapsed time and the
   * target.
   */
  private static final SwingBook BOOK = new SwingBook();
  /**
   * Volatile so the tick handler and tracing() can read it without locking. Once true, every later
   * tick and every tracing() query is a no-op.
   */
  private static volatile boolean off;

  private EfCorpseSwings() {}

  public static void init() {
    VisceralEvents.addListener(TickEvent.ClientTickEvent.class, EfCorpseSwings::onTick);
    Visceral.LOGGER.info("Visceral: Epic Fight swings cut corpses");
  }

  private static void onTick(TickEvent.ClientTickEvent event) {
    // Only while ragdolls are enabled; switched off for good after a failure.
    if (off || event.phase != TickEvent.Phase.END
        || !VisceralConfig.CLIENT.ragdollsEnabled.get()) return;
    // Timed in a finally block, so ticks that fail and switch the feature off are still measured.
    long t = Perf.start();
    try {
      tick();
    } catch (RuntimeException | LinkageError e) {
      off = true;
      LogOnce.warn("Epic Fight swings on corpses (now off)", e);
    } finally { Perf.stop(Perf.Section.EF_SWINGS, t); }
  }

  private static void tick() {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    if (level == null || mc.isPaused()) return;
    RagdollManager manager = RagdollManager.get();
    double now = RenderState.now();
    for (Player player : level.players()) {
      if (!player.isAlive()) continue;
      // Players more than 64 blocks from the camera are skipped.
      if (player.distanceToSqr(RenderState.cam.x, RenderState.cam.y, RenderState.cam.z)
          > 4096.0) continue;
      float damage = attackDamage(player);
      EpicFightSweeps.Sweep sweep = EpicFightSweeps.striking(player, damage);
      // Null means the player is not in a striking part of an attack this tick.
      if (sweep == null) continue;
      BladeCut cut = sweep.cut();
      // Built lazily and at most once per sweep, only when something is hit.
      BladeCut[] whole = {null};
      // The one-element array is a mutable holder, because the lambda may only capture effectively
      // final locals. The first get() builds the cut and stores it, and later calls reuse it.
      Supplier<BladeCut> carve = () -> whole[0] != null ? whole[0]
          : (whole[0] = sweep.whole().get());
      for (Corpse c : manager.corpses()) {
        // Invalid corpses are skipped, as are those whose main body is more than REACH (6,
        // compared squared against 36) from the player's feet.
        if (c.invalid
            || c.mainBody().pos.distanceSquared(player.getX(), player.getY(), player.getZ())
                > REACH * REACH) continue;
        BladeCut.Contact contact = cut.contact(p -> touches(c, p), 6);
        if (contact == null) continue;
        // A knocked-down body whose entity is still alive is not cut where the
        // contact lies inside the entity's own box.
        if (c.knockdown && c.entity.isAlive()
            && c.entity.getBoundingBox().inflate(0.2).contains(contact.point())) continue;
        // Consulted only after the knockdown-box filter, so a contact rejected there never reaches
        // the book. The fell-back-on check below runs after it.
        if (!BOOK.firstContact(player.getId(), sweep.attack(), sweep.phase(), sweep.elapsed(), c)) continue;
        // The local player does not cut a body it just fell back on.
        if (player == mc.player && CorpsePunch.fellBackOn(c, now)) continue;
        // The full cut is built here on the first real hit, and the corpse is cut before
        // CorpsePunch hears the blade touched it.
        cut(player, c, carve.get(), contact, damage, now);
        CorpsePunch.bladeTouched(player, c);
      }
      // Runs for every striking player even when no corpse was hit, and it records the trace time
      // that tracing() reads.
      cutLiving(level, player, sweep, carve, damage, now);
    }
  }

  /** When each attacker's swing was last traced against living entities. */
  private static final Map<Integer, Double> TRACING = new HashMap<>();

  /**
   * True while the feature is on and this attacker's swing was traced less than 0.4 units of
   * RenderState.now() ago. For example, traced at 10.0, a query at 10.3 gives true and one at 10.5
   * gives false.
   */
  static boolean tracing(int attacker, double now) {
    Double at = TRACING.get(attacker);
    return !off && at != null && now - at < 0.4;
  }

  /**
   * The living half: the same swept shape, tested against the posed parts of
   * every nearby living entity without a corpse, each in its own frame.
   */
  private static void cutLiving(ClientLevel level, Player player, EpicFightSweeps.Sweep sweep,
      Supplier<BladeCut> carve, float damage, double now) {
    // Recorded before any entity is tested, so tracing() reports true even for a swing that hits
    // nothing.
    TRACING.put(player.getId(), now);
    BladeCut cut = sweep.cut();
    for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
        player.getBoundingBox().inflate(REACH), x -> x != player && x.isAlive())) {
      // Entities that already have a corpse are left to the corpse loop in tick().
      if (RagdollManager.get().corpseOf(e) != null) continue;
      Vector3d origin = new Vector3d(e.getX(), e.getY(), e.getZ());
      PoseSnapshot pose = PoseWatch.latest(e, origin, now);
      if (pose == null) continue;
      // The shown parts, each with its inverse, gathered once for the contact test.
      List<Object> parts = new ArrayList<>();
      List<Matrix4f> inverses = new ArrayList<>();
      List<float[]> bounds = new ArrayList<>();
      for (Map.Entry<Object, Matrix4f> en : pose.parts.entrySet()) {
        // Follower parts are skipped.
        float[] b = pose.info.bounds(en.getKey());
        // Parts without bounds, or not shown, are skipped as well as followers.
        if (b == null || !pose.info.isShown(en.getKey())
            || pose.info.followerOf.containsKey(en.getKey())) continue;
        parts.add(en.getKey());
        // The matrix is copied first because JOML's invert() works in place and would otherwise
        // alter the snapshot's own part matrix.
        inverses.add(new Matrix4f(en.getValue()).invert());
        bounds.add(b);
      }
      if (parts.isEmpty()) continue;
      BladeCut.Contact contact = cut.contact(p -> {
        // One scratch vector is reused for every part tested against the same probe point.
        Vector3f q = new Vector3f();
        for (int i = 0; i < inverses.size(); i++) {
          // The point is made relative to the entity origin before the inverse is applied, so each
          // part's matrix maps part-local space into origin-relative space.
          inverses.get(i).transformPosition((float) (p.x - origin.x),
              (float) (p.y - origin.y), (float) (p.z - origin.z), q);
          if (SwingBook.inBounds(bounds.get(i), q.x, q.y, q.z, 0.03f)) return true;
        }
        return false;
      }, 6);
      if (contact == null) continue;
      if (!BOOK.firstContact(player.getId(), sweep.attack(), sweep.phase(), sweep.elapsed(), e)) continue;
      // A near-zero tangent falls back to straight down, so the normalize never divides by zero.
      Vec3 t = contact.tangent().lengthSqr() > 1e-8 ? contact.tangent().normalize()
          : new Vec3(0, -1, 0);
      // Anchored at the pose's drawn origin when known, else the entity's
      // interpolated position.
      Vec3 drawn = pose.drawn != null ? new Vec3(pose.drawn.x, pose.drawn.y, pose.drawn.z)
          : e.getPosition(RenderState.partialTick);
      Vec3 away = new Vec3(drawn.x - player.getX(), 0, drawn.z - player.getZ());
      // When the swinger stands on the target's own column, the push uses a zero vector rather
      // than normalizing a vector of near-zero length.
      away = away.lengthSqr() < 1e-6 ? Vec3.ZERO : away.normalize();
      BladeCut placed = carve.get().withAnchor(drawn);
      // Because t is unit length, contact.point().subtract(t) lies one block back along the
      // blade's travel from the contact.
      HitInfo hit = new HitInfo(contact.point(), SwingDirection.physicalPush(t, away),
          contact.point().subtract(t), HitKind.MELEE, PartHint.NONE, damage, 0f, 0f,
          placed.weaponType(WeaponType.of(player)), false, placed);
      VoxelDamage.clientCut(e, hit, player.getId());
      // Only the local player's own hits are reported to OwnHits. Every swinger's hit goes to
      // VoxelDamage with its id.
      if (player == Minecraft.getInstance().player) OwnHits.traced(e, hit);
      GoreMaterial gore = GoreMaterials.forEntity(e,
          RagdollProfiles.forType(e.getType()));
      double dv = RagdollManager.deltaV(hit);
      Safe.run("slash fx", () -> SlashFx.onCut(e, hit, gore, dv));
    }
  }

  /** Does any enabled body of the corpse contain this world point? */
  static boolean touches(Corpse c, Vec3 p) {
    // Disabled bodies never count. Each enabled body is tested as an oriented box with a 0.03
    // margin, and the first box that contains the point ends the loop.
    for (RigidBody b : c.ragdoll.bodies) {
      if (!b.disabled && SwingBook.inBox(b.pos, b.rot, b.halfExtents,
          p.x, p.y, p.z, 0.03)) return true;
    }
    return false;
  }

  /**
   * Unlike the living path, the cut is anchored at the entity's position and the push direction
   * comes from the main body's position. The single deltaV feeds both CorpseHits and the slash
   * effects, so the two agree.
   */
  static void cut(Player player, Corpse c, BladeCut cut, BladeCut.Contact contact,
      float damage, double now) {
    Vec3 t = contact.tangent().lengthSqr() > 1e-8 ? contact.tangent().normalize()
        : new Vec3(0, -1, 0);
    // Horizontal direction from the swinger to the corpse.
    Vec3 away = new Vec3(c.mainBody().pos.x - player.getX(), 0,
        c.mainBody().pos.z - player.getZ());
    away = away.lengthSqr() < 1e-6 ? Vec3.ZERO : away.normalize();
    Vec3 dir = SwingDirection.physicalPush(t, away);
    BladeCut placed = cut.withAnchor(c.entity.position());
    HitInfo hit = new HitInfo(contact.point(), dir, contact.point().subtract(t),
        HitKind.MELEE, PartHint.NONE, damage, 0f, 0f,
        placed.weaponType(WeaponType.of(player)), false, placed);
    double dv = RagdollManager.deltaV(hit);
    CorpseHits.local(c, hit, dv, now);
    Safe.run("slash fx", () -> SlashFx.onCut(c.entity, hit, c.gore, dv));
  }

  /** The damage an Epic Fight swing is dealt with, from the main-hand item. */
  static float attackDamage(Player player) {
    return EdgeQuality.damageOf(player.getMainHandItem());
  }
}
