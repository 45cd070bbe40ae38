/*
 * Stand-in for the Tetra PDF engine's viewer (com.adobe.reader), which cannot be had here. It owns
 * the engine's single worker thread; it keeps no page cache, so trimCache has nothing to trim.
 */
package com.adobe.reader;

import android.content.Context;

import com.ixvevo.android.discover.pdf.TetraPdfLibrary;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ARViewer {

	private static ExecutorService _workerThread = null;

	public ARViewer(Context context, TetraPdfLibrary pdfLibrary) {
		synchronized (ARViewer.class) {
			if (_workerThread == null) {
				_workerThread = Executors.newSingleThreadExecutor();
			}
		}
	}

	public void postToWorkerThread(Runnable runnable) {
		_workerThread.execute(runnable);
	}

	public void trimCache(ARDocViewManager docViewManager) {
	}
}
