/*
 * Stand-in for the host's net.minecraftforge.network.NetworkDirection: which way a message goes.
 */
package net.minecraftforge.network;

public enum NetworkDirection { PLAY_TO_SERVER, PLAY_TO_CLIENT }
