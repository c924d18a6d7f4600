/*
 * Redirects the test-origin lookup inside GameTestHelper's four coordinate conversions. For tests
 * on one structure name, positions are measured from the structure block instead of the test
 * origin.
 */
package dev.tomer.visceral.forge.mixin;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * For tests on the {@code visceral:empty} structure, the helper's coordinates are made relative to the
 * structure block's position instead of the test origin.
 */
@Mixin(GameTestHelper.class)
public abstract class GameTestOriginMixin {
    @Redirect(
        method = { "absolutePos", "relativePos", "absoluteVec", "relativeVec" }, require = 0,
        at = @At(value = "INVOKE", target = "Lnet/minecraft/gametest/framework/GameTestInfo;getTestOrigin()Lnet/minecraft/core/BlockPos;")
    )
    private BlockPos visceral$structureBlockOrigin(final GameTestInfo info) {
        // The name must match exactly. Every other structure gets the original test origin back,
        // so other tests keep vanilla coordinates.
        return "visceral:empty".equals(info.getStructureName())
            ? info.getStructureBlockPos()
            : info.getTestOrigin();
    }
}
