/*
 * Draws Epic Fight's per-entity UI layers over a ragdoll through reflection alone. draw calls load
 * once, caches the handles in api, and checks Epic Fight's disable gamerule. It then resolves the
 * local player's patch and the entity's patch, asks each registered UI element whether to draw,
 * and draws it if so. Any reflective, runtime or linkage failure sets off for good, after which
 * draw returns at once.
 */
package dev.tomer.visceral.compat.epicfight;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.tomer.visceral.LogOnce;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Draws Epic Fight's entity UI (its health bar and similar) over a ragdoll. Epic Fight is
 * optional, so its whole surface is reached by reflection, and any failure turns this off.
 */
public final class EfEntityUi {
    /** Latches off on the first failure. */
    private static volatile boolean off;
    /** Null until the first successful load. */
    @Nullable private static Api api;

    /** Every reflected handle the draw needs, resolved once. */
    private record Api(List<?> uiList, Method shouldDraw, Method draw, Method getPatch,
                       Class<?> livingPatch, Class<?> localPlayerPatch,
                       @Nullable Object disableRule, @Nullable Method ruleValue) {}

    private EfEntityUi() {}

    /**
     * Draws Epic Fight's entity UI for the given entity, skipped when the HUD is hidden, there is no
     * local player, or Epic Fight's gamerule disables it. Any failure latches {@link #off}.
     */
    public static void draw(LivingEntity entity, PoseStack poses, MultiBufferSource buffers, float partialTick) {
        // The latch is checked first, so after the first failure a broken setup costs nothing per
        // frame.
        if (off) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.options.hideGui || mc.player == null) return;

        try {
            Api loaded = api;
            // load throws when Epic Fight's classes are absent. That lands in the catch below and
            // latches off, rather than being retried every frame.
            if (loaded == null) {
                loaded = load();
                api = loaded;
            }

            // the gamerule turns the whole layer off for this level
            if (loaded.disableRule() != null && loaded.ruleValue() != null
                    && Boolean.TRUE.equals(loaded.ruleValue().invoke(loaded.disableRule(), entity.level()))) return;

            // Without a local player patch there is nothing to draw against.
            Object playerPatch = loaded.getPatch().invoke(null, mc.player, loaded.localPlayerPatch());
            if (playerPatch == null) return;
            // getEntityPatch is static, hence the null receiver. The entity's patch is passed to
            // shouldDraw and draw as returned, with no null check.
            Object patch = loaded.getPatch().invoke(null, entity, loaded.livingPatch());

            for (Object ui : loaded.uiList()) {
                // A reflective call returns an Object, and only an exact Boolean.TRUE triggers
                // draw, so a null or false result skips that element.
                if (Boolean.TRUE.equals(loaded.shouldDraw().invoke(ui, entity, patch, playerPatch, partialTick))) {
                    loaded.draw().invoke(ui, entity, patch, playerPatch, poses, buffers, partialTick);
                }
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // LinkageError covers class-loading errors such as NoClassDefFoundError, which
            // otherwise would not be caught alongside the reflective exceptions.
            off = true;
            LogOnce.warn("drawing Epic Fight's health bar over a ragdoll", e);
        }
    }

    /** Resolves every reflected handle at once. */
    private static Api load() throws ReflectiveOperationException {
        // Each lookup throws ClassNotFoundException, NoSuchFieldException or NoSuchMethodException
        // when Epic Fight or a member is missing, so no partial Api is ever returned.
        Class<?> entityUi = Class.forName("yesman.epicfight.client.gui.EntityUI");
        Class<?> caps = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
        Class<?> livingPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch");
        Class<?> localPlayerPatch = Class.forName("yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch");

        @SuppressWarnings("unchecked")
        List<Object> list = (List<Object>) entityUi.getField("ENTITY_UI_LIST").get(null);

        // getMethod needs exact parameter types. That is why the patch classes are loaded first
        // and float.class is used for the primitive partial tick.
        Method shouldDraw = entityUi.getMethod("shouldDraw", LivingEntity.class, livingPatch, localPlayerPatch, float.class);
        Method draw = entityUi.getMethod("draw", LivingEntity.class, livingPatch, localPlayerPatch,
                PoseStack.class, MultiBufferSource.class, float.class);
        Method getPatch = caps.getMethod("getEntityPatch", Entity.class, Class.class);

        // The gamerule is looked up on its own: if it is missing, only the rule check is skipped.
        Object rule = null;
        Method ruleValue = null;
        try {
            Class<?> rules = Class.forName("yesman.epicfight.world.gamerule.EpicFightGameRules");
            Field field = rules.getField("DISABLE_ENTITY_UI");
            rule = field.get(null);
            // getRuleValue is looked up on the rule object's runtime class, taking a Level, which
            // is what draw passes as entity.level().
            ruleValue = rule.getClass().getMethod("getRuleValue", Level.class);
        } catch (ReflectiveOperationException | RuntimeException e) {
            // The draw then simply does not check the gamerule.
        }
        return new Api(list, shouldDraw, draw, getPatch, livingPatch, localPlayerPatch, rule, ruleValue);
    }
}
