/*
 * A focusable view that draws one bitmap at its top-left corner and can be given a fixed size. The
 * reader sets width and height before layout, hands bitmaps through setBitmaps and reports turn
 * points through setPoint. Only the end of a turn requests a redraw.
 */
package com.elvator.book;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.view.View;

/**
 * Shows the reader's page. The reader hands over the outgoing and the incoming page bitmap; this
 * plain view has no page-curl, so it always draws the incoming (current) one. The touch point of
 * a turn is kept only to say where the turn started.
 */
public class PageView extends View {
    private int width;
    private int height;
    private Bitmap current;
    private final PointF touch = new PointF();

    public PageView(Context context) {
        super(context);
        setFocusable(true);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    // outgoing is the page being left, incoming the page shown from now on; the same bitmap
    // twice is a still page.
    public void setBitmaps(Bitmap outgoing, Bitmap incoming) {
        // Does not invalidate; the new bitmap appears on the next draw, such as the one setPoint
        // requests at the end of a turn.
        current = incoming;
    }

    public void setPoint(float x, float y) {
        // Records the point without redrawing.
        touch.set(x, y);
    }

    // true marks the start of a turn at (x, y), false its end.
    public void setPoint(float x, float y, boolean start) {
        touch.set(x, y);
        if (!start) {
            // postInvalidate may be called from any thread, not only the UI thread.
            postInvalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A size is forced only when both were set above 0; resolveSize then fits it to the
        // parent's spec, e.g. 1080 wide under an AT_MOST 720 spec gives 720.
        if (width > 0 && height > 0) {
            setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A recycled bitmap cannot be drawn, so it is skipped rather than throwing; a null bitmap
        // leaves the view blank.
        if (current != null && !current.isRecycled()) {
            canvas.drawBitmap(current, 0, 0, null);
        }
    }
}
