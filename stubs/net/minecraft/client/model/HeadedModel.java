/*
 * Stand-in for the host's net.minecraft.client.model.HeadedModel: only the members the mod calls.
 */
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

public interface HeadedModel {
    ModelPart getHead();
}
