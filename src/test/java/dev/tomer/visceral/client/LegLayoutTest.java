/*
 * Checks how LegLayout reads a body plan and leg measures from a part tree. Tree is a PoseModel
 * whose parts are their own name strings, each a fixed small box at a translation under its
 * parent. A quadruped test and a biped test build a Tree, call done() to index it, then ask
 * LegLayout for the plan, the hip heights, the leg spacing and which parts map to which corners or
 * regions.
 */
package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.combat.BodyPlan;
import dev.tomer.visceral.combat.BodyRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class LegLayoutTest {
    /** A part tree of named parts, each a small box placed by a translation under its parent. */
    static final class Tree extends PoseModel {
        /**
         * Child lists keyed by part; each part gets an empty list when it is added, so children()
         * never returns null for a known part.
         */
        final Map<Object, List<Object>> kids = new HashMap<>();
        /**
         * Each part's translation as x, y, z; bindLocal reads it, and localMatrix reuses it, so
         * the pose equals the bind pose.
         */
        final Map<Object, float[]> at = new HashMap<>();

        Tree() { super(new Object()); }

        /**
         * The name string itself is the part object, so lists of parts compare equal to lists of
         * names.
         */
        Object part(String name, Object parent, float x, float y, float z) {
            Object p = name;
            names.put(p, name);
            at.put(p, new float[] {x, y, z});
            kids.put(p, new ArrayList<>());
            // A null parent makes a top-level part; otherwise the parent must already have been
            // added, or kids.get returns null.
            if (parent == null) topLevel.add(p); else kids.get(parent).add(p);
            return p;
        }

        /**
         * index() runs once all parts are in; LegLayout.of is called only after this.
         */
        Tree done() { index(); return this; }

        @Override public List<?> children(Object part) { return kids.get(part); }
        @Override public boolean isShown(Object part) { return true; }
        /**
         * Every part is the same box, 0.2 wide and deep and 0.5 tall, so only placement and names
         * set parts apart.
         */
        @Override protected float[] modelBounds(Object part) { return new float[] {-0.1f, 0, -0.1f, 0.1f, 0.5f, 0.1f}; }
        @Override public Matrix4f localMatrix(Object part, Matrix4f dest) { return bindLocal(part, dest); }
        @Override public void writeLocal(Object part, Matrix4f local) {}
        @Override public Matrix4f bindLocal(Object part, Matrix4f dest) { float[] t = at.get(part); return dest.translation(t[0], t[1], t[2]); }
        @Override public void setShown(Object part, boolean shown) {}
        @Override public Object saveState() { return null; }
        @Override public void restoreState(Object state) {}
    }

    @Test
    void aFourLeggedModelGivesItsCornersHipsAndLimbParts() {
        Tree t = new Tree();
        Object body = t.part("body", null, 0, 0.5f, 0);
        // Four top-level legs at ±0.2 in x, with the front pair at z -0.4 and the hind pair at
        // 0.5, make up the quadruped.
        t.part("left_front_leg", null, 0.2f, 0.751f, -0.4f);
        t.part("right_front_leg", null, -0.2f, 0.751f, -0.4f);
        t.part("left_hind_leg", null, 0.2f, 0.751f, 0.5f);
        Object hind = t.part("right_hind_leg", null, -0.2f, 0.751f, 0.5f);
        // A part nested under the right hind leg, used to check that a corner is found for parts
        // below a leg too.
        Object hoof = t.part("right_hind_hoof_part", hind, 0, 0.3f, 0);
        t.done();
        LegLayout l = LegLayout.of(t);
        assertEquals(BodyPlan.QUADRUPED, l.plan(true));
        // Measured with 1.4 passed in; both hips come out at 0.75, the spacing at the legs' z and
        // x offsets.
        GaitPose.Legs legs = l.measure(t, true, 1.4);
        assertEquals(0.75, legs.frontHip(), 1e-6);
        assertEquals(0.75, legs.hindHip(), 1e-6);
        assertEquals(-0.4, legs.frontZ(), 1e-6);
        assertEquals(0.5, legs.hindZ(), 1e-6);
        assertEquals(0.2, legs.halfWidth(), 1e-6);
        // On a four-legged body, the left arm region maps to the left front leg.
        assertEquals(List.of("left_front_leg"), LegLayout.partsFor(t, BodyRegion.LEFT_ARM));
        assertEquals(BodyPlan.Corner.RIGHT_HIND, LegLayout.cornerOfPart(t, hoof));
        // The body is on no leg, so it has no corner.
        assertNull(LegLayout.cornerOfPart(t, body));
    }

    @Test
    void aTwoLeggedModelLeavesItsLimbsToTheNamesAndStandsOnItsLegs() {
        Tree t = new Tree();
        t.part("body", null, 0, 0.5f, 0);
        t.part("left_leg", null, 0.1f, 1.001f, 0.1f);
        t.part("right_leg", null, -0.1f, 1.001f, 0.1f);
        t.done();
        LegLayout l = LegLayout.of(t);
        assertEquals(BodyPlan.TWO_LEGGED, l.plan(false));
        // A two-legged plan gives no part list for a leg region, leaving the match to the names.
        assertNull(LegLayout.partsFor(t, BodyRegion.LEFT_LEG));
        GaitPose.Legs legs = l.measure(t, false, 1.0);
        assertEquals(0.5, legs.hindHip(), 1e-6);
        // With no front legs, the front hip copies the hind hip.
        assertEquals(legs.hindHip(), legs.frontHip(), 1e-9);
        assertEquals(List.of("left_leg"), l.legs(true));
    }
}
