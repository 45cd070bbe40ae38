/*
 * Read-only map view whose two signals report added and removed values, not keys, as batches;
 * clone gives a plain Map.
 */
package com.ixvevo.android.discover.signal.collection;

import com.ixvevo.android.discover.signal.Signal;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SignalingMap<K, V>
{
	Map<K, V> clone();

	boolean containsKey(Object key);

	boolean containsValue(Object value);

	V get(Object key);

	boolean isEmpty();

	Set<K> keySet();

	int size();

	Collection<V> values();

	Signal<List<V>> getAddSignal();

	Signal<List<V>> getRemoveSignal();
}
