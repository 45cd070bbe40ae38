package com.ixvevo.android.discover.utils;

import java.util.Iterator;
import java.util.List;

/**
 * A class implementing {@link Iterator} that visits the elements of a list moving
 * outward from an initial index, alternating between the lower and the higher side.
 * In other words, for the list:
 * <pre>
 * [0], [1], [2] ... [n]
 * </pre>
 * And an initial index "m", {@link TraversalType#OUTWARD_LOW_INDEX_FIRST} iterates:
 * <pre>
 * [m], [m-1], [m+1], [m-2], [m+2] ...
 * </pre>
 * If wrapping around is disabled, once one end of the list has been reached the
 * iteration continues on the other side until all items have been visited.
 * If it is enabled, indexes past either end wrap around to the other end of the list.
 */
public class DpsIterator<T> implements Iterator<T> {
	
	/**
	 * Both values take the same path in next(); they differ only in which side getNextIndex()
	 * visits first once the initial range is done.
	 */
	public static enum TraversalType {
		/** Iterate using the high index before the low index. */
		OUTWARD_HIGH_INDEX_FIRST,
		
		/** Iterate using the low index before the high index. */
		OUTWARD_LOW_INDEX_FIRST
	}
	
//
// Private Variables
//
	private final List<T> _list;
	/**
	 * Validated against the list only when the list is non-empty.
	 */
	private final int _firstInitialIndex;
	private final int _lastInitialIndex;
	private final TraversalType _traversalType;
	private final boolean _wrapsAround;
	
	/**
	 * Index returned by the next call to next(); any value outside [0, size) means iteration has
	 * ended.
	 */
	private int _currentIndex = 0;
	
// These counters maintain the current indices to process.
	private int _backwardCounter = 0;
	/**
	 * The backward counter starts at the first index of the range and only decreases; the forward
	 * counter starts at the last index and only increases.
	 */
	private int _forwardCounter = 0;
	
	/**
	 * Counts calls to getNextIndex(); its parity picks the side to visit.
	 */
	private int _numIterations = 0;
	
//
// Constructor
//
	/**
	 * Constructs a new iterator over the given list.
	 * 
	 * @param list Non-null list of objects to iterate through.
	 * @param firstIndex The first index of the initial range.
	 * @param lastIndex The last index of the initial range.
	 * @param traversalType Iteration method.
	 * @param wrapsAround Whether to iterate back to the other end of the list.
	 */
	private DpsIterator(List<T> list,
						final int firstIndex,
						final int lastIndex,
						TraversalType traversalType,
						boolean wrapsAround) {
		if (list == null) {
			throw new IllegalArgumentException("List must not be null");
		}
		// An empty list accepts any indices, because hasNext() is false at once when the size is
		// 0.
		if (!list.isEmpty()) {
			if (firstIndex < 0 || firstIndex >= list.size()) {
				throw new IllegalArgumentException("First index " + firstIndex
											 + " is not contained within the list size " + list.size());
			}
			if (lastIndex < 0 || lastIndex >= list.size()) {
				throw new IllegalArgumentException("Last index " + lastIndex
												   + " is not contained within the list size " + list.size());
			}
			if (lastIndex < firstIndex) {
				throw new IllegalArgumentException("Last index " + lastIndex
												   + " must be greater than or equal to first index " + firstIndex);
			}
		}
		_firstInitialIndex = firstIndex;
		_lastInitialIndex = lastIndex;
		_list = list;
		// Starting the backward counter at the first index makes its first decrement land just
		// below the range.
		_currentIndex = _backwardCounter = _firstInitialIndex;
		_forwardCounter = _lastInitialIndex;
		_traversalType = traversalType;
		_wrapsAround = wrapsAround;
	}
	
	/**
	 * Constructs a new iterator over the given list.
	 * 
	 * @param list Non-null list of objects to iterate through.
	 * @param initialIndex The index of the first item to iterate over.
	 * @param traversalType Iteration method.
	 * @param wrapsAround Whether to iterate back to the other end of the list.
	 */
	public DpsIterator(List<T> list,
					   final int initialIndex,
					   TraversalType traversalType,
					   boolean wrapsAround) {
		// A single initial index is a range of one element.
		this(list, initialIndex, initialIndex, traversalType, wrapsAround);
	}

//
// Overridden Methods
//
	@Override
	public boolean hasNext() {
		// Return true if the traversal of the list hasn't gone all the way through.
		return _currentIndex >= 0 && _currentIndex < _list.size();
	}

	@Override
	public T next() {
		// Once iteration has ended this index is outside the list, so get() throws
		// IndexOutOfBoundsException.
		T res = _list.get(_currentIndex);
		// If we're not done with the initial range, continue to iterate in the range.
		if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex) {
			_currentIndex++;
		} else {
			// Switching on a null traversal type throws NullPointerException.
			switch (_traversalType) {
				case OUTWARD_LOW_INDEX_FIRST:
				case OUTWARD_HIGH_INDEX_FIRST:
					// With wrapping on, indices always stay inside the list, so this count is what
					// ends the iteration.
					if (_numIterations > _list.size()) {
						_currentIndex = -1;
					} else {
						_currentIndex = getNextIndex();
					}
					break;
				default:
					throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
			}
		}
		return res;
	}
	
	/**
	 * Gets the next item to iterate over.
	 * 
	 * @return The index of the next item, which is outside the list if there are no more items to retrieve.
	 */
	private int getNextIndex() {
		int initialIndex;
		switch (_traversalType) {
			case OUTWARD_LOW_INDEX_FIRST:
				// Post-increment: calls 0, 2, 4... go backward first. For size 5, index 2, no
				// wrap, the order is 2, 1, 3, 0, 4.
				if (_numIterations++ % 2 == 0) {
					initialIndex = --_backwardCounter;
				} else {
					initialIndex = ++_forwardCounter;
				}
				break;
			case OUTWARD_HIGH_INDEX_FIRST:
				if (_numIterations++ % 2 == 0) {
					initialIndex = ++_forwardCounter;
				} else {
					initialIndex = --_backwardCounter;
				}
				break;
			default:
				throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
		}
//
// Handle indexes outside the list.
//
		if (initialIndex < 0) {
			if (_wrapsAround) {
				// For example, -1 with size 5 becomes 4.
				initialIndex += _list.size();
			} else {
				// Low side used up: take the next high index instead. If that is past the end too,
				// it is returned and hasNext() becomes false.
				initialIndex = ++_forwardCounter;
			}
		} else if(initialIndex >= _list.size()) {
			if (_wrapsAround) {
				// For example, 5 with size 5 becomes 0.
				initialIndex = initialIndex % _list.size();
			} else {
				// High side used up: take the next low index instead, which may be -1 and so end
				// the iteration.
				initialIndex = --_backwardCounter;
			}
		}
		return initialIndex;
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("Remove is not implemented.");
	}

//
// New Public Methods
//
	/**
	 * Gets the index of the item that will be retrieved in the next call of {@link #next()}.
	 * Returns -1 if there is no such item.
	 * 
	 * @return The index of the item, or -1 if there are no more items.
	 */
	public int getIndexOfNextItem() {
		// Covers both -1 and indices past the end, e.g. 5 in a list of 5.
		return hasNext() ? _currentIndex : -1;
	}
}
