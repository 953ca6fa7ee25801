// Stand-in for SmartRefreshLayout 1.x (package com.scwang.smartrefresh.layout), which no registry serves: only the members this app calls.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Wraps one content view. When the content cannot scroll further up and the finger drags down,
 * the content follows at half the finger's distance and the header comes into view above it;
 * let go once the header is fully shown and the header stays while the OnRefreshListener runs,
 * until {@link #finishRefresh()}. Likewise at the bottom: drag up, footer, OnLoadMoreListener,
 * {@link #finishLoadMore()}. A pull only starts in a direction that has a listener.
 */
public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static DefaultRefreshHeaderCreator headerCreator;
    private static DefaultRefreshFooterCreator footerCreator;

    private View content;
    private RefreshHeader header;
    private RefreshFooter footer;
    private int[] primaryColorIds;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;

    private final int touchSlop;
    private float downY;
    private boolean dragging;
    private boolean pullingDown;
    private boolean refreshing;
    private boolean loading;

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The creator makes the header of every layout attached to a window afterwards. */
    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        headerCreator = creator;
    }

    /** The creator makes the footer of every layout attached to a window afterwards. */
    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        footerCreator = creator;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    @Override
    public RefreshLayout setPrimaryColorsId(int... colorIds) {
        primaryColorIds = colorIds;
        applyPrimaryColor();
        return this;
    }

    /** Hides the header once the refresh is done. */
    public void finishRefresh() {
        if (refreshing) {
            refreshing = false;
            moveTo(0);
        }
    }

    /** Hides the footer once the next page is in. */
    public void finishLoadMore() {
        if (loading) {
            loading = false;
            moveTo(0);
        }
    }

    // The header and footer are made on attach rather than on inflation, so an activity that sets
    // the creators in onCreate after setContentView already gets them for its own layout.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (header != null) return;
        content = getChildAt(0);
        Context context = getContext();
        header = headerCreator != null ? headerCreator.createRefreshHeader(context, this) : defaultHeader();
        footer = footerCreator != null ? footerCreator.createRefreshFooter(context, this) : new ClassicsFooter(context);
        addView(header.getView());
        addView(footer.getView());
        applyPrimaryColor();
    }

    private RefreshHeader defaultHeader() {
        TextView view = new TextView(getContext());
        view.setText("刷新中...");
        view.setGravity(Gravity.CENTER);
        int padding = (int) (15 * getResources().getDisplayMetrics().density);
        view.setPadding(0, padding, 0, padding);
        return () -> view;
    }

    private void applyPrimaryColor() {
        if (header != null && primaryColorIds != null && primaryColorIds.length > 0) {
            header.getView().setBackgroundColor(ContextCompat.getColor(getContext(), primaryColorIds[0]));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        int innerWidth = MeasureSpec.makeMeasureSpec(width - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
        int innerHeight = MeasureSpec.makeMeasureSpec(height - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
        int anyHeight = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(innerWidth, child == content ? innerHeight : anyHeight);
        }
    }

    /** The content fills the layout; the header sits just above it and the footer just below. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = b - t - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            if (header != null && child == header.getView()) {
                child.layout(left, top - h, left + w, top);
            } else if (footer != null && child == footer.getView()) {
                child.layout(left, bottom, left + w, bottom + h);
            } else {
                child.layout(left, top, left + w, top + h);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = event.getY();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging) {
            startPull(event.getY());
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Reached only when no child took the touch: keep the gesture coming here.
                downY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startPull(event.getY());
                } else {
                    float dy = (event.getY() - downY) / 2;
                    moveTo(pullingDown ? Math.max(0, dy) : Math.min(0, dy));
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) release();
                dragging = false;
                return true;
            default:
                return true;
        }
    }

    /**
     * Kept from this layout but passed on to its parents. A pull only starts where the content
     * cannot scroll any further, so the content never loses a scroll it could make, and a pull can
     * start even while the content is still flinging or has just scrolled to its edge.
     */
    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(disallow);
    }

    /** Starts a pull once the finger has moved past the touch slop; the pull is measured from here. */
    private void startPull(float y) {
        dragging = canPull(y - downY);
        if (dragging) downY = y;
    }

    private boolean canPull(float dy) {
        if (refreshing || loading || content == null || header == null) return false;
        if (dy > touchSlop && refreshListener != null && !content.canScrollVertically(-1)) {
            pullingDown = true;
            return true;
        }
        if (dy < -touchSlop && loadMoreListener != null && !content.canScrollVertically(1)) {
            pullingDown = false;
            return true;
        }
        return false;
    }

    /** On letting go: refresh or load more if the header or footer is fully shown, else spring back. */
    private void release() {
        float offset = content.getTranslationY();
        int headerHeight = header.getView().getMeasuredHeight();
        int footerHeight = footer.getView().getMeasuredHeight();
        if (pullingDown && offset > 0 && offset >= headerHeight) {
            refreshing = true;
            moveTo(headerHeight);
            refreshListener.onRefresh(this);
        } else if (!pullingDown && offset < 0 && -offset >= footerHeight) {
            loading = true;
            moveTo(-footerHeight);
            loadMoreListener.onLoadMore(this);
        } else {
            moveTo(0);
        }
    }

    /** Shifts the content, header and footer together: down for positive y, up for negative. */
    private void moveTo(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setTranslationY(y);
        }
    }
}
