package com.example.coppergolemsmartsorter;

import com.google.common.collect.ForwardingConcurrentMap;
import com.google.common.collect.MapMaker;
import java.util.concurrent.ConcurrentMap;

/**
 * Map that holds its keys weakly and compares them by identity: Guava's weak-keyed map.
 */
final class WeakIdentityMap<K, V> extends ForwardingConcurrentMap<K, V> {
    /**
     * Guava's weakKeys compares keys with == rather than equals, and entries whose key is
     * collected drop out.
     */
    private final ConcurrentMap<K, V> delegate = new MapMaker().weakKeys().makeMap();

    @Override protected ConcurrentMap<K, V> delegate() { return delegate; }
}
