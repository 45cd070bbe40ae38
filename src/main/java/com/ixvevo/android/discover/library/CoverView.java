package com.ixvevo.android.discover.library;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.adobe.widget.ProgressBar;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.library.operation.BaseFolioDownload;
import com.ixvevo.android.discover.library.operation.FolioDownloadProgress;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.library.operation.OperationState;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.library.preview.PreviewDescriptor;
import com.ixvevo.android.discover.library.preview.PreviewLoadPriority;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.purchasing.PurchasingActivity;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.AlertUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

/**
 * A folio's cover in the library grid: its portrait preview at the cover width, its captions and
 * its download progress. A tap reads, buys or downloads the folio, or resumes its paused or failed
 * download, as its state allows.
 */
public class CoverView extends FrameLayout {

	@Inject FolioPreviewProvider _previewProvider;
	@Inject OperationFactory _operationFactory;
	@Inject FolioOpenController _folioOpenController;
	@Inject AlertUtils _alertUtils;
	@Inject BackgroundExecutor _executor;
	@Inject ThreadUtils _threadUtils;

	private PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
	private Folio _folio = null;
	private int _coverWidth = 0;
	private PreviewDescriptor _descriptor = null;
	private FolioPreviewProvider.RequestFuture _previewFuture = null;
	private RefCountedBitmap _previewBitmap = null;
	private BaseFolioDownload<?> _download = null;

	private ImageView _previewView;
	private ProgressBar _progressBar;
	private CoverTextView _titleView;
	private CoverTextView _stateView;

	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);

		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);

		// The selector is drawn over the cover and shows its pressed state.
		TypedArray attributesArray = context.obtainStyledAttributes(attrs, R.styleable.CoverView);
		setForeground(attributesArray.getDrawable(R.styleable.CoverView_selector));
		attributesArray.recycle();

		setOnClickListener(_clickListener);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		_previewView = (ImageView)findViewById(R.id.cover_preview);
		_progressBar = (ProgressBar)findViewById(R.id.cover_progress);
		_titleView = (CoverTextView)findViewById(R.id.cover_title);
		_stateView = (CoverTextView)findViewById(R.id.cover_state);
	}

	public void setLoadPriorityGenerator(PreviewLoadPriority.PreviewLoadPriorityGenerator generator) {
		_loadPriorityGenerator = generator;
	}

	public void setCoverWidth(int width) {
		_coverWidth = width;
		loadPreview();
	}

	/**
	 * A null folio leaves the slot empty.
	 */
	public void setFolio(Folio folio) {
		if (folio == _folio) {
			return;
		}

		if (_folio != null) {
			_folio.getChangedSignal().remove(_folioChangedHandler);
		}
		_folio = folio;
		if (_folio != null) {
			_folio.getChangedSignal().add(_folioChangedHandler);
		}

		setVisibility(_folio != null ? View.VISIBLE : View.INVISIBLE);
		loadPreview();
		refresh();
	}

	/**
	 * Requests the preview once both the folio and the cover width are known, and whenever either
	 * changes. The preview area takes the preview's height at once, so rows keep their size while
	 * it loads.
	 */
	private void loadPreview() {
		final PreviewDescriptor descriptor = (_folio != null && _coverWidth > 0)
				? new PreviewDescriptor(_folio, Orientation.PORTRAIT, _coverWidth)
				: null;

		if (descriptor == null ? _descriptor == null : descriptor.equals(_descriptor)) {
			return;
		}
		_descriptor = descriptor;

		// Cancelling detaches the old request from its load.
		if (_previewFuture != null) {
			_previewFuture.cancel(true);
			_previewFuture = null;
		}
		setPreview(null);

		// Set without requesting a layout: this runs while the row measures its covers.
		_previewView.getLayoutParams().height = (descriptor != null) ? descriptor.dimensions.height : 0;

		if (descriptor != null) {
			_previewFuture = _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
			_previewFuture.getDoneSignal().add(_previewDoneHandler);
			_previewProvider.submit(_previewFuture);
		}
	}

	/**
	 * The shown bitmap is replaced before the previous reference is released, so the view never
	 * draws a released bitmap.
	 */
	private void setPreview(RefCountedBitmap bitmap) {
		final RefCountedBitmap previous = _previewBitmap;
		_previewBitmap = bitmap;
		_previewView.setImageBitmap(bitmap != null ? bitmap.getBitmap() : null);
		if (previous != null) {
			previous.release();
		}
	}

	/**
	 * Shows the captions and progress for the folio's current state. Runs on the UI thread.
	 */
	private void refresh() {
		if (_folio == null) {
			return;
		}

		_titleView.setText(_folio.getFolioNumber());

		final Operation<?> operation = _folio.getCurrentStateChangingOperation();
		followDownload(operation instanceof BaseFolioDownload ? (BaseFolioDownload<?>)operation : null);
		_progressBar.setVisibility(_download != null && !isStopped(_download) ? View.VISIBLE : View.GONE);

		if (_folio.isViewable()) {
			_stateView.setText(R.string.cover_read);
			_stateView.setDefaultColor();
		} else if (_download != null && !isStopped(_download)) {
			_stateView.setText(R.string.cover_downloading);
			_stateView.setDarkColor();
		} else if (_download != null) {
			_stateView.setText(R.string.cover_resume);
			_stateView.setHighlightColor();
		} else {
			if (_folio.canPurchase()) {
				_stateView.setText(_folio.getPrice());
			} else if (_folio.isFree()) {
				_stateView.setText(R.string.price_free);
			} else {
				_stateView.setText(R.string.cover_download);
			}
			_stateView.setHighlightColor();
		}
	}

	/**
	 * The progress bar follows the progress of the folio's download, and shows while it runs.
	 */
	private void followDownload(BaseFolioDownload<?> download) {
		if (download == _download) {
			return;
		}

		if (_download != null) {
			_download.getProgressSignal().remove(_progressHandler);
			_download.getStateChangeSignal().remove(_stateChangeHandler);
		}
		_download = download;
		if (_download != null) {
			_download.getProgressSignal().add(_progressHandler);
			_download.getStateChangeSignal().add(_stateChangeHandler);
			showProgress(_download.getProgress());
		}
	}

	/**
	 * Indeterminate until the folio's bytes are being downloaded.
	 */
	private void showProgress(FolioDownloadProgress progress) {
		_progressBar.setIndeterminate(progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
		if (progress.getTotalBytes() > 0) {
			_progressBar.setProgress((int)(progress.getBytesDownloaded() * _progressBar.getMax() / progress.getTotalBytes()));
		}
	}

	/**
	 * A paused download, or a failed one that stays with its folio to be resumed, is not running.
	 */
	private static boolean isStopped(Operation<?> download) {
		return download.isPaused() || download.getState() == OperationState.FAILED;
	}

	private void start(Operation<?> operation) {
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.w(DpsLogCategory.LIBRARY_VIEW, e, "Cover operation started twice");
		}
	}

	private final OnClickListener _clickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			final Folio folio = _folio;

			if (folio.isViewable()) {
				_folioOpenController.openFolio(folio);
			} else if (_download != null && isStopped(_download)) {
				_download.resume();
			} else if (folio.canPurchase()) {
				start(_operationFactory.createFolioPurchase(folio, (PurchasingActivity)getContext()));
			} else if (folio.canDownload()) {
				_alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
					@Override
					public void run() {
						start(_operationFactory.createFolioDownload(folio));
					}
				}, null);
			}
		}
	};

	/**
	 * Runs on the thread that completes the request. The fulfiller releases its reference after
	 * serving every request, so the cover takes its own before handing the bitmap to the UI thread.
	 */
	private final Signal.Handler<FolioPreviewProvider.RequestFuture> _previewDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {
		@Override
		public void onDispatch(final FolioPreviewProvider.RequestFuture future) {
			future.getDoneSignal().remove(this);

			if (future.isCancelled()) {
				return;
			}

			final RefCountedBitmap bitmap;
			try {
				bitmap = future.get();
			} catch (Exception e) {
				DpsLog.w(DpsLogCategory.PREVIEW_IMAGES, e, "Cover preview [%s] failed.", future.getDescriptor());
				return;
			}

			if (bitmap != null) {
				bitmap.retain();
				_threadUtils.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A cover moved on to another folio or width drops the late preview.
						if (future == _previewFuture) {
							setPreview(bitmap);
						} else {
							bitmap.release();
						}
					}
				});
			}
		}
	};

	private final Runnable _refresh = new Runnable() {
		@Override
		public void run() {
			refresh();
		}
	};

	private final Signal.Handler<List<PropertyChange<Folio>>> _folioChangedHandler = new Signal.Handler<List<PropertyChange<Folio>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Folio>> changes) {
			_threadUtils.runOnUiThread(_refresh);
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(Operation<FolioDownloadProgress> download) {
			_threadUtils.runOnUiThread(_refresh);
		}
	};

	private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
		@Override
		public void onDispatch(final Operation<FolioDownloadProgress> download) {
			_threadUtils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (download == _download) {
						showProgress(download.getProgress());
					}
				}
			});
		}
	};
}
