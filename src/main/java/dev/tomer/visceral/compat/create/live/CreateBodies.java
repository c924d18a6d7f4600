/*
 * Lets Create machines cut, grind, press and punch the dead bodies tracked by SharedBodies, all on
 * the server. A periodic scan walks each level's dead bodies part by part. A part inside a running
 * crushing wheel controller gets a crush hit; otherwise a running saw or drill beside it, or in
 * its own block, strikes it. Press and deployer entry points are called per machine and search
 * their own boxes through bodiesIn. Every hit becomes a CarveEntry in strike, and the bloody
 * helpers stain machines, belts, water, pools or held items. Two weak maps keyed by body hold the
 * per-machine, per-part strike times and the grind counter that ends in ground.
 */
package dev.tomer.visceral.compat.create.live;

import com.simibubi.create.content.kinetics.belt.BeltBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlock;
import com.simibubi.create.content.kinetics.crusher.CrushingWheelControllerBlockEntity;
import com.simibubi.create.content.kinetics.deployer.DeployerBlockEntity;
import com.simibubi.create.content.kinetics.drill.DrillBlock;
import com.simibubi.create.content.kinetics.press.PressingBehaviour;
import com.simibubi.create.content.kinetics.saw.SawBlock;
import com.simibubi.create.foundation.damageTypes.CreateDamageSources;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.blood.BloodPools;
import dev.tomer.visceral.blood.BloodWater;
import dev.tomer.visceral.combat.WeaponBlood;
import dev.tomer.visceral.combat.material.Materials;
import dev.tomer.visceral.compat.create.MachineBlood;
import dev.tomer.visceral.compat.create.MachineMath;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.hit.EdgeQuality;
import dev.tomer.visceral.hit.HitInfo;
import dev.tomer.visceral.hit.HitKind;
import dev.tomer.visceral.hit.PartHint;
import dev.tomer.visceral.hit.WeaponType;
import dev.tomer.visceral.loot.Butchery;
import dev.tomer.visceral.net.ImpactPacket;
import dev.tomer.visceral.platform.Ids;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.remains.RemainsPose;
import dev.tomer.visceral.sync.BodyRecord;
import dev.tomer.visceral.sync.CarveEntry;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.animal.Squid;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.joml.Quaterniond;
import org.joml.Vector3d;

/**
 * Create machines acting on dead bodies: saws, drills, crushing wheels,
 * belts, presses and deployers. Everything runs server-side.
 */
public final class CreateBodies {
    private CreateBodies() {
    }

    /** Ticks between two blade or drill hits on the same part by the same machine. */
    static final int PART_EVERY = 10;

    static final double NEAR = 6.0;

    /** Last game time each machine struck each part of a body. */
    private static final Map<SharedBodies.Body, Map<Long, Long>> STRUCK = new WeakHashMap<>();

    /** Crusher wheels grinding a body: how many looks in a row it has been ground. */
    private static final Map<SharedBodies.Body, int[]> GRINDING = new WeakHashMap<>();

    /**
     * Any RuntimeException from the setting lookup counts as off, so callers can test this freely
     * without it throwing.
     */
    static boolean on() {
        try {
            return VisceralConfig.setting(VisceralConfig.COMMON.createMachinesOnBodies);
        } catch (RuntimeException e) {
            return false;
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase of every fourth counted server tick proceeds, so look runs at most
        // once per four ticks per level, and the six-look grind threshold spans about 24 ticks.
        if (event.phase != TickEvent.Phase.END || event.getServer().getTickCount() % 4 != 0 || !on()) {
            return;
        }
        for (ServerLevel level : event.getServer().getAllLevels()) {
            LogOnce.guard("Create's machines on bodies", () -> look(level));
        }
    }

    public static void look(ServerLevel level) {
        for (SharedBodies.Body b : SharedBodies.deadIn(level)) {
            Vec3 at = b.at();
            BlockPos root = BlockPos.containing(at);
            // Bodies whose root block is not loaded are skipped whole, with no belt, blade or
            // grind work.
            if (!level.isLoaded(root)) {
                continue;
            }
            List<RemainsPose.Bone> parts = SharedBodies.partsOf(b);
            boolean grinding = false;
            BlockPos grinder = null;
            // A body without a part list is handled as one pseudo-part at its root position,
            // passed to again and strike as index -1.
            int n = parts == null ? 1 : parts.size();
            for (int i = 0; i < n; i++) {
                RemainsPose.Bone part = parts == null ? null : parts.get(i);
                // Parts with the low flag bit set are ignored, the same test bodiesIn uses.
                if (part != null && (part.flags() & 1) != 0) {
                    continue;
                }
                Vec3 p = part == null ? at : new Vec3(part.x(), part.y(), part.z());
                // Parts more than 12 blocks from the body root (squared distance 144) are ignored.
                if (p.distanceToSqr(at) > 144.0) {
                    continue;
                }
                BlockPos here = BlockPos.containing(p);
                //the belt is checked once per body, from its first part.
                if (i == 0) {
                    bloodyBelt(level, b, p);
                }
                //crushing wheels take precedence over blades.
                BlockPos wheels = controllerAt(level, here, p);
                if (wheels == null) {
                    //the six neighbouring blocks, then the part's own block.
                    blade:
                    for (int k = 0; k < 7; k++) {
                        // k 0 to 5 follow Direction.values() order, and k 6 is the part's own
                        // block, so the part's own block is checked last.
                        BlockPos q = k == 6 ? here : here.relative(Direction.values()[k]);
                        BlockState s = level.getBlockState(q);
                        boolean saw = s.getBlock() instanceof SawBlock;
                        boolean drill = s.getBlock() instanceof DrillBlock;
                        if (!saw && !drill) {
                            continue;
                        }
                        // again comes last in this chain and records a time only when it returns
                        // true, so a stopped or out-of-reach blade never uses up the part's
                        // cooldown.
                        if (!CreateHits.running(level, q) || !touches(level, q, s, p) || !again(level, b, part == null ? -1 : i, q, PART_EVERY)) {
                            continue;
                        }
                        // Damage comes from MachineMath and the blade's rpm; the first blade that
                        // strikes ends the search, so a part takes at most one blade hit per look.
                        float damage = (float) MachineMath.bladeDamage(CreateHits.rpm(level, q));
                        var hit = saw ? CreateHits.sawHit(level, q, p, damage) : CreateHits.drillHit(level, q, p, damage);
                        strike(level, b, part, part == null ? -1 : i, hit);
                        bloody(level, b, q, damage);
                        break blade;
                    }
                    // A part that is not being ground skips the grinding bookkeeping below.
                    continue;
                }
                // grinder keeps the last controller found this look; ground spills and plays sound
                // there.
                grinding = true;
                grinder = wheels;
                //one bite per part per 5 ticks.
                if (!again(level, b, part == null ? -1 : i, wheels, 5)) {
                    continue;
                }
                strike(level, b, part, part == null ? -1 : i, crushHit(level, wheels, p));
                bloodyWheels(level, b, wheels);
            }
            // The counter rises on every look in which any part was ground and falls by one, never
            // below zero, otherwise. For example, four grinding looks and one idle look leave 3,
            // so three more grinding looks reach 6 and call ground.
            int[] g = GRINDING.computeIfAbsent(b, key -> new int[1]);
            if (grinding) {
                if (++g[0] >= 6) {
                    ground(level, b, grinder);
                }
            } else {
                g[0] = Math.max(0, g[0] - 1);
            }
        }
    }

    /**
     * Whether the part is inside the machine's block, or in front of it:
     * the block stretched 0.45 toward its facing (up if it has none) and
     * grown by 0.08.
     */
    static boolean touches(Level level, BlockPos q, BlockState s, Vec3 p) {
        // The machine's own block counts first. Otherwise, for a saw facing east at x=10, the box
        // is stretched to x=11.45 and then grown by 0.08, so a part at x from 9.92 to 11.53
        // (within the grown y and z range) touches.
        AABB box = new AABB(q);
        if (box.contains(p)) {
            return true;
        }
        // Blocks without the facing property are treated as facing up.
        Direction facing = s.hasProperty(BlockStateProperties.FACING) ? s.getValue(BlockStateProperties.FACING) : Direction.UP;
        AABB front = box.expandTowards(facing.getStepX() * 0.45, facing.getStepY() * 0.45, facing.getStepZ() * 0.45).inflate(0.08);
        return front.contains(p);
    }

    /**
     * A valid, running crushing wheel controller in the part's block or the
     * one above it, whose block grown by 0.3 holds the part.
     */
    @Nullable
    static BlockPos controllerAt(Level level, BlockPos here, Vec3 p) {
        // The part's block is tried before the block above it, and the first controller that
        // qualifies and holds the part wins.
        for (BlockPos q : new BlockPos[]{here, here.above()}) {
            BlockState s = level.getBlockState(q);
            // The controller must carry VALID, have a controller block entity and have a nonzero
            // crushingspeed; otherwise the next block is tried.
            if (!(s.getBlock() instanceof CrushingWheelControllerBlock) || !s.getValue(CrushingWheelControllerBlock.VALID)
                    || !(level.getBlockEntity(q) instanceof CrushingWheelControllerBlockEntity be) || be.crushingspeed == 0) {
                continue;
            }
            if (new AABB(q).inflate(0.3).contains(p)) {
                return q;
            }
        }
        return null;
    }

    static int bloodOf(ServerLevel level, SharedBodies.Body b) {
        // -1 stands for no record; every caller treats a negative colour as no blood.
        return b.record == null ? -1 : WeaponBlood.bloodOf(level, b.record);
    }

    /** One blow by a running machine on one body. */
    static void bloody(ServerLevel level, SharedBodies.Body b, BlockPos machine, float damage) {
        int colour = bloodOf(level, b);
        if (colour >= 0) {
            // The stain amount per blow is derived from the damage by MachineBlood.perBlow.
            MachineBlood.stain(level, machine.immutable(), colour, MachineBlood.perBlow(damage));
        }
        // If the block under the machine holds water, blood also goes into that water at the
        // block's centre.
        if (colour >= 0 && level.getFluidState(machine.below()).is(FluidTags.WATER)) {
            BloodWater.add(level, Vec3.atCenterOf(machine.below()), 0.4F, colour);
        }
    }

    /** Grinding wheels bleed - the wheels beside the controller, and below it. */
    static void bloodyWheels(ServerLevel level, SharedBodies.Body b, BlockPos wheels) {
        // Only the four horizontal neighbours that are crushing wheels are stained, each as a
        // fixed 12-damage blow.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos w = wheels.relative(d);
            if (level.getBlockState(w).getBlock() instanceof CrushingWheelBlock) {
                bloody(level, b, w, 12.0F);
            }
        }
        int colour = bloodOf(level, b);
        if (colour >= 0) {
            // Blood also goes into water two blocks below the controller and into a pool at the
            // block below it, on every bite.
            BloodWater.add(level, Vec3.atCenterOf(wheels.below(2)), 0.3F, colour);
            BloodPools.add(level, Vec3.atBottomCenterOf(wheels.below()), 0.2F, colour, b.record == null ? "?" : b.record.type);
        }
    }

    /**
     * The held item bleeds with the blow if it can be stained and does not
     * stack; the deployer is then marked changed.
     */
    static void bloodyHeld(ServerLevel level, SharedBodies.Body b, DeployerBlockEntity deployer, ItemStack held, float damage) {
        int colour = bloodOf(level, b);
        // The stain needs a blood colour, a non-empty item, WeaponBlood active, a stainable item
        // and a maximum stack size of 1. A colour of 0 or more implies the record exists, so
        // b.record is not null below.
        if (colour < 0 || held.isEmpty() || !WeaponBlood.active() || !WeaponBlood.stainable(held) || held.getMaxStackSize() != 1) {
            return;
        }
        WeaponBlood.stain(held, b.record.type, colour, damage, level.getGameTime());
        // Marks the deployer changed after its held stack has been altered.
        deployer.setChanged();
    }

    /**
     * A fresh body on a belt stains it. Bodies older than 1200 ticks no
     * longer bleed on belts.
     */
    static void bloodyBelt(ServerLevel level, SharedBodies.Body b, Vec3 p) {
        // With no record, or a record older than 1200 ticks at the current game time, the belt
        // stays clean.
        if (b.record == null || b.record.age(level.getGameTime()) > 1200L) {
            return;
        }
        //the block just under the body's feet.
        BlockPos at = BlockPos.containing(p.x, p.y - 0.3, p.z);
        if (!(level.getBlockState(at).getBlock() instanceof BeltBlock)) {
            return;
        }
        int colour = bloodOf(level, b);
        if (colour >= 0) {
            // Each look adds a fixed 0.04 stain, whatever the machine speed.
            MachineBlood.stain(level, at, colour, 0.04F);
        }
    }

    /** One part per machine at most once per {@code every} ticks. */
    static boolean again(Level level, SharedBodies.Body b, int part, BlockPos machine, int every) {
        long now = level.getGameTime();
        // The key mixes the machine's packed position with the part index (-1 for a whole body),
        // and each body keeps its own map, so each machine and part pair has a separate cooldown.
        long key = machine.asLong() * 31L + part;
        Map<Long, Long> times = STRUCK.computeIfAbsent(b, k -> new HashMap<>());
        Long last = times.get(key);
        // With every 10, a strike recorded at 100 blocks a new one at 105, and one at 110 passes.
        if (last != null && now - last < every) {
            return false;
        }
        //a full map clears instead of growing.
        if (times.size() > 64) {
            times.clear();
        }
        times.put(key, now);
        return true;
    }

    /** One hit → one {@link CarveEntry} → every record of the body learns it. */
    static boolean strike(ServerLevel level, SharedBodies.Body b, @Nullable RemainsPose.Bone part, int index, HitInfo hit) {
        // Each hit gets a fresh seed. Without a part, or with index -1, a world entry is made;
        // otherwise the entry carries the part's index, position and rotation.
        int seed = ImpactPacket.newSeed();
        CarveEntry e = part == null || index < 0
                ? CarveEntry.world(hit, seed, (byte) 2, false)
                : CarveEntry.onPart(hit, seed, (byte) 2, index, new Vector3d(part.x(), part.y(), part.z()), new Quaterniond(part.qx(), part.qy(), part.qz(), part.qw()));
        // The result of SharedBodies.machineHit is returned; the callers in this class ignore it.
        return SharedBodies.machineHit(level, b, e);
    }

    /** A crushing blow, pushed sideways toward the controller's centre and downward. */
    static HitInfo crushHit(Level level, BlockPos wheels, Vec3 p) {
        Vec3 c = Vec3.atCenterOf(wheels);
        //wheels on the east side mean the pair lies along x, otherwise along z.
        Vec3 side = level.getBlockState(wheels.east()).getBlock() instanceof CrushingWheelBlock
                ? new Vec3(Math.signum(c.x - p.x + 1.0e-3), 0, 0)
                : new Vec3(0, 0, Math.signum(c.z - p.z + 1.0e-3));
        // (0.6, -0.8) already has length 1, so normalising only matters for the direction's form;
        // the blow is mostly downward.
        Vec3 dir = side.scale(0.6).add(0, -0.8, 0).normalize();
        float damage = 12.0F;
        //faster wheels bite harder, up to 30.
        if (level.getBlockEntity(wheels) instanceof CrushingWheelControllerBlockEntity be) {
            // For example, crushingspeed 20 gives 8 + 10 = 18 damage; speeds of 44 or more are
            // capped at 30. Without the block entity, 12 is used.
            damage = (float) Math.min(30, 8 + Math.abs(be.crushingspeed) * 0.5);
        }
        return new HitInfo(p, dir, null, HitKind.CRUSH, PartHint.NONE, damage, 0.0F, 0.0F, WeaponType.BLUNT);
    }

    /**
     * The body is ground away: its butchery spills below the wheels,
     * leftovers drop if configured, and the body is forgotten.
     */
    static void ground(ServerLevel level, SharedBodies.Body b, BlockPos wheels) {
        BodyRecord r = b.record;
        if (r == null) {
            // Without a record nothing happens, and the body's map entries are kept.
            return;
        }
        // Drops appear 0.2 above the controller's centre, and butchery spills 0.3 lower, 0.1 below
        // the centre.
        Vec3 in = Vec3.atCenterOf(wheels).add(0, 0.2, 0);
        Butchery.spill(level, r, in.subtract(0, 0.3, 0));
        if (VisceralConfig.setting(VisceralConfig.COMMON.createGrindLeftovers)) {
            ItemStack left = leftovers(level, r);
            if (!left.isEmpty()) {
                ItemEntity item = new ItemEntity(level, in.x, in.y, in.z, left);
                // A slight downward push starts the leftover item falling into or past the wheels.
                item.setDeltaMovement(0, -0.05, 0);
                level.addFreshEntity(item);
            }
        }
        // Both per-body maps are cleared before the body is forgotten, so no stale cooldowns or
        // counters stay behind for it.
        GRINDING.remove(b);
        STRUCK.remove(b);
        SharedBodies.forget(level, b.id);
        level.playSound(null, wheels, SoundEvents.SLIME_SQUISH, SoundSource.BLOCKS, 1.0F, 0.6F);
    }

    /** What the wheels leave of a body, by its material, bones and size ({@link MachineMath}). */
    static ItemStack leftovers(ServerLevel level, BodyRecord r) {
        EntityType<?> type = EntityType.byString(r.type).orElse(null);
        // An unknown type id, or the one type tested here, yields no leftovers.
        if (type == null || type == EntityType.PLAYER) {
            return ItemStack.EMPTY;
        }
        String material = "flesh";
        try {
            // If detection throws, the material stays "flesh".
            material = Materials.detectedMaterial(type, false);
        } catch (RuntimeException ignored) {
        }
        boolean bony = true;
        // A throwaway entity is created only to read its mob type and whether it is a squid, and
        // is then removed. If creation gives null, the body counts as bony.
        Entity probe = type.create(level);
        if (probe instanceof LivingEntity living) {
            bony = living.getMobType() != MobType.ARTHROPOD && !(living instanceof Squid);
        }
        if (probe != null) {
            probe.discard();
        }
        // Volume is width squared times height, times 0.3 for babies; for example, width 0.6 and
        // height 1.8 give 0.648, or about 0.194 for a baby.
        double volume = type.getWidth() * type.getWidth() * type.getHeight() * (r.baby ? 0.3 : 1);
        // MachineMath returns an item id and a count. A count of zero or less gives an empty
        // stack.
        Object[] left = MachineMath.leftovers(material, bony, volume);
        Item item = BuiltInRegistries.ITEM.get(Ids.parse((String) left[0]));
        int count = (Integer) left[1];
        return count <= 0 ? ItemStack.EMPTY : new ItemStack(item, count);
    }

    public static void press(PressingBehaviour press) {
        Level world = press.getWorld();
        if (!(world instanceof ServerLevel level)) {
            return;
        }
        LogOnce.guard("a Create press on bodies", () -> pressTick(level, press));
    }

    private static void pressTick(ServerLevel level, PressingBehaviour press) {
        float rpm = press.specifics.getKineticSpeed();
        // A press with no kinetic speed does nothing, neither starting nor striking.
        if (rpm == 0) {
            return;
        }
        BlockPos pos = press.getPos();
        //the column under the press: 1.5 blocks down, grown by 0.05 in x/z.
        AABB under = new AABB(pos.getX(), pos.getY() - 1.5, pos.getZ(), pos.getX() + 1, pos.getY(), pos.getZ() + 1).inflate(0.05, 0, 0.05);
        if (!press.running) {
            //an idle press starts when a body lies under it; a belt or depot below picks belt mode.
            if (level.getGameTime() % 10 == 0 && on() && VisceralConfig.setting(VisceralConfig.COMMON.createPressOnBodies) && !bodiesIn(level, under).isEmpty()) {
                BlockState below2 = level.getBlockState(pos.below(2));
                String id = BuiltInRegistries.BLOCK.getKey(below2.getBlock()).toString();
                // The block two below the press picks the mode: a Create belt or any block whose
                // id contains "depot" means belt mode, anything else means world mode.
                press.start(id.equals("create:belt") || id.contains("depot") ? PressingBehaviour.Mode.BELT : PressingBehaviour.Mode.WORLD);
            }
            return;
        }
        // Only the tick where runningTicks equals 120 strikes, so each cycle hits once.
        if (press.runningTicks != 120) { //one strike per press cycle.
            return;
        }
        float damage = (float) MachineMath.pressDamage(rpm);
        if (on()) {
            for (Object[] hit : bodiesIn(level, under)) {
                SharedBodies.Body b = (SharedBodies.Body) hit[0];
                RemainsPose.Bone part = (RemainsPose.Bone) hit[1];
                int index = (Integer) hit[2];
                Vec3 p = part == null ? b.at() : new Vec3(part.x(), part.y(), part.z());
                //the plate meets the part from above.
                Vec3 top = new Vec3(p.x, Math.min(pos.getY(), p.y + 0.3), p.z);
                strike(level, b, part, index, new HitInfo(top, new Vec3(0, -1, 0), null, HitKind.CRUSH, PartHint.NONE, damage, 0, 0, WeaponType.BLUNT));
                bloody(level, b, pos, damage);
            }
        }
        // Hurting mobs depends only on its own setting, not on on(), so it runs even when machines
        // on bodies are off.
        if (VisceralConfig.setting(VisceralConfig.COMMON.createPressHurtsMobs)) {
            //living mobs under the press take Create's crush damage; CreateHits.pressing marks it.
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, under, x -> x.isAlive() && !x.isSpectator() && !(x instanceof Player player && player.getAbilities().invulnerable))) {
                // The static fields mark this damage as coming from the press. finally resets
                // pressing even if hurting throws; pressRpm and pressPos keep their last values.
                CreateHits.pressing = true;
                CreateHits.pressRpm = rpm;
                CreateHits.pressPos = pos;
                try {
                    e.hurt(CreateDamageSources.crush(level), damage);
                } finally {
                    CreateHits.pressing = false;
                }
            }
        }
    }

    /** Each body, or each visible part of one, inside the box: {body, part or null, part index or -1}. */
    static List<Object[]> bodiesIn(ServerLevel level, AABB box) {
        List<Object[]> out = new ArrayList<>();
        // Candidates come from dead bodies within 12 of the box's centre; only those inside the
        // box are kept.
        for (SharedBodies.Body b : SharedBodies.deadNear(level, box.getCenter(), 12)) {
            List<RemainsPose.Bone> parts = SharedBodies.partsOf(b);
            if (parts == null) {
                // A body without parts is tested by its root position and listed with a null part
                // and index -1.
                if (box.contains(b.at())) out.add(new Object[]{b, null, -1});
                continue;
            }
            for (int i = 0; i < parts.size(); i++) {
                RemainsPose.Bone part = parts.get(i);
                if ((part.flags() & 1) == 0 && box.contains(part.x(), part.y(), part.z())) out.add(new Object[]{b, part, i});
            }
        }
        return out;
    }

    /**
     * A punching deployer strikes a body within its two-block reach - one
     * part per punch.
     */
    public static void deployer(DeployerBlockEntity deployer) {
        if (!(deployer.getLevel() instanceof ServerLevel level) || !on()) {
            return;
        }
        LogOnce.guard("a Create deployer on bodies", () -> deployerActs(level, deployer));
    }

    private static void deployerActs(ServerLevel level, DeployerBlockEntity deployer) {
        //only a deployer in punch mode strikes bodies.
        CompoundTag tag = deployer.saveWithoutMetadata(level.registryAccess());
        // Mode is read from the deployer's saved tag; any value other than "PUNCH" means no
        // strike.
        if (!"PUNCH".equals(tag.getString("Mode"))) {
            return;
        }
        BlockState s = deployer.getBlockState();
        if (!s.hasProperty(BlockStateProperties.FACING)) {
            return;
        }
        Direction facing = s.getValue(BlockStateProperties.FACING);
        // The held item comes from the deployer's player's main hand when there is one, otherwise
        // from the saved "HeldItem" tag.
        ItemStack held = deployer.getPlayer() != null ? deployer.getPlayer().getMainHandItem() : Stacks.load(tag.getCompound("HeldItem"), level.registryAccess());
        BlockPos pos = deployer.getBlockPos();
        // Reach covers the first and second blocks in front of the deployer, joined into one box
        // and grown by 0.1.
        AABB reach = new AABB(pos.relative(facing)).minmax(new AABB(pos.relative(facing, 2))).inflate(0.1);
        Vec3 dir = Vec3.atLowerCornerOf(facing.getNormal());
        Vec3 from = Vec3.atCenterOf(pos);
        WeaponType weapon = WeaponType.of(held);
        // Damage is at least 1, even for an empty hand.
        float damage = Math.max(1, EdgeQuality.damageOf(held));
        for (Object[] hit : bodiesIn(level, reach)) {
            SharedBodies.Body b = (SharedBodies.Body) hit[0];
            RemainsPose.Bone part = (RemainsPose.Bone) hit[1];
            int index = (Integer) hit[2];
            Vec3 p = part == null ? b.at() : new Vec3(part.x(), part.y(), part.z());
            // Whole bodies use index -1, so they share one 4-tick cooldown per deployer.
            if (!again(level, b, index, pos, 4)) {
                continue;
            }
            strike(level, b, part, index, new HitInfo(p, dir, from, HitKind.MELEE, PartHint.NONE, damage, 0.4F, 0, weapon));
            //the held item bleeds with the blow.
            bloodyHeld(level, b, deployer, held, damage);
            // The first part that passes its cooldown takes the blow and ends the loop, so each
            // call strikes at most one part.
            break;
        }
    }
}
