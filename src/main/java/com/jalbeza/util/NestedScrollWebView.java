package com.jalbeza.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.jalbeza.bible.R;

/**
 * The verse page. With toolbarScroll on, scrolling down the verses hides the screen's toolbar and
 * scrolling back up shows it; off, the toolbar stays.
 */
public class NestedScrollWebView extends WebView {
    public boolean toolbarScroll = true;

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        View toolBar = getRootView().findViewById(R.id.toolBar);
        if (toolBar == null || t == oldt) {
            return;
        }
        toolBar.setVisibility(toolbarScroll && t > oldt ? View.GONE : View.VISIBLE);
    }
}
