/*
 * Test fixture: Epic Fight's entity patch as the mod reads it by reflection, the entity it wraps.
 */
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.world.entity.Entity;

public class EntityPatch {
    private final Entity original;

    public EntityPatch(Entity original) { this.original = original; }

    public Entity getOriginal() { return original; }
}
