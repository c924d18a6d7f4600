/*
 * Stand-in for the host's net.minecraft.client.player.AbstractClientPlayer: only the members the mod calls.
 */
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

public abstract class AbstractClientPlayer extends Player {
    public final ClientLevel clientLevel;

    public AbstractClientPlayer(ClientLevel level, GameProfile profile) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.clientLevel = level;
    }

    protected PlayerInfo getPlayerInfo() {
        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        return connection == null ? null : connection.getPlayerInfo(getUUID());
    }

    public PlayerSkin getSkin() {
        PlayerInfo info = getPlayerInfo();
        return info == null ? DefaultPlayerSkin.get(getUUID()) : info.getSkin();
    }
}
