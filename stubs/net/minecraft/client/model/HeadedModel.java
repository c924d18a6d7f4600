/*
 * Stand-in for the host's net.minecraft.client.model.HeadedModel: only the members the mod calls.
 */
package net.minecraft.client.model;

public class HeadedModel {
}
