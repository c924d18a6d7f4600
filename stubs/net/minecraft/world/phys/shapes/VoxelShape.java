/*
 * Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape: a block's shape as a list of boxes in block space, only the members the mod calls.
 */
package net.minecraft.world.phys.shapes;

import java.util.List;

import net.minecraft.world.phys.AABB;

public final class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }
    public boolean isEmpty() { return boxes.isEmpty(); }
    public List<AABB> toAabbs() { return boxes; }
    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("No bounds for empty shape.");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }
    public double max(net.minecraft.core.Direction.Axis axis) { return isEmpty() ? Double.NEGATIVE_INFINITY : axis.choose(bounds().maxX, bounds().maxY, bounds().maxZ); }
    public double min(net.minecraft.core.Direction.Axis axis) { return isEmpty() ? Double.POSITIVE_INFINITY : axis.choose(bounds().minX, bounds().minY, bounds().minZ); }
    /** The highest point along the axis of the boxes that hold the line through the other two coordinates. */
    public double max(net.minecraft.core.Direction.Axis axis, double a, double b) {
        double best = Double.NEGATIVE_INFINITY;
        for (AABB box : boxes) {
            double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
            int i = axis.ordinal(), j = (i + 1) % 3, k = (i + 2) % 3;
            if (a >= lo[j] && a <= hi[j] && b >= lo[k] && b <= hi[k]) best = Math.max(best, hi[i]);
        }
        return best;
    }
    public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList()); }
}
