/*
 * Declares the one draw call that the version-specific implementation provides; get returns a
 * single instance, created by reflection on first use.
 */
package dev.tomer.visceral.client.draw;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

/**
 * Draws a body for the running Minecraft version; the implementation is loaded
 * by class name.
 */
public interface PoseDriver {

    /** Draws the entity through the given renderer. */
    void draw(EntityRenderer renderer, Entity entity, float entityYaw, float partialTick,
            PoseStack poseStack, MultiBufferSource buffer, int packedLight);

    static PoseDriver get() {
        return Holder.DRIVER;
    }

    /** Loads the driver on first use. */
    final class Holder {
        /**
         * Holder is initialized only on the first get, so load runs once. If load throws, the JVM
         * reports that get as an ExceptionInInitializerError and later calls as
         * NoClassDefFoundError.
         */
        private static final PoseDriver DRIVER = load();

        private Holder() {
        }

        private static PoseDriver load() {
            String name = "dev.tomer.visceral.render.Driver";
            try {
                // A loaded class that is not a PoseDriver fails the cast, which the catch does not
                // cover.
                return (PoseDriver) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Visceral: no drawing for this Minecraft version (" + name + ")", e);
            }
        }
    }
}
