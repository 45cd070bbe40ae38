/*
 * Stand-in for the Tetra PDF engine's page view (com.adobe.reader), which cannot be had here.
 * On the engine's worker thread it answers each request with a plain white sheet of the asked
 * patch size.
 */
package com.adobe.reader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvevo.android.discover.pdf.PdfPageBitmapRequest;
import com.ixvevo.android.discover.pdf.TetraPdfDocument;

public class PageView {

	private final TetraPdfDocument _document;
	private volatile PdfPageBitmapRequest _pending = null;

	public PageView(TetraPdfDocument document) {
		_document = document;
	}

	public void openDocument(final PdfPageBitmapRequest request) {
		_pending = request;
		_document.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				_document.onOpened();
				serve(request);
			}
		});
	}

	public void getPageBitmap(final PdfPageBitmapRequest request) {
		_pending = request;
		_document.postToWorkerThread(new Runnable() {
			@Override
			public void run() {
				serve(request);
			}
		});
	}

	public void cancelGetPageBitmap() {
		_pending = null;
	}

	public void closeDocument() {
		_pending = null;
	}

	private void serve(PdfPageBitmapRequest request) {
		if (_pending != request) {
			return;
		}
		_pending = null;
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(request.srcRect.width(), request.srcRect.height(), Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			_document.onPageBitmapReady(7, request.pageNum, null, null);
			return;
		}
		bitmap.eraseColor(request.isOverlay ? Color.TRANSPARENT : Color.WHITE);
		_document.onPageBitmapReady(0, request.pageNum, bitmap, null);
	}
}
