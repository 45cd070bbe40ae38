/*
 * ArrayList that reports its own changes: each add or remove override lets ArrayList mutate first,
 * then dispatches the affected elements as a new List on the add or remove signal, so listeners
 * see the updated list. The signals come from a factory held in a static field, which must be
 * injected before the first instance is built.
 */
package com.ixvevo.android.discover.signal.collection;

import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E>
		extends ArrayList<E>
		implements SignalingList<E>
{
	private static final long serialVersionUID = 4281171889657403472L;
	@SuppressWarnings("unused")
	@Inject
	static SignalFactory _signalFactory;

	protected final SignalFactory.SignalImpl<List<E>> _addSignal;
	protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
	protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;


	public SignalingArrayList() {
		super();
		// Throws if the static factory has not been injected yet; each instance gets its own three
		// signals.
		_addSignal = _signalFactory.createSignal();
		_removeSignal = _signalFactory.createSignal();
		_reorderSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean add(E raw) {
		boolean returnVal = super.add(raw);
		if (returnVal) {
			List<E> list = new ArrayList<E>();
			list.add(raw);
			_addSignal.dispatch(list);
		}
		return returnVal;
	}

	@Override
	public void add(int index, E raw) {
		super.add(index, raw);
		List<E> list = new ArrayList<E>();
		list.add(raw);
		_addSignal.dispatch(list);
	}

	@Override
	public boolean addAll(Collection<? extends E> collection) {
		boolean returnVal = super.addAll(collection);
		if (returnVal) {
			// Dispatches a copy of the argument, so later changes to the caller's collection do
			// not reach listeners; an empty argument leaves the list unchanged and sends nothing.
			_addSignal.dispatch(new ArrayList<E>(collection));
		}
		return returnVal;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> collection) {
		boolean returnVal = super.addAll(index, collection);
		if (returnVal) {
			_addSignal.dispatch(new ArrayList<E>(collection));
		}
		return returnVal;
	}

	@Override
	public void clear() {
		if (isEmpty() == false) {
			// The snapshot is taken before clearing, since afterwards the removed elements are
			// gone; an empty list sends nothing.
			List<E> _oldList = (List<E>)this.clone();
			super.clear();
			_removeSignal.dispatch(_oldList);
		}
	}

	@Override
	public E remove(int index) {
		List<E> list = new ArrayList<>();
		E raw = super.remove(index);
		// A null element stored at index is removed without a signal.
		if (raw != null) {
			list.add(raw);
			_removeSignal.dispatch(list);
		}
		return raw;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object raw) {
		boolean returnVal = super.remove(raw);
		if (returnVal) {
			List<E> list = new ArrayList<>();
			list.add((E)raw);
			_removeSignal.dispatch(list);
		}
		return returnVal;
	}

	@Override
	public boolean removeAll(Collection<?> collection) {
		boolean returnVal = super.removeAll(collection);
		if (returnVal) {
			_removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>)collection));
		}
		return returnVal;
	}

	@Override
	public Signal<List<E>> getAddSignal() {
		return _addSignal;
	}

	@Override
	public Signal<List<E>> getRemoveSignal() {
		return _removeSignal;
	}

	@Override
	public Signal<List<E>> getReorderSignal() {
		return _reorderSignal;
	}
}
