/*
 * Stand-in for the host's software.bernie.geckolib.animation.state.BoneSnapshot: only the members the mod calls.
 */
package software.bernie.geckolib.animation.state;

public class BoneSnapshot {
}
