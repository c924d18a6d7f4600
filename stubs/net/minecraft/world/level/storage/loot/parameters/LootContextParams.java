/*
 * Stand-in for the host's net.minecraft.world.level.storage.loot.parameters.LootContextParams: the facts a loot roll may know, those the mod names.
 */
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class LootContextParams {
    public static final LootContextParam<Entity> THIS_ENTITY = new LootContextParam<>("this_entity");
    public static final LootContextParam<Player> LAST_DAMAGE_PLAYER = new LootContextParam<>("last_damage_player");
    public static final LootContextParam<DamageSource> DAMAGE_SOURCE = new LootContextParam<>("damage_source");
    public static final LootContextParam<Entity> ATTACKING_ENTITY = new LootContextParam<>("attacking_entity");
    public static final LootContextParam<Entity> DIRECT_ATTACKING_ENTITY = new LootContextParam<>("direct_attacking_entity");
    public static final LootContextParam<Vec3> ORIGIN = new LootContextParam<>("origin");
}
