// Stand-in for Minecraft's CopperGolem, used by the tests and the example only.
package net.minecraft.world.entity.animal.coppergolem;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.item.ItemStack;

public class CopperGolem {
    private final CompoundTag persistentData = new CompoundTag();
    private final PathNavigation navigation;
    private ItemStack mainHand = ItemStack.EMPTY;

    public CopperGolem(BlockPos position) {
        navigation = new PathNavigation(position);
    }

    public ItemStack getMainHandItem() {
        return mainHand;
    }

    /**
     * Ignores slot and sets the main hand, unlike Minecraft, which fills the given slot.
     */
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        mainHand = stack;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }
}
