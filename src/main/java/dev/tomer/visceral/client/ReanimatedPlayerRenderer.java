/*
 * Draws ReanimatedPlayer bodies with the player model and that player's skin. Each render resolves
 * the skin and picks a wide or slim player model: the dispatcher's shared player model when
 * reachable, else this renderer's own baked copies. It then poses crouch and arms and hands off to
 * the humanoid renderer, which calls getTextureLocation and so resolves the skin a second time. A
 * layer draws armor with the player armor models. FROM_PROFILE is a static map that clear()
 * empties.
 */
package dev.tomer.visceral.client;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.dummy.ReanimatedPlayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.ResourceLocation;

/**
 * Renders a reanimated player as the player it was: that player's skin on the player model.
 *
 * The skin comes from the connection's player info when the player is listed, otherwise from the
 * skin manager for the profile, with the default skin for the profile's id as the fallback.
 */
public final class ReanimatedPlayerRenderer extends HumanoidMobRenderer<ReanimatedPlayer, PlayerModel<ReanimatedPlayer>> {
    /**
     * A skin texture together with whether the slim (thin-arm) model applies.
     */
    private record Skin(ResourceLocation texture, boolean slim) {}

    private static final Map<UUID, Skin> FROM_PROFILE = new HashMap<>();

    /** The player models this renderer owns, for when the dispatcher's shared ones aren't reachable. */
    private final PlayerModel<ReanimatedPlayer> ownWide, ownSlim;

    public ReanimatedPlayerRenderer(EntityRendererProvider.Context context) {
        // The wide model is baked here so one instance can go to the super constructor and also be
        // kept as ownWide, since super must be the first call.
        this(context, new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false));
    }

    private ReanimatedPlayerRenderer(EntityRendererProvider.Context context,
                                     PlayerModel<ReanimatedPlayer> wide) {
        super(context, wide, 0.5F);
        ownWide = wide;
        ownSlim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
        addLayer(new HumanoidArmorLayer<>(this,
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR)),
                context.getModelManager()));
    }

    /** Forget resolved skins. */
    static void clear() {
        FROM_PROFILE.clear();
    }

    @Override
    public void render(ReanimatedPlayer body, float yaw, float partialTick, PoseStack poseStack,
                      MultiBufferSource buffers, int light) {
        Skin skin = skin(body);
        // Use the model that matches the skin's arm width, posed for what the body holds.
        model = modelFor(skin.slim());
        // Restores all parts to visible, because a model shared with the player renderer may still
        // have parts hidden from its last use.
        model.setAllVisible(true);
        model.crouching = body.isCrouching();
        // Any held item gives that arm the ITEM pose, and an empty hand hangs as EMPTY.
        model.leftArmPose = body.getOffhandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        model.rightArmPose = body.getMainHandItem().isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        super.render(body, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public ResourceLocation getTextureLocation(ReanimatedPlayer body) {
        return skin(body).texture();
    }

    /** The player model the dispatcher's player renderer uses, or this renderer's own one. */
    @SuppressWarnings("unchecked")
    private PlayerModel<ReanimatedPlayer> modelFor(boolean slim) {
        // Any exception, a missing entry or a renderer whose model isn't a PlayerModel falls
        // through to the renderer's own models.
        try {
            EntityRenderer<?> r = Minecraft.getInstance().getEntityRenderDispatcher().getSkinMap()
                    .get(slim ? PlayerSkin.Model.SLIM : PlayerSkin.Model.WIDE);
            if (r instanceof LivingEntityRenderer<?, ?> living && living.getModel() instanceof PlayerModel<?> shared) {
                // An unchecked cast: the shared model is typed for another entity class and is
                // reused for this one.
                return (PlayerModel<ReanimatedPlayer>) shared;
            }
        } catch (RuntimeException ignored) {}
        return slim ? ownSlim : ownWide;
    }

    private static Skin skin(ReanimatedPlayer body) {
        GameProfile profile = body.profile();
        // A body without a profile gets the default texture on the wide model.
        if (profile == null) return new Skin(DefaultPlayerSkin.getDefaultTexture(), false);
        Minecraft mc = Minecraft.getInstance();
        // A listed player's info already carries the skin.
        PlayerInfo info = mc.getConnection() != null && profile.getId() != null
                ? mc.getConnection().getPlayerInfo(profile.getId()) : null;
        PlayerSkin skin;
        try {
            // A listed player's info is used first; otherwise the skin manager resolves the skin
            // for the profile.
            skin = info != null ? info.getSkin() : mc.getSkinManager().getInsecureSkin(profile);
        } catch (RuntimeException e) {
            // A failed lookup falls back to the default skin for the profile's id.
            LogOnce.warn("finding a reanimated player's skin", e);
            // Without an id, the default skin is chosen by the offline UUID derived from the
            // profile's name.
            skin = DefaultPlayerSkin.get(profile.getId() != null
                    ? profile.getId()
                    : UUIDUtil.createOfflinePlayerUUID(profile.getName()));
        }
        return new Skin(skin.texture(), skin.model() == PlayerSkin.Model.SLIM);
    }
}
