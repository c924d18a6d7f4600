/*
 * Reads the private head, body and four leg parts of a QuadrupedModel through generated accessors.
 * Each one returns the model's own ModelPart object, so a change to its pose or visibility shows
 * on that model.
 */
package dev.tomer.visceral.mixin.client;

import net.minecraft.client.model.QuadrupedModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the body parts of a {@link QuadrupedModel}. */
@Mixin(QuadrupedModel.class)
public interface QuadrupedModelAccessor {

    @Accessor("head")
    ModelPart visceral$head();

    @Accessor("body")
    ModelPart visceral$body();

    @Accessor("rightHindLeg")
    ModelPart visceral$rightHindLeg();

    @Accessor("leftHindLeg")
    ModelPart visceral$leftHindLeg();

    @Accessor("rightFrontLeg")
    ModelPart visceral$rightFrontLeg();

    @Accessor("leftFrontLeg")
    ModelPart visceral$leftFrontLeg();
}
