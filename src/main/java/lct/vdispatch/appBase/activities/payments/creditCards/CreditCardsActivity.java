/*
 * Shows the current user's saved credit cards behind a PIN check, and in selection mode returns
 * the tapped or newly added card to the caller after an optional fee confirmation. onCreate reads
 * the selection flag through SelectPaymentMethodActivity and restores the PIN-verified flag only
 * within the same process. onResume then closes the screen when card payments are disabled in
 * settings, or calls checkPin, which launches PinActivity while unverified. The PIN result sets
 * the flag or finishes the screen, and card actions go through checkPin first, so none proceeds
 * until the PIN is verified.
 */
package lct.vdispatch.appBase.activities.payments.creditCards;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.DecimalFormat;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.payments.SelectPaymentMethodActivity;
import lct.vdispatch.appBase.activities.payments.creditCards.editor.CreditCardEditorActivity;
import lct.vdispatch.appBase.activities.pin.PinActivity;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.models.PaymentMethodInfo;

public class CreditCardsActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final int REQUEST_CREATE_CREDIT_CARD = 1001;
    private static final int REQUEST_PIN = 1002;

    /**
     * Static, so it outlives activity instances but starts out false in a new process.
     */
    private static boolean sIsAppRestoringNotFromDisk;
    private CreditCardsAdapter mAdapter;
    private ListView mListView;
    private boolean mIsSelectionMode;
    private boolean mIsPinVerified;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsSelectionMode = SelectPaymentMethodActivity.isActivityStartedForSelection(this);
        setContentView(R.layout.activity_credit_card);
        mAdapter = CreditCardsAdapter.createAdapter(this, getRealmForView());
        mListView = (ListView) findViewById(R.id.listView);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(findViewById(R.id.empty));
        // Row taps are handled only when a card is being chosen; otherwise the list is for viewing
        // and deleting.
        if (mIsSelectionMode) {
            mListView.setOnItemClickListener(this);
        }

        // The static flag is reset only when the process restarts; only then is the saved PIN state restored.
        if (savedInstanceState != null && !sIsAppRestoringNotFromDisk) {
            mIsPinVerified = savedInstanceState.getBoolean("verified", false);
        }

        // Set after the read, so later recreations in this process, such as a rotation, keep the
        // saved PIN state.
        sIsAppRestoringNotFromDisk = true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Checked on every resume so a settings change takes effect when the user comes back.
        // Android delivers onActivityResult before onResume, so after a successful PIN the flag is
        // already true and the PIN screen is not launched again.
        if (UserService.getInstance().getSettings().cc_disabled) {
            finish();
        } else {
            checkPin();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("verified", mIsPinVerified);
    }

    @Override
    protected void onDestroy() {
        if (mListView != null) {
            // The activity itself is the listener, so clearing it drops the list's reference to
            // this instance.
            mListView.setOnItemClickListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CREATE_CREDIT_CARD:
                if (resultCode == RESULT_OK) {
                    // The editor's result Intent goes through the same fee confirmation as a
                    // tapped card and is then returned to the caller unchanged.
                    confirmSelectCreditCard(data);
                }
                break;
            case REQUEST_PIN:
                if (resultCode == RESULT_OK) {
                    mIsPinVerified = true;
                } else {
                    // Leaving the PIN screen without success closes the card list as well.
                    finish();
                }
                break;
        }
    }

    public void btnAdd_Clicked(View view) {
        if (checkPin()) {
            Intent intent = new Intent(this, CreditCardEditorActivity.class);
            if (mIsSelectionMode) {
                SelectPaymentMethodActivity.configIntentForSelection(intent, true);
                startActivityForResult(intent, REQUEST_CREATE_CREDIT_CARD);
            } else {
                startActivity(intent);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (checkPin()) {
            CreditCard creditCard = (CreditCard) adapterView.getItemAtPosition(position);
            if (creditCard != null) {
                Intent data = SelectPaymentMethodActivity.buildData(PaymentMethodInfo.createCreditCard(creditCard));
                confirmSelectCreditCard(data);
            }
        }
    }

    private void confirmSelectCreditCard(final Intent data) {
        try {
            SettingsResponse settings = UserService.getInstance().getSettings();
            // A null fee percent means no surcharge, so the card is returned at once. Otherwise
            // the percent shows at most one decimal, e.g. 3.0 prints as 3 and 3.5 as 3.5;
            // declining only closes the dialog and keeps this screen open.
            if (settings.cc_fee_percent != null) {
                DecimalFormat format = new DecimalFormat("0.#");
                String feePercentAsString = format.format(settings.cc_fee_percent);
                String message = String.format(getString(R.string.alert_additional_fee_message), feePercentAsString);

                new AlertDialog.Builder(this)
                    .setMessage(message)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK, data);
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.decline, null)
                    .show();

            } else {
                setResult(RESULT_OK, data);
                finish();
            }
        } catch (Exception ex) {
            // Failures are only logged; the screen stays open and no result is set.
            ex.printStackTrace();
        }
    }

    private boolean checkPin() {
        boolean result;
        // Returns false after launching the PIN screen, so the caller drops its action and the
        // user must repeat it once verified.
        if (!mIsPinVerified) {
            Intent intent = new Intent(this, PinActivity.class);
            startActivityForResult(intent, REQUEST_PIN);
            result = false;
        } else {
            result = true;
        }

        return result;
    }
}
