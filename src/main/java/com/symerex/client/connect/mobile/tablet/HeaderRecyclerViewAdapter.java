/*
 * Base RecyclerView adapter that puts an optional header row before its items and an optional
 * footer row after them. A header or footer counts as present when it is non-null. getItemCount
 * and the position checks derive the layout from that, and the create and bind callbacks are sent
 * to the matching abstract header, item or footer method. None of the setters notify, so callers
 * call notifyDataSetChanged or notifyItemsChanged after changing the header, footer or items.
 */
package com.symerex.client.connect.mobile.tablet;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.List;

/**
 * RecyclerView adapter with an optional header row (H) before a list of items (T) and an optional
 * footer row (F) after them. Positions are adapter positions: with a header, the first item is at
 * getFirstItemPosition() == 1. View types -2 and -3 mark the header and footer, as subclasses
 * return them from getItemViewType.
 */
public abstract class HeaderRecyclerViewAdapter<VH extends RecyclerView.ViewHolder, H, T, F>
        extends RecyclerView.Adapter<VH> {

    /**
     * Returned for every row that is neither header nor footer; subclasses needing several item
     * types override getItemViewType for item positions.
     */
    protected static final int TYPE_ITEM = -1;
    protected static final int TYPE_HEADER = -2;
    protected static final int TYPE_FOOTER = -3;

    private H mHeader;
    private F mFooter;
    /**
     * Held by reference: callers refill the list in place and then notify.
     */
    private List<T> mItems;

    protected abstract VH onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateItemViewHolder(ViewGroup parent, int viewType);

    protected abstract VH onCreateFooterViewHolder(ViewGroup parent, int viewType);

    protected abstract void onBindHeaderViewHolder(VH holder, int position);

    protected abstract void onBindItemViewHolder(VH holder, int position);

    protected abstract void onBindFooterViewHolder(VH holder, int position);

    @Override
    public VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // Dispatch goes by view type, so a subclass's own item types must differ from -2 and -3 to
        // reach onCreateItemViewHolder.
        if (viewType == TYPE_HEADER) {
            return onCreateHeaderViewHolder(parent, viewType);
        } else if (viewType == TYPE_FOOTER) {
            return onCreateFooterViewHolder(parent, viewType);
        }
        return onCreateItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // Binding goes by position, not view type, so header and footer still bind correctly if a
        // subclass reuses types.
        if (isHeaderPosition(position)) {
            onBindHeaderViewHolder(holder, position);
        } else if (isFooterPosition(position)) {
            onBindFooterViewHolder(holder, position);
        } else {
            onBindItemViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // Example: 5 items with a header and a footer give 7 rows: the header at 0, items at 1 to
        // 5 and the footer at 6. Null items count as none, so a header and footer alone give 2
        // rows.
        int count = mItems != null ? mItems.size() : 0;
        if (hasHeader()) {
            count++;
        }
        if (hasFooter()) {
            count++;
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position)) {
            return TYPE_HEADER;
        } else if (isFooterPosition(position)) {
            return TYPE_FOOTER;
        }
        return TYPE_ITEM;
    }

    public H getHeader() {
        return mHeader;
    }

    /**
     * Does not notify; a header added or removed shifts every item position by one, so the caller
     * must refresh the whole list.
     */
    public void setHeader(H header) {
        mHeader = header;
    }

    public F getFooter() {
        return mFooter;
    }

    public void setFooter(F footer) {
        mFooter = footer;
    }

    /**
     * Stored by reference and not copied; null is allowed and counts as no items, but getItem then
     * throws.
     */
    public void setItems(List<T> items) {
        mItems = items;
    }

    /**
     * @param position adapter position of an item row
     * @return the item shown at that position
     */
    public T getItem(int position) {
        // Only valid for item rows: a header position gives index -1, and a footer position gives
        // an index past the end.
        return mItems.get(position - getFirstItemPosition());
    }

    protected boolean hasHeader() {
        return mHeader != null;
    }

    protected boolean hasFooter() {
        return mFooter != null;
    }

    public boolean isHeaderPosition(int position) {
        return hasHeader() && position == 0;
    }

    public boolean isFooterPosition(int position) {
        // The footer is always the last row, so its position moves with the item count.
        return hasFooter() && position == getItemCount() - 1;
    }

    /**
     * @return adapter position of the first item: 1 after a header, else 0
     */
    public int getFirstItemPosition() {
        return hasHeader() ? 1 : 0;
    }

    /**
     * Rebinds the item rows only, leaving the header and footer as they are.
     */
    public void notifyItemsChanged() {
        if (mItems != null && !mItems.isEmpty()) {
            // Example: with a header and 5 items, rows 1 to 5 are rebound; with no items nothing
            // is sent.
            notifyItemRangeChanged(getFirstItemPosition(), mItems.size());
        }
    }
}
