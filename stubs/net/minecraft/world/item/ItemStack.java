// Stand-in for Minecraft's ItemStack, used by the tests and the example only. Every item stacks to 64.
package net.minecraft.world.item;

import java.util.Map;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, 0);

    private final Item item;
    private final Map<String, String> components;
    private int count;

    public ItemStack(Item item, int count) {
        this(item, count, Map.of());
    }

    public ItemStack(Item item, int count, Map<String, String> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.components.equals(b.components);
    }

    public boolean isEmpty() {
        return item == null || count <= 0;
    }

    public int getCount() {
        return count;
    }

    /**
     * Always 64 here, unlike Minecraft, where the limit depends on the item, such as 1 for tools.
     */
    public int getMaxStackSize() {
        return 64;
    }

    public Item getItem() {
        return item;
    }

    public Map<String, String> getComponentsPatch() {
        return components;
    }

    public void grow(int amount) {
        count += amount;
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, count);
        count -= taken;
        return new ItemStack(item, taken, components);
    }

    @Override
    public String toString() {
        return isEmpty() ? "nothing" : count + " " + item + (components.isEmpty() ? "" : components);
    }
}
