/*
 * Lets outside code call two protected methods of any entity renderer: the check for whether an
 * entity's name should show, and the drawing of a name tag text. Callers reach them by casting a
 * renderer to this interface.
 */
package dev.tomer.visceral.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Opens the name tag check and the name tag draw of an {@link EntityRenderer}.
 */
@Mixin(EntityRenderer.class)
public interface EntityRendererInvoker {
    @Invoker("shouldShowName")
    boolean visceral$shouldShowName(Entity entity);

    @Invoker("renderNameTag")
    void visceral$renderNameTag(Entity entity, Component text, PoseStack poses,
            MultiBufferSource buffers, int light, float partialTick);
}
