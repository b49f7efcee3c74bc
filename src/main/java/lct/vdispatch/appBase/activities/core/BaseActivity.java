/*
 * Base activity that tracks its lifecycle stage and lends views one shared Realm. Each onCreate
 * initializes UserService and DataManager with the activity. onDestroy marks the activity
 * destroyed and closes the Realm, after which getRealmForView stops handing it out.
 */
package lct.vdispatch.appBase.activities.core;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import io.realm.Realm;

import lct.vdispatch.appBase.busServices.DataManager;
import lct.vdispatch.appBase.busServices.UserService;

public class BaseActivity extends AppCompatActivity {
    private boolean mIsActivityResumed;
    private boolean mIsActivityStarted;
    private boolean mIsActivityDestroyed;

    private Realm mRealmForView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsActivityDestroyed = false;
        UserService.init(this);
        DataManager.init(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsActivityStarted = true;
    }

    @Override
    protected void onStop() {
        // The flag is cleared before super, as in onPause, so anything running during the
        // framework callback already sees the activity as stopped.
        mIsActivityStarted = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityResumed = true;
    }

    @Override
    protected void onPause() {
        mIsActivityResumed = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mIsActivityResumed = false;
        mIsActivityStarted = false;
        mIsActivityDestroyed = true;

        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }
    }

    /**
     * Opens Realm.getDefaultInstance() on first use and then reuses it. While the activity is
     * finishing or destroyed, it closes any cached instance and returns null, so callers must
     * handle null and leave closing to the activity.
     */
    public Realm getRealmForView() {
        Realm res = null;
        if (isActivityFinishingOrDestroyed()) {
            if (mRealmForView != null) {
                mRealmForView.close();
                mRealmForView = null;
            }
        } else {
            if (mRealmForView == null) {
                mRealmForView = Realm.getDefaultInstance();
            }
            res = mRealmForView;
        }
        return res;
    }

    /**
     * Matches the public void (View) signature that click handlers use and simply delegates to the
     * normal back handling.
     */
    public void onBackPressed(View view) {
        onBackPressed();
    }

    public boolean isActivityResumed() {
        return mIsActivityResumed;
    }

    public boolean isActivityStarted() {
        return mIsActivityStarted;
    }

    public boolean isActivityFinishingOrDestroyed() {
        return mIsActivityDestroyed || isFinishing();
    }
}
