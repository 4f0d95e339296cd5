package com.example.coppergolemsmartsorter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The hooks that the host's transport behaviour calls: target chooses the chest a copper golem goes
 * to next, pickup puts what it takes into its hand. Every host member is reached by reflection.
 */
public final class SorterFixes {
    private SorterFixes() {}

    /** The routing index of one set of chests, and the level it lives in. */
    static final class Network {
        /**
         * Weak, so a network never keeps its level reachable.
         */
        final WeakReference<Object> world;
        final AdaptiveRouting.Index index = new AdaptiveRouting.Index();
        final Map<String, LinkedHashSet<String>> homes = new HashMap<>();

        Network(Object level) {
            world = new WeakReference<>(level);
        }
    }

    /**
     * The container the golem goes to next: with a stack in hand, where it belongs (or its plan's
     * target); with an empty hand, the source of a planned rebalance move. Null in mode 0, without
     * containers, or when nothing is to be done.
     */
    public static Object target(Object behavior, Object level, Object mob, List<?> containers) {
        int mode = ModeFixes.getMode(mob);
        if (mode == 0 || containers == null || containers.isEmpty()) return null;
        try {
            List<RebalanceRouter.Ref> refs = new ArrayList<>();
            for (Object container : containers) {
                // Chests are keyed by their position text. The same chest gives the same key in
                // every call and for every golem.
                refs.add(new RebalanceRouter.Ref(String.valueOf(call(call(container, "getBlockPos"), "toShortString")), container));
            }
            // Golems with the same chest set share one state, and so one set of plans and claims.
            RebalanceRouter.State state = stateFor(mob, refs);
            // Several golems may hold this state. Only the first call makes the network, and its
            // level is the one kept.
            synchronized (state) {
                if (state.network == null) state.network = new Network(level);
            }
            // Removed in the finally block, so the context never outlives this call, even when
            // routing throws.
            AdaptiveRouting.CONTEXT.set(new AdaptiveRouting.Context(behavior, level, mob));
            try {
                Object stack = call(mob, "getMainHandItem");
                RebalanceRouter.Candidate plan;
                if (!empty(stack)) {
                    // The stack is already in hand, so the plan is removed here and its slot's
                    // claim ends.
                    plan = state.plans.remove(mob);
                    RebalanceRouter.Ref chosen = plan != null ? plan.target : StableHomeRouter.destinationFor(state, mode, stack, refs);
                    if (chosen == null) return null;
                    AdaptiveRouting.changed(state.network);
                    return chosen.container;
                }
                plan = StableHomeRouter.bestMisplaced(state, mode, refs);
                if (plan == null) plan = StableHomeRouter.firstUsefulSource(state, mode, refs, refs);
                if (plan == null) return null;
                // The plan claims its slot until a copper-chest pickup or the next target call
                // with a stack in hand removes it.
                state.plans.put(mob, plan);
                return plan.source.container;
            } finally {
                AdaptiveRouting.CONTEXT.remove();
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to choose a chest for the Copper Golem", e);
        }
    }

    /**
     * A stack from the copper chest, or, with an empty stack, the golem's planned one taken out of
     * its source, goes into the golem's hand. False in mode 0 and for an empty stack without a plan.
     */
    public static boolean pickup(Object golem, Object behavior, Object stack, Object level) {
        if (ModeFixes.getMode(golem) == 0) return false;
        // Without refs this only looks up the golem's last state and never makes one. It is null
        // if target was never called for it.
        RebalanceRouter.State state = stateFor(golem, null);
        try {
            if (!StructuredPickupCore.isStackEmpty(stack)) {
                // A stack from the copper chest replaces any plan, which frees the planned slot.
                if (state != null) state.plans.remove(golem);
            } else {
                RebalanceRouter.Candidate plan = state == null ? null : state.plans.get(golem);
                if (plan == null) return false;
                // Takes the count the stack held when planned, from the planned slot. The plan
                // stays, and the next target call with this stack in hand sends the golem to the
                // plan's target.
                stack = call(plan.source.container, "removeItem", plan.slot, count(plan.stack));
                StructuredPickupCore.markChanged(plan.source.container);
                AdaptiveRouting.changed(state.network);
            }
            // After the hand is set, the behaviour's memories and target are cleared and
            // navigation is cancelled. PickupTest checks that the target is null and visited is
            // empty.
            StructuredPickupCore.setMainHand(golem, stack);
            StructuredPickupCore.clearMemories(behavior, golem);
            StructuredPickupCore.stopTargeting(behavior, golem);
            StructuredPickupCore.cancel(call(golem, "getNavigation"));
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to handle Copper Golem pickup", e);
        }
    }

    /** Puts the stack in the golem's main hand; false when no equipment setter fits. */
    static boolean equip(Object golem, Object stack) {
        try {
            Class<?> slotType = Class.forName("net.minecraft.world.entity.EquipmentSlot", true, golem.getClass().getClassLoader());
            Method setter = StructuredPickupCore.findEquipmentSetter(golem.getClass(), slotType, stack.getClass());
            if (setter == null) return false;
            setter.setAccessible(true);
            // MAINHAND is read from the host's own EquipmentSlot class.
            setter.invoke(golem, slotType.getField("MAINHAND").get(null), stack);
            return true;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to equip Copper Golem", e);
        }
    }

    /**
     * With refs, the state shared by every owner of that chest set (made when missing or cleared),
     * recorded for the owner; with no refs, the owner's last state, or null.
     */
    static RebalanceRouter.State stateFor(Object owner, List<RebalanceRouter.Ref> refs) {
        if (refs == null || refs.isEmpty()) return SharedRebalanceState.BY_OWNER.get(owner);
        // Built from the chests' keys, so golems listing the same chests share one signature.
        String signature = SharedRebalanceState.signatureKeys(refs).toString();
        RebalanceRouter.State state;
        // Lookup and creation share one lock, so two golems cannot make two states for one
        // signature. States are held weakly. Cleared entries are dropped first, and a cleared
        // state is replaced by a new one.
        synchronized (SharedRebalanceState.BY_SIGNATURE) {
            SharedRebalanceState.cleanupCleared();
            WeakReference<RebalanceRouter.State> held = SharedRebalanceState.BY_SIGNATURE.get(signature);
            state = held == null ? null : held.get();
            if (state == null) {
                state = SharedRebalanceState.newState();
                SharedRebalanceState.BY_SIGNATURE.put(signature, new WeakReference<>(state));
            }
        }
        // Recorded so that pickup, which has no refs, finds the same state.
        SharedRebalanceState.BY_OWNER.put(owner, state);
        return state;
    }

    /** The mob's navigation finds a path that reaches the chest. */
    static boolean reachable(Object behavior, Object level, Object mob, RebalanceRouter.Ref ref) throws ReflectiveOperationException {
        Object path = call(call(mob, "getNavigation"), "createPath", call(ref.container, "getBlockPos"), 1);
        // A null path, or one that cannot reach, counts as unreachable.
        return path != null && Boolean.TRUE.equals(call(path, "canReach"));
    }

    static long worldTime(Object level) throws ReflectiveOperationException {
        return ((Number) call(level, "getGameTime")).longValue();
    }

    static int size(Object container) throws ReflectiveOperationException {
        return ((Number) call(container, "getContainerSize")).intValue();
    }

    static Object get(Object container, int slot) throws ReflectiveOperationException {
        return call(container, "getItem", slot);
    }

    static boolean empty(Object stack) {
        return StructuredPickupCore.isStackEmpty(stack);
    }

    static int count(Object stack) throws ReflectiveOperationException {
        return ((Number) call(stack, "getCount")).intValue();
    }

    static String groupId(int mode, Object stack) throws ReflectiveOperationException {
        return mode + ":" + RoutingV2.groupKey(mode, stack);
    }

    /**
     * How many of the stack the chest can still take: its empty slots and its stacks of the same
     * fingerprint below the stack's max size. 0 when the chest is the source.
     */
    static int available(Network network, RebalanceRouter.Ref ref, Object stack, Object source) throws ReflectiveOperationException {
        // Compared by identity: the source chest never offers room.
        if (ref.container == source) return 0;
        int max = ((Number) call(stack, "getMaxStackSize")).intValue();
        String fingerprint = RoutingV2.stackFingerprint(stack);
        int room = 0;
        for (int slot = 0; slot < size(ref.container); slot++) {
            Object held = get(ref.container, slot);
            // Each empty slot takes a full stack. With max 64, one empty slot and a matching stack
            // of 40 give 64 + 24 = 88.
            if (empty(held)) room += max;
            else if (fingerprint.equals(RoutingV2.stackFingerprint(held))) room += Math.max(0, max - count(held));
        }
        return room;
    }

    /** Invokes the first method of that name whose parameters take these arguments. */
    static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // The first method in allMethods order with that name and fitting arguments wins, even
        // among overloads.
        for (Method m : StructuredPickupCore.allMethods(target.getClass())) {
            if (m.getName().equals(name) && takes(m.getParameterTypes(), args)) {
                // Required to invoke members that are not public.
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /** A primitive parameter takes its boxed argument; invoke unboxes it. */
    private static boolean takes(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            // A reference parameter needs an instance of its type, so a null argument never
            // matches one. A primitive parameter is not checked here.
            if (!types[i].isPrimitive() && !types[i].isInstance(args[i])) return false;
        }
        return true;
    }
}
