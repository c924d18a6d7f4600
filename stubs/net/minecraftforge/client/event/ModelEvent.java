/*
 * Stand-in for the host's net.minecraftforge.client.event.ModelEvent: only the members the mod calls.
 */
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelBakery;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class ModelEvent extends Event {
    /** Posted once models are baked; listeners may put their own in place of any. */
    public static class ModifyBakingResult extends ModelEvent {
        private final Map<ModelResourceLocation, BakedModel> models;
        private final ModelBakery modelBakery;

        public ModifyBakingResult(Map<ModelResourceLocation, BakedModel> models, ModelBakery modelBakery) {
            this.models = models;
            this.modelBakery = modelBakery;
        }

        public Map<ModelResourceLocation, BakedModel> getModels() { return models; }
        public ModelBakery getModelBakery() { return modelBakery; }
    }
}
