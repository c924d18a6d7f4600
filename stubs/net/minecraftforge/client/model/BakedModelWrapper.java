/*
 * Stand-in for the host's net.minecraftforge.client.model.BakedModelWrapper: only the members the mod calls.
 */
package net.minecraftforge.client.model;

public class BakedModelWrapper {
}
