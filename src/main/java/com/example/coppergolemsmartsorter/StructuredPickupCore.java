/*
 * Reflective helpers for a golem's item pickup. The pickup and equip entry points hand off to
 * SorterFixes, and the remaining helpers find methods by a primary or fallback name anywhere in a
 * class hierarchy and invoke them. All errors from those invocations are swallowed, so each helper
 * either acts or quietly does nothing.
 */
package com.example.coppergolemsmartsorter;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StructuredPickupCore {

    private static final Set<String> LAST = Collections.synchronizedSet(new HashSet<>());

    private StructuredPickupCore() {
    }

    public static boolean tryHandle(Object golem, Object state, Object stack, Object level) {
        return SorterFixes.pickup(golem, state, stack, level);
    }

    /**
     * A null stack counts as empty; when no matching method exists or the call fails, the stack is
     * treated as non-empty.
     */
    static boolean isStackEmpty(Object stack) {
        if (stack == null) return true;
        try {
            Method m = findNamed(stack.getClass(), new String[]{"isEmpty", "m_41619_"}, 0);
            if (m == null) return false;
            m.setAccessible(true);
            return Boolean.TRUE.equals(m.invoke(stack));
        } catch (Throwable ignored) {
            return false;
        }
    }

    static boolean setMainHand(Object golem, Object stack) {
        return SorterFixes.equip(golem, stack);
    }

    /**
     * The first pass matches the setter by name; the second accepts the first void two-parameter
     * method whose parameters fit, in allMethods order.
     */
    static Method findEquipmentSetter(Class<?> type, Class<?> slotType, Class<?> stackType) {
        for (Method m : allMethods(type)) {
            String name = m.getName();
            if (name.equals("setItemSlot") || name.equals("m_8061_")) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 2 && p[0].isAssignableFrom(slotType) && p[1].isAssignableFrom(stackType)) return m;
            }
        }

        for (Method m : allMethods(type)) {
            Class<?>[] p = m.getParameterTypes();
            if (p.length == 2 && p[0].isAssignableFrom(slotType) && p[1].isAssignableFrom(stackType)
                && m.getReturnType() == void.class) {
                return m;
            }
        }
        return null;
    }

    /**
     * A null container or a missing method does nothing, because the whole lookup sits inside the
     * catch.
     */
    static void markChanged(Object container) {
        try {
            Method m = findNamed(container.getClass(), new String[]{"setChanged", "m_6596_"}, 0);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(container);
            }
        } catch (Throwable ignored) {
        }
    }

    static void clearMemories(Object behavior, Object entity) {
        invokeBehaviorOneArg(behavior, "clearMemoriesAfterMatchingTargetFound", entity);
    }

    static void stopTargeting(Object behavior, Object entity) {
        invokeBehaviorOneArg(behavior, "stopTargetingCurrentTarget", entity);
    }

    /**
     * With a null argument, the first one-parameter method of that name is used, whatever its
     * parameter type.
     */
    private static void invokeBehaviorOneArg(Object behavior, String name, Object arg) {
        if (behavior == null) return;
        try {
            Method m = findNamedAssignable(behavior.getClass(), new String[]{name}, arg == null ? null : arg.getClass());
            if (m != null) {
                m.setAccessible(true);
                m.invoke(behavior, arg);
            }
        } catch (Throwable ignored) {
        }
    }

    static void cancel(Object nav) {
        if (nav == null) return;
        try {
            Method m = findNamed(nav.getClass(), new String[]{"cancel"}, 0);
            if (m != null) {
                m.setAccessible(true);
                m.invoke(nav);
            }
        } catch (Throwable ignored) {
        }
    }

    private static Method findNamedAssignable(Class<?> type, String[] names, Class<?> argType) {
        for (Method m : allMethods(type)) {
            boolean exact = false;
            for (String name : names) if (m.getName().equals(name)) { exact = true; break; }
            if (!exact) continue;
            if (m.getParameterCount() != 1) continue;
            if (argType != null && !m.getParameterTypes()[0].isAssignableFrom(argType)) continue;
            return m;
        }
        return null;
    }

    /**
     * Returns the first method in allMethods order whose parameter count matches exactly and whose
     * name is any of the given names.
     */
    private static Method findNamed(Class<?> type, String[] names, int paramCount) {
        for (Method m : allMethods(type)) {
            if (m.getParameterCount() != paramCount) continue;
            for (String name : names) {
                if (m.getName().equals(name)) return m;
            }
        }
        return null;
    }

    /**
     * Lists declared methods from the class up through its superclasses, then the public ones,
     * which adds interface methods. Entries are deduplicated by name and parameter types, so a
     * subclass declaration shadows the inherited one.
     */
    static List<Method> allMethods(Class<?> type) {
        List<Method> out = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                String key = m.getName() + Arrays.toString(m.getParameterTypes());
                if (seen.add(key)) out.add(m);
            }
        }
        for (Method m : type.getMethods()) {
            String key = m.getName() + Arrays.toString(m.getParameterTypes());
            if (seen.add(key)) out.add(m);
        }
        return out;
    }

    private static void logOnce(String key, Object vanilla, Object stable) {
        // Intentionally silent.
    }
}
