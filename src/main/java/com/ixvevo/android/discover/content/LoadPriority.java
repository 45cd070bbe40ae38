package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.content.delegates.IContentLifecycle.LifecycleState;

/**
 * Orders content for loading. A negative compareTo result means this content loads first.
 */
public class LoadPriority implements Comparable<LoadPriority> {
	public static enum ContentType {
		OVERLAY_VIEWPORT,
		TILE_VIEWPORT,
		OVERLAY,
		TILE_FOREGROUND,
		OVERLAY_BACKGROUND,
		TILE_BACKGROUND
	}
	
	private final ContentType _contentType;
	private final LifecycleState _lifecycleState;
	/**
	 * The priority within the content type and the lifecycle state. Content with a lower
	 * subPriority value sorts before a higher subPriority of the same lifecycle state.
	 */
	private final int _subPriority;
	
	public LoadPriority(ContentType contentType, LifecycleState lifecycleState, int subPriority) {
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}
	
	/**
	 * TILE_BACKGROUND content is compared first, then the lifecycle state, then the
	 * sub priority and finally the content type.
	 * 
	 * @param o
	 * @return a negative value if this sorts first, a positive value if the other sorts first
	 */
	@Override
	public int compareTo(LoadPriority o) {
		// A null other leaves ret at -1, so this sorts first.
		int ret = -1;
		if (o != null) {
			// TILE_BACKGROUND sorts before every other type, whatever the lifecycle state or sub
			// priority.
			if (_contentType == ContentType.TILE_BACKGROUND) {
				if (o._contentType != ContentType.TILE_BACKGROUND) {
					return ret;
				}
			}
			else if (o._contentType == ContentType.TILE_BACKGROUND) {
				ret = 1;
				return ret;
			}
			// A higher lifecycle ordinal sorts first. Equal states fall through to sub priority: 3
			// against 5 gives -2, which keeps ret at -1, so 3 sorts first.
			if (_lifecycleState.ordinal() <= o._lifecycleState.ordinal()) { 
				if (o._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
					ret = 1;
				}
				else {
					// lifecycle states are the same
					int subPriorityDiff = _subPriority - o._subPriority; 
					// When sub priorities are equal, the higher content type ordinal sorts first.
					// For OVERLAY (2) against TILE_VIEWPORT (1), 1 - 2 = -1, so OVERLAY sorts
					// first.
					if (subPriorityDiff > 0) {
						// this is a lesser sub priority
						ret = 1;
					}
					else if (subPriorityDiff >= 0) {
						// both of the sub priorities are equal
						ret = o._contentType.ordinal() - _contentType.ordinal();
					}
				}
			}
		}
		return ret;
	}
	
	public ContentType getContentType() {
		return _contentType;
	}
	
	public LifecycleState getLifecycleState() {
		return _lifecycleState;
	}
	
	public int getSubPriority() {
		return _subPriority;
	}
	
	@Override
	public String toString() {
		return "content type:" + _contentType +
				", lifecycle state:" + _lifecycleState +
				", sub priority:" + _subPriority;
	}
	
}
