/*
 * Stand-in for the host's net.minecraft.world.entity.ai.attributes.Attributes: only the members the mod calls.
 */
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0, 0, 30);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0, 0, 20);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2, 0, 2048);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0, 0, 5);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4, 0, 1024);
    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE = register("block_interaction_range", 4.5, 0, 64);
    public static final Holder<Attribute> ENTITY_INTERACTION_RANGE = register("entity_interaction_range", 3, 0, 64);
    public static final Holder<Attribute> EXPLOSION_KNOCKBACK_RESISTANCE = register("explosion_knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> FOLLOW_RANGE = register("follow_range", 32, 0, 2048);
    public static final Holder<Attribute> GRAVITY = register("gravity", 0.08, -1, 1);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0, 0, 1);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20, 1, 1024);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7, 0, 1024);
    public static final Holder<Attribute> STEP_HEIGHT = register("step_height", 0.6, 0, 10);

    private static Holder<Attribute> register(String name, double defaultValue, double min, double max) {
        // Holders here are direct and not registered, unlike the game's, which registers each
        // attribute and returns its registry reference.
        return Holder.direct(new RangedAttribute("attribute.name.generic." + name, defaultValue, min, max));
    }
}
