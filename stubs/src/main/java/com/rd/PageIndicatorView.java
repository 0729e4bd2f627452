// Stand-in for com.rd:pageindicatorview (not served here): one dot a page of the ViewPager named by
// piv_viewPager, the current page's dot in the selected colour. Only what the app calls.
package com.rd;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.rd.pageindicatorview.R;

public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener,
        ViewPager.OnAdapterChangeListener {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int viewPagerId;
    private final int selectedColor;
    private final int unselectedColor;
    private int radiusPx;
    private int paddingPx;
    private int count;
    private int selection;
    private ViewPager viewPager;
    private PagerAdapter adapter;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            updateCount();
        }
    };

    public PageIndicatorView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only five attributes are read; the real view also takes others, such as piv_count,
        // piv_animationType and piv_orientation, which this stub ignores.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PageIndicatorView);
        viewPagerId = a.getResourceId(R.styleable.PageIndicatorView_piv_viewPager, View.NO_ID);
        radiusPx = a.getDimensionPixelSize(R.styleable.PageIndicatorView_piv_radius, dpToPx(6));
        paddingPx = a.getDimensionPixelSize(R.styleable.PageIndicatorView_piv_padding, dpToPx(8));
        selectedColor = a.getColor(R.styleable.PageIndicatorView_piv_selectedColor, 0xffffffff);
        unselectedColor = a.getColor(R.styleable.PageIndicatorView_piv_unselectedColor, 0x66ffffff);
        a.recycle();
    }

    /** Radius of each dot, in dp. */
    public void setRadius(int radiusDp) {
        radiusPx = dpToPx(radiusDp);
        requestLayout();
    }

    /** Space between dots, in dp. */
    public void setPadding(int paddingDp) {
        paddingPx = dpToPx(paddingDp);
        requestLayout();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (viewPager == null && viewPagerId != View.NO_ID) {
            for (ViewParent p = getParent(); p instanceof View; p = p.getParent()) {
                View found = ((View) p).findViewById(viewPagerId);
                if (found instanceof ViewPager) {
                    viewPager = (ViewPager) found;
                    viewPager.addOnPageChangeListener(this);
                    viewPager.addOnAdapterChangeListener(this);
                    setAdapter(viewPager.getAdapter());
                    break;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
            viewPager.removeOnAdapterChangeListener(this);
            setAdapter(null);
            viewPager = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter,
                                 @Nullable PagerAdapter newAdapter) {
        setAdapter(newAdapter);
    }

    private void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        updateCount();
    }

    private void updateCount() {
        count = adapter == null ? 0 : adapter.getCount();
        selection = viewPager == null ? 0 : Math.min(viewPager.getCurrentItem(), Math.max(count - 1, 0));
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageSelected(int position) {
        selection = position;
        invalidate();
    }

    /**
     * Scrolling changes nothing here, so the dot jumps only in onPageSelected; the real view can
     * follow the scroll offset when piv_interactiveAnimation is set.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = count == 0 ? 0 : count * 2 * radiusPx + (count - 1) * paddingPx;
        setMeasuredDimension(resolveSize(width + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(2 * radiusPx + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Dots are always drawn as plain circles in one left-to-right row, with no animation
        // between selections, unlike the real view's animation types, vertical orientation and
        // right-to-left mode.
        int cy = getPaddingTop() + radiusPx;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == selection ? selectedColor : unselectedColor);
            int cx = getPaddingLeft() + radiusPx + i * (2 * radiusPx + paddingPx);
            canvas.drawCircle(cx, cy, radiusPx, paint);
        }
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
