/*
 * Wraps CrossfadeView as an overlay view that crossfades between landscape, portrait and wildcard
 * content. It adds only the article and overlay model it was built from, returned by getData and
 * getArticle.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;

import com.ixvevo.android.discover.content.CrossfadeView;
import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {
    private final Article _article;
    private final Overlay _overlay;

    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent landscapeContent,
            IContent portraitContent, IContent wildcardContent, SignalFactory signalFactory, Article article, Overlay overlay, int offscreenWidthReceivedForLayout) {

        // All content selection and layout behaviour comes from CrossfadeView.
        super(context, contentType, landscapeContent, portraitContent, wildcardContent, signalFactory, offscreenWidthReceivedForLayout);

        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
