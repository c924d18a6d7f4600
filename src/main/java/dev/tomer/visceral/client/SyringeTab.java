/*
 * Watches SyringeSwitch once per client tick and, only when its value differs from the last one
 * seen, rebuilds the mod's creative tab and the search tab with display parameters taken from the
 * current player and level. The Boolean field is null until a world is loaded, so the first tick
 * in a world only records the value.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.chem.SyringeSwitch;
import dev.tomer.visceral.item.VisceralItems;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;

/**
 * Rebuilds Visceral's creative tab and the search tab whenever {@link SyringeSwitch} flips, so the
 * Syringe shows or hides to match.
 */
final class SyringeTab {
    /** Whether the item is showing, so a rebuild happens only when it changes. */
    private static Boolean shown;

    private SyringeTab() {}

    /** Called every client tick; forgets the state while no world is loaded. */
    static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            shown = null;
            return;
        }
        boolean on = SyringeSwitch.on();
        // The first tick after a world loads only records the value, so joining a world does not
        // trigger a rebuild.
        if (shown == null) {
            shown = on;
            return;
        }
        // shown is unboxed against the primitive on, so this compares values, not references.
        if (shown == on) {
            return;
        }
        shown = on;
        // Filters on operator status too, so ask with the player's real permission.
        var params = new CreativeModeTab.ItemDisplayParameters(mc.player.connection.enabledFeatures(),
                mc.player.canUseGameMasterBlocks() && mc.options.operatorItemsTab().get(),
                mc.level.registryAccess());
        // params is built only on an actual change, so the per-tick cost with no change is two
        // comparisons.
        VisceralItems.TAB.get().buildContents(params);
        // And the search tab, which lists the syringe as well.
        CreativeModeTabs.searchTab().buildContents(params);
    }
}
