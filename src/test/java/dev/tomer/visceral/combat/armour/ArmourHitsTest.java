package dev.tomer.visceral.combat.armour;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.hit.HitShapes;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class ArmourHitsTest {
    /** A torso box facing south (+z), as HitShapes places a body with yaw 0. */
    private static final HitShapes.WorldBox TORSO = new HitShapes.WorldBox(BodyRegion.TORSO,
            new Vector3d(0, 1, 0), new Vector3d(0.25, 0.375, 0.125), new Quaterniond());

    @Test
    void aBlowOnTheFrontLandsOnTheChestFaceFacingOut() {
        ArmourHits.Located spot = ArmourHits.at(TORSO, new Vec3(0.1, 1.3, 0.3), true);
        // The front is the armour frame's -z face, and the point sits high on it (y runs down).
        assertEquals(4, spot.face());
        near(new Vec3(0.4, -0.8, -1), spot.n());
        near(new Vec3(0, 0, 1), spot.normal());
        near(new Vec3(0.1, 1.3, 0.125), spot.point());
        assertEquals(ArmourCells.Cell.CHEST, ArmourCells.cellAt(spot.region(), spot.n().x, spot.n().y, spot.n().z));
    }

    @Test
    void steppingBackAlongTheLineReachesTheShellOffTheBody() {
        ArmourHits.Located entry = ArmourHits.at(TORSO, new Vec3(0, 1, 0.125), true);
        ArmourHits.Located shell = ArmourHits.back(entry, new Vec3(0, 0, -2), 0.0625);
        assertEquals(0.1875, shell.point().z, 1e-9);
        assertEquals(4, shell.face());
    }

    private static void near(Vec3 expected, Vec3 actual) {
        assertEquals(0, expected.distanceTo(actual), 1e-9, () -> expected + " but was " + actual);
    }
}
