/*
 * Base adapter for a draggable grid of cells. Subclasses supply the item count, cell holders,
 * binding, moves and removal, and may override the hooks. Each public final method rejects a null
 * holder with an exception and then forwards to an overridable hook, so callers go through the
 * final method and subclasses change only the hook. By default every item is movable and
 * draggable, swaps and drops are refused, and the event callbacks do nothing.
 */
package com.syrenor.spn.home.gridsite;

import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

public abstract class DragGridAdapter<T extends DragGridView.CellHolder> {

    public abstract int getItemCount();

    public abstract T getItem(int index);

    public DragGridView.ClickAction getItemType(int index) {
        return DragGridView.ClickAction.TapKind.INSTANCE;
    }

    /**
     * Returns no flags unless a subclass overrides it; both arguments are ignored here.
     */
    public int getDragFlags(int position, int category) {
        return 0;
    }

    public abstract void onItemMove(int from, int to);

    public abstract boolean removeItem(int index);

    public abstract int indexOf(Object item);

    /**
     * Entry point for drag checks; the answer comes entirely from isDraggable.
     */
    public final boolean canDrag(T holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        return isDraggable(holder);
    }

    public boolean isDraggable(T holder) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        return true;
    }

    public final void bindViewHolder(T holder, int index) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        onBindItem(holder, index);
    }

    public abstract void onBindItem(T holder, int index);

    /**
     * The default lets every index move; a subclass can pin fixed slots.
     */
    public boolean isMovable(int index) {
        return true;
    }

    /**
     * Swaps are refused unless a subclass overrides this, so canSwap returns false by default.
     */
    public boolean canSwapItem(T item) {
        Intrinsics.checkNotNullParameter(item, "item");
        return false;
    }

    public final boolean canSwap(T item) {
        Intrinsics.checkNotNullParameter(item, "item");
        return canSwapItem(item);
    }

    public void onItemSwapped(int from, int to) {
    }

    public void onItemDeleted(T item) {
        Intrinsics.checkNotNullParameter(item, "item");
    }

    public final void onItemDelete(T item) {
        Intrinsics.checkNotNullParameter(item, "item");
        onItemDeleted(item);
    }

    public void onReset() {
    }

    /**
     * Drops are refused by default, so canDropAt returns false until this is overridden.
     */
    public boolean isDropAllowedAt(T target, int position) {
        Intrinsics.checkNotNullParameter(target, "target");
        return false;
    }

    public final boolean canDropAt(T target, int index) {
        Intrinsics.checkNotNullParameter(target, "target");
        return isDropAllowedAt(target, index);
    }

    public void onDragStarted(T item) {
        Intrinsics.checkNotNullParameter(item, "item");
    }

    public void onSwapped(T target, int position) {
        Intrinsics.checkNotNullParameter(target, "target");
    }

    public final void onSwapAt(T target, int position) {
        Intrinsics.checkNotNullParameter(target, "target");
        onSwapped(target, position);
    }

    public void onDragStartedAt(T target, int position) {
        Intrinsics.checkNotNullParameter(target, "target");
    }

    /**
     * Forwards to the onDragStartedAt hook, not to onSwapped, so a subclass reacts to a drop by
     * overriding onDragStartedAt.
     */
    public final void onDropAt(T target, int index) {
        Intrinsics.checkNotNullParameter(target, "target");
        onDragStartedAt(target, index);
    }

    public final void onDragStart(T item) {
        Intrinsics.checkNotNullParameter(item, "item");
        onDragStarted(item);
    }

    public void onStateChanged(DragGridView.DragState newState) {
        Intrinsics.checkNotNullParameter(newState, "newState");
    }

    /**
     * Both arguments must be non-null even though the default body ignores them.
     */
    public void onMotionEvent(Object data, MotionEvent event) {
        Intrinsics.checkNotNullParameter(data, "data");
        Intrinsics.checkNotNullParameter(event, "event");
    }
}
