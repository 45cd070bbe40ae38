/*
 * Content that exposes the overlay model it shows and the article containing it.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.model.Article;

public interface IOverlayView extends IContent
{
    Overlay getData();
    Article getArticle();
}
