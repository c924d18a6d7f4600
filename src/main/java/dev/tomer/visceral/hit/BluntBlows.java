/*
 * Decides how a blunt weapon's hit lands and what it does to the body it hits. It reads a blunt
 * profile per item, caching it where only the item matters, and keeps per-entity maps of attack
 * charge, combo step, the last blow on each target and a queued push, all cleared by forget.
 * Within one tick the calls run in order. shape rewrites the measured hit's point, direction and
 * knockback. note stores the blow on the target. sprayScale, punctures, punctureBleed and afterHit
 * read only that same-tick blow. afterHit queues a push that onKnockBack applies to the knock-back
 * fired on that same tick.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.adapt.WeaponClassifier;
import dev.tomer.visceral.adapt.WeaponLook;
import dev.tomer.visceral.adapt.WeaponReading;
import dev.tomer.visceral.chem.SandHammerRules;
import dev.tomer.visceral.platform.event.SubscribeEvent;

import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Blunt weapons: reads each blunt item's head and weight ({@link BluntMath.Profile}), shapes where a blunt hit lands
 * and which way it pushes, and then shoves and turns the mob it landed on.
 */
public final class BluntBlows {

    private BluntBlows() {
    }

    /** Whether blunt weapons are enabled; on when the setting cannot be read. */
    public static boolean on() {
        try {
            return dev.tomer.visceral.config.VisceralConfig.setting(dev.tomer.visceral.config.VisceralConfig.COMMON.bluntWeapons);
        } catch (RuntimeException sixBooksRule) {
            return true;
        }
    }

    /** How much of the driven force moves the victim, as configured. */
    static double pushScale() {
        try {
            return dev.tomer.visceral.config.VisceralConfig.setting(dev.tomer.visceral.config.VisceralConfig.COMMON.bluntPush);
        } catch (RuntimeException sixBooksRule) {
            // With no readable setting the push is left unscaled.
            return 1.0;
        }
    }

    /** The push scale applied to bosses, as configured. */
    static double bossScale() {
        try {
            return dev.tomer.visceral.config.VisceralConfig.setting(dev.tomer.visceral.config.VisceralConfig.COMMON.bluntBossPush);
        } catch (RuntimeException sixBooksRule) {
            return 0.3;
        }
    }

    // --- reading the blade -----------------------------------------------------

    /**
     * The blunt profile of {@code stack}, or null if it is not a blunt weapon. A sand hammer always has a hammer head,
     * with its weight scaled by its size.
     */
    @Nullable
    public static BluntMath.Profile profile(ItemStack stack) {
        // itemProfile returns null for anything not blunt, so the sand hammer rule is only ever
        // applied on top of a blunt profile.
        BluntMath.Profile p = itemProfile(stack);
        if (p != null && dev.tomer.visceral.chem.SandHammer.isHammer(stack)) {
            // The rebuilt profile always has tool set to false, so a sand hammer passes the mob
            // tool checks in shape and note even when the item itself reads as a tool.
            return new BluntMath.Profile(BluntMath.Head.HAMMER,
                    dev.tomer.visceral.chem.SandHammerRules.weight(p.weight(), dev.tomer.visceral.chem.SandHammer.size(stack)),
                    false);
        }
        return p;
    }

    /** Extra heft from a sand hammer's size; 1.0 for anything else. */
    public static double heft(ItemStack stack) {
        return dev.tomer.visceral.chem.SandHammer.isHammer(stack)
                ? SandHammerRules.heft(dev.tomer.visceral.chem.SandHammer.size(stack)) : 1.0;
    }

    /** The profile before the sand hammer rule, cached per item where it does not depend on the stack. */
    @Nullable
    private static BluntMath.Profile itemProfile(ItemStack stack) {
        // Empty and non-blunt stacks return before the cache is read or written, so they never
        // occupy an entry.
        if (stack.isEmpty() || WeaponType.of(stack) != WeaponType.BLUNT) return null;
        Item item = stack.getItem();
        int seen = forgotten;
        // Both flags mark a profile that depends on this stack rather than on the item, so either
        // one skips the cache lookup here and the store below.
        boolean playerSet = WeaponType.playerSet(stack);
        boolean perStack = dev.tomer.visceral.compat.LrTacticalMelee.meleeId(stack) != null;
        // A head listed for this stack wins over anything read from the item.
        BluntMath.Head listedHead = perStack ? dev.tomer.visceral.compat.LrTacticalMelee.head(stack) : null;
        BluntMath.Profile known = !playerSet && !perStack ? PROFILES.get(item) : null;
        if (known != null) return known;

        BluntMath.Profile made;
        try {
            WeaponClassifier.Facts f = dev.tomer.visceral.adapt.AutoDetect.facts(item);
            // A digging tool counts as a tool only when auto-detection does not already call it
            // blunt, no override exists for the stack and the player has not set its type.
            boolean tool = item instanceof DiggerItem && !dev.tomer.visceral.adapt.AutoDetect.blunt(item)
                    && WeaponOverrides.of(stack) == null
                    && !playerSet;
            // A nonzero speed from the facts is offset by 4.0, so -2.4 becomes 1.6. A zero speed
            // stays 0.0 rather than becoming 4.0.
            double speed = f.speed() != 0.0 ? 4.0 + f.speed() : 0.0;
            double numbers = BluntMath.weight(f.damage(), speed, f.id(), tool);
            // A blunt reading of the weapon's look decides the head, and the weight too unless it is a tool.
            WeaponReading.Reading r = WeaponLook.reading(stack);
            // A reading counts only when it is blunt and names a head; otherwise the head comes
            // from BluntMath.head and the weight from the damage and speed numbers.
            boolean read = r.type() == WeaponType.BLUNT && r.head() != null;
            made = new BluntMath.Profile(listedHead != null ? listedHead
                    : read ? r.head() : BluntMath.head(f.id(), f.classes(), f.tags(), f.category()),
                    read && !tool ? r.weight() : numbers, tool);
        } catch (RuntimeException | LinkageError notExpected) {
            // The item could not be read: fall back to a round head of plain weight.
            made = new BluntMath.Profile(listedHead != null ? listedHead : BluntMath.Head.ROUND, 1.0, false);
        }
        // Player-set and per-stack profiles are never cached.
        if (!playerSet && !perStack) {
            PROFILES.put(item, made);
            // Profiles forgotten while this one was made: it may rest on the old settings, so drop it.
            if (forgotten != seen) PROFILES.remove(item, made);
        }
        return made;
    }

    /** Cached profiles by item; cleared by {@link #forgetProfiles}. */
    private static final Map<Item, BluntMath.Profile> PROFILES = java.util.Collections.synchronizedMap(
            new java.util.WeakHashMap<>());
    /** Counts the calls of {@link #forgetProfiles}. */
    private static volatile int forgotten;

    // --- the wind-up -----------------------------------------------------------

    /** Each player's attack charge, with the tick it was recorded on. */
    private static final Map<LivingEntity, Charge> CHARGES = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    private record Charge(double charge, long tick) {}

    /** Records a player's attack charge on the tick the attack is made, unless the attack was cancelled. */
    @SubscribeEvent(priority = dev.tomer.visceral.platform.event.EventPriority.LOWEST)
    public static void onAttack(dev.tomer.visceral.platform.event.entity.player.AttackEntityEvent event) {
        Player p = event.getEntity();
        if (event.isCanceled() || p.level().isClientSide()) return;
        // Only the server records a charge, and it is stamped with the game tick so charge can
        // tell a fresh entry from an old one.
        CHARGES.put(p, new Charge(p.getAttackStrengthScale(0.5f), p.level().getGameTime()));
    }

    /**
     * The charge a strike was made with. A client reads its own meter; the server uses the charge recorded this tick,
     * or a full one. Non-players always strike at full charge.
     */
    public static double charge(LivingEntity attacker) {
        if (attacker instanceof Player p) {
            if (p.level().isClientSide()) return p.getAttackStrengthScale(0.5f);
            Charge c = CHARGES.get(p);
            // An entry from an earlier tick is ignored but not removed. A hit with no same-tick
            // attack event, for example attack 50 against now 51, counts as fully charged.
            return c != null && c.tick == p.level().getGameTime() ? c.charge : 1.0;
        }
        return 1.0;
    }

    // --- the swing -------------------------------------------------------------

    /** How many ticks may pass between strikes for the next one to continue the combo. */
    private static final long COMBO_TICKS = 30L;

    /** Each attacker's last combo step and the tick it struck on. */
    private static final Map<LivingEntity, Last> COMBO = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    /**
     * The combo step index and the game tick it was taken on.
     */
    private record Last(int index, long time) {}

    /**
     * The {@link VanillaArc} swing for this attacker's combo step: a strike on the same tick repeats the step, one
     * within {@link #COMBO_TICKS} moves to the next, anything later starts over.
     */
    public static SwingDirection.Swing comboSwing(LivingEntity attacker) {
        long now = attacker.level().getGameTime();
        int index;
        // The read, the decision and the write are done under one lock so two strikes at once
        // cannot both advance from the same step.
        synchronized (COMBO) {
            Last last = COMBO.get(attacker);
            // With the last step 2 taken at tick 100, a strike at tick 100 gives 2, a strike at
            // tick 120 gives 3, and a strike at tick 131 gives 0, since 31 is more than 30.
            index = last != null && now - last.time <= COMBO_TICKS
                    ? (last.time == now ? last.index : last.index + 1) : 0;
            COMBO.put(attacker, new Last(index, now));
        }
        // The two numbers returned are passed to the Swing constructor in the order they come.
        double[] s = VanillaArc.swing(index, attacker.getMainArm() == net.minecraft.world.entity.HumanoidArm.LEFT);
        return new SwingDirection.Swing(s[0], s[1]);
    }

    // --- where it lands --------------------------------------------------------

    /**
     * Reshape a measured melee hit if it is blunt; anything else passes through untouched. Epic Fight swings and mob
     * blows keep their point and direction and only gain knockback.
     */
    public static HitInfo shape(HitInfo hit, LivingEntity target, LivingEntity attacker,
                                @Nullable ItemStack held, boolean offHand,
                                @Nullable SwingDirection.Swing swing, boolean epicFight, boolean mobBlow) {
        // Any hit that is not a blunt melee hit, or any hit while blunt weapons are off, comes
        // back as the very same object.
        if (hit.kind() != HitKind.MELEE || hit.weapon() != WeaponType.BLUNT || !on()) return hit;

        // A missing or empty held stack falls back to the main hand.
        ItemStack stack = held != null && !held.isEmpty() ? held : attacker.getMainHandItem();
        BluntMath.Profile p = profile(stack);
        if (p == null) return hit;
        // A mob holding a tool gets the hit back unchanged, matching the tool rule in note.
        if (!(attacker instanceof Player) && p.tool()) return hit;

        Vec3 dir = hit.direction();
        Vec3 point = hit.point();
        // How squarely a sand hammer landed; 1.0 for every other blow.
        double tipFactor = 1.0;
        boolean sandHammer = dev.tomer.visceral.chem.SandHammer.isHammer(stack);
        if (!epicFight && !mobBlow) {
            // Without a supplied swing this calls comboSwing, which also records a combo step, so
            // shaping a hit advances the attacker's combo.
            SwingDirection.Swing s = swing != null ? swing : comboSwing(attacker);
            Vec3 shoulder = VanillaArc.shoulder(attacker, offHand);
            if (sandHammer) {
                // A sand hammer lands where its traced swing meets the body, and pushes along its head's motion.
                SandHammerRules.Strike st = sandStrike(attacker, target, shoulder, s, dev.tomer.visceral.chem.SandHammer.size(stack));
                point = st.point();
                tipFactor = st.share();
                Vec3 v = st.velocity();
                // A nearly still hammer head keeps the measured direction instead of normalizing a
                // near-zero vector.
                dir = v.lengthSqr() < 1e-8 ? dir
                        : SwingDirection.physicalPush(v.normalize(), away(attacker, target));
            } else {
                dir = BluntMath.swingPush(shoulder, hit.point(), s.lateral(), s.vertical(), away(attacker, target));
            }
        }

        float kb = hit.knockback();
        // Players get no extra knockback from here.
        if (!(target instanceof Player)) {
            // The tip share scales only 60 percent of the added knockback. A full share gives a
            // factor of 1.0, and the 0.6 fallback share from sandStrike gives 0.4 + 0.36 = 0.76.
            kb += (float) (BluntMath.knockback(p, charge(attacker), pushScale())
                    * heft(stack)
                    * (0.4 + 0.6 * tipFactor));
        }
        // Every field but point, direction and knockback is copied from the measured hit.
        return new HitInfo(point, dir, hit.rayOrigin(), hit.kind(), hit.hint(), hit.damage(), kb,
                hit.projectileSpeed(), hit.weapon(), hit.burning(), hit.cut(),
                hit.calibre(), hit.woundSize());
    }

    /**
     * Traces a sand hammer's swing across the target: against its hit boxes when it has any, otherwise against its
     * slightly inflated bounding box. A swing that touches nothing lands on the closest body point with a 0.6 share.
     */
    static SandHammerRules.Strike sandStrike(LivingEntity attacker, LivingEntity target, Vec3 shoulder,
                                              SwingDirection.Swing s, double scale) {
        AABB box = target.getBoundingBox();
        Vec3 look = attacker.getViewVector(1.0f);
        Vec3 crossing = VanillaArc.crossing(shoulder, look, s, box);
        Vec3 toward = crossing.subtract(shoulder);
        // Forward points from the shoulder to where the swing crosses the box, or along the view
        // when the two coincide.
        Vec3 f = toward.lengthSqr() < 1e-8 ? look : toward.normalize();
        Vec3 right = f.cross(new Vec3(0, 1, 0));
        // Looking straight up or down makes the cross product with world up vanish, so right falls
        // back to world x.
        right = right.lengthSqr() < 1e-6 ? new Vec3(1, 0, 0) : right.normalize();
        Vec3 up = right.cross(f).normalize();
        // The swing's lateral and vertical amounts are turned into a world-space sweep in the
        // frame set by that forward direction.
        Vec3 sweep = right.scale(s.lateral()).add(up.scale(s.vertical()));
        java.util.List<HitShapes.WorldBox> boxes = HitShapes.boxes(target);
        AABB loose = box.inflate(0.05);
        java.util.function.Predicate<Vec3> in = boxes != null && !boxes.isEmpty()
                ? (q -> HitShapes.contains(boxes, q)) : loose::contains;
        // The hammer head's reach grows with its size.
        double head = 0.6 + 1.1 * Math.max(1.0, scale);
        SandHammerRules.Strike st = SandHammerRules.strike(shoulder, f, sweep, 0.6,
                head, in, box.getCenter());
        if (!st.touched()) {
            // The untouched strike keeps its velocity but is moved onto the nearest body point and
            // marked as not touched.
            return new SandHammerRules.Strike(HitShapes.closestOnBody(target, st.point()),
                    st.velocity(), 0.6, false);
        }
        return st;
    }

    /**
     * A blunt hit at a point the caller already found on a body, pushing along the player's combo swing. Null when
     * blunt weapons are off or the main-hand item is not blunt.
     */
    @Nullable
    public static HitInfo onBody(Player player, Vec3 at, Vec3 eye, float damage) {
        if (!on()) return null;
        BluntMath.Profile p = profile(player.getMainHandItem());
        if (p == null) return null;
        // Like shape, this advances the player's combo step.
        SwingDirection.Swing s = comboSwing(player);
        // Flat direction from the player out to the hit point.
        Vec3 away = new Vec3(at.x - player.getX(), 0, at.z - player.getZ());
        away = away.lengthSqr() < 1e-6 ? Vec3.ZERO : away.normalize();
        // The main-hand shoulder is always used here, and the hit point itself is the point the
        // push is computed from.
        Vec3 dir = BluntMath.swingPush(VanillaArc.shoulder(player, false), at, s.lateral(), s.vertical(), away);
        // Charge is read straight off the player's meter, not from the recorded charge, and no
        // heft or tip factor is applied.
        float kb = (float) BluntMath.knockback(p, player.getAttackStrengthScale(0.5f), pushScale());
        return new HitInfo(at, dir, eye, HitKind.MELEE, PartHint.NONE, damage, kb, 0.0f, WeaponType.BLUNT);
    }

    /** Flat unit direction from the attacker's centre to the target's, or zero when they overlap. */
    private static Vec3 away(LivingEntity attacker, LivingEntity target) {
        Vec3 a = target.getBoundingBox().getCenter().subtract(attacker.getBoundingBox().getCenter());
        a = new Vec3(a.x, 0, a.z);
        // This uses the centres of the two bounding boxes, so height differences are ignored once
        // y is zeroed.
        return a.lengthSqr() < 1e-6 ? Vec3.ZERO : a.normalize();
    }

    // --- the receiving end -----------------------------------------------------

    /** A blunt blow that has landed. */
    public record Blow(BluntMath.Profile profile, double charge, long tick, double heft) {}

    /** The last blow noted on each target. */
    private static final Map<LivingEntity, Blow> CURRENT = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    /**
     * Records the blow for a blunt melee hit struck directly by a living attacker and returns it, or null when the hit
     * is not such a blow. Any earlier blow on the target is dropped either way.
     */
    @Nullable
    public static Blow note(LivingEntity target, net.minecraft.world.damagesource.DamageSource source, HitInfo hit) {
        CURRENT.remove(target); // Whatever the finished hit meant, the next one must not inherit it.
        if (hit.kind() != HitKind.MELEE || hit.weapon() != WeaponType.BLUNT || !on()) return null;
        // Hits with no living source entity, such as environmental damage, return null.
        if (!(source.getEntity() instanceof LivingEntity attacker)) return null;
        // Only a blow struck by the attacker itself, not through a projectile.
        if (source.getDirectEntity() != attacker) return null;
        // The main-hand item is read here even for an off-hand hit.
        BluntMath.Profile p = profile(attacker.getMainHandItem());
        // Tools only count as blunt weapons in a player's hands.
        if (p == null || (!(attacker instanceof Player) && p.tool())) return null;
        // The tick stamp is what lets current treat this blow as stale from the next tick on.
        Blow blow = new Blow(p, charge(attacker), target.level().getGameTime(),
                heft(attacker.getMainHandItem()));
        CURRENT.put(target, blow);
        return blow;
    }

    /** This-tick blow on the target, or null. Blows from earlier ticks are ignored. */
    @Nullable
    public static Blow current(LivingEntity target) {
        Blow b = CURRENT.get(target);
        // A stale blow is ignored but stays in the map until the next note or forget.
        return b != null && b.tick() == target.level().getGameTime() ? b : null;
    }

    /** The spray a blunt blow throws, as a factor on {@code woundSize}. */
    public static double sprayScale(LivingEntity target) {
        Blow b = current(target);
        return b == null ? 1.0 : BluntMath.bleed(b.profile().head());
    }

    /** Whether the current blow's head punctures. */
    public static boolean punctures(LivingEntity target) {
        Blow b = current(target);
        return b != null && BluntMath.punctures(b.profile().head());
    }

    /** Bleed factor for a puncture by the current blow's head; 1.0 with no blow. */
    public static double punctureBleed(LivingEntity target) {
        Blow b = current(target);
        return b == null ? 1.0 : BluntMath.punctureBleed(b.profile().head());
    }

    /**
     * A blunt blow has landed on a non-player that survives it: queue its knock-back push, and turn a mob that is not
     * downed, crippled or patched by {@link EfStuns} by how far off-centre the blow struck.
     */
    public static void afterHit(LivingEntity target, HitInfo hit, float amount) {
        Blow b = current(target);
        // Nothing happens when the damage would kill: health 5 against an amount of 5 returns
        // here.
        if (b == null || target instanceof Player || !target.isAlive() || target.getHealth() - amount <= 0.0f) return;

        boolean boss = dev.tomer.visceral.chem.Chemistry.boss(target);
        // The push and twist strengths are scaled by this share, which depends on the mob's weight
        // and on whether it is a boss.
        double size = BluntMath.sizeShare(MobGrabs.weight(target), boss, bossScale());
        // With a zero fallback, a hit with no horizontal direction queues no push.
        Vec3 flat = BluntMath.flatPush(hit.direction(), Vec3.ZERO);
        if (flat.lengthSqr() > 1e-6) {
            // A new boolean[1] is made for each push, so the spent flag starts false and belongs
            // to that push alone.
            PUSHES.put(target, new Push(flat,
                    BluntMath.wholePush(b.profile(), b.charge(), size, pushScale()) * b.heft(),
                    target.level().getGameTime(), new boolean[1]));
        }

        if (target instanceof Mob mob
                && !Knockdowns.isDowned(mob) && !Crippled.isCrippled(mob) && !EfStuns.patched(mob)) {
            // The lever is the hit point's flat offset from the mob's centre.
            Vec3 c = mob.getBoundingBox().getCenter();
            Vec3 lever = new Vec3(hit.point().x - c.x, 0.0, hit.point().z - c.z);
            // The lever arm is measured against half the mob's width, but never less than 0.2, so
            // a mob 0.3 wide uses 0.2 rather than 0.15.
            double off = BluntMath.yawSign(lever, hit.direction(), Math.max(0.2, mob.getBbWidth() * 0.5));
            double deg = BluntMath.twistDegrees(b.profile(), b.charge(), size, off, pushScale());
            // Turns under half a degree are skipped, and the sign is flipped before the twist.
            if (Math.abs(deg) > 0.5) twist(mob, (float) -deg);
        }
    }

    /** A queued knock-back: its flat heading, strength, the tick it was queued on, and whether the strength was spent. */
    private record Push(Vec3 flat, double strength, long tick, boolean[] used) {}

    /** Turns a mob's facing, body and head by the same number of degrees. */
    static void twist(Mob mob, float degrees) {
        mob.setYRot(mob.getYRot() + degrees);
        mob.yBodyRot += degrees;
        mob.setYHeadRot(mob.getYHeadRot() + degrees);
    }

    /** Queued knock-back pushes, by target. */
    private static final Map<LivingEntity, Push> PUSHES = java.util.Collections.synchronizedMap(dev.tomer.visceral.EntityKeys.weakMap());

    /**
     * Applies a push queued this tick to the knock-back: its direction every time, its strength once and never lower
     * than the incoming one. A push from an earlier tick is dropped.
     */
    @SubscribeEvent(priority = dev.tomer.visceral.platform.event.EventPriority.HIGH)
    public static void onKnockBack(dev.tomer.visceral.platform.event.entity.living.LivingKnockBackEvent event) {
        LivingEntity e = event.getEntity();
        if (e.level().isClientSide()) return;
        Push p = PUSHES.get(e);
        if (p == null) return;
        // A push from an earlier tick is removed here, the first time a later knock-back finds it.
        if (p.tick != e.level().getGameTime()) { PUSHES.remove(e); return; }
        // The ratio is set against the heading because knock-back moves the entity opposite its
        // ratio. Every knock-back this tick is steered the same way.
        event.setRatioX(-p.flat.x);
        event.setRatioZ(-p.flat.z);
        if (p.used()[0]) return;
        p.used()[0] = true;
        // Only the first knock-back in the tick is raised, and only when the push is stronger than
        // the incoming strength. The entry stays in the map after it is spent.
        event.setStrength((float) Math.max(event.getStrength(), p.strength));
    }

    /** Clears the cached item profiles. */
    public static void forgetProfiles() {
        forgotten++;
        PROFILES.clear();
    }

    /** Drops every blow, push, combo step and charge held for this entity. */
    public static void forget(LivingEntity e) {
        // Combo and charge entries are keyed by attacker, and blow and push entries by target, so
        // this clears the entity in both roles.
        CURRENT.remove(e);
        PUSHES.remove(e);
        COMBO.remove(e);
        CHARGES.remove(e);
    }

}
