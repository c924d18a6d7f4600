/*
 * Stand-in for the host's com.simibubi.create.content.contraptions.actors.seat.SeatEntity: only the members the mod calls.
 */
package com.simibubi.create.content.contraptions.actors.seat;

public class SeatEntity {
}
