/*
 * Fits a map from vanilla model space onto Epic Fight's model space and uses it to build pose
 * matrices. The three-argument fitAxisMap tries every signed axis permutation and keeps the one
 * with the least squared error after the centroids are aligned. The four-argument overload keeps
 * those axes and recomputes only the shift, from the anchored points. partModel and localUnder use
 * the resulting map and its inverse to turn a joint pose into a part's model matrix, and then into
 * a matrix relative to the parent. Everything is stateless, and every helper but the fits writes
 * into the caller's dest and returns it.
 */
package dev.tomer.visceral.compat.epicfight;

import java.util.List;

import javax.annotation.Nullable;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/// The pure math behind Epic Fight's skeleton borrowing, free of any game
/// class. Every part of the borrowed skeleton is placed by one rule:
/// `model = mapInv * jointPose * toOrigin * map * rest`.
public final class EfRigMath {
    private EfRigMath() {}

    /// A map from the vanilla model space onto Epic Fight's model space, with
    /// its root-mean-square error over every point (`rms`) and over the
    /// anchored points only (`anchorRms`).
    public record Fit(Matrix4f map, float rms, float anchorRms) {
        /// A fit whose anchored error is its overall error.
        public Fit(Matrix4f map, float rms) {
            this(map, rms, rms);
        }
    }

    /// [#fitAxisMap] with its translation recomputed from the anchored points
    /// alone: the shift is the mean offset that carries each anchored vanilla
    /// point onto its Epic Fight point under the fitted axes.
    @Nullable
    public static Fit fitAxisMap(List<Vector3f> vanilla, List<Vector3f> ef, boolean mirrored,
                                 List<Boolean> anchors) {
        // Axes come from the plain fit over all pairs; the anchors only change the translation
        // below.
        Fit turn = fitAxisMap(vanilla, ef, mirrored);
        // A null fit is passed on, and with no true anchor the plain fit comes back unchanged, its
        // anchorRms equal to its rms.
        if (turn == null || !anchors.contains(Boolean.TRUE)) return turn;
        // Copying into a Matrix3f keeps only the signed permutation and drops the old translation.
        Matrix3f r = new Matrix3f(turn.map());
        Vector3f shift = new Vector3f();
        int n = 0;
        for (int i = 0; i < vanilla.size() && i < anchors.size(); i++) {
            if (!anchors.get(i)) continue;
            // Each anchored offset is the EF point minus the rotated vanilla point; e.g. with r
            // sending (1,0,0) to (0,1,0) and an EF point of (0,3,0), the offset added is (0,2,0).
            shift.add(new Vector3f(ef.get(i)).sub(r.transform(new Vector3f(vanilla.get(i)))));
            n++;
        }
        // The mean offset is the translation with the least anchored squared error for these fixed
        // axes.
        shift.div(n);
        Matrix4f map = new Matrix4f().set(r).setTranslation(shift);
        double all = 0, anchored = 0;
        Vector3f p = new Vector3f();
        // Both errors are measured again under the new shift, so a shift that suits the anchors
        // can leave rms above the plain fit's.
        for (int i = 0; i < vanilla.size(); i++) {
            double d = map.transformPosition(p.set(vanilla.get(i))).sub(ef.get(i)).lengthSquared();
            all += d;
            if (i < anchors.size() && anchors.get(i)) anchored += d;
        }
        return new Fit(map, (float) Math.sqrt(all / vanilla.size()), (float) Math.sqrt(anchored / n));
    }

    /// Fits the vanilla model space onto Epic Fight's model space with a signed
    /// axis permutation plus a translation, pairing the points by index. The
    /// permutation is a rotation, or a reflection when `mirrored`. Null with
    /// fewer than two pairs.
    @Nullable
    public static Fit fitAxisMap(List<Vector3f> vanilla, List<Vector3f> ef, boolean mirrored) {
        // Pairs beyond the end of the shorter list are ignored.
        int n = Math.min(vanilla.size(), ef.size());
        if (n < 2) return null;
        Vector3f meanV = new Vector3f(), meanE = new Vector3f();
        for (int i = 0; i < n; i++) {
            meanV.add(vanilla.get(i));
            meanE.add(ef.get(i));
        }
        // Measuring about the centroids separates the axes from the shift: for any candidate, the
        // best shift carries meanV onto meanE.
        meanV.div(n);
        meanE.div(n);

        Matrix3f best = null;
        double bestErr = Double.MAX_VALUE;
        // Six axis orders times eight sign patterns give 48 candidates; for each order, four sign
        // patterns give a rotation and four a reflection.
        int[][] perms = {
                {0, 1, 2}, {0, 2, 1}, {1, 0, 2},
                {1, 2, 0}, {2, 0, 1}, {2, 1, 0}
        };
        Vector3f p = new Vector3f();
        for (int[] perm : perms) {
            for (int signs = 0; signs < 8; signs++) {
                // Bit col of signs flips column col; e.g. perm {1,0,2} with signs 1 sends vanilla
                // X to -Y, Y to +X and Z to +Z.
                Matrix3f r = new Matrix3f().zero();
                for (int col = 0; col < 3; col++) {
                    // each vanilla axis to a distinct EF axis, with any of the
                    // eight sign choices
                    r.set(col, perm[col], (signs & (1 << col)) != 0 ? -1f : 1f);
                }
                // Each entry is ±1, one per row and column, so the determinant is exactly +1 or -1
                // and this test keeps only reflections or only rotations.
                if ((r.determinant() < 0) != mirrored) continue;
                double err = 0;
                for (int i = 0; i < n; i++) {
                    // error of the candidate mapped about the two centroids
                    r.transform(p.set(vanilla.get(i)).sub(meanV)).add(meanE).sub(ef.get(i));
                    err += p.lengthSquared();
                }
                // A candidate must beat the best so far by more than 1e-9, so ties keep the
                // earlier candidate in perms-then-signs order.
                if (err < bestErr - 1e-9) {
                    bestErr = err;
                    best = r;
                }
            }
        }

        // The shift sends the vanilla centroid onto the EF centroid under the chosen axes; rms
        // uses the search's own error, so anchorRms equals it.
        Vector3f shift = new Vector3f(meanE).sub(best.transform(new Vector3f(meanV)));
        Matrix4f map = new Matrix4f().set(best).setTranslation(shift);
        return new Fit(map, (float) Math.sqrt(bestErr / n));
    }

    /// One part's model pose from Epic Fight's joint pose:
    /// `mapInv * joint * toOrigin * map * rest`, written into `dest`.
    public static Matrix4f partModel(Matrix4f map, Matrix4f mapInv, Matrix4f joint,
                                     Matrix4f toOrigin, Matrix4f rest, Matrix4f dest) {
        // JOML's mul multiplies on the right, so a point is first placed by rest, then by map,
        // toOrigin, the joint and finally mapInv, which brings it back to vanilla space.
        return dest.set(mapInv).mul(joint).mul(toOrigin).mul(map).mul(rest);
    }

    /// `model` expressed in `parentModel`'s space, or `model` itself when there
    /// is no parent. Written into `dest`.
    public static Matrix4f localUnder(@Nullable Matrix4f parentModel, Matrix4f model, Matrix4f dest) {
        if (parentModel == null) return dest.set(model);
        // This is the inverse of the parent times model, so parentModel times the result gives
        // model again; parentModel must be invertible.
        return dest.set(parentModel).invert().mul(model);
    }

    /// A rotation of `lean` radians about the X axis through `hip`, placed
    /// between `map` and `mapInv`. Written into `dest`.
    public static Matrix4f leanInArmature(Matrix4f map, Matrix4f mapInv,
                                          Vector3f hip, double lean, Matrix4f dest) {
        // Moving the hip to the origin, rotating, then moving it back leaves the hip fixed.
        Matrix4f turn = new Matrix4f().translate(hip).rotateX((float) lean)
                .translate(-hip.x, -hip.y, -hip.z);
        // Applied to a point, mapInv acts first, then the lean, then map, so hip and the X axis
        // are taken in the space mapInv leads to.
        return dest.set(map).mul(turn).mul(mapInv);
    }

    /// A matrix from sixteen elements in JOML's column-major setter order.
    public static Matrix4f fromElements(float[] m, Matrix4f dest) {
        // Only the first sixteen entries are read; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        return dest.set(m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7],
                m[8], m[9], m[10], m[11], m[12], m[13], m[14], m[15]);
    }

    /// A tilt of `90 * fall` degrees about the horizontal axis across the
    /// facing of `yawDeg`, pivoting at `feet` and shifted up and backwards by
    /// `fall`; built in `view`'s space and carried back out of it.
    public static Matrix4f crawlTilt(Matrix4f view, Vector3f feet, float yawDeg, float height,
                                     float fall, Matrix4f dest) {
        double yaw = Math.toRadians(yawDeg);
        // A yaw of 0 faces +Z, and a yawDeg of 90 gives forward (-1,0,0).
        Vector3f forward = new Vector3f(-(float) Math.sin(yaw), 0, (float) Math.cos(yaw));
        // This is the horizontal axis at right angles to forward: forward (0,0,1) gives (1,0,0).
        Vector3f axis = new Vector3f(forward.z, 0, -forward.x);
        // The shift lifts by 0.15 * fall and moves back by half the height times fall; e.g. height
        // 1.8, fall 1 and yaw 0 give (0, 0.15, -0.9).
        Vector3f shift = new Vector3f(0, 0.15f * fall, 0).fma(-height * 0.5f * fall, forward);
        // Applied to a point, view's inverse acts first, then the tilt about feet with the shift,
        // then view, so feet and the facing are taken in the space view's inverse leads to.
        return dest.set(view).translate(feet.x + shift.x, feet.y + shift.y, feet.z + shift.z)
                .rotate((float) Math.toRadians(90.0 * fall), axis.x, axis.y, axis.z)
                .translate(-feet.x, -feet.y, -feet.z)
                .mul(new Matrix4f(view).invert());
    }
}
