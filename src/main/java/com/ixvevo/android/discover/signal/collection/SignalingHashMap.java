/*
 * HashMap that dispatches affected values, never keys, as a List on an add or remove signal after
 * each mutation, with one value or a batch per signal. clone returns a plain HashMap copy, so the
 * copy has no signals.
 */
package com.ixvevo.android.discover.signal.collection;

import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class SignalingHashMap<K, V>
		extends HashMap<K, V>
		implements SignalingMap<K, V>
{
	private static final long serialVersionUID = 6199928296346095212L;
	@SuppressWarnings("unused")
	@Inject
	static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<V>> _addSignal;
	protected final SignalFactory.SignalImpl<List<V>> _removeSignal;


	public SignalingHashMap() {
		super();
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
	}

	@Override
	public void clear() {
		List<V> _oldList = new ArrayList(values());
		super.clear();
		if (!_oldList.isEmpty()) {
			_removeSignal.dispatch(_oldList);
		}
	}

	@Override
	public V put(K key, V value) {
		// Replacing an existing key signals only the new value; the displaced value is returned
		// but is not sent on the remove signal.
		V _oldValue = super.put(key, value);
		List<V> list = new ArrayList<V>();
		list.add(value);
		_addSignal.dispatch(list);
		return _oldValue;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
			// super.put bypasses this class's put, so a putAll of three entries sends one batch of
			// three values instead of three single signals.
			super.put(entry.getKey(), entry.getValue());
		}
		if (!map.isEmpty()) {
			_addSignal.dispatch(new ArrayList<V>(map.values()));
		}
	}

	@Override
	public V remove(Object key) {
		V raw = super.remove(key);
		// A missing key and a key mapped to null both give null here, and neither is signalled.
		if (raw != null) {
			List<V> list = new ArrayList<V>();
			list.add(raw);
			_removeSignal.dispatch(list);
		}
		return raw;
	}

	public void removeAll(List<? extends K> keys) {
		List<V> removedSet = new ArrayList<V>();
		for (K key : keys) {
			V removed = super.remove(key);
			if (removed != null) {
				removedSet.add(removed);
			}
		}
		if (!removedSet.isEmpty()) {
			_removeSignal.dispatch(removedSet);
		}
	}

	@Override
	public Signal<List<V>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<V>> getRemoveSignal() {
		return _removeSignal;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<K, V> clone() {
		return new HashMap<>(this);
	}
}
