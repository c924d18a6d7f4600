/*
 * Defines the narrow view of the level that the physics code queries: box collection, loaded
 * regions, fluid height, lava, plus optional flow, moving surfaces and grip. Boxes travel as
 * six-element double arrays in min-then-max order, and that same array is what surfaceVelocity and
 * surfaceGrip take. Implementers must supply only four methods; the rest default to still fluid,
 * no surface motion, neutral grip and no moving boxes.
 */
package dev.tomer.visceral.physics;

import java.util.List;

import org.joml.Vector3d;

/**
 * What the XPBD solve can see of the level.
 *
 * <p>The physics package does not depend on the game, so the world is handed down through this
 * small facade.</p>
 */
public interface CollisionWorld {

    /**
     * Append world-collision boxes touching the given AABB to {@code out}: one {@code
     * [minX,minY,minZ,maxX,maxY,maxZ]} entry per box.
     */
    void collectBoxes(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                      List<double[]> out);

    /** True if the region is loaded. */
    boolean isRegionLoaded(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);

    /** Height of the fluid surface at this point; NaN if dry. */
    double fluidSurface(double x, double y, double z);

    /** True if the point is in lava. */
    boolean isLava(double x, double y, double z);

    /** The flow of the fluid at this point, written to {@code out}; zero by default. */
    default void fluidFlow(double x, double y, double z, Vector3d out) { out.zero(); }

    /** Write a box's moving surface velocity to {@code out} and report whether it has one. */
    default boolean surfaceVelocity(double[] box, Vector3d out) { return false; }

    /** The grip of the block behind this box; {@code 1.0} by default. */
    default double surfaceGrip(double[] box) { return 1.0; }

    /** The boxes that move this tick; none by default. */
    default List<MovingBox> movingBoxes() { return List.of(); }

    /** A world with no collision and no fluid, where every region counts as loaded. */
    CollisionWorld EMPTY = new CollisionWorld() {
        // EMPTY overrides only the four required methods, so flow, surface velocity, grip and
        // moving boxes keep their defaults.
        @Override
        public void collectBoxes(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                 java.util.List<double[]> out) {}

        @Override
        public boolean isRegionLoaded(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
            // Returns true for any bounds, including inverted or degenerate ones.
            return true;
        }

        // NaN is the dry signal, so callers must test it with Double.isNaN, since NaN never equals
        // itself.
        @Override
        public double fluidSurface(double x, double y, double z) { return Double.NaN; }

        // No point is lava, so only the water branch of any fluid handling applies here.
        @Override
        public boolean isLava(double x, double y, double z) { return false; }
    };
}
