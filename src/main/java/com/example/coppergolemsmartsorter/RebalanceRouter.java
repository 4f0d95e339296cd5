package com.example.coppergolemsmartsorter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The routing state that golems serving the same chests share, and the item groups of modes 2
 * and 3.
 */
final class RebalanceRouter {
    private RebalanceRouter() {}

    /** A chest the host found, keyed by its block position. */
    static final class Ref {
        final String key;
        final Object container;

        Ref(String key, Object container) {
            this.key = key;
            this.container = container;
        }
    }

    /** A planned move of one slot's stack from source to target. */
    static final class Candidate {
        final Ref source;
        final Ref target;
        final int slot;
        final Object stack;
        final long score;

        Candidate(Ref source, Ref target, int slot, Object stack, long score) {
            this.source = source;
            this.target = target;
            this.slot = slot;
            this.stack = stack;
            this.score = score;
        }
    }

    /**
     * Shared by every golem whose chest list gives the same signature in SorterFixes.stateFor. The
     * network is made on first use under this object's lock.
     */
    static final class State {
        final Map<Integer, String> categoryHomes = new HashMap<>();
        final Map<String, String> modHomes = new HashMap<>();
        /** Each golem's planned move; a planned slot is claimed while its plan stands. */
        final Map<Object, Candidate> plans = new WeakIdentityHashMap<>();
        SorterFixes.Network network;

        private State() {}
    }

    /**
     * Any golem's plan on this slot of this chest claims it. Two golems sharing a state therefore
     * never plan the same slot.
     */
    static boolean isSlotClaimed(State state, String key, int slot) {
        for (Candidate plan : state.plans.values()) {
            if (plan.slot == slot && plan.source.key.equals(key)) return true;
        }
        return false;
    }

    /** The index of the first creative tab that holds the stack; -1 when none does. */
    static int category(Object stack) throws ReflectiveOperationException {
        // The tab class is loaded through the stack's own class loader, so the lookup uses the
        // host's copy.
        Class<?> tabs = Class.forName("net.minecraft.world.item.CreativeModeTabs", true, stack.getClass().getClassLoader());
        List<?> all = (List<?>) tabs.getMethod("allTabs").invoke(null);
        for (int i = 0; i < all.size(); i++) {
            if (Boolean.TRUE.equals(SorterFixes.call(all.get(i), "contains", stack))) return i;
        }
        return -1;
    }

    /** The namespace of the item's id, {@code namespace:path}. */
    static String modId(Object stack) throws ReflectiveOperationException {
        String id = String.valueOf(SorterFixes.call(stack, "getItem"));
        // For examplemod:rune this gives examplemod. Without a colon, indexOf is -1 and the result
        // is empty.
        return id.substring(0, Math.max(0, id.indexOf(':')));
    }
}
