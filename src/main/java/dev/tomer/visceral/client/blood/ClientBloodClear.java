/*
 * Clears the client's blood state by clearing SkinBloodClient, BloodSkins and ItemBloodLook in
 * turn.
 */
package dev.tomer.visceral.client.blood;

/**
 * The client's blood memory, dropped in one call instead of each thing's own.
 */
public final class ClientBloodClear {
    private ClientBloodClear() {}

    public static void clearHere() {
        SkinBloodClient.clear();
        BloodSkins.clear();
        ItemBloodLook.clear();
    }
}
