/*
 * Keeps the server told of the local player's chosen blood colour. joined forgets what was told
 * and sends the colour again. sendIfChanged parses the option and sends a PlayerBloodPacket only
 * when the value differs from the last one sent. left forgets both what was sent and the values
 * heard from the server.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.PlayerBloodPacket;
import dev.tomer.visceral.sync.PlayerBlood;

import net.minecraft.Util;

/**
 * The colour your body bleeds, kept current with the server: sent once per change, and forgotten
 * when leaving.
 */
final class OwnBlood {
    private static final int UNTOLD = Integer.MIN_VALUE;

    private static int told = UNTOLD;

    private OwnBlood() {}

    /** Joined a server: the colour is told again, whatever the last one heard was. */
    static void joined() {
        told = UNTOLD;
        sendIfChanged();
    }

    /** Re-read the option and send it when the value changed. */
    static void sendIfChanged() {
        // Without the mod on the server nothing is sent and told is unchanged, so a later call
        // still sends.
        if (!ClientNet.serverHasMod()) return;
        int colour = PlayerBlood.parse(VisceralConfig.CLIENT.ownBloodColor.get());
        int next = next(told, colour);
        if (next != told) {
            told = next;
            ClientNet.send(new PlayerBloodPacket(Util.NIL_UUID, colour));
        }
    }

    /**
     * What a reading counts as told: nothing new while nothing was told and the colour is the
     * default ({@code -1}), otherwise the colour itself.
     *
     * @param told the last colour sent, or {@code Integer.MIN_VALUE} when none was
     * @param colour the colour the option holds right now
     * @return the value to record; send when it differs from {@code told}
     */
    static int next(int told, int colour) {
        // Nothing was sent yet and the option holds -1, so it stays untold and no packet goes.
        // Once any colour has been sent, a change back to -1 is sent.
        if (told == UNTOLD && colour == -1) return told;
        return colour;
    }

    /** Left the server: this one's values are not the next one's. */
    static void left() {
        told = UNTOLD;
        PlayerBlood.forgetHeard();
    }
}
