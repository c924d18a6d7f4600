/*
 * Carries the hit boxes a client measured for one entity type to the server, where serve checks
 * the type and the sender's rate limit before offering the boxes to the shape store. encode and
 * decode both cap the list at 64 boxes. handle reads the sender on the network thread and runs
 * serve later as queued work.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.hit.HitShapes;
import dev.tomer.visceral.hit.PartHits;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;

/**
 * Client to server: the hit boxes the client measured for one entity type. At most 64 boxes are
 * written or read.
 */
public record HitShapePacket(ResourceLocation type, List<HitShapes.Box> boxes) {

    public static void encode(HitShapePacket p, FriendlyByteBuf buf) {
        buf.writeResourceLocation(p.type);
        // Boxes past the 64th are dropped, and the count written matches the boxes that follow, so
        // decode reads exactly n boxes.
        int n = Math.min(p.boxes.size(), 64);
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) p.boxes.get(i).write(buf);
    }

    public static HitShapePacket decode(FriendlyByteBuf buf) {
        ResourceLocation type = buf.readResourceLocation();
        // The count is clamped before it sizes the ArrayList, so a huge count from a client cannot
        // force a huge allocation.
        int n = Math.max(0, Math.min(buf.readVarInt(), 64));
        List<HitShapes.Box> boxes = new ArrayList<>(n);
        for (int i = 0; i < n; i++) boxes.add(HitShapes.Box.read(buf));
        return new HitShapePacket(type, boxes);
    }

    public static void handle(HitShapePacket packet, Supplier<NetworkEvent.Context> ctx) {
        // The sender is read before the work is queued; with no sending player the queued work
        // returns without calling serve.
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            if (sender == null) return;
            serve(sender, packet);
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Offer the sender's boxes for one entity type to the shape store; null when the type is unknown,
     * is the player type, or the sender is over the rate limit.
     */
    @Nullable
    public static HitShapes.Offer serve(ServerPlayer sender, HitShapePacket packet) {
        // Only registered types are served.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getOptional(packet.type).orElse(null);
        // Short-circuit order means NetGuard.allow is reached only for a registered type that is
        // not the player type.
        if (type == null || type == EntityType.PLAYER || !NetGuard.allow(sender, NetGuard.Kind.HIT_SHAPE)) return null;
        // learnReach runs before the offer, on every packet that passed the checks above.
        PartHits.learnReach(type, sender);
        // The offer is tagged with the sender's UUID and with whether NetGuard trusts that sender.
        return HitShapes.offerType(type, packet.boxes, sender.getUUID(), NetGuard.trusted(sender));
    }
}
