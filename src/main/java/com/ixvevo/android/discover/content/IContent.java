/*
 * Common contract for displayable content: a lifecycle delegate, its view, layer control and
 * memory estimate.
 */
package com.ixvevo.android.discover.content;

import android.view.View;

import com.ixvevo.android.discover.content.delegates.IContentLifecycle;

public interface IContent
{
	IContentLifecycle getLifecycleDelegate();
	
	View getView();

	boolean setLayerType(int newLayerType);
	
	int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState);
}
