package dev.tomer.visceral;

import com.mojang.authlib.GameProfile;

import dev.tomer.visceral.platform.net.NetworkDirection;
import dev.tomer.visceral.platform.net.NetworkEvent;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingEvent;

/** The started mod's level ticked as the host ticks it, a player in it, and what a client sends handed to the server. */
public final class ServerTicks {
    private ServerTicks() {}

    public static ServerPlayer player(double x, double z) {
        ServerLevel level = Started.level();
        ServerPlayer p = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "player"));
        p.setPos(x, 0, z);
        level.addFreshEntity(p);
        return p;
    }

    /**
     * Server ticks, with the tick events the host posts for each of the given bodies (the level is
     * shared by every test, so other tests' bodies are left out).
     */
    public static void tick(int times, LivingEntity... bodies) {
        for (int i = 0; i < times; i++) {
            Started.level().getServer().tickServer(() -> true);
            for (LivingEntity e : bodies) {
                if (e.isRemoved()) continue;
                if (e instanceof Player p) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(e));
                if (e instanceof Player p) MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            }
        }
    }

    /** A packet's server handler called as the mod's channel calls it, for a message that came from this player. */
    public static <M> void send(ServerPlayer from, M packet, BiConsumer<M, Supplier<NetworkEvent.Context>> handler) {
        NetworkEvent.Context ctx = new NetworkEvent.Context() {
            public CompletableFuture<Void> enqueueWork(Runnable work) { work.run(); return CompletableFuture.completedFuture(null); }
            public ServerPlayer getSender() { return from; }
            public void setPacketHandled(boolean handled) {}
            public NetworkDirection getDirection() { return NetworkDirection.PLAY_TO_SERVER; }
        };
        handler.accept(packet, () -> ctx);
    }
}
