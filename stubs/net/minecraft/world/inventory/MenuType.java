/*
 * Stand-in for the host's net.minecraft.world.inventory.MenuType: only the members the mod calls.
 */
package net.minecraft.world.inventory;

public class MenuType<T extends AbstractContainerMenu> {
    /**
     * Bare markers; the host's types also hold a menu factory.
     */
    public static final MenuType<ChestMenu> GENERIC_9x1 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x2 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x3 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x4 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x5 = new MenuType<>();
    public static final MenuType<ChestMenu> GENERIC_9x6 = new MenuType<>();
}
