/*
 * Builds the level, chests and golems each test needs and calls SorterFixes.target with this
 * host's chest list. The list keeps creation order, which is the order in which sources and
 * targets are scanned.
 */
package com.example.coppergolemsmartsorter;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.behavior.TransportItemsBetweenContainers;
import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.ChestBlockEntity;

/** The host's side for the tests: a level, its 4-slot chests and golems, at positions no other Host uses. */
final class Host {
    static final Item STONE = new Item("minecraft:stone", CreativeModeTabs.BUILDING_BLOCKS);
    static final Item COBBLESTONE = new Item("minecraft:cobblestone", CreativeModeTabs.BUILDING_BLOCKS);
    static final Item DIRT = new Item("minecraft:dirt", CreativeModeTabs.NATURAL_BLOCKS);
    static final Item GEAR = new Item("examplemod:copper_gear", CreativeModeTabs.INGREDIENTS);
    static final Item RUNE = new Item("examplemod:rune", null);
    /**
     * Counts Host instances, so each one gets its own x base.
     */
    private static int bases;

    /**
     * The first Host sits at x 100 and the second at 200. Chest keys come from block positions, so
     * chest sets from different hosts never share a routing state.
     */
    final int base = 100 * ++bases;
    final Level level = new Level();
    final TransportItemsBetweenContainers behavior = new TransportItemsBetweenContainers();
    final List<ChestBlockEntity> chests = new ArrayList<>();

    ChestBlockEntity chest(int offset, ItemStack... stacks) {
        // Chests stand at x base plus offset, height 64 and z 2. At offset 0 a chest is two blocks
        // from the golem, which stands at x base, z 0.
        ChestBlockEntity chest = new ChestBlockEntity(new BlockPos(base + offset, 64, 2), 4);
        for (int slot = 0; slot < stacks.length; slot++) chest.setItem(slot, stacks[slot]);
        chests.add(chest);
        return chest;
    }

    CopperGolem golem(int mode, ItemStack held) {
        CopperGolem golem = new CopperGolem(new BlockPos(base, 64, 0));
        SorterModeManager.setMode(golem, mode);
        // Whether the golem starts holding a stack decides whether target routes that stack or
        // plans a rebalance.
        golem.setItemSlot(EquipmentSlot.MAINHAND, held);
        return golem;
    }

    Object target(CopperGolem golem) {
        return SorterFixes.target(behavior, level, golem, chests);
    }

    static ItemStack stack(Item item, int count) {
        return new ItemStack(item, count);
    }
}
