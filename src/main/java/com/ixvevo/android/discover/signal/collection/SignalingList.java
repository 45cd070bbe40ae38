/*
 * Read-only list view whose signals report added, removed and reordered elements as batches.
 */
package com.ixvevo.android.discover.signal.collection;

import com.ixvevo.android.discover.signal.Signal;

import java.util.List;

public interface SignalingList<E>
		extends Iterable<E>
{
	int size();

	E get(int index);

	<T> T[] toArray(T[] array);
	
	Signal<List<E>> getAddSignal();

	Signal<List<E>> getRemoveSignal();

	Signal<List<E>> getReorderSignal();
}
