// Stand-in for Minecraft's CreativeModeTabs (three of its tabs), used by the tests and the example only.
package net.minecraft.world.item;

import java.util.List;

public final class CreativeModeTabs {
    public static final CreativeModeTab BUILDING_BLOCKS = new CreativeModeTab();
    public static final CreativeModeTab NATURAL_BLOCKS = new CreativeModeTab();
    public static final CreativeModeTab INGREDIENTS = new CreativeModeTab();

    private CreativeModeTabs() {}

    public static List<CreativeModeTab> allTabs() {
        return List.of(BUILDING_BLOCKS, NATURAL_BLOCKS, INGREDIENTS);
    }
}
