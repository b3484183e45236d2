/*
 * A RecyclerView with three constructors that only forward to the superclass. When it is detached
 * from the window, it swaps in a null adapter so it stops holding its adapter.
 */
package com.mivorio.dev349673.app607991;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when it is detached from the window
 */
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
        // Passing true also removes and recycles the views that are already laid out.
        swapAdapter(null, true);

    }
}
