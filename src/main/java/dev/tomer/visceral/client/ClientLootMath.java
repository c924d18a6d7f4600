/*
 * The aim tie-break aimedBody uses when a body and another entity are both under the crosshair.
 */
package dev.tomer.visceral.client;

final class ClientLootMath {
    /// How much closer than a living entity a body must be to win the aim.
    static final double LIVING_MARGIN = 0.3;
    /// How far behind a non-living entity a body may still win the aim.
    static final double THING_SLACK = 0.3;

    private ClientLootMath() {
    }

    /// Whether a body at ray distance {@code bodyT} counts as in front of the
    /// crosshair entity at {@code entityDist}.
    static boolean bodyBeforeEntity(double bodyT, double entityDist, boolean living) {
        // Example: a living entity at 2.0 loses to a body at 1.6 (1.9 < 2.0), not one at 1.8. A
        // thing at 2.0 loses to bodies up to 2.3.
        return living ? bodyT + LIVING_MARGIN < entityDist : bodyT <= entityDist + THING_SLACK;
    }
}
