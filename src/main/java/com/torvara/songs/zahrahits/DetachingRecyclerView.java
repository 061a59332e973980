/*
 * Keeps a RecyclerView from holding on to its adapter after it leaves the window, by swapping the
 * adapter out on detach.
 */
package com.torvara.songs.zahrahits;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With a null adapter and true, the current item views are also removed and recycled.
        swapAdapter(null, true);
    }
}
