/*
 * Gives every item the same gap on all four sides. Two neighbouring items therefore end up 2×space
 * apart, and edge items sit space from the border.
 */
package com.quavilia;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * space pixels around each row.
 */
public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    private final int space;

    public GridSpacingDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // With space 8, each item gets 8 px on every side and adjacent items are 16 px apart.
        outRect.set(space, space, space, space);
    }
}
