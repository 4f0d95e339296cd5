/*
 * Runs one golem through up to 100 steps of a host loop. With a stack in hand, it asks
 * SorterFixes.target for a chest and inserts the stack there. With an empty hand, it takes up to
 * 16 items from the copper chest; once that chest is empty, it asks target for a rebalance source
 * and lets the pickup hook take the planned stack. The loop stops when no chest takes the held
 * stack, when nothing is left to rebalance, or when the hook declines, and the contents of every
 * chest are printed at the end.
 */
package com.example.coppergolemsmartsorter;

import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/**
 * Plays the host's part on the Minecraft stand-in in stubs/: a copper chest, three chests and a
 * golem whose sorter mode is the first argument (0 to 3). The host's loop calls the mod's hooks.
 */
public final class Example {
    private Example() {}

    public static void main(String[] args) {
        int mode = Integer.parseInt(args[0]);
        // Stone and cobblestone share a tab, as do dirt and sand, so each pair forms one mode 2
        // group. Iron and gear share a tab, while gear shares its namespace only with rune, which
        // has no tab.
        Item stone = new Item("minecraft:stone", CreativeModeTabs.BUILDING_BLOCKS);
        Item cobblestone = new Item("minecraft:cobblestone", CreativeModeTabs.BUILDING_BLOCKS);
        Item dirt = new Item("minecraft:dirt", CreativeModeTabs.NATURAL_BLOCKS);
        Item sand = new Item("minecraft:sand", CreativeModeTabs.NATURAL_BLOCKS);
        Item iron = new Item("minecraft:iron_ingot", CreativeModeTabs.INGREDIENTS);
        Item gear = new Item("examplemod:copper_gear", CreativeModeTabs.INGREDIENTS);
        Item rune = new Item("examplemod:rune", null);

        ChestBlockEntity copper = chest(new BlockPos(0, 64, 0), new ItemStack(cobblestone, 20), new ItemStack(dirt, 16),
                new ItemStack(iron, 12), new ItemStack(gear, 5), new ItemStack(rune, 3), new ItemStack(sand, 10));
        // The named iron carries a component, so its fingerprint differs from plain iron and
        // insert never merges the two.
        List<ChestBlockEntity> chests = List.of(
                chest(new BlockPos(-2, 64, 3), new ItemStack(stone, 40), new ItemStack(iron, 6)),
                chest(new BlockPos(0, 64, 3), new ItemStack(dirt, 24), new ItemStack(stone, 10), new ItemStack(gear, 2)),
                chest(new BlockPos(2, 64, 3), new ItemStack(iron, 1, Map.of("custom_name", "Lucky")), new ItemStack(rune, 1)));
        Level level = new Level();
        CopperGolem golem = new CopperGolem(new BlockPos(0, 64, 1));
        TransportItemsBetweenContainers behavior = new TransportItemsBetweenContainers();

        SorterModeManager.setMode(golem, mode);
        // Prints the mode as ModeFixes reads it back, next to the mode that was set.
        System.out.println("mode set to " + mode + ", read back " + ModeFixes.getMode(golem));
        for (int step = 1; step <= 100; step++) {
            level.tick();
            ItemStack held = golem.getMainHandItem();
            if (!held.isEmpty()) {
                Object chest = SorterFixes.target(behavior, level, golem, chests);
                if (chest == null) {
                    System.out.println(step + " no chest takes " + held);
                    break;
                }
                String what = held.toString();
                // Whatever the chest could not take comes back from insert and stays in the
                // golem's hand, to be routed again on the next step.
                golem.setItemSlot(EquipmentSlot.MAINHAND, insert((ChestBlockEntity) chest, held));
                System.out.println(step + " deliver " + what + " to " + ((ChestBlockEntity) chest).getBlockPos().toShortString());
                continue;
            }
            int slot = firstFilled(copper);
            ChestBlockEntity source = copper;
            ItemStack taken = ItemStack.EMPTY;
            if (slot >= 0) {
                // Takes at most 16 from the first filled slot. For example, it takes 16 of the 20
                // cobblestone and leaves 4 for a later step.
                taken = copper.removeItem(slot, 16);
            } else {
                // With an empty hand, target plans a rebalance move and returns its source chest,
                // or null when there is nothing to move.
                source = (ChestBlockEntity) SorterFixes.target(behavior, level, golem, chests);
                if (source == null) {
                    System.out.println(step + " rebalance: nothing left to move");
                    break;
                }
            }
            // The hook is expected to clear this target and visited set, as PickupTest checks, so
            // both are filled in first, as the host would do.
            behavior.target = source;
            behavior.visited.add(source.getBlockPos());
            // When rebalancing, taken is empty, so the hook takes the planned stack out of its
            // source instead.
            if (!StructuredPickupCore.tryHandle(golem, behavior, taken, level)) {
                // The declined stack goes back into the copper chest, so nothing is lost when the
                // run stops.
                insert(copper, taken);
                System.out.println(step + " every hook declines: the host's own transport behaviour runs");
                break;
            }
            System.out.println(step + (slot >= 0 ? " pickup " : " rebalance: pick up ") + golem.getMainHandItem()
                    + " from " + source.getBlockPos().toShortString());
        }
        System.out.println("copper chest " + copper);
        for (ChestBlockEntity chest : chests) System.out.println("chest " + chest);
    }

    private static ChestBlockEntity chest(BlockPos pos, ItemStack... stacks) {
        ChestBlockEntity chest = new ChestBlockEntity(pos, 9);
        for (int slot = 0; slot < stacks.length; slot++) chest.setItem(slot, stacks[slot]);
        return chest;
    }

    private static int firstFilled(ChestBlockEntity chest) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) if (!chest.getItem(slot).isEmpty()) return slot;
        return -1;
    }

    /** The host's insertion: onto stacks of the same item and components first, then into empty slots. Returns what is left. */
    private static ItemStack insert(ChestBlockEntity chest, ItemStack stack) {
        for (int slot = 0; slot < chest.getContainerSize(); slot++) {
            ItemStack held = chest.getItem(slot);
            // Tops up each non-empty stack of the same item and components by at most its free
            // room, which is max stack size minus count; a full stack gets nothing.
            if (!held.isEmpty() && ItemStack.isSameItemSameComponents(held, stack)) held.grow(stack.split(held.getMaxStackSize() - held.getCount()).getCount());
        }
        for (int slot = 0; slot < chest.getContainerSize() && !stack.isEmpty(); slot++) {
            // The remainder goes whole into the first empty slot, and the loop stops once the
            // stack is used up.
            if (chest.getItem(slot).isEmpty()) chest.setItem(slot, stack.split(stack.getCount()));
        }
        chest.setChanged();
        return stack;
    }
}
