/*
 * Links Punchy's first-person arms to Visceral's own arm effects. install resolves Punchy's API by
 * reflection and registers standDownNow as a BooleanSupplier; registered records that this
 * succeeded. Punchy then polls the supplier, which computes wantedNow at most once per RenderState
 * frame and caches the answer. Every path that fails answers false, so Punchy keeps its arms.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.ModList;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Interop with Punchy: when it is installed, its first-person arms stand down while one of
 * Visceral's own arm effects (grab, crawl, hero pose, down, dying) owns the hands.
 *
 * <p>Punchy's API is only reached reflectively via {@code Class.forName}, and only after checking
 * that Punchy is loaded, so Visceral runs without it.</p>
 */
final class PunchyHands {
    /**
     * Mod id checked before any reflection, so the API class is never looked up when Punchy is
     * absent.
     */
    static final String MOD = "punchy";
    static final String API = "punchy.api.PunchyApi";
    /** Id our provider registers under inside Punchy. */
    static final String ID = "visceral";

    /** True once {@code PunchyApi.disable} was called successfully. */
    private static boolean registered;

    /** Per-frame cache of {@link #wantedNow}, keyed on {@link RenderState#frame}. */
    private static long cachedFrame = -1;
    /**
     * The answer computed for cachedFrame, reused by later calls in the same frame.
     */
    private static boolean cached;

    private PunchyHands() {}

    /** Register the disable provider with Punchy if it is loaded. */
    static void install() {
        if (!ModList.get().isLoaded(MOD)) {
            return; // Punchy absent — PunchyApi is never resolved.
        }
        try {
            Method disable = Class.forName(API).getMethod("disable", String.class, BooleanSupplier.class);
            // The static method reference is handed over as the supplier Punchy will call; the
            // first argument is null because the method is static.
            disable.invoke(null, ID, (BooleanSupplier) PunchyHands::standDownNow);
            // Set only after invoke returns, so a thrown error leaves it false and standDownNow
            // always answers false.
            registered = true;
            Visceral.LOGGER.info("Visceral: Punchy stands down for Visceral's own arms (grab, crawl, lying down)");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            // Punchy present but its API is not usable: leave its arms on. Never fatal.
            Visceral.LOGGER.warn("Visceral: Punchy's API not usable ({}); Punchy keeps the first-person arms", e.toString());
        }
    }

    /** True when we are registered and the setting is on. */
    static boolean yields() {
        return registered && setting();
    }

    private static boolean setting() {
        try {
            return VisceralConfig.CLIENT.punchyYields.get();
        } catch (IllegalStateException notLoaded) {
            return false; // config not loaded yet — treat as off
        }
    }

    /** Punchy's predicate: should it stand down this frame? Any failure answers no. */
    private static boolean standDownNow() {
        try {
            long frame = RenderState.frame;
            // Several polls in one frame evaluate wantedNow once; a new frame number recomputes
            // it.
            if (frame != cachedFrame) {
                cachedFrame = frame;
                // Checked again here in case Punchy calls the supplier while registered is still
                // false.
                cached = registered && wantedNow();
            }
            return cached;
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    private static boolean wantedNow() {
        LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) {
            return false;
        }
        // Grab and hero-pose arms only count when the grab arm pose is enabled.
        boolean grabArms = VisceralConfig.CLIENT.grabArmPose.get();
        // The setting is read again each time, so turning it off stops the stand-down from the
        // next frame.
        return standDown(setting(), grabArms && GrabArms.own() != null, grabArms && FirstPersonGrab.showing(),
                PlayerCrawl.crawls(p), grabArms && (HeroPose.fistOut(p) || HeroPose.clapNow(p) > 0.0), DownBar.down(),
                ClientDying.inDying());
    }

    /**
     * Pure and package-visible: example, a false setting returns false whatever the other flags
     * are.
     */
    static boolean standDown(boolean setting, boolean holding, boolean showing, boolean crawling, boolean heroArms,
            boolean down, boolean dying) {
        return setting && (holding || showing || crawling || heroArms || down || dying);
    }
}
