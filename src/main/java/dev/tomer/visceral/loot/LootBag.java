/*
 * Implements a loot container entity that holds a dead entity's drops. setup links the bag to a
 * shared body record by key. Each server tick applies the bag's own gravity and drag, calls
 * followBody once a second to move the bag onto the posed body, and recomputes which worn gear the
 * body still shows after the 54 slots change. The bag is spilled and then discarded once its
 * lifetime runs out or it is found empty. interact routes plain use to openFor and sneak-use to
 * takeAll, and both go through reachable, which may move the bag to the body.
 */
package dev.tomer.visceral.loot;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.VisceralAdvancements;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.net.BodyGearPacket;
import dev.tomer.visceral.net.VisceralNetwork;
import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.platform.Texts;
import dev.tomer.visceral.platform.Uses;
import dev.tomer.visceral.remains.BodyEnd;
import dev.tomer.visceral.remains.Remains;
import dev.tomer.visceral.sync.SharedBodies;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Holds a dead entity's drops. The bag follows its body's position and keeps the
 * body's shown gear in step with what is still inside it.
 */
public class LootBag extends Entity {
    /** Capacity matches a double chest. */
    public static final int SLOTS = 54;

    /**
     * Synced entity id of the body the bag follows. It defaults to -1, is set in setup, and
     * followBody keeps it matching the body's current id or resets it to -1 when the body record
     * is gone.
     */
    private static final EntityDataAccessor<Integer> DATA_SOURCE =
            SynchedEntityData.defineId(LootBag.class, EntityDataSerializers.INT);

    /** Client-side test for whether the bag's body is currently shown; such bags aren't pickable. */
    public static Predicate<LootBag> bodyShown = bag -> false;

    /**
     * Backing inventory. The listener added in the constructor sets wornChanged on every change it
     * reports, which drives the gear re-evaluation in tick.
     */
    private final SimpleContainer items = new SimpleContainer(SLOTS) {
        // A bag stays openable while the body — wherever it's moved to — is in reach.
        @Override
        public boolean stillValid(Player player) {
            if (!isAlive()) return false;
            var body = bodyAt();
            // Both checks compare squared distances against 64, so a player 12 blocks from the bag
            // but 7 from its body keeps the menu open.
            return player.distanceToSqr(LootBag.this) < 8 * 8
                    || body != null && player.distanceToSqr(body) < 8 * 8;
        }
    };
    /** Key of the shared body record this bag belongs to. */
    @Nullable
    private UUID bodyKey;
    /** Placed gear, still worn by the body even while its items live in the stacks. */
    private ItemStack[] worn = new ItemStack[0];
    /** Contents changed since the worn gear was last re-evaluated; handled at tick time. */
    private boolean wornChanged;
    /**
     * Server ticks since the bag was created or loaded. It is saved as Age and paces lifetime,
     * followBody (every 20 ticks) and gear re-evaluation (every 5 ticks).
     */
    private int age;
    /** Whether the bag has already been moved onto its body. */
    private boolean moved;
    /** Where the bag was set up; moveToBody won't move it more than 10 blocks from here. */
    private Vec3 origin = Vec3.ZERO;
    /** Display name of the dead entity, used in the menu title. */
    private Component owner = Component.empty();
    /** Whether the bag belongs to a mob's body. */
    private boolean mobBody;
    /** For mob bodies: worn slots whose gear was never in the bag, fixed at first evaluation. */
    @Nullable
    private boolean[] keepShown;

    /**
     * The listener is registered once here so every container change, including loading, marks the
     * worn gear for recomputation.
     */
    public LootBag(EntityType<? extends LootBag> type, Level level) {
        super(type, level);
        items.addListener(c -> wornChanged = true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder entityData) {
        entityData.define(DATA_SOURCE, -1);
    }

    /** Entity id of the body this bag follows (-1 once it's gone). */
    public int source() {
        return entityData.get(DATA_SOURCE);
    }

    /**
     * The gear array is stored as given rather than copied. The bag is linked only on a server
     * level where SharedBodies has a record for the dead entity's id; otherwise bodyKey stays null
     * and followBody never does anything.
     */
    void setup(Entity dead, Vec3 at, @Nullable ItemStack[] gear) {
        entityData.set(DATA_SOURCE, dead.getId());
        this.worn = gear == null ? new ItemStack[0] : gear;
        this.owner = dead.getDisplayName();
        this.origin = at;
        setPos(at.x, at.y, at.z);
        // Link to the body through its record's key rather than its entity id.
        if (dead.level() instanceof ServerLevel level) {
            var r = SharedBodies.record(level, dead.getId());
            this.bodyKey = r == null ? null : r.key;
        }
    }

    /** The shared body this bag belongs to, or null if unlinked or gone. */
    @Nullable
    private SharedBodies.Body body() {
        // Always null on the client, because only a ServerLevel can look up the record.
        if (bodyKey == null || !(level() instanceof ServerLevel level)) return null;
        return SharedBodies.byKey(level, bodyKey);
    }

    /** Where the body lies once it has been posed, else null. */
    @Nullable
    Vec3 bodyAt() {
        var b = body();
        // A negative posedAt marks a body that hasn't been posed yet, so callers get null rather
        // than a position that may not be final.
        return b == null || b.posedAt() < 0 ? null : b.at();
    }

    /**
     * The key of the body this bag belongs to; {@code null} for a bag without a body.
     */
    @Nullable
    public UUID bodyKey() {
        return bodyKey;
    }

    /**
     * Moves the bag to its body once the body is posed, not held, and either settled or
     * still for 40 ticks. Drops the synced source id when the body is gone.
     * Returns whether the bag moved.
     */
    public boolean followBody() {
        if (level().isClientSide() || bodyKey == null) return false;
        var b = body();
        if (b == null) {
            // Body is gone: keep the loot, drop the link.
            if (source() != -1) entityData.set(DATA_SOURCE, -1);
            return false;
        }
        // Keep the synced entity id in step with the body's current id.
        if (source() != b.id) entityData.set(DATA_SOURCE, b.id);
        long now = level().getGameTime();
        // Not while unposed or held by someone.
        if (b.posedAt() < 0 || b.grabber() != null) return false;
        // Relocates when settled() is true or movedWithin(now, 40) is false, and otherwise waits
        // for the next one-second check.
        return b.settled() || !b.movedWithin(now, 40) ? relocate(b.at()) : false;
    }

    /** Moves to the given spot if it is at least a block away and safe. */
    boolean relocate(Vec3 at) {
        // Summing the coordinates catches NaN or infinity in any of them with one test.
        if (!Double.isFinite(at.x + at.y + at.z)) return false;
        // Targets closer than one block (squared distance under 1) are ignored, so the bag doesn't
        // jitter around a resting body.
        if (at.distanceToSqr(position()) < 1) return false;
        if (!Loot.safeFor(level(), at)) return false;
        // Try a few heights until the bag fits without colliding.
        for (double dy : new double[] {0.05, 0.3, 0.6, 1.0}) {
            var to = new Vec3(at.x, at.y + dy, at.z);
            if (level().noCollision(this, getDimensions(getPose()).makeBoundingBox(to))) {
                // Setting moved here also disables any later moveToBody call.
                moved = true;
                setPos(to.x, to.y, to.z);
                setDeltaMovement(Vec3.ZERO);
                return true;
            }
        }
        return false;
    }

    /** Marks this bag as belonging to a mob's body. */
    void setMobBody() {
        this.mobBody = true;
    }

    public boolean isMobBody() {
        return mobBody;
    }

    /** Adds a stack to the bag; returns what didn't fit. */
    ItemStack add(ItemStack stack) {
        // The caller gets the leftover stack back and must deal with whatever didn't fit.
        return items.addItem(stack);
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    /** The bag's inventory. */
    public Container contents() {
        return items;
    }

    /**
     * One-time move onto the body, only within the first 400 ticks and within
     * 10 blocks of where the bag was set up.
     */
    void moveToBody(Vec3 at) {
        // 20 * 20 is 400 ticks. The moved flag makes this a one-time move, and it is also blocked
        // once relocate has run.
        if (moved || age > 20 * 20) return;
        if (!Double.isFinite(at.x + at.y + at.z)) return;
        // 100 is the square of 10 blocks. An offset of 6 and 8 blocks gives exactly 100 and is
        // still allowed.
        if (at.distanceToSqr(origin) > 100) return;
        var to = new Vec3(at.x, at.y + 0.05, at.z);
        // Unlike relocate, only one height is tried, and a collision cancels the move.
        if (!level().noCollision(this, getDimensions(getPose()).makeBoundingBox(to))) return;
        moved = true;
        setPos(to.x, to.y, to.z);
        setDeltaMovement(Vec3.ZERO);
    }

    boolean openFor(Player player) {
        if (!isAlive() || !reachable(player)) return false;
        VisceralAdvancements.award(player, "search_body");
        // Compacting first means every stack sits in the first rows × 9 slots the menu shows. For
        // example, 10 scattered stacks move to slots 0–9, and rowsFor(10) gives 2 rows.
        int rows = rowsFor(compact());
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ChestMenu(MENUS[rows - 1], id, inv, items, rows),
                Component.translatable("visceral.loot.title", owner)));
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ARMOR_EQUIP_LEATHER, SoundSource.PLAYERS, 0.7F, 0.8F);
        return true;
    }

    /** In reach of the bag or of its body; reaching it through the body moves the bag there. */
    boolean reachable(Player player) {
        if (Loot.inReach(player, this)) return true;
        var body = bodyAt();
        if (body == null || !Loot.inReach(player, body)) return false;
        // The relocate result is ignored, so the caller proceeds even if the bag couldn't move.
        relocate(body);
        return true;
    }

    /** Chest menu types indexed by row count minus one. */
    private static final MenuType<?>[] MENUS = {
            MenuType.GENERIC_9x1, MenuType.GENERIC_9x2, MenuType.GENERIC_9x3,
            MenuType.GENERIC_9x4, MenuType.GENERIC_9x5, MenuType.GENERIC_9x6};

    /** Rows needed for {@code stacks} items, between 1 and 6. */
    public static int rowsFor(int stacks) {
        // (stacks + 8) / 9 is ceiling division: 0 clamps up to 1, 9 gives 1, 10 gives 2, and 60 is
        // capped at 6.
        return Math.max(1, Math.min(6, (stacks + 8) / 9));
    }

    /** Moves all stacks to the front slots; returns how many there are. */
    private int compact() {
        // Rewriting all 54 slots fires the container listeners, so compacting also flags worn gear
        // for re-evaluation.
        var kept = stacks();
        for (int i = 0; i < SLOTS; i++) {
            items.setItem(i, i < kept.size() ? kept.get(i) : ItemStack.EMPTY);
        }
        return kept.size();
    }

    /** The non-empty stacks, in slot order. */
    private List<ItemStack> stacks() {
        var kept = new ArrayList<ItemStack>();
        // The list holds the slot's own ItemStack instances, so compact puts the same objects back
        // in new positions.
        for (int i = 0; i < SLOTS; i++) if (!items.getItem(i).isEmpty()) kept.add(items.getItem(i));
        return kept;
    }

    /** Moves as much of the loot into the player's inventory as fits. */
    void takeAll(Player player) {
        if (!isAlive() || !reachable(player)) return;
        VisceralAdvancements.award(player, "search_body");
        for (int i = 0; i < SLOTS; i++) {
            var stack = items.getItem(i);
            if (stack.isEmpty()) continue;
            // Inventory.add shrinks the stack in place. A slot is cleared only when it was fully
            // absorbed, and a partly taken stack stays with its remaining count.
            if (player.getInventory().add(stack) && stack.isEmpty()) {
                items.setItem(i, ItemStack.EMPTY);
            }
        }
        // Needed because partial takes change counts without any setItem call. Without it, the
        // listener wouldn't mark the worn gear as changed.
        items.setChanged();
        level().playSound(null, getX(), getY(), getZ(),
                SoundEvents.ITEM_PICKUP, SoundSource.PLAYERS, 0.5F, 1.0F);
    }

    /** Bag lifetime: the configured seconds, or longer while skeleton remains last longer. */
    public static int lifeSeconds() {
        var common = VisceralConfig.COMMON;
        // With skeleton remains on and not everyone dusting here, the sink time in seconds sets a
        // floor. For example, 12000 ticks gives 600 s, and the result is the larger of that and
        // the configured seconds.
        int dust = VisceralConfig.setting(common.skeletonRemains) && !BodyEnd.everyoneDustsHere()
                ? (int) (Remains.sinkAfterTicks(true) / 20) : 0;
        return Math.max(common.lootBagSeconds.get(), dust);
    }

    /** Make the next despawn pass free the bag, whatever the clock still has on it. */
    public void timeUp() {
        // tick increments age before comparing it with the limit, so the very next server tick
        // sees age exceed it and spills and discards the bag.
        age = lifeSeconds() * 20;
    }

    public int secondsLeft() {
        // For example, a 300 s life at age 1250 ticks has 62 s elapsed and 238 s left. The result
        // never goes below 0.
        return Math.max(0, lifeSeconds() - age / 20);
    }

    /**
     * Chat line with the bag's position, the time it has left and its first three stacks.
     */
    Component summary() {
        var stacks = stacks();
        var list = Component.empty();
        for (int i = 0; i < Math.min(3, stacks.size()); i++) {
            var stack = stacks.get(i);
            if (i > 0) list.append(", ");
            list.append(stack.getCount() > 1
                    ? Component.literal(stack.getCount() + " ").append(stack.getHoverName())
                    : stack.getHoverName());
        }
        if (stacks.size() > 3) {
            // With five stacks, the first three are named and the "more" line receives 2.
            list.append(Component.translatable("visceral.loot.more", stacks.size() - 3));
        }
        int s = secondsLeft();
        // 238 seconds formats as 3:58. Locale.ROOT keeps the digits the same whatever the default
        // locale is.
        String clock = String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
        return Component.translatable("visceral.loot.respawn",
                blockPosition().getX(), blockPosition().getY(), blockPosition().getZ(),
                clock, list).withStyle(ChatFormatting.GOLD);
    }

    // --- vanilla entity kit ---

    @Override
    public void tick() {
        super.tick();
        // Gravity adds 0.04 downward per tick. Horizontal drag is 0.6 and vertical drag 0.98, and
        // on the ground vertical speed is flipped and halved for a small bounce.
        if (!isNoGravity()) setDeltaMovement(getDeltaMovement().add(0.0, -0.04, 0.0));
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().multiply(0.6, 0.98, 0.6));
        if (onGround()) setDeltaMovement(getDeltaMovement().multiply(0.5, -0.5, 0.5));

        // Clients only simulate motion. Age, following, gear sync and despawn run on the server
        // alone.
        if (level().isClientSide()) return;
        age++;
        if (age % 20 == 0) LogOnce.guard("a loot bag following its body", this::followBody);

        // Re-evaluate the worn gear after the contents changed, at most every 5 ticks.
        if (wornChanged && age % 5 == 0) {
            wornChanged = false;
            // Empty slots are kept in the list so indices match slot numbers. Empties have count 0
            // and so never match in stillWorn.
            var contents = IntStream.range(0, SLOTS).mapToObj(items::getItem).toList();
            // For mob bodies, gear that was never in the bag stays shown.
            if (mobBody && keepShown == null) keepShown = neverIn(worn, contents);
            var now = stillWorn(worn, contents, keepShown);
            // Broadcast only when the gear actually changed.
            if (!Arrays.equals(now, worn, (a, b) -> ItemStack.matches(a, b) ? 0 : 1)) {
                worn = now;
                VisceralNetwork.sendToTrackers(this, new BodyGearPacket(getId(), now));
            }
        }

        // A bag emptied by takeAll or a menu disappears within 10 ticks, even with lifetime left.
        if (age > lifeSeconds() * 20
                || age % 10 == 0 && items.isEmpty()) {
            // discard() doesn't spill, so spill first.
            spill();
            discard();
        }
    }

    /** Drops every stack the bag holds as an item entity. */
    void spill() {
        if (level().isClientSide()) return;
        for (int i = 0; i < SLOTS; i++) {
            // removeItemNoUpdate empties each slot without notifying listeners. Every drop spawns
            // 0.25 above the bag with up to ±0.05 horizontal and 0.15 upward speed.
            var stack = items.removeItemNoUpdate(i);
            if (!stack.isEmpty()) {
                var drop = new ItemEntity(level(),
                        getX(), getY() + 0.25, getZ(), stack,
                        (random.nextDouble() - 0.5) * 0.1, 0.15, (random.nextDouble() - 0.5) * 0.1);
                drop.setDefaultPickUpDelay();
                level().addFreshEntity(drop);
            }
        }
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only a killed bag spills; unloads and dimension changes keep the contents.
        if (reason == RemovalReason.KILLED && isAlive()) spill();
        super.remove(reason);
    }

    /**
     * The gear still shown: a slot stays worn while a matching stack with count left is in
     * the contents. Each match uses up count so two slots can't both point at one stack.
     */
    public static ItemStack[] stillWorn(ItemStack[] worn, List<ItemStack> contents) {
        return stillWorn(worn, contents, null);
    }

    /** The worn slots whose gear has no match in the contents. */
    public static boolean[] neverIn(ItemStack[] worn, List<ItemStack> contents) {
        // A slot is marked only if it had gear and no match was found. For example, with a worn
        // helmet and sword and contents holding just the sword, the helmet's slot is true and the
        // sword's false.
        var in = stillWorn(worn, contents, null);
        var out = new boolean[worn.length];
        for (int s = 0; s < worn.length; s++)
            out[s] = worn[s] != null && !worn[s].isEmpty() && in[s].isEmpty();
        return out;
    }

    /** @param keep slots that stay worn whatever the contents hold */
    public static ItemStack[] stillWorn(ItemStack[] worn, List<ItemStack> contents, @Nullable boolean[] keep) {
        // left holds the count still unclaimed in each content slot. For example, two worn slots
        // each holding one identical sword, against a single content stack of one, leave only the
        // first slot worn.
        int[] left = new int[contents.size()];
        for (int i = 0; i < left.length; i++) left[i] = contents.get(i).getCount();
        var out = new ItemStack[worn.length];
        for (int s = 0; s < worn.length; s++) {
            // Null entries count as empty, so the result never contains null.
            var w = worn[s] == null ? ItemStack.EMPTY : worn[s];
            out[s] = ItemStack.EMPTY;
            if (w.isEmpty()) continue;
            // A keep array shorter than worn only covers the leading slots.
            if (keep != null && s < keep.length && keep[s]) {
                out[s] = w; // kept slots stay worn
                continue;
            }
            // Slots whose item data carries a true visceral_clothes flag always stay worn,
            // whatever the contents hold.
            if (ItemData.read(w) != null && ItemData.read(w).getBoolean("visceral_clothes")) {
                out[s] = w; // clothes can't be looted, so they never come off
                continue;
            }
            for (int i = 0; i < left.length; i++) {
                // The first content slot with count left and the same item and data is used, so
                // earlier slots are consumed first.
                if (left[i] > 0 && Stacks.sameItemSameData(w, contents.get(i))) {
                    left[i] -= Math.min(left[i], w.getCount());
                    out[s] = w;
                    break;
                }
            }
        }
        return out;
    }

    // Sneak-use takes everything, plain use opens the bag.
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Only the server acts. Both sides return the sided success result so the hand interaction
        // completes on each.
        if (!level().isClientSide()) {
            if (player.isShiftKeyDown()) takeAll(player);
            else openFor(player);
        }
        return Uses.sidedSuccess(level().isClientSide());
    }

    @Override
    public boolean isPickable() {
        // On the client, a bag whose body is shown isn't pickable.
        return !level().isClientSide() || !bodyShown.test(this);
    }

    /**
     * Projectiles and attacks never affect the bag, so it can only be removed by its own lifetime,
     * emptiness or a kill.
     */
    @Override public boolean canBeHitByProjectile() { return false; }
    @Override public boolean skipAttackInteraction(Entity attacker) { return true; }
    @Override public boolean isAttackable() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        // Loading through setItem fires the listener, so worn gear is recomputed after a reload.
        var list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        Stacks.loadAll(tag, list, level().registryAccess());
        for (int i = 0; i < SLOTS; i++) items.setItem(i, list.get(i));
        age = tag.getInt("Age");
        moved = tag.getBoolean("Moved");
        mobBody = tag.getBoolean("MobBody");
        origin = new Vec3(tag.getDouble("OX"), tag.getDouble("OY"), tag.getDouble("OZ"));
        if (tag.contains("Owner")) {
            // A parse failure or null result falls back to an empty name, so the menu title can
            // still be built.
            try { owner = Texts.fromJson(tag.getString("Owner"), level().registryAccess()); }
            catch (RuntimeException e) { owner = null; }
            if (owner == null) owner = Component.empty();
        }
        // Without a saved key the bag stays unlinked, and followBody returns false.
        this.bodyKey = tag.hasUUID("BodyKey") ? tag.getUUID("BodyKey") : null;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        var list = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        for (int i = 0; i < SLOTS; i++) list.set(i, items.getItem(i));
        Stacks.saveAll(tag, list, level().registryAccess());
        tag.putInt("Age", age);
        tag.putBoolean("Moved", moved);
        // MobBody is written only when true, and reading a missing key gives false.
        if (mobBody) tag.putBoolean("MobBody", true);
        tag.putDouble("OX", origin.x);
        tag.putDouble("OY", origin.y);
        tag.putDouble("OZ", origin.z);
        tag.putString("Owner", Texts.toJson(owner, level().registryAccess()));
        if (bodyKey != null) tag.putUUID("BodyKey", bodyKey);
    }
}
