/*
 * Routes item stacks to sorter containers under the category (2) and mod (3) policies by giving
 * each item group a remembered "home" sorter, and delegates every other case to RoutingV2. The
 * home maps live on the shared RebalanceRouter.State, and each method that changes them does so
 * while holding that state's monitor. destinationFor sends a stack to its home, spills over when
 * the home is full, or picks and records a new home. bestMisplaced scores stacks sitting outside
 * their home, and firstUsefulSource returns the first stack that routing would move elsewhere.
 * Container, stack and group queries go through private RoutingV2 helpers reached by reflection.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

final class StableHomeRouter {

    /**
     * Reflective handles to RoutingV2's private static helpers, resolved by exact parameter types
     * when this class initializes, so a missing helper makes class loading fail.
     */
    private static final Method GROUP_KEY = method("groupKey", int.class, Object.class);
    private static final Method CAN_ACCEPT = method("canAccept", Object.class, Object.class);
    private static final Method EXACT_COUNT = method("exactCount", Object.class, Object.class);
    private static final Method GROUP_LOAD = method("groupLoad", int.class, Object.class, Object.class);
    private static final Method FOREIGN_WEIGHT = method("foreignWeight", int.class, Object.class, Object.class);
    private static final Method CONTAINER_SIZE = method("containerSize", Object.class);
    private static final Method CONTAINER_GET = method("containerGet", Object.class, int.class);
    private static final Method IS_EMPTY = method("isEmpty", Object.class);

    private StableHomeRouter() {}

    /**
     * Picks the stack's home if it can accept it, and otherwise the V2 destination or a spillover
     * sorter; with no known home it chooses and records one. Returns null when no sorter can take
     * the stack.
     */
    static RebalanceRouter.Ref destinationFor(RebalanceRouter.State state,
                                              int policy,
                                              Object stack,
                                              List<RebalanceRouter.Ref> sorters) {
        // Homes exist only for category and mod routing; any other policy, or missing or empty
        // input, is routed by V2 alone.
        if (policy < 2 || policy > 3
            || state == null || stack == null || sorters == null || sorters.isEmpty()) {
            return RoutingV2.destinationFor(state, policy, stack, sorters);
        }

        Object group = groupKey(policy, stack);
        if (group == null) {
            // Items without a category/mod keep the V2 routing.
            return RoutingV2.destinationFor(state, policy, stack, sorters);
        }

        // The V2 answer is computed once up front and serves both as the overflow target and as
        // the first candidate for a new home.
        RebalanceRouter.Ref liveDestination = RoutingV2.destinationFor(state, policy, stack, sorters);
        Map<Object, String> homes = homes(state, policy);
        // The home map belongs to the shared state, so pruning, lookup and recording all happen
        // under the state's lock.
        synchronized (state) {
            // Pruning first forgets homes whose sorter is not in this list, so such a group is
            // reassigned below instead of being routed to a vanished sorter.
            pruneInvalidHomes(homes, sorters);
            String homeKey = homes.get(group);
            RebalanceRouter.Ref home = find(sorters, homeKey);
            if (home != null) {
                if (canAccept(home.container, stack)) return home;

                // Home cannot take the stack: prefer the V2 destination if it can.
                if (liveDestination != null && canAccept(liveDestination.container, stack)) {
                    return liveDestination;
                }
                // Capacity spillover: first a sorter that is nobody's home, then any sorter. The old home remains.
                for (RebalanceRouter.Ref ref : sorters) {
                    if (ref == null || ref.container == null) continue;
                    // For example, with homes {A→s1, B→s2} and sorters s1, s2, s3, the sorter s3
                    // is tried first because no group claims it.
                    if (!homes.containsValue(ref.key) && canAccept(ref.container, stack)) return ref;
                }
                for (RebalanceRouter.Ref ref : sorters) {
                    if (ref != null && ref.container != null && canAccept(ref.container, stack)) return ref;
                }
                // Nothing accepts the stack, and the home map is left unchanged.
                return null;
            }

            // A recorded key that matched no sorter is dropped before a new home is chosen.
            if (homeKey != null) homes.remove(group);

            // If V2 found nothing, the first accepting sorter in list order stands in, so a new
            // home can still be chosen.
            if (liveDestination == null) {
                for (RebalanceRouter.Ref ref : sorters) {
                    if (ref != null && ref.container != null && canAccept(ref.container, stack)) {
                        liveDestination = ref;
                        break;
                    }
                }
            }
            if (liveDestination == null) return null;

            RebalanceRouter.Ref chosen = chooseForNewHome(state, policy, group, stack, sorters, liveDestination, homes);
            // Because liveDestination is not null here and chooseForNewHome falls back to it,
            // chosen is never null, so the group always ends up with a recorded home.
            if (chosen != null) homes.put(group, chosen.key);
            return chosen != null ? chosen : liveDestination;
        }
    }

    /**
     * Returns the highest-scoring stack that sits outside its group's home while that home could
     * take it, or null when every grouped stack is already home.
     */
    static RebalanceRouter.Candidate bestMisplaced(RebalanceRouter.State state,
                                                   int policy,
                                                   List<RebalanceRouter.Ref> sorters) {
        if (policy < 2 || policy > 3
            || state == null || sorters == null || sorters.isEmpty()) {
            return RoutingV2.bestMisplaced(state, policy, sorters);
        }

        Map<Object, String> homes = homes(state, policy);
        synchronized (state) {
            pruneInvalidHomes(homes, sorters);
            return firstHomeViolation(state, policy, sorters, homes);
        }
    }

    /**
     * Walks the snapshots in order and returns the first unclaimed stack whose routed target is
     * another container able to take it, with a fixed score of 1000.
     */
    static RebalanceRouter.Candidate firstUsefulSource(RebalanceRouter.State state,
                                                       int policy,
                                                       List<RebalanceRouter.Ref> snapshots,
                                                       List<RebalanceRouter.Ref> targets) {
        if (policy < 2 || policy > 3
            || state == null || snapshots == null || snapshots.isEmpty()
            || targets == null || targets.isEmpty()) {
            return RoutingV2.firstUsefulSource(state, policy, snapshots, targets);
        }

        Map<Object, String> homes = homes(state, policy);
        for (RebalanceRouter.Ref source : snapshots) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                // Slots already claimed by a pending move are skipped so the same slot is not
                // offered twice.
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot)) continue;
                Object stack = containerGet(source.container, slot);
                if (stack == null || isEmpty(stack)) continue;
                Object group = groupKey(policy, stack);
                // A stack already inside its group's home is not a move source.
                if (group != null && Objects.equals(homes.get(group), source.key)) continue;

                // Routing through destinationFor can also choose and store a new home for this
                // group as a side effect.
                RebalanceRouter.Ref target = destinationFor(state, policy, stack, targets);
                // A target equal to the source would move nothing, so it is rejected.
                if (target != null && !Objects.equals(target.key, source.key) && canAccept(target.container, stack)) {
                    return new RebalanceRouter.Candidate(source, target, slot, stack, 1000L);
                }
            }
        }
        return null;
    }

    private static RebalanceRouter.Candidate firstHomeViolation(RebalanceRouter.State state,
                                                                int policy,
                                                                List<RebalanceRouter.Ref> snapshots,
                                                                Map<Object, String> homes) {
        RebalanceRouter.Candidate best = null;
        long bestScore = Long.MIN_VALUE;
        for (RebalanceRouter.Ref source : snapshots) {
            if (source == null || source.container == null) continue;
            int size = containerSize(source.container);
            for (int slot = 0; slot < size; slot++) {
                if (RebalanceRouter.isSlotClaimed(state, source.key, slot)) continue;
                Object stack = containerGet(source.container, slot);
                if (stack == null || isEmpty(stack)) continue;
                Object group = groupKey(policy, stack);
                if (group == null) continue;
                RebalanceRouter.Ref home = find(snapshots, homes.get(group));
                // The stack is skipped when its group has no live home, when it already sits in
                // that home, or when the home cannot accept it.
                if (home == null || Objects.equals(home.key, source.key) || !canAccept(home.container, stack)) continue;

                long load = groupLoad(policy, home.container, group);
                long foreign = foreignWeight(policy, home.container, group);
                long count = Math.max(1, stackCount(stack));
                // The score packs three fields so each one dominates the next: the home's group
                // load in bits 24 and up, the stack count in bits 8 to 23, and minus the foreign
                // weight in the low byte. For example, load 64, count 16 and foreign 3 give
                // 1073741824 + 4096 − 3 = 1073745917.
                long score = (Math.min(0x00FFFFFFL, load) << 24)
                    + (Math.min(0xFFFFL, count) << 8)
                    - Math.min(0xFFL, foreign);
                // Equal scores go to the lower source key; within one source the earlier slot wins.
                if (best == null || score > bestScore
                    || (score == bestScore && source.key.compareTo(best.source.key) < 0)) {
                    best = new RebalanceRouter.Candidate(source, home, slot, stack, score);
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Chooses the new home for a group by spreading groups evenly over sorters and preferring the
     * V2 destination when it fits.
     */
    private static RebalanceRouter.Ref chooseForNewHome(RebalanceRouter.State state,
                                                        int policy,
                                                        Object group,
                                                        Object stack,
                                                        List<RebalanceRouter.Ref> sorters,
                                                        RebalanceRouter.Ref liveDestination,
                                                        Map<Object, String> homes) {
        // All groups present in any sorter, plus this group, decide how many homes each sorter may
        // hold.
        Set<Object> groups = observedGroups(policy, sorters);
        groups.add(group);
        int homeCount = Math.max(1, sorters.size());
        int groupTotal = groups.size();
        // This is ceiling division: 7 groups over 3 sorters give (7 + 2) / 3 = 3 homes per sorter
        // at most.
        int targetPerHome = Math.max(1, (groupTotal + homeCount - 1) / homeCount);
        Map<String, Integer> currentGroups = new HashMap<>();
        // Counts how many groups each sorter is already home to.
        for (String home : homes.values()) currentGroups.merge(home, 1, Integer::sum);

        if (liveDestination != null && canAccept(liveDestination.container, stack)) {
            int current = currentGroups.getOrDefault(liveDestination.key, 0);
            // The V2 destination is kept only if it is under quota and holds no items of any other
            // group.
            if (current < targetPerHome && foreignWeight(policy, liveDestination.container, group) == 0L) {
                return liveDestination;
            }
        }

        RebalanceRouter.Ref best = null;
        long bestLoad = Long.MIN_VALUE;
        long bestForeign = Long.MAX_VALUE;
        int bestCurrent = Integer.MAX_VALUE;
        long bestItemCount = Long.MAX_VALUE;
        // Otherwise the accepting sorters under quota are ranked by fewest homes, then most items
        // of this group, then fewest foreign items, then fewest items overall, and finally by the
        // lowest key.
        for (RebalanceRouter.Ref sorter : sorters) {
            if (sorter == null || sorter.container == null || !canAccept(sorter.container, stack)) continue;
            int current = currentGroups.getOrDefault(sorter.key, 0);
            if (current >= targetPerHome) continue;
            long load = groupLoad(policy, sorter.container, group);
            long foreign = foreignWeight(policy, sorter.container, group);
            long count = containerLoad(sorter.container);
            boolean better;
            if (best == null) {
                better = true;
            } else if (current != bestCurrent) {
                better = current < bestCurrent;
            } else if (load != bestLoad) {
                better = load > bestLoad;
            } else if (foreign != bestForeign) {
                better = foreign < bestForeign;
            } else if (count != bestItemCount) {
                better = count < bestItemCount;
            } else {
                better = safeKey(sorter.key).compareTo(safeKey(best.key)) < 0;
            }
            if (better) {
                best = sorter;
                bestLoad = load;
                bestForeign = foreign;
                bestCurrent = current;
                bestItemCount = count;
            }
        }
        // When every accepting sorter is at quota, the V2 destination is returned, and the caller
        // records it as the home even though it is over quota.
        return best != null ? best : liveDestination;
    }

    /**
     * Collects every non-null group key across all sorters in order of first appearance, including
     * claimed slots.
     */
    private static Set<Object> observedGroups(int policy, List<RebalanceRouter.Ref> sorters) {
        Set<Object> result = new LinkedHashSet<>();
        for (RebalanceRouter.Ref sorter : sorters) {
            if (sorter == null || sorter.container == null) continue;
            int size = containerSize(sorter.container);
            for (int slot = 0; slot < size; slot++) {
                Object stack = containerGet(sorter.container, slot);
                if (stack == null || isEmpty(stack)) continue;
                Object group = groupKey(policy, stack);
                if (group != null) result.add(group);
            }
        }
        return result;
    }

    /**
     * Policy 2 selects the category map and any other value selects the mod map; every call here
     * is reached only for policy 2 or 3.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Map<Object, String> homes(RebalanceRouter.State state, int policy) {
        return policy == 2 ? (Map<Object, String>) (Map) state.categoryHomes : (Map<Object, String>) (Map) state.modHomes;
    }

    /**
     * Removes, in place on the state's map, every home whose sorter key is null or absent from the
     * given list.
     */
    private static void pruneInvalidHomes(Map<Object, String> homes, List<RebalanceRouter.Ref> sorters) {
        Set<String> live = new HashSet<>();
        for (RebalanceRouter.Ref sorter : sorters) {
            if (sorter != null && sorter.key != null) live.add(sorter.key);
        }
        homes.entrySet().removeIf(entry -> entry.getValue() == null || !live.contains(entry.getValue()));
    }

    /**
     * A linear search that returns the first sorter with the key, or null for a null key or list.
     */
    private static RebalanceRouter.Ref find(List<RebalanceRouter.Ref> sorters, String key) {
        if (key == null || sorters == null) return null;
        for (RebalanceRouter.Ref sorter : sorters) {
            if (sorter != null && Objects.equals(key, sorter.key)) return sorter;
        }
        return null;
    }

    /**
     * The helpers are private, so access is forced before they are used.
     */
    private static Method method(String name, Class<?>... types) {
        try {
            Method method = RoutingV2.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Invokes a static helper with no receiver; reflective failures, including exceptions thrown
     * by the helper itself, are rethrown as IllegalStateException.
     */
    private static Object call(Method method, Object... args) {
        try {
            return method.invoke(null, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Category keys are boxed Integers and mod keys are Strings, so the keys stay comparable with
     * those already in the home maps. Errors from the RebalanceRouter calls are swallowed, and a
     * negative category or blank mod falls through to V2, which may return null.
     */
    private static Object groupKey(int policy, Object stack) {
        // Prefer RebalanceRouter's own extraction; fall back to RoutingV2's private groupKey().
        if (policy == 2 && stack != null) {
            try {
                int category = RebalanceRouter.category(stack);
                if (category >= 0) return category;
            } catch (Throwable ignored) {}
        }
        if (policy == 3 && stack != null) {
            try {
                String mod = RebalanceRouter.modId(stack);
                if (mod != null && !mod.isBlank()) return mod;
            } catch (Throwable ignored) {}
        }
        return call(GROUP_KEY, policy, stack);
    }

    /**
     * Any result other than Boolean.TRUE counts as refusal.
     */
    private static boolean canAccept(Object container, Object stack) {
        return Boolean.TRUE.equals(call(CAN_ACCEPT, container, stack));
    }

    private static long exactCount(Object container, Object stack) {
        return ((Number) call(EXACT_COUNT, container, stack)).longValue();
    }

    /**
     * Sums the item counts of stacks belonging to the group, counting each non-empty stack as at
     * least 1; a null group gives 0.
     */
    private static long groupLoad(int policy, Object container, Object group) {
        if (container == null || group == null) return 0L;
        long result = 0L;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (stack == null || isEmpty(stack)) continue;
            if (Objects.equals(groupKey(policy, stack), group)) {
                result += Math.max(1, stackCount(stack));
            }
        }
        return result;
    }

    /**
     * Sums the item counts of stacks in any other group; when the group is non-null, ungrouped
     * stacks also count as foreign.
     */
    private static long foreignWeight(int policy, Object container, Object group) {
        if (container == null) return 0L;
        long result = 0L;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (stack == null || isEmpty(stack)) continue;
            if (!Objects.equals(group, groupKey(policy, stack))) {
                result += Math.max(1, stackCount(stack));
            }
        }
        return result;
    }

    private static int containerSize(Object container) {
        return ((Number) call(CONTAINER_SIZE, container)).intValue();
    }

    private static Object containerGet(Object container, int slot) {
        return call(CONTAINER_GET, container, slot);
    }

    private static boolean isEmpty(Object stack) {
        return Boolean.TRUE.equals(call(IS_EMPTY, stack));
    }

    /**
     * Every failure, including an exception from the getter itself, moves on to the next name.
     */
    private static int stackCount(Object stack) {
        // Reflective lookup by mapped name, then by SRG name; defaults to 1.
        try {
            return ((Number) stack.getClass().getMethod("getCount").invoke(stack)).intValue();
        } catch (Throwable ignored) {}
        try {
            return ((Number) stack.getClass().getMethod("m_41613_").invoke(stack)).intValue();
        } catch (Throwable ignored) {}
        return 1;
    }

    /**
     * Gives the total item count of the container regardless of group, with each non-empty stack
     * counting as at least 1.
     */
    private static long containerLoad(Object container) {
        long result = 0L;
        int size = containerSize(container);
        for (int slot = 0; slot < size; slot++) {
            Object stack = containerGet(container, slot);
            if (stack != null && !isEmpty(stack)) result += Math.max(1, stackCount(stack));
        }
        return result;
    }

    /**
     * A null key sorts as an empty string, so the final tie-break cannot fail on null.
     */
    private static String safeKey(String key) {
        return key == null ? "" : key;
    }
}
