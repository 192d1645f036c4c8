/*
 * Handles two broadcasts. Boot completion sets up registration on each phone slot. The
 * registration action carries SMS send outcomes and replies, and is passed to that slot's
 * RegistrationOverIms instance.
 */
package com.qualcomm.qti.autoregistration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class AutoRegReceiver extends BroadcastReceiver {
    private static final String TAG = "AutoRegReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, "receive " + action);
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Makes one setup call per slot index, from 0 up to getPhoneCount() - 1, each with the
            // application context.
            for (int slotId = 0; slotId < tm.getPhoneCount(); slotId++) {
                RegistrationOverIms.setup(context.getApplicationContext(), slotId);
            }
        } else if (RegistrationOverIms.ACTION_SMS_AUTO_REGISTERATION.equals(action)) {
            // A plain send confirmation (RESULT_OK with no "result" extra) is only logged, because
            // the reply is still to come. A failed send, or an intent that carries a result, goes
            // on to persistResult.
            if (!intent.hasExtra("result") && getResultCode() == Activity.RESULT_OK) {
                Log.d(TAG, "registration sms sent, wait for the reply");
                return;
            }
            // If the "phone" extra is missing, slot 0 is used.
            RegistrationOverIms.getInstance(intent.getIntExtra("phone", 0)).persistResult(intent);
        }
    }
}
