/*
 * Hands out increasing long primary keys for Realm model classes. Each class must first be
 * registered with manage or manageAll. Its ClassKeyFactory reads the current maximum key from
 * Realm once, either lazily on the first nextKey or eagerly through forceInitialize, and then
 * counts upward in memory. mLocker guards the registry map; keys come from each class's AtomicLong
 * outside that lock.
 */
package lct.vdispatch.appBase.utils;

import io.realm.Realm;
import io.realm.RealmModel;
import io.realm.RealmObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class PrimaryKeyFactory {
    private static final long KEY_INITIALIZE_VALUE = 1;
    private static final PrimaryKeyFactory sInstance = new PrimaryKeyFactory();

    private final Map<Class<? extends RealmModel>, ClassKeyFactory> mFactories = new HashMap<>();
    private final Object mLocker = new Object();

    private PrimaryKeyFactory() {
    }

    public static PrimaryKeyFactory getInstance() {
        return sInstance;
    }

    public PrimaryKeyFactory manage(Class<? extends RealmModel> clazz, String primaryKeyName) {
        synchronized (mLocker) {
            if (mFactories.containsKey(clazz)) {
                // Registering a class twice is rejected, so one class never has two counters.
                throw new IllegalStateException(clazz.getName() + " is really managed!");
            }
            mFactories.put(clazz, new ClassKeyFactory(clazz, primaryKeyName));

            return this;
        }
    }

    public PrimaryKeyFactory manageAll(HashMap<Class<? extends RealmModel>, String> values) {
        // manage takes the same monitor again, which Java allows; a duplicate met midway leaves
        // the earlier entries registered.
        synchronized (mLocker) {
            for (Map.Entry<Class<? extends RealmModel>, String> e : values.entrySet()) {
                Class<? extends RealmModel> clazz = e.getKey();
                String primaryKeyName = e.getValue();
                manage(clazz, primaryKeyName);
            }
            return this;
        }
    }

    public long nextKey(Class<? extends RealmObject> clazz) {
        ClassKeyFactory classKeyFactory;
        synchronized (mLocker) {
            // A class never registered has no entry here, and the following call then fails with a
            // NullPointerException.
            classKeyFactory = mFactories.get(clazz);
        }
        return classKeyFactory.nextKey();
    }

    public void forceInitialize() {
        synchronized (mLocker) {
            for (ClassKeyFactory factory : mFactories.values()) {
                factory.initialize();
            }
        }
    }

    /**
     * Seeds every counter from a Realm the caller already holds, rather than opening the default
     * instance once per class.
     */
    public void forceInitialize(Realm realm) {
        synchronized (mLocker) {
            for (ClassKeyFactory factory : mFactories.values()) {
                factory.initialize(realm);
            }
        }
    }

    private static class ClassKeyFactory {
        final private Class<? extends RealmModel> mClass;
        final private String mPrimaryKeyName;
        private final Object mLocker;
        private AtomicLong mNextKeyValue;

        ClassKeyFactory(Class<? extends RealmModel> clazz, String primaryKeyName) {
            mClass = clazz;
            mPrimaryKeyName = primaryKeyName;
            mLocker = new Object();
        }

        long nextKey() {
            if (mNextKeyValue == null) {
                initialize();
            }

            // With a stored maximum of 41, the first call returns 42 and the next returns 43; an
            // empty table starts at 1.
            return mNextKeyValue.getAndIncrement();
        }

        void initialize() {
            if (mNextKeyValue == null) {
                // The default instance is opened only for the lookup and is closed in finally,
                // even if the query throws.
                Realm realm = Realm.getDefaultInstance();
                try {
                    initialize(realm);
                } finally {
                    realm.close();
                }
            }
        }

        void initialize(Realm realm) {
            // Checked again inside the class lock so that concurrent first calls read the maximum
            // only once.
            if (mNextKeyValue == null) {
                synchronized (mLocker) {
                    if (mNextKeyValue == null) {
                        Number keyValue = realm.where(mClass).max(mPrimaryKeyName);
                        if (keyValue != null) {
                            mNextKeyValue = new AtomicLong(keyValue.longValue() + 1);
                        } else {
                            mNextKeyValue = new AtomicLong(KEY_INITIALIZE_VALUE);
                        }
                    }
                }
            }
        }
    }
}
