package com.ixvevo.android.discover.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * One article's slot in the folio strip. Its child, the article info placeholder or the article's
 * own scroll view, is added without layout params and so fills it.
 */
public class ArticleView extends FrameLayout
{
    public ArticleView(Context context)
    {
        super(context);
    }
}
