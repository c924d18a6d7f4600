/*
 * Hooks the head of GameTestRunner.runBatch. Before each batch runs, ForgeTestRooms is told, for
 * the runner's level, that the batch before it is finished.
 */
package dev.tomer.visceral.forge.mixin;

import dev.tomer.visceral.forge.ForgeTestRooms;

import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The start of each game test batch: tells the test rooms the previous batch is done.
 */
@Mixin(GameTestRunner.class)
public abstract class GameTestBatchesMixin {
    @Shadow
    @Final
    ServerLevel level;

    @Inject(method = "runBatch", require = 0, at = @At("HEAD"))
    private void visceral$clearPassedRooms(final int index, final CallbackInfo ci) {
        // This also runs before the first batch, when no earlier batch exists. The batch index is
        // not looked at.
        ForgeTestRooms.batchDone(level);
    }
}
