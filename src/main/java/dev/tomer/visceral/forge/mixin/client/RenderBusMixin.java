/*
 * Hands Forge's client event posts the bus ForgeRenderBus picks: every read of the game's event
 * bus in ForgeEventFactoryClient, which posts the render events (living, player, name tag, hand and
 * the rest) for the renderers, goes through ForgeRenderBus.renderEventBus. Outside a private render
 * that is the game's bus itself. Named by string, as the stand-in host has no copy of the class.
 */
package dev.tomer.visceral.forge.mixin.client;

import dev.tomer.visceral.forge.client.ForgeRenderBus;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Keeps a private render's Forge event posts from the game's listeners.
 */
@Mixin(targets = "net.minecraftforge.client.event.ForgeEventFactoryClient", remap = false)
public abstract class RenderBusMixin {

    @Redirect(method = "*", at = @At(value = "FIELD", opcode = Opcodes.GETSTATIC,
            target = "Lnet/minecraftforge/common/MinecraftForge;EVENT_BUS:Lnet/minecraftforge/eventbus/api/IEventBus;"),
            require = 0)
    private static IEventBus visceral$renderBus() {
        return ForgeRenderBus.renderEventBus(MinecraftForge.EVENT_BUS);
    }
}
