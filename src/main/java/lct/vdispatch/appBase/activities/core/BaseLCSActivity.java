/*
 * Activity base that passes its lifecycle callbacks on to registered LifeCircleEventSourceListener
 * objects, in the order they were registered. Create, start, resume and save-state events reach
 * listeners after the superclass has run. Pause, stop and destroy reach them before it, so
 * listeners set up after the activity and tear down while it is still intact.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Iterator;

public class BaseLCSActivity extends BaseActivity implements LifeCircleEventSource {
    /**
     * Initialized at declaration so it exists before subclass field initializers run, which lets a
     * subclass call addListener from a field initializer, as LocationConsumerActivity does.
     */
    private ArrayList<LifeCircleEventSourceListener> mListeners = new ArrayList<>();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A listener must not add or remove listeners from inside a callback, because the
        // ArrayList iterator fails fast with ConcurrentModificationException.
        LifeCircleEventSourceListener l;
        for (Iterator<LifeCircleEventSourceListener> it = mListeners.iterator(); it.hasNext(); ) {
            l = it.next();
            l.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onDestroy() {
        LifeCircleEventSourceListener l;
        for (Iterator<LifeCircleEventSourceListener> it = mListeners.iterator(); it.hasNext(); ) {
            l = it.next();
            l.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifeCircleEventSourceListener l;
        for (Iterator<LifeCircleEventSourceListener> it = mListeners.iterator(); it.hasNext(); ) {
            l = it.next();
            l.onStart();
        }
    }

    @Override
    protected void onStop() {
        LifeCircleEventSourceListener l;
        for (Iterator<LifeCircleEventSourceListener> it = mListeners.iterator(); it.hasNext(); ) {
            l = it.next();
            l.onStop();
        }
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifeCircleEventSourceListener l;
        for (Iterator<LifeCircleEventSourceListener> it = mListeners.iterator(); it.hasNext(); ) {
            l = it.next();
            l.onResume();
        }
    }

    @Override
    protected void onPause() {
        LifeCircleEventSourceListener l;
        for (Iterator<LifeCircleEventSourceListener> it = mListeners.iterator(); it.hasNext(); ) {
            l = it.next();
            l.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        LifeCircleEventSourceListener l;
        for (Iterator<LifeCircleEventSourceListener> it = mListeners.iterator(); it.hasNext(); ) {
            l = it.next();
            l.onSaveInstanceState(outState);
        }
    }

    @Override
    public void addListener(LifeCircleEventSourceListener listener) {
        // There is no duplicate check, so a listener added twice receives every event twice, and
        // removeListener drops only one occurrence.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(LifeCircleEventSourceListener listener) {
        mListeners.remove(listener);
    }

}
