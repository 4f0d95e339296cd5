/*
 * Holds routing State objects shared between owners, indexed weakly by owner and by a sorted
 * chest-key signature through weak references, and creates new State instances through their
 * private no-argument constructor.
 */
package com.example.coppergolemsmartsorter;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class SharedRebalanceState {
    /**
     * WeakHashMap keys let an owner's entry disappear once the owner is garbage collected; the
     * synchronized wrapper covers single calls only.
     */
    static final Map<Object, RebalanceRouter.State> BY_OWNER = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Values are weak references, so a State no owner holds can be collected, leaving a cleared
     * entry until cleanupCleared removes it.
     */
    static final Map<String, WeakReference<RebalanceRouter.State>> BY_SIGNATURE = new HashMap<>();
    private static final Constructor<RebalanceRouter.State> STATE_CTOR = stateCtor();

    private SharedRebalanceState() {}

    /** Delegates to {@link SorterFixes#stateFor}. */
    static RebalanceRouter.State stateFor(Object owner, List<RebalanceRouter.Ref> refs) {
        return SorterFixes.stateFor(owner, refs);
    }

    /**
     * Sorting makes the signature independent of ref order; a null list gives an empty result,
     * null refs or keys are skipped and duplicates are kept.
     */
    static List<String> signatureKeys(List<RebalanceRouter.Ref> refs) {
        ArrayList<String> result = new ArrayList<>();
        if (refs != null) for (RebalanceRouter.Ref ref : refs) if (ref != null && ref.key != null) result.add(ref.key);
        Collections.sort(result);
        return result;
    }

    static void cleanupCleared() {
        for (Iterator<Map.Entry<String, WeakReference<RebalanceRouter.State>>> it = BY_SIGNATURE.entrySet().iterator(); it.hasNext();) {
            WeakReference<RebalanceRouter.State> ref = it.next().getValue();
            if (ref == null || ref.get() == null) it.remove();
        }
    }

    /**
     * Resolved once when the class initializes; a lookup failure aborts initialization with
     * ExceptionInInitializerError.
     */
    private static Constructor<RebalanceRouter.State> stateCtor() {
        try {
            Constructor<RebalanceRouter.State> ctor = RebalanceRouter.State.class.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor;
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    static RebalanceRouter.State newState() {
        try {
            return STATE_CTOR.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Unable to create routing state", e);
        }
    }
}
