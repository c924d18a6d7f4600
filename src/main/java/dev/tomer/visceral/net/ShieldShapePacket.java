/*
 * Carries a shield shape a client measured for one item and arm: ten box floats, a height, and an
 * outline of four longs. The server drops the packet unless the outline has exactly four words,
 * the item is registered and NetGuard allows it. Shields.offer then receives the shape with the
 * sender's UUID, the NetGuard trust flag, and whether the server has at most one player.
 */
package dev.tomer.visceral.net;

import dev.tomer.visceral.combat.armour.Shields;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.Arrays;
import java.util.function.Supplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaterniond;
import org.joml.Vector3d;

// the shield shape a client measured, offered to the server for one item and arm
public record ShieldShapePacket(
        ResourceLocation item, boolean left,
        float height, float[] box, long[] outline) {

    /**
     * box holds indices 0 to 2 for the first vector, 3 to 5 for the second, and 6 to 9 for the
     * quaternion in x, y, z, w order.
     */
    static final int FLOATS = 10;

    public static void encode(ShieldShapePacket p, FriendlyByteBuf buf) {
        buf.writeResourceLocation(p.item);
        buf.writeBoolean(p.left);
        buf.writeFloat(p.height);
        // box must hold at least ten floats or writing throws.
        for (int i = 0; i < FLOATS; i++) buf.writeFloat(p.box[i]);
        // at most four words: the server refuses any other count
        buf.writeLongArray(p.outline.length <= 4 ? p.outline
                : Arrays.copyOf(p.outline, 4));
    }

    public static ShieldShapePacket decode(FriendlyByteBuf buf) {
        ResourceLocation item = buf.readResourceLocation();
        boolean left = buf.readBoolean();
        float height = buf.readFloat();
        float[] box = new float[FLOATS];
        for (int i = 0; i < FLOATS; i++) box[i] = buf.readFloat();
        // readLongArray with a limit of 4 fails on a longer array, while a shorter one decodes and
        // is then dropped in handle.
        return new ShieldShapePacket(item, left, height, box, buf.readLongArray(null, 4));
    }

    /**
     * The outline is cloned so the shape never shares the record's array.
     */
    public Shields.Shape shape() {
        return new Shields.Shape(
                new Vector3d(box[0], box[1], box[2]),
                new Vector3d(box[3], box[4], box[5]),
                // a rotation from the wire is not trusted to be unit length
                new Quaterniond(box[6], box[7], box[8], box[9]).normalize(),
                height, outline.clone());
    }

    public static void handle(ShieldShapePacket p, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The sender is read inside the queued work rather than before it.
            ServerPlayer sender = ctx.get().getSender();
            if (sender == null || p.outline.length != 4
                    || !BuiltInRegistries.ITEM.containsKey(p.item)) return;
            if (!NetGuard.allow(sender, NetGuard.Kind.ARMOUR_COVERAGE)) return;
            Shields.offer(p.item, p.left ? HumanoidArm.LEFT : HumanoidArm.RIGHT,
                    p.shape(), sender.getUUID(), NetGuard.trusted(sender),
                    sender.server.getPlayerCount() <= 1);
        });
        ctx.get().setPacketHandled(true);
    }
}
