/*
 * Rebroadcasts the fragment's lifecycle callbacks to registered LifeCircleEventSourceListener
 * objects, in the order they were added. Create, start, resume, pause and save-state events reach
 * listeners after the superclass call. Stop, destroy-view and destroy events reach them before it,
 * while the fragment is still in its earlier state.
 */
package lct.vdispatch.appBase.commonFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import lct.vdispatch.appBase.activities.core.LifeCircleEventSource;
import lct.vdispatch.appBase.activities.core.LifeCircleEventSourceListener;

public class BaseLCSFragment extends BaseFragment implements LifeCircleEventSource {
    private ArrayList<LifeCircleEventSourceListener> mListeners;

    {
        // Created in an instance initializer, which runs before any subclass initializer, so
        // subclasses may call addListener from their own initializers.
        mListeners = new ArrayList<>();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listeners run after super.onCreate, once the fragment itself has been created.
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onCreate(savedInstanceState);
        }
    }

    @Override
    public void onDestroy() {
        // Listeners are told before super.onDestroy, so they can release resources while the
        // fragment is still intact.
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onDestroy();
        }

        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Listeners get the same savedInstanceState as onCreateView, after the superclass has
        // built the view.
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onCreateView(savedInstanceState);
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        // Runs before super.onDestroyView, which closes the view's Realm in BaseFragment, so
        // listeners can still use it.
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onDestroyView();
        }

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        for (LifeCircleEventSourceListener listener : mListeners) {
            // Listeners write into the same bundle after the superclass has saved its state.
            listener.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onStart();
        }
    }

    @Override
    public void onStop() {
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onStop();
        }

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unlike stop, pause reaches listeners after the superclass call.
        for (LifeCircleEventSourceListener listener : mListeners) {
            listener.onPause();
        }
    }

    @Override
    public void addListener(LifeCircleEventSourceListener listener) {
        // Duplicates are allowed: a listener added twice gets each event twice, and removeListener
        // drops one occurrence per call. Listeners must not add or remove during dispatch, since
        // the for-each iterator would throw ConcurrentModificationException.
        mListeners.add(listener);
    }

    @Override
    public void removeListener(LifeCircleEventSourceListener listener) {
        mListeners.remove(listener);
    }
}
