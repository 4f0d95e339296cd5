/*
 * Checks that a mode set through SorterModeManager is read back by ModeFixes.getMode, that an
 * invalid stored value yields the cached mode, that non-golems and null read as 0, and that
 * WeakIdentityHashMap keys by identity.
 */
package com.example.coppergolemsmartsorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.coppergolem.CopperGolem;
import org.junit.jupiter.api.Test;

class SorterModeTest {
    @Test
    void modeThatIsSetIsReadBack() {
        CopperGolem golem = new CopperGolem(new BlockPos(0, 64, 0));
        SorterModeManager.setMode(golem, 3);
        assertEquals(3, ModeFixes.getMode(golem));
    }

    @Test
    void invalidPersistedModeFallsBackToCacheAndNonGolemsAreOff() {
        CopperGolem golem = new CopperGolem(new BlockPos(0, 64, 0));
        SorterModeManager.setMode(golem, 2);
        // Writing 7 under MODE_KEY skips setMode, so the cached 2 must be returned.
        golem.getPersistentData().putInt(SorterModeManager.MODE_KEY, 7);
        assertEquals(2, ModeFixes.getMode(golem));
        assertEquals(0, ModeFixes.getMode(new Object()));
        assertEquals(0, ModeFixes.getMode(null));
    }

    @Test
    void weakIdentityHashMapKeepsEqualKeysApart() {
        Map<String, Integer> modes = new WeakIdentityHashMap<>();
        // Two separate String objects with equal text stay two keys.
        modes.put(new String("golem"), 1);
        modes.put(new String("golem"), 2);
        assertEquals(2, modes.size());
    }
}
