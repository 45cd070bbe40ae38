/*
 * Fills the sign-in and learn-more text views from HTML string resources when the inflated layout
 * contains them. Taps on their links go to an optional listener instead of the default link
 * handling. setTextViewHTML parses the HTML and hands each URL span to makeLinkClickable, which
 * swaps it for a clickable span that passes the URL on. The listener is read at tap time, so it
 * can be set after inflation; with none set, taps do nothing.
 */
package com.ixvevo.android.discover.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvevo.android.discover.R;

/**
 * View that shows info about this library.
 */
public class LibraryInfoView extends LinearLayout {

    public interface OnLinkClickListener {
        void onClick(String url);
    }

    private OnLinkClickListener _onLinkClickListener;
    private TextView _signInTextView;
    private TextView _learnMoreTextView;

    public LibraryInfoView(Context context) {
        super(context);
    }

    public LibraryInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnLinkClickListener(OnLinkClickListener listener) {
        _onLinkClickListener = listener;
    }

    @Override
    protected void onFinishInflate() {

        _signInTextView = (TextView) this.findViewById(R.id.SignInTextView);
        if (_signInTextView != null) {
            // LinkMovementMethod is what delivers taps to the clickable spans; without it the
            // links do not respond.
            _signInTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String signInText = getResources().getString(R.string.sign_in_html);
            setTextViewHTML(_signInTextView, signInText);
        }

        _learnMoreTextView = (TextView) this.findViewById(R.id.LearnMoreTextView);
        if (_learnMoreTextView != null) {
            _learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());

            String learnMoreText = getResources().getString(R.string.learn_more_html);
            setTextViewHTML(_learnMoreTextView, learnMoreText);
        }
    }

    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // An HTML string without links yields no spans and is shown as plain styled text.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        text.setText(strBuilder);
    }

    // Replaces the URL span with a clickable span that reports the URL to the listener
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (_onLinkClickListener != null) {
                    _onLinkClickListener.onClick(span.getURL());
                }
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Links keep the color set by super but lose the underline.
                ds.setUnderlineText(false);
            }
        };
        // The new span copies the original's range and flags, so it covers exactly the same text.
        strBuilder.setSpan(clickable, start, end, flags);
        // Removing the URLSpan leaves the custom span as the only clickable span on that text, so
        // a tap goes to the listener rather than to the URLSpan's own handling.
        strBuilder.removeSpan(span);
    }
}
