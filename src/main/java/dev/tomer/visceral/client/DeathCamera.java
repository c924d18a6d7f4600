/*
 * Positions the local player's camera each frame using their ragdoll corpse. compute is the entry
 * point: it resets the per-frame flags, then picks one of three paths. The first is a living
 * first-person view from the head bone or a loose head piece, or a rising transition when the body
 * gets up. The second is a dying or dead view from the same head, and the third an orbit around
 * the dead corpse. Static fields carry the smoothed vectors, the last lying view that risingView
 * resumes from, and the orbit's start, yaw and distance across frames. afterSetup applies the
 * result to the camera, and onCameraAngles adds the roll that headView stored.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.Bone;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.Knockdowns;
import dev.tomer.visceral.mixin.client.CameraAccessor;
import dev.tomer.visceral.physics.RigidBody;
import dev.tomer.visceral.platform.client.event.ViewportEvent;
import dev.tomer.visceral.size.BodySize;

import java.lang.ref.WeakReference;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Place la caméra du joueur local sur son corps : dans les yeux de la tête
 * quand il est à terre ou mourant, ou en orbite autour du cadavre après la mort.
 */
public final class DeathCamera {

    /** Caméra posée dans les yeux du joueur vivant. */
    private static boolean ownEyes;

    /** Caméra posée dans les yeux du corps mourant ou mort. */
    private static boolean dyingEyes;

    /** Plus de tête, plus d'yeux : la vue est aveugle. */
    private static boolean blind;

    /** La caméra est dans une tête détachée du corps. */
    private static boolean looseHead;

    /**
     * Whether the previous headView frame used a loose eyes body; a change resets the smoothing so
     * it never blends between two different bodies.
     */
    private static boolean lastLoose;

    /** Un morceau du joueur (sa tête, notamment) sur lequel la caméra se pose. */
    private record HeadPiece(java.lang.ref.WeakReference<Entity> of, RigidBody body, Vector3d fwd, @Nullable Vector3d up) {}

    /** Tête détachée du joueur local, si elle existe. */
    @Nullable
    private static HeadPiece headPiece;

    /** Ne retient que le morceau du joueur local. */
    static void headPiece(Entity entity, RigidBody body, Vector3d fwd, @Nullable Vector3d up) {
        // Pieces of other entities are ignored; fwd and up are copied and normalized so later
        // transforms can assume unit length, and smoothing restarts from the new body.
        if (entity == Minecraft.getInstance().player) {
            headPiece = new HeadPiece(new WeakReference<>(entity), body, new Vector3d(fwd).normalize(), up == null ? null : new Vector3d(up).normalize());
            resetSteadying();
        }

    }

    /** Oublie le morceau de cette entité, ou celui dont l'entité a disparu. */
    static void forgetHeadPiece(Entity entity) {
        // Also clears the piece when its weak referent is already cleared, so a stale piece is
        // dropped whichever entity is being forgotten.
        if (headPiece != null && (headPiece.of().get() == entity || headPiece.of().get() == null)) {
            headPiece = null;
            resetSteadying();
        }
    }

    /** Le morceau, s'il appartient à ce joueur et que son corps est actif et à une position finie. */
    @Nullable
    private static HeadPiece pieceOf(Entity player) {
        HeadPiece hp = headPiece;
        // A disabled body or a non-finite position yields null, which callers treat as having no
        // loose head.
        if (hp == null || hp.of().get() != player || hp.body().disabled || !hp.body().pos.isFinite()) return null;
        return hp;
    }

    /** Les yeux du corps à terre tiennent-ils la caméra ? */
    public static boolean inDyingEyes() {
        return dyingEyes;
    }

    /**
     * Set during compute and headView, and reset to false at the start of every compute call.
     */
    public static boolean blind() {
        return blind;
    }

    /**
     * Décalage des yeux (yaw, pitch) du joueur endormi en première personne,
     * sinon null.
     */
    @Nullable
    public static float[] sleepingEyes(Entity cameraEntity) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Only the living, sleeping local player in first person gets an offset; every other case
        // leaves the camera's rotation untouched.
        if (player == null || cameraEntity != player || !player.isAlive() || !player.isSleeping() || !mc.options.getCameraType().isFirstPerson()) return null;
        double[] e = EyeLook.update(player);
        // The first two entries of EyeLook's result are narrowed to yaw and pitch offsets in
        // degrees.
        return new float[]{(float) e[0], (float) e[1]};
    }

    public static boolean dyingEyesWanted() {
        // Read from the client config on each call, so a change takes effect on the next frame.
        return VisceralConfig.CLIENT.deathEyesClose.get();
    }

    public static boolean inOwnEyes() {
        return ownEyes;
    }

    /** Vrai si la caméra est dans une tête détachée et regarde donc son propre corps. */
    public static boolean seesOwnBody() {
        return looseHead && (ownEyes || dyingEyes);
    }

    /**
     * Distance du centre d'une boîte de demi-dimensions <i>half</i> jusqu'à
     * sa face, le long de <i>dir</i>.
     */
    static double faceDistance(Vector3d half, Vector3d dir) {
        // Takes the smallest half/|dir| over the three axes, which is where a ray from the centre
        // meets the nearest face. Example: half 0.25 on every axis and dir (0.6, 0, 0.8) give
        // 0.417 and 0.3125, so 0.3125. Near-zero direction components are skipped to avoid
        // dividing by zero.
        double best = Double.MAX_VALUE;
        double[] h = {half.x, half.y, half.z};
        double[] d = {Math.abs(dir.x), Math.abs(dir.y), Math.abs(dir.z)};
        for (int a = 0; a < 3; a++) {
            if (d[a] > 1.0E-6) best = Math.min(best, h[a] / d[a]);
        }
        // Aucun axe utilisable : distance par défaut
        return best == Double.MAX_VALUE ? 0.2 : best;
    }

    /** Tête du cadavre brisée, sans morceau détaché pour porter la caméra. */
    private static boolean headGone(@Nullable Corpse corpse) {
        // With no usable corpse or rig the head is not treated as gone, so the view is not marked
        // blind.
        if (corpse == null || corpse.invalid || corpse.rig == null) return false;
        Bone head = corpse.rig.firstWithRole(Bone.Role.HEAD);
        // A shattered head does not count as gone while a loose head piece exists, since the
        // camera can ride that instead.
        return head != null && head.shattered && pieceOf(corpse.entity) == null;
    }

    /**
     * Corpse the orbit was started for; comparing its referent with the current corpse detects a
     * new death and restarts the orbit.
     */
    private static WeakReference<Corpse> orbitOf = new WeakReference<>(null);
    /**
     * orbitStart is when the orbit began, orbitLast the previous orbit frame time (-1 before any),
     * orbitFrom the eye position it eases out of, orbitYaw its starting yaw and orbitDistance the
     * current smoothed distance.
     */
    private static double orbitStart;
    private static double orbitLast = -1.0;
    @Nullable
    private static Vec3 orbitFrom;
    private static float orbitYaw;
    private static double orbitDistance;

    /** Roulis à ajouter à la caméra pour cette image. */
    private static float roll;
    /**
     * Smoothed head up vector used for roll; null until first set or after a reset.
     */
    @Nullable
    private static Vector3d smoothUp;

    /** Dernière vue du joueur couché, reprise par {@link #risingView} quand il se relève. */
    @Nullable
    private static Vec3 lyingEye;

    /**
     * Direction the lying view faced, paired with lyingEye and stamped by lyingAt.
     */
    @Nullable
    private static Vec3 lyingLook;

    /** Recul agrandi pour les joueurs plus grands que la normale. */
    static double orbitScale(double s) {
        // Scales at or below 1 keep the normal distance; only larger players get the zoom.
        return s > 1 ? SizeClient.zoom(s) : 1;
    }

    /** Ease-out cubique, entrée bornée à [0, 1]. */
    static double easeOut(double x) {
        // Example: x = 0.5 gives 1 - 0.125 = 0.875, so most of the move is done by the halfway
        // point.
        double c = Math.max(0, Math.min(1, x));
        return 1 - (1 - c) * (1 - c) * (1 - c);
    }

    /**
     * Ne tourne qu'une fois l'entrée finie.
     *
     * @return degrés d'orbite gagnés depuis la fin de l'entrée
     */
    static double orbitAngle(double t) {
        double since = t - DeathCamera.EASE_OUT_SECONDS;
        // Example: t = 3.2 is 2.0 seconds past the 1.2-second entry, giving 12 degrees at 6
        // degrees per second.
        return since <= 0 ? 0 : since * DeathCamera.ORBIT_DEGREES_PER_SECOND;
    }

    static final double EASE_OUT_SECONDS = 1.2;

    static final double ORBIT_DEGREES_PER_SECOND = 6.0;

    /** Ramène le joueur à terre au-dessus de son corps, au plus trois blocs par appel. */
    static void followOwnBody() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Runs only for a living, downed local player whose corpse is a valid knockdown, and only
        // while the player's block has a loaded chunk.
        if (player == null || !player.isAlive() || !Knockdowns.isDowned(player)) return;
        Corpse corpse = RagdollManager.get().corpseOf(player);
        if (corpse == null || corpse.invalid || !corpse.knockdown) return;
        if (!player.level().hasChunkAt(player.blockPosition())) return;
        Vector3d root = corpse.mainBody().pos;
        double lowest = root.y;
        // The lowest point is each enabled body's centre lowered by 60% of its bounding radius;
        // disabled bodies are skipped.
        for (RigidBody b : corpse.ragdoll.bodies) {
            if (!b.disabled)
                lowest = Math.min(lowest, b.pos.y - b.boundingRadius * 0.6);
        }
        // Les pieds au niveau du point le plus bas du corps
        Vec3 delta = new Vec3(root.x, lowest + 0.05, root.z).subtract(player.position());
        // A non-finite delta is dropped instead of moving the player by it.
        if (!PhysicsGuard.finite(delta.x, delta.y, delta.z)) return;
        // Example: a 5-block gap (lengthSqr 25 > 9) becomes a 3-block step toward the body, so
        // large gaps close over several calls.
        if (delta.lengthSqr() > 9.0) delta = delta.normalize().scale(3.0);
        // Velocity is cleared and fall distance reset both before and after the move, so being
        // pulled down onto the body does not accumulate fall distance.
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.move(MoverType.SELF, delta);
        player.resetFallDistance();
    }

    /** Vue depuis la tête du corps, ou depuis une tête détachée. */
    @Nullable
    private static Vec3 headView(LocalPlayer player, float[] angles, boolean dying) {
        Corpse corpse = RagdollManager.get().corpseOf(player);
        // A crippled knockdown corpse whose player is no longer downed gives no head view, leaving
        // the normal camera.
        if (!dying && corpse != null && !corpse.invalid && corpse.crippled && corpse.knockdown && !Knockdowns.isDowned(player)) return null;
        // Debout ou en train de se relever
        if (!dying && (corpse == null || corpse.invalid || !corpse.knockdown || corpse.gettingUp(RenderState.now()))) {
            return risingView(player, angles);
        }
        if (corpse == null || corpse.invalid || (!corpse.knockdown && !dying) || corpse.rig == null || corpse.headFwd == null) return null;

        Bone head = corpse.rig.firstWithRole(Bone.Role.HEAD);
        Vector3d fwdLocal = corpse.headFwd;
        Vector3d upLocal = corpse.headUp;

        HeadPiece piece = pieceOf(player);
        // Living, no loose piece and eyes gone: the view is marked blind and no position is
        // returned.
        if (piece == null && !dying && MendBodies.eyesGone(player)) {
            blind = true;
            return null;
        }

        // Tant que l'os de la tête tient, c'est lui qui porte les yeux
        RigidBody eyesBody;
        boolean loose;
        // The loose piece carries the eyes when the head bone is missing, shattered, or detached
        // with a piece present. With no piece, the view goes blind if the head bone exists or the
        // player is headless.
        if (head == null || head.shattered || (head.isDetached() && piece != null)) {
            if (piece == null) {
                blind = head != null || MendBodies.headless(player);
                return null;
            }
            eyesBody = piece.body();
            fwdLocal = piece.fwd();
            upLocal = piece.up();
            loose = true;
        } else {
            eyesBody = head.body;
            loose = head.isDetached();
        }
        if (loose != lastLoose) {
            lastLoose = loose;
            resetSteadying();
        }
        double alpha = RagdollManager.get().alpha;
        // Position and rotation use the manager's alpha, so the camera matches the rendered
        // ragdoll.
        Vector3d p = eyesBody.renderPos(alpha, new Vector3d());
        Vector3d fwd = eyesBody.renderRot(alpha, new Quaterniond()).transform(new Vector3d(fwdLocal)).normalize();
        if (!fwd.isFinite() || !p.isFinite()) {
            resetSteadying();
            return null;
        }
        double now = RenderState.now();
        // dt is clamped to [0, 0.25] and is 1.0 on the first frame; k = 1 - e^(-14 dt). So dt 0.05
        // gives k ≈ 0.50, dt 0.25 gives ≈ 0.97, and the first frame ≈ 1.
        double dt = lastAt < 0 ? 1.0 : Math.max(0, Math.min(0.25, now - lastAt));
        lastAt = now;
        double k = 1.0 - Math.exp(-dt * STEAD_Y);

        // The root is the loose piece itself, or the corpse's main body while the head is
        // attached.
        Vector3d root = (loose ? eyesBody : corpse.mainBody()).renderPos(alpha, new Vector3d());
        // For unit vectors |a-b|² = 2 - 2cos θ, so a squared distance above 1 means more than 60
        // degrees of change; that snaps instead of lerping.
        if (smoothFwd == null || smoothFwd.distanceSquared(fwd) > FLICK_DOT || smoothRoot == null || !root.isFinite()) {
            smoothFwd = new Vector3d(fwd);
            smoothEye = new Vector3d(p);
        } else {
            // Suit le déplacement du corps, puis lisse vers la cible
            smoothEye.add(root).sub(smoothRoot);
            smoothFwd.lerp(fwd, k);
            // If the lerp nearly cancels out between opposite vectors, or turns non-finite, the
            // raw direction is used.
            if (smoothFwd.lengthSquared() < 1.0E-6 || !smoothFwd.isFinite()) smoothFwd.set(fwd);
            smoothFwd.normalize();
            // Position converges 1.5 times faster than direction, capped at a full step.
            smoothEye.lerp(p, Math.min(1.0, k * 1.5));
        }
        // A non-finite root clears smoothRoot so the next frame snaps rather than shifting by a
        // bad value.
        smoothRoot = root.isFinite() ? root : null;

        Vec3 centre = new Vec3(smoothEye.x, smoothEye.y + 0.05, smoothEye.z);
        // Les yeux devant le visage, pas au centre de la tête
        double out = loose ? faceDistance(eyesBody.halfExtents, fwdLocal) + 0.1 : 0.2;

        looseHead = loose;

        Vec3 eye = centre.add(smoothFwd.x * out, smoothFwd.y * out, smoothFwd.z * out);
        // Ne pas mettre les yeux dans les murs
        BlockHitResult hit = player.level().clip(new ClipContext(centre, eye, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // On a hit, the eye is set EYE_CLEAR (0.05) back from the hit point toward the head
        // centre.
        if (hit.getType() != HitResult.Type.MISS) {
            eye = hit.getLocation().add(centre.subtract(hit.getLocation()).normalize().scale(EYE_CLEAR));
        }

        if (upLocal != null) {
            Vector3d up = eyesBody.renderRot(alpha, new Quaterniond()).transform(new Vector3d(upLocal)).normalize();
            // Same snap rule and rate as the forward vector; a non-finite result clears smoothUp
            // so no roll is computed.
            if (smoothUp == null || !smoothUp.isFinite() || smoothUp.distanceSquared(up) > FLICK_DOT) {
                smoothUp = new Vector3d(up);
            } else {
                smoothUp.lerp(up, k);
                if (smoothUp.lengthSquared() < 1e-6 || !smoothUp.isFinite()) smoothUp.set(up);
                smoothUp.normalize();
            }
            if (!smoothUp.isFinite()) smoothUp = null;
        }

        float w = corpse.poseWeight(now);
        // Eye offsets are scaled by the pose weight, and only to 40% of it while dying.
        Vector3d look = eyesLook(smoothFwd, upLocal != null ? smoothUp : null, EyeLook.update(player), w * (dying ? 0.4 : 1));
        double length = Math.sqrt(look.x * look.x + look.z * look.z);
        // Example: look (0, 0, 1) gives atan2(1, 0) = 90 degrees, minus 90 gives yaw 0. Looking
        // upward gives a negative pitch, as the game expects.
        float yaw = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        float pitch = (float) -(Mth.atan2(look.y, length) * Mth.RAD_TO_DEG);

        // Tant que la pose n'a pas tout son poids, mêler à la vue du joueur
        float tilt = 0F;
        // Below full weight, eye, yaw and pitch are pulled toward the standing view by 1 - w.
        // wrapDegrees takes the short way: yaw 170 toward -170 moves by +20, so t = 0.5 gives 180.
        if (w < 1) {
            Vec3 upright = player.getEyePosition(RenderState.partialTick);
            float t = 1 - w;
            eye = eye.lerp(upright, t);
            yaw += Mth.wrapDegrees(player.getViewYRot(RenderState.partialTick) - yaw) * t;
            pitch = Mth.lerp(t, pitch, player.getViewXRot(RenderState.partialTick));
        }
        float rawRoll;
        // Roll comes only from a known head up vector and is scaled by the pose weight; otherwise
        // it stays 0.
        if (upLocal != null && smoothUp != null) {
            rawRoll = (float) (rollOf(smoothFwd, smoothUp) * w);
            tilt = rawRoll;
        }
        roll = Float.isFinite(tilt) ? tilt : 0F;

        // Any non-finite angle or position resets smoothing and roll and falls back to the normal
        // camera.
        if (!Float.isFinite(yaw) || !Float.isFinite(pitch) || !Double.isFinite(eye.x + eye.y + eye.z)) {
            resetSteadying();
            roll = 0;
            return null;
        }
        // Each living lying frame records its view and cancels any rise in progress, so risingView
        // always starts from the latest lying frame.
        if (!dying) {
            lyingEye = eye;
            lyingLook = new Vec3(smoothFwd.x, smoothFwd.y, smoothFwd.z);
            lyingAt = now;
            riseStart = -1;
        }

        angles[0] = yaw;
        angles[1] = pitch;
        return eye;
    }

    /**
     * Transition de la dernière vue couchée vers les yeux du joueur qui se
     * relève : roulade, genou, puis debout.
     */
    @Nullable
    private static Vec3 risingView(LocalPlayer player, float[] angles) {
        double now = RenderState.now();
        if (riseStart < 0) {
            // A rise begins only if a lying view was recorded within 0.3 of now; otherwise the
            // normal camera is used.
            if (lyingEye == null || lyingLook == null || now - lyingAt > 0.3) return null;
            riseStart = now;
            // Stage timings are fixed at the start and the start view is copied, so later changes
            // do not alter a rise already in progress.
            riseStages = new GetUpStages(true, lyingLook.y > 0.35);
            riseEye = lyingEye;
            riseLook = lyingLook.normalize();
        }

        double t = now - riseStart;
        // When the stages finish or the player dies, the rise ends and the lying view is dropped
        // so it cannot restart.
        if (riseStages == null || t >= riseStages.total() || !player.isAlive()) {
            riseStart = -1;
            lyingEye = null;
            return null;
        }

        float partialTick = RenderState.partialTick;
        Vec3 own = player.getEyePosition(partialTick);
        Vec3 ownLook = Vec3.directionFromRotation(player.getViewXRot(partialTick), player.getViewYRot(partialTick));
        float yawRad = player.getViewYRot(partialTick) * Mth.DEG_TO_RAD;
        // Horizontal facing from yaw: yaw 0 gives (0, 0, 1). It is the axis the rolling look turns
        // about.
        Vec3 fwd = new Vec3(-Mth.sin(yawRad), 0.0, Mth.cos(yawRad));

        Vec3 rolledLook = riseLook;
        // rolledLook is where the ROLL stage ends, so KNEEL starts from the fully rolled look;
        // without a roll it starts from the lying look.
        if (riseStages.rolls()) {
            rolledLook = rotateAbout(riseLook, fwd, rollAngle(riseLook, fwd));
        }

        // À genoux : regard baissé de 20°, yeux plus bas
        Vec3 kneelLook = fwd.scale(Math.cos(Math.toRadians(20.0)))
            .add(0.0, -Math.sin(Math.toRadians(20.0)), 0.0);
        // The kneeling eye sits 45% of eye height below the standing eye; the kneel look above is
        // about 0.94 forward and 0.34 down.
        Vec3 kneelEye = own.add(0.0, -player.getEyeHeight() * 0.45, 0.0);

        double p = riseStages.progress(t);
        Vec3 eye;
        Vec3 look;
        switch (riseStages.stageAt(t)) {
            case ROLL -> {
                // The eye bobs up by 0.05·sin(πp), peaking at p = 0.5 and returning to lying
                // height, while the look turns by fraction p of the roll angle.
                eye = riseEye.add(0.0, 0.05 * Math.sin(Math.PI * p), 0.0);
                look = rotateAbout(riseLook, fwd, rollAngle(riseLook, fwd) * p);
            }
            case KNEEL -> {
                eye = riseEye.lerp(kneelEye, p);
                look = slerpDir(rolledLook, kneelLook, p);
            }
            default -> {
                // The last stage moves to the player's live eye and view, so it ends exactly where
                // the normal camera is.
                eye = kneelEye.lerp(own, p);
                look = slerpDir(kneelLook, ownLook, p);
            }
        }

        double length = Math.sqrt(look.x * look.x + look.z * look.z);
        angles[0] = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        angles[1] = (float) -(Mth.atan2(look.y, length) * Mth.RAD_TO_DEG);

        return eye;

    }

    /**
     * Clearing every smoothed vector makes the next headView frame snap to the current pose
     * instead of blending from an old one.
     */
    private static void resetSteadying() {
        smoothFwd = null;
        smoothEye = null;
        smoothUp = null;
        smoothRoot = null;
    }

    /** Raideur du lissage du regard. */
    private static final double STEAD_Y = 14.0;

    /** Au-delà de cet écart, le lissage repart de la nouvelle direction. */
    private static final double FLICK_DOT = 1.0;

    /**
     * Time of the previous headView frame; -1 makes the first dt 1.0.
     */
    private static double lastAt = -1;

    /**
     * Time the lying view was last recorded, checked against the 0.3 start window.
     */
    private static double lyingAt = -1;

    /** Début du relevage, ou négatif s'il n'y en a pas en cours. */
    private static double riseStart = -1;

    @Nullable
    private static GetUpStages riseStages;

    /**
     * Eye and look the current rise started from; riseLook is normalized when set.
     */
    private static net.minecraft.world.phys.Vec3 riseEye = net.minecraft.world.phys.Vec3.ZERO;

    private static net.minecraft.world.phys.Vec3 riseLook = new net.minecraft.world.phys.Vec3(0, -1, 0);

    /**
     * Smoothed head direction; it is renormalized after every update.
     */
    @Nullable
    private static Vector3d smoothFwd;

    @Nullable
    private static Vector3d smoothEye;

    /** Là où le <i>corps</i> a été au rendu d'avant. */
    @Nullable
    private static Vector3d smoothRoot;

    /** Recul des yeux devant un mur touché. */
    private static final double EYE_CLEAR = 0.05;

    /**
     * Oriente le regard de la tête selon le décalage des yeux.
     *
     * @param fwd    direction de la tête
     * @param up     haut de la tête, ou null pour le haut du monde
     * @param eyes   yaw/pitch des yeux, en degrés
     * @param weight part du décalage des yeux appliquée
     * @return une direction normalisée
     */
    static Vector3d eyesLook(Vector3d fwd, @Nullable Vector3d up, double[] eyes, double weight) {
        Vector3d f = new Vector3d(fwd).normalize();
        double y = Math.toRadians(eyes[0] * weight), p = Math.toRadians(eyes[1] * weight);
        // A total offset under about 1e-6 radians returns the head direction unchanged.
        if (Math.abs(y) + Math.abs(p) < 1.0E-6) return f;

        // Le haut reprojeté perpendiculairement au regard
        Vector3d u = new Vector3d(up != null ? up : new Vector3d(0, 1, 0)).fma(-f.dot(up != null ? up : new Vector3d(0, 1, 0)), f);
        // When the look is parallel to up, the z axis with its look component removed stands in;
        // if that also vanishes, no offset is applied.
        if (u.lengthSquared() < 1.0E-6) {
            // Regard parallèle au haut : prendre l'axe z
            u.set(0, 0, 1).fma(-f.z, f);
            if (u.lengthSquared() < 1.0E-6) return f;
        }
        u.normalize();
        // r = f × u; with f = (0, 0, 1) and u = (0, 1, 0), r = (-1, 0, 0). Positive yaw therefore
        // turns toward -x, and positive pitch, subtracted along u, tilts downward, matching the
        // game's angles.
        Vector3d r = new Vector3d(f).cross(u).normalize();
        return new Vector3d(f).mul(Math.cos(p) * Math.cos(y)).fma(Math.cos(p) * Math.sin(y), r).fma(-Math.sin(p), u).normalize();
    }

    /** Ajoute le roulis de la tête, atténué selon le réglage de confort. */
    static void onCameraAngles(ViewportEvent.ComputeCameraAngles e) {
        // A zero or non-finite roll adds nothing; otherwise it is scaled by the comfort distortion
        // factor.
        if (roll != 0F && Float.isFinite(roll)) e.setRoll(e.getRoll() + roll * (float) Comfort.distortion());
    }

    /**
     * Roulis du haut de la tête autour du regard.
     *
     * @return degrés entre le haut horizontal et le haut de la tête
     */
    static double rollOf(Vector3d fwd, Vector3d up) {
        // level is world up with its component along fwd removed, which assumes fwd is unit
        // length. Looking straight up or down leaves no level, so roll is 0.
        Vector3d level = new Vector3d(0, 1, 0).fma(-fwd.y, fwd);
        if (level.lengthSquared() < 1.0E-6) return 0;
        level.normalize();
        Vector3d cross = new Vector3d(level).cross(up);
        // The atan2 of (level × up)·fwd and level·up gives a signed angle about fwd; up equal to
        // level gives 0.
        return Math.toDegrees(Math.atan2(cross.dot(fwd), level.dot(up)));
    }

    /** Angle signé, autour de <i>axis</i>, qui amène <i>look</i> vers le bas. */
    private static double rollAngle(Vec3 look, Vec3 axis) {
        // Both vectors are projected onto the plane normal to axis, which must be unit length. If
        // either projection vanishes, the angle is 0.
        Vec3 u = look.subtract(axis.scale(axis.dot(look)));
        Vec3 down = new Vec3(0, -1, 0);
        Vec3 v = down.subtract(axis.scale(axis.dot(down)));
        if (u.lengthSqr() < 1.0E-6 || v.lengthSqr() < 1.0E-6) return 0;
        u = u.normalize();
        v = v.normalize();
        return Math.atan2(axis.dot(u.cross(v)), u.dot(v));
    }

    private static Vec3 rotateAbout(Vec3 v, Vec3 axis, double angle) {
        Vector3d r = new Vector3d(v.x, v.y, v.z).rotateAxis(angle, axis.x, axis.y, axis.z);
        return new Vec3(r.x, r.y, r.z);
    }

    /** Interpolation sphérique entre deux directions. */
    private static Vec3 slerpDir(Vec3 a, Vec3 b, double t) {
        // The dot is clamped so acos stays defined under rounding error.
        double dot = Math.max(-1, Math.min(1, a.normalize().dot(b.normalize())));
        double angle = Math.acos(dot);
        // Nearly equal directions return b directly.
        if (angle < 1.0E-4) return b;
        // Nearly opposite directions make sin(angle) close to zero, so a linear blend nudged up by
        // 0.001 and normalized is used instead.
        if (Math.PI - angle < 1.0E-3) return a.lerp(b, t).add(0, 1.0E-3, 0).normalize();
        double s = Math.sin(angle);
        return a.normalize().scale(Math.sin((1 - t) * angle) / s).add(b.normalize().scale(Math.sin(t * angle) / s));
    }

    private DeathCamera() {
    }




    /**
     * Dying always counts; otherwise only a dead player counts, with the death camera or dying
     * eyes enabled and a valid corpse.
     */
    public static boolean isActive() {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player != null && ClientDying.inDying()) return true;

        if (player == null || player.isAlive()) return false;
        if (!VisceralConfig.CLIENT.deathCamera.get() && !dyingEyesWanted()) return false;
        Corpse corpse = RagdollManager.get().corpseOf(player);
        return corpse != null && !corpse.invalid;
    }

    /** Place la caméra une fois sa mise en place normale faite. */
    public static void afterSetup(Camera camera, Entity entity) {
        CameraAccessor access = (CameraAccessor) camera;
        float[] angles = new float[2];
        // compute writes yaw and pitch into angles in place.
        Vec3 pos = compute(entity, angles);

        if (pos != null) {
            // The camera is marked detached unless it sits in the player's own eyes.
            access.visceral$setDetached(!DeathCamera.inOwnEyes());
            GiantCamera.overridden();
            access.visceral$setRotation(angles[0], angles[1]);
            access.visceral$setPosition(pos);
            return;
        }

        // With no override the normal camera is only adjusted: lowered by a positive dip, then
        // rotated by the sleeping eye offsets.
        double dip = HeroPose.cameraDip(entity);
        if (dip > 0) access.visceral$setPosition(camera.getPosition().subtract(0, dip, 0));
        float[] eyes = sleepingEyes(entity);
        if (eyes != null) access.visceral$setRotation(camera.getYRot() + eyes[0], camera.getXRot() + eyes[1]);
    }

    /** Où le point de vue doit se poser, ou null pour garder la caméra normale. */
    @Nullable
    public static Vec3 compute(Entity cameraEntity, float[] angles) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Per-frame outputs are reset first so an early return never leaves last frame's roll,
        // blindness or loose-head flag.
        roll = 0;
        blind = false;
        looseHead = false;
        boolean dying = player != null && ClientDying.inDying();

        // Vivant, en première personne
        if (player != null && cameraEntity == player && player.isAlive() && !dying && mc.options.getCameraType().isFirstPerson()) {
            Vec3 eyes = headView(player, angles, false);
            // No view, eyes gone and no loose piece: the first-person view is marked blind.
            if (eyes == null && MendBodies.eyesGone(player) && pieceOf(player) == null) blind = true;
            ownEyes = eyes != null;
            dyingEyes = false;
            return eyes;
        }
        ownEyes = false;
        dyingEyes = false;
        // Mort ou mourant, dans les yeux du corps
        if (player != null && cameraEntity == player && (!player.isAlive() || dying) && (dyingEyesWanted() || dying)) {
            Vec3 eyes = headView(player, angles, true);
            // While dying, a missing head view falls back to the player's own eye and view,
            // counted as own eyes.
            if (eyes == null && dying) {
                eyes = player.getEyePosition(RenderState.partialTick);
                angles[0] = player.getViewYRot(RenderState.partialTick);
                angles[1] = player.getViewXRot(RenderState.partialTick);
                ownEyes = true;
            }
            dyingEyes = eyes != null;
            return eyes;
        }
        // Dead in first person with the death camera off: the normal camera is kept, but marked
        // blind if the corpse's head is gone.
        if (player != null && cameraEntity == player && !player.isAlive() && !dying && !VisceralConfig.CLIENT.deathCamera.get() && mc.options.getCameraType().isFirstPerson()) {
            blind = headGone(RagdollManager.get().corpseOf(player));
        }
        // The orbit runs only for a dead, non-dying local player with the death camera enabled.
        if (player == null || cameraEntity != player || player.isAlive() || dying || !VisceralConfig.CLIENT.deathCamera.get()) return null;

        // Caméra en orbite autour du cadavre
        Corpse corpse = RagdollManager.get().corpseOf(player);
        if (corpse == null || corpse.invalid) return null;
        RigidBody focus = corpse.mainBody();
        if (corpse.rig != null) {
            Bone head = corpse.rig.firstWithRole(Bone.Role.HEAD);
            // The orbit centres on the head body when the rig has one, otherwise on the main body.
            if (head != null) focus = head.body;
        }
        Vector3d p = focus.renderPos(RagdollManager.get().alpha, new Vector3d());
        Vec3 target = new Vec3(p.x, p.y, p.z);
        double now = RenderState.now();

        // Nouveau cadavre : l'orbite part des yeux du joueur
        if (orbitOf.get() != corpse) {
            orbitOf = new WeakReference<>(corpse);
            orbitStart = now;
            orbitFrom = player.getEyePosition(RenderState.partialTick);
            orbitYaw = player.getYRot();
            orbitDistance = 0;
        }
        double t = now - orbitStart;

        boolean circles = VisceralConfig.CLIENT.deathCameraOrbit.get() && !VisceralConfig.CLIENT.reducedMotion.get();
        // Without orbiting (option off or reduced motion) the yaw stays at the starting yaw.
        float yaw = (float) (orbitYaw + (circles ? orbitAngle(t) : 0)) * Mth.DEG_TO_RAD;

        double big = orbitScale(BodySize.anyone(true) ? BodySize.clientScale(player.getId(), RenderState.partialTick) : 1);

        // back points opposite the starting facing: 2.8 horizontally and 1.6 up, about 3.22 long,
        // all scaled by big.
        Vec3 back = new Vec3(Mth.sin(yaw), 0, -Mth.cos(yaw)).scale(2.8).add(0, 1.6, 0).scale(big);

        // Une caméra ne traverse pas les murs.
        Vec3 desired = target.add(back);
        BlockHitResult hit = player.level().clip(new ClipContext(target, desired, ClipContext.Block.VISUAL, ClipContext.Fluid.NONE, player));
        // On a wall hit, room is the hit distance less 0.25·big, but never under 0.3·big; on a
        // miss it is the full back length.
        double room = hit.getType() == HitResult.Type.MISS ? back.length() : Math.max(0.3 * big, hit.getLocation().distanceTo(target) - 0.25 * big);

        // Se rapproche aussitôt, ne s'éloigne que progressivement
        double dt = Math.max(0, Math.min(0.1, now - orbitLast));
        orbitLast = now;
        orbitDistance = room < orbitDistance ? room : orbitDistance + (room - orbitDistance) * Math.min(1, dt * 3.0);
        Vec3 orbitPos = target.add(back.normalize().scale(orbitDistance));

        double out = easeOut(t / EASE_OUT_SECONDS);
        // During the first 1.2 seconds the position eases from the player's eye to the orbit
        // point.
        Vec3 pos = orbitFrom == null ? orbitPos : orbitFrom.lerp(orbitPos, out);
        Vec3 look = target.subtract(pos);
        // Within 0.2 of the target (0.04 squared) the look is too short to aim, so the player's
        // rotation is kept.
        if (look.lengthSqr() < 0.04) {
            angles[0] = player.getYRot();
            angles[1] = player.getXRot();
            return pos;
        }

        double horizontal = Math.sqrt(look.x * look.x + look.z * look.z);
        angles[0] = (float) (Mth.atan2(look.z, look.x) * Mth.RAD_TO_DEG) - 90.0F;
        angles[1] = (float) -(Mth.atan2(look.y, horizontal) * Mth.RAD_TO_DEG);
        return pos;
    }


}
