/*
 * Decides what the hero power key does in sand form. A block body sends its choice at once, and a
 * body that is not wholly sand goes straight to the form toggle. Otherwise press sets pending, and
 * tick counts held ticks until SandHammerRules.key settles on LOOSE (toggle) or HAMMER (open the
 * wheel).
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.chem.MaterialForms;
import dev.tomer.visceral.chem.SandHammerRules;
import dev.tomer.visceral.chem.SandKit;
import dev.tomer.visceral.net.SandKitPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** The hero power key in sand form: as a block it sends the block choice at
    once; otherwise a tap loosens the form and a held press opens the weapon
    wheel. */
final class SandPowerKeys {
    /**
     * pending is true from a whole-sand press until its decision; held counts the ticks since that
     * press.
     */
    private static boolean pending;
    private static int held;

    private SandPowerKeys() {}

    static void press() {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null) return;
        if (SandKit.isBlock(me)) {
            // 4 is the index that the wheel sends for its block entry.
            ClientNet.send(SandKitPacket.choose((byte) 4));
            pending = false;
            return;
        }
        // Not a whole sand body: the press goes straight to the form toggle.
        boolean loose = MaterialForms.of(me) != MaterialForm.SAND
                || MaterialForms.dispersed(me) || MaterialForms.clientShare(me) > 0;
        if (loose) {
            pending = false;
            ClientForms.press();
            return;
        }
        // The decision is deferred: press resets held, so the first tick after it calls key with
        // held = 1.
        pending = true;
        held = 0;
    }

    static void tick(boolean pressed) {
        if (!pending) return;
        held++;
        switch (SandHammerRules.key(pressed, held, false)) {
            case LOOSE -> {
                pending = false;
                ClientForms.press();
            }
            case HAMMER -> {
                pending = false;
                Minecraft.getInstance().setScreen(new SandWheelScreen());
            }
            default -> {}                 // still deciding
        }
    }

    static void clear() {
        pending = false;
        held = 0;
    }

}
