/*
 * Applies the carnivore lean to the first-person camera once it is set up. afterSetup reads the
 * interpolated lean, moves the camera by the eye offset that offset computes from the view yaw and
 * body size, and adds the lean's dip to the pitch. Nothing changes for a detached camera, another
 * entity, a player outside the carnivore form, or a lean of at most 1e-4.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.CarnivoreLean;
import dev.tomer.visceral.mixin.client.CameraAccessor;
import dev.tomer.visceral.size.BodySize;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3d;

/** Moves and tilts the first-person camera with the carnivore's lean. */
public final class CarnivoreLeanView {
    private CarnivoreLeanView() {}

    /**
     * Called after the camera is set up: in first person, shifts the camera to the leaned eye and
     * dips its pitch by the lean, clamped to the vertical limits.
     */
    public static void afterSetup(Camera camera, Entity entity, float partial) {
        LocalPlayer me = Minecraft.getInstance().player;
        if (me == null || entity != me || camera.isDetached() || !CarnivoreKeys.mine()) return;
        double lean = CarnivoreLean.of(me, partial);
        if (lean <= 1.0e-4) return;
        // The view yaw at this partial tick is used, so the offset follows the rendered heading.
        Vector3d move = offset(me.getViewYRot(partial), BodySize.scale(me), lean);
        Vec3 at = camera.getPosition().add(move.x, move.y, move.z);
        ((CameraAccessor) camera).visceral$setPosition(at);
        ((CameraAccessor) camera).visceral$setRotation(
            camera.getYRot(),
            (float) Math.max(-90.0, Math.min(90.0, camera.getXRot() + CarnivoreLean.cameraDip(lean)))
        );
    }

    /** How far the leaned eye sits from the upright one. */
    static Vector3d offset(double yawDeg, double scale, double lean) {
        // The eye is built at the origin, so the difference is only the lean's displacement, which
        // is then added to the camera's position.
        Vector3d eye = new Vector3d(0, 0, 0);
        return CarnivoreLean.leanedEye(eye, yawDeg, scale, lean).sub(eye);
    }
}
