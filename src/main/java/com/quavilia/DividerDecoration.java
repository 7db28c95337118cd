/*
 * Draws a thin line under every row the RecyclerView has attached. Each line starts inset pixels
 * in from the left padding and ends at the right padding.
 */
package com.quavilia;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A thin line under each row, starting inset pixels from the left.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();
    private final int inset;
    private final int height;

    public DividerDecoration(Context context, int inset) {
        this.inset = inset;
        // The line is one density-independent pixel tall in real pixels, and never less than one.
        // A density of 2.75 rounds to 3; 0.75 rounds to 1.
        this.height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
        paint.setColor(0x33000000);
    }

    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        // Only attached children are visited, so the rows on screen get a line, the last one
        // included.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            canvas.drawRect(parent.getPaddingLeft() + inset, child.getBottom(),
                    parent.getWidth() - parent.getPaddingRight(), child.getBottom() + height, paint);
        }
    }
}
