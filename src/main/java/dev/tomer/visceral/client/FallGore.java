/*
 * takes a fall-gore packet from the server and turns it into local effects. a body with a ragdoll
 * gets the landing passed on to it. otherwise standing carves a contact into the body's voxels.
 * for materials that bleed it also throws blood and may leave a pool. FallContact scales each of
 * these by fall height.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.MobBlacklist;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.gore.VoxelCarver;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.FallContact;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.net.FallGorePacket;
import dev.tomer.visceral.size.BodySize;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * the client side of a hard fall: a ragdoll takes the landing itself, a standing body gets carved and bleeds where it hit.
 */
final class FallGore {
  private FallGore() {}

  static void onPacket(FallGorePacket p) {
    Minecraft mc = Minecraft.getInstance();
    // non-finite positions or heights are dropped before any lookup.
    if (mc.level == null || !Double.isFinite(p.x() + p.y() + p.z())
      || !Float.isFinite(p.height())) return;
    Entity e = mc.level.getEntity(p.id());
    /* only living, non-blacklisted entities */
    if (!(e instanceof LivingEntity living) || MobBlacklist.listed(living)) return;
    BodyRegion[] all = BodyRegion.values();
    // an out-of-range region index falls back to TORSO.
    BodyRegion region = p.region() >= 0 && p.region() < all.length ? all[p.region()] : BodyRegion.TORSO;
    double now = RenderState.now();
    Corpse body = RagdollManager.get().corpseOf(living);
    if (body != null) body.landedHard(region, p.height(), now);
    else standing(living, region, new Vec3(p.x(), p.y(), p.z()), p.height(), now);
  }

  /** gibs need the gibs option, full gore and streamer-safe mode off. */
  static boolean gibsAllowed() {
    VisceralConfig.Client cfg = VisceralConfig.CLIENT;
    return cfg.gibs.get()
      && VisceralConfig.look(cfg.goreLevel) == VisceralConfig.GoreLevel.FULL
      && !VisceralConfig.look(cfg.streamerSafe);
  }

  private static void standing(LivingEntity e, BodyRegion region, Vec3 at, double height, double now) {
    GoreMaterial mat = GoreMaterials.forEntity(e, RagdollProfiles.forType(e.getType()));
    // a carve of 0 or less skips carving; blood is decided separately below.
    float carve = FallContact.carve(height);
    if (carve > 0) {
      /* a standing body has no corpse behind it: queue the contact from below, blunt if gibs are allowed, else a bruise */
      boolean gibs = gibsAllowed() && FallContact.chips(height) > 0;
      PartHint hint = region == BodyRegion.HEAD ? PartHint.HEAD
        : region.isLeg() ? PartHint.LEG : PartHint.NONE;
      // the contact sits just above the landing point and pushes straight up, as if from the
      // ground.
      VoxelDamage.queueContact(e, at.add(0, 0.05, 0), new Vec3(0, 1, 0),
        gibs ? VoxelCarver.Tool.BLUNT : VoxelCarver.Tool.BRUISE, carve, hint);
    }
    int drops = FallContact.burst(height);
    if (drops > 0 && mat.bleeds()) {
      /* only bleeding materials leave blood */
      GoreEffects.burst(at.add(0, 0.1, 0), mat, drops, 0.12 + 0.006 * Math.min(height, 60), BodySize.scale(e));
      float pool = FallContact.pool(height);
      // pool radius is 0.4 + 1.5 * pool, capped at 1.6. e.g. pool 0.5 gives 1.15.
      if (pool > 0 && mat.decals()) DecalManager.addPool(at.add(0, 0.05, 0),
        (float) Math.min(1.6, 0.4 + pool * 1.5), mat.color(), now);
    }
  }
}
