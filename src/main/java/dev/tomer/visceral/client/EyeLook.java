/*
 * makes the eyes trail the camera's turning. each frame, update winds this frame's yaw and pitch
 * change into raw offsets and lets them decay once the view has been still long enough. it then
 * returns them softly clamped. the state is static, so it follows one view.
 */
package dev.tomer.visceral.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * the eyes trail your turning, then drift back home once you stop.
 */
public final class EyeLook {
  static final double YAW_LIMIT = 35, PITCH_LIMIT = 25;
  /* how far past the limit the raw offset may wind up */
  static final double WIND = 1.5;
  static final double IDLE_BEFORE_DRIFT = 0.6, DRIFT_SECONDS = 1.6;
  private static double yaw, pitch, lastYRot = Double.NaN, lastXRot = Double.NaN;
  private static double lastMoved = -10, lastFrame = -1;

  private EyeLook() {
  }

  /**
   * soft clamp: approaches the limit without ever reaching it.
   */
  static double soft(double v, double limit) {
    // e.g. v 35 with limit 35 gives about 26.7.
    return limit * Math.tanh(v / limit);
  }

  /**
   * adds this frame's turn, capped at WIND times the limit.
   */
  static double wind(double raw, double delta, double limit) {
    double v = raw + delta;
    double max = limit * WIND;
    return v < -max ? -max : v > max ? max : v;
  }

  /**
   * everything settles. the gaze sinks home once you've stopped looking around.
   */
  static double drift(double raw, double dt, double idle) {
    if (idle < IDLE_BEFORE_DRIFT || dt <= 0) return raw;
    // after 0.6 idle, each 0.05 frame keeps about 97% of the offset.
    return raw * Math.exp(-dt / DRIFT_SECONDS);
  }

  /**
   * yaw and pitch offsets of the eyes, in degrees.
   */
  static double[] update(LocalPlayer player) {
    double now = RenderState.now();
    double dt = lastFrame < 0 ? 0 : now - lastFrame;
    // a gap over 0.25, or no previous frame, restarts centred.
    if (dt > 0.25 || Double.isNaN(lastYRot)) {
      yaw = 0;
      pitch = 0;
      dt = 0;
      lastYRot = player.getYRot();
      lastXRot = player.getXRot(); // long gaps start over from the current view
    }
    lastFrame = now;
    // wrapped so that turning across ±180 reads as a small step, e.g. 179 to -179 is 2.
    double dYaw = Mth.wrapDegrees(player.getYRot() - lastYRot);
    double dPitch = player.getXRot() - lastXRot;
    lastYRot = player.getYRot();
    lastXRot = player.getXRot();
    if (Math.abs(dYaw) + Math.abs(dPitch) > 0.001) lastMoved = now;
    yaw = drift(wind(yaw, dYaw, YAW_LIMIT), dt, now - lastMoved);
    pitch = drift(wind(pitch, dPitch, PITCH_LIMIT), dt, now - lastMoved);
    return new double[] {soft(yaw, YAW_LIMIT), soft(pitch, PITCH_LIMIT)};
  }

  static void reset() {
    yaw = pitch = 0;
    lastYRot = lastXRot = Double.NaN;
    lastFrame = -1;
  }
}
