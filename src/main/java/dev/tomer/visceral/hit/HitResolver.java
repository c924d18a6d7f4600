/*
 * Works out where and how a damage event lands on a living target, as a HitInfo holding the impact
 * point, direction, ray origin, kind, damage, knockback and speed. resolvePlain checks the source
 * against specialised handlers in a fixed priority order and returns the first result. The order
 * runs machine, stand, landed-on, body impact, hero, explosion, helmet, fall, projectile, living
 * attacker, source position, then random. Melee results are refined by the Epic Fight, Better
 * Combat or vanilla swing helpers and then shaped by BluntBlows. On the server PartHits is cleared
 * at the start of each resolution and noted whenever a part trace succeeds. The volatile
 * testSpread array is global state read by mobStrikePoint.
 */
package dev.tomer.visceral.hit;

import dev.tomer.visceral.combat.Combat;
import dev.tomer.visceral.combat.EvenBlows;
import dev.tomer.visceral.compat.BetterCombatAttacks;
import dev.tomer.visceral.compat.BetterMobCombat;
import dev.tomer.visceral.compat.KickCompat;
import dev.tomer.visceral.compat.TaczCalibre;
import dev.tomer.visceral.compat.TaczHits;
import dev.tomer.visceral.compat.create.CreateCompat;
import dev.tomer.visceral.compat.epicfight.EfPartReach;
import dev.tomer.visceral.hero.HeroBeam;
import dev.tomer.visceral.hero.HeroSlam;
import dev.tomer.visceral.platform.Enchants;
import dev.tomer.visceral.platform.Reach;
import dev.tomer.visceral.size.Crush;
import dev.tomer.visceral.size.GiantBlasts;

import java.util.Locale;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class HitResolver {
    /**
     * A non-player melee blow counts as within reach when the distance is at most width * 2.5 + 4,
     * so a 0.6-wide mob reaches 5.5 blocks. resolvePlain and inReach both use this rule.
     */
    static final double MOB_REACH_WIDTHS = 2.5;
    static final double MOB_REACH_SLACK = 4.0;
    /**
     * When non-null, this holds the {u, v} pair that mobStrikePoint uses in place of its seeded
     * values. It is one static slot shared by every thread and caller.
     */
    @Nullable
    private static volatile double[] testSpread;

    private HitResolver() {
    }

    /**
     * Adds only the fire flag to the plain resolution, so a melee hit keeps whatever cut
     * resolvePlain gave it, or none.
     */
    public static HitInfo resolve(LivingEntity target, DamageSource source, float amount) {
        return withFire(resolvePlain(target, source, amount), source);
    }

    /**
     * A melee hit without a cut gets a VanillaArc cut here even on the client, where vanillaSwing
     * returns early. Epic Fight hits are excluded because their cut comes from EpicFightHit. The
     * record is rebuilt field by field so that only the weapon type and cut change.
     */
    public static HitInfo resolveOwn(LivingEntity target, DamageSource source, float amount) {
        var hit = resolvePlain(target, source, amount);

        if (hit.kind() == HitKind.MELEE
            && hit.cut() == null
            && source.getEntity() instanceof LivingEntity attacker
            && !EpicFightHit.is(source)) {
            var cut = VanillaArc.cut(source, attacker, target, hit.point(), hit.weapon(), hit.damage());

            if (cut != null) {
                hit = new HitInfo(
                    hit.point(),
                    hit.direction(),
                    hit.rayOrigin(),
                    hit.kind(),
                    hit.hint(),
                    hit.damage(),
                    hit.knockback(),
                    hit.projectileSpeed(),
                    cut.weaponType(hit.weapon()),
                    hit.burning(),
                    cut,
                    hit.calibre(),
                    hit.woundSize()
                );
            }
        }

        return withFire(hit, source);
    }

    private static HitInfo withFire(HitInfo hit, DamageSource source) {
        var direct = source.getDirectEntity();
        // && binds tighter than ||, so this is three alternatives. The first is a separate burning
        // direct entity landing a projectile or melee hit. The second is a melee blow with no
        // separate direct entity from a living attacker with fire aspect above zero. The third is
        // whatever FireWounds.fire reports.
        var burning = (direct != null && direct != source.getEntity()
            && direct.isOnFire()
            && (hit.kind() == HitKind.PROJECTILE || hit.kind() == HitKind.MELEE))
            || hit.kind() == HitKind.MELEE
            && (direct == null || direct == source.getEntity())
            && source.getEntity() instanceof LivingEntity attacker
            && Enchants.fireAspect(attacker) > 0
            || FireWounds.fire(source);
        return burning ? hit.withBurning(true) : hit;
    }

    private static HitInfo resolvePlain(LivingEntity target, DamageSource source, float amount) {
        var direct = source.getDirectEntity();
        var cause = source.getEntity();
        var sourcePos = source.getSourcePosition();
        var box = target.getBoundingBox();
        var center = box.getCenter();
        // Knockback is computed once up front and then used by the projectile, melee and hitscan
        // branches.
        var knock = knockbackOf(cause);
        var server = !target.level().isClientSide();

        // Part notes from an earlier hit on this target are dropped so a later PartHits.note
        // describes only this blow.
        if (server) {
            PartHits.clear(target);
        }

        // The machine check runs on both sides and before anything else, so it wins over every
        // damage-type branch below.
        var machine = CreateCompat.resolve(target, source, amount);

        if (machine != null) {
            return machine;
        }

        var stand = server ? StandBlows.resolve(target, source, amount) : null;

        if (stand != null) {
            return stand;
        }

        // The crush handler runs first on the server only. Otherwise the blow comes from the
        // source position, then the cause's position, then a point one block above the centre.
        if (source.is(Combat.LANDED_ON)) {
            var crushed = server ? Crush.hitFor(target, amount) : null;

            if (crushed != null) {
                return crushed;
            }

            var from = sourcePos != null
                ? sourcePos
                : cause != null
                    ? cause.position()
                    : center.add(0.0, 1.0, 0.0);
            var out = new Vec3(center.x - from.x, 0.0, center.z - from.z);
            // The horizontal push-out collapses to zero when the attacker stands directly above
            // the centre, which leaves a straight-down direction.
            out = out.lengthSqr() < 1.0E-6 ? Vec3.ZERO : out.normalize();

            return new HitInfo(
                new Vec3(Mth.clamp(from.x, box.minX, box.maxX), box.maxY, Mth.clamp(from.z, box.minZ, box.maxZ)),
                out.scale(0.6).add(0.0, -0.8, 0.0).normalize(),
                null,
                HitKind.CRUSH,
                PartHint.NONE,
                amount,
                0.0F,
                0.0F
            );
        }

        if (source.is(Combat.BODY_IMPACT)) {
            // When there is no source position or cause, the blow is taken to come from one block
            // toward negative z.
            var from = sourcePos != null
                ? sourcePos
                : (cause != null ? cause.getBoundingBox().getCenter() : center.add(0.0, 0.0, -1.0));
            var dir = center.subtract(from);
            dir = dir.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 0.0, 1.0) : dir.normalize();
            // The point is where the segment from the source to the centre enters the box. When
            // the source is inside the box there is no entry, so the centre is used.
            var point = box.clip(from, center).orElse(center);

            return new HitInfo(point, dir, null, HitKind.CRUSH, PartHint.NONE, amount, 0.0F, 0.0F);
        }
        // Hero beams are checked on both sides, hero force only on the server. Both fall through
        // to the crush at the end when their handler returns null.
        var beam = source.is(Combat.HERO_BEAM) ? HeroBeam.blow(target, amount) : null;

        if (beam != null) {
            return beam;
        }
        var slammed = server && source.is(Combat.HERO_FORCE) ? HeroSlam.blow(target, amount) : null;

        if (slammed != null) {
            return slammed;
        }

        if (!source.is(Combat.HERO_FORCE) && !source.is(Combat.HERO_BEAM)) {
            if (source.is(DamageTypeTags.IS_EXPLOSION)) {
                // With no source position or direct entity, the explosion is taken to come from
                // one block below the centre.
                var origin = sourcePos != null
                    ? sourcePos
                    : direct != null ? direct.position() : center.add(0.0, -1.0, 0.0);
                var dir = center.subtract(origin);
                // The direction is tilted upward by 0.35 before renormalising. An origin at the
                // centre gives straight up.
                dir = dir.lengthSqr() < 1.0E-6
                    ? new Vec3(0.0, 1.0, 0.0)
                    : dir.normalize().add(0.0, 0.35, 0.0).normalize();
                var aimed = server ? GiantBlasts.aimed(target, origin) : null;

                if (aimed != null) {
                    // The array order used here is ray origin in [0], direction in [1] and point
                    // in [2].
                    return new HitInfo(aimed[2], aimed[1], aimed[0], HitKind.EXPLOSION, PartHint.NONE, amount, 0.0F, 0.0F);
                }

                return new HitInfo(origin, dir, null, HitKind.EXPLOSION, PartHint.NONE, amount, 0.0F, 0.0F);
            } else if (source.is(DamageTypeTags.DAMAGES_HELMET)) {
                return new HitInfo(
                    new Vec3(center.x, box.maxY, center.z),
                    new Vec3(0.0, -1.0, 0.0),
                    null,
                    HitKind.CRUSH,
                    PartHint.HEAD,
                    amount,
                    0.0F,
                    0.0F
                );
            } else if (source.is(DamageTypeTags.IS_FALL)) {
                var feet = new Vec3(center.x, box.minY, center.z);
                // The landing speed comes from fallDistance on the server and is zero on the
                // client.
                var speed = target.level().isClientSide()
                    ? 0.0F
                    : (float) FlingSpeed.landingSpeed(target.fallDistance);

                return new HitInfo(feet, new Vec3(0.0, 1.0, 0.0), null, HitKind.FALL, PartHint.LEG, amount, 0.0F, speed);
            }
            var wound = ProjectileWounds.of(direct, cause);

            // A wound profile for a direct entity that is not itself treated as a projectile, and
            // is not the target, is handled as a flying body rather than as a shot.
            if (wound != null && !ProjectileWounds.projectile(direct, cause) && direct != target) {
                return ProjectileWounds.flyer(target, direct, wound, amount, knock);
            } else if (direct != null && direct != cause && !(direct instanceof LivingEntity)) {
                var vel = direct.getDeltaMovement();
                // The direction is the projectile's velocity. When the projectile is nearly still,
                // the direction from it to the centre is used instead.
                var dir = vel.lengthSqr() > 1.0E-6 ? vel.normalize() : center.subtract(direct.position()).normalize();
                var origin = direct.position().subtract(dir.scale(2.0));
                // When TaczHits has recorded a struck point and direction, the part trace is
                // anchored there instead of at the projectile's position.
                var struck = TaczHits.struck(target);
                var anchor = struck != null ? struck[0] : direct.position();
                var along = struck != null ? struck[1] : dir;
                var back = partLookBack(vel.length(), cause != null
                    ? cause.getEyePosition().distanceTo(anchor)
                    : Double.NaN);
                // The trace starts a look-back distance behind the anchor and runs 10 blocks past
                // it, so it can catch a part the projectile has already entered.
                var part = server
                    ? PartHits.trace(
                        target,
                        anchor.subtract(along.scale(back)),
                        along,
                        back + 10.0
                    )
                    : null;

                if (part != null) {
                    PartHits.note(target, part);
                }
                // This falls back to a part trace from two blocks behind the projectile. After
                // that it tries a slightly inflated box clip, clamped toward the projectile's
                // position.
                var point = part != null
                    ? part.point()
                    : partOr(
                        target,
                        origin,
                        dir,
                        8.0,
                        clipOrClosest(
                            box.inflate(0.1),
                            origin,
                            dir,
                            direct.position()
                        )
                    );

                // A part hit or a recorded struck point overrides the direction. The ray origin is
                // then placed 1.5 blocks back along it.
                if (part != null) {
                    dir = along;
                    origin = point.subtract(dir.scale(1.5));
                } else if (struck != null) {
                    point = struck[0];
                    dir = struck[1];
                    origin = point.subtract(dir.scale(1.5));
                }
                // Velocity is stored per tick, and 20 ticks make a second, so 1.5 per tick becomes
                // 30.
                var speed = (float) (vel.length() * 20.0);
                var draw = ShotDraw.scale(source);
                // On the client only the draw scale applies. The server uses EvenBlows' force
                // scale, which multiplies the damage.
                var force = target.level().isClientSide() ? draw : EvenBlows.forceScale(target, source);
                var shot = new HitInfo(
                    point,
                    dir,
                    origin,
                    HitKind.PROJECTILE,
                    PartHint.NONE,
                    (float) (amount * force),
                    knock,
                    ShotDraw.speed(speed, draw > 1.0 || ShotDraw.mobsShot(source))
                ).withCalibre(TaczCalibre.of(direct)).withWoundSize(TaczCalibre.woundSize(direct, point));

                return wound == null ? shot : ProjectileWounds.apply(shot, wound, direct, target);
            } else if (cause instanceof LivingEntity attacker) {
                var eye = attacker.getEyePosition();
                var look = attacker.getViewVector(1.0F);
                // A blow counts as melee when there is no separate direct entity. When the direct
                // entity is null, spell() returns true, so such blows take spellBlow unless they
                // are Epic Fight hits.
                var melee = direct == null || direct == cause;
                var epicFight = melee && EpicFightHit.is(source);

                if (!epicFight && spell(source)) {
                    return spellBlow(target, source, attacker, sourcePos, amount);
                }
                // The Better Combat or mob combat attack is looked up only for non-Epic-Fight
                // melee on the server. Elsewhere bc stays null and the vanilla swing is used.
                var bc = melee && !epicFight && !target.level().isClientSide()
                    ? attacker instanceof Player player
                    ? BetterCombatAttacks.current(player)
                    : BetterMobCombat.current(attacker)
                    : null;
                var reach = reach(attacker, bc);
                // The part trace follows the attacker's look for up to 512 blocks. It is skipped
                // when the look vector is degenerate.
                var part = server && look.lengthSqr() > 1.0E-9
                    ? PartHits.trace(target, eye, look, 512.0)
                    : null;

                if (part != null) {
                    PartHits.note(target, part);
                }
                // Without a part hit, the distance is the nearer of the bounding box and the
                // closest HitShapes box to the eye.
                var distance = part != null
                    ? part.distance()
                    : Math.min(
                        Math.sqrt(box.distanceToSqr(eye)),
                        partsDistance(target, eye)
                    );
                var mobBlow = melee
                    && !(attacker instanceof Player)
                    && !source.is(DamageTypes.SONIC_BOOM)
                    && distance <= attacker.getBbWidth() * MOB_REACH_WIDTHS + MOB_REACH_SLACK;

                // Players must be within reach + 1.5 blocks. Epic Fight hits and mob blows within
                // the width rule always count as melee.
                if (melee && (distance <= reach + 1.5 || epicFight || mobBlow)) {
                    var aim = look;
                    var from = eye;

                    // Mob blows aim horizontally at a seeded strike point. The ray starts behind
                    // that point by the larger horizontal box size plus one, so it enters the body
                    // from outside.
                    if (mobBlow && !epicFight) {
                        var strike = mobStrikePoint(attacker, target);
                        var flat = new Vec3(strike.x - eye.x, 0.0, strike.z - eye.z);

                        if (flat.lengthSqr() > 1.0E-6) {
                            aim = flat.normalize();
                            from = strike.subtract(aim.scale(Math.max(box.getXsize(), box.getZsize()) + 1.0));
                        } else {
                            var to = strike.subtract(eye);
                            aim = to.lengthSqr() > 1.0E-6 ? to.normalize() : look;
                        }
                    }
                    var along = Math.max(distance, from.distanceTo(center));
                    // Identity comparison is used: the part point is reused only when aim was
                    // never replaced, so a redirected mob blow is traced afresh.
                    var point = part != null && aim == look
                        ? part.point()
                        : partOr(
                            target,
                            from,
                            aim,
                            Math.max(reach, along) + 2.0,
                            clipOrClosest(
                                box.inflate(0.3),
                                from,
                                aim,
                                from.add(aim.scale(along))
                            )
                        );
                    // The vertical part of the aim is flattened and lifted. A look of (0.8,-0.6,0)
                    // gives y = -0.14, which normalises to about (0.985,-0.172,0).
                    var dir = new Vec3(aim.x, aim.y * 0.4 + 0.1, aim.z).normalize();
                    var push = knock;

                    if (mobBlow) {
                        // Mob blows push 80% directly away from the attacker, take 20% from the
                        // aim, and add a small lift. Extra knockback comes from the two bodies'
                        // weights.
                        var away = new Vec3(center.x - attacker.getX(), 0.0, center.z - attacker.getZ());

                        if (away.lengthSqr() > 1.0E-6) {
                            dir = away
                                .normalize()
                                .scale(0.8)
                                .add(dir.x * 0.2, 0.12, dir.z * 0.2)
                                .normalize();
                        }
                        push += (float) BodyWeight.heavyBlow(MobGrabs.weight(attacker), MobGrabs.weight(target));
                    }
                    // An attack item from Better Combat sets the weapon type. Kicks always count
                    // as unarmed, even when an item is held.
                    var weapon = bc != null && !bc.item().isEmpty()
                        ? WeaponType.of(bc.item())
                        : WeaponType.of(attacker);
                    if (KickCompat.isKick(source)) {
                        weapon = WeaponType.NONE;
                    }
                    var hit = new HitInfo(
                        point,
                        dir,
                        from,
                        HitKind.MELEE,
                        PartHint.NONE,
                        amount,
                        push,
                        0.0F,
                        weapon
                    );
                    // The cut source is chosen in this order: Epic Fight, then Better Combat, then
                    // vanilla. BluntBlows then shapes the result, using the attack's item, hand
                    // and swing when bc is set.
                    var swung = epicFight
                        ? epicFightSwing(hit, target, source, attacker)
                        : bc != null
                            ? betterCombatSwing(hit, target, source, attacker, bc)
                            : vanillaSwing(hit, target, source, attacker);

                    return BluntBlows.shape(
                        swung,
                        target,
                        attacker,
                        bc != null ? bc.item() : null,
                        bc != null && bc.attack().offHand(),
                        bc != null ? bc.attack().swing() : null,
                        epicFight,
                        mobBlow
                    );
                }
                // A living cause that is out of reach, or not in melee, is resolved as a hitscan
                // along its look.
                var point = part != null
                    ? part.point()
                    : partOr(target, eye, look, 512.0, clipOrClosest(box.inflate(0.2), eye, look, center));

                return new HitInfo(point, look, eye, HitKind.HITSCAN, PartHint.NONE, amount, knock, 0.0F);
            } else if (sourcePos != null) {
                var dir = center.subtract(sourcePos);
                dir = dir.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : dir.normalize();

                return new HitInfo(sourcePos, dir, null, HitKind.OTHER, PartHint.NONE, amount, 0.0F, 0.0F);
            }
            // With no position information at all, the direction is random and horizontal with a
            // slight upward tilt, and damage is capped at 2.
            var angle = target.getRandom().nextFloat() * 6.2831855F;
            var dir = new Vec3(Mth.cos(angle), 0.2, Mth.sin(angle)).normalize();

            return new HitInfo(center, dir, null, HitKind.OTHER, PartHint.NONE, Math.min(amount, 2.0F), 0.0F, 0.0F);
        }
        // Hero sources whose handler returned null land here, coming from the source position or
        // from below the centre. Beams also burn.
        var from = sourcePos != null ? sourcePos : center.add(0.0, -1.0, 0.0);
        var dir = center.subtract(from);
        dir = dir.lengthSqr() < 1.0E-6 ? new Vec3(0.0, 1.0, 0.0) : dir.normalize();
        var crush = new HitInfo(center, dir, null, HitKind.CRUSH, PartHint.NONE, amount, 0.0F, 0.0F);

        return source.is(Combat.HERO_BEAM) ? crush.withBurning(true) : crush;
    }

    /**
     * Runs on the server only and needs an EpicFightHit record for the source, otherwise the hit
     * is returned unchanged. Any damage of 12 or more marks the cut heavy. A followed cut uses the
     * blade's own path, unless it crossed a part with no contact, in which case it goes by hand.
     * Other cuts build an arc from the shoulder to the struck point. Bruises and empty hands use
     * the hand's position and travel.
     */
    private static HitInfo epicFightSwing(
        HitInfo hit,
        LivingEntity target,
        DamageSource source,
        LivingEntity attacker
    ) {

        if (target.level().isClientSide()) {
            return hit;
        }
        var ef = EpicFightHit.of(source, target);

        if (ef == null) {
            return hit;
        }
        var cut = ef.cut();

        if (!cut.heavy() && hit.damage() >= 12.0F) {
            cut = cut.withHeavy(true);
        }
        var aimed = new HitInfo(
            hit.point(),
            hit.direction(),
            hit.rayOrigin(),
            hit.kind(),
            hit.hint(),
            hit.damage(),
            hit.knockback(),
            hit.projectileSpeed(),
            cut.weaponType(hit.weapon()),
            hit.burning(),
            cut,
            hit.calibre(),
            hit.woundSize()
        );
        // crossed is the body point reached by the part reach check. When it is null, the closest
        // body point to the hand is used.
        var crossed = EfPartReach.crossed(target, attacker);

        if (cut.followed()) {

            if (crossed != null && SwingDirection.contact(target, cut) == null) {
                return SwingDirection.byHand(aimed, target, attacker, crossed, cut.travel(), cut);
            }

            return SwingDirection.alongBlade(aimed, target, attacker, cut);
        }
        var hand = EpicFightBlade.hand(attacker);
        var struck = crossed != null ? crossed : HitShapes.closestOnBody(target, hand.position());
        var swing = ef.swing();

        // With no recorded swing, the hand's travel is read relative to the body's forward vector
        // (-sin yaw, 0, cos yaw).
        if (swing == null && hand.travel() != null) {
            var yaw = Math.toRadians(attacker.yBodyRot);

            swing = SwingDirection.fromTravel(hand.travel(), new Vec3(-Math.sin(yaw), 0.0, Math.cos(yaw)));
        }
        var category = EpicFightBlade.category(attacker);
        // The category's reach gives the blade length. When it is zero or less, the held item's
        // blade length is measured instead.
        var length = VanillaArc.reachOf(category);

        if (length <= 0.0) {
            length = VanillaArc.bladeLength(attacker.getMainHandItem(), attacker, hit.weapon());
        }

        if (cut.kind() != BladeCut.Kind.BRUISE && !attacker.getMainHandItem().isEmpty()) {
            var path = VanillaArc.ofMove(
                VanillaArc.shoulder(attacker, false),
                struck,
                swing,
                cut.kind(),
                length,
                attacker.getMainArm() == HumanoidArm.LEFT
            );
            var arc = cut.withPath(path.bases(), path.tips());
            var along = new HitInfo(
                aimed.point(),
                aimed.direction(),
                aimed.rayOrigin(),
                aimed.kind(),
                aimed.hint(),
                aimed.damage(),
                aimed.knockback(),
                aimed.projectileSpeed(),
                aimed.weapon(),
                aimed.burning(),
                arc,
                aimed.calibre(),
                aimed.woundSize()
            );

            return SwingDirection.alongBlade(along, target, attacker, arc);
        }

        return SwingDirection.byHand(
            aimed,
            target,
            attacker,
            crossed != null ? crossed : hand.position(),
            hand.travel(),
            cut
        );
    }

    /**
     * Matches "kick" in the message id first, then in the damage type's key. Both checks ignore
     * case. A null source or a type with no key gives false.
     */
    public static boolean kick(@Nullable DamageSource source) {

        if (source == null) {
            return false;
        }
        var msg = source.getMsgId();

        if (msg != null && msg.toLowerCase(Locale.ROOT).contains("kick")) {
            return true;
        }

        return source
            .typeHolder()
            .unwrapKey()
            .map(
                (ResourceKey<DamageType> key) -> key
                    .location()
                    .toString()
                    .toLowerCase(Locale.ROOT)
                    .contains("kick")
            )
            .orElse(false);
    }

    // Pins the mob strike spread for the duration of the given blow.
    public static void withStrikeSpread(final double u, final double v, final Runnable blow) {
        // The previous value is restored in finally, even when the blow throws, so nested calls
        // unwind in order.
        final double[] was = testSpread;
        testSpread = new double[]{u, v};

        try {
            blow.run();
        } finally {
            testSpread = was;
        }
    }

    /**
     * The seed mixes both entity ids with the game time, so one attacker and target pair gets the
     * same point throughout a tick. u picks the height and v a sideways offset of up to ±25% of
     * the smaller horizontal size. With a 0.6-wide box and v = 1, the offset is 0.15.
     */
    static Vec3 mobStrikePoint(LivingEntity attacker, LivingEntity target) {
        var box = target.getBoundingBox();
        var seed = attacker.getId() * 341873128712L
            + target.getId() * 132897987541L
            + target.level().getGameTime() * -7046029254386353131L;
        var pinned = testSpread;
        var u = pinned != null ? pinned[0] : unit(seed);
        // v uses a differently mixed seed so that it does not track u.
        var v = pinned != null ? pinned[1] : unit(seed ^ 0x5deece66dL);
        var y = mobStrikeHeight(
            attacker.getY(),
            attacker.getBbHeight(),
            box.minY,
            box.getYsize(),
            u
        );
        var c = box.getCenter();
        var dx = c.x - attacker.getX();
        var dz = c.z - attacker.getZ();
        var flat = Math.sqrt(dx * dx + dz * dz);
        var side = (v - 0.5) * 0.5 * Math.min(box.getXsize(), box.getZsize());
        // The sideways axis is horizontal and perpendicular to the attacker-to-centre line. When
        // the two are vertically aligned it falls back to +x.
        var sx = flat > 1.0E-6 ? -dz / flat : 1.0;
        var sz = flat > 1.0E-6 ? dx / flat : 0.0;

        return new Vec3(c.x + sx * side, y, c.z + sz * side);
    }

    public static double mobStrikeHeight(
        final double attackerY,
        final double attackerHeight,
        final double bodyY,
        final double bodyHeight,
        final double u
    ) {
        // The strike band runs from 30% to 88% of body height. The centre is the attacker's 55%
        // height, capped at 62% of the body, and u spreads it by up to ±22.5% of the body height.
        // Take a body at y = 0 with height 2 and a 1.8-tall attacker at y = 0: lo = 0.6, hi =
        // 1.76, centre = 0.99. u = 1 then gives 1.44, and u = 0 gives 0.54, clamped to 0.6.
        var lo = bodyY + bodyHeight * 0.3;
        var hi = bodyY + bodyHeight * 0.88;
        var centre = Mth.clamp(
            Math.min(attackerY + attackerHeight * 0.55, bodyY + bodyHeight * 0.62),
            lo,
            hi
        );

        return Mth.clamp(centre + (u - 0.5) * bodyHeight * 0.45, lo, hi);
    }

    // Mixes the seed and maps it to a double in [0, 1).
    static double unit(final long seed) {
        // Three xor-shift-multiply rounds spread the seed's bits. The top 53 bits then fill a
        // double's mantissa, and scaling by 2^-53 keeps the result below 1.
        var z = seed + -7046029254386353131L;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        z = z ^ (z >>> 31);

        return (z >>> 11) * (1.0 / (1L << 53));
    }

    /**
     * A source counts as a spell only when its cause is living. With no direct entity it always
     * does. A different direct entity, sonic boom or thorns never does. Otherwise a magic damage
     * type, or "spell" or "magic" in the message id or class name, decides.
     */
    public static boolean spell(DamageSource source) {

        if (!(source.getEntity() instanceof LivingEntity)) {
            return false;
        }

        if (source.getDirectEntity() == null) {
            return true;
        }

        if (source.getDirectEntity() != source.getEntity()
            || source.is(DamageTypes.SONIC_BOOM)
            || source.is(DamageTypes.THORNS)) {
            return false;
        }

        if (source.is(DamageTypes.MAGIC) || source.is(DamageTypes.INDIRECT_MAGIC)) {
            return true;
        }

        return magicName(source.getMsgId()) || magicName(source.getClass().getSimpleName());
    }

    static boolean magicName(@Nullable String name) {

        if (name == null) {
            return false;
        }
        var n = name.toLowerCase(Locale.ROOT);

        return n.contains("spell") || n.contains("magic");
    }

    /**
     * The blow comes from the source position, unless that lies within 0.1 of the caster, in which
     * case the caster's centre is used. The point is where a ray started outside the box,
     * getSize() + 2 before the centre, first enters it.
     */
    private static HitInfo spellBlow(
        LivingEntity target,
        DamageSource source,
        LivingEntity caster,
        @Nullable Vec3 sourcePos,
        float amount
    ) {
        var box = target.getBoundingBox();
        var center = box.getCenter();
        var from = sourcePos != null && sourcePos.distanceToSqr(caster.position()) > 0.01
            ? sourcePos
            : caster.getBoundingBox().getCenter();
        var dir = center.subtract(from);

        if (dir.lengthSqr() < 1.0E-6) {
            dir = new Vec3(0.0, 1.0, 0.0);
        }
        dir = dir.normalize();
        var point = box
            .clip(
                center.subtract(dir.scale(box.getSize() + 2.0)),
                center
            )
            .orElse(center);

        return new HitInfo(point, dir, null, HitKind.OTHER, PartHint.NONE, amount, 0.0F, 0.0F);
    }

    /**
     * Epic Fight hits are always in reach. Players get reach + 1.5. Mobs get the larger of that
     * and the width rule used for mob blows.
     */
    public static boolean inReach(LivingEntity attacker, LivingEntity target, DamageSource source) {

        if (EpicFightHit.is(source)) {
            return true;
        }
        var eye = attacker.getEyePosition();
        var distance = Math.sqrt(target.getBoundingBox().distanceToSqr(eye));
        var reach = attacker instanceof Player
            ? reach(attacker, null) + 1.5
            : Math.max(
                reach(attacker, null) + 1.5,
                attacker.getBbWidth() * MOB_REACH_WIDTHS + MOB_REACH_SLACK
            );

        return distance <= reach;
    }

    /**
     * Player reach comes from the platform. Mobs get at least 3.5, or width * 2 + 1 when larger,
     * so a 2-wide mob has 5. A positive Better Combat range can only extend the reach.
     */
    private static double reach(LivingEntity attacker, @Nullable BetterCombatAttacks.Current bc) {

        if (attacker instanceof Player player) {
            var reach = Reach.entity(player);

            return bc != null && bc.attack().range() > 0.0 ? Math.max(reach, bc.attack().range()) : reach;
        }
        var reach = Math.max(3.5, attacker.getBbWidth() * 2.0 + 1.0);

        return bc != null && bc.attack().range() > 0.0 ? Math.max(reach, bc.attack().range()) : reach;
    }

    /**
     * Keeps the hit unchanged when VanillaArc finds no Better Combat cut. Otherwise it applies the
     * cut and its weapon type and runs the result along the blade.
     */
    private static HitInfo betterCombatSwing(
        HitInfo hit,
        LivingEntity target,
        DamageSource source,
        LivingEntity attacker,
        final BetterCombatAttacks.Current bc
    ) {
        var cut = VanillaArc.betterCombatCut(source, attacker, target, bc, hit.damage());

        if (cut == null) {
            return hit;
        }
        var aimed = new HitInfo(
            hit.point(),
            hit.direction(),
            hit.rayOrigin(),
            hit.kind(),
            hit.hint(),
            hit.damage(),
            hit.knockback(),
            hit.projectileSpeed(),
            cut.weaponType(hit.weapon()),
            hit.burning(),
            cut,
            hit.calibre(),
            hit.woundSize()
        );

        return SwingDirection.alongBlade(aimed, target, attacker, cut);
    }

    private static HitInfo vanillaSwing(
        HitInfo hit,
        LivingEntity target,
        DamageSource source,
        LivingEntity attacker
    ) {

        // Cuts are computed only on the server here, which is why resolveOwn adds one for
        // client-side melee.
        if (target.level().isClientSide()) {
            return hit;
        }
        var cut = VanillaArc.cut(source, attacker, target, hit.point(), hit.weapon(), hit.damage());

        if (cut == null) {
            return hit;
        }

        return new HitInfo(
            hit.point(),
            hit.direction(),
            hit.rayOrigin(),
            hit.kind(),
            hit.hint(),
            hit.damage(),
            hit.knockback(),
            hit.projectileSpeed(),
            cut.weaponType(hit.weapon()),
            hit.burning(),
            cut,
            hit.calibre(),
            hit.woundSize()
        );
    }

    /**
     * Adds the knockback attribute, when the entity has it, to the knockback enchantment. A null
     * or non-living cause gives 0.
     */
    public static float knockbackOf(Entity cause) {

        if (cause instanceof LivingEntity attacker) {
            var kb = attacker.getAttributes().hasAttribute(Attributes.ATTACK_KNOCKBACK)
                ? (float) attacker.getAttributeValue(Attributes.ATTACK_KNOCKBACK)
                : 0.0F;

            return kb + Enchants.knockback(attacker);
        }

        return 0.0F;
    }

    static double partLookBack(final double perTick, final double fromShooter) {
        // The look-back is 2 plus the speed per tick, capped at 34. It is no farther than the
        // shooter's eye is from the anchor, and at least 0.5. With 3 per tick and a shooter 1.2
        // away, 5 becomes 1.2. A NaN shooter distance is ignored.
        var back = 2.0 + (Double.isFinite(perTick) ? Math.min(perTick, 32.0) : 0.0);

        if (Double.isFinite(fromShooter)) {
            back = Math.min(back, fromShooter);
        }

        return Math.max(0.5, back);
    }

    private static double partsDistance(LivingEntity target, Vec3 eye) {
        var boxes = HitShapes.boxes(target);
        var near = boxes == null || boxes.isEmpty() ? null : HitShapes.closestPoint(boxes, eye);

        // Returns infinity when the target has no shapes, so the Math.min in resolvePlain falls
        // back to the bounding-box distance.
        return near == null ? Double.POSITIVE_INFINITY : near.distanceTo(eye);
    }

    private static Vec3 partOr(
        LivingEntity target,
        Vec3 origin,
        Vec3 dir,
        double reach,
        Vec3 fallback
    ) {
        // The HitShapes trace takes priority. The fallback is used only when it returns no hit
        // within reach.
        var h = HitShapes.trace(target, origin, dir, reach, false);

        return h != null ? h.point() : fallback;
    }

    static Vec3 clipOrClosest(final AABB box, final Vec3 origin, final Vec3 dir, final Vec3 near) {
        // Clips a 64-block ray. An origin inside the box is returned as is. Otherwise the near
        // point is clamped onto the box, so the result always touches the box.
        var hit = box.clip(origin, origin.add(dir.scale(64.0)));

        if (hit.isPresent()) {
            return hit.get();
        }

        if (box.contains(origin)) {
            return origin;
        }

        return new Vec3(
            Mth.clamp(near.x, box.minX, box.maxX),
            Mth.clamp(near.y, box.minY, box.maxY),
            Mth.clamp(near.z, box.minZ, box.maxZ)
        );
    }
}
