/*
 * Maps each hit part name to the Epic Fight joints that may carry it, the model part names of the
 * same part, and a Role. A caller finds an entry by part name with forPart. It then picks a joint
 * with jointIn, checked against the joint names a model actually has. The first candidate in list
 * order wins, so the humanoid name is tried before the numbered one.
 */
package dev.tomer.visceral.compat.epicfight;

import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Epic Fight joint names for each hit part, together with the model part names that belong to the
 * same part. Humanoid joints ({@code Head}, {@code Arm_R}, ...) and the {@code RL1}-{@code LL4}
 * style names both appear; the first candidate present in a model is used.
 */
public final class EfBones {
    private EfBones() {}

    /**
     * In BONES only head is SHAPE, and every leg entry is ANCHOR.
     */
    public enum Role { NONE, SHAPE, ANCHOR }

    /**
     * One part: the joints that may carry it, primary first, the model part names of the same
     * part, and its role.
     */
    public record Bone(String part, List<String> joints, List<String> mesh, Role role) {}

    /**
     * forPart searches in this order. Several parts share a joint: head and hat both sit on Head,
     * body and jacket on Chest or Torso, and body0 and body1 on Stomach, so a joint alone does not
     * name a part.
     */
    public static final List<Bone> BONES = List.of(
            new Bone("head", List.of("Head"),
                    List.of("head", "headTop", "headBottom"), Role.SHAPE),
            new Bone("hat", List.of("Head"), List.of("hat"), Role.NONE),

            new Bone("body", List.of("Chest", "Torso"),
                    List.of("torso", "chest", "core"), Role.NONE),
            new Bone("jacket", List.of("Chest", "Torso"), List.of("jacket"), Role.NONE),
            new Bone("right_arm", List.of("Arm_R", "RA1"),
                    List.of("rightArm"), Role.NONE),
            new Bone("left_arm", List.of("Arm_L", "LA1"),
                    List.of("leftArm"), Role.NONE),
            new Bone("right_sleeve", List.of("Arm_R"), List.of("rightSleeve"), Role.NONE),
            new Bone("left_sleeve", List.of("Arm_L"), List.of("leftSleeve"), Role.NONE),

            new Bone("right_leg", List.of("Thigh_R", "RR1"),
                    List.of("rightLeg"), Role.ANCHOR),
            new Bone("left_leg", List.of("Thigh_L", "LR1"),
                    List.of("leftLeg"), Role.ANCHOR),
            new Bone("right_pants", List.of("Thigh_R"), List.of("rightPants"), Role.NONE),
            new Bone("left_pants", List.of("Thigh_L"), List.of("leftPants"), Role.NONE),

            new Bone("right_front_leg", List.of("Leg_RF", "RL1"),
                    List.of("legRF", "rightLeg1"), Role.ANCHOR),
            new Bone("left_front_leg", List.of("Leg_LF", "LL1"),
                    List.of("legLF", "leftLeg1"), Role.ANCHOR),
            new Bone("right_middle_front_leg", List.of("RL2"), List.of("rightLeg2"), Role.ANCHOR),
            new Bone("left_middle_front_leg", List.of("LL2"), List.of("leftLeg2"), Role.ANCHOR),
            new Bone("right_middle_hind_leg", List.of("RL3"), List.of("rightLeg3"), Role.ANCHOR),
            new Bone("left_middle_hind_leg", List.of("LL3"), List.of("leftLeg3"), Role.ANCHOR),
            new Bone("right_hind_leg", List.of("Leg_RB", "RL4"),
                    List.of("legRB", "rightLeg4"), Role.ANCHOR),
            new Bone("left_hind_leg", List.of("Leg_LB", "LL4"),
                    List.of("legLB", "leftLeg4"), Role.ANCHOR),

            new Bone("body0", List.of("Stomach"), List.of("middleStomach"), Role.NONE),
            new Bone("body1", List.of("Stomach"), List.of("bottomStomach"), Role.NONE)
    );

    /** The bone entry for the given part name, or null if there is none. */
    @Nullable
    public static Bone forPart(String part) {
        // This is a linear scan with equals on the part name. A part that is not listed, or a null
        // argument, gives null; if a name appeared twice, the earlier entry would win.
        for (Bone bone : BONES) {
            if (bone.part.equals(part)) return bone;
        }
        return null;
    }

    /** The first candidate that the given joint names contain, or null if none is there. */
    @Nullable
    public static String jointIn(Bone bone, Set<String> joints) {
        // Example: right_arm lists Arm_R then RA1. A model with {RA1, RL1} yields RA1, one with
        // both Arm_R and RA1 yields Arm_R, and one with neither yields null.
        for (String joint : bone.joints) {
            if (joints.contains(joint)) return joint;
        }
        return null;
    }
}
