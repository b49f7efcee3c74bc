// Stands in for RealmBaseAdapter of Realm's android adapters 1.x: an in-memory stand-in; a list adapter over Realm data.
package io.realm;

import android.content.Context;
import android.widget.BaseAdapter;

public abstract class RealmBaseAdapter<T extends RealmModel> extends BaseAdapter {
    protected Context context;
    private final OrderedRealmCollection<T> adapterData;

    /** Live results tell the adapter of each change on the main looper. */
    public RealmBaseAdapter(Context context, OrderedRealmCollection<T> data) {
        this.context = context;
        this.adapterData = data;
        if (data instanceof RealmResults) {
            ((RealmResults<T>) data).addChangeListener(results -> notifyDataSetChanged());
        }
    }

    @Override
    public int getCount() {
        return adapterData == null ? 0 : adapterData.size();
    }

    @Override
    public T getItem(int position) {
        return adapterData == null ? null : adapterData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
