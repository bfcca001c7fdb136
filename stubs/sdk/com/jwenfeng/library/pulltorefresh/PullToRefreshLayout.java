/*
 * Stand-in for com.jwenfeng.library.pulltorefresh.PullToRefreshLayout (pull-to-refresh library):
 * a FrameLayout whose children follow the finger when the content is pulled down from its top, or
 * up from its bottom while loading more is allowed. Let go past the trigger distance and it calls
 * the listener's refresh() or loadMore() and stays pulled until finishRefresh() or
 * finishLoadMore(); otherwise it springs back.
 */
package com.jwenfeng.library.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Unlike the library's layout, which adds its own refresh header and load-more footer views that
 * show progress while pulled, this stub adds no views: it only shifts its existing children by the
 * pull offset and sets them back to zero.
 */
public class PullToRefreshLayout extends FrameLayout {

    /** The content moves half as far as the finger. */
    private static final float DRAG_RATE = 0.5f;
    private static final int TRIGGER_DP = 60;

    private int mTouchSlop;
    private int mTriggerDistance;
    private boolean mCanLoadMore = true;
    private BaseRefreshListener mListener;

    private float mDownY;
    private boolean mDragging;
    private boolean mPullingDown;
    private float mOffset;
    private boolean mRefreshing;
    private boolean mLoadingMore;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mTriggerDistance = (int) (TRIGGER_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setCanLoadMore(boolean canLoadMore) {
        mCanLoadMore = canLoadMore;
    }

    public void setRefreshListener(BaseRefreshListener listener) {
        mListener = listener;
    }

    public void finishRefresh() {
        mRefreshing = false;
        if (!mLoadingMore) {
            setContentOffset(0);
        }
    }

    public void finishLoadMore() {
        mLoadingMore = false;
        if (!mRefreshing) {
            setContentOffset(0);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) {
                    startDragIfPulled(ev.getY() - mDownY);
                }
                return mDragging;
            default:
                break;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = ev.getY();
                mDragging = false;
                // Taken even over empty space, so the moves that follow reach this layout.
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mDownY;
                if (!mDragging) {
                    startDragIfPulled(dy);
                }
                if (mDragging) {
                    float offset = dy * DRAG_RATE;
                    setContentOffset(mPullingDown ? Math.max(0, offset) : Math.min(0, offset));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    release(ev.getActionMasked() == MotionEvent.ACTION_UP);
                }
                return true;
            default:
                return true;
        }
    }

    private void startDragIfPulled(float dy) {
        if (mRefreshing || mLoadingMore || getChildCount() == 0) {
            return;
        }
        View content = getChildAt(0);
        if (dy > mTouchSlop && !content.canScrollVertically(-1)) {
            mDragging = true;
            mPullingDown = true;
            mDownY += mTouchSlop;
        } else if (dy < -mTouchSlop && mCanLoadMore && !content.canScrollVertically(1)) {
            mDragging = true;
            mPullingDown = false;
            mDownY -= mTouchSlop;
        }
    }

    private void release(boolean letGo) {
        if (letGo && mPullingDown && mOffset >= mTriggerDistance) {
            mRefreshing = true;
            setContentOffset(mTriggerDistance);
            if (mListener != null) {
                mListener.refresh();
            }
        } else if (letGo && !mPullingDown && -mOffset >= mTriggerDistance) {
            mLoadingMore = true;
            setContentOffset(-mTriggerDistance);
            if (mListener != null) {
                mListener.loadMore();
            }
        } else {
            setContentOffset(0);
        }
    }

    private void setContentOffset(float offset) {
        mOffset = offset;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(offset);
        }
    }
}
