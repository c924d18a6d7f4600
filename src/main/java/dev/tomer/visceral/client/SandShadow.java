package dev.tomer.visceral.client;

import net.minecraft.world.entity.Entity;

/** Whether an entity should cast no shadow because of its sand form. */
public final class SandShadow {
    private SandShadow() {}

    /**
     * Answers the shadow question by deferring entirely to ClientForms.noShadow for the entity.
     */
    public static boolean none(Entity e) {
        return ClientForms.noShadow(e);
    }
}
