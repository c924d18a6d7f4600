/*
 * Stand-in for the host's net.minecraft.client.ParticleStatus: only the members the mod calls.
 */
package net.minecraft.client;

public enum ParticleStatus { ALL, DECREASED, MINIMAL }
