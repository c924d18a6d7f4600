/*
 * Stand-in for GeckoLib's software.bernie.geckolib.animation.state.BoneSnapshot: only the members the
 * mod calls. A bone's offset and rotation as they were when taken.
 */
package software.bernie.geckolib.animation.state;

import software.bernie.geckolib.cache.object.GeoBone;

public class BoneSnapshot {
    private final float offsetX, offsetY, offsetZ;
    private final float rotX, rotY, rotZ;

    public BoneSnapshot(GeoBone bone) {
        offsetX = bone.getPosX();
        offsetY = bone.getPosY();
        offsetZ = bone.getPosZ();
        rotX = bone.getRotX();
        rotY = bone.getRotY();
        rotZ = bone.getRotZ();
    }

    public float getOffsetX() { return offsetX; }
    public float getOffsetY() { return offsetY; }
    public float getOffsetZ() { return offsetZ; }
    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
}
