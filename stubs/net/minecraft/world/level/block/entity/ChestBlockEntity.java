// Stand-in for Minecraft's ChestBlockEntity, used by the tests and the example only.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

public class ChestBlockEntity {
    private final BlockPos pos;
    private final ItemStack[] items;

    /**
     * The caller sets the slot count here, unlike Minecraft, where a single chest always has 27
     * slots.
     */
    public ChestBlockEntity(BlockPos pos, int size) {
        this.pos = pos;
        this.items = new ItemStack[size];
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack stack) {
        items[slot] = stack;
    }

    public ItemStack removeItem(int slot, int count) {
        ItemStack taken = items[slot].split(count);
        if (items[slot].isEmpty()) items[slot] = ItemStack.EMPTY;
        return taken;
    }

    /** The stand-in has no world save to mark. */
    public void setChanged() {
    }

    public BlockPos getBlockPos() {
        return pos;
    }

    @Override
    public String toString() {
        List<String> held = new ArrayList<>();
        for (ItemStack stack : items) if (!stack.isEmpty()) held.add(stack.toString());
        return pos.toShortString() + ": " + (held.isEmpty() ? "empty" : String.join(", ", held));
    }
}
