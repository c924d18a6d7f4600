/*
 * Builds a small GeckoLib model by hand, with body, arm and hand chained parent to child, and
 * checks GeoInfo over it. GeoInfo is cached per model, lists and names the bones, computes the
 * arm's bounds from its one rotated cube, and reports and sets visibility through the
 * hide-children flag. It also turns a pose matrix back into the bone's own position and rotation.
 */
package dev.tomer.visceral.compat.geckolib;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;

class GeoModelTest {
    private static GeoVertex at(float x, float y, float z) { return new GeoVertex(new Vector3f(x, y, z), 0, 0); }

    @Test
    void aGeckoModelIsReadBoneByBoneAndAPoseWrittenBackIsTheBonesOwn() {
        GeoBone body = new GeoBone(null, "body", 0, 12, 0, 0, 0, 0);
        GeoBone arm = new GeoBone(body, "arm", 5, 22, 0, 0, 0, 0);
        GeoBone hand = new GeoBone(arm, "hand", 6, 14, 0, 0, 0, 0);
        // A cube a quarter wide and half high, turned a right angle about z at the origin.
        GeoQuad side = new GeoQuad(new GeoVertex[] {at(0, 0, 0), at(0.25f, 0, 0), at(0.25f, 0.5f, 0.25f), at(0, 0.5f, 0.25f)}, new Vector3f(0, 0, 1));
        arm.getCubes().add(new GeoCube(new GeoQuad[] {side}, Vec3.ZERO, new Vec3(0, 0, Math.PI / 2)));
        // Only body is given as a root, yet the bone list must hold all three bones, so the arm
        // and hand are reached through body.
        BakedGeoModel model = new BakedGeoModel(List.of(body));
        GeoInfo info = GeoInfo.of(model);
        // The same model yields the same GeoInfo instance.
        assertSame(info, GeoInfo.of(model));
        assertEquals(List.of(body, arm, hand), info.all);
        assertEquals("hand", info.names.get(hand));

        float[] box = info.bounds(arm);
        // Read as min x, y, z then max x, y, z: turning a right angle about z maps (x, y) to (−y,
        // x), so the quad's x 0..0.25 and y 0..0.5 become x −0.5..0 and y 0..0.25, while z stays
        // 0..0.25.
        assertArrayEquals(new float[] {-0.5f, 0, 0, 0, 0.25f, 0.25f}, box, 1e-6f);

        // Hiding the arm's children leaves the arm itself shown but hides the hand.
        arm.setChildrenHidden(true);
        assertTrue(info.isShown(arm));
        assertFalse(info.isShown(hand));
        info.setShown(arm, false);
        assertTrue(arm.isHidingChildren());

        // A nonzero pose is read into a matrix, the bone is zeroed, and the matrix is written
        // back; all six values must return within 1e-4, so writeLocal undoes localMatrix for these
        // angles.
        arm.setPosX(2); arm.setPosY(-1); arm.setPosZ(3);
        arm.setRotX(0.3f); arm.setRotY(-0.2f); arm.setRotZ(0.5f);
        Matrix4f pose = info.localMatrix(arm, new Matrix4f());
        arm.setPosX(0); arm.setPosY(0); arm.setPosZ(0);
        arm.setRotX(0); arm.setRotY(0); arm.setRotZ(0);
        info.writeLocal(arm, pose);
        assertArrayEquals(new float[] {2, -1, 3, 0.3f, -0.2f, 0.5f},
                new float[] {arm.getPosX(), arm.getPosY(), arm.getPosZ(), arm.getRotX(), arm.getRotY(), arm.getRotZ()}, 1e-4f);
    }
}
