/*
 * Content that children can rescale and give a viewport rectangle.
 */
package com.ixvevo.android.discover.content;

import android.graphics.Rect;

public interface IScalableContent
{
	void setScalingFactor(float position, float value, Rect viewportRect, boolean force);
	
	void setViewportWhenScaled(Rect viewportRect, boolean force);
}
