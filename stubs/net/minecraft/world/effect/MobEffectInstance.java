/*
 * Stand-in for the host's net.minecraft.world.effect.MobEffectInstance: only the members the mod calls. A hidden
 * effect counts down with the one over it, and when that runs out goes on in its place, as the game's does. Two
 * instances are equal, and hash alike, while their effect, duration, amplifier and ambient flag match, as the game's are.
 */
package net.minecraft.world.effect;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    private static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient, visible, showIcon;
    @Nullable private MobEffectInstance hiddenEffect;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) { this(effect, duration, amplifier, ambient, visible, visible); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) { this(effect, duration, amplifier, ambient, visible, showIcon, null); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon, @Nullable MobEffectInstance hiddenEffect) {
        this.effect = effect; this.duration = duration; this.amplifier = amplifier; this.ambient = ambient; this.visible = visible; this.showIcon = showIcon; this.hiddenEffect = hiddenEffect;
    }
    public MobEffectInstance(MobEffectInstance other) { this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon, other.hiddenEffect); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public String getDescriptionId() { return effect.value().getDescriptionId(); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof MobEffectInstance i && effect.equals(i.effect) && duration == i.duration && amplifier == i.amplifier && ambient == i.ambient;
    }
    @Override public int hashCode() { return java.util.Objects.hash(effect, duration, amplifier, ambient); }

    /** One tick of the effect on the entity; false once it has run out. */
    public boolean tick(LivingEntity entity) {
        if (duration == 0) return false;
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) return false;
        if (!isInfiniteDuration()) duration--;
        for (MobEffectInstance h = hiddenEffect; h != null; h = h.hiddenEffect) if (h.duration > 0) h.duration--;
        if (duration == 0 && hiddenEffect != null) {
            MobEffectInstance next = hiddenEffect;
            duration = next.duration; amplifier = next.amplifier; ambient = next.ambient; visible = next.visible; showIcon = next.showIcon; hiddenEffect = next.hiddenEffect;
        }
        return duration != 0;
    }
}
