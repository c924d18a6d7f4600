/*
 * Keeps a player model's six outer layer parts posed like the inner parts they sit over, but only
 * inside a render that has already saved the model, so every overlay write is put back when that
 * render ends. beforeBaseDraw drops anything that is not a player model and checks the save
 * through PoseRestore. It then hands the model to apply, which walks the fixed pairs from pairs
 * and copies each inner part onto its overlay. When the mod-loaded flag is set, parts that skip
 * their own draw and have no children are also switched off.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.client.skeleton.ModelInfo;
import dev.tomer.visceral.platform.ModList;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;

/**
 * Keeps a player's overlay parts (hat, jacket, the two sleeves, the two pant legs)
 * on the base parts they shadow by copying each overlay from its base.
 *
 * <p><b>3D Skin Layers.</b> When that mod is loaded, a base or overlay part that
 * skips its own draw and has no children is also hidden.
 */
public final class PlayerOverlays {
    /** 3D Skin Layers is present, so hidden parts are handled as well. */
    static final boolean SKIN_LAYERS = loaded("skinlayers3d");

    private PlayerOverlays() {}

    /**
     * Any failure to reach the mod list, including a class that cannot be linked, reads as not
     * loaded, so the static flag's initializer never throws.
     */
    private static boolean loaded(String modId) {
        try {
            ModList list = ModList.get();
            return list != null && list.isLoaded(modId);
        } catch (RuntimeException | LinkageError e) {
            return false;
        }
    }

    /** Copies each base part's pose onto its overlay. No-op for anything that is not a player model. */
    public static void beforeBaseDraw(EntityModel<?> model) {
        if (!(model instanceof PlayerModel player)) return;
        ModelInfo info = ModelInfo.of(model);
        // Only while the model is saved in the render that is currently open.
        if (!PoseRestore.savedNow(info)) return;
        apply(player, SKIN_LAYERS);
    }

    /** Each overlay paired with the part it shadows. */
    static ModelPart[][] pairs(PlayerModel p) {
        return new ModelPart[][] {
            {p.hat, p.head}, {p.jacket, p.body},
            {p.leftSleeve, p.leftArm}, {p.rightSleeve, p.rightArm},
            {p.leftPants, p.leftLeg}, {p.rightPants, p.rightLeg},
        };
    }

    /** Copies every overlay from its base part, hiding empty parts when 3D Skin Layers is in use. */
    static void apply(PlayerModel p, boolean skinLayers) {
        for (ModelPart[] pair : pairs(p)) {
            ModelPart overlay = pair[0], inner = pair[1];
            // Each pair is overlay first and base second, as pairs builds them, and the copy runs
            // even for parts that the next steps then hide.
            overlay.copyFrom(inner);
            if (skinLayers) {
                hideByVisible(inner);
                hideByVisible(overlay);
            }
        }
    }

    /**
     * Hides a part that skips its own draw, but only when it has no children:
     * a part with children still has to be visible for them to be drawn.
     */
    static void hideByVisible(ModelPart part) {
        if (part.skipDraw && !hasChildren(part)) part.visible = false;
    }

    private static boolean hasChildren(ModelPart part) {
        // getAllParts yields the part itself first, so after skipping one element anything left is
        // a descendant, and finding any one means the part has children.
        return part.getAllParts().skip(1).findAny().isPresent();
    }
}
