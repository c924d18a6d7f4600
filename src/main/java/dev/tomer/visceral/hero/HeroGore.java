/*
 * Applies the two heaviest outcomes of a hero's blow on a body. crush breaks the body's frame and
 * damages it, or kills it outright. burst plays the burst's sounds and sends its effect.
 */
package dev.tomer.visceral.hero;

import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.net.HeroFxPacket;
import dev.tomer.visceral.net.VisceralNetwork;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/** The extreme outcomes of a hero's blow: crushing a body and bursting it. */
public final class HeroGore {

  private HeroGore() {}

  /**
   * Crushes a body: its frame is broken by {@code crack} and it takes {@code crack} as damage, or
   * enough to kill it when {@code kill} is set. Bosses only take {@code crack} as plain damage.
   */
  static void crush(ServerPlayer hero, @Nullable LivingEntity body, float crack, boolean kill) {
    // A missing, dead or untouchable body is left alone.
    if (body == null || !body.isAlive() || !HeroBlast.mayTouch(hero, body)) return;
    if (Chemistry.boss(body)) { // bosses take plain damage only
      HeroBlast.hurt(hero, body, crack);
      return;
    }
    // The frame is broken first, so the killing amount below reads health and absorption after the
    // break.
    Combat.breakBody(body, crack, 0);
    HeroBlast.hurt(hero, body,
        kill ? HeroMath.killing(body.getHealth() + body.getAbsorptionAmount()) : crack);
  }

  /** Bursts a body: flesh and bone sounds, lower-pitched the harder the blow, and the effect sent to
   *  players nearby. */
  static void burst(ServerPlayer hero, ServerLevel level, int bodyId, Vec3 at, double force) {
    // Force drives volume and pitch: at force 2 the flesh sound plays at volume 3.4 and pitch 1.05
    // - 0.5 = 0.55.
    float f = (float) force;
    HeroSerum.sound(level, at, "hero.flesh", 1.4F + f, 1.05F - 0.25F * f);
    HeroSerum.sound(level, at, "hero.bones", 1.0F + f, 1.0F);
    // Effect 22 is sent near the spot with radius 96, with a straight-up direction (0,1,0).
    VisceralNetwork.sendNear(level, at, 96,
        new HeroFxPacket((byte) 22, bodyId, at.x, at.y, at.z, 0, 1, 0, f));
  }
}
