/*
 * The two ways worn armour can work. The config holds one, an operator may override it, and the
 * server tells each client which one it uses by the constant's ordinal (ArmourModePacket), so the
 * order of the constants is part of the wire format.
 */
package dev.tomer.visceral.combat.armour;

/** How worn armour meets a blow. */
public enum ArmourMode {
    /** The game's own armour against every blow; only a bullet on a piece that turns it is answered. */
    SIMPLE,
    /** Every blow is met by the armour cell it lands on, which wears, dents and holes. */
    DETAILED
}
