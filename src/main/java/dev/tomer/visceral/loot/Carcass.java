/*
 * Holds a dead body's loot as two groups, main loot and extras, each split over head, body and
 * limbs and sorted into skin, flesh and bone layers by item kind. Callers fill it, fill the
 * extras, then call started() so the readout has its full counts. Each cut() strips layers from a
 * part using CarcassMath's rules and adds the blow's work to done. Once done reaches cuts,
 * everything left is swept out in one go. The lists are changed in place. The public getters
 * return copies or counts, while rest() hands back the held stacks themselves.
 */
package dev.tomer.visceral.loot;

import dev.tomer.visceral.platform.ItemData;
import dev.tomer.visceral.platform.Stacks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

/**
 * A butchered body's loot in three parts (head, body, limbs), each cut away
 * layer by layer (skin, flesh, bones) by blows.
 */
public final class Carcass {

    /** The loot held per part: head, body, limbs. */
    private final List<List<ItemStack>> parts = new ArrayList<>();

    /** Extra loot per part, kept only by chance when it is cut free. */
    private final List<List<ItemStack>> extras = new ArrayList<>();

    /**
     * The work needed before the carcass empties by itself; the constructor keeps it at 1 or more.
     */
    final int cuts;
    /**
     * Sum of every cutting blow's work so far, compared against cuts after each blow.
     */
    int done;
    /**
     * Fixed at construction and carried through save and load.
     */
    final boolean bleeds;
    final boolean bony;

    /** Each part's full count when filled - the carving readout's denominator. */
    private final int[] start = new int[3];
    /**
     * Set once a severing blow takes the head; limbsOff counts severed limbs, which mayComeOff
     * caps at MAX_LIMBS.
     */
    boolean headOff;
    int limbsOff;
    /**
     * Restored by load and reported by bones().
     */
    int bones;

    Carcass(int cuts, boolean bleeds, boolean bony) {
        // Clamped so that a zero or negative count still needs one blow before the end-of-work
        // sweep.
        this.cuts = Math.max(1, cuts);
        this.bleeds = bleeds;
        this.bony = bony;
        // One list per part in each group, indexed by HEAD, BODY and LIMBS, so get(p) is valid for
        // every part constant.
        for (int i = 0; i < CarcassMath.PARTS; i++) {
            parts.add(new ArrayList<>());
            extras.add(new ArrayList<>());
        }
    }

    /** A hand-filled carcass, for tests. */
    public static Carcass forTest(int cuts, boolean bleeds, List<ItemStack> drops, List<ItemStack> more) {
        var c = new Carcass(cuts, bleeds, false);
        c.fill(drops);
        c.fillExtras(more);
        // Must come after both fills: run on an empty carcass, start stays 0 and carved() reads 0
        // for every part.
        c.started();
        return c;
    }

    /** Splits loot into the parts by kind. */
    void fill(List<ItemStack> loot) {
        fill(parts, loot);
    }

    /**
     * Splits extras into the parts, keeping only those without item data whose
     * kind may be an extra.
     */
    void fillExtras(List<ItemStack> more) {
        var kept = new ArrayList<ItemStack>();
        for (var s : more) {
            // Drops empty stacks, stacks for which ItemData.read gives anything but null, and HEAD
            // and GUTS kinds.
            if (!s.isEmpty() && ItemData.read(s) == null && Butchery.kindOf(s).extra()) kept.add(s);
        }
        fill(extras, kept);
    }

    /**
     * Each stack is divided per unit by its kind's shares, and every part's share is re-stacked by
     * put. For example, 3 bones give 0 to the head, 1 to the body and 2 to the limbs.
     */
    private static void fill(List<List<ItemStack>> into, List<ItemStack> loot) {
        for (var s : loot) {
            if (s.isEmpty()) continue;
            // share per unit, not stack: a 3-bone stack is 2 to one part and 1 to another
            var share = CarcassMath.share(Butchery.kindOf(s), s.getCount());
            // Parts get fresh copies, so the caller's stack is never held.
            for (int p = 0; p < CarcassMath.PARTS; p++) put(into.get(p), s, share[p]);
        }
    }

    /** Starts the carving readout: the full count each part starts with. */
    void started() {
        // Counts both groups, the same measure carved() compares against.
        for (int p = 0; p < CarcassMath.PARTS; p++) start[p] = count(parts.get(p)) + count(extras.get(p));
    }

    private static void put(List<ItemStack> into, ItemStack like, int count) {
        // The cap is at least 1 so the loop always ends; 70 items with a max of 64 become stacks
        // of 64 and 6, and a count of 0 adds nothing.
        int max = Math.max(1, like.getMaxStackSize());
        while (count > 0) {
            int n = Math.min(max, count);
            into.add(like.copyWithCount(n));
            count -= n;
        }
    }

    private static int count(List<ItemStack> list) {
        int n = 0;
        for (var s : list) n += s.getCount();
        return n;
    }

    public boolean isEmpty() {
        // The carcass is empty only when all six lists are.
        for (int p = 0; p < CarcassMath.PARTS; p++) if (!parts.get(p).isEmpty() || !extras.get(p).isEmpty()) return false;
        return true;
    }

    /** What the parts still hold, extras not included. */
    public int held() {
        int n = 0;
        for (var part : parts) n += count(part);
        return n;
    }

    /** What one part still holds, extras not included. */
    public int heldIn(int part) {
        return count(parts.get(part));
    }

    /** The extras one part still holds. */
    public int extraIn(int part) {
        return count(extras.get(part));
    }

    /** The extras all parts still hold. */
    public int extraHeld() {
        int n = 0;
        for (var part : extras) n += count(part);
        return n;
    }

    /** Copies of the loot the parts still hold. */
    public List<ItemStack> drops() {
        var out = new ArrayList<ItemStack>();
        // Copies, so callers cannot change the held stacks.
        for (var part : parts) for (var s : part) out.add(s.copy());
        return out;
    }

    /** Copies of the extras still held. */
    public List<ItemStack> extras() {
        var out = new ArrayList<ItemStack>();
        for (var part : extras) for (var s : part) out.add(s.copy());
        return out;
    }

    public int cuts() {
        return cuts;
    }

    public int done() {
        return done;
    }

    public int bones() {
        return bones;
    }

    public int limbsOff() {
        return limbsOff;
    }

    public boolean headOff() {
        return headOff;
    }

    /** The outermost layer any part still holds; 3 once every part is bare. */
    public int stage() {
        // Starts at 3, which equals LAYERS and reads as bare. If the head holds only bones (2) and
        // the body still has flesh (1), the result is 1.
        int s = 3;
        for (int p = 0; p < CarcassMath.PARTS; p++) s = Math.min(s, outermost(p));
        return s;
    }

    /**
     * Each part's carving, 0 as started to 255 stripped, over item counts with
     * the extras included.
     */
    public int[] carved() {
        var out = new int[CarcassMath.PARTS];
        for (int p = 0; p < CarcassMath.PARTS; p++)
            out[p] = CarcassMath.carved(start[p], count(parts.get(p)) + count(extras.get(p)));
        return out;
    }

    /** One blow at the carcass. */
    public record Blow(int part, boolean severed, CarcassMath.Tool tool, int work, double[] salvage, int pluck) {}

    /** What a blow freed and how it went. */
    public static final class Result {
        /** What the blow freed. */
        public final List<ItemStack> out = new ArrayList<>();
        /** The layer that was cut, -1 for none. */
        public int layer = -1;
        /**
         * True only when this blow actually severed a part.
         */
        public boolean severed;
        /** The carcass is empty after this blow. */
        public boolean cleaned;
        /**
         * Set when the tool could not act: a non-cutting tool, nothing to pluck, or no skin to
         * shear; such blows add no work.
         */
        public boolean refused;
    }

    /**
     * Works a blow into the carcass: hands pluck, shears take skin, cutting
     * tools take the struck part's outermost layer or, when severing, all of
     * its layers. Once the work done reaches the cuts, everything left comes
     * off.
     */
    public Result cut(Blow b, RandomSource random) {
        var r = new Result();
        // A part index outside 0..2 falls back to the body.
        int from = b.part() >= 0 && b.part() < CarcassMath.PARTS ? b.part() : CarcassMath.BODY;
        // Decided before any redirect. The head comes off once, limbs a limited number of times,
        // and the body never.
        boolean off = b.severed() && mayComeOff(from);
        // Hands and shears return before the work tally, so they never bring the carcass closer to
        // its sweep.
        if (b.tool() == CarcassMath.Tool.HAND) {
            pluck(b, random, r);
            return r;
        }
        if (b.tool() == CarcassMath.Tool.SHEARS) {
            shear(from, b, random, r);
            return r;
        }
        if (!b.tool().cuts()) {
            r.refused = true;
            return r;
        }
        // an empty part sends the blow to the body, or else to the fullest part
        if (partEmpty(from)) {
            // A redirected blow never severs, since it did not land on the part it struck.
            off = false;
            // fullest() gives -1 when nothing is left; then nothing is taken below, but the blow's
            // work still counts.
            int def = !partEmpty(CarcassMath.BODY) ? CarcassMath.BODY : fullest();
            from = def;
        }
        if (from >= 0) {
            if (off) {
                r.severed = true;
                if (from == CarcassMath.HEAD) headOff = true;
                else limbsOff++;
                // Severing takes from all three layers, each freeing half of every stack (rounded
                // up) through freedBy.
                for (int layer = CarcassMath.SKIN; layer < CarcassMath.LAYERS; layer++)
                    take(from, layer, b, true, random, r.out);
                // Records the shallowest layer the severing actually freed.
                r.layer = outermostTaken(from, r);
            } else {
                // outermost gives 3 for a bare part, but a redirect only lands on a part holding
                // something, so a real layer is cut here.
                int layer = outermost(from);
                r.layer = layer;
                take(from, layer, b, false, random, r.out);
                // a chopping tool cuts through the skin into the flesh too
                if (layer == CarcassMath.SKIN && b.tool().chops())
                    take(from, CarcassMath.FLESH, b, false, random, r.out);
            }
        }
        // At least 1 per blow. With cuts 4, two blows of work 2 reach 4 and trigger the sweep.
        done += Math.max(1, b.work());
        // enough work done: everything left comes off
        if (done >= cuts) {
            // Taken before the sweep, so it reads 3 only if the carcass was already bare.
            if (r.layer < 0) r.layer = stage();
            // The sweep moves whole stacks from every part and layer; the extras are still rolled
            // at the blow's salvage.
            for (int p = 0; p < CarcassMath.PARTS; p++)
                for (int layer = CarcassMath.SKIN; layer < CarcassMath.LAYERS; layer++)
                    takeAll(p, layer, b, random, r.out);
        }
        r.cleaned = isEmpty();
        return r;
    }

    /** The head comes off once; limbs up to MAX_LIMBS times; the body never. */
    private boolean mayComeOff(int part) {
        // Only the head and the limbs can ever come off.
        return part == CarcassMath.HEAD ? !headOff
            : part == CarcassMath.LIMBS && limbsOff < CarcassMath.MAX_LIMBS;
    }

    /** Hand plucking: pluckable items from the struck part first, then body, limbs and head. */
    private void pluck(Blow b, RandomSource random, Result r) {
        // The struck part may repeat the body. A second visit takes nothing, because the first
        // stops only once the quota is met or no pluckables remain.
        int[] order = {b.part() >= 0 && b.part() < CarcassMath.PARTS ? b.part() : CarcassMath.BODY,
            CarcassMath.BODY, CarcassMath.LIMBS, CarcassMath.HEAD};
        // Quota is at least 1. taken counts every unit split off, including units lost to a failed
        // keep roll.
        int most = Math.max(1, b.pluck()), taken = 0;
        for (int p : order) {
            // the part's loot first, then its extras, which are kept only by chance
            taken += pluckFrom(parts.get(p), most - taken, 1.0, random, r.out);
            if (taken < most) taken += pluckFrom(extras.get(p), most - taken, b.salvage()[CarcassMath.SKIN], random, r.out);
            if (taken >= most) break;
        }
        // Refused only when no pluckable unit was found anywhere.
        if (taken == 0) r.refused = true;
        else r.layer = CarcassMath.SKIN;
        r.cleaned = isEmpty();
    }

    private static int pluckFrom(List<ItemStack> list, int most, double keep, RandomSource random, List<ItemStack> out) {
        int taken = 0;
        // Walks from the end so removing an emptied stack does not skip one. Each unit goes to out
        // as its own one-count stack, not merged.
        for (int i = list.size() - 1; i >= 0 && taken < most; i--) {
            var s = list.get(i);
            if (!CarcassMath.plucks(Butchery.kindOf(s))) continue;
            var one = s.split(1);
            taken++;
            // Main loot passes keep 1.0 and never consumes a random roll.
            if (keep >= 1.0 || random.nextDouble() < keep) out.add(one);
            if (s.isEmpty()) list.remove(i);
        }
        return taken;
    }

    /** Shearing takes the skin layer of the first part holding any: the struck part, then body, limbs, head. */
    private void shear(int part, Blow b, RandomSource random, Result r) {
        int[] order = {part, CarcassMath.BODY, CarcassMath.LIMBS, CarcassMath.HEAD};
        // Only the first part holding any skin is sheared; one blow never touches two parts.
        for (int p : order) if (holds(p, CarcassMath.SKIN)) {
            r.layer = CarcassMath.SKIN;
            take(p, CarcassMath.SKIN, b, false, random, r.out);
            break;
        }
        // No part held skin, so the shears did nothing.
        if (r.layer < 0) r.refused = true;
        r.cleaned = isEmpty();
    }

    /** Frees and rolls one blow's take from both of a part's groups at a layer. */
    private void take(int p, int layer, Blow b, boolean severed, RandomSource random, List<ItemStack> out) {
        // The salvage array is indexed by layer, so a blow needs an entry for each of the three
        // layers.
        double keep = b.salvage()[layer];
        // chopping tools ruin the extras of the skin layer
        if (layer == CarcassMath.SKIN && b.tool().chops()) keep = 0;
        // Main loot is always kept; only extras risk being lost.
        takeFrom(parts.get(p), layer, b.tool(), severed, 1.0, random, out);
        takeFrom(extras.get(p), layer, b.tool(), severed, keep, random, out);
    }

    /** Moves all of a part's layer out of both groups. */
    private void takeAll(int p, int layer, Blow b, RandomSource random, List<ItemStack> out) {
        // Same salvage rule as take, applied to whole stacks.
        double keep = layer == CarcassMath.SKIN && b.tool().chops() ? 0.0 : b.salvage()[layer];
        moveAll(parts.get(p), layer, 1.0, random, out);
        moveAll(extras.get(p), layer, keep, random, out);
    }

    private static void takeFrom(List<ItemStack> list, int layer, CarcassMath.Tool tool, boolean severed,
        double keep, RandomSource random, List<ItemStack> out) {
        for (int i = list.size() - 1; i >= 0; i--) {
            var s = list.get(i);
            if (Butchery.kindOf(s).layer != layer) continue;
            // Example: a knife on a 7-stack of skin frees 4 and leaves 3; a blade on 7 flesh frees
            // 3.
            var freed = s.split(CarcassMath.freedBy(tool, s.getCount(), severed, layer));
            // Removing at index i is fine because the walk runs backward.
            if (s.isEmpty()) list.remove(i);
            kept(freed, keep, random, out);
        }
    }

    private static void moveAll(List<ItemStack> list, int layer, double keep, RandomSource random, List<ItemStack> out) {
        for (int i = list.size() - 1; i >= 0; i--) {
            var s = list.get(i);
            if (Butchery.kindOf(s).layer != layer) continue;
            list.remove(i);
            kept(s, keep, random, out);
        }
    }

    /** Adds what a blow took to out, keeping each unit with chance keep. */
    private static void kept(ItemStack s, double keep, RandomSource random, List<ItemStack> out) {
        if (s.isEmpty()) return;
        if (keep < 1.0) {
            int n = 0;
            // Each unit rolls on its own: keep 0 loses everything, and keep 0.5 on 6 units keeps
            // about 3.
            for (int i = 0; i < s.getCount(); i++) if (keep > 0 && random.nextDouble() < keep) n++;
            if (n <= 0) return;
            s = s.copyWithCount(n);
        }
        // top up an earlier take so the result lands as stacks, not units
        for (var o : out)
            if (Stacks.sameItemSameData(o, s) && o.getCount() + s.getCount() <= o.getMaxStackSize()) {
                // Merges only when the combined count fits one stack; otherwise the take goes in
                // as a new stack.
                o.grow(s.getCount());
                return;
            }
        out.add(s);
    }

    /** Whether the part's loot or extras hold anything of the layer. */
    private boolean holds(int p, int layer) {
        for (var list : List.of(parts.get(p), extras.get(p)))
            for (var s : list) if (Butchery.kindOf(s).layer == layer) return true;
        return false;
    }

    private int outermost(int p) {
        for (int layer = CarcassMath.SKIN; layer < CarcassMath.LAYERS; layer++) if (holds(p, layer)) return layer;
        // A bare part gives LAYERS (3), which loses to any held layer when stage() takes the
        // minimum.
        return CarcassMath.LAYERS;
    }

    /** Where a severing blow worked: its shallowest freed layer. */
    private static int outermostTaken(int p, Result r) {
        // 3 is above every layer, so any freed stack lowers it.
        int a = 3;
        for (var s : r.out) a = Math.min(a, Butchery.kindOf(s).layer);
        if (a >= CarcassMath.LAYERS) a = CarcassMath.BODY; // nothing freed: count it as flesh
        return a;
    }

    private boolean partEmpty(int p) {
        return parts.get(p).isEmpty() && extras.get(p).isEmpty();
    }

    /** Empties the carcass, returning what the parts held whole; the extras are dropped. */
    public List<ItemStack> rest() {
        // Returns the held stacks themselves, not copies, and clears every list so nothing stays
        // shared.
        var out = new ArrayList<ItemStack>();
        for (var part : parts) {
            out.addAll(part);
            part.clear();
        }
        for (var part : extras) part.clear();
        return out;
    }

    private int fullest() {
        int best = -1;
        for (int p = 0; p < CarcassMath.PARTS; p++) {
            int here = count(parts.get(p)) + count(extras.get(p));
            // Ties keep the lower index because only a strictly larger count wins; -1 means every
            // part is empty.
            if (here > 0 && (best < 0 || here > count(parts.get(best)) + count(extras.get(best)))) best = p;
        }
        return best;
    }

    /**
     * Indexed by the part constants, matching the list order in parts and extras.
     */
    private static final String[] PART_KEYS = {"Head", "Body", "Limbs"};
    private static final String[] EXTRA_KEYS = {"HeadExtra", "BodyExtra", "LimbsExtra"};

    public CompoundTag save() {
        var t = new CompoundTag();
        t.putInt("Cuts", cuts);
        t.putInt("Done", done);
        t.putBoolean("Bleeds", bleeds);
        t.putBoolean("Bony", bony);
        for (int p = 0; p < CarcassMath.PARTS; p++) {
            t.put(PART_KEYS[p], list(parts.get(p)));
            t.put(EXTRA_KEYS[p], list(extras.get(p)));
        }
        // The tag gets its own array rather than the live one.
        t.putIntArray("Start", start.clone());
        t.putBoolean("HeadOff", headOff);
        t.putInt("LimbsOff", limbsOff);
        t.putInt("Bones", bones);
        return t;
    }

    private static ListTag list(List<ItemStack> stacks) {
        var list = new ListTag();
        for (var s : stacks) list.add(Stacks.save(s));
        return list;
    }

    public static Carcass load(CompoundTag t) {
        // Goes through the constructor, so a stored Cuts below 1 comes back as 1.
        var c = new Carcass(t.getInt("Cuts"), t.getBoolean("Bleeds"), t.getBoolean("Bony"));
        c.done = t.getInt("Done");
        for (int p = 0; p < CarcassMath.PARTS; p++) {
            read(t.getList(PART_KEYS[p], Tag.TAG_COMPOUND), c.parts.get(p));
            read(t.getList(EXTRA_KEYS[p], Tag.TAG_COMPOUND), c.extras.get(p));
        }
        // no stored start: take it from what is held now
        var start = t.getIntArray("Start");
        // Only an array of exactly three is trusted; anything else rebuilds start from the loaded
        // contents, so the readout then starts at 0.
        if (start.length == CarcassMath.PARTS) System.arraycopy(start, 0, c.start, 0, CarcassMath.PARTS);
        else c.started();
        c.headOff = t.getBoolean("HeadOff");
        c.limbsOff = t.getInt("LimbsOff");
        c.bones = t.getInt("Bones");
        return c;
    }

    private static void read(ListTag from, List<ItemStack> into) {
        for (var tag : from) {
            // Elements are read as compounds, matching the TAG_COMPOUND type asked for in load;
            // empty stacks are skipped.
            var s = Stacks.load((CompoundTag) tag);
            if (!s.isEmpty()) into.add(s);
        }
    }
}
