/*
 * Extends the platform's horizontal scroll view so that each change of scroll position is passed
 * on to one registered listener. Setting a listener replaces the previous one, and setting null
 * turns reporting off.
 */
package net.evdarel.worldtides;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * A HorizontalScrollView that reports each scroll change to its listener.
 */
public class MyHorizontalScrollView extends HorizontalScrollView {

    private OnScrollChangedListener _listener;

    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    public MyHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        _listener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The superclass handles the change first, and only then is the listener told.
        super.onScrollChanged(l, t, oldl, oldt);
        if (_listener != null) {
            _listener.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
