/*
 * Stand-in for the host's net.minecraft.world.damagesource.DamageSource: only the members the mod calls.
 */
package net.minecraft.world.damagesource;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity, directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity, @Nullable Vec3 position) {
        this.type = type; this.directEntity = directEntity; this.causingEntity = causingEntity; this.damageSourcePosition = position;
    }
    public DamageSource(Holder<DamageType> type, @Nullable Entity directEntity, @Nullable Entity causingEntity) { this(type, directEntity, causingEntity, null); }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null, null); }

    @Nullable public Entity getEntity() { return causingEntity; }
    @Nullable public Entity getDirectEntity() { return directEntity; }
    public boolean isDirect() { return causingEntity == directEntity; }
    @Nullable public Vec3 getSourcePosition() { return damageSourcePosition != null ? damageSourcePosition : directEntity != null ? directEntity.position() : null; }
    public String getMsgId() { return type.value().msgId(); }
    public DamageType type() { return type.value(); }
    public Holder<DamageType> typeHolder() { return type; }
    public boolean is(TagKey<DamageType> tag) { return type.is(tag); }
    public boolean is(ResourceKey<DamageType> key) { return type.is(key); }
    @Override public String toString() { return "DamageSource (" + getMsgId() + ")"; }
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        String key = "death.attack." + getMsgId();
        // Only a living causing entity is named, else the kill credit; the game's names any
        // causing or direct entity and uses the .item key for a named held item.
        LivingEntity credit = causingEntity instanceof LivingEntity l ? l : killed.getKillCredit();
        return credit == null ? Component.translatable(key, killed.getDisplayName()) : Component.translatable(key + ".player", killed.getDisplayName(), credit.getDisplayName());
    }
}
