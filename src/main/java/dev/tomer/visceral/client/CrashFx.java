/*
 * Turns a corpse's landing into client-side ground feedback. landed is the single entry point. It
 * plays the thud, and a flesh hit for bleeding corpses after a fall of at least 12. Then it finds
 * the floor under the impact and, only for a solid block with no fluid, calls dust, crack,
 * HeroDebris.burst and blood in turn. FallCrash sizes each of these from the fall height and the
 * corpse's size. All landings share one RANDOM and the nextCrack counter, which crack uses to hand
 * out overlay ids.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.gore.DecalManager;
import dev.tomer.visceral.client.gore.GoreEffects;
import dev.tomer.visceral.hit.FallCrash;
import dev.tomer.visceral.platform.Dims;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/**
 * The landing crash's ground feedback: sounds, dust, cracks, debris and blood, each scaled by the
 * fall height and the corpse's size through {@link FallCrash}.
 */
final class CrashFx {

  private static final RandomSource RANDOM = RandomSource.create();

  /**
   * First of a block of breaker ids reserved for the crack overlay. Ids are cycled through
   * {@link #CRACKS} slots so cracks from different landings coexist instead of one overwriting the
   * next.
   */
  private static final int CRACK_IDS = -1073733632;

  /**
   * Must stay a power of two: crack masks the counter with CRACKS - 1, so ids run from CRACK_IDS
   * to CRACK_IDS + 1023, and after 1024 cracked blocks the oldest ids are reused.
   */
  private static final int CRACKS = 1024;

  /**
   * Grows by one per cracked block, not per landing; overflowing past Integer.MAX_VALUE does no
   * harm because only its low ten bits are used.
   */
  private static int nextCrack;

  private CrashFx() {}

  /**
   * Played once when a corpse lands. {@code at} is the impact point; the ground effects anchor on
   * the surface found under it.
   */
  static void landed(Corpse corpse, Vector3d at, double height, double now) {
    Minecraft mc = Minecraft.getInstance();
    ClientLevel level = mc.level;
    // Preview corpses, and any landing while GoreEffects.sink is set, get no crash effects at all,
    // not even sound.
    if (level == null || corpse.preview || GoreEffects.sink != null) {
      return;
    }
    Vec3 point = new Vec3(at.x, at.y, at.z);
    // The surface search starts half a block above the impact point; a null result ends the method
    // after the sounds.
    Vec3 surface = HeroFx.surfaceUnder(level, point.add(0, 0.5, 0), 3);
    double size = corpse.size;
    double width = Dims.width(corpse.entity.getType().getDimensions());

    float volume = FallCrash.volume(height, size);
    // The landing thud plays even when there is no floor to throw dust off.
    Sounds.play(at, "hero.landing", volume, 0.72f + RANDOM.nextFloat() * 0.10f);
    // A flesh impact on top for bleeding corpses after a long fall.
    boolean bleeds = corpse.gore.bleeds() && !corpse.frozen;
    if (bleeds && height >= 12.0) {
      Sounds.play(at, "hero.flesh", volume * 0.6f, 0.7f + RANDOM.nextFloat() * 0.10f);
    }
    if (surface == null) {
      return;
    }
    // Sampling 0.01 below the surface picks the block whose top is the surface; at an exact
    // boundary such as y = 64.0 the point itself would fall in the block above.
    BlockPos under = BlockPos.containing(surface.x, surface.y - 0.01, surface.z);
    BlockState floor = level.getBlockState(under);
    if (floor.isAir() || !floor.getFluidState().isEmpty()) {
      return; // no ground effects on air or fluid
    }

    dust(level, surface, floor, FallCrash.dust(height, size), width, height);

    // A negative stage means the fall was too light to crack the floor, and the break sound and
    // crunch are skipped with it.
    int stage = FallCrash.crackStage(height, size);
    if (stage >= 0) {
      crack(level, under, stage, FallCrash.crackReach(height, size, width));
      // The floor block's own break sound, quieter and lower.
      SoundType type = floor.getSoundType(level, under, null);
      Sounds.play(
          at, type.getBreakSound(), volume * 0.5f * type.getVolume(), type.getPitch() * 0.7f);
      if (stage >= 3) {
        Sounds.play(at, "hero.crunch", volume * 0.6f, 0.8f + RANDOM.nextFloat() * 0.1f);
      }
    }
    double crater = FallCrash.crater(height, size);
    if (crater > 0.0) {
      HeroDebris.burst(level, surface, crater, width * 0.4);
    }

    // Knocked-down corpses leave blood only after a fall of at least 12, the same threshold as the
    // flesh sound.
    if (bleeds && corpse.gore.decals() && (!corpse.knockdown || height >= 12.0)) {
      blood(level, corpse, surface, height, now);
    }
  }

  /**
   * Block particles of the floor thrown up and outward from the impact, spread over a disc that
   * grows with the corpse's width and flying faster with the fall height.
   */
  private static void dust(
      ClientLevel level, Vec3 at, BlockState floor, int count, double width, double height) {
    // Blocks whose render shape is INVISIBLE get no dust particles.
    if (floor.getRenderShape() == RenderShape.INVISIBLE) {
      return;
    }
    BlockParticleOption grain = new BlockParticleOption(ParticleTypes.BLOCK, floor);
    // Example: width 0.6 gives reach 0.66; height 10 gives speed 0.24, and the 0.45 cap is reached
    // at height 27.5.
    double reach = 0.3 + width * 0.6;
    double speed = Math.min(0.45, 0.12 + height * 0.012);
    for (int i = 0; i < count; i++) {
      double angle = RANDOM.nextDouble() * Math.PI * 2;
      // The square root spreads particles evenly over the disc instead of crowding them at the
      // centre.
      double radius = reach * Math.sqrt(RANDOM.nextDouble());
      // Outward push is 40 to 100 percent of speed, and the upward velocity below is 0.08 plus up
      // to speed.
      double push = speed * (0.4 + 0.6 * RANDOM.nextDouble());
      level.addParticle(
          grain,
          at.x + Math.cos(angle) * radius,
          at.y + 0.05,
          at.z + Math.sin(angle) * radius,
          Math.cos(angle) * push,
          0.08 + speed * RANDOM.nextDouble(),
          Math.sin(angle) * push);
    }
  }

  /**
   * Cracks fanning out from the landing point, deepest at the centre and fading toward the rim.
   * They use the game's block-damage overlay, so the renderer draws and clears them.
   */
  private static void crack(ClientLevel level, BlockPos centre, int stage, int reach) {
    for (int dx = -reach; dx <= reach; dx++) {
      for (int dz = -reach; dz <= reach; dz++) {
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The stage drops with distance from the centre.
        int remaining = stage - (int) Math.round(dist * 2.5);
        if (dist > reach + 0.5 || remaining < 0) {
          continue;
        }
        // If the block at this level has no collision, try the one below it.
        BlockPos pos = centre.offset(dx, 0, dz);
        if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
          pos = pos.below();
          if (level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()) {
            continue; // nothing solid to crack
          }
        }
        // Each cracked block takes a fresh id, so a new landing adds overlays instead of moving
        // ones already shown; the mask keeps the offset in 0..1023 even once nextCrack turns
        // negative.
        Minecraft.getInstance()
            .levelRenderer
            .destroyBlockProgress(CRACK_IDS + (nextCrack++ & (CRACKS - 1)), pos, remaining);
      }
    }
  }

  /**
   * A blood pool at the impact, splats scattered around it on whatever floor lies under each, and a
   * gore burst when any splats were thrown.
   */
  private static void blood(
      ClientLevel level, Corpse corpse, Vec3 at, double height, double now) {
    int color = corpse.gore.color();
    float pool = FallCrash.pool(height);
    if (pool > 0.0f) {
      DecalManager.addPool(at.add(0, 0.02, 0), pool, color, now);
    }
    int drops = FallCrash.splashes(height);
    // Example: height 8 gives reach 1.0, and heights of 24 and above give the maximum 2.0; each
    // splat lands 40 to 100 percent of reach from the centre.
    double reach = 0.5 + Math.min(1.5, height / 16.0);
    for (int i = 0; i < drops; i++) {
      double angle = RANDOM.nextDouble() * Math.PI * 2;
      double radius = reach * (0.4 + 0.6 * RANDOM.nextDouble());
      Vec3 above = new Vec3(
          at.x + Math.cos(angle) * radius, at.y + 0.6, at.z + Math.sin(angle) * radius);
      // A spot with no floor found gets no splat, yet it still counts in drops for the burst size
      // below.
      Vec3 floor = HeroFx.surfaceUnder(level, above, 2);
      if (floor == null) {
        continue;
      }
      // Points outward along the splat's own angle and slightly downward.
      Vec3 way = new Vec3(Math.cos(angle) * 0.3, -0.2, Math.sin(angle) * 0.3);
      DecalManager.addSplat(
          floor.add(0, 0.01, 0), Direction.UP, 0.10f + RANDOM.nextFloat() * 0.18f, color, now, way);
    }
    // The burst spawns 4 particles plus one per splat attempted.
    if (drops > 0) {
      GoreEffects.burst(at.add(0, 0.2, 0), corpse.gore, 4 + drops, 0.25);
    }
  }
}
