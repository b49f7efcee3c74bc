/*
 * Attaches one click handler per RecyclerView that becomes the click listener of each item view as
 * it is attached to the window and, on a click, looks up the view's adapter position and passes it
 * to the registered listener. addTo and removeFrom keep a static map from each RecyclerView to its
 * handler so repeat calls reuse one instance.
 */
package lct.vdispatch.appBase.utils;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reports clicks on the item views of a RecyclerView with their adapter position.
 */
public class ItemClickSupport implements RecyclerView.OnChildAttachStateChangeListener, View.OnClickListener {
    private static final Map<RecyclerView, ItemClickSupport> sAttached = new WeakHashMap<>();

    private final RecyclerView mRecyclerView;
    private OnItemClickListener mOnItemClickListener;

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private ItemClickSupport(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnChildAttachStateChangeListener(this);
    }

    /**
     * Returns the support already attached to the view, or attaches a new one.
     */
    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = sAttached.get(view);
        if (support == null) {
            support = new ItemClickSupport(view);
            sAttached.put(view, support);
        }
        return support;
    }

    public static void removeFrom(RecyclerView view) {
        ItemClickSupport support = sAttached.remove(view);
        if (support != null) {
            view.removeOnChildAttachStateChangeListener(support);
        }
    }

    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        int position = mRecyclerView.getChildAdapterPosition(v);
        // NO_POSITION comes back when the view no longer maps to an adapter item, for instance
        // while it is being removed, and such clicks are dropped.
        if (mOnItemClickListener != null && position != RecyclerView.NO_POSITION) {
            mOnItemClickListener.onItemClicked(mRecyclerView, position, v);
        }
    }

    @Override
    public void onChildViewAttachedToWindow(View view) {
        // Replaces any click listener the item view already had.
        view.setOnClickListener(this);
    }

    @Override
    public void onChildViewDetachedFromWindow(View view) {
    }
}
