/*
 * Stand-in for com.noober.menu.FloatMenu (floating popup menu library): a PopupWindow listing the
 * visible items of a menu resource, shown at a point. Tapping an item closes the popup and passes
 * the row and its position (counted among the visible items) to the OnItemClickListener.
 */
package com.noober.menu;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class FloatMenu extends PopupWindow {

    private static final int ITEM_PADDING_H_DP = 24;
    private static final int ITEM_PADDING_V_DP = 12;

    private final Activity mActivity;
    private final View mAnchor;
    private final List<CharSequence> mItems = new ArrayList<>();
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onClick(View v, int position);
    }

    public FloatMenu(Activity activity, View anchor) {
        super(activity);
        mActivity = activity;
        mAnchor = anchor;
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    public void inflate(int menuRes) {
        Menu menu = new PopupMenu(mActivity, mAnchor).getMenu();
        mActivity.getMenuInflater().inflate(menuRes, menu);
        mItems.clear();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                mItems.add(item.getTitle());
            }
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public void show(Point point) {
        float density = mActivity.getResources().getDisplayMetrics().density;
        int padH = (int) (ITEM_PADDING_H_DP * density);
        int padV = (int) (ITEM_PADDING_V_DP * density);

        LinearLayout list = new LinearLayout(mActivity);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < mItems.size(); i++) {
            final int position = i;
            TextView row = new TextView(mActivity);
            row.setText(mItems.get(i));
            row.setTextColor(Color.BLACK);
            row.setPadding(padH, padV, padH, padV);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onClick(v, position);
                    }
                }
            });
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(list);
        showAtLocation(mAnchor, Gravity.TOP | Gravity.START, point.x, point.y);
    }
}
