/*
 * Wraps ScrollView and calls a listener whenever a scroll change leaves the last child's bottom at
 * or above the visible bottom.
 */
package com.evvitia.guestcard.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView che avvisa quando si arriva in fondo.
 */
public class InteractiveScrollView extends ScrollView {

    public interface OnBottomReachedListener {
        void onBottomReached();
    }

    private OnBottomReachedListener mListener;

    public InteractiveScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBottomReachedListener(OnBottomReachedListener onBottomReachedListener) {
        mListener = onBottomReachedListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // This needs at least one child. The listener fires on every scroll change while the
        // bottom is visible, so it can run several times in a row.
        View view = getChildAt(getChildCount() - 1);
        int diff = view.getBottom() - (getHeight() + getScrollY());
        if (diff <= 0 && mListener != null) {
            mListener.onBottomReached();
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }
}
