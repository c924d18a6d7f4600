/*
 * Moves Epic Fight's third-person camera out to a giant's placement. begin runs at the start of
 * Epic Fight's camera setup, storing the camera's entity in a static field and starting
 * GiantCamera's frame. zoomArg scales the pull-back through that stored entity. afterTps then
 * reads Epic Fight's settings by reflection, rebuilds its layout and blends the camera toward
 * GiantCamera's placement before handing it to DeathCamera. The reflective lookup happens once,
 * and any failure turns the giant placement off for good while the hand-off to the death camera
 * continues.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.mixin.client.CameraAccessor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Giant-scale placement for Epic Fight's third-person camera, built from Epic Fight's own camera
 * settings, which are read by reflection.
 */
public final class EfCamera {
    private EfCamera() {
    }

    /** Epic Fight's camera API class. */
    public static final String API = "yesman.epicfight.api.client.camera.EpicFightCameraAPI";
    /** Epic Fight's client config class, which holds the camera settings. */
    public static final String CONFIG = "yesman.epicfight.config.ClientConfig";
    public static final String SETUP_CAMERA =
            "setupCamera(Lnet/minecraft/client/Camera;F)Lyesman/epicfight/api/client/event/types/BuildCameraTransform$Pre;";
    /** {@code Camera.getMaxZoom}. */
    public static final String GET_MAX_ZOOM = "Lnet/minecraft/client/Camera;m_90566_(D)D";
    /** Epic Fight's post-build camera event call. */
    public static final String BUILD_POST =
            "Lyesman/epicfight/api/client/camera/EpicFightCameraAPI;fireCameraBuildPost(Lnet/minecraft/client/Camera;F)V";

    /**
     * The layout Epic Fight's third-person camera uses this frame: side and up offsets, the
     * pull-back, and how much of the giant placement to blend in.
     *
     * @param whenAiming Epic Fight's camera mode is {@code WHEN_AIMING}: the blend then follows the
     *                   zoom ease instead of being full.
     */
    public static double[] layout(int zoom, int horizontalLocation, int verticalLocation,
                                  int zoomTick, boolean zoomingIn, float partialTick, boolean whenAiming) {
        // eased is Epic Fight's zoom tick moved by partialTick and capped at 7: tick 3 at
        // partialTick 0.5 gives 3.5 zooming in and 2.5 zooming out, and tick 0 stays 0; in
        // WHEN_AIMING mode, 3.5 gives a blend of 0.5.
        float eased = zoomTick == 0 ? 0.0F : Math.min(zoomTick + (zoomingIn ? partialTick : -partialTick), ZOOM_TICKS);
        double blend = whenAiming ? eased / ZOOM_TICKS : 1.0;
        // Zoom 8, side 5, up 1 and eased 3.5 give offsets of about 1.0 and 0.2 and a pull-back of
        // 4.0 - 0.35 = 3.65.
        return new double[]{horizontalLocation * (float) OFFSET_STEP, verticalLocation * (float) OFFSET_STEP,
                zoom * ZOOM_STEP - eased * ZOOM_TICK_STEP, blend};
    }

    /**
     * The position to place this frame: {@code target} moved by the difference between the giant's
     * and a man's placement, scaled by {@code blend}; at full blend, the giant's placement itself.
     */
    public static double[] blendTo(double[] target, double[] man, double[] giant, double blend) {
        // Full blend returns a copy of giant, so the caller may change it freely; a negative blend
        // counts as 0 and returns target's values. With target x 10, man x 11, giant x 15 and
        // blend 0.5, x comes out as 12.
        if (blend >= 1.0) return giant.clone();
        double b = Math.max(0.0, blend);
        return new double[]{target[0] + (giant[0] - man[0]) * b,
                target[1] + (giant[1] - man[1]) * b, target[2] + (giant[2] - man[2]) * b};
    }

    /**
     * Start of Epic Fight's camera setup: remembers the camera's entity and starts the giant
     * camera's frame.
     */
    public static void begin(Camera camera, float partialTick) {
        Entity subject = camera.getEntity();
        entity = subject; // the later injections see only the camera
        // The frame is started here so that zoomArg and the later placement see the giant camera's
        // state for this frame.
        GiantCamera.beginFrame(subject, camera.isDetached(),
                Minecraft.getInstance().options.getCameraType().isMirrored(), partialTick);
    }

    /** The pull-back distance Epic Fight is about to apply, scaled for a giant while the giant camera is active. */
    public static double zoomArg(double backward) {
        // Without an active giant camera or a stored entity, the distance passes through
        // unchanged.
        return GiantCamera.active() && entity != null ? backward * SizeClient.backScale(entity) : backward;
    }

    /** Entity for the TAIL injection — set at HEAD. Client-thread only, one camera per frame. */
    @Nullable
    private static Entity entity;

    /** Set once Epic Fight's offset fields have been looked up. */
    private static boolean looked;
    /** Epic Fight changed under us (a field moved or lost): disable the push, keep the rest. */
    private static boolean failed;

    /**
     * Public static fields of Epic Fight's config, read with getInt(null).
     */
    private static Field zoomField, sideField, upField;
    /**
     * Read from the api object passed to afterTps; null when it could not be found, in which case
     * the layout treats the zoom as not easing.
     */
    private static Field zoomTick;   // Epic Fight's private eased zoom
    private static Field zoomingIn;
    /**
     * Static method that returns the camera mode, compared by enum name so that no Epic Fight type
     * is needed here.
     */
    private static Method getCameraMode;

    /** Epic Fight's own steps for the horizontal/vertical offsets and the zoom. */
    public static final double OFFSET_STEP = 0.2;   // horizontal/vertical location * 0.2
    public static final double ZOOM_STEP = 0.5;      // zoom * 0.5
    public static final double ZOOM_TICK_STEP = 0.1; // and then a little off, while zooming in
    public static final float ZOOM_TICKS = 7.0F;     // maxZoomTick — the ease time

    /**
     * After Epic Fight has placed its third-person camera: moves it to where a giant's camera
     * belongs, then runs {@link #after}.
     */
    public static void afterTps(Object api, Camera camera, float partialTick) {
        try {
            placeTps(api, camera, partialTick);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            failed = true; // stops the giant placement for good
        }
        // Runs even when the placement failed or was skipped, so the death camera still gets the
        // camera.
        after(camera);
    }

    /** Hands the set-up camera to the death camera. */
    public static void after(Camera camera) {
        // A camera without an entity is not handed on.
        if (camera.getEntity() != null) DeathCamera.afterSetup(camera, camera.getEntity());
    }

    private static void placeTps(Object api, Camera camera, float partialTick) throws ReflectiveOperationException {
        Entity subject = camera.getEntity();
        // Only a detached camera is moved, and only while the giant camera is active and Epic
        // Fight's settings are readable.
        if (!GiantCamera.active() || subject == null || !camera.isDetached() || !read(api)) return;
        Object mode = getCameraMode.invoke(null);
        boolean whenAiming = mode instanceof Enum<?> e && e.name().equals("WHEN_AIMING");
        double[] l = layout(zoomField.getInt(null), sideField.getInt(null), upField.getInt(null),
                zoomTick == null ? 0 : zoomTick.getInt(api), zoomingIn != null && zoomingIn.getBoolean(api),
                partialTick, whenAiming);
        CameraAccessor c = (CameraAccessor) camera;
        // The eye point is rebuilt from the entity's interpolated position plus the camera's
        // interpolated eye height, both read through CameraAccessor.
        Vec3 eyes = new Vec3(
                Mth.lerp(partialTick, subject.xo, subject.getX()),
                Mth.lerp(partialTick, subject.yo, subject.getY())
                        + Mth.lerp(partialTick, c.visceral$eyeHeightOld(), c.visceral$eyeHeight()),
                Mth.lerp(partialTick, subject.zo, subject.getZ()));
        Vec3 at = camera.getPosition();
        float yaw = camera.getYRot();
        float pitch = camera.getXRot();
        // Which side of the eyes Epic Fight put the camera on, across the view direction.
        double y = Math.toRadians(yaw);
        // Projects the camera's offset from the eyes onto the horizontal axis (cos yaw, sin yaw),
        // which is perpendicular to the facing direction; the sign gives the side Epic Fight
        // chose. The configured side distance then takes that sign, and an offset within 1e-7 of
        // zero counts as centred.
        double leftOf = (at.x - eyes.x) * Math.cos(y) + (at.z - eyes.z) * Math.sin(y);
        double side = Math.abs(leftOf) < 1.0E-7 ? 0.0 : Math.copySign(Math.abs(l[0]), leftOf);
        double[] v = GiantCamera.tpsOffset(yaw, pitch, side, l[1], l[2]);
        Vec3 giant = GiantCamera.tpsPlace(subject.level(), subject, eyes, v, SizeClient.backScale(subject));
        // man is where the unscaled offset v would put the camera, so blendTo shifts Epic Fight's
        // real position by the giant's difference from it and keeps anything Epic Fight added
        // beyond the layout.
        double[] to = blendTo(new double[]{at.x, at.y, at.z},
                new double[]{eyes.x + v[0], eyes.y + v[1], eyes.z + v[2]},
                new double[]{giant.x, giant.y, giant.z}, l[3]);
        c.visceral$setPosition(new Vec3(to[0], to[1], to[2]));
    }

    /** Resolve Epic Fight's camera settings once — {@code true} while they are usable. */
    private static boolean read(Object api) {
        // failed is checked before looked, so after any failure this keeps returning false.
        if (failed) return false;
        if (looked) return true;
        looked = true;
        try {
            // Loaded through the api's own class loader, without initialising the class at this
            // point.
            Class<?> config = Class.forName(CONFIG, false, api.getClass().getClassLoader());
            zoomField = config.getField("cameraZoom");
            sideField = config.getField("cameraHorizontalLocation");
            upField = config.getField("cameraVerticalLocation");
            getCameraMode = config.getMethod("getCameraMode");
        } catch (ReflectiveOperationException | LinkageError e) {
            failed = true;
            return false;
        }
        // The eased zoom is a private field of the API instance: without it the layout still works,
        // as though no zoom were easing.
        try {
            // setAccessible can throw a RuntimeException, which is why that is caught here as
            // well.
            zoomTick = api.getClass().getDeclaredField("zoomTick");
            zoomTick.setAccessible(true);
            zoomingIn = api.getClass().getDeclaredField("zoomingIn");
            zoomingIn.setAccessible(true);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Both fields are cleared together, so the layout never uses one without the other.
            zoomTick = null;
            zoomingIn = null;
        }
        return true;
    }
}
