package dev.tomer.visceral.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class PoseMathTest {
    /** A mirrored part's pose blended with itself stays the same mirrored pose. */
    @Test
    void blendingAMirroredPartKeepsItsMirror() {
        Matrix4f mirrored = new Matrix4f().translation(0.5f, 1.5f, 0).rotateY(0.6f).scale(-1, 1, 1);

        Matrix4f blended = PoseMath.blend(mirrored, mirrored, 0.5f, new Matrix4f());

        assertTrue(blended.equals(mirrored, 1e-5f), "blended to " + blended);
    }
}
