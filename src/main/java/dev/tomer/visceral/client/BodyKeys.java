/*
 * Declares the mod's key bindings and polls them once per client tick. Most keys start unbound and
 * fall back to the vanilla use or jump key through the accessor methods. With no player, a screen
 * open or the player's hands tied, tick throws away queued presses and resets the held state of
 * the beam, arrow pull and powers, so nothing fires once play resumes. Otherwise it hands each
 * press to its handler in a fixed priority order, and it also passes the live down state of the
 * hero keys to their tick methods.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.tomer.visceral.tie.Ties;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/** The client-side body keys. */
final class BodyKeys {

    /**
     * Starts unbound, and drag() then falls back to the use key.
     */
    static final KeyMapping DRAG = new KeyMapping("key.visceral.drag",
            InputConstants.UNKNOWN.getValue(), "key.categories.visceral");
    /** To grab something and drag it. */
    static final KeyMapping GRAB = new KeyMapping("key.visceral.grab",
            InputConstants.UNKNOWN.getValue(), "key.categories.visceral");
    static final KeyMapping SEARCH = new KeyMapping("key.visceral.search",
            InputConstants.UNKNOWN.getValue(), "key.categories.visceral");

    /** The struggle key; falls back to jump. */
    static final KeyMapping STRUGGLE = new KeyMapping("key.visceral.struggle",
            InputConstants.UNKNOWN.getValue(), "key.categories.visceral");

    /** The limp key. */
    static final KeyMapping LIMP = new KeyMapping("key.visceral.limp",
            InputConstants.UNKNOWN.getValue(), "key.categories.visceral");

    /** Fires the hero power; defaults to V (86). */
    static final KeyMapping HERO_POWER = new KeyMapping("key.visceral.hero_power",
            86, "key.categories.visceral");

    /** Holds the hero beam; defaults to B (66). */
    static final KeyMapping HERO_BEAM = new KeyMapping("key.visceral.hero_beam",
            66, "key.categories.visceral");

    private BodyKeys() {
    }

    /** Whether a bind is actually on a key; UNKNOWN is what "nothing" looks like. */
    static boolean bound(KeyMapping key) {
        // Relies on the key mapping's own unbound test, which a fresh UNKNOWN binding passes.
        return !key.isUnbound();
    }

    /** The drag key if bound, else the use key. */
    static KeyMapping drag() {
        return bound(DRAG) ? DRAG : Minecraft.getInstance().options.keyUse;
    }

    /** The grab key if bound, else the use key. */
    static KeyMapping grab() {
        return bound(GRAB) ? GRAB : Minecraft.getInstance().options.keyUse;
    }

    /** The struggle key if bound, else the jump key. */
    static KeyMapping struggle() {
        return bound(STRUGGLE) ? STRUGGLE : Minecraft.getInstance().options.keyJump;
    }

    /**
     * The drag key's display name: the bound key, or the use key, with sneak in front
     * when sneaking is needed.
     */
    static Component dragName(boolean sneaking) {
        Minecraft mc = Minecraft.getInstance();
        // A bound drag key is shown as it is, with no sneak prefix, because only the use-key
        // fallback is shown combined with sneak.
        if (bound(DRAG)) return DRAG.getTranslatedKeyMessage();
        Component use = mc.options.keyUse.getTranslatedKeyMessage();
        return sneaking
                ? Component.translatable("visceral.hint.with_sneak",
                        mc.options.keyShift.getTranslatedKeyMessage(), use)
                : use;
    }

    static Component searchName() {
        return bound(SEARCH)
                ? SEARCH.getTranslatedKeyMessage()
                : Minecraft.getInstance().options.keyUse.getTranslatedKeyMessage();
    }

    /**
     * Polls the mappings each tick. With no player, a screen open or hands tied, pending
     * clicks are dropped and held state is cleared.
     */
    static void tick() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.screen != null) {
            // Empties the click queues with an empty loop body, so presses made while blocked are
            // not handled later.
            while (DRAG.consumeClick() || GRAB.consumeClick() || SEARCH.consumeClick()
                    || HERO_POWER.consumeClick() || HERO_BEAM.consumeClick()
                    || LIMP.consumeClick()) {
            }
            HeroBeamFx.key(false);
            ArrowPull.clear();
            SandPowerKeys.clear();
            CarnivoreKeys.clear();
            return;
        }

        if (Ties.handsTied(mc.player)) {
            while (DRAG.consumeClick() || GRAB.consumeClick() || SEARCH.consumeClick()
                    || HERO_POWER.consumeClick() || HERO_BEAM.consumeClick()
                    || LIMP.consumeClick()) {
            }
            HeroBeamFx.key(false);
            ArrowPull.clear();
            SandPowerKeys.clear();
            CarnivoreKeys.clear();
            return;
        }

        // Runs before the press loops, so an ongoing arrow pull is updated before a new press can
        // try to start one.
        ArrowPull.tick();

        while (DRAG.consumeClick()) {
            // Skips the press if something is already held or grabbed, or if an arrow pull takes
            // it. Otherwise the press tries to grab a corpse.
            if (CorpseDrag.isHolding() || LivingGrab.active() || ForeignGrab.active() || ArrowPull.tryPull(DRAG)) continue;
            CorpseDrag.tryGrab(true);
        }

        while (GRAB.consumeClick()) {
            if (CorpseDrag.isHolding() || LivingGrab.active() || ForeignGrab.active() || ArrowPull.tryPull(GRAB)) continue;
            // A living target is tried before a foreign one. A successful start consumes the
            // press.
            if (LivingGrab.tryStart(true)) continue;
            ForeignGrab.tryGrab(true, GRAB);
        }

        while (SEARCH.consumeClick()) {
            ClientLoot.search();
        }

        while (LIMP.consumeClick()) {
            ClientLimp.press();
        }
        // Runs every tick, not only on presses.
        ClientLimp.tick();

        // The carnivore takes the press first; otherwise it goes to the held power.
        while (HERO_POWER.consumeClick()) {
            if (!CarnivoreKeys.press()) HeroHold.power();
        }
        // Both receive the live down state each tick, for the hold-to-use powers.
        SandPowerKeys.tick(HERO_POWER.isDown());
        CarnivoreKeys.tick(HERO_POWER.isDown());

        // Held now, or clicked since the last tick.
        boolean beamHeld = HERO_BEAM.isDown();
        while (HERO_BEAM.consumeClick()) beamHeld = true;
        HeroBeamFx.key(beamHeld);

        CarnivoreKeys.beam(beamHeld);
    }
}
