/*
 * Creates the app's views: ScrollView2D and FolioDrawerLayout come from layout inflation,
 * ArticleView from its constructor. The folio layout's TocListView is linked back to its drawer
 * before the layout is returned.
 */
package com.ixvevo.android.discover.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.folioview.toc.TocListView;
import com.ixvevo.android.discover.folioview.view.ArticleView;
import com.ixvevo.android.discover.folioview.view.FolioDrawerLayout;
import com.ixvevo.android.discover.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class to generate our views
 */
@Singleton
public class ViewFactory {
    @Inject
    public ViewFactory(){}
    
    public ScrollView2D createScrollView(Context context){
        // The view is inflated without a parent, so the root's XML layout params are ignored until
        // a caller attaches it.
        return (ScrollView2D)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.scroll_view_layout, null);
    }
    
    public ArticleView createArticleView(Context context){
        return new ArticleView(context);
    }
    
    public FolioDrawerLayout createFolioView(Context context){
        FolioDrawerLayout layout = (FolioDrawerLayout)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.folio_layout, null);
        // Throws if the layout lacks a TocListView with id tocListView.
        TocListView tocList = (TocListView)layout.findViewById(R.id.tocListView);
        tocList.setDrawerLayout(layout);
        return layout;
    }
}
