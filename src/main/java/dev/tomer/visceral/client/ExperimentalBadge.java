/*
 * Draws a small badge over item slots and attaches it to the filled syringe and vial items of
 * every Experimental liquid. register walks all liquids and hands one shared instance to each
 * matching item present in the registry. render lifts the badge above the item's depth and blits a
 * 9x9 texel region from a 16x16 sheet.
 */
package dev.tomer.visceral.client;

import dev.tomer.visceral.Visceral;
import dev.tomer.visceral.chem.Liquid;
import dev.tomer.visceral.item.Experimental;
import dev.tomer.visceral.item.VisceralItems;
import dev.tomer.visceral.platform.client.event.ItemDecorator;
import dev.tomer.visceral.platform.client.event.RegisterItemDecorationsEvent;
import dev.tomer.visceral.platform.registry.RegistryObject;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The badge drawn on every filled syringe and vial whose liquid is
 * Experimental, in the slot's bottom-right corner.
 */
public final class ExperimentalBadge implements ItemDecorator {
  /** The badge's own texture sheet. */
  private static final ResourceLocation TEXTURE =
      Visceral.id("textures/gui/experimental_badge.png");

  /** Drawn size, texels of the 16x16 source. */
  static final int SIZE = 9;
  /** Inset from the slot corner, texels. */
  static final int AT = 7;

  /** Depth the badge is drawn at, above the item. */
  private static final float Z = 180F;

  private ExperimentalBadge() {}

  @Override
  public boolean render(GuiGraphics g, Font font, ItemStack stack, int x, int y) {
    // The pose is popped in finally, so the depth translation never carries over to later slot
    // drawing, even if blit throws.
    g.pose().pushPose();
    try {
      g.pose().translate(0F, 0F, Z);
      // This draws the top-left 9x9 region of the 16x16 sheet unscaled, at offset 7 on each axis,
      // so it covers slot pixels 7 to 15, the bottom-right corner.
      g.blit(TEXTURE, x + AT, y + AT, 0F, 0F, SIZE, SIZE, 16, 16);
    } finally {
      g.pose().popPose();
    }
    return false;
  }

  /** Attaches the badge to each Experimental liquid's filled syringe and vial. */
  static void register(RegisterItemDecorationsEvent event) {
    // One instance serves every registered item, since render keeps no per-item state.
    ExperimentalBadge badge = new ExperimentalBadge();
    for (Liquid l : Liquid.values()) {
      if (!Experimental.is(l)) continue;
      RegistryObject<Item> syringe = VisceralItems.FILLED.get(l);
      // Liquids that have no syringe or vial entry, or whose entry is not present, are skipped
      // rather than registered.
      if (syringe != null && syringe.isPresent()) event.register(syringe.get(), badge);
      RegistryObject<Item> vial = VisceralItems.VIALS.get(l);
      if (vial != null && vial.isPresent()) event.register(vial.get(), badge);
    }
  }
}
