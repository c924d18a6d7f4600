/*
 * Snapshots part transforms into one flat float array so they can be compared, restored or turned
 * into matrices later. of copies the parts into an array and reads eleven values for each, in the
 * order given on FIELDS. restore writes them all back, changed counts parts that moved, and local,
 * place and drawn read single records by index. Indexes are positions in the original list, which
 * indexOf recovers by identity.
 */
package dev.tomer.visceral.client.skeleton;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * A point-in-time record of a model's part transforms, restorable later.
 * A capture reads eleven plain floats per part.
 */
public final class PartStates {
    /** {@code x, y, z, xRot, yRot, zRot, xScale, yScale, zScale, visible, skipDraw} as floats (the booleans are 0/1). */
    private static final int FIELDS = 11;

    /**
     * Holds the live parts, so restore and changed act on the model's own objects.
     */
    private final ModelPart[] parts;
    /**
     * Part i occupies values[i * 11] through values[i * 11 + 10], so part 2 starts at 22.
     */
    private final float[] values;

    private PartStates(ModelPart[] parts, float[] values) {
        this.parts = parts;
        this.values = values;
    }

    /** Records every given part's current transform. */
    public static PartStates of(List<ModelPart> parts) {
        // Copied to an array, so later changes to the list don't affect the record.
        ModelPart[] p = parts.toArray(new ModelPart[0]);
        float[] v = new float[p.length * FIELDS];
        for (int i = 0; i < p.length; i++) read(p[i], v, i * FIELDS);
        return new PartStates(p, v);
    }

    private static void read(ModelPart p, float[] v, int o) {
        v[o] = p.x;
        v[o + 1] = p.y;
        v[o + 2] = p.z;
        v[o + 3] = p.xRot;
        v[o + 4] = p.yRot;
        v[o + 5] = p.zRot;
        v[o + 6] = p.xScale;
        v[o + 7] = p.yScale;
        v[o + 8] = p.zScale;
        v[o + 9] = p.visible ? 1f : 0f;
        v[o + 10] = p.skipDraw ? 1f : 0f;
    }

    /** Puts every recorded part back the way it was at capture. */
    public void restore() {
        for (int i = 0; i < parts.length; i++) {
            ModelPart p = parts[i];
            int o = i * FIELDS;
            p.x = values[o];
            p.y = values[o + 1];
            p.z = values[o + 2];
            p.xRot = values[o + 3];
            p.yRot = values[o + 4];
            p.zRot = values[o + 5];
            p.xScale = values[o + 6];
            p.yScale = values[o + 7];
            p.zScale = values[o + 8];
            // Any nonzero value reads as true, matching the 1 or 0 written by read.
            p.visible = values[o + 9] != 0f;
            p.skipDraw = values[o + 10] != 0f;
        }
    }

    /** How many recorded parts have a live transform different from the one at capture. */
    public int changed() {
        int n = 0;
        // One scratch buffer is reused for every part.
        float[] now = new float[FIELDS];
        for (int i = 0; i < parts.length; i++) {
            read(parts[i], now, 0);

            for (int f = 0; f < FIELDS; f++) {
                // Float.compare treats NaN as equal to NaN and tells 0.0 from -0.0, unlike ==; the
                // break counts each part once however many fields differ.
                if (Float.compare(now[f], values[i * FIELDS + f]) != 0) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    public int size() {
        return parts.length;
    }

    /** The record index of {@code part} by identity, or -1 if it was not among the recorded parts. */
    public int indexOf(ModelPart part) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] == part) return i;
        }
        return -1;
    }

    /**
     * The recorded part's local transform into {@code dest}: translation to the pivot (pixels to blocks), then the
     * ZYX rotation, then the scale.
     */
    public Matrix4f local(int i, Matrix4f dest) {
        int o = i * FIELDS;
        // Division by 16 turns ModelPart pixel units into blocks, so an x of 8 becomes 0.5.
        dest.translation(values[o] / 16f, values[o + 1] / 16f, values[o + 2] / 16f);

        if (values[o + 3] != 0f || values[o + 4] != 0f || values[o + 5] != 0f) {
            // rotationZYX takes the z, y, x angles, so zRot, yRot and xRot go in that order; the
            // identity checks only skip work that would change nothing.
            dest.rotate(new Quaternionf().rotationZYX(values[o + 5], values[o + 4], values[o + 3]));
        }
        if (values[o + 6] != 1f || values[o + 7] != 1f || values[o + 8] != 1f) {
            dest.scale(values[o + 6], values[o + 7], values[o + 8]);
        }
        return dest;
    }

    /** A recorded part's raw placement: pivot or rotation (in pixels and radians in {@link ModelPart} units) or scale, per {@code axis} as {@code 0..8}. */
    public float place(int i, int axis) {
        // Axes 0 to 2 are the pivot, 3 to 5 the rotation and 6 to 8 the scale, so place(i, 4)
        // returns yRot.
        return values[i * FIELDS + axis];
    }

    /** Whether the part was being drawn at capture ({@code visible}, not hidden by {@code skipDraw}). */
    public boolean drawn(int i) {
        // A part counts as drawn only with visible set and skipDraw clear.
        return values[i * FIELDS + 9] != 0f && values[i * FIELDS + 10] == 0f;
    }

    /**
     * Clears {@link ModelPart#skipDraw} on every given part that is not in {@code hiddenAtFirst}.
     *
     * @return how many parts came back
     */
    public static int showAgain(Collection<ModelPart> parts, Set<ModelPart> hiddenAtFirst) {
        int n = 0;

        for (ModelPart p : parts) {
            // visible is left as it is and only skipDraw is reset, so parts already hidden at
            // capture stay hidden.
            if (p.skipDraw && !hiddenAtFirst.contains(p)) {
                p.skipDraw = false;
                n++;
            }
        }
        return n;
    }
}
