/*
 * A DialogFragment base that lends its view a default Realm, opened lazily and closed when the
 * view is destroyed. For retained instances, onDestroyView also detaches the dialog's dismiss
 * message.
 */
package lct.vdispatch.appBase.commonDialogs;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.realm.Realm;

public class BaseDialogFragment extends DialogFragment {
    private Realm mRealmForView;
    private boolean mIsFragmentViewDestroyed;

    /**
     * Opens the default Realm on first use while the view is alive and reuses it afterwards. After
     * onDestroyView it closes any leftover instance and returns null, so callers must handle null.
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

    public boolean isFragmentViewDestroyed() {
        return mIsFragmentViewDestroyed;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Clears the flag because a retained fragment can build a new view after an earlier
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
        if (getRetainInstance()) {
            try {
                // With no dismiss message, the dismiss done in super.onDestroyView does not reach
                // this fragment's onDismiss, so a retained fragment is not removed during
                // recreation.
                if (getDialog() != null)
                    getDialog().setDismissMessage(null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroyView();
        mIsFragmentViewDestroyed = true;

        if (mRealmForView != null) {
            mRealmForView.close();
            mRealmForView = null;
        }
    }
}
