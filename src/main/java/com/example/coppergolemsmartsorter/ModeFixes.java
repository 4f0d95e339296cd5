/*
 * Resolves a Copper Golem's sorter mode, from 0 to 3, by calling SorterModeManager's private
 * members through reflection, preferring the persisted value and keeping the shared MODES cache in
 * step with it.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class ModeFixes {
    private ModeFixes() {}

    /**
     * Synchronized on the class so the persisted read and the cache update act as one step; null
     * or non-golem arguments give 0, and reflective failures become IllegalStateException.
     */
    public static synchronized int getMode(Object golem) {
        if (golem == null) return 0;
        try {
            Method isGolem = SorterModeManager.class.getDeclaredMethod("isCopperGolem", Object.class);
            isGolem.setAccessible(true);
            if (!Boolean.TRUE.equals(isGolem.invoke(null, golem))) return 0;
            Method readPersistent = SorterModeManager.class.getDeclaredMethod("readPersistentMode", Object.class);
            readPersistent.setAccessible(true);
            Field modesField = SorterModeManager.class.getDeclaredField("MODES");
            modesField.setAccessible(true);
            @SuppressWarnings("unchecked") Map<Object, Integer> modes = (Map<Object, Integer>) modesField.get(null);
            Integer persisted = (Integer) readPersistent.invoke(null, golem);
            // Only 0 to 3 are valid; a valid persisted mode overwrites the cache, so persisted 2
            // with cached 1 returns 2 and caches 2.
            if (persisted != null && persisted >= 0 && persisted <= 3) {
                modes.put(golem, persisted);
                return persisted;
            }
            Integer cached = modes.get(golem);
            // Fall back to the cached mode when no valid persisted mode exists.
            return cached != null && cached >= 0 && cached <= 3 ? cached : 0;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to read Copper Golem sorter mode", e);
        }
    }
}
