/*
 * Checks that golems sorting across the same chests get the same target and one shared
 * RebalanceRouter.State, whose category homes name the chosen chest by position. The second test
 * checks that another chest set gives another state, and that a golem with no target call has no
 * state.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.Host.COBBLESTONE;
import static com.example.coppergolemsmartsorter.Host.DIRT;
import static com.example.coppergolemsmartsorter.Host.STONE;
import static com.example.coppergolemsmartsorter.Host.stack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

class SharedStateTest {
    @Test
    void golemsOnSameChestsInAnyOrderShareStateAndHomes() {
        Host host = new Host();
        ChestBlockEntity blocks = host.chest(0, stack(STONE, 10));
        ChestBlockEntity dirt = host.chest(2, stack(DIRT, 10));
        // Both golems are made the same way from a stack of five cobblestone, so they differ only
        // as objects.
        CopperGolem first = host.golem(2, stack(COBBLESTONE, 5));
        CopperGolem second = host.golem(2, stack(COBBLESTONE, 5));

        assertSame(blocks, host.target(first));
        // The stone chest is still expected when the chests are passed directly with the dirt
        // chest first, so list order must not change the pick.
        assertSame(blocks, SorterFixes.target(host.behavior, host.level, second, List.of(dirt, blocks)));
        // With null as second argument, the test expects the state from the golem's last target
        // call, and both golems must get the very same object.
        RebalanceRouter.State state = SorterFixes.stateFor(first, null);
        assertSame(state, SorterFixes.stateFor(second, null));
        // Homes are indexed by category and hold the position as toShortString text, so category 0
        // must point at the stone chest.
        assertEquals(blocks.getBlockPos().toShortString(), state.categoryHomes.get(0));
    }

    @Test
    void otherChestSetGetsOtherStateAndNoRefsGivesLastState() {
        Host host = new Host();
        ChestBlockEntity only = host.chest(0, stack(STONE, 10));
        host.chest(2, stack(DIRT, 10));
        CopperGolem golem = host.golem(2, stack(COBBLESTONE, 5));

        host.target(golem);
        // Targeting with both chests first fixes the state for that set of chests.
        RebalanceRouter.State both = SorterFixes.stateFor(golem, null);
        // Only the stone chest is passed here, a different chest set, so the next null lookup must
        // give another state object.
        SorterFixes.target(host.behavior, host.level, golem, List.of(only));
        assertNotSame(both, SorterFixes.stateFor(golem, null));
        // A golem with no target call has no last state, so null is expected.
        assertNull(SorterFixes.stateFor(new CopperGolem(new BlockPos(0, 64, 0)), null));
    }
}
