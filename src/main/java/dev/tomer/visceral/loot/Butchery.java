/*
 * Turns a mob's death loot into a carcass stored on its shared body record, then lets players
 * carve that carcass with tools to get the items back. At death, lootStart and lootEnd mark which
 * captured drops came from the loot roll, onHurt tallies shots and blasts, and onDrops moves those
 * drops into a Carcass and rolls extras shrunk by that damage. onCut resolves the held tool, cuts
 * the carcass, spoils or cooks the meat, drops the output, plays effects and sends the new carved
 * state to players. A blast or spill empties a carcass onto the ground, and spills made inside
 * later wait in LATER until the end of the server tick.
 */
package dev.tomer.visceral.loot;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.Humans;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.Chemistry;
import dev.tomer.visceral.chem.FlashFreeze;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.combat.material.CreatureMaterial;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.mixin.LivingEntityAccessor;
import dev.tomer.visceral.net.CarcassPacket;
import dev.tomer.visceral.platform.Enchants;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.Particles;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.Tags;
import dev.tomer.visceral.platform.event.EventPriority;
import dev.tomer.visceral.platform.event.SubscribeEvent;
import dev.tomer.visceral.platform.event.TickEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingDropsEvent;
import dev.tomer.visceral.platform.event.entity.living.LivingHurtEvent;
import dev.tomer.visceral.platform.event.level.ExplosionEvent;
import dev.tomer.visceral.remains.RotSchedule;
import dev.tomer.visceral.sound.ServerSounds;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.CarveEntry;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.AbstractSkullBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/** Keeps the loot of a dying mob inside its body as a carcass that players carve apart
 *  with tools. */
public final class Butchery {

    /** How far from a blast bodies spill what they hold. */
    static final double BLAST_REACH = 5.0;
    /** How many blocks below a body a hopper is looked for. */
    static final int HOPPER_DEPTH = 3;

    static final double CUT_SLACK = 2.0;

    public static final int CLEAN = 1;

    /** A hint goes at most this often per player, in ticks. */
    static final long HINT_EVERY = 60L;

    /**
     * Colour of the blood dust particles that effects sends for bodies that bleed.
     */
    private static final Vector3f BLOOD = new Vector3f(0.45f, 0.03f, 0.03f);
    /** Items under this tag count as knives. */
    private static final TagKey<net.minecraft.world.item.Item> KNIVES =
            ItemTags.create(Ids.of("forge", "tools/knives"));

    /**
     * Per dying mob, how many drops were already captured when lootStart ran; lootEnd removes the
     * entry and uses it as the index where the rolled loot begins.
     */
    private static final Map<LivingEntity, Integer> STARTS =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Per dead mob, the exact drop entities its loot roll added, written by lootEnd and removed by
     * onDrops before anything else is checked.
     */
    private static final Map<LivingEntity, Set<ItemEntity>> ROLLED =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /** Per living mob: how many projectile hits it took, and whether a blast hit it. */
    private static final Map<LivingEntity, int[]> MARRED =
            Collections.synchronizedMap(EntityKeys.weakMap());
    /**
     * Game tick of the last hint shown to each player, keyed by UUID. Unlike the maps above this
     * one is not synchronized, and clear empties it.
     */
    private static final Map<UUID, Long> HINTED = new HashMap<>();
    /** Spills parked while deferring, run at the end of the server tick. */
    private static final List<Runnable> LATER = Collections.synchronizedList(new ArrayList<>());

    /** Set while {@link #later} runs, so spills inside it are parked. */
    private static boolean deferring;

    /** A rot value fixed by a test, in place of the body's age. */
    @Nullable private static Double testRot;

    private Butchery() {}

    /**
     * The switch that onHurt, onDrops, mayCraft and keepsLying test first; when it answers false,
     * no carcass is made and the loot drops as usual.
     */
    public static boolean on() {
        return false;
    }

    /** How long a body holding a carcass keeps lying, in server ticks. */
    static long lyingTicks() {
        // Configured seconds times 20 ticks per second, so a setting of 300 gives 6000 ticks.
        return VisceralConfig.setting(VisceralConfig.COMMON.butcherySeconds) * 20L;
    }

    /** Butchery tools cannot be crafted while butchery is off. */
    public static boolean mayCraft(ItemStack result) {
        // An empty result, or any result while butchery is on, is always allowed; only the knife
        // and cleaver are refused when it is off.
        if (result.isEmpty() || on()) return true;
        Item item = result.getItem();
        return item != VisceralItems.BUTCHER_KNIFE.get()
                && item != VisceralItems.CLEAVER.get();
    }

    /**
     * Notes how many drops were already captured before a death's loot is rolled, so
     * {@link #lootEnd} can tell the rolled loot apart from the rest.
     */
    public static void lootStart(LivingEntity dying) {
        // Records when either butchery or MobLoot is on, but only on the server and only for
        // deaths that leave a shared body.
        if (dying.level().isClientSide() || !(on() || MobLoot.on()) || !SharedBodies.leavesBody(dying)) return;
        Collection<ItemEntity> captured = dying.captureDrops();
        // captureDrops returns null when drops are not being captured, and in that case nothing is
        // stored, so lootEnd later finds no start.
        if (captured != null) STARTS.put(dying, captured.size());
    }

    /** Collects the drops the loot roll added since {@link #lootStart}. */
    public static void lootEnd(LivingEntity dying) {
        Integer start = STARTS.remove(dying);
        // A missing start means lootStart skipped this death, so the capture list is not even
        // read.
        Collection<ItemEntity> captured = start == null ? null : dying.captureDrops();
        if (captured == null) return;
        // An identity set, so hold later matches these exact entities and never an equal-looking
        // stack from another source.
        Set<ItemEntity> rolled = Collections.newSetFromMap(new IdentityHashMap<>());
        int i = 0;
        // Relies on the capture collection keeping insertion order. With a start of 2 and five
        // captured drops, the drops at indices 2, 3 and 4 count as rolled.
        for (ItemEntity drop : captured) if (i++ >= start) rolled.add(drop);
        if (!rolled.isEmpty()) ROLLED.put(dying, rolled);
    }

    /** The drops a death's loot roll added. */
    @Nullable
    static Set<ItemEntity> rolledOf(LivingEntity dying) {
        return ROLLED.get(dying);
    }

    /** Remembers the shots and blasts a mob takes while alive, so its extras can be marred. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        LivingEntity hurt = event.getEntity();
        // Runs at lowest priority and skips cancelled events, so only hits that actually land are
        // tallied.
        if (event.isCanceled() || hurt.level().isClientSide() || !(hurt instanceof Mob)
                || !on()) return;
        DamageSource source = event.getSource();
        boolean blast = source.is(DamageTypeTags.IS_EXPLOSION);
        boolean shot = source.is(DamageTypeTags.IS_PROJECTILE)
                || source.getDirectEntity() instanceof Projectile;
        if (blast || shot) {
            // Index 0 counts projectile hits and index 1 is a 0/1 blast flag; two arrows and one
            // explosion leave {2, 1}.
            int[] m = MARRED.computeIfAbsent(hurt, e -> new int[2]);
            m[0] += shot ? 1 : 0;
            m[1] |= blast ? 1 : 0;
        }
    }

    /**
     * Moves a dead mob's rolled loot into its body as a carcass, then adds what only a
     * butcher gets out of it. Errors are logged and never break the death.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Both entries are removed before the checks below, so they never outlive the death even
        // when no carcass is made.
        Set<ItemEntity> rolled = ROLLED.remove(dead);
        int[] marred = MARRED.remove(dead);
        if (rolled == null || !(dead.level() instanceof ServerLevel level) || !on()) return;
        LogOnce.guard("keeping a body's loot in it", () -> {
            if (!hold(level, dead, event.getSource(), event.getDrops(), rolled)) return;
            SharedBodies.Body b = SharedBodies.body(level, dead.getId());
            // Extras are only rolled once hold has actually placed a carcass on the record.
            if (b == null || b.record == null || b.record.carcass == null) return;
            LogOnce.guard("what a butcher gets out of a body", () -> addExtras(level, dead,
                    event.getSource(), event.isRecentlyHit(), b.record.carcass,
                    marred == null ? 0 : marred[0], marred != null && marred[1] != 0));
        });
    }

    /** Claims the rolled loot of a body that died this tick, taking it out of the drops. */
    static boolean hold(ServerLevel level, LivingEntity dead, @Nullable DamageSource source,
                        Collection<ItemEntity> drops, Set<ItemEntity> rolled) {
        SharedBodies.Body b = SharedBodies.body(level, dead.getId());
        // Refuses a body that already holds a carcass, has no owner, or did not die in this very
        // game tick, because drops from a later tick would not be this death's roll.
        if (b == null || b.record == null || b.record.carcass != null
                || b.record.diedAt != level.getGameTime() || b.owner() == null
                || !keepsLoot(dead, source)) return false;
        List<ItemEntity> taken = new ArrayList<>();
        List<ItemStack> loot = new ArrayList<>();
        for (ItemEntity drop : drops) {
            // Only drops that are both still in the event and in the rolled set are taken, and
            // empty stacks are skipped.
            if (rolled.contains(drop) && !drop.getItem().isEmpty()) {
                taken.add(drop);
                loot.add(drop.getItem().copy());
            }
        }
        // When nothing usable was rolled, or the carcass ends up empty, false is returned before
        // drops is touched, so the normal drops stay.
        if (loot.isEmpty()) return false;
        Carcass c = of(dead, loot);
        if (c.isEmpty()) return false;
        // The carcass is stored before the taken drops are removed, so the items are either on the
        // ground or in the body, never in both or neither.
        b.record.carcass = c;
        drops.removeAll(taken);
        return true;
    }

    /** A carcass sized to the body and filled with its loot. */
    static Carcass of(LivingEntity dead, List<ItemStack> loot) {
        CreatureMaterial m = Materials.of(dead);
        // A material whose gore is "bone" makes a bony carcass, and a bony one never bleeds even
        // when its material does.
        boolean bony = "bone".equals(m.gore);
        Carcass c = new Carcass(CarcassMath.cutsFor(dead.getBbWidth(), dead.getBbHeight()),
                m.bleeds && !bony, bony);
        c.fill(loot);
        // Bones are worked out after fill, from the cut count and the bleed flag.
        c.bones = CarcassMath.bonesLeft(c.cuts, c.bleeds, false);
        // Marks the carcass as started; addExtras calls this again after adding extras.
        c.started();
        return c;
    }

    /**
     * Rolls the mob's loot table once more for extras the carcass holds, with the killer's
     * luck when a player hit it. Each extra is shrunk by the shots and blasts the body took.
     */
    static void addExtras(ServerLevel level, LivingEntity dead, @Nullable DamageSource source,
                          boolean byPlayer, Carcass c, int shots, boolean blasted) {
        // With no damage source the loot parameters cannot be built, so no extras are added.
        if (source == null) return;
        LootTable table = level.getServer().reloadableRegistries().getLootTable(dead.getLootTable());
        LootParams.Builder params = new LootParams.Builder(level)
                .withParameter(LootContextParams.THIS_ENTITY, dead)
                .withParameter(LootContextParams.ORIGIN, dead.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, source)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, source.getEntity())
                .withOptionalParameter(LootContextParams.DIRECT_ATTACKING_ENTITY, source.getDirectEntity());
        Player last = ((LivingEntityAccessor) dead).visceral$lastHurtByPlayer();
        // The killer's luck and player parameter apply only when the death counts as a recent
        // player hit and a last-hurting player is known; otherwise the roll has no luck.
        if (byPlayer && last != null) {
            params = params.withParameter(LootContextParams.LAST_DAMAGE_PLAYER, last)
                    .withLuck(last.getLuck());
        }
        List<ItemStack> more = table.getRandomItems(params.create(LootContextParamSets.ENTITY));
        List<ItemStack> kept = new ArrayList<>();
        for (ItemStack s : more) {
            // Each extra stack is cut down by the shots taken and by the blast flag, and a stack
            // that drops to zero is left out rather than added empty.
            int n = CarcassMath.unmarred(s.getCount(), shots, blasted);
            if (n > 0) kept.add(s.copyWithCount(n));
        }
        c.fillExtras(kept);
        c.started();
    }

    /** Whether this death keeps its loot in the body instead of dropping it. */
    public static boolean keepsLoot(LivingEntity dead, @Nullable DamageSource source) {
        // Players, slimes, humans, bosses and anything that is not a Mob or leaves no body drop
        // their loot as usual.
        if (!(dead instanceof Mob) || dead instanceof Player || dead instanceof Slime
                || Humans.isHuman(dead) || dead.getType().is(Tags.EntityTypes.BOSSES)
                || !SharedBodies.leavesBody(dead)) {
            return false;
        }
        // Fire, lava, fire damage and explosions stop the loot from being kept, and so do bodies
        // that died full of acid or were shattered by a flash freeze.
        if (dead.isOnFire() || dead.isInLava() || (source != null
                && (source.is(DamageTypeTags.IS_FIRE) || source.is(DamageTypeTags.IS_EXPLOSION)))) {
            return false;
        }
        if (Chemistry.diedFullOf(dead) == Liquid.ACID) return false;
        if (FlashFreeze.broke(dead)) return false;
        // Checked last, because it is the only test that reads the blocks around the body.
        return !overHopper(dead);
    }

    /** Whether a hopper sits around or below the body, so its drops are left to it. */
    static boolean overHopper(LivingEntity dead) {
        BlockPos at = dead.blockPosition();
        // Searches a 3 by 4 by 3 box: one block out on each side and from the body's level down
        // HOPPER_DEPTH blocks, which is 36 positions.
        for (BlockPos p : BlockPos.betweenClosed(at.offset(-1, -HOPPER_DEPTH, -1),
                at.offset(1, 0, 1))) {
            // Unloaded positions are skipped so this check never reaches into unloaded chunks.
            if (!dead.level().isLoaded(p)) continue;
            if (dead.level().getBlockEntity(p) instanceof Hopper) return true;
        }
        return false;
    }

    // ── WHAT IT IS ───────────────────────────────────────────────────────────────────

    /** The part of the body a drop comes from. */
    public static CarcassMath.Kind kindOf(ItemStack s) {
        // Skull blocks and spider eyes are heads. Tag tests run before name tests, so bone meal is
        // caught here as BONE before any path check.
        if ((s.getItem() instanceof BlockItem bi && bi.getBlock() instanceof AbstractSkullBlock)
                || s.is(Items.SPIDER_EYE)) {
            return CarcassMath.Kind.HEAD;
        }
        if (s.is(ItemTags.WOOL)) return CarcassMath.Kind.WOOL;
        if (s.is(Tags.Items.FEATHERS)) return CarcassMath.Kind.FEATHER;
        if (s.is(Tags.Items.BONES) || s.is(Items.BONE_MEAL)) return CarcassMath.Kind.BONE;
        if (s.is(Tags.Items.LEATHER) || s.is(Items.RABBIT_HIDE) || s.is(Items.TURTLE_SCUTE)) {
            return CarcassMath.Kind.HIDE;
        }
        FoodProperties food = s.get(DataComponents.FOOD);
        // Meat needs both a food component and the meat tag, while rotten flesh and fish count as
        // meat without that.
        if ((food != null && s.is(ItemTags.MEAT)) || s.is(Items.ROTTEN_FLESH) || s.is(ItemTags.FISHES)) {
            return CarcassMath.Kind.MEAT;
        }
        // Items without a matching tag are read by name; anything unknown counts as guts.
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(s.getItem());
        // A missing id gives an empty path, which matches nothing below and so falls through to
        // GUTS.
        String path = id == null ? "" : id.getPath().toLowerCase(Locale.ROOT);
        // The order decides ties: a path containing both "skull" and "leather" is HEAD because
        // head words are checked first, and "bear_pelt" reaches the hide check as HIDE.
        if (path.contains("skull") || path.endsWith("_head") || path.contains("eye")
                || path.contains("horn") || path.contains("antler")) {
            return CarcassMath.Kind.HEAD;
        }
        if (path.contains("feather")) return CarcassMath.Kind.FEATHER;
        if (path.contains("bone")) return CarcassMath.Kind.BONE;
        if (path.contains("hide") || path.contains("leather") || path.contains("pelt")
                || path.contains("fur") || path.contains("skin") || path.contains("scale")) {
            return CarcassMath.Kind.HIDE;
        }
        if (path.contains("meat") || path.contains("flesh") || path.contains("raw_")
                || path.contains("steak") || path.contains("fillet")) {
            return CarcassMath.Kind.MEAT;
        }
        return CarcassMath.Kind.GUTS;
    }

    /** The butchering tool the held item counts as. Blades and axes named like knives or
     *  cleavers count as those. */
    public static CarcassMath.Tool toolOf(ItemStack s) {
        // The order matters: an empty hand is HAND, shears win over everything else, then the mod
        // knife or the knives tag, then the mod cleaver.
        if (s.isEmpty()) return CarcassMath.Tool.HAND;
        Item item = s.getItem();
        if (item instanceof ShearsItem || s.is(Tags.Items.SHEARS)) return CarcassMath.Tool.SHEARS;
        if (item == VisceralItems.BUTCHER_KNIFE.get() || s.is(KNIVES)) return CarcassMath.Tool.KNIFE;
        if (item == VisceralItems.CLEAVER.get()) return CarcassMath.Tool.CLEAVER;

        WeaponType w = WeaponType.of(s);
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        String[] words = id == null ? new String[0]
                : id.getPath().toLowerCase(Locale.ROOT).split("[_/.]");
        // Names are read only for blades and chopping weapons, so a blade named "flint_dagger" is
        // a KNIFE and an axe named "stone_machete" is a CLEAVER.
        if (w == WeaponType.BLADE || w == WeaponType.CHOP) {
            for (String word : words) {
                if (word.equals("knife") || word.equals("dagger") || word.equals("skinning")) {
                    return CarcassMath.Tool.KNIFE;
                }
                if (word.equals("cleaver") || word.equals("machete")) return CarcassMath.Tool.CLEAVER;
            }
        }
        // Otherwise a chopping weapon is an AXE, a blade a BLADE, and anything else NONE, which
        // onCut refuses.
        return w == WeaponType.CHOP ? CarcassMath.Tool.AXE
                : w == WeaponType.BLADE ? CarcassMath.Tool.BLADE : CarcassMath.Tool.NONE;
    }

    // ── WHEN ─────────────────────────────────────────────────────────────────────────

    /** How rotten the body is, from 0 to 1, by its age not counting the time it hung. */
    public static double rotOf(ServerLevel level, BodyRecord r) {
        Double forced = testRot;
        // A value fixed by testRot overrides the body's age entirely.
        if (forced != null) return forced;
        // The time the body hung is taken out of its age, and the result never goes below zero;
        // ticks are divided by 20 to pass seconds.
        long age = Math.max(0, r.age(level.getGameTime()) - r.hung);
        double d = RotSchedule.decay(age / 20.0, RotSchedule.serverTiming(), Double.NaN);
        // Clamped to the range 0 to 1 so later spoil and rot sums stay bounded.
        return Math.max(0.0, Math.min(1.0, d));
    }

    /** Fixes the rot value for tests; null goes back to the body's age. */
    public static void testRot(@Nullable Double rot) {
        testRot = rot;
    }

    // ── THE CUT ────────────────────────────────────────────────────────────────────

    /**
     * A player cuts into a carcass: works out the tool, cuts the carcass and drops what
     * comes off. A refused cut sends the player a hint instead.
     */
    public static void onCut(ServerLevel level, SharedBodies.Body b, ServerPlayer by,
                             CarveEntry e, byte code) {
        BodyRecord r = b.record;
        if (r == null || r.carcass == null) return;
        ItemStack hand = by.getMainHandItem();
        CarcassMath.Tool tool = toolOf(hand);
        // A held item that is no tool still cuts as a BLADE when the carve hit reports a cut.
        if (tool == CarcassMath.Tool.NONE && e.hit().cut() != null) tool = CarcassMath.Tool.BLADE;
        if (tool == CarcassMath.Tool.NONE) {
            hint(level, by, "visceral.butchery.hint.blunt");
            return;
        }

        int looting = Enchants.level(hand, Enchants.LOOTING);
        // Sharpness sets how much work a blow does, and efficiency adds to it only for tools that
        // chop.
        int sharp = Enchants.level(hand, Enchantments.SHARPNESS)
                + (tool.chops() ? Enchants.level(hand, Enchants.EFFICIENCY) : 0);
        boolean fire = Enchants.level(hand, Enchantments.FIRE_ASPECT) > 0;
        double rot = rotOf(level, r);

        double[] salvage = new double[3];
        for (int layer = 0; layer < 3; layer++) {
            // Each of the three layers gets its own salvage share from the tool, looting, and
            // whether the body hangs on ropes.
            salvage[layer] = CarcassMath.salvage(tool, layer, looting, r.ropes > 0);
        }
        // Rot lowers what the second layer yields.
        salvage[1] *= 1.0 - CarcassMath.spoiled(rot);

        Carcass c = r.carcass;
        Carcass.Result res = c.cut(new Carcass.Blow(CarcassMath.part(code),
                CarcassMath.severed(code), tool, CarcassMath.work(tool, sharp), salvage, 1),
                level.random);
        // A refused cut changes nothing, costs no durability and only shows a hint: the hands key
        // for bare hands and the shears key for any other tool.
        if (res.refused) {
            hint(level, by, tool == CarcassMath.Tool.HAND
                    ? "visceral.butchery.hint.hands" : "visceral.butchery.hint.shears");
            return;
        }

        List<ItemStack> out = finish(level, res.out, rot, fire);
        if (res.cleaned) {
            // Clearing the carcass ends butchery of this body; the bones come from c, which is
            // still held locally.
            r.carcass = null;
            ItemStack bones = bonesOf(c, tool);
            if (!bones.isEmpty()) out.add(bones);
        }

        // Every real tool loses one point of durability per accepted cut, and a bare hand loses
        // nothing.
        if (tool != CarcassMath.Tool.HAND) Stacks.hurt(hand, 1, by, EquipmentSlot.MAINHAND);

        Vec3 at = spot(level, e.hit().point(), b.at());
        release(level, at, e.hit().direction(), out, true);
        // Sizzle effects play only when the tool has fire aspect and the output still holds
        // non-rotten meat.
        effects(level, at, res, tool, c.bleeds, c.bony, fire && cooked(out));
        carvedNow(level, b, c, res.cleaned, by);
        // A cleaned body shows stage 4, which status maps to its clean message.
        status(by, r, res.cleaned ? 4 : c.stage());
    }

    /**
     * Turns part of each meat stack into rotten flesh by how rotten the body is, and cooks
     * the rest when the tool has fire aspect.
     */
    static List<ItemStack> finish(ServerLevel level, List<ItemStack> raw, double rot,
                                  boolean fire) {
        List<ItemStack> out = new ArrayList<>();
        for (ItemStack s : raw) {
            if (s.isEmpty()) continue;
            // Rotten flesh is itself MEAT by kindOf, so it is excluded here to keep it from
            // rotting or cooking again.
            if (kindOf(s) == CarcassMath.Kind.MEAT && !s.is(Items.ROTTEN_FLESH)) {
                // With 5 beef and a count of 2 from rotten, the output gets 2 rotten flesh and the
                // remaining 3 beef, which are then cooked if fire is set.
                int spoiled = CarcassMath.rotten(s.getCount(), rot);
                if (spoiled > 0) {
                    out.add(new ItemStack(Items.ROTTEN_FLESH, spoiled));
                    s = s.copyWithCount(s.getCount() - spoiled);
                }
                if (fire && !s.isEmpty()) s = cook(level, s);
            }
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /** Smelts a stack through its furnace recipe; it stays raw when no recipe yields anything. */
    static ItemStack cook(ServerLevel level, ItemStack s) {
        // The recipe is looked up with a single item, and its yield is then scaled by the whole
        // stack.
        SingleRecipeInput in = new SingleRecipeInput(s.copyWithCount(1));
        return level.getRecipeManager().getRecipeFor(RecipeType.SMELTING, in, level)
                .map(recipe -> recipe.value().getResultItem(level.registryAccess()))
                .filter(made -> !made.isEmpty())
                .map(made -> made.copyWithCount(Math.min(made.getMaxStackSize(),
                        s.getCount() * made.getCount())))
                .orElse(s);
    }

    /**
     * Whether any non-rotten meat is in the output, which after finish means meat that either got
     * cooked or had no smelting recipe.
     */
    private static boolean cooked(List<ItemStack> out) {
        for (ItemStack s : out) {
            if (kindOf(s) == CarcassMath.Kind.MEAT && !s.is(Items.ROTTEN_FLESH)) return true;
        }
        return false;
    }

    /** The bones left in a cleaned carcass, or bone meal when the count is negative; a
     *  cleaver gets one more. */
    static ItemStack bonesOf(Carcass c, CarcassMath.Tool tool) {
        int n = c.bones;
        boolean cleaver = tool == CarcassMath.Tool.CLEAVER;
        // With 3 bones a cleaver gives 4 bones; with -2 it gives 3 bone meal instead of 2; with 0
        // nothing drops, even for a cleaver.
        if (n > 0) return new ItemStack(Items.BONE, n + (cleaver ? 1 : 0));
        if (n < 0) return new ItemStack(Items.BONE_MEAL, -n + (cleaver ? 1 : 0));
        return ItemStack.EMPTY;
    }

    /** Where cut parts drop: the hit point when it is finite and near the body, else just
     *  above the body; a spot inside a block is moved up above the body. */
    static Vec3 spot(ServerLevel level, @Nullable Vec3 hit, Vec3 body) {
        // Summing the coordinates makes one finiteness test catch a NaN or infinite value in any
        // axis, and a squared distance of 4 keeps the hit within 2 blocks of the body.
        Vec3 at = hit != null && Double.isFinite(hit.x + hit.y + hit.z)
                && hit.distanceToSqr(body) <= 4.0 ? hit : body.add(0, 0.3, 0);
        BlockPos p = BlockPos.containing(at);
        // An unloaded position is not checked, and a spot whose block has a collision shape is
        // moved above the body so the items do not spawn inside it.
        if (level.isLoaded(p) && !level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
            at = body.add(0, 0.4, 0);
        }
        return at;
    }

    // ── THE RECORD ────────────────────────────────────────────────────────────────────

    /** Records which parts have been carved and tells every player the body was sent to,
     *  and the cutter. The fourth byte marks a cleaned body. */
    static void carvedNow(ServerLevel level, SharedBodies.Body b, Carcass c, boolean clean,
                          @Nullable ServerPlayer by) {
        BodyRecord r = b.record;
        if (r == null) return;
        int[] parts = c.carved();
        byte[] carved = new byte[4];
        // A cleaned body marks every part carved with 0xFF; otherwise each of the three parts
        // keeps its own carved bits from the carcass.
        for (int p = 0; p < 3; p++) carved[p] = (byte) (clean ? 0xFF : parts[p]);
        carved[3] = (byte) (clean ? 1 : 0);
        // An unchanged state sends nothing, so repeated cuts that change no part cause no packets.
        if (r.carved != null && Arrays.equals(r.carved, carved)) return;
        r.carved = carved;
        // The packet gets its own copy, so later changes to the record cannot alter what was sent.
        CarcassPacket out = new CarcassPacket(b.id, carved.clone());
        // The cutter is told even when the body was never sent to them.
        boolean toldThem = by == null;
        for (ServerPlayer p : level.players()) {
            if (b.sentTo(p) || p == by) {
                SharedBodies.tell(p, out);
                toldThem |= p == by;
            }
        }
        // Covers a cutter the body was never sent to, so they still see their own cut.
        if (!toldThem) SharedBodies.tell(by, out);
    }

    /** Sends the carved state along when a body is sent to a player. */
    public static void recordSent(ServerPlayer p, SharedBodies.Body b) {
        if (b.record != null && b.record.carved != null) {
            // Sends a copy, so a player who first sees a body mid-carve gets the parts already
            // cut.
            SharedBodies.tell(p, new CarcassPacket(b.id, b.record.carved.clone()));
        }
    }

    /** Shows on the action bar how far the body has been carved. */
    static void status(ServerPlayer by, BodyRecord r, int stage) {
        // Stages 0 to 2 name the next layer to cut; 3, the 4 that onCut passes for a cleaned body,
        // or any other value shows the clean message.
        String key = switch (stage) {
            case 0 -> "visceral.butchery.stage.skin";
            case 1 -> "visceral.butchery.stage.flesh";
            case 2 -> "visceral.butchery.stage.bones";
            default -> "visceral.butchery.stage.clean";
        };
        by.displayClientMessage(Component.translatable(key, nameOf(r)), true);
    }

    /** The name of the body's entity type, or its id when the type is unknown. */
    static Component nameOf(BodyRecord r) {
        // A type string that names no registered entity type is shown as the raw string itself.
        return EntityType.byString(r.type).map(EntityType::getDescription)
                .orElse(Component.literal(r.type));
    }

    /** Shows a hint, at most once every {@link #HINT_EVERY} ticks per player. */
    static void hint(ServerLevel level, ServerPlayer by, String key) {
        long now = level.getGameTime();
        Long last = HINTED.get(by.getUUID());
        // With the last hint at tick 100, a refusal at tick 130 is silent and one at tick 170
        // shows. If the clock reads earlier than the stored tick, the hint shows and the stored
        // tick resets.
        if (last != null && now - last < HINT_EVERY && now >= last) return;
        HINTED.put(by.getUUID(), now);
        by.displayClientMessage(Component.translatable(key), true);
    }

    // ── THE GROUND ────────────────────────────────────────────────────────────────────

    /** Drops whatever a carcass still holds and empties it. Inside {@link #later} the drop
     *  is parked until the end of the server tick. */
    public static void spill(ServerLevel level, @Nullable BodyRecord r, Vec3 at) {
        if (r == null || r.carcass == null) return;
        Carcass c = r.carcass;
        // The carcass is taken off the record before dropping, so a second spill on the same
        // record finds nothing.
        r.carcass = null;
        List<ItemStack> rest = c.rest();
        if (rest.isEmpty()) return;
        // Items appear 0.3 above the given position.
        Vec3 spot = new Vec3(at.x, at.y + 0.3, at.z);
        if (deferring) {
            // The parked drop keeps the level, spot and item list, and onServerTick runs it at the
            // end of this tick.
            LATER.add(() -> release(level, spot, null, rest, false));
            return;
        }
        LogOnce.guard("dropping what a body held", () -> release(level,
                spot, null, rest, false));
    }

    /** Runs {@code r} with any spill inside it parked until the end of the server tick. The
     *  previous flag is restored afterwards, so calls may nest. */
    public static void later(Runnable r) {
        // Saving and restoring the old value keeps an outer later call deferring after an inner
        // one returns, and the finally block resets the flag even if the task throws.
        boolean was = deferring;
        deferring = true;
        try {
            r.run();
        } finally {
            deferring = was;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the end phase runs parked drops, and an empty list returns without locking.
        if (event.phase != TickEvent.Phase.END || LATER.isEmpty()) return;
        List<Runnable> due;
        // The list is copied and cleared under its own lock, so a drop parked while these run
        // waits for the next tick instead of changing this loop.
        synchronized (LATER) {
            due = new ArrayList<>(LATER);
            LATER.clear();
        }
        // Each parked drop runs in its own guard call, separate from the others.
        for (Runnable r : due) LogOnce.guard("dropping what a body held", r);
    }

    // ── LYING ─────────────────────────────────────────────────────────────────────────

    /** Whether a body that holds a carcass keeps lying, within the configured butchery time
     *  not counting the time it hung. */
    public static boolean keepsLying(BodyRecord r, long now, long life) {
        // Elapsed ticks since death, minus the time hung, plus life, must stay under lyingTicks.
        // With death at 1000, 200 ticks hung, now at 5000, life 0 and a limit of 6000, 3800
        // passes.
        return on() && r.carcass != null
                && now - r.diedAt - r.hung + life < lyingTicks();
    }

    /** Whether the spot is in lava or fire. */
    public static boolean burning(ServerLevel level, Vec3 at) {
        BlockPos p = BlockPos.containing(at);
        // An unloaded position counts as not burning.
        if (!level.isLoaded(p)) return false;
        BlockState s = level.getBlockState(p);
        return s.getFluidState().is(FluidTags.LAVA) || s.is(BlockTags.FIRE);
    }

    // ── THE BLAST ────────────────────────────────────────────────────────────────────

    /** Bodies near a blast spill whatever they hold. */
    @SubscribeEvent
    public static void onExplosion(ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Vec3 at = event.getExplosion().center();
        LogOnce.guard("a blast on bodies holding loot", () -> {
            // Every dead body within BLAST_REACH of the blast centre that still holds a carcass
            // spills it.
            for (SharedBodies.Body b : SharedBodies.deadNear(level, at, BLAST_REACH)) {
                if (b.record != null && b.record.carcass != null) spill(level, b.record, b.at());
            }
        });
    }

    // ── RELEASE ───────────────────────────────────────────────────────────────────────

    /** Spawns the items at a spot, tossed up and along the direction flattened to the
     *  ground, with item particles when {@code fx} is set. */
    static void release(ServerLevel level, Vec3 at, @Nullable Vec3 dir, List<ItemStack> items,
                        boolean fx) {
        if (items.isEmpty()) return;
        // A NaN direction must not be allowed to infect every drop's velocity.
        Vec3 way = dir == null || !Double.isFinite(dir.x + dir.y + dir.z)
                ? Vec3.ZERO : new Vec3(dir.x, 0, dir.z);
        // A direction too short to normalize, such as one pointing straight down, also gives no
        // push.
        way = way.lengthSqr() < 1.0e-6 ? Vec3.ZERO : way.normalize();
        // Load the chunk before spawning into it.
        level.getChunkAt(BlockPos.containing(at));
        for (ItemStack s : items) {
            if (s.isEmpty()) continue;
            ItemEntity item = new ItemEntity(level, at.x, at.y, at.z, s);
            // Each item moves 0.08 along the direction with Gaussian spread of 0.04 on both ground
            // axes, and is thrown upward at 0.16 to 0.26.
            item.setDeltaMovement(way.x * 0.08 + level.random.nextGaussian() * 0.04,
                    0.16 + level.random.nextDouble() * 0.10,
                    way.z * 0.08 + level.random.nextGaussian() * 0.04);
            item.setDefaultPickUpDelay();
            level.addFreshEntity(item);
            if (fx) {
                // Eight item particles per stack, at the same spot as the item.
                level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, s),
                        at.x, at.y, at.z, 8, 0.12, 0.08, 0.12, 0.09);
            }
        }
    }

    // ── THE SOUND ──────────────────────────────────────────────────────────────────────

    /** Sounds and particles for a cut, chosen by the layer cut and the tool. Blood shows
     *  only for bodies that bleed, below the outer layer. */
    static void effects(ServerLevel level, Vec3 at, Carcass.Result res,
                        CarcassMath.Tool tool, boolean bleeds, boolean bony, boolean sizzles) {
        int layer = res.layer;
        float pitch = 0.9f + level.random.nextFloat() * 0.2f;
        boolean wool = false;
        for (ItemStack s : res.out) wool |= kindOf(s) == CarcassMath.Kind.WOOL;

        if (layer == 0) {
            // Because && binds tighter than ||, this means shears, or a bare hand on a cut that
            // gave wool.
            if (tool == CarcassMath.Tool.SHEARS || wool && tool == CarcassMath.Tool.HAND) {
                level.playSound(null, at.x, at.y, at.z, SoundEvents.SHEEP_SHEAR,
                        SoundSource.PLAYERS, 0.8f, pitch);
            } else {
                play(level, at, tool.chops() ? "wound.chop" : "wound.slice",
                        SoundEvents.PLAYER_ATTACK_SWEEP, 0.6f, pitch);
            }
        } else if (layer == 2 || bony) {
            play(level, at, tool.chops() ? "wound.bone" : "gib.clatter",
                    SoundEvents.SKELETON_HURT, 0.7f, pitch);
        } else {
            play(level, at, tool.chops() ? "wound.chop" : "gib.splat",
                    SoundEvents.SLIME_SQUISH_SMALL, 0.7f, pitch);
        }
        if (res.severed) {
            play(level, at, bony ? "body.crack" : "wound.crunch",
                    SoundEvents.SKELETON_HURT, 0.6f, pitch * 0.9f);
        }
        // No blood shows on the outer layer, and a severing cut shows 18 particles instead of 10.
        if (bleeds && layer != 0) {
            level.sendParticles(Particles.dust(BLOOD, 1.2f),
                    at.x, at.y, at.z, res.severed ? 18 : 10, 0.18, 0.10, 0.18, 0.0);
        }
        if (sizzles) {
            play(level, at, "body.sizzle", SoundEvents.FIRE_EXTINGUISH, 0.5f, 1.2f);
            level.sendParticles(ParticleTypes.SMOKE, at.x, at.y, at.z,
                    6, 0.10, 0.05, 0.10, 0.01);
        }
        if (res.cleaned) {
            // Cleaning a carcass always ends with a rattle, on top of the cut sounds above.
            play(level, at, "body.rattle", SoundEvents.SKELETON_AMBIENT, 0.6f, 1.0f);
        }
    }

    /** Plays the named mod sound at the spot, or the fallback. */
    private static void play(ServerLevel level, Vec3 at, String name, SoundEvent fallback,
                             float volume, float pitch) {
        ServerSounds.play(level, at.x, at.y, at.z, name, fallback, SoundSource.NEUTRAL, volume, pitch);
    }

    /** Forgets all remembered state. */
    public static void clear() {
        // Empties the maps and the parked drop list; testRot and the deferring flag are left
        // unchanged.
        STARTS.clear();
        ROLLED.clear();
        MARRED.clear();
        HINTED.clear();
        LATER.clear();
    }
}
