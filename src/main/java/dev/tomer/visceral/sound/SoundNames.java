/*
 * Holds the fixed list of sound event names and a check for whether a name is on that list.
 * VisceralSounds registers one event for each entry, so adding a name here is what creates a new
 * sound event. The check lets a caller test a name first, because asking VisceralSounds for an
 * unlisted name throws.
 */
package dev.tomer.visceral.sound;

/**
 * The names Visceral registers its Minecraft sounds under, in a class with no dependencies.
 */
public final class SoundNames {

    /** Every sound event name. */
    public static final String[] ALL = {"wound.slice", "wound.chop", "wound.crunch",
            "wound.wet", "wound.pierce", "wound.bone",
            "wound.metal", "wound.goo", "wound.ash", "wound.ice", "wound.snow",

            "body.thud", "body.clang", "body.rattle", "body.crack", "body.collapse",
            "body.halve", "body.halve_chop", "body.burst", "body.burst_metal",
            "body.burst_stone", "body.burn", "body.sizzle",
            "body.flies", "body.splash", "body.splash_lava", "body.revive", "body.getup",

            "gib.splat", "gib.clatter", "gib.clink", "gib.stone", "gib.ice",

            "slime.burst", "slime.burst_magma", "slime.splat",

            "armour.clank", "armour.ring", "armour.scrape", "armour.thud",
            "armour.ricochet", "armour.dent", "armour.tear", "armour.break",

            "helmet.off.leather", "helmet.off.chain", "helmet.off.iron",
            "helmet.off.gold", "helmet.off.diamond", "helmet.off.netherite",
            "helmet.off.turtle",

            "item.disarm",

            "syringe.inject", "player.revive",

            "chem.freeze", "chem.thaw", "chem.shatter", "chem.bounce", "chem.fizz",
            "chem.rocket", "chem.burst",

            "grab.grab", "grab.release", "grab.throw", "kill.whoosh",
            "head.thud", "head.ring",

            "hero.inject", "hero.heartbeat", "hero.rumble", "hero.charge",
            "hero.crack", "hero.thunder", "hero.crunch", "hero.thud", "hero.ram",
            "hero.whoosh", "hero.warning", "hero.sputter", "hero.spent",
            "hero.winded", "hero.flatline", "hero.clap", "hero.spike", "hero.comet", "hero.wake", "hero.whip",
            "hero.grind", "hero.smash", "hero.landing", "hero.snatch",
            "hero.flesh", "hero.bones", "hero.launch", "hero.beam_charge", "hero.beam",
            "hero.sizzle",
    };

    /**
     * The constructor is private, so the class only holds constants and the static check.
     */
    private SoundNames() {
    }

    /**
     * The check scans every name with equals, so its cost grows with the list. The match is exact,
     * case included, and a null name returns false.
     */
    public static boolean known(String name) {
        for (String n : ALL) {
            if (n.equals(name)) {
                return true;
            }
        }
        return false;
    }
}
