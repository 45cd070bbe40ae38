package com.ixvevo.android.discover.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

/**
 * A checkable list item showing the thumbnail, kicker and title of an article in the ToC.
 */
public class TocListItemView extends LinearLayout implements Checkable {

	/**
	 * The background color of checked items.
	 */
	private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(2131165204);

	/**
	 * The article backing this instance.
	 */
	private Article _article = null;

	/**
	 * Listener on articles for their property change signal. When it is received it updates this
	 * instance so that it is displaying the most recent state of the article it is bound to.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		// The handler posts instead of syncing directly, because syncWithArticle has to run on the
		// UI thread and post() queues it there.
		@Override
		public void onDispatch(List<PropertyChange<Article>> model) {
			// Update the properties displayed if anything has changed.
			post(new UpdateRunnable(TocListItemView.this));
		}
	};

	@Inject
	BitmapFactory _bitmapFactory;

	public TocListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
	}

	/**
	 * Sets the article for which this instance should display details.
	 * 
	 * @param article The article that should be displayed
	 */
	public void setArticle(Article article) {
		// Null is rejected. Rows always show an article once bound.
		if (article == null) {
			throw new IllegalArgumentException("Expected non-null article!");
		}

		// Clean up old listeners.
		if (_article != null) {
			// A recycled row drops its old article's listener. Otherwise it would keep refreshing
			// for an article it no longer shows.
			_article.getChangedSignal().remove(_propertyChangedHandler);
		}

		// Add a listener for the new article's property changes.
		_article = article;
		_article.getChangedSignal().add(_propertyChangedHandler);
		syncWithArticle();
	}

	/**
	 * @return The article being backed by this view.
	 */
	public Article getArticle() {
		return _article;
	}

	/**
	 * Synchronizes the state of this instance with the article backing it. MUST BE EXECUTED ON THE
	 * UI THREAD!
	 */
	private void syncWithArticle() {
		// These defaults remain when there is no thumbnail or it fails to decode, so the row
		// clears any image from a previous article.
		Bitmap bitmap = null;
		String kicker = "";
		String title = "";
		if (_article != null) {
			Uri thumbnail = _article.getTocThumbnail();
			if (thumbnail != null) {
				RefCountedBitmap bitmapRef = _bitmapFactory.decodeFile(thumbnail.getPath());
				if (bitmapRef != null) {
					bitmap = bitmapRef.getBitmap();
				}
			}
			kicker = _article.getKicker();
			title = _article.getTitle();
		}

		// Update the thumbnail.
		ImageView thumbnail = (ImageView) findViewById(R.id.toc_list_item_thumbnail);
		thumbnail.setImageBitmap(bitmap);

		// Update the kicker.
		TextView kickerText = (TextView) findViewById(R.id.toc_list_item_kicker_text);
		kickerText.setText(kicker);
		// The content descriptions repeat the visible text so accessibility services read the same
		// kicker and title.
		kickerText.setContentDescription(kicker);

		// Update the title.
		TextView titleText = (TextView) findViewById(R.id.toc_list_item_title_text);
		titleText.setText(title);
		titleText.setContentDescription(title);
	}

	/**
	 * Whether or not the view is checked. In this case, toggles it to non-transparent background.
	 */
	private boolean _isChecked = false;

	@Override
	public boolean isChecked() {
		return _isChecked;
	}

	@Override
	public void setChecked(boolean checked) {
		// Checked rows get the resource colour. Unchecked rows get a transparent background so the
		// list background shows.
		setBackgroundColor(checked ? CHECKED_ITEM_COLOR : Color.TRANSPARENT);
		_isChecked = checked;
	}

	@Override
	public void toggle() {
		setChecked(!_isChecked);
	}

	/**
	 * Convenience {@link Runnable} that calls {@link TocListItemView#syncWithArticle()}.
	 */
	static class UpdateRunnable implements Runnable {
		/**
		 * A weak reference, so a queued update does not keep a discarded view alive. If the view
		 * is gone, the update is dropped.
		 */
		final WeakReference<TocListItemView> _view;

		public UpdateRunnable(TocListItemView view) {
			_view = new WeakReference<TocListItemView>(view);
		}

		@Override
		public void run() {
			TocListItemView view = _view.get();
			if (view != null) {
				view.syncWithArticle();
			}
		}
	}
}
