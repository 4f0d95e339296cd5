/*
 * Checks where SorterFixes.target sends a golem that already holds a stack. Each case uses a fresh
 * Host, so no routing state carries over from one case to the next.
 */
package com.example.coppergolemsmartsorter;

import static com.example.coppergolemsmartsorter.Host.COBBLESTONE;
import static com.example.coppergolemsmartsorter.Host.DIRT;
import static com.example.coppergolemsmartsorter.Host.GEAR;
import static com.example.coppergolemsmartsorter.Host.RUNE;
import static com.example.coppergolemsmartsorter.Host.STONE;
import static com.example.coppergolemsmartsorter.Host.stack;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import org.junit.jupiter.api.Test;

class DeliveryTest {
    @Test
    void deliversByItemCategoryAndMod() {
        // Indexed by mode, so entry 0 is never read. Stone matches the stone chest by item,
        // cobblestone matches it through the shared building-blocks tab, and rune matches the gear
        // chest through the shared examplemod namespace.
        Item[] held = {null, STONE, COBBLESTONE, RUNE};
        for (int mode = 1; mode <= 3; mode++) {
            Host host = new Host();
            ChestBlockEntity blocks = host.chest(0, stack(STONE, 10));
            ChestBlockEntity gears = host.chest(2, stack(GEAR, 2));
            // Only mode 3 expects the gear chest, because in modes 1 and 2 the held item groups
            // with stone.
            assertSame(mode == 3 ? gears : blocks, host.target(host.golem(mode, stack(held[mode], 5))), "mode " + mode);
        }
    }

    @Test
    void itemModeSkipsUnreachableAndFullChests() {
        Host far = new Host();
        // The stone chest 40 blocks along is expected to be passed over, so the stone goes to the
        // nearer dirt chest instead.
        far.chest(40, stack(STONE, 10));
        ChestBlockEntity near = far.chest(2, stack(DIRT, 1));
        assertSame(near, far.target(far.golem(1, stack(STONE, 5))));

        Host full = new Host();
        // All four slots of this 4-slot chest hold 64 stone and it has no free slot, so the stone
        // is expected at the dirt chest.
        full.chest(0, stack(STONE, 64), stack(STONE, 64), stack(STONE, 64), stack(STONE, 64));
        ChestBlockEntity room = full.chest(2, stack(DIRT, 1));
        assertSame(room, full.target(full.golem(1, stack(STONE, 5))));
    }

    @Test
    void itemWithoutCategoryKeepsV2Routing() {
        Host host = new Host();
        host.chest(0, stack(STONE, 10));
        ChestBlockEntity runes = host.chest(2, stack(RUNE, 1));
        CopperGolem golem = host.golem(2, stack(RUNE, 3));
        assertSame(runes, host.target(golem));
        // Rune has no creative tab, so mode 2 gets no group key for it. The rune is still expected
        // at the rune chest, and no category home is recorded for it.
        assertTrue(SorterFixes.stateFor(golem, null).categoryHomes.isEmpty());
    }

    @Test
    void groupKeepsItsHomeOverAFullerOverflowChest() {
        Host host = new Host();
        ChestBlockEntity home = host.chest(0, stack(STONE, 10));
        host.chest(2, stack(DIRT, 10));
        ChestBlockEntity spare = host.chest(4);
        CopperGolem golem = host.golem(2, stack(COBBLESTONE, 5));
        assertSame(home, host.target(golem));
        // The spare chest now holds 40 cobblestone against the home's 5, yet the home chosen first
        // is expected to be kept.
        home.setItem(1, stack(COBBLESTONE, 5));
        spare.setItem(0, stack(COBBLESTONE, 40));
        assertSame(home, host.target(golem));
    }
}
