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
    public VoxelShape move(double x, double y, double z) { return new VoxelShape(boxes.stream().map(b -> b.move(x, y, z)).toList()); }
    public void forAllBoxes(Shapes.DoubleLineConsumer action) { for (AABB b : boxes) action.consume(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ); }
}
