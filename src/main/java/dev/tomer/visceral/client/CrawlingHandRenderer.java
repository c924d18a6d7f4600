/*
 * Draws crawling hands as half-size mobs using one of two baked arm models: the villager layer for
 * zombie villager skins and the plain layer for every other skin. render swaps the inherited model
 * field before each draw. getTextureLocation maps the same skin id to a vanilla zombie-family
 * texture, and scale mirrors left hands. Nothing is drawn while the client's streamer-safe option
 * is on.
 */
package dev.tomer.visceral.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.dummy.CrawlingHand;
import dev.tomer.visceral.platform.Ids;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public final class CrawlingHandRenderer extends MobRenderer<CrawlingHand, CrawlingHandModel> {

    /** The vanilla zombie texture, used for any skin not named below. */
    private static final ResourceLocation ZOMBIE = Ids.of("minecraft", "textures/entity/zombie/zombie.png");
    private static final ResourceLocation HUSK = Ids.of("minecraft", "textures/entity/zombie/husk.png");
    private static final ResourceLocation DROWNED = Ids.of("minecraft", "textures/entity/zombie/drowned.png");
    /** The zombie villager texture, drawn with the villager arm model. */
    private static final ResourceLocation ZOMBIE_VILLAGER =
            Ids.of("minecraft", "textures/entity/zombie_villager/zombie_villager.png");

    private final CrawlingHandModel zombieArm;
    private final CrawlingHandModel villagerArm;

    public CrawlingHandRenderer(EntityRendererProvider.Context context) {
        // 0.15 is the shadow radius passed to MobRenderer.
        super(context, new CrawlingHandModel(context.bakeLayer(CrawlingHandModel.LAYER)), 0.15F);
        // The default model is kept so that render can switch back to it after drawing a villager
        // hand.
        this.zombieArm = model;
        this.villagerArm = new CrawlingHandModel(context.bakeLayer(CrawlingHandModel.VILLAGER_LAYER));
    }

    @Override
    public boolean shouldRender(CrawlingHand hand, Frustum frustum, double x, double y, double z) {
        // The config is checked first, so the frustum test is skipped while hands are hidden.
        return !VisceralConfig.look(VisceralConfig.CLIENT.streamerSafe) && super.shouldRender(hand, frustum, x, y, z);
    }

    @Override
    public void render(CrawlingHand hand, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource buffers, int light) {
        // pick the arm model matching the hand's skin for this draw
        model = "minecraft:zombie_villager".equals(hand.skin()) ? villagerArm : zombieArm;
        super.render(hand, entityYaw, partialTick, poseStack, buffers, light);
    }

    @Override
    protected void scale(CrawlingHand hand, PoseStack poseStack, float partialTick) {
        // half size, mirrored for a left hand
        poseStack.scale(hand.isLeft() ? -0.5F : 0.5F, 0.5F, 0.5F);
    }

    @Override
    public ResourceLocation getTextureLocation(CrawlingHand hand) {
        // Any skin not listed, including modded ones, falls back to the zombie texture.
        return switch (hand.skin()) {
            case "minecraft:husk" -> HUSK;
            case "minecraft:drowned" -> DROWNED;
            case "minecraft:zombie_villager" -> ZOMBIE_VILLAGER;
            default -> ZOMBIE;
        };
    }
}
