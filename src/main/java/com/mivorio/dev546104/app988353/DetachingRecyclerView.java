/*
 * A RecyclerView that drops its adapter each time it leaves its window; the three constructors
 * only pass their arguments on to RecyclerView.
 */
package com.mivorio.dev546104.app988353;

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
        // The superclass detach runs first, and passing true to swapAdapter also removes and
        // recycles the views already shown.
        super.onDetachedFromWindow();

        // Drop the adapter once the view has left the window.
        swapAdapter(null, true);
    }

}
