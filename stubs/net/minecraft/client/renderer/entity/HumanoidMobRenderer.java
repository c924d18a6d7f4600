/*
 * Stand-in for the host's net.minecraft.client.renderer.entity.HumanoidMobRenderer: only the members the mod calls.
 */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.world.entity.Mob;

public abstract class HumanoidMobRenderer<T extends Mob, M extends HumanoidModel<T>> extends MobRenderer<T, M> {
    /**
     * Only the held-item layer is added; the game also adds head and elytra layers.
     */
    public HumanoidMobRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context, model, shadowRadius);
        addLayer(new ItemInHandLayer<>(this, context.getItemInHandRenderer()));
    }
}
