/*
 * Exercises the pickup hook through StructuredPickupCore.tryHandle: what it puts in the golem's
 * hand and when it declines.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.Host.STONE;
import static com.example.coppergolemsmartsorter.Host.stack;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class PickupTest {
    @Test
    void pickupPutsStackInHandAndClearsTarget() {
        Host host = new Host();
        host.behavior.target = host.chest(0);
        host.behavior.visited.add(host.behavior.target.getBlockPos());
        CopperGolem golem = host.golem(2, ItemStack.EMPTY);
        ItemStack taken = stack(STONE, 16);

        assertTrue(StructuredPickupCore.tryHandle(golem, host.behavior, taken, host.level));
        // The very stack handed in is expected in the hand, and the behaviour's target and visited
        // set are expected to be cleared.
        assertSame(taken, golem.getMainHandItem());
        assertNull(host.behavior.target);
        assertTrue(host.behavior.visited.isEmpty());
    }

    @Test
    void modeZeroAndEmptyStackWithoutPlanDecline() {
        Host host = new Host();
        CopperGolem off = host.golem(0, ItemStack.EMPTY);
        // Mode 0 declines even a real stack, and the hand stays empty.
        assertFalse(StructuredPickupCore.tryHandle(off, host.behavior, stack(STONE, 16), host.level));
        assertTrue(off.getMainHandItem().isEmpty());
        // This new golem has never been routed, so stateFor finds no state and no plan, and the
        // empty stack is declined.
        assertFalse(StructuredPickupCore.tryHandle(host.golem(2, ItemStack.EMPTY), host.behavior, ItemStack.EMPTY, host.level));
    }
}
