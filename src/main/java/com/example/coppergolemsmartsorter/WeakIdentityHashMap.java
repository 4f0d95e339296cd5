/*
 * Makes a map usable wherever an IdentityHashMap is required while keeping every entry in a
 * WeakIdentityMap. Each override locks this instance and forwards to the delegate.
 */
package com.example.coppergolemsmartsorter;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * {@code IdentityHashMap} subtype whose operations all delegate, synchronized, to a
 * {@link WeakIdentityMap}.
 */
public final class WeakIdentityHashMap<K, V> extends IdentityHashMap<K, V> {
    /**
     * Holds all entries; the overrides shown read and write only this delegate.
     */
    private final WeakIdentityMap<K, V> weak = new WeakIdentityMap<>();

    @Override public synchronized int size() { return weak.size(); }
    @Override public synchronized boolean isEmpty() { return weak.isEmpty(); }
    @Override public synchronized boolean containsKey(Object key) { return weak.containsKey(key); }
    @Override public synchronized boolean containsValue(Object value) { return weak.containsValue(value); }
    @Override public synchronized V get(Object key) { return weak.get(key); }
    @Override public synchronized V put(K key, V value) { return weak.put(key, value); }
    @Override public synchronized V remove(Object key) { return weak.remove(key); }
    @Override public synchronized void putAll(Map<? extends K, ? extends V> map) { weak.putAll(map); }
    @Override public synchronized void clear() { weak.clear(); }
    /**
     * The returned views come from the delegate, and this map's lock is held only while the view
     * is obtained, not while it is iterated.
     */
    @Override public synchronized Set<K> keySet() { return weak.keySet(); }
    @Override public synchronized Collection<V> values() { return weak.values(); }
    @Override public synchronized Set<Map.Entry<K, V>> entrySet() { return weak.entrySet(); }
    @Override public synchronized V getOrDefault(Object key, V defaultValue) { return weak.getOrDefault(key, defaultValue); }
    /**
     * Callbacks passed to forEach, replaceAll, compute and merge run while this instance's monitor
     * is held.
     */
    @Override public synchronized void forEach(BiConsumer<? super K, ? super V> action) { weak.forEach(action); }
    @Override public synchronized void replaceAll(BiFunction<? super K, ? super V, ? extends V> function) { weak.replaceAll(function); }
    @Override public synchronized V putIfAbsent(K key, V value) { return weak.putIfAbsent(key, value); }
    @Override public synchronized boolean remove(Object key, Object value) { return weak.remove(key, value); }
    @Override public synchronized boolean replace(K key, V oldValue, V newValue) { return weak.replace(key, oldValue, newValue); }
    @Override public synchronized V replace(K key, V value) { return weak.replace(key, value); }
    @Override public synchronized V computeIfAbsent(K key, Function<? super K, ? extends V> mapping) { return weak.computeIfAbsent(key, mapping); }
    @Override public synchronized V computeIfPresent(K key, BiFunction<? super K, ? super V, ? extends V> remap) { return weak.computeIfPresent(key, remap); }
    @Override public synchronized V compute(K key, BiFunction<? super K, ? super V, ? extends V> remap) { return weak.compute(key, remap); }
    @Override public synchronized V merge(K key, V value, BiFunction<? super V, ? super V, ? extends V> remap) { return weak.merge(key, value, remap); }
    /**
     * Identity short-circuits, and otherwise equality is decided by the delegate.
     */
    @Override public synchronized boolean equals(Object other) { return other == this || weak.equals(other); }
    @Override public synchronized int hashCode() { return weak.hashCode(); }
    /**
     * The copy gets its own delegate filled through putAll, so the two maps change independently
     * while the keys and values themselves are shared.
     */
    @Override public synchronized Object clone() { WeakIdentityHashMap<K, V> copy = new WeakIdentityHashMap<>(); copy.putAll(weak); return copy; }
}
