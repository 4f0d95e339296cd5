/*
 * Picks a destination chest for a stack the sorter moves, using a cached snapshot of every chest's
 * contents. refresh rescans all containers at most once per 1000 ticks of world time, or sooner
 * after changed, a different chest set, or missing group data for the mode. It records each
 * chest's item totals, slot use, load and per-mode group totals. In modes 2 and above, rebuild
 * spreads the known groups over the chests as primary homes plus overflow chests and publishes
 * them to network.homes. destination calls refresh first, routes mode 1 by where the item already
 * sits and higher modes by group homes, and filters every candidate through allowed.
 */
package com.example.coppergolemsmartsorter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

final class AdaptiveRouting {
    record Context(Object behavior, Object level, Object mob) {}
    /**
     * Per-thread routing context: when unset, allowed accepts every chest; when set, each
     * candidate must pass SorterFixes.reachable with the stored behavior, level and mob.
     */
    static final ThreadLocal<Context> CONTEXT = new ThreadLocal<>();

    static boolean allowed(RebalanceRouter.Ref ref) throws Exception {
        Context c = CONTEXT.get();
        return c == null || SorterFixes.reachable(c.behavior(), c.level(), c.mob(), ref);
    }

    /**
     * Per-network cache: chests sorted by ref key, one Layout per mode, each item fingerprint
     * mapped to the chest keys holding it in scan order, and smartOrder, the chest ranking used by
     * the ahead checks in destination.
     */
    static final class Index {
        long nextRefresh;
        final Map<String, Chest> chests = new TreeMap<>();
        final Map<Integer, Layout> layouts = new HashMap<>();
        final Map<String, LinkedHashSet<String>> itemLocations = new HashMap<>();
        final List<String> smartOrder = new ArrayList<>();
    }
    static final class Chest {
        /**
         * load is the total item count over all slots and occupied the number of non-empty slots;
         * groups maps mode to group id to total count.
         */
        long load;
        int occupied;
        final Map<String, Long> items = new HashMap<>();
        final Map<Integer, Map<String, Long>> groups = new HashMap<>();
    }
    static final class Layout {
        /**
         * groups only ever grows; primary gives each group one chest, overflow lists extra
         * single-group chests, topology is the chest key set of the last rebuild, and dirty
         * requests a rebuild.
         */
        Set<String> topology = Set.of();
        final Set<String> groups = new TreeSet<>();
        final Map<String, String> primary = new HashMap<>();
        final Map<String, LinkedHashSet<String>> overflow = new HashMap<>();
        boolean dirty;
    }

    static void refresh(SorterFixes.Network network, int mode, List<RebalanceRouter.Ref> refs) throws Exception {
        Index index = network.index;
        Set<String> keys = new TreeSet<>();
        for (RebalanceRouter.Ref ref : refs) keys.add(ref.key);
        Layout layout = index.layouts.computeIfAbsent(mode, ignored -> new Layout());
        // Skips the rescan only while the deadline has not passed, the chest set is unchanged and
        // every chest already has group totals for this mode; mode 1 needs no group data.
        if (SorterFixes.worldTime(network.world.get()) < index.nextRefresh && index.chests.keySet().equals(keys)
                && index.chests.values().stream().allMatch(c -> mode == 1 || c.groups.containsKey(mode))) return;

        index.chests.clear();
        index.itemLocations.clear();
        for (RebalanceRouter.Ref ref : refs) {
            Chest chest = new Chest();
            Map<String, Long> groups = new HashMap<>();
            for (int i = 0; i < SorterFixes.size(ref.container); i++) {
                Object stack = SorterFixes.get(ref.container, i);
                if (SorterFixes.empty(stack)) continue;
                chest.occupied++;
                long count = SorterFixes.count(stack);
                String item = RoutingV2.stackFingerprint(stack);
                chest.items.merge(item, count, Long::sum);
                chest.load += count;
                index.itemLocations.computeIfAbsent(item, k -> new LinkedHashSet<>()).add(ref.key);
                if (mode >= 2) groups.merge(SorterFixes.groupId(mode, stack), count, Long::sum);
            }
            if (mode >= 2) chest.groups.put(mode, groups);
            index.chests.put(ref.key, chest);
        }
        if (mode >= 2) {
            // addAll returns true only when a new group id appears; since groups are never
            // removed, a group seen once keeps claiming a home slot.
            for (Chest chest : index.chests.values()) if (layout.groups.addAll(chest.groups.get(mode).keySet())) layout.dirty = true;
            if (!layout.topology.equals(keys)) layout.dirty = true;
            rebuild(network, mode, keys);
        }
        // smartOrder is re-sorted only when the set of chests changes, not when contents do: most
        // occupied slots first, then highest load, then key, so a chest with 5 slots and load 300
        // ranks ahead of one with 5 slots and load 200.
        if (!new HashSet<>(index.smartOrder).equals(keys)) {
            index.smartOrder.clear();
            index.smartOrder.addAll(keys);
            index.smartOrder.sort(Comparator.comparingInt((String k) -> index.chests.get(k).occupied).reversed()
                    .thenComparing(Comparator.comparingLong((String k) -> index.chests.get(k).load).reversed()).thenComparing(k -> k));
        }
        index.nextRefresh = SorterFixes.worldTime(network.world.get()) + 1000;
    }

    static void rebuild(SorterFixes.Network network, int mode, Set<String> keys) {
        Layout layout = network.index.layouts.computeIfAbsent(mode, ignored -> new Layout());
        // An empty key set returns here, which also keeps the divisions below from dividing by
        // zero.
        if (!layout.dirty || keys.isEmpty()) return;
        Map<String, String> previous = new HashMap<>(layout.primary);
        layout.primary.clear();
        layout.overflow.clear();
        Map<String, Integer> loads = new TreeMap<>();
        for (String key : keys) loads.put(key, 0);
        List<String> caps = new ArrayList<>(keys);
        caps.sort(Comparator.comparingLong((String k) -> network.index.chests.get(k).load).reversed().thenComparing(k -> k));
        Map<String, Integer> capacity = new TreeMap<>();
        // Capacities sum to the group count: 5 groups over 2 chests gives base 2 and extra 1, so
        // the heavier chest in caps may take 3 groups and the other 2.
        int base = layout.groups.size() / keys.size();
        int extra = layout.groups.size() % keys.size();
        for (String key : caps) capacity.put(key, base + (extra-- > 0 ? 1 : 0));
        List<String> groups = new ArrayList<>(layout.groups);
        // Groups with the strongest concentration in any single chest choose first, ties broken by
        // name.
        groups.sort((a, b) -> {
            int c = Long.compare(maxSupport(network, mode, b), maxSupport(network, mode, a));
            return c != 0 ? c : a.compareTo(b);
        });
        for (String group : groups) {
            String selected = null;
            long selectedSupport = -1;
            int selectedLoad = Integer.MAX_VALUE;
            String prior = previous.get(group);
            // A group keeps its previous chest while that chest is still present and under
            // capacity, so homes do not churn between rebuilds.
            if (prior != null && loads.containsKey(prior) && loads.get(prior) < capacity.get(prior)) selected = prior;
            if (selected == null) for (String key : keys) {
                int load = loads.get(key);
                if (load >= capacity.get(key)) continue;
                long support = support(network, mode, group, key);
                // Otherwise the chest holding most of the group wins, ties going to the lower
                // current load; the strict comparisons keep the earliest key on exact ties.
                if (selected == null || support > selectedSupport || support == selectedSupport && load < selectedLoad) {
                    selected = key; selectedSupport = support; selectedLoad = load;
                }
            }
            if (selected != null) {
                layout.primary.put(group, selected);
                loads.merge(selected, 1, Integer::sum);
            }
        }
        layout.topology = Set.copyOf(keys);
        layout.dirty = false;

        // A chest holding exactly one group becomes overflow for that group unless it is already
        // its primary or the primary of another group.
        for (var entry : network.index.chests.entrySet()) {
            Map<String, Long> sizes = entry.getValue().groups.get(mode);
            if (sizes == null || sizes.size() != 1) continue;
            String onlyGroup = sizes.keySet().iterator().next();
            if (!entry.getKey().equals(layout.primary.get(onlyGroup)) && layout.primary.entrySet().stream()
                    .noneMatch(x -> x.getValue().equals(entry.getKey()) && !x.getKey().equals(onlyGroup))) {
                layout.overflow.computeIfAbsent(onlyGroup, k -> new LinkedHashSet<>()).add(entry.getKey());
            }
        }
        // Drops home entries whose key begins with the mode number and a colon, then publishes
        // each group with its primary first and overflow chests after.
        network.homes.entrySet().removeIf(x -> x.getKey().startsWith(mode + ":"));
        for (var entry : layout.primary.entrySet()) {
            LinkedHashSet<String> destinations = new LinkedHashSet<>();
            destinations.add(entry.getValue());
            destinations.addAll(layout.overflow.getOrDefault(entry.getKey(), new LinkedHashSet<>()));
            network.homes.put(entry.getKey(), destinations);
        }
    }

    /**
     * Count of the group's items in the chest for this mode, or 0 when the chest or its group data
     * is absent.
     */
    static long support(SorterFixes.Network network, int mode, String group, String key) {
        Chest chest = network.index.chests.get(key);
        return chest == null ? 0L : chest.groups.getOrDefault(mode, Map.of()).getOrDefault(group, 0L);
    }

    static long maxSupport(SorterFixes.Network network, int mode, String group) {
        long best = 0L;
        for (String key : network.index.chests.keySet()) best = Math.max(best, support(network, mode, group, key));
        return best;
    }

    /**
     * sourceKey is never chosen; with ahead set, only chests ranked before the source in
     * smartOrder are taken.
     */
    static RebalanceRouter.Ref destination(SorterFixes.Network network, int mode, Object stack, List<RebalanceRouter.Ref> refs,
                                            String sourceKey, Object source, boolean ahead) throws Exception {
        refresh(network, mode, refs);
        Index index = network.index;
        String item = RoutingV2.stackFingerprint(stack);
        Map<String, RebalanceRouter.Ref> byKey = new TreeMap<>();
        for (RebalanceRouter.Ref ref : refs) byKey.put(ref.key, ref);

        if (mode == 1) {
            List<RebalanceRouter.Ref> containing = new ArrayList<>();
            // Candidates are chests that already hold this exact item, fullest first, ties by key.
            for (String key : index.itemLocations.getOrDefault(item, new LinkedHashSet<>())) {
                RebalanceRouter.Ref ref = byKey.get(key);
                if (ref != null && !key.equals(sourceKey)) containing.add(ref);
            }
            containing.sort((a, b) -> {
                long left = index.chests.get(a.key).items.getOrDefault(item, 0L);
                long right = index.chests.get(b.key).items.getOrDefault(item, 0L);
                int c = Long.compare(right, left);
                return c != 0 ? c : a.key.compareTo(b.key);
            });
            for (RebalanceRouter.Ref ref : containing) {
                if (ahead && index.smartOrder.indexOf(ref.key) >= index.smartOrder.indexOf(sourceKey)) continue;
                if (SorterFixes.available(network, ref, stack, source) <= 0 || !allowed(ref)) continue;
                return ref;
            }
            // When no chest holding the item has space, any chest is tried in smartOrder rank.
            List<RebalanceRouter.Ref> fill = new ArrayList<>(refs);
            fill.sort(Comparator.comparingInt(ref -> index.smartOrder.indexOf(ref.key)));
            for (RebalanceRouter.Ref ref : fill) {
                if (ref.key.equals(sourceKey) || ahead && index.smartOrder.indexOf(ref.key) >= index.smartOrder.indexOf(sourceKey)) continue;
                if (SorterFixes.available(network, ref, stack, source) <= 0 || !allowed(ref)) continue;
                return ref;
            }
            return null;
        }

        String group = SorterFixes.groupId(mode, stack);
        Layout layout = index.layouts.get(mode);
        // A group first seen here marks the layout dirty and triggers a rebuild over the current
        // chests so it gets a primary.
        if (layout.groups.add(group)) { layout.dirty = true; rebuild(network, mode, new TreeSet<>(byKey.keySet())); }
        LinkedHashSet<String> overflow = layout.overflow.computeIfAbsent(group, k -> new LinkedHashSet<>());
        String primary = layout.primary.get(group);
        boolean overflowSource = ahead && overflow.contains(sourceKey);
        // Stack is already in its group's primary chest, so nothing moves when only forward moves
        // are wanted.
        if (ahead && Objects.equals(primary, sourceKey)) return null;
        List<RebalanceRouter.Ref> family = new ArrayList<>();
        for (RebalanceRouter.Ref ref : refs) {
            // The family is the primary plus overflow chests; a source that is itself overflow may
            // move only to the primary or to overflow chests ranked before it.
            if (ref.key.equals(sourceKey) || !(ref.key.equals(primary) || overflow.contains(ref.key))) continue;
            if (!overflowSource || ref.key.equals(primary) || index.smartOrder.indexOf(ref.key) < index.smartOrder.indexOf(sourceKey)) family.add(ref);
        }
        // Chests with more of this item come first; on equal counts the primary precedes overflow,
        // then key order.
        family.sort((a, b) -> {
            long left = index.chests.get(a.key).items.getOrDefault(item, 0L);
            long right = index.chests.get(b.key).items.getOrDefault(item, 0L);
            int c = Long.compare(right, left);
            if (c != 0) return c;
            if (a.key.equals(primary) && !b.key.equals(primary)) return -1;
            if (b.key.equals(primary) && !a.key.equals(primary)) return 1;
            return a.key.compareTo(b.key);
        });
        for (RebalanceRouter.Ref ref : family) if (SorterFixes.available(network, ref, stack, source) > 0 && allowed(ref)) return ref;
        // Stops here so an overflow chest never creates a new overflow chest.
        if (overflowSource) return null;
        List<RebalanceRouter.Ref> assignable = new ArrayList<>(refs);
        // Picks a new overflow chest: most of the group first, then lowest load, then key.
        assignable.sort((a, b) -> {
            long left = support(network, mode, group, a.key);
            long right = support(network, mode, group, b.key);
            int c = Long.compare(right, left);
            if (c != 0) return c;
            c = Long.compare(index.chests.get(a.key).load, index.chests.get(b.key).load);
            return c != 0 ? c : a.key.compareTo(b.key);
        });
        for (RebalanceRouter.Ref ref : assignable) {
            if (ref.key.equals(sourceKey) || SorterFixes.available(network, ref, stack, source) <= 0 || !allowed(ref)) continue;
            // Registering the chest in overflow and homes makes later stacks of the group find it
            // through the family.
            overflow.add(ref.key);
            network.homes.computeIfAbsent(group, k -> new LinkedHashSet<>()).add(ref.key);
            return ref;
        }
        return null;
    }

    /**
     * Zeroing the deadline makes the next refresh rescan every container.
     */
    static void changed(SorterFixes.Network network) { network.index.nextRefresh = 0L; }
}
