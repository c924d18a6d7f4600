/*
 * Tells clients to show an item flying off a body that does not drop it: where it starts, its
 * velocity and the stack itself. On receipt the client hook's onFlingPacket gets the whole packet
 * in queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.VisceralHooks;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Server → clients: a stack flung from {@link #pos} at {@link #velocity}, shown only. */
public record FlingPacket(Vec3 pos, Vec3 velocity, ItemStack stack) {

    public static void encode(FlingPacket p, FriendlyByteBuf buf) {
        buf.writeDouble(p.pos.x);
        buf.writeDouble(p.pos.y);
        buf.writeDouble(p.pos.z);
        buf.writeDouble(p.velocity.x);
        buf.writeDouble(p.velocity.y);
        buf.writeDouble(p.velocity.z);
        Stacks.write(buf, p.stack);
    }

    public static FlingPacket decode(FriendlyByteBuf buf) {
        return new FlingPacket(new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()),
                new Vec3(buf.readDouble(), buf.readDouble(), buf.readDouble()), Stacks.read(buf));
    }

    public static void handle(FlingPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> VisceralHooks.client().onFlingPacket(packet));
        ctx.get().setPacketHandled(true);
    }
}
