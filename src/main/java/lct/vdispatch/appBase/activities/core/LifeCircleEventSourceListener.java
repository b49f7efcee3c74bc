package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;

/**
 * Lifecycle callbacks forwarded by a {@link LifeCircleEventSource}. Activities never call the view
 * callbacks.
 */
public interface LifeCircleEventSourceListener {
    void onCreate(Bundle savedInstanceState);

    void onCreateView(Bundle savedInstanceState);

    void onDestroyView();

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onSaveInstanceState(Bundle outState);
}
