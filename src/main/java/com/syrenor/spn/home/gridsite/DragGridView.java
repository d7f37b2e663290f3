/*
 * Lays all cells out on pages placed side by side horizontally, each page columnCount wide and
 * rowsPerPage tall, and shows one page by scrolling whole widths. The grid's DragState is copied
 * into every CellHolder, and each change is reported to the adapter. dispatchTouchEvent records
 * the down point, onInterceptTouchEvent decides between a cell drag and paging, and onTouchEvent
 * moves and finishes either one. Every data change goes through onSizeReady, which drops and
 * rebuilds all child views.
 */
package com.syrenor.spn.home.gridsite;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * Paged grid of cells built from a DragGridAdapter. A tap on a cell goes to adapter.onDragStart, a
 * long press asks adapter.canSwap (which may switch the grid to DropState). In DropState a cell can
 * be dragged onto another slot (adapter.onItemMove); a horizontal swipe turns the page and reports
 * it through adapter.onItemSwapped(pageCount, page).
 */
public class DragGridView extends ViewGroup {

    /**
     * Each state is a single shared instance, so states are compared by identity throughout.
     */
    public abstract static class DragState {
        public static final class IdleState extends DragState {
            public static final IdleState INSTANCE = new IdleState();
        }

        public static final class DropState extends DragState {
            public static final DropState INSTANCE = new DropState();
        }

        public static final class DraggingState extends DragState {
            public static final DraggingState INSTANCE = new DraggingState();
        }
    }

    public abstract static class ClickAction {
        public static final class TapKind extends ClickAction {
            public static final TapKind INSTANCE = new TapKind();
        }
    }

    public static class CellHolder {
        private final View root;
        /**
         * Set by onSizeReady to the adapter position. It stays -1 until the holder is bound.
         */
        private int index = -1;
        private DragState state = DragState.IdleState.INSTANCE;

        public CellHolder(View root) {
            this.root = root;
        }

        public final View getRoot() {
            return root;
        }

        public final int getIndex() {
            return index;
        }

        public DragState getState() {
            return state;
        }

        public void setState(DragState value) {
            this.state = value;
        }

        public Object getInfo() {
            return null;
        }
    }

    /**
     * Upper bound for rowsPerPage; onMeasure can lower it but never raise it above this.
     */
    private static final int DEFAULT_ROWS = 2;

    private DragGridAdapter adapter;
    private final List<CellHolder> holders = new ArrayList<>();
    private DragState state = DragState.IdleState.INSTANCE;
    private int curPage;
    private int columnCount = 5;
    /**
     * A value of zero or less means the cell width is derived from the measured width in
     * onMeasure.
     */
    private int userCellWidth = -1;
    private int userCellHeight;
    private int userPaddingTop;
    private int leftRightPadding;
    private boolean enableVerticalDropOver;
    private Function0 clickEffectiveArea;
    private int cellWidth;
    private int rowsPerPage = DEFAULT_ROWS;

    private final int touchSlop;
    /**
     * True from a down until the matching up or cancel.
     */
    private boolean touchInside;
    private float downX;
    private float downY;
    private CellHolder dragHolder;
    private boolean paging;

    public DragGridView(Context context) {
        this(context, null);
    }

    public DragGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // Children are not clipped, so a dragged cell drawn with a translation is not cut off at
        // its slot.
        setClipChildren(false);
    }

    public void setEnableVerticalDropOver(boolean enable) {
        this.enableVerticalDropOver = enable;
    }

    public void setUserCellWidth(int width) {
        this.userCellWidth = width;
    }

    public void setUserCellHeight(int height) {
        this.userCellHeight = height;
    }

    public void setCellMaxColumnCount(int count) {
        // Clamped to at least 1, because measure, layout and page counting divide by it.
        this.columnCount = Math.max(1, count);
    }

    public void setUserPaddingTop(int top) {
        this.userPaddingTop = top;
    }

    public void setUserLeftRightPadding(int padding) {
        this.leftRightPadding = padding;
    }

    public void setClickEffectiveArea(Function0 action) {
        this.clickEffectiveArea = action;
    }

    public void setAdapter(DragGridAdapter adapter) {
        this.adapter = adapter;
        // Setting an adapter rebuilds the cells at once.
        onSizeReady();
    }

    public DragState getState() {
        return state;
    }

    public void setState(DragState newState) {
        // Re-setting the same state is a no-op, so the adapter gets no repeated onStateChanged.
        if (state == newState) {
            return;
        }
        state = newState;
        for (CellHolder holder : holders) {
            holder.setState(newState);
        }
        if (adapter != null) {
            adapter.onStateChanged(newState);
        }
    }

    /**
     * Edit mode (DropState) and a running drag both count as dragging.
     */
    public boolean isDragging() {
        return state != DragState.IdleState.INSTANCE;
    }

    /**
     * Leaves edit mode; false when the grid was idle already.
     */
    public boolean tryCollapseDrag() {
        if (!isDragging()) {
            return false;
        }
        // A cell caught mid-drag is put back in its slot before the grid goes idle.
        if (dragHolder != null) {
            dragHolder.getRoot().setTranslationX(0f);
            dragHolder.getRoot().setTranslationY(0f);
            dragHolder = null;
        }
        setState(DragState.IdleState.INSTANCE);
        return true;
    }

    public boolean isTouchInside() {
        return touchInside;
    }

    /**
     * This grid has no folders.
     */
    public boolean isFolderExpanded() {
        return false;
    }

    public int getCurPagerIndex() {
        return curPage;
    }

    public int getTotalPagerCount() {
        // Example: 5 columns by 2 rows gives 10 per page; 11 cells give (11 + 9) / 10 = 2 pages,
        // and 0 cells give 0, raised to 1. rowsPerPage comes from the last measure, so the count
        // can change after a relayout.
        int perPage = columnCount * rowsPerPage;
        return Math.max(1, (holders.size() + perPage - 1) / perPage);
    }

    public void removeItemAnimated(int index, final Function0 onRemoved) {
        if (adapter == null || index < 0 || index >= holders.size()) {
            return;
        }
        final CellHolder holder = holders.get(index);
        // Only a removal the adapter confirms is animated. The rebuild after the 150 ms fade reads
        // the adapter's new count, and the callback runs after that rebuild.
        if (adapter.removeItem(index)) {
            adapter.onItemDelete(holder);
            holder.getRoot().animate().alpha(0f).setDuration(150).withEndAction(new Runnable() {
                @Override
                public void run() {
                    onSizeReady();
                    if (onRemoved != null) {
                        onRemoved.invoke();
                    }
                }
            }).start();
        }
    }

    /**
     * Rebuilds every cell from the adapter (its data changed) and lays the grid out again.
     */
    public void onSizeReady() {
        removeAllViews();
        holders.clear();
        if (adapter == null) {
            requestLayout();
            return;
        }
        int count = adapter.getItemCount();
        for (int i = 0; i < count; i++) {
            final CellHolder holder = adapter.getItem(i);
            // Indices are reassigned on every rebuild, so after a move or removal they match the
            // adapter positions again.
            holder.index = i;
            adapter.bindViewHolder(holder, i);
            // New holders take the grid's current state, so edit mode survives a rebuild.
            holder.setState(state);
            View root = holder.getRoot();
            root.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are not forwarded while the grid is in edit mode or dragging.
                    if (!isDragging()) {
                        adapter.onDragStart(holder);
                    }
                }
            });
            root.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (isDragging()) {
                        // In edit mode the long press is not consumed, so it does not re-enter
                        // edit mode.
                        return false;
                    }
                    return adapter.canSwap(holder);
                }
            });
            holders.add(holder);
            addView(root);
        }
        // Keeps the page in range when rows were removed: on page 1 with the count dropping to 1
        // page, curPage becomes 0. The adapter hears the page count after every rebuild.
        curPage = Math.min(curPage, getTotalPagerCount() - 1);
        adapter.onItemSwapped(getTotalPagerCount(), curPage);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Example: width 1080, padding 40 and 5 columns give (1080 - 80) / 5 = 200 per cell.
        cellWidth = userCellWidth > 0 ? userCellWidth : (width - 2 * leftRightPadding) / columnCount;
        int cellHeight = userCellHeight;
        // Rows are fitted only when the height is bounded and a cell height is set: 300 px
        // available with 200 px cells gives 1 row. When less than one cell fits, it still gives 1.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED && cellHeight > 0) {
            int avail = MeasureSpec.getSize(heightMeasureSpec) - userPaddingTop;
            rowsPerPage = Math.max(1, Math.min(DEFAULT_ROWS, avail / cellHeight));
        }
        // Height covers only rows in use: 3 cells in 5 columns measure 1 row even when rowsPerPage
        // is 2.
        int rows = Math.min(rowsPerPage, (holders.size() + columnCount - 1) / columnCount);
        for (CellHolder holder : holders) {
            holder.getRoot().measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, resolveSize(userPaddingTop + rows * cellHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int perPage = columnCount * rowsPerPage;
        for (int i = 0; i < holders.size(); i++) {
            // Cells past a page spill onto the next page's width. With 10 per page, cell 12 lands
            // on page 1, slot 2, at width + padding + 2 × cellWidth.
            int page = i / perPage;
            int pos = i % perPage;
            int left = page * width + leftRightPadding + (pos % columnCount) * cellWidth;
            int top = userPaddingTop + (pos / columnCount) * userCellHeight;
            holders.get(i).getRoot().layout(left, top, left + cellWidth, top + userCellHeight);
        }
        // After each layout, the scroll snaps back to the current page's offset.
        scrollTo(curPage * width, 0);
    }

    private CellHolder findHolder(float x, float y) {
        // Cell bounds are in content coordinates across all pages, so the touch x is shifted by
        // the scroll. y needs no shift because the grid never scrolls vertically.
        float gx = x + getScrollX();
        for (CellHolder holder : holders) {
            View v = holder.getRoot();
            if (gx >= v.getLeft() && gx < v.getRight() && y >= v.getTop() && y < v.getBottom()) {
                return holder;
            }
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Runs before any child sees the down, so the down point and gesture state are
                // reset even when a cell takes the touch.
                touchInside = true;
                downX = ev.getX();
                downY = ev.getY();
                paging = false;
                dragHolder = null;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchInside = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Only moves past the touch slop are taken over. Downs and short moves stay with the
        // cells, so their click and long-click listeners still fire.
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            float dy = ev.getY() - downY;
            if (Math.abs(dx) > touchSlop || Math.abs(dy) > touchSlop) {
                // A drag starts only outside idle mode, using the cell under the down point, and
                // only when the adapter allows that cell to move and to be dragged.
                CellHolder holder = isDragging() ? findHolder(downX, downY) : null;
                if (holder != null && adapter != null && adapter.isMovable(holder.getIndex())
                        && adapter.canDrag(holder)) {
                    dragHolder = holder;
                    setState(DragState.DraggingState.INSTANCE);
                    return true;
                }
                // Otherwise a mostly horizontal move turns the page, and a mostly vertical one is
                // left alone.
                if (Math.abs(dx) > Math.abs(dy)) {
                    paging = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Claiming the down here lets later moves reach this view when no cell consumed
                // it.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragHolder != null) {
                    dragHolder.getRoot().setTranslationX(dx);
                    // Without vertical drop-over, the cell slides only along its row.
                    dragHolder.getRoot().setTranslationY(enableVerticalDropOver ? dy : 0f);
                } else if (paging) {
                    // Follows the finger from the current page's offset; a rightward dx scrolls
                    // toward the previous page.
                    scrollTo((int) (curPage * getWidth() - dx), 0);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragHolder != null) {
                    CellHolder moved = dragHolder;
                    dragHolder = null;
                    moved.getRoot().setTranslationX(0f);
                    moved.getRoot().setTranslationY(0f);
                    // Without vertical drop-over, the target is looked up at the down point's
                    // height, so a drop lands in the starting row.
                    CellHolder target = findHolder(ev.getX(), enableVerticalDropOver ? ev.getY() : downY);
                    // Ending a drag, even on cancel, returns the grid to edit mode rather than
                    // idle.
                    setState(DragState.DropState.INSTANCE);
                    // Only a different, movable target triggers the move, followed by a rebuild so
                    // indices and positions follow the new order.
                    if (target != null && target != moved && adapter.isMovable(target.getIndex())) {
                        adapter.onItemMove(moved.getIndex(), target.getIndex());
                        onSizeReady();
                    }
                } else if (paging) {
                    paging = false;
                    int page = curPage;
                    // A quarter-width swipe turns the page: width 1000 with dx -300 goes to the
                    // next page, while dx -200 snaps back. Moves past the first or last page are
                    // ignored.
                    if (dx < -getWidth() / 4f && curPage < getTotalPagerCount() - 1) {
                        page++;
                    } else if (dx > getWidth() / 4f && curPage > 0) {
                        page--;
                    }
                    curPage = page;
                    scrollTo(curPage * getWidth(), 0);
                    if (adapter != null) {
                        adapter.onItemSwapped(getTotalPagerCount(), curPage);
                    }
                } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && isDragging()
                        && findHolder(ev.getX(), ev.getY()) == null && clickEffectiveArea != null) {
                    clickEffectiveArea.invoke();
                }
                return true;
        }
        return super.onTouchEvent(ev);
    }

    /**
     * Shows the first page of the grid.
     */
    public void scrollToFirstPage() {
        // No scroll or callback happens when the first page is already shown.
        if (curPage != 0) {
            curPage = 0;
            scrollTo(0, 0);
            if (adapter != null) {
                adapter.onItemSwapped(getTotalPagerCount(), curPage);
            }
        }
    }
}
