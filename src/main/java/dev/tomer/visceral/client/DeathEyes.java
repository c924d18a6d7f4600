/*
 * Holds a vanilla death screen back while the eyelid presentation plays, then lets it through and
 * fades a cover off it. Screen-open events either keep the opening DeathScreen or swap the kept
 * one back in. Renders and input handlers call holdsBack, which decides from elapsed time, the
 * eyelids and the respawn flag whether the screen is still hidden, and records the moment it is
 * first shown; coverAlpha fades from that moment. All state is static and tied to one LocalPlayer:
 * tick drops it when the player changes or has been alive past the grace period, and keep and
 * forget always reset every field together.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.mixin.client.DeathScreenAccessor;
import dev.tomer.visceral.platform.client.event.ScreenEvent;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

/**
 * Keeps the death screen held back behind the eyelids during Visceral's own death presentation,
 * and decides when it finally opens.
 */
public final class DeathEyes {
    /** The fade-in over the death screen once it has been let through. */
    static final double FADE_IN_SECONDS = 0.8;

    /** Longest the death screen is held back while the eyes are not shut. */
    static final double LONGEST_HOLD = 5.0;

    /** How long a living player must have had the screen kept before it is let go. */
    static final double ALIVE_GRACE = 2.0;

    /** How long the death screen is held back while respawning. */
    static final double RESPAWN_WAIT = 3.0;

    /** The death screen we are keeping, or null when nothing is kept. */
    @Nullable
    private static DeathScreen kept;

    /** The player the kept screen belongs to. */
    @Nullable
    private static LocalPlayer keptFor;

    /** {@link RenderState#now} when the death screen was kept. */
    private static double keptSince = -1.0;

    /**
     * @see #RESPAWN_WAIT
     */
    private static boolean respawning;
    /**
     * {@link RenderState#now} when the kept screen was first let through. Negative while it is
     * still being held back.
     */
    private static double shownAt = -1.0;

    private DeathEyes() {
    }

    /**
     * A {@link net.minecraft.client.gui.screens.DeathScreen} is opening: keep it, or put the kept
     * one back in its place.
     */
    static void onScreenOpening(ScreenEvent.Opening event) {
        if (!(event.getNewScreen() instanceof DeathScreen screen)) return;
        var mc = Minecraft.getInstance();
        var p = mc.player;
        if (p == null) return;
        // ClientDying is told of each death screen that opens with a player present, before any
        // decision about keeping it.
        ClientDying.onDeathScreen();
        // A kept screen of another player no longer applies.
        if (keptFor != p) forget();
        if (ClientDying.respawnNow()) {
            // Keep the screen and hold it back for the respawn wait.
            keep(screen, p);
            respawning = true;
            return;
        }
        // With the feature off and no respawn wait, the screen is left alone.
        if (!restyle() && !respawning) return;
        // A different death screen only replaces the kept one when it brings a death message the
        // kept one lacks; otherwise the kept one opens instead.
        switch (onOpen(screen == kept, kept != null, hasMessage(kept), hasMessage(screen))) {
            case OPEN -> {
                if (screen != kept) {
                    // A new keep starts the clock; replacing an existing kept screen only swaps
                    // the reference, so keptSince, shownAt and the respawn flag carry on from the
                    // first death screen.
                    if (kept == null) keep(screen, p);
                    else kept = screen;
                }
            }
            // The opening screen is swapped for the kept one, so the kept screen's hold-back
            // timing and death message survive.
            case KEPT -> event.setNewScreen(kept);
        }
    }

    /** What a {@link net.minecraft.client.gui.screens.DeathScreen} open means here. */
    enum Open {
        /** Let the opening screen through. */
        OPEN,
        /** Open the kept screen instead. */
        KEPT
    }

    /**
     * The open rule: a different death screen while one is kept opens only when it has a death
     * message and the kept one does not.
     */
    static Open onOpen(boolean same, boolean haveKept, boolean keptMessage, boolean newMessage) {
        // Worked cases: a new screen with a message while the kept one has none gives OPEN; if the
        // kept one has a message, KEPT whatever the new one carries; the same screen reopening, or
        // nothing kept, always gives OPEN.
        if (!same && haveKept) {
            return !keptMessage && newMessage ? Open.OPEN : Open.KEPT;
        }
        return Open.OPEN;
    }

    /**
     * Whether the kept death screen is still held back: while respawning for {@link #RESPAWN_WAIT},
     * otherwise while the eyes are not shut, up to {@link #LONGEST_HOLD}.
     */
    static boolean holds(boolean eyesShut, double sinceDeath, boolean respawning) {
        // Respawning ignores the eyelids and uses a strict bound: at sinceDeath 2.9 the screen is
        // held, at 3.0 it is released.
        if (respawning) return sinceDeath < RESPAWN_WAIT;
        // Otherwise shut eyes release it at once; with eyes open it stays held up to and including
        // 5.0 seconds, e.g. 4.0 is held and 5.1 is released.
        return !eyesShut && sinceDeath <= LONGEST_HOLD;
    }

    /** Whether the Death Eyes presentation is wanted. */
    public static boolean restyle() {
        return DeathCamera.dyingEyesWanted();
    }

    /** The player is dead, or still has a kept death screen. */
    static boolean dead(LocalPlayer p) {
        // && binds tighter than ||, so a living player still counts as dead while their own screen
        // is kept.
        return !p.isAlive() || kept != null && keptFor == p;
    }

    /** Whether the HUD is hidden for the death or dying presentation. */
    static boolean hidesHud() {
        var p = Minecraft.getInstance().player;
        // Reads as (dead and eyes wanted) or dying, so dying hides the HUD even with the
        // presentation off.
        return p != null && (dead(p) && DeathCamera.dyingEyesWanted() || ClientDying.inDying());
    }

    /**
     * Whether the screen is the kept death screen and still held back. The first time it is let
     * through, that moment is recorded for {@link #coverAlpha}.
     */
    public static boolean holdsBack(@Nullable Screen screen) {
        // Once shownAt is set, the kept screen is never held again until keep or forget resets it,
        // which makes the release one-way.
        if (screen == null || screen != kept || shownAt >= 0) return false;
        if (!restyle() && !respawning) return false;
        double now = RenderState.now();
        if (holds(EyeLids.deathShut(), now - keptSince, respawning)) return true;
        // Whichever caller first sees the release, a render or a key or click handler, records the
        // moment the fade begins.
        shownAt = now;
        return false;
    }

    /**
     * The cover over the death screen once it is let through, fading out over
     * {@link #FADE_IN_SECONDS}.
     */
    public static float coverAlpha() {
        // Example: 0.4 seconds after release t is 0.5 and the cover is half opaque; at 0.8 seconds
        // or later it is 0, and at the release moment it is 1.
        if (shownAt < 0 || !restyle()) return 0.0F;
        double t = (RenderState.now() - shownAt) / FADE_IN_SECONDS;
        return (float) Math.max(0.0, Math.min(1.0, 1.0 - t));
    }

    /** Whether the eyelids are fully black now. */
    public static boolean eyesBlack() {
        return EyeLids.blackNow();
    }

    /** Whether a key hurries the eyelids: anything but Escape and the function keys. */
    static boolean hurries(int key) {
        // Key 300 neither hurries nor, in onScreenKey, is swallowed; 256 is swallowed without
        // hurrying; any negative code hurries.
        return key < 0 || key != 256 && (key < 290 || key > 314);
    }

    /**
     * A key pressed on the held-back death screen: swallowed, except the function keys, and it
     * hurries the eyelids where {@link #hurries} says so. {@link #onScreenClick} is the pointer side.
     */
    static void onScreenKey(ScreenEvent.KeyPressed.Pre event) {
        if (holdsBack(event.getScreen())) {
            int key = event.getKeyCode();
            if (hurries(key)) EyeLids.hurry();
            // Keys in 290..314 reach the screen; every other key, 256 included, is cancelled.
            if (key < 290 || key > 314) event.setCanceled(true);
        }
    }

    /**
     * The pointer side (see {@link #onScreenKey}): a click on the held-back screen hurries the
     * eyelids and is swallowed.
     */
    static void onScreenClick(ScreenEvent.MouseButtonPressed.Pre event) {
        if (holdsBack(event.getScreen())) {
            EyeLids.hurry();
            event.setCanceled(true);
        }
    }

    static void tick() {
        // Nothing to do while no screen is kept.
        if (kept == null) return;
        var mc = Minecraft.getInstance();
        var p = mc.player;
        // A kept screen belongs to one player; a missing or different player drops it.
        if (p == null || p != keptFor) {
            forget();
            return;
        }
        // Let go of the kept screen once the player is alive past the grace period.
        double now = RenderState.now();
        // A respawn hold is never let go here; past ALIVE_GRACE, e.g. 2.1 seconds after keeping, a
        // living player's screen is dropped.
        if (p.isAlive() && !respawning && now - keptSince > ALIVE_GRACE) {
            var was = kept;
            forget();
            // The screen is closed only if it is still the one showing, so a screen opened since
            // then is left alone.
            if (mc.screen == was) mc.setScreen(null);
        }
    }

    private static void keep(DeathScreen screen, LocalPlayer p) {
        kept = screen;
        keptFor = p;
        keptSince = RenderState.now();
        respawning = false;
        // Marks the new screen as still held back.
        shownAt = -1.0;
    }

    private static boolean hasMessage(@Nullable DeathScreen screen) {
        // Screens without the accessor mixin, and null, count as having no message.
        return screen instanceof DeathScreenAccessor accessor
                && accessor.visceral$causeOfDeath() != null;
    }

    private static void forget() {
        kept = null;
        keptFor = null;
        keptSince = -1.0;
        respawning = false;
        shownAt = -1.0;
    }

    /**
     * Drop all state.
     */
    static void clear() {
        forget();
    }
}
