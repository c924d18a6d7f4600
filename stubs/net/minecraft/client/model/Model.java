/*
 * Stand-in for the host's net.minecraft.client.model.Model: only the members the mod calls.
 */
package net.minecraft.client.model;

public class Model {
}
