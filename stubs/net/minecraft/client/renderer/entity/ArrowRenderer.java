/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.ArrowRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.projectile.AbstractArrow;

public abstract class ArrowRenderer<T extends AbstractArrow> extends EntityRenderer<T> {
    public ArrowRenderer(EntityRendererProvider.Context context) { super(context); }
}
