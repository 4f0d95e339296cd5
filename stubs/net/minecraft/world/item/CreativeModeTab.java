// Stand-in for Minecraft's CreativeModeTab, used by the tests and the example only.
package net.minecraft.world.item;

public class CreativeModeTab {
    public boolean contains(ItemStack stack) {
        return stack.getItem().tab == this;
    }
}
