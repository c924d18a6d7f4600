/*
 * Carries a client's report that one region of an entity was cut at some level. The server checks
 * the region index and the NetGuard allowance, looks up the entity, and hands everything to
 * Combat.severFromClient. sees and movesBody are public tests of whether a sender could see a mob
 * and moves its body.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.LimbCut;
import dev.tomer.visceral.hit.MobGrabs;
import dev.tomer.visceral.platform.net.NetworkEvent;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

// The client names the part it saw go; the server checks it before believing it.
public record SeverPacket(int entityId, int region, int level) {

    // within this distance the target counts as seen without a sight check
    static final double CLOSE = 6.0D;

    public static void encode(SeverPacket p, FriendlyByteBuf buf) {
        buf.writeVarInt(p.entityId);
        buf.writeByte(p.region);
        buf.writeByte(p.level);
    }

    public static SeverPacket decode(FriendlyByteBuf buf) {
        // The region is read as a signed byte, so 128 to 255 arrive negative and fail the range
        // check in handle. The level is mapped through LimbCut.fromWire here and again in handle.
        return new SeverPacket(buf.readVarInt(), buf.readByte(), LimbCut.fromWire(buf.readUnsignedByte()));
    }

    public static void handle(SeverPacket packet, Supplier<NetworkEvent.Context> ctx) {
        ServerPlayer sender = ctx.get().getSender();
        ctx.get().enqueueWork(() -> {
            // The range check must come before values()[region] indexes the array.
            if (sender == null || packet.region < 0 || packet.region >= BodyRegion.values().length) return;
            if (!NetGuard.allow(sender, NetGuard.Kind.SEVER)) return;
            // getEntity gives null for an unknown id, and that null is passed on to
            // Combat.severFromClient unchanged.
            Entity e = sender.level().getEntity(packet.entityId);
            Combat.severFromClient(sender, e, BodyRegion.values()[packet.region], LimbCut.fromWire(packet.level));
        });
        ctx.get().setPacketHandled(true);
    }

    public static boolean sees(Player sender, LivingEntity mob) {
        // Compares squared distances: within 6 blocks, a distance squared of at most 36, the mob
        // counts as seen with no ray cast.
        if (sender.distanceToSqr(mob) <= CLOSE * CLOSE) return true;
        Vec3 eye = sender.getEyePosition();
        // the eye or the trunk must be visible for the cut to be believed
        for (Vec3 to : new Vec3[]{mob.getEyePosition(), mob.getBoundingBox().getCenter()}) {
            // Casts from the sender's eye against block colliders, ignoring fluids; MISS means
            // nothing blocked the line.
            if (mob.level().clip(new ClipContext(eye, to, ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, sender)).getType() == HitResult.Type.MISS) {
                return true;
            }
        }
        return false;
    }

    // players only through a shared body; mobs also through a grab report or the nearest modded client
    public static boolean movesBody(Player sender, LivingEntity mob) {
        ServerPlayer sp = sender instanceof ServerPlayer s ? s : null;
        // A player target is accepted only through a shared body, and a sender that is not a
        // ServerPlayer never passes.
        if (mob instanceof Player) return sp != null && SharedBodies.owns(sp, mob);
        if (sp != null) return SharedBodies.owns(sp, mob)
                || MobGrabs.reportsFor(sp, mob, () -> LiveShapePacket.nearestModded(sp, mob));
        return LiveShapePacket.nearestModded(sender, mob);
    }
}
