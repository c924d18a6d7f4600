/*
 * Stand-in for the host's net.minecraft.server.level.ServerPlayer: a player on the server: its
 * connection, game mode, respawn point, advancements and the menu it opens, closed when out of reach.
 */
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import javax.annotation.Nullable;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    public ServerGamePacketListenerImpl connection;
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;
    private boolean disconnected;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), level.getSharedSpawnAngle(), profile);
        this.server = server;
    }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    @Override public MinecraftServer getServer() { return server; }
    public PlayerAdvancements getAdvancements() { return advancements; }

    public boolean setGameMode(GameType type) { return gameMode.changeGameModeForPlayer(type); }
    @Override public boolean hasPermissions(int level) { return server.getProfilePermissions(getGameProfile()) >= level; }
    @Override public boolean isSpectator() { return gameMode.getGameModeForPlayer() == GameType.SPECTATOR; }
    @Override public boolean isCreative() { return gameMode.getGameModeForPlayer() == GameType.CREATIVE; }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, serverLevel(), this, position(), server.getProfilePermissions(getGameProfile()), false);
    }

    /** Moves the player; the server holds the overworld alone, so the level is always the player's own. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        moveTo(x, y, z, yRot, xRot);
    }

    public ResourceKey<Level> getRespawnDimension() { return respawnDimension; }
    public BlockPos getRespawnPosition() { return respawnPosition; }
    public float getRespawnAngle() { return respawnAngle; }
    public boolean isRespawnForced() { return respawnForced; }

    /** A null position clears the respawn point, back to the overworld's spawn. */
    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        respawnDimension = pos == null ? Level.OVERWORLD : dimension;
        respawnPosition = pos;
        respawnAngle = pos == null ? 0.0F : angle;
        respawnForced = pos != null && forced;
    }

    /** Takes over what a respawned player keeps from the old one: the respawn point, game mode and, when kept, health. */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        setRespawnPosition(that.respawnDimension, that.respawnPosition, that.respawnAngle, that.respawnForced, false);
        gameMode.changeGameModeForPlayer(that.gameMode.getGameModeForPlayer());
        if (keepEverything) setHealth(that.getHealth());
    }

    @Override public void sendSystemMessage(Component message) { displayClientMessage(message, false); }

    @Override public void displayClientMessage(Component message, boolean actionBar) {
        if (connection != null) connection.send(new ClientboundSystemChatPacket(message, actionBar));
    }

    /** A sound that only this player hears. */
    @Override public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
        if (connection != null) connection.send(new ClientboundSoundPacket(BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound), source,
                getX(), getY(), getZ(), volume, pitch, getRandom().nextLong()));
    }

    /** Closes the menu open before, then opens the provider's under the next container id (1..100) as the player's containerMenu. */
    @Override public OptionalInt openMenu(@Nullable SimpleMenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, getInventory(), this);
        return OptionalInt.of(containerCounter);
    }

    /** A menu the player may no longer keep open, such as a chest now out of reach, is closed. */
    @Override public void tick() {
        super.tick();
        if (!containerMenu.stillValid(this)) closeContainer();
    }

    /** On landing the fall past three blocks hurts, a point a block; while falling the distance adds up. */
    public void doCheckFallDamage(double dx, double dy, double dz, boolean onGround) {
        if (onGround) {
            int damage = Mth.ceil(fallDistance - 3.0F);
            if (damage > 0) hurt(damageSources().fall(), damage);
            resetFallDistance();
        } else if (dy < 0.0D) {
            fallDistance -= (float) dy;
        }
    }

    public boolean hasDisconnected() { return disconnected; }
    public void disconnect() { disconnected = true; }
}
