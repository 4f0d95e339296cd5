/*
 * Covers rebalancing with an empty hand. Target plans a move and returns its source, the pickup
 * hook takes the planned slot, and the next target call returns the plan's target.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.Host.COBBLESTONE;
import static com.example.coppergolemsmartsorter.Host.DIRT;
import static com.example.coppergolemsmartsorter.Host.STONE;
import static com.example.coppergolemsmartsorter.Host.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

class RebalanceTest {
    @Test
    void misplacedStackIsCarriedToItsHome() {
        Host host = new Host();
        ChestBlockEntity blocks = host.chest(0, stack(STONE, 32));
        ChestBlockEntity mixed = host.chest(2, stack(DIRT, 10), stack(STONE, 8));
        CopperGolem golem = host.golem(2, ItemStack.EMPTY);

        // The mixed chest is expected as the source, because the 8 stone in its slot 1 share a tab
        // with the blocks chest.
        assertSame(mixed, host.target(golem));
        // With an empty stack and a plan, pickup removes the plan's whole count, 8, from slot 1
        // and puts it in the golem's hand.
        assertTrue(StructuredPickupCore.tryHandle(golem, host.behavior, ItemStack.EMPTY, host.level));
        assertEquals("8 minecraft:stone", golem.getMainHandItem().toString());
        assertTrue(mixed.getItem(1).isEmpty());
        // Once the golem holds a stack, target removes the plan and returns the plan's target.
        assertSame(blocks, host.target(golem));
    }

    @Test
    void copperChestPickupDropsTheOldPlan() {
        Host host = new Host();
        host.chest(0, stack(STONE, 32));
        ChestBlockEntity mixed = host.chest(2, stack(DIRT, 10), stack(STONE, 8));
        CopperGolem golem = host.golem(2, ItemStack.EMPTY);

        host.target(golem);
        // A real stack from the copper chest drops the plan. The dirt is then routed on its own
        // and is expected at the mixed chest, not at the old plan's target.
        StructuredPickupCore.tryHandle(golem, host.behavior, stack(DIRT, 5), host.level);
        assertSame(mixed, host.target(golem));
    }

    @Test
    void secondGolemPlansAnotherSlot() {
        Host host = new Host();
        host.chest(0, stack(STONE, 32));
        host.chest(2, stack(DIRT, 10), stack(STONE, 8), stack(COBBLESTONE, 4));
        CopperGolem first = host.golem(2, ItemStack.EMPTY);
        CopperGolem second = host.golem(2, ItemStack.EMPTY);

        host.target(first);
        // Both golems share one state for this chest set. The first golem's plan claims slot 1, so
        // the second is expected to plan the cobblestone in slot 2.
        host.target(second);
        StructuredPickupCore.tryHandle(first, host.behavior, ItemStack.EMPTY, host.level);
        StructuredPickupCore.tryHandle(second, host.behavior, ItemStack.EMPTY, host.level);
        assertEquals("8 minecraft:stone", first.getMainHandItem().toString());
        assertEquals("4 minecraft:cobblestone", second.getMainHandItem().toString());
    }

    @Test
    void itemModeMovesOnlyAheadIntoFullerChestHoldingTheItem() {
        Host host = new Host();
        ChestBlockEntity fuller = host.chest(0, stack(STONE, 30), stack(DIRT, 5), stack(COBBLESTONE, 3));
        ChestBlockEntity emptier = host.chest(2, stack(STONE, 5));
        CopperGolem golem = host.golem(1, ItemStack.EMPTY);

        // Mode 1 expects the 5 stone to be moved from the emptier chest toward the chest holding
        // 30 stone, not the other way.
        assertSame(emptier, host.target(golem));
        StructuredPickupCore.tryHandle(golem, host.behavior, ItemStack.EMPTY, host.level);
        assertSame(fuller, host.target(golem));
        // Adding 5 to slot 0 makes the delivery by hand. With the emptier chest now empty and the
        // golem's hand cleared, no further move is expected.
        fuller.getItem(0).grow(5);
        golem.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        assertNull(host.target(golem));
    }
}
