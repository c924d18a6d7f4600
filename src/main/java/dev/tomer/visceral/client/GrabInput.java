/*
 * The rules that turn the grab, bite, beam and attack keys into actions, kept apart from the
 * classes that act on them so each rule reads as one function of plain inputs. CorpsePunch asks
 * route what a left click aimed at a body does, and takesPress, fallbackDue and fallbackStale how
 * the queued hit is settled; CorpseDrag keeps a Latch and a Thrown; CarnivoreKeys reads a tap from
 * a hold through carnivoreV and bPress, and the mouth rules through mouthMove, mouthKeeps,
 * handKeeps and serumHandover; HeroHold asks power what the power key does. Times are seconds by
 * RenderState.now unless a parameter says ticks.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.adapt.WeaponKind;
import dev.tomer.visceral.chem.JawMath;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.platform.event.EventPriority;

/**
 * What each press means, given what the hands hold and what the combat mods do.
 */
final class GrabInput {
    private GrabInput() {}

    /**
     * The attack listener runs ahead of other mods' attack handlers, so a click aimed at a body is
     * claimed before a combat mod turns it into its own swing.
     */
    static final EventPriority ATTACK_PRIORITY = EventPriority.HIGH;

    /** A press released within this many seconds is a click, not a hold. */
    static final double CLICK = 0.25;
    /** Seconds a bare-hand hit waits on the hand's swing before it is dealt anyway. */
    static final double BARE_WAIT = 0.15;
    /** Seconds a hit with something in hand waits on the blade's swing. */
    static final double HELD_WAIT = 0.45;
    /** Seconds after which a hit left to a combat mod's swing is dropped. */
    static final double STALE = 1.0;
    /** Seconds a body that took a fallback hit is not cut again by the same swing. */
    static final double QUIET = 0.5;
    /** Ticks the beam key must stay down to count as a hold. */
    static final int HOLD_TICKS = 6;
    /** Frames unseen after which a body counts as out of view. */
    static final long UNSEEN_FRAMES = 3;
    /** Blocks sunk into the ground from which a body can no longer be punched. */
    static final double SUNK = 0.5;
    /** How far past the aimed block face a body behind it may still be punched. */
    static final double PAST_BLOCK = 0.12;
    /** Ticks within which the server's answer to a guessed jaw swing keeps the guess. */
    static final long ANSWER_TICKS = 10;
    /** Ticks apart two server starts may lie and still be the same swing. */
    static final long SAME_SWING_TICKS = 2;

    /** A press released within the click window. */
    static boolean isClick(double heldFor) {
        return heldFor < CLICK;
    }

    // ---- the left click on a body ----------------------------------------

    /** What the hand carries, as far as a click on a body is concerned. */
    enum Held { EMPTY, SHARP, BLUNT, OTHER }

    /** What a left click on a body does. */
    enum Click {
        /** Nothing: the click goes on to the game. */
        NONE,
        /** A fist, dealt at once. */
        PUNCH,
        /** A fist dealt once a combat mod's swing has had its chance. */
        PUNCH_AFTER_SWING,
        /** A blade cuts along the vanilla swing. */
        SLASH,
        /** A blunt or other weapon strikes where it is aimed. */
        STRIKE,
        /** A combat mod swings the weapon; the hit waits for the swing. */
        SWING
    }

    /**
     * Classes a held item: blocks and ranged, thrown or magic weapons leave the click alone,
     * blades and points cut, everything else strikes.
     */
    static Held held(boolean empty, WeaponKind kind, WeaponType type, boolean block) {
        if (empty) return Held.EMPTY;
        if (block) return Held.OTHER;
        return switch (kind) {
            case BOW, CROSSBOW, GUN, GRENADE, MAGIC -> Held.OTHER;
            default -> type == WeaponType.BLADE || type == WeaponType.CHOP || type == WeaponType.PIERCE
                    ? Held.SHARP : Held.BLUNT;
        };
    }

    /**
     * Routes a left click. A carried body, no body aimed at, a living mob under the crosshair or a
     * hand that leaves the click alone give NONE. When a combat mod swings, a fist waits on the
     * swing and a weapon leaves its hit to the swing; otherwise a fist punches, a blade slashes
     * and anything else strikes.
     */
    static Click route(boolean holding, boolean aimed, boolean liveMob, boolean efSwings, Held held,
            boolean modSwings) {
        if (holding || !aimed || liveMob || held == Held.OTHER) return Click.NONE;
        if (efSwings || modSwings) return held == Held.EMPTY ? Click.PUNCH_AFTER_SWING : Click.SWING;
        return switch (held) {
            case EMPTY -> Click.PUNCH;
            case SHARP -> Click.SLASH;
            default -> Click.STRIKE;
        };
    }

    /**
     * Whether the mouse press is swallowed. Only a punch is dealt on the press itself; every other
     * click needs the game's swing and attack key to follow.
     */
    static boolean takesPress(Click click) {
        return click == Click.PUNCH;
    }

    /** The vanilla attack is cancelled unless an entity stands under the crosshair to take it. */
    static boolean bodyTakesTheAttack(boolean entityAimed) {
        return !entityAimed;
    }

    /**
     * Whether Epic Fight swings on this click: in its battle mode, by its own answer when there is
     * one, and always when there is none.
     */
    static boolean efSwings(boolean battleMode, Boolean vanillaOff) {
        return battleMode && (vanillaOff == null || vanillaOff);
    }

    /** A queued hit that no combat mod waits for is dealt once its swing has had its time. */
    static boolean fallbackDue(double at, double now, boolean held, boolean waitsForMod) {
        return !waitsForMod && now - at >= (held ? HELD_WAIT : BARE_WAIT);
    }

    /** A hit left to a combat mod's swing that never came. */
    static boolean fallbackStale(double at, double now) {
        return now - at > STALE;
    }

    /** A body hit by a fallback is spared by the same swing for a short while. */
    static boolean quietAfterFallback(double at, double now) {
        return now - at <= QUIET;
    }

    /** How far a punch searches: the reach, cut just past an aimed block's face. */
    static double punchLimit(double reach, double blockDist) {
        return Math.min(reach, blockDist + PAST_BLOCK);
    }

    /** Why a body cannot be punched. */
    enum NotThere {
        /** Not drawn on the last frames. */
        UNSEEN,
        /** Sunk into the ground. */
        SUNK,
        /** The player's own body. */
        OWN,
        /** The eye is inside the part. */
        INSIDE
    }

    /** Why a punch should not reach a body, or null when it may. */
    static NotThere punchable(long framesUnseen, double sunk, boolean own, boolean eyeInside) {
        if (own) return NotThere.OWN;
        if (framesUnseen > UNSEEN_FRAMES) return NotThere.UNSEEN;
        if (sunk >= SUNK) return NotThere.SUNK;
        return eyeInside ? NotThere.INSIDE : null;
    }

    // ---- the grab key ------------------------------------------------------

    /** After a let-go with the key still down, no new grab until the key comes up. */
    static final class Latch {
        private boolean latched;

        /** The key's state this tick: a key up frees the latch. */
        void tick(boolean keyDown) {
            if (!keyDown) latched = false;
        }

        /** Something was let go (or taken from the hand) with the key in this state. */
        void released(boolean keyDown) {
            latched = keyDown;
        }

        boolean blocksGrab() {
            return latched;
        }
    }

    /** The body last thrown, which is not grabbed back for a moment. */
    static final class Thrown {
        /** Seconds a thrown body is not grabbed back. */
        static final double BLOCK = 0.6;
        private int id = -1;
        private double at;

        void note(int id, double now) {
            this.id = id;
            this.at = now;
        }

        boolean blocks(int id, double now) {
            return id == this.id && now - at < BLOCK;
        }
    }

    // ---- the carnivore's bite ------------------------------------------------

    /** What the bite key has settled on. */
    enum CarnivoreV { WAIT, BITE, OPEN }

    /** Released before the threshold bites; still down at it opens the jaw. */
    static CarnivoreV carnivoreV(boolean down, int ticksHeld, int threshold) {
        if (!down) return CarnivoreV.BITE;
        return ticksHeld >= threshold ? CarnivoreV.OPEN : CarnivoreV.WAIT;
    }

    /** What the beam key did this tick. */
    enum BPress { NONE, TAP, HOLD }

    /**
     * A hold fires once, as the key reaches HOLD_TICKS; a release before that is a tap; a release
     * after the hold fired is nothing.
     */
    static BPress bPress(boolean down, int ticksDown, boolean holdFired) {
        if (holdFired) return BPress.NONE;
        if (down) return ticksDown >= HOLD_TICKS ? BPress.HOLD : BPress.NONE;
        return ticksDown > 0 ? BPress.TAP : BPress.NONE;
    }

    /** The mouth holds what is in it while open, while its snap is in flight, or until the own bite is done. */
    static boolean mouthKeeps(boolean open, boolean snapping, boolean ownBiteDone) {
        return open || snapping || !ownBiteDone;
    }

    /** What the open mouth does with what the hand holds. */
    enum MouthMove { NONE, DRAW, TOSS }

    /**
     * With the mouth open and something in hand: a toss throws it in (taking over a draw), and
     * otherwise it is drawn in unless it is already there.
     */
    static MouthMove mouthMove(boolean open, boolean holds, boolean drawn, boolean toss) {
        if (!open || !holds) return MouthMove.NONE;
        if (toss) return MouthMove.TOSS;
        return drawn ? MouthMove.NONE : MouthMove.DRAW;
    }

    /** A held body climbs to the mouth while the mouth holds it, or while a tapped bite pulls. */
    static boolean pullsToMouth(boolean inMouth, boolean mouthHolds, boolean tapPull) {
        return inMouth && mouthHolds || tapPull;
    }

    /**
     * Whether a body drawn from the hand is still the hand's: it was drawn, not tossed, and has
     * not reached the mouth.
     */
    static boolean handKeeps(boolean fromHand, boolean tossed, boolean arrived) {
        return fromHand && !tossed && !arrived;
    }

    /** The serum whose power key is pressed. */
    enum Serum { CARNIVORE, SAND }

    /** What a press does to a grab already in hand. */
    enum Handover { KEEP, LET_GO, TO_MOUTH }

    /**
     * A carried corpse goes to the carnivore's mouth on a tapped bite, and is let go for the sand
     * power, which takes both hands. Living and foreign grabs stay in hand under either serum: the
     * jaw draws them itself.
     */
    static Handover serumHandover(Serum serum, boolean corpse, boolean living, boolean foreign) {
        if (!corpse) return Handover.KEEP;
        return serum == Serum.SAND ? Handover.LET_GO : Handover.TO_MOUTH;
    }

    /**
     * Whether a jaw state from the server restarts the drawn swing. A new mode always does. A
     * local guess is kept when the answer comes within ANSWER_TICKS of it, so the jaw does not
     * jump back by the round trip; otherwise a start that differs from the last one heard is a new
     * swing of the same mode.
     */
    static boolean restartsJaw(JawMath.Mode was, long start, boolean guessed, long serverStart,
            JawMath.Mode mode, long told, long now) {
        if (was != mode) return true;
        if (guessed) return now - start > ANSWER_TICKS;
        return Math.abs(told - serverStart) > SAME_SWING_TICKS;
    }

    // ---- the hero's power key ------------------------------------------------

    /** What the power key does. */
    enum Power { NONE, PUSH, CLAP, SAND }

    /**
     * Sand form uses the sand power. With the serum, something in hand is pushed away and empty
     * hands clap; without it the key does nothing.
     */
    static Power power(boolean holdsBody, boolean livingGrab, boolean serum, boolean sand) {
        if (sand) return Power.SAND;
        if (!serum) return Power.NONE;
        return holdsBody || livingGrab ? Power.PUSH : Power.CLAP;
    }
}
