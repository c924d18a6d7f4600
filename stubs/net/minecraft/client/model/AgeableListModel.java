/*
 * Stand-in for the host's net.minecraft.client.model.AgeableListModel: only the members the mod calls.
 */
package net.minecraft.client.model;

public class AgeableListModel {
}
