/*
 * Finds which limbs an entity wears prosthetics on, and whether each one is wooden. It scans
 * Curios slots through reflection and classifies every non-empty stack by its slot id and item id
 * path. The result is folded into an int: one bit per limb at the region's ordinal, and one wood
 * bit eight places higher. bits() caches that int per entity per game tick, and material(),
 * fitted() and any() decode it. A hand-set entry from fitForTests wins over Curios, and the
 * prosthetics setting turns everything off.
 */
package dev.tomer.visceral.compat;

import dev.tomer.visceral.EntityKeys;
import dev.tomer.visceral.LogOnce;
import dev.tomer.visceral.combat.BodyRegion;
import dev.tomer.visceral.config.VisceralConfig;
import dev.tomer.visceral.platform.ModList;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Prosthetic limbs worn in a Curios slot: a Curios item whose slot or item id
 * contains "prosthe" and names a limb (left/right × arm/leg) counts as that
 * limb while worn. A limb needs exactly one side AND exactly one of the
 * arm ("arm"/"hand") or leg ("leg"/"foot"/"feet") markers. A wooden one has
 * wood/oak/peg/stick in the item id; anything else is metal.
 *
 * <p>Curios is reached reflectively —
 * {@code top.theillusivec4.curios.api.CuriosApi.getCuriosInventory(LivingEntity)},
 * unwrapped, then {@code getCurios()} → map of slot-id → stacks-handler with
 * {@code getSlots()}/{@code getStackInSlot(int)} (methods resolved once,
 * cached). No Curios, nothing happens; a read that throws disables further
 * reads.
 */
public final class Prosthetics {
    /** Curios' mod id. */
    public static final String CURIOS = "curios";

    /** A prosthetic and the limb it stands in for. */
    public record Fit(BodyRegion region, boolean wood) {
    }

    /**
     * Weakly keyed by entity, and each value is {game time, bits}, so a second query in the same
     * tick reuses the scan instead of invoking Curios again.
     */
    private static final Map<LivingEntity, long[]> SEEN = Collections.synchronizedMap(EntityKeys.weakMap()); // one Curios read per entity per tick
    /**
     * Also weakly keyed; when an entity has an entry here, its bits are returned as they are and
     * Curios is never read for it.
     */
    private static final Map<LivingEntity, Integer> FITTED = Collections.synchronizedMap(EntityKeys.weakMap()); // tests stand these in: limb bits fitted, material bits wood

    /**
     * All three are set together on the first read, and getCuriosInventory doubles as the
     * not-yet-resolved marker.
     */
    private static Method getCuriosInventory, getCurios, getStacks; // resolved once; see read()
    private static boolean broken; // one failed read takes Curios off our tick path
    /** The last cripple command we ran. */
    @Nullable
    public static volatile String lastCrippleCommand;
    /**
     * Null until the first curios() call; after that the mod-list answer is kept for the session.
     */
    private static Boolean curiosLoaded; // checked once

    private Prosthetics() {
    }

    /**
     * The prosthetic this Curios item stands in for, by its slot id and the
     * item's id path — or null when neither names a limb.
     */
    @Nullable
    public static Fit classify(String slot, String item) {
        String s = slot.toLowerCase(Locale.ROOT), i = item.toLowerCase(Locale.ROOT);
        if (!s.contains("prosthe") && !i.contains("prosthe")) {
            return null;
        }
        // The item id is tried before the slot id, so an item naming its own side and limb
        // overrides the slot; for example, slot "prosthetic" with item "wooden_left_leg" gives a
        // wooden left leg.
        BodyRegion region = limb(i);
        if (region == null) {
            region = limb(s);
        }
        if (region == null) {
            return null;
        }
        // Wood is judged from the item id only; the slot id never makes a limb wooden.
        boolean wood = i.contains("wood") || i.contains("oak") || i.contains("peg") || i.contains("stick");
        return new Fit(region, wood);
    }

    @Nullable
    private static BodyRegion limb(String text) {
        boolean left = text.contains("left"), right = text.contains("right");
        if (left == right) {
            return null; // neither side, or both
        }
        boolean arm = text.contains("arm") || text.contains("hand"), leg = text.contains("leg") || text.contains("foot") || text.contains("feet");
        if (arm == leg) {
            return null; // "left_arm_and_leg"
        }
        return arm ? (left ? BodyRegion.LEFT_ARM : BodyRegion.RIGHT_ARM)
                : (left ? BodyRegion.LEFT_LEG : BodyRegion.RIGHT_LEG);
    }

    /**
     * The <em>material</em> of this worn side: {@code "wood"}, {@code "metal"},
     * or null (no prosthetic, or not a limb).
     */
    @Nullable
    public static String material(LivingEntity entity, @Nullable BodyRegion region) {
        // Non-limb regions can never carry a prosthetic, so they are rejected before any lookup or
        // Curios read.
        if (region == null || !region.isLimb()) {
            return null;
        }
        int bits = bits(entity);
        // Worked example: for a region with ordinal 2, the fitted test is bit 1<<2 = 4 and the
        // wood test is bit 1<<10 = 1024; bits 1028 gives "wood", bits 4 gives "metal" and bits 0
        // gives null.
        if ((bits & 1 << region.ordinal()) == 0) {
            return null;
        }
        return (bits & 1 << (8 + region.ordinal())) != 0 ? "wood" : "metal";
    }

    /** {@link #material(LivingEntity, BodyRegion)} taking the region name. */
    @Nullable
    public static String material(LivingEntity entity, String region) {
        BodyRegion r;
        try {
            r = BodyRegion.valueOf(region.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return material(entity, r);
    }

    /** This entity wears a prosthetic on this side. */
    public static boolean fitted(LivingEntity entity, @Nullable BodyRegion region) {
        return material(entity, region) != null;
    }

    /** This entity wears ANY prosthetic. */
    public static boolean any(LivingEntity entity) {
        // Wood bits are counted too, but a wood bit is only ever set together with its limb bit,
        // so any nonzero value means a fitted limb.
        return bits(entity) != 0;
    }

    /**
     * Runs {@code cripple <region> true} for a server player's limb, when
     * crippling lost limbs is on and a {@code cripple} command is registered.
     * The command is recorded in {@link #lastCrippleCommand} either way.
     */
    public static void tellCripple(Player player, BodyRegion region) {
        if (!(player instanceof ServerPlayer sp) || !region.isLimb() || !VisceralConfig.setting(VisceralConfig.COMMON.crippleLostLimbs)) {
            return;
        }
        // For example, the right-leg region yields the text "cripple right_leg true".
        String command = "cripple " + region.name().toLowerCase(Locale.ROOT) + " true";
        // This is recorded before the dispatcher check, so it is set even when no such command
        // exists on this server.
        Prosthetics.lastCrippleCommand = command;
        MinecraftServer server = sp.getServer();
        if (server == null || server.getCommands().getDispatcher().getRoot().getChild("cripple") == null) {
            return; // no cripple command registered
        }
        server.getCommands().performPrefixedCommand(sp.createCommandSourceStack().withPermission(2).withSuppressedOutput(), command);
    }

    /** Test/compat hook: stand a prosthetic in (or take it off) without Curios. */
    public static void fitForTests(LivingEntity entity, @Nullable BodyRegion region, boolean wood) {
        if (region == null) {
            FITTED.remove(entity);
        } else {
            // Fits accumulate: merge ORs the new limb and wood bits into any earlier ones, so
            // fitting two limbs keeps both; only a null region clears the entity.
            FITTED.merge(entity, (1 << region.ordinal()) | (wood ? (1 << (8 + region.ordinal())) : 0), (a, b) -> a | b);
        }
        SEEN.remove(entity);
    }

    /** Folded bits: bit per limb fitted, bit per wooden limb. */
    private static int bits(LivingEntity entity) {
        if (!VisceralConfig.setting(VisceralConfig.COMMON.prosthetics)) {
            return 0;
        }
        // The isEmpty check skips the map lookup in the usual case, where nothing is hand-fitted.
        Integer byHand = FITTED.isEmpty() ? null : FITTED.get(entity);
        if (byHand != null) {
            return byHand;
        }
        if (!curios()) {
            return 0;
        }
        long now = entity.level().getGameTime();
        long[] seen = SEEN.get(entity);
        // A cache hit needs the same game time; any later tick forces a fresh read.
        if (seen != null && seen[0] == now) {
            return (int) seen[1];
        }
        int bits = read(entity);
        SEEN.put(entity, new long[]{now, bits});
        return bits;
    }

    private static boolean curios() {
        if (curiosLoaded == null) {
            try {
                curiosLoaded = ModList.get() != null && ModList.get().isLoaded(CURIOS);
            } catch (RuntimeException | LinkageError e) {
                curiosLoaded = false; // no mod list available
            }
        }
        // The broken flag is read on every call, so after one failed read no further Curios reads
        // happen for the session.
        return curiosLoaded && !broken;
    }

    /**
     * Unwrap a {@code java.util.Optional}, or any object whose {@code resolve()}
     * returns one, to its value, or null.
     */
    @Nullable
    private static Object unwrap(@Nullable Object optional) throws ReflectiveOperationException {
        if (optional instanceof Optional<?> opt) {
            return opt.orElse(null);
        }
        if (optional == null) {
            return null;
        }
        // An object that is not an Optional must expose a public resolve(); if it does not, the
        // reflective exception reaches read() and disables Curios.
        Object resolved = optional.getClass().getMethod("resolve").invoke(optional);
        return resolved instanceof Optional<?> r ? r.orElse(null) : null;
    }

    private static int read(LivingEntity entity) {
        try {
            // Classes and methods are looked up by name on first use; a missing class or method
            // throws here and lands in the catch below.
            if (getCuriosInventory == null) {
                Class<?> api = Class.forName("top.theillusivec4.curios.api.CuriosApi");
                getCuriosInventory = api.getMethod("getCuriosInventory", LivingEntity.class);
                getCurios = Class.forName("top.theillusivec4.curios.api.type.capability.ICuriosItemHandler").getMethod("getCurios");
                // The per-slot handler: ICurioStacksHandler.getStacks()
                // (getSlots/getStackInSlot).
                getStacks = Class.forName("top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler").getMethod("getStacks");
            }
            // The static getCuriosInventory returns a wrapper, and unwrap turns it into the
            // handler, or into null when the entity has no Curios inventory.
            Object handler = unwrap(getCuriosInventory.invoke(null, entity));
            if (handler == null) {
                return 0;
            }
            Object curios = getCurios.invoke(handler);
            if (!(curios instanceof Map<?, ?> slots)) {
                return 0;
            }
            int bits = 0;
            for (Map.Entry<?, ?> e : slots.entrySet()) {
                Object stacks = getStacks.invoke(e.getValue());
                if (stacks == null) {
                    continue;
                }
                Method size = stacks.getClass().getMethod("getSlots");
                Method at = stacks.getClass().getMethod("getStackInSlot", int.class);
                String slot = String.valueOf(e.getKey());
                int count = (Integer) size.invoke(stacks);
                for (int i = 0; i < count; i++) {
                    Object item = at.invoke(stacks, i);
                    if (!(item instanceof ItemStack stack) || stack.isEmpty()) {
                        continue;
                    }
                    ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
                    // An item without a registry key is classified by an empty path, so only the
                    // slot id can name the limb.
                    Fit fit = classify(slot, id == null ? "" : id.getPath());
                    if (fit != null) {
                        // Several stacks on the same limb just set the same bits again, so a limb
                        // worn both wooden and plain stays marked wooden.
                        bits |= 1 << fit.region().ordinal();
                        if (fit.wood()) {
                            bits |= 1 << (8 + fit.region().ordinal());
                        }
                    }
                }
            }
            return bits;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Any failure, even in a single slot, zeroes this entity's result and sets broken,
            // which curios() then reports as Curios being absent.
            broken = true;
            LogOnce.warn("reading Curios for prosthetic limbs", e); // once — we're on the tick path
            return 0;
        }
    }
}
