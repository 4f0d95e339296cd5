package com.example.coppergolemsmartsorter;

import java.util.List;
import java.util.Objects;

/**
 * Routing on the state's network through AdaptiveRouting, and the container accessors that
 * StableHomeRouter looks up by name.
 */
final class RoutingV2 {
    private RoutingV2() {}

    /** The item's id and its component patch, so that stacks that cannot merge differ. */
    static String stackFingerprint(Object stack) throws ReflectiveOperationException {
        // Iron with a custom name component and plain iron give different strings, so weigh and
        // available keep them apart.
        return SorterFixes.call(stack, "getItem") + " " + SorterFixes.call(stack, "getComponentsPatch");
    }

    /** Null without a state or network. */
    static RebalanceRouter.Ref destinationFor(RebalanceRouter.State state, int policy, Object stack, List<RebalanceRouter.Ref> sorters) {
        if (state == null || state.network == null) return null;
        try {
            // Passes no source and false, where firstUsefulSource passes the stack's source chest
            // and true.
            return AdaptiveRouting.destination(state.network, policy, stack, sorters, null, null, false);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to route stack", e);
        }
    }

    static RebalanceRouter.Candidate bestMisplaced(RebalanceRouter.State state, int policy, List<RebalanceRouter.Ref> sorters) {
        // The same chests act as both sources and targets.
        return firstUsefulSource(state, policy, sorters, sorters);
    }

    /**
     * The first unclaimed stack, in source and slot order, that has a chest ahead of its source.
     * Null without a state or network.
     */
    static RebalanceRouter.Candidate firstUsefulSource(RebalanceRouter.State state, int policy,
                                                       List<RebalanceRouter.Ref> snapshots, List<RebalanceRouter.Ref> targets) {
        if (state == null || state.network == null) return null;
        try {
            for (RebalanceRouter.Ref source : snapshots) {
                for (int slot = 0; slot < containerSize(source.container); slot++) {
                    Object stack = containerGet(source.container, slot);
                    // A slot claimed by another golem's plan is passed over, so that golem keeps
                    // it.
                    if (isEmpty(stack) || RebalanceRouter.isSlotClaimed(state, source.key, slot)) continue;
                    RebalanceRouter.Ref target = AdaptiveRouting.destination(state.network, policy, stack, targets, source.key, source.container, true);
                    // The first hit returns, so every candidate here carries the same score of
                    // 1000.
                    if (target != null) return new RebalanceRouter.Candidate(source, target, slot, stack, 1000L);
                }
            }
            return null;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Unable to plan a rebalance", e);
        }
    }

    /** Policy 1: the fingerprint; 2: the category when 0 or more; 3: the mod id when not blank; else null. */
    static Object groupKey(int policy, Object stack) throws ReflectiveOperationException {
        if (policy == 1) return stackFingerprint(stack);
        if (policy == 2) {
            int category = RebalanceRouter.category(stack);
            // An item in no tab gets null, the same key as every other ungrouped item under
            // Objects.equals.
            return category >= 0 ? category : null;
        }
        if (policy == 3) {
            String mod = RebalanceRouter.modId(stack);
            // An id without a namespace gives a blank mod and so a null key.
            return mod.isBlank() ? null : mod;
        }
        return null;
    }

    private static boolean canAccept(Object container, Object stack) throws ReflectiveOperationException {
        // Without a network or source, available only counts room. A free slot or a partial
        // matching stack makes this true.
        return SorterFixes.available(null, new RebalanceRouter.Ref(null, container), stack, null) > 0;
    }

    private static long exactCount(Object container, Object stack) throws ReflectiveOperationException {
        // Policy 1 groups by fingerprint, so this counts the items the stack could merge with.
        return groupLoad(1, container, stackFingerprint(stack));
    }

    private static long groupLoad(int policy, Object container, Object group) throws ReflectiveOperationException {
        return weigh(policy, container, group, true);
    }

    private static long foreignWeight(int policy, Object container, Object group) throws ReflectiveOperationException {
        return weigh(policy, container, group, false);
    }

    /** The item count of the container's stacks that are (or, with inGroup false, are not) in the group. */
    private static long weigh(int policy, Object container, Object group, boolean inGroup) throws ReflectiveOperationException {
        long result = 0L;
        for (int slot = 0; slot < containerSize(container); slot++) {
            Object stack = containerGet(container, slot);
            // Empty slots count on neither side.
            if (!isEmpty(stack) && Objects.equals(group, groupKey(policy, stack)) == inGroup) result += SorterFixes.count(stack);
        }
        return result;
    }

    private static int containerSize(Object container) throws ReflectiveOperationException {
        return SorterFixes.size(container);
    }

    private static Object containerGet(Object container, int slot) throws ReflectiveOperationException {
        return SorterFixes.get(container, slot);
    }

    private static boolean isEmpty(Object stack) {
        return SorterFixes.empty(stack);
    }
}
