/*
 * Sends one text SMS on a given subscription. It asks for the send outcome as a broadcast to
 * AutoRegReceiver, tagged with the phone slot of that subscription, so the outcome reaches the
 * matching RegistrationOverIms instance.
 */
package com.qualcomm.qti.autoregistration;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.util.Log;

public class SmsSender {
    private static final String TAG = "SmsSender";

    private Context mContext;
    private int mSubId;

    public SmsSender(Context context, int subId) {
        mContext = context;
        mSubId = subId;
    }

    public void sendMessage(String address, String message) {
        Log.d(TAG, "send message to " + address + " on sub " + mSubId);
        Intent intent = new Intent(RegistrationOverIms.ACTION_SMS_AUTO_REGISTERATION);
        intent.setClass(mContext, AutoRegReceiver.class);
        intent.putExtra("phone", SubscriptionManager.getPhoneId(mSubId));
        // Using subId as the request code keeps the PendingIntents of different subscriptions
        // apart. The platform fires this with a result code, which the receiver reads through
        // getResultCode.
        PendingIntent sentIntent = PendingIntent.getBroadcast(mContext, mSubId, intent,
                PendingIntent.FLAG_IMMUTABLE);
        // No delivery intent is passed, so only the sent outcome comes back.
        SmsManager.getSmsManagerForSubscriptionId(mSubId).sendTextMessage(
                address, null, message, sentIntent, null);
    }
}
