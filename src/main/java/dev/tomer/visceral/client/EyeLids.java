/*
 * draws dark eyelids over the screen: render runs every frame and tick runs every tick to step how
 * far the player forces the eyes open. render picks either a dying path or one of four lying
 * states (awake, knocked down, sleeping, out). It turns that into a target shut amount from 0 open
 * to 1 shut, eases the shared value shown toward it and hands it to draw. every timer is a static
 * stamp from RenderState.now(), with -1 meaning not running. reset clears them when there is no
 * player or the lids are off. hurry, deathShut and blackNow let other code speed up or query the
 * death darkening.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.sleep.Drowsy;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;

/** eyelids drawn over the screen while down, asleep, out or dying. */
public final class EyeLids {
  /**
   * a blink fires during the first 0.7 of every 3.4 of time.
   */
  static final double BLINK_PERIOD = 3.4, BLINK_SECONDS = 0.7, BLINK_DEPTH = 0.85;
  /**
   * upper bound on the sleeping closure, so a sleeper's eyes never read as fully shut.
   */
  static final double MOST_SHUT = 0.93;
  static final double OPEN_SECONDS = 1.2;
  /**
   * downSince and upSince stamp the start of lying and of reopening. shown is the eased shut
   * amount actually drawn, and it is reused as the starting point for dying, hurrying and
   * reopening.
   */
  private static double downSince = -1, upSince = -1, upFrom, shown;
  /* the dying thing runs on its own clock */
  private static double lastFrame = -1, dieSince = -1, dieFrom;
  /**
   * hurryAt stays -1 until hurry() starts the quick close. hurryFrom holds shown at that moment,
   * so the pull-down starts without a jump.
   */
  private static double hurryAt = -1, hurryFrom;
  /**
   * first frame the player's own ragdoll lay still, -1 while it moves or is missing.
   */
  private static double restSince = -1;
  /**
   * how far the eyes are held open, 0..1.
   */
  private static double open;
  private static double gaspAt = -1;
  /**
   * how far the view has eased into the out state, 0..1.
   */
  private static double outness;

  private EyeLids() {
  }

  /**
   * one fluttering blink: 1 shut, 0 open.
   */
  static double blink(double t) {
    // java % keeps the sign, so a negative time gives a negative p and no blink.
    double p = t % BLINK_PERIOD;
    if (p < 0 || p >= BLINK_SECONDS) return 0;
    double x = p / BLINK_SECONDS;
    /* snap down, peel up */
    double s = x < 1.0 / 3 ? x * 3 : 1 - (x - 1.0 / 3) * 1.5;
    // smoothstep of the triangle. e.g. p 0.35: x 0.5, s = 1 - (1/6) * 1.5 = 0.75, result 0.5625 *
    // 1.5 ≈ 0.84.
    return s * s * (3 - 2 * s);
  }

  /* knocked out open: mostly shut, twitching */
  static final double RESTING_SPEED = 1.0;
  static final double KNOCKED_DROOP = 0.28, KNOCKED_DROOP_SECONDS = 2.0, KNOCKED_BLINK = 0.6;
  static final double OPEN_UP_SECONDS = 3.5, OPEN_FALL_SECONDS = 0.8, MOST_OPEN = 0.72;
  static final double GASP_DEPTH = 0.16, GASP_SECONDS = 0.35;
  /**
   * one breath. your body won't let the lid sit still.
   */
  static final double BREATH_PERIOD = 6.5, BREATH_LIGHT = 0.11;
  static final double LID_LEAK = 0.015;

  /**
   * how shut the eyes are.
   */
  static double whileDown(double since, boolean sleep) {
    // restedFor reports -1 while the ragdoll moves, which lands here as open eyes.
    if (since < 0) return 0;
    // sleep hovers near 0.72 shut, slowed blinks push it higher, and the result is capped at
    // MOST_SHUT.
    if (sleep) return Math.min(MOST_SHUT, 0.72 + 0.23800000000000002 * blink(since * 0.6));
    double base = KNOCKED_DROOP * Math.min(1, since / KNOCKED_DROOP_SECONDS);
    // the droop and the blink both ramp in over KNOCKED_DROOP_SECONDS. e.g. since 3.75: base 0.28,
    // blink ≈ 0.84, so 0.28 + 0.32 * 0.84 ≈ 0.55.
    return base + (KNOCKED_BLINK - base) * blink(since) * Math.min(1, since / KNOCKED_DROOP_SECONDS);
  }

  /**
   * steps how far the eyes are held open: slow up while held, faster back down.
   */
  static double nextOpen(double open, boolean held, double dt) {
    // raising speeds up as the eyes open: a 0.05 tick adds about 0.0064 from 0 and about 0.022
    // near 1. letting go drops the whole range in OPEN_FALL_SECONDS.
    double step = held ? dt / OPEN_UP_SECONDS * (0.45 + 1.1 * open) : -dt / OPEN_FALL_SECONDS;
    return Math.max(0, Math.min(1, open + step));
  }

  /**
   * the screen when you're out: the lids lift as the eyes are held open, sag and tremble, and a gasp widens them.
   */
  static double whileOut(double open, double gasp, double t) {
    double lift = open * open * (3 - 2 * open);
    // a slow sag plus a fast tremble, both scaled by lift, so eyes that are not held open stay
    // still.
    double sag = lift * (0.05 * (0.5 + 0.5 * Math.sin(t * 1.1)) + 0.012 * Math.sin(t * 13.0));
    // open 0 gives fully shut less the gasp. open 1 gives about 0.28 plus sag.
    return Math.max(0, Math.min(1, 1 - MOST_OPEN * lift + sag - GASP_DEPTH * gasp));
  }

  static double gasp(double since) {
    if (since < 0 || since >= GASP_SECONDS) return 0;
    double x = since / GASP_SECONDS;
    // rises to 1 over the first fifth of GASP_SECONDS, then falls linearly back to 0 by its end.
    return x < 0.2 ? x / 0.2 : (1 - x) / 0.8;
  }

  /**
   * a slow breathing pulse, 0..1.
   */
  static double breath(double t) {
    double s = 0.5 - 0.5 * Math.cos(t / BREATH_PERIOD * 2 * Math.PI);
    // squaring keeps the pulse near 0 for most of the period, with a short peak at half of
    // BREATH_PERIOD.
    return s * s;
  }

  /**
   * lid opacity, lightened with each breath.
   */
  static double lidOpacity(double t) {
    // ranges from 0.985 at rest down to 0.875 at the top of a breath.
    return 0.985 - BREATH_LIGHT * breath(t);
  }

  private static boolean out(LocalPlayer p) {
    return p.isAlive() && !ClientDying.inDying() && Drowsy.asleep(p);
  }

  /**
   * advances how far the eyes are held open, once per tick.
   */
  static void tick() {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    int state = p != null && p.isAlive() ? state(p) : 0;
    boolean lying = state == 3 || state == 1;
    // only knocked down or out keeps the held amount; any other state starts again from 0. raising
    // needs the use key held with no screen open, at a fixed 0.05 per tick.
    open = nextOpen(lying ? open : 0, lying && mc.screen == null
      && ThrowCharge.held(mc, mc.options.keyUse), 0.05);
  }

  /**
   * how far the eyes are held open.
   */
  public static double opened() {
    return open;
  }

  static void gasp() {
    gaspAt = RenderState.now();
  }

  /* the moment of death: one darkening that ramps, breathes, and keeps. closed things stay closed */
  static final double DIE_SECONDS = 4.0;

  /**
   * the one darkening. the starting state is the floor: closing never opens an eye.
   */
  static double dying(double t, double from) {
    if (t <= 0) return Math.max(0, Math.min(1, from));
    // x is progress over DIE_SECONDS and close is its smoothstep. two sine bumps at 40–65% and
    // 72–84% briefly thin the dark. e.g. from 0 at t 2: close 0.5, bump ≈ 0.14, shut ≈ 0.5 - 0.07
    // = 0.43.
    double x = Math.min(1, t / DIE_SECONDS);
    double close = x * x * (3 - 2 * x);
    /* a crack of light between the shocks */
    double f = x > 0.4 && x < 0.65 ? Math.sin((x - 0.4) / 0.25 * Math.PI) * 0.15
      : x > 0.72 && x < 0.84 ? Math.sin((x - 0.72) / 0.12 * Math.PI) * 0.12 : 0;
    /* close never opens: from is a floor that closing carries across */
    double s = from + (1 - from) * close - f * (1 - close);
    /* fully shut at the end */
    return x >= 1 ? 1 : Math.max(0, Math.min(1, s));
  }

  static final double HURRY_SECONDS = 0.35, HURRY_GRACE = 0.5;

  /**
   * pull the lids the rest of the way down, from wherever they were when it started.
   */
  static double hurried(double t, double from) {
    // eases from from to 1 over HURRY_SECONDS and returns exactly 1 once done. e.g. from 0.4
    // halfway: 0.4 + 0.6 * 0.5 = 0.7.
    double x = Math.max(0, Math.min(1, t / HURRY_SECONDS));
    return x >= 1 ? 1 : Math.max(0, Math.min(1, from + (1 - from) * x * x * (3 - 2 * x)));
  }

  static boolean mayHurry(double t) {
    return t >= HURRY_GRACE;
  }

  static void hurry() {
    // at most one hurry per death. it applies only while dying, before the lids are already shut,
    // and once HURRY_GRACE has passed.
    if (dieSince >= 0 && hurryAt < 0 && !deathShut() && mayHurry(RenderState.now() - dieSince)) {
      hurryAt = RenderState.now();
      hurryFrom = shown;
    }
  }

  /* last time the screen was drawn fully black */
  private static double blackAt = -1;

  static boolean blackNow() {
    // true for 0.25 after the last all-black frame, and only while dying.
    return blackAt >= 0 && dieSince >= 0 && RenderState.now() - blackAt < 0.25;
  }

  static boolean deathShut() {
    double now = RenderState.now();
    // shut once the full darkening has run, or once a started hurry has finished.
    return dieSince >= 0 && (now - dieSince >= DIE_SECONDS
      || hurryAt >= 0 && now - hurryAt >= HURRY_SECONDS);
  }

  /**
   * the eyes opening again.
   */
  static double whileUp(double since, double from) {
    double x = Math.max(0, Math.min(1, since / OPEN_SECONDS));
    return from * (1 - x * x * (3 - 2 * x));
  }

  /* 0 awake 1 knocked down 2 sleeping 3 truly out */
  private static int state(LocalPlayer p) {
    // the first match wins, so being out outranks sleeping, which outranks being downed.
    if (out(p)) return 3;
    if (p.isSleeping()) return 2;
    /* your own ragdoll counts while it lies knocked down */
    Corpse own = RagdollManager.get().corpseOf(p);
    // a ragdoll counts only as a knockdown that is neither invalid nor crippled.
    boolean down = Knockdowns.isDowned(p) || own != null && own.knockdown
      && !own.invalid && !own.crippled;
    return down ? 1 : 0;
  }

  static void render(GuiGraphics g, int w, int h) {
    Minecraft mc = Minecraft.getInstance();
    LocalPlayer p = mc.player;
    if (p == null) {
      reset();
      return;
    }
    double now = RenderState.now();
    /* blind: the whole screen goes black */
    if (DeathCamera.blind()) {
      g.fill(0, 0, w, h, 0xFF000000);
      if (!p.isAlive() || ClientDying.inDying()) {
        blackAt = now;
        // backdating dieSince by DIE_SECONDS makes deathShut report shut at once.
        if (dieSince < 0) dieSince = now - DIE_SECONDS;
      }
      return;
    }
    boolean lids = VisceralConfig.CLIENT.eyeLids.get();
    /* the death itself darkens the view even without lids */
    if (DeathEyes.dead(p) && DeathCamera.dyingEyesWanted() || ClientDying.inDying()) {
      lids = lids && DeathCamera.dyingEyesWanted();
      if (dieSince < 0) {
        dieSince = now;
        // lids carry on from whatever is drawn; the plain fade starts from clear.
        dieFrom = lids ? shown : 0;
      }
      double shut = hurryAt >= 0 ? hurried(now - hurryAt, hurryFrom) : dying(now - dieSince, dieFrom);
      lastFrame = now;
      // keeping downSince current means that leaving the death starts a reopening from the last
      // shut amount.
      downSince = now;
      upSince = -1;
      shown = shut;
      if (shut >= 1) {
        g.fill(0, 0, w, h, 0xFF000000);
        blackAt = now;
      } else if (lids) {
        draw(g, w, h, shut, outness, 1);
      } else {
        // black with alpha shut * 255. e.g. shut 0.5 gives 0x7F000000.
        g.fill(0, 0, w, h, ((int) (shut * 255) << 24)); /* plain fade */
      }
      return;
    }
    dieSince = -1;
    hurryAt = -1;
    int state = p.isAlive() ? state(p) : 0;
    /* lids only in first person, unless still opening or out */
    if (!lids || !mc.options.getCameraType().isFirstPerson() && upSince < 0 && state != 3) {
      reset();
      return;
    }
    double target;
    if (state != 0) {
      // stamped only on the first lying frame, so moving between states 1–3 keeps the same clock.
      if (downSince < 0) downSince = now;
      upSince = -1;
      if (state == 3) {
        target = whileOut(open, gasp(now - gaspAt), now - downSince);
      } else if (state == 1) {
        double heavy = whileDown(restedFor(p, now), false);
        /* holding the eyes open lifts the heavy lids (smoothstep) */
        double lift = open * open * (3 - 2 * open);
        target = heavy * (1 - MOST_OPEN * lift);
      } else {
        target = whileDown(now - downSince, true);
      }
    } else {
      // first awake frame after lying: reopen from the current shut amount.
      if (downSince >= 0) {
        upSince = now;
        upFrom = shown;
        downSince = -1;
      }
      target = upSince < 0 ? 0 : whileUp(now - upSince, upFrom);
      // after OPEN_SECONDS the reopening ends and the target is 0.
      if (upSince >= 0 && now - upSince > OPEN_SECONDS) upSince = -1;
    }
    // 0 on the first frame, and capped at 0.1 so a stall can't snap the lids.
    double dt = lastFrame < 0 ? 0 : Math.min(0.1, now - lastFrame);
    lastFrame = now;
    /* while out the lids close fast and open slowly; otherwise slower easing while leaving the out view */
    double ease = state == 3 ? (target > shown ? 0.08 : 0.3) : outness > 0.05 ? 0.45 : 0.08;
    shown += (target - shown) * (1 - Math.exp(-dt / ease));
    /* the screen leaves the eyes slowly, like the lids do */
    outness += ((state == 3 ? 1 : 0) - outness) * (1 - Math.exp(-dt / 0.35));
    // nearly open counts as open and draws nothing.
    if (shown < 0.005) {
      shown = 0;
      return;
    }
    // opacity stays 1 when awake and breathes only in proportion to outness.
    draw(g, w, h, shown, outness, 1 - outness * (1 - lidOpacity(now - downSince)));
  }

  /* how long this body has been still. -1 while it moves */
  private static double restedFor(LocalPlayer p, double now) {
    Corpse own = RagdollManager.get().corpseOf(p);
    // a main-body speed above 1.0 counts as moving and restarts the clock.
    if (own == null || own.invalid || own.mainBody().vel.length() > 1.0) {
      restSince = -1;
      return -1;
    }
    if (restSince < 0) restSince = now;
    return now - restSince;
  }

  /* two lids drawn in vertical slices, each with a soft gradient edge */
  private static void draw(GuiGraphics g, int w, int h, double shut, double out, double opacity) {
    int slices = 48;
    double half = h * 0.5 * shut;
    /* near fully shut while out, the soft edge fades away */
    double soften = 1 - out * Math.max(0, Math.min(1, 1 - (1 - shut) / 0.1));
    int soft = (int) (Math.max(2, (int) (h * 0.07)) * soften);
    int lid = (int) (opacity * 255) << 24;
    // both lids are black and only alpha varies; the soft edge starts lighter than the lid.
    int edgeLid = (int) (opacity * 208) << 24;
    for (int i = 0; i < slices; i++) {
      int x0 = w * i / slices, x1 = w * (i + 1) / slices;
      double u = (i + 0.5) / slices * 2 - 1; // -1 left edge ... 0 centre ... 1 right edge
      /* the seam sags with depth and bulges mid-shut */
      double awake = half * (0.78 + 0.22 * (1 - u * u)) + (shut > 0.6 ? (shut - 0.6) * h * 0.12 : 0);
      double asleep = h * 0.5 * (1 - (1 - shut) * Math.sqrt(1 - u * u));
      /* blend the awake shape toward the elliptic one as the view goes out */
      int edge = (int) (awake + (asleep - awake) * out);
      // awake keeps 78% of the depth at the sides and all of it in the middle, plus extra past 0.6
      // shut. asleep leaves an elliptical gap of (1 - shut) * h/2 at the centre, closing to
      // nothing at the sides. e.g. h 480, shut 0.5, centre: edge ≈ 120, so the lids cover 0–120
      // and 360–480.
      edge = Math.min(edge, h / 2);
      if (edge > 0) {
        g.fill(x0, 0, x1, edge, lid);
        // once the top lid reaches the middle, the bottom one starts there too.
        g.fill(x0, edge >= h / 2 ? edge : h - edge, x1, h, lid);
      }
      g.fillGradient(x0, edge, x1, edge + soft, edgeLid, 0);
      g.fillGradient(x0, h - edge - soft, x1, h - edge, 0, edgeLid);
    }
  }

  static void reset() {
    // open, upFrom, dieFrom and hurryFrom are kept: open belongs to tick(), and the others are
    // rewritten before they are read.
    blackAt = dieSince = hurryAt = downSince = restSince = upSince = -1;
    shown = 0;
    lastFrame = -1;
    outness = 0;
    gaspAt = -1;
  }
}
