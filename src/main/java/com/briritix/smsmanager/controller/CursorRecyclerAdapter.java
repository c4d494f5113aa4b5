package com.briritix.smsmanager.controller;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.support.v7.widget.RecyclerView;

/**
 * RecyclerView.Adapter that can be used with a {@link Cursor}.
 */
public abstract class CursorRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    private Cursor cursor;
    private Context context;
    private int idColumnIndex;
    private boolean dataValid;
    private DataSetObserver changeObserver;
    /**
     * The message group and the search text, passed unchanged to bindView for every row.
     */
    private String group, query;

    public CursorRecyclerAdapter(Context context, Cursor cursor, String group, String query) {
        this.group = group;
        this.query = query;
        this.context = context;
        this.cursor = cursor;
        // A null cursor counts as invalid data, so getItemCount returns 0 and getItemId returns 0.
        this.dataValid = cursor != null;
        // getColumnIndex returns -1 when the cursor has no "_id" column.
        this.idColumnIndex = dataValid ? cursor.getColumnIndex("_id") : -1;
        this.changeObserver = new CursorObserver();
        // The observer flips dataValid and refreshes the list when the cursor is requeried or
        // invalidated.
        if (cursor != null)
            cursor.registerDataSetObserver(changeObserver);
    }

    @Override
    public int getItemCount() {
        if (dataValid && cursor != null)
            return cursor.getCount();
        else
            return 0;
    }

    @Override
    public long getItemId(int position) {
        // moveToPosition returns false for a position out of range; 0 is returned then.
        if (dataValid && cursor != null && cursor.moveToPosition(position))
            return cursor.getLong(idColumnIndex);
        return 0;
    }

    @Override
    public void onBindViewHolder(VH holder, int position) {
        // While the data is invalid, getItemCount reports 0, so binding is not expected to be
        // requested.
        if (!dataValid)
            throw new IllegalStateException("this should only be called when the cursor is valid");
        if (!cursor.moveToPosition(position))
            throw new IllegalStateException("couldn't move cursor to position " + position);

        bindView(holder, cursor, group, query);
    }

    /**
     * Binds the views for the item
     *
     * @param holder  the {@link android.support.v7.widget.RecyclerView.ViewHolder}
     * @param cursor  dataSource, the cursor has already been moved to the position we are bind
     * @param group  the message group passed to the adapter
     * @param query  the search text passed to the adapter
     */
    public abstract void bindView(VH holder, Cursor cursor, String group, String query);

    /**
     * Both callbacks rebind every row: onChanged marks the data usable again, onInvalidated marks
     * it unusable.
     */
    private class CursorObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();
            dataValid = true;
            notifyDataSetChanged();
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();
            dataValid = false;
            notifyDataSetChanged();
        }
    }

}
