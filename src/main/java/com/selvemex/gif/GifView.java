package com.selvemex.gif;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import java.io.InputStream;

/**
 * Shows an animated GIF resource, looping, scaled to fit the view and centred in it. Where the GIF cannot be
 * decoded as a movie (no native decoder, or not a GIF), it shows the image's first frame as a
 * plain bitmap, or nothing.
 */
public class GifView extends View {

    private static final String TAG = GifView.class.getSimpleName();

    /** a GIF without a duration is played as one second */
    private static final int DEFAULT_DURATION = 1000;

    private Movie movie;
    private Bitmap bitmap;
    private long movieStart;

    public GifView(Context context) {
        super(context);
    }

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGifImage(int resId) {
        movie = null;
        bitmap = null;
        movieStart = 0;
        try {
            InputStream is = getResources().openRawResource(resId);
            Movie m = Movie.decodeStream(is);
            is.close();
            if (m != null && m.width() > 0 && m.height() > 0) {
                movie = m;
            }
        } catch (Throwable t) {
            Log.w(TAG, "setGifImage(): no movie for " + resId + ": " + t);
        }
        if (movie == null) {
            try {
                bitmap = BitmapFactory.decodeResource(getResources(), resId);
            } catch (Throwable t) {
                Log.w(TAG, "setGifImage(): no image for " + resId + ": " + t);
            }
        }
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = 0;
        int h = 0;
        if (movie != null) {
            w = movie.width();
            h = movie.height();
        } else if (bitmap != null) {
            w = bitmap.getWidth();
            h = bitmap.getHeight();
        }
        setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        try {
            if (movie != null) {
                long now = SystemClock.uptimeMillis();
                if (movieStart == 0) {
                    movieStart = now;
                }
                int duration = movie.duration();
                if (duration <= 0) {
                    duration = DEFAULT_DURATION;
                }
                movie.setTime((int) ((now - movieStart) % duration));
                float scale = fitScale(movie.width(), movie.height());
                canvas.save();
                canvas.translate(left(movie.width() * scale), top(movie.height() * scale));
                canvas.scale(scale, scale);
                movie.draw(canvas, 0, 0);
                canvas.restore();
                // next frame
                invalidate();
            } else if (bitmap != null) {
                float scale = fitScale(bitmap.getWidth(), bitmap.getHeight());
                int left = (int) left(bitmap.getWidth() * scale);
                int top = (int) top(bitmap.getHeight() * scale);
                Rect dst = new Rect(left, top, left + (int) (bitmap.getWidth() * scale),
                        top + (int) (bitmap.getHeight() * scale));
                canvas.drawBitmap(bitmap, null, dst, null);
            }
        } catch (Throwable t) {
            Log.w(TAG, "onDraw(): " + t);
            movie = null;
        }
    }

    /** the left edge that centres a drawn width in the content area */
    private float left(float w) {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - w) / 2;
    }

    /** the top edge that centres a drawn height in the content area */
    private float top(float h) {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - h) / 2;
    }

    /** the scale that fits an image of w x h inside the view's content area */
    private float fitScale(int w, int h) {
        int cw = getWidth() - getPaddingLeft() - getPaddingRight();
        int ch = getHeight() - getPaddingTop() - getPaddingBottom();
        if (w <= 0 || h <= 0 || cw <= 0 || ch <= 0) {
            return 1f;
        }
        return Math.min(cw * 1f / w, ch * 1f / h);
    }
}
