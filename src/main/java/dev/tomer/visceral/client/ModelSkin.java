/*
 * Studies a mob's texture for a PoseModel: for each cube it works out where the texture is solid
 * and what is worn, and stores the result on the model with see. note is the entry point and is
 * called as a model is drawn. It skips blob models, capture passes, textures already studied and
 * models whose skins are settled, then loads the image from the resource manager and hands a
 * Texels view of it to CubeSkin.read. A texture that cannot be loaded is recorded with empty maps,
 * so it is not fetched again.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.client.data.RagdollProfiles;
import dev.tomer.visceral.client.gore.GoreMaterial;
import dev.tomer.visceral.client.gore.GoreMaterials;
import dev.tomer.visceral.client.skeleton.CubeSkin;
import dev.tomer.visceral.client.skeleton.PoseModel;
import dev.tomer.visceral.platform.client.Gfx;

import java.io.InputStream;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.LivingEntity;

/**
 * The skin study a model draw takes: reading the texture for where each cube is solid and what
 * it wears ({@link CubeSkin}), and noting that on the {@link PoseModel}.
 */
final class ModelSkin {
    private ModelSkin() {}

    static void note(final LivingEntity entity, final PoseModel info) {
        if (info.blob || info.all.isEmpty()) return;
        // A capture pass redraws the same cubes: it is not studied.
        if (RenderState.mode == RenderState.Mode.CAPTURE) return;
        ResourceLocation texture = MobTextures.of(entity);
        if (texture == null) return;
        // Each texture is studied once per model, and no more once the model reports its skins
        // settled.
        if (info.sawSkin(texture) || info.skinsSettled()) return;
        // A young mob with no cubes in any part is left for a later draw.
        boolean any = false;
        for (Object part : info.all)
            any |= !info.everyCube(part).isEmpty();
        // Only a young mob with no cubes at all waits for a later draw; an adult with none is
        // still studied and recorded.
        if (!any && info.young()) return;
        // Whether the wound material is blood or ender flesh.
        GoreMaterial gore = GoreMaterials.forEntity(entity, RagdollProfiles.forType(entity.getType()));
        // The flesh flag is true for blood and ender gore and false for every other kind;
        // CubeSkin.read takes it as given.
        boolean flesh = gore.kind() == GoreMaterial.Kind.BLOOD || gore.kind() == GoreMaterial.Kind.ENDER;
        // The image is closed when the block ends; a null image is allowed by try-with-resources
        // and handled just below.
        try (NativeImage image = read(texture)) {
            if (image == null) {
                // Nothing to read: remember the answer so the texture is not asked for again.
                info.see(texture, Map.of(), Map.of());
                return;
            }
            // CubeSkin.read gets the parts, the cube lookup, a texel view of the image, the flesh
            // flag, and the tests for a worn cube and a part worn over the body.
            CubeSkin.Reading r = CubeSkin.read(info.all, info::everyCube, new CubeSkin.Texels() {
                @Override
                public int width() {
                    return image.getWidth();
                }

                @Override
                public int height() {
                    return image.getHeight();
                }

                @Override
                public boolean shows(int x, int y) {
                    // Takes the top byte of the packed pixel as alpha: 32 counts as shown and 25
                    // does not.
                    return (Gfx.abgr(image, x, y) >>> 24 & 0xFF) >= 26; // 10% of 255
                }
            }, flesh, (part, cube) -> VoxelDamage.wornCube(info, part, cube),
                    (part, cube) -> wornOver(info, part));
            // Records the texture as seen together with the empty and sparse maps that the reading
            // produced.
            info.see(texture, r.empty(), r.sparse());
        }
    }

    /** A part worn over the body: clothing or worn on the head, and not a follower of another part. */
    private static boolean wornOver(final PoseModel info, final Object part) {
        String name = info.nameOf(part);
        // A follower of another part is never treated as worn over, whatever its name.
        return !info.followerOf.containsKey(part)
                && (PoseModel.clothing(name) || PoseModel.wornOnHead(name));
    }

    /** The mob's texture as an image to read, or null when there isn't one. */
    @Nullable
    private static NativeImage read(final ResourceLocation texture) {
        try {
            Optional<Resource> res = Minecraft.getInstance().getResourceManager().getResource(texture);
            // A missing resource gives null; note then records the texture with empty maps.
            if (res.isEmpty()) return null;
            try (InputStream in = res.get().open()) {
                return NativeImage.read(in);
            }
        } catch (Exception e) {
            // Any failure to open or decode is logged only at debug level and treated like a
            // missing texture.
            Visceral.LOGGER.debug("Visceral: cannot read mob texture {} ({})", texture, e.toString());
            return null;
        }
    }
}
