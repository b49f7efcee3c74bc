/*
 * A Fragment base that lends its view a lazily opened default Realm and closes it once the view is
 * destroyed.
 */
package lct.vdispatch.appBase.commonFragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;

public class BaseFragment extends Fragment {
    private Realm mRealmForView;
    private boolean mIsFragmentViewDestroyed;

    /**
     * Opens and caches the default Realm while the view exists. Once the view is destroyed it
     * closes any cached instance and returns null.
     */
    @Nullable
    public Realm getRealmForView() {
        if (isFragmentViewDestroyed()) {

            if (mRealmForView != null) {
                mRealmForView.close();
                mRealmForView = null;
            }

            return null;

        } else {

            if (mRealmForView == null) {
                mRealmForView = Realm.getDefaultInstance();
            }

            return mRealmForView;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Resets the flag for a fragment whose view is being rebuilt after an earlier
        // onDestroyView.
        mIsFragmentViewDestroyed = false;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mIsFragmentViewDestroyed = false;

        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mIsFragmentViewDestroyed = true;

        // Closing here ties the Realm's lifetime to the view, not to the fragment.
        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }
    }

    public boolean isFragmentViewDestroyed() {
        return mIsFragmentViewDestroyed;
    }
}
