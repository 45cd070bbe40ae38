/*
 * Content that exposes a delegate for playback.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.content.delegates.IPlayable;

public interface IPlayableContent
{
	IPlayable getPlayDelegate();
}
