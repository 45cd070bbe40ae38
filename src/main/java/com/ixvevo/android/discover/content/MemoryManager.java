/*
 * Budgets estimated memory for loaded content in passes and shrinks the load windows when
 * out-of-memory errors are reported. A caller brackets each pass with startMemoryPass and
 * endMemoryPass, and calls addContent and removeContent in between. The running total is checked
 * against a cap of 40% of the device maximum. onOutOfMemory and onLifecycleWindowsInvalidated
 * change WindowLocation lifecycle states and then post, to the UI thread, a dispatch of the
 * invalidate signal so listeners can redo the pass.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle.LifecycleState;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.signal.SignalFactory.SignalImpl;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MemoryManager {

	@Inject
	ThreadUtils _threadUtils;
	@Inject
	DeviceUtils _deviceUtils;
	
	/** The maximum amount of memory, in bytes, that could be reserved for any pass of all the Views */
	private final int _maxReservedMemory;
	/**
	 * Device maximum in bytes: the DeviceUtils value scaled by 1024 * 1024.
	 */
	private final int _maxDeviceMemory;
	
	private boolean _memoryUpdateActive = false;
	/**
	 * Set by the first new out-of-memory report and cleared only by onLifecycleWindowsInvalidated,
	 * so the windows shrink once per invalidation.
	 */
	private boolean _loadWindowsDecreased = false;
	private int _reservedMemory = 0;
	/**
	 * Becomes false when an IN_VIEW item overflows the cap. From then until the next
	 * startMemoryPass, adding non-IN_VIEW content throws.
	 */
	private boolean _inViewContentCanFit = true;

	/**
	 * Content already reported as out of memory; repeat reports are ignored until
	 * onLifecycleWindowsInvalidated clears this set.
	 */
	private final Set<Object> _outOfMemoryContent = new HashSet<Object>();
	
	private final SignalImpl<Void> _invalidateReservedMemorySignal;
	private final Runnable _invalidateReservedMemoryRunnable = new Runnable() {
		public void run() {
			_invalidateReservedMemorySignal.dispatch(null);
		}
	};
	
	@Inject
	public MemoryManager(SignalFactory signalFactory) {
        // Injection must come first because _deviceUtils is read below to size the budget.
        MainApplication.getApplication().getApplicationGraph().inject(this);
		_invalidateReservedMemorySignal = signalFactory.createSignal();
		
		_maxDeviceMemory = _deviceUtils.getMaxMemory() * 1024 * 1024;
		// Example: if getMaxMemory returns 256, the device maximum is 268435456 bytes and the
		// float product truncates to a cap of 107374184 bytes.
		_maxReservedMemory = (int) (_maxDeviceMemory * 0.40f);
	}
	
	public Signal<Void> getInvalidateReservedMemorySignal() {
		return _invalidateReservedMemorySignal;
	}
	
	public synchronized void startMemoryPass() {
		if (_memoryUpdateActive) {
			throw new IllegalStateException("Cannot start a memory pass until the previous pass completes");
		}
		DpsLog.d(DpsLogCategory.MEMORY, "### Beginning memory update pass ###");
		
		_reservedMemory = 0;
		_inViewContentCanFit = true;
		_memoryUpdateActive  = true;
	}
	
	/**
	 * Add the content to the memory pass. Returns false if the reserved memory exceeds the
	 * maximum after adding it. If that content is IN_VIEW, no further non IN_VIEW content may
	 * be added in this pass.
	 * 
	 * @param content
	 * @param windowLocation
	 * @param lifecycleState
	 * @return false if the item cannot fit 
	 */
	public boolean addContent(IContent content, WindowLocation windowLocation, LifecycleState lifecycleState) {
		// IN_VIEW items are still accepted after an IN_VIEW overflow; only non-IN_VIEW items are
		// refused, by exception.
		if (!_inViewContentCanFit && lifecycleState != LifecycleState.IN_VIEW) {
			throw new IllegalStateException("We should not be adding additional content when the IN_VIEW content could not fit");
		}
		
		boolean success = true;
		int contentMemoryEstimate = content.getMemoryEstimate(lifecycleState);
		// The estimate is counted even when false is returned, so dropping the item means calling
		// removeContent with the same lifecycle state to subtract the same amount.
		_reservedMemory += contentMemoryEstimate;
		
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Added %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), contentMemoryEstimate);
		
		// Example: with a cap of 100 and 90 reserved, adding 15 gives 105 and returns false. If
		// that item is IN_VIEW, later non-IN_VIEW adds in this pass throw.
		if (_reservedMemory > _maxReservedMemory) {
			if (lifecycleState == LifecycleState.IN_VIEW) {
				_inViewContentCanFit = false;
			}
			success = false;
		}
		
		return success;
	}
	
	public void removeContent(IContent content, WindowLocation windowLocation, LifecycleState lifecycleState) {
		int contentMemoryEstimate = content.getMemoryEstimate(lifecycleState);
		_reservedMemory -= contentMemoryEstimate;
		
		DpsLog.v(DpsLogCategory.MEMORY, "Estimate %d/%d - %s:%s %s - Removed %d", _reservedMemory, _maxReservedMemory, windowLocation, lifecycleState, content.getClass().getSimpleName(), contentMemoryEstimate);
	}
	
	public synchronized void endMemoryPass() {
		if (!_memoryUpdateActive) {
			throw new IllegalStateException("Cannot end memory pass. Memory pass was not started.");
		}
		DpsLog.d(DpsLogCategory.MEMORY, "### Completed memory update pass ### Estimate %d/%d", _reservedMemory, _maxReservedMemory);
		_memoryUpdateActive = false;
	}
	
	public synchronized boolean isMemoryPassActive() {
		return _memoryUpdateActive;
	}
	
	/**
	 * Only the first new report after an invalidation shrinks the windows, and it posts the signal
	 * at once. Later new reports schedule a retry after 3000 ms only for IN_VIEW content;
	 * otherwise they are just logged.
	 */
	public synchronized void onOutOfMemory(Object content, LifecycleState lifecycleState) {
		if (_outOfMemoryContent.contains(content)) {
			DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because we already receive an out of memory for this content.", lifecycleState, content);
		}
		else {
			_outOfMemoryContent.add(content);
			if (!_loadWindowsDecreased) {
				_loadWindowsDecreased = true;
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Decreasing the loading windows.", lifecycleState, content);
				// Forces every window except IN_VIEW to OUTSIDE, narrowing what later passes try
				// to load.
				for (WindowLocation location : WindowLocation.values()) {
					if (location != WindowLocation.IN_VIEW) {
						location.setLifecycleState(LifecycleState.OUTSIDE);
					}
				}
				_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
			}
			else if (lifecycleState == LifecycleState.IN_VIEW) {
				DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemory error encountered on %s %s. Retrying load in %d milliseconds.", lifecycleState, content.getClass().getSimpleName(), 3000);
				_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 3000, true);
			}
			else {
				DpsLog.d(DpsLogCategory.MEMORY, "OutOfMemory encountered on %s %s. Ignoring because not IN_VIEW", lifecycleState, content);
			}
		}
	}
	
	/**
	 * Resets every WindowLocation and forgets earlier out-of-memory reports, so a future report
	 * shrinks the windows again, then signals listeners to redo the pass.
	 */
	public synchronized void onLifecycleWindowsInvalidated() {
		for (WindowLocation location : WindowLocation.values()) {
			location.reset();
		}
		_loadWindowsDecreased = false;
		_outOfMemoryContent.clear();
		
		_threadUtils.postOnUiThread(_invalidateReservedMemoryRunnable, 0, true);
	}
}
