/*
 * Stand-in for GeckoLib's software.bernie.geckolib.cache.object.GeoBone: only the members the mod
 * calls. A bone of a model: its place in the tree, its cubes, its pivot, and the position, rotation
 * (radians) and scale an animation gives it, each kind flagged when changed. Its initial snapshot is
 * its rest pose, taken when it is made.
 */
package software.bernie.geckolib.cache.object;

import java.util.ArrayList;
import java.util.List;

import software.bernie.geckolib.animation.state.BoneSnapshot;

public class GeoBone {
    private final GeoBone parent;
    private final String name;
    private final List<GeoBone> children = new ArrayList<>();
    private final List<GeoCube> cubes = new ArrayList<>();
    private final float pivotX, pivotY, pivotZ;
    private final BoneSnapshot initialSnapshot;
    private float posX, posY, posZ;
    private float rotX, rotY, rotZ;
    private float scaleX = 1, scaleY = 1, scaleZ = 1;
    private boolean hidden, childrenHidden;
    private boolean positionChanged, rotationChanged, scaleChanged;

    /** The bone joins its parent's children. */
    public GeoBone(GeoBone parent, String name, float pivotX, float pivotY, float pivotZ, float rotX, float rotY, float rotZ) {
        this.parent = parent;
        this.name = name;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.rotX = rotX;
        this.rotY = rotY;
        this.rotZ = rotZ;
        // This stub takes the snapshot here, after the rest rotation is set and with position
        // zero, so it is never null; GeckoLib's bone leaves it unset until saveInitialSnapshot is
        // called.
        this.initialSnapshot = new BoneSnapshot(this);
        if (parent != null) parent.children.add(this);
    }

    public GeoBone getParent() { return parent; }
    public String getName() { return name; }
    public List<GeoBone> getChildBones() { return children; }
    public List<GeoCube> getCubes() { return cubes; }
    public BoneSnapshot getInitialSnapshot() { return initialSnapshot; }
    public float getPivotX() { return pivotX; }
    public float getPivotY() { return pivotY; }
    public float getPivotZ() { return pivotZ; }

    public boolean isHidden() { return hidden; }
    /**
     * Only this bone's flag changes here; GeckoLib's setHidden also passes the value to
     * setChildrenHidden, so hiding a bone there hides its children too.
     */
    public void setHidden(boolean value) { hidden = value; }
    public boolean isHidingChildren() { return childrenHidden; }
    public void setChildrenHidden(boolean value) { childrenHidden = value; }

    public float getPosX() { return posX; }
    public float getPosY() { return posY; }
    public float getPosZ() { return posZ; }
    public void setPosX(float v) { posX = v; markPositionAsChanged(); }
    public void setPosY(float v) { posY = v; markPositionAsChanged(); }
    public void setPosZ(float v) { posZ = v; markPositionAsChanged(); }

    public float getRotX() { return rotX; }
    public float getRotY() { return rotY; }
    public float getRotZ() { return rotZ; }
    public void setRotX(float v) { rotX = v; markRotationAsChanged(); }
    public void setRotY(float v) { rotY = v; markRotationAsChanged(); }
    public void setRotZ(float v) { rotZ = v; markRotationAsChanged(); }

    public float getScaleX() { return scaleX; }
    public float getScaleY() { return scaleY; }
    public float getScaleZ() { return scaleZ; }
    public void setScaleX(float v) { scaleX = v; markScaleAsChanged(); }
    public void setScaleY(float v) { scaleY = v; markScaleAsChanged(); }
    public void setScaleZ(float v) { scaleZ = v; markScaleAsChanged(); }

    public boolean hasPositionChanged() { return positionChanged; }
    public boolean hasRotationChanged() { return rotationChanged; }
    public boolean hasScaleChanged() { return scaleChanged; }
    public void markPositionAsChanged() { positionChanged = true; }
    public void markRotationAsChanged() { rotationChanged = true; }
    public void markScaleAsChanged() { scaleChanged = true; }

    public void resetStateChanges() {
        positionChanged = false;
        rotationChanged = false;
        scaleChanged = false;
    }
}
