/*
 * Holds the mutable state of one dead body and converts it to and from two formats. The network
 * form is written field by field, so write() and read() must keep the same order and types. The
 * save form is an NBT compound read by tag name, so a missing tag loads as the getter's default.
 * On the server, diedAt and heldUntil are absolute times; on a received copy they are negated
 * amounts. age() and heldLeft() tell the two apart by sign.
 */
package dev.tomer.visceral.sync;

import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.chem.MaterialForm;
import dev.tomer.visceral.loot.Carcass;
import dev.tomer.visceral.platform.Stacks;
import dev.tomer.visceral.remains.RotSchedule;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * One dead body as the mod remembers it: where it is, what it wore, and what has been done
 * to it. Sent to clients with {@link #write} and saved with {@link #save}.
 */
public final class BodyRecord {

    /** most carve entries kept, written or read */
    public static final int MAX_CARVES = 32;

    /**
     * Set only by the constructor. load() takes it as a parameter, and save() never writes it.
     */
    public final int deadId;

    /** A persistent key for this body, kept across saves. */
    public UUID key = UUID.randomUUID();

    /**
     * Saved and loaded, but never sent by write().
     */
    public int ropes;
    /** time subtracted from the body's age when working out its rot stage */
    public long hung;

    /** Players this body has been marked gone for. Saved with the record. */
    public final Set<UUID> goneFor = new HashSet<>();
    /** most entries of {@link #goneFor} read back from a save */
    public static final int MAX_GONE_FOR = 64;

    public final String type;
    @Nullable
    public final UUID profileId;
    public final String name;

    /**
     * Where the body died. The constructor also starts x, y and z here.
     */
    public final double dx, dy, dz;
    public final float yaw;
    /** when it died; a negative value is its age, negated */
    public final long diedAt;

    /** the body's current position */
    public double x, y, z;
    public int lost;
    /**
     * cuts goes over the wire as a fixed four-byte int, while lost is a varint, so read() must use
     * the matching calls for each.
     */
    public int cuts;
    /** what it wore or held at death */
    public final ItemStack[] gear;
    /** most gear stacks read off the wire */
    private static final int CARCASS_LIMIT = 16;
    public final List<CarveEntry> carves = new ArrayList<>();
    public boolean baby;
    /** the ordinal of the liquid it holds, or -1 for none */
    public int held = -1;
    // when the held liquid runs out; negative values are the time left, negated
    public long heldUntil;

    // the resting pose and place
    @Nullable
    public byte[] pose;
    /** where the body was laid to rest */
    public double px, py, pz;

    /** The mob's look as saved NBT (see {@link BodyLook}), or null. */
    @Nullable
    public CompoundTag look;

    /**
     * What butchering has taken out of this body.
     */
    @Nullable
    public Carcass carcass;

    /**
     * What carving took, four bytes.
     */
    @Nullable
    public byte[] carved;

    /** The ordinal of what the body is made of, or -1 for none. */
    public int form = -1;

    /** Tie bits, two of them. */
    public int ties;

    public BodyRecord(
            int deadId,
            String type,
            @Nullable UUID profileId,
            String name,
            double dx,
            double dy,
            double dz,
            float yaw,
            long diedAt,
            ItemStack[] gear
    ) {
        this.deadId = deadId;
        this.type = type;
        this.profileId = profileId;
        this.name = name;
        this.dx = dx;
        this.dy = dy;
        this.dz = dz;
        this.yaw = yaw;
        this.diedAt = diedAt;
        this.x = dx;
        this.y = dy;
        this.z = dz;
        this.gear = gear;
    }

    /**
     * A null liquid stores -1. The until value is kept as given, and heldLeft() reads a
     * non-negative one as an absolute time.
     */
    public void holds(@Nullable Liquid liquid, long until) {
        this.held = liquid == null ? -1 : liquid.ordinal();
        this.heldUntil = until;
    }

    /** Time left on the held liquid; a negative {@link #heldUntil} already is that time, negated. */
    public long heldLeft(long now) {
        // Example: a heldUntil of 500 gives 80 at now 420 and 0 at now 600. A received heldUntil
        // of -80 gives 80 whatever now is.
        return heldUntil >= 0 && now >= 0 ? Math.max(0, heldUntil - now) : -heldUntil;
    }

    public void addCarve(CarveEntry e) {
        // when full, drop the oldest entry, but keep a killing stroke at the front
        if (carves.size() >= MAX_CARVES) {
            // Example when the list is full and the entry at index 0 returns true from killing():
            // index 1 is removed instead, so that entry stays first and the list stays at
            // MAX_CARVES.
            carves.remove(!carves.isEmpty() && carves.get(0).killing() && carves.size() > 1 ? 1 : 0);
        }
        carves.add(e);
    }

    /** Sets the resting pose and place, and moves the body there. */
    public void rest(byte[] pose, double x, double y, double z) {
        // The pose array is kept by reference.
        this.pose = pose;
        this.px = x;
        this.py = y;
        this.pz = z;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Example: a diedAt of 1000 at now 1200 gives 200, and a diedAt later than now clamps to 0. A
     * received record holds diedAt -200 and gives 200 for any now.
     */
    public long age(long now) {
        // a negative diedAt is a received age, negated
        return diedAt >= 0 && now >= 0 ? Math.max(0, now - diedAt) : -diedAt;
    }

    public RotSchedule.Stage rotStage(long now) {
        // hung is subtracted before the age is staged, clamped at zero, so hung time does not
        // count toward the rot stage.
        return RotSchedule.stageAt(Math.max(0, age(now) - hung));
    }

    /** When the body was last touched, {@code -1} until it has been. */
    public long touchedAt = -1;

    /** Time since death or the last touch, whichever is later. */
    public long timeRun(long now) {
        // A touchedAt of -1 loses the max to any non-negative diedAt, so an untouched body counts
        // from death. Example: diedAt 100, touchedAt 400 and now 700 give 300.
        return Math.max(0L, now - Math.max(diedAt, touchedAt));
    }

    public void write(FriendlyByteBuf buf, long now) {
        buf.writeVarInt(deadId);
        buf.writeUtf(type);
        buf.writeBoolean(profileId != null);
        if (profileId != null) {
            buf.writeUUID(profileId);
        }
        buf.writeUtf(name);
        buf.writeDouble(dx);
        buf.writeDouble(dy);
        buf.writeDouble(dz);
        buf.writeFloat(yaw);
        // Sends a ready age, less hung, instead of diedAt; read() stores it negated.
        buf.writeVarLong(Math.max(0, now - diedAt - hung));
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.writeVarInt(lost);
        buf.writeInt(cuts);
        buf.writeVarInt(gear.length);
        for (ItemStack s : gear) {
            Stacks.write(buf, s);
        }
        buf.writeVarInt(carves.size());
        for (CarveEntry e : carves) {
            e.write(buf);
        }
        buf.writeBoolean(pose != null);
        if (pose != null) {
            buf.writeByteArray(pose);
            buf.writeDouble(px);
            buf.writeDouble(py);
            buf.writeDouble(pz);
        }
        buf.writeBoolean(baby);
        // shifted by one so -1 (none) is written as 0
        buf.writeVarInt(held + 1);
        // Only the remaining time is sent, or 0 when nothing is held. read() stores it negated in
        // heldUntil, so heldLeft() returns it unchanged.
        buf.writeVarLong(held < 0 ? 0 : heldLeft(now));
        // look may be null, and writeNbt and readNbt carry a null tag through as null.
        buf.writeNbt(look);
        // Shifted by one like held, so -1 goes out as 0.
        buf.writeVarInt(form + 1);
        // Sent as a single byte; read() keeps only the low two bits.
        buf.writeByte(ties);
    }

    public static BodyRecord read(FriendlyByteBuf buf) {
        int id = buf.readVarInt();
        String type = buf.readUtf();
        UUID profile = buf.readBoolean() ? buf.readUUID() : null;
        String name = buf.readUtf();
        double dx = buf.readDouble();
        double dy = buf.readDouble();
        double dz = buf.readDouble();
        float yaw = buf.readFloat();
        long age = buf.readVarLong();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        int lost = buf.readVarInt();
        int cuts = buf.readInt();
        int n = Math.min(buf.readVarInt(), CARCASS_LIMIT);
        ItemStack[] gear = new ItemStack[n];
        for (int i = 0; i < n; i++) {
            gear[i] = Stacks.read(buf);
        }

        // the age is stored negated in diedAt
        BodyRecord r = new BodyRecord(id, type, profile, name, dx, dy, dz, yaw, -age, gear);
        r.x = x;
        r.y = y;
        r.z = z;
        r.lost = lost;
        r.cuts = cuts;
        // counts read off the wire are capped
        int carves = Math.min(buf.readVarInt(), MAX_CARVES);
        for (int i = 0; i < carves; i++) {
            r.carves.add(CarveEntry.read(buf));
        }
        if (buf.readBoolean()) {
            // A pose longer than 481 bytes makes readByteArray throw instead of being cut short.
            byte[] pose = buf.readByteArray(481);
            r.rest(pose, buf.readDouble(), buf.readDouble(), buf.readDouble());
            // rest moved the body; put back the position that was sent
            r.x = x;
            r.y = y;
            r.z = z;
        }
        r.baby = buf.readBoolean();
        // Undoes the shift from write(), so a 0 on the wire becomes -1 before liveOrdinal sees it.
        r.held = Liquid.liveOrdinal(buf.readVarInt() - 1);
        // The received time left is stored negated, the same convention diedAt uses.
        r.heldUntil = -buf.readVarLong();
        r.look = buf.readNbt();
        // Undoes the +1 shift, and formOrdinal turns an ordinal with no matching form into -1.
        r.form = formOrdinal(buf.readVarInt() - 1);
        r.ties = tiesOf(buf.readByte());
        return r;
    }

    /** Only the two tie bits. */
    public static int tiesOf(int v) {
        // Example: 7 gives 3, and a byte of -1 also gives 3 because the widened int has all ones
        // in its low bits.
        return v & 3;
    }

    /** The ordinal if it names a material form, else -1. */
    static int formOrdinal(int ordinal) {
        return MaterialForm.byOrdinal(ordinal) == null ? -1 : ordinal;
    }

    @Nullable
    public MaterialForm form() {
        return MaterialForm.byOrdinal(form);
    }

    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        // Key, Ropes, Hung and Touched are saved here but never sent by write().
        t.putUUID("Key", key);
        t.putInt("Ropes", ropes);
        t.putLong("Hung", hung);
        t.putString("Type", type);
        if (profileId != null) {
            t.putUUID("Profile", profileId);
        }
        t.putString("Name", name);
        t.putDouble("Dx", dx);
        t.putDouble("Dy", dy);
        t.putDouble("Dz", dz);
        t.putFloat("Yaw", yaw);
        t.putLong("Died", diedAt);
        t.putLong("Touched", touchedAt);
        t.putDouble("X", x);
        t.putDouble("Y", y);
        t.putDouble("Z", z);
        t.putInt("Lost", lost);
        t.putInt("Cuts", cuts);
        ListTag worn = new ListTag();
        for (ItemStack s : gear) {
            worn.add(Stacks.save(s));
        }
        t.put("Gear", worn);
        ListTag blows = new ListTag();
        for (CarveEntry e : carves) {
            // each entry is saved in its network format
            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            e.write(buf);
            byte[] bytes = new byte[buf.readableBytes()];
            buf.readBytes(bytes);
            blows.add(new ByteArrayTag(bytes));
        }
        t.put("Carves", blows);
        t.putBoolean("Baby", baby);
        // Held is saved as the raw ordinal and HeldUntil as the raw stored time, unlike write(),
        // which shifts the ordinal and sends only the time left.
        t.putInt("Held", held);
        t.putLong("HeldUntil", heldUntil);
        if (pose != null) {
            t.putByteArray("Pose", pose);
            t.putDouble("Px", px);
            t.putDouble("Py", py);
            t.putDouble("Pz", pz);
        }
        if (look != null) {
            // The look is copied, so later changes to the record's tag do not alter the saved
            // compound.
            t.put("Look", look.copy());
        }
        // An empty carcass is left out, and load() also turns an empty loaded carcass into null.
        if (carcass != null && !carcass.isEmpty()) {
            t.put("Butchery", carcass.save());
        }
        if (carved != null) {
            t.putByteArray("Carved", carved.clone());
        }
        MaterialForm made = MaterialForm.byOrdinal(form);
        if (made != null) {
            // Saved by the form's id string, not its ordinal, so load() resolves it with byId.
            t.putString("Form", made.id);
        }
        if (!goneFor.isEmpty()) {
            ListTag gone = new ListTag();
            for (UUID u : goneFor) {
                gone.add(NbtUtils.createUUID(u));
            }
            t.put("GoneFor", gone);
        }
        if (ties != 0) {
            // omitted when zero
            t.putByte("Ties", (byte) ties);
        }
        return t;
    }

    /**
     * @param id the id the loaded body gets
     */
    public static BodyRecord load(CompoundTag t, int id) {
        // Missing tags read as the getters' defaults, such as zero numbers and empty lists.
        ListTag worn = t.getList("Gear", Tag.TAG_COMPOUND);
        ItemStack[] gear = new ItemStack[worn.size()];
        for (int i = 0; i < gear.length; i++) {
            gear[i] = Stacks.load(worn.getCompound(i));
        }
        BodyRecord r = new BodyRecord(id,
                t.getString("Type"),
                t.hasUUID("Profile") ? t.getUUID("Profile") : null,
                t.getString("Name"),
                t.getDouble("Dx"),
                t.getDouble("Dy"),
                t.getDouble("Dz"),
                t.getFloat("Yaw"),
                t.getLong("Died"),
                gear);
        r.key = t.getUUID("Key");
        r.ropes = t.getInt("Ropes");
        r.hung = t.getLong("Hung");
        r.touchedAt = t.getLong("Touched");
        r.lost = t.getInt("Lost");
        r.cuts = t.getInt("Cuts");
        for (Tag blow : t.getList("Carves", Tag.TAG_BYTE_ARRAY)) {
            // a damaged entry is skipped, not the whole body
            try {
                r.carves.add(CarveEntry.read(new FriendlyByteBuf(
                        Unpooled.wrappedBuffer(((ByteArrayTag) blow).getAsByteArray()))));
            } catch (RuntimeException e) {
                LogOnce.warn("a saved body's wound", e);
            }
        }
        r.baby = t.getBoolean("Baby");
        // Read back as a raw ordinal with no shift, matching save().
        r.held = Liquid.liveOrdinal(t.getInt("Held"));
        r.heldUntil = t.getLong("HeldUntil");
        if (t.contains("Pose")) {
            r.rest(t.getByteArray("Pose"), t.getDouble("Px"), t.getDouble("Py"), t.getDouble("Pz"));
        }
        // `rest` sets the position as well - the saved one is set after it, so it wins
        r.x = t.getDouble("X");
        r.y = t.getDouble("Y");
        r.z = t.getDouble("Z");
        r.look = t.contains("Look", Tag.TAG_COMPOUND) ? t.getCompound("Look") : null;
        for (Tag u : t.getList("GoneFor", Tag.TAG_INT_ARRAY)) {
            // a bad id is skipped, not the rest
            try {
                // Entries past MAX_GONE_FOR are read but not added. Duplicates do not use up the
                // limit, because the set ignores them.
                if (r.goneFor.size() < MAX_GONE_FOR) {
                    r.goneFor.add(NbtUtils.loadUUID(u));
                }
            } catch (RuntimeException e) {
                LogOnce.warn("a saved body's players", e);
            }
        }
        if (t.contains("Butchery", Tag.TAG_COMPOUND)) {
            try {
                Carcass c = Carcass.load(t.getCompound("Butchery"));
                r.carcass = c.isEmpty() ? null : c;
            } catch (RuntimeException e) {
                // an unreadable carcass leaves the body as if never butchered
                LogOnce.warn("the loot a saved body held", e);
            }
        }
        // four bytes or nothing
        if (t.contains("Carved", Tag.TAG_BYTE_ARRAY) && t.getByteArray("Carved").length == 4) {
            r.carved = t.getByteArray("Carved");
        }
        // an unknown form id loads as no form
        MaterialForm made = MaterialForm.byId(t.getString("Form"));
        r.form = made == null ? -1 : made.ordinal();
        // Keeps only the low two bits of the saved byte, as read() does.
        r.ties = tiesOf(t.getByte("Ties"));
        return r;
    }
}
