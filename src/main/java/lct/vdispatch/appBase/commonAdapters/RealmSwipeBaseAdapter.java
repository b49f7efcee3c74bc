package lct.vdispatch.appBase.commonAdapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import io.realm.OrderedRealmCollection;
import io.realm.RealmBaseAdapter;
import io.realm.RealmModel;

/**
 * List adapter over Realm data whose rows are made by generateView and filled by fillValues. No
 * swipe library is used: the row's swipe layout (getSwipeLayoutResourceId) scrolls by itself.
 */
public abstract class RealmSwipeBaseAdapter<T extends RealmModel> extends RealmBaseAdapter<T> {
    public RealmSwipeBaseAdapter(Context context, OrderedRealmCollection<T> data) {
        super(context, data);
    }

    public abstract int getSwipeLayoutResourceId(int position);

    public abstract View generateView(int position, ViewGroup parent);

    public abstract void fillValues(int position, View convertView);

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : generateView(position, parent);
        fillValues(position, view);
        return view;
    }
}
