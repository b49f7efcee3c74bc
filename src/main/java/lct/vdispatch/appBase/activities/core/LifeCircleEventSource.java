package lct.vdispatch.appBase.activities.core;

/**
 * A host (activity or fragment) that forwards its lifecycle callbacks to registered listeners.
 */
public interface LifeCircleEventSource {
    void addListener(LifeCircleEventSourceListener listener);

    void removeListener(LifeCircleEventSourceListener listener);
}
