/*
 * Pulls a verification code out of incoming SMS. onReceive turns the intent into SmsMessage
 * objects, first through the Telephony API on KitKat and later, then from the raw "pdus" extra. It
 * passes each one to processSmsMessage and stops at the first that yields a code. A message is
 * accepted when no sms_origin setting exists, the sender is unknown, or the sender contains that
 * origin ignoring case. The first run of digits in the body must have at least six digits and is
 * stored through VerificationActivity.saveSmsVerificationCode. Any exception is logged.
 */
package lct.vdispatch.appBase.activities.verify;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.text.TextUtils;
import android.util.Log;

import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;

public class VerifyCodeBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = VerifyCodeBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        try {
            Bundle bundle = intent.getExtras();

            if (bundle != null) {

                SettingsResponse settings = UserService.getInstance().getSettings();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    SmsMessage[] msgs = Telephony.Sms.Intents.getMessagesFromIntent(intent);
                    // A null array ends handling without trying the pdus path.
                    if (msgs == null) return;

                    for (SmsMessage sms : msgs) {
                        if (processSmsMessage(context, sms, settings)) return;
                    }
                }

                // The pdus path also runs on KitKat and later when the first pass found no code.
                Object pdus = bundle.get("pdus");

                if (pdus instanceof Object[]) {

                    Object[] pduArray = (Object[]) pdus;

                    for (Object pduObject : pduArray) {
                        // Each element is cast to a byte array; another type throws, and the catch
                        // below logs it.
                        byte[] pdu = (byte[]) pduObject;

                        SmsMessage sms = android.telephony.SmsMessage.createFromPdu(pdu);

                        if (processSmsMessage(context, sms, settings)) return;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "error", e);
        }

    }

    private boolean processSmsMessage(Context context, SmsMessage sms, SettingsResponse settings) {
        boolean success = false;

        String smsOrigin = null;

        if (settings != null && settings.sms_origin != null) {
            // Lower-cased once so the sender match ignores case.
            smsOrigin = settings.sms_origin.toLowerCase();
        }

        String senderNo = sms.getDisplayOriginatingAddress();
        String message = sms.getDisplayMessageBody();

        // For example origin "verify" matches sender "VERIFY-SMS".
        if (smsOrigin == null || senderNo == null || senderNo.toLowerCase().contains(smsOrigin)) {

            String code = getVerificationCode(message);

            // Fewer than six digits returns false, so the next message is tried.
            if (!TextUtils.isEmpty(code) && code.length() >= 6) {

                VerificationActivity.saveSmsVerificationCode(context, code);
                success = true;
            }
        }

        return success;
    }

    /**
     * Returns the first unbroken run of digits: "Your code 123456 expires in 10 min" gives
     * "123456". It returns an empty string when there are no digits and null for empty input.
     */
    private String getVerificationCode(String s) {

        if (!TextUtils.isEmpty(s)) {

            final StringBuilder builder = new StringBuilder();

            for (int i = 0, n = s.length(); i < n; i++) {

                char c = s.charAt(i);
                if (Character.isDigit(c)) {
                    builder.append(c);
                } else if (builder.length() > 0) {
                    break;
                }
            }

            s = builder.toString();

        } else {
            s = null;
        }

        return s;
    }
}
