package com.example.coppergolemsmartsorter;

import java.util.Map;
import java.util.Optional;

/**
 * Keeps each copper golem's sorter mode: in the golem's persistent data, which survives a reload,
 * and in MODES, which ModeFixes reads when no valid persisted mode exists.
 */
public final class SorterModeManager {
    static final String MODE_KEY = "CopperGolemSmartSorterMode";
    private static final Map<Object, Integer> MODES = new WeakIdentityHashMap<>();

    private SorterModeManager() {}

    public static void setMode(Object golem, int mode) {
        try {
            // Persisted first. If that call throws, MODES is left unchanged.
            SorterFixes.call(SorterFixes.call(golem, "getPersistentData"), "putInt", MODE_KEY, mode);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to store Copper Golem sorter mode", e);
        }
        MODES.put(golem, mode);
    }

    private static boolean isCopperGolem(Object entity) {
        // Matches by simple name along the superclass chain, so subclasses count and no host class
        // is loaded.
        for (Class<?> type = entity.getClass(); type != null; type = type.getSuperclass()) {
            if (type.getSimpleName().equals("CopperGolem")) return true;
        }
        return false;
    }

    /** Null when the golem's persistent data holds no mode. */
    private static Integer readPersistentMode(Object golem) throws ReflectiveOperationException {
        Optional<?> mode = (Optional<?>) SorterFixes.call(SorterFixes.call(golem, "getPersistentData"), "getInt", MODE_KEY);
        // getInt yields an Optional here. An empty one gives null.
        return (Integer) mode.orElse(null);
    }
}
