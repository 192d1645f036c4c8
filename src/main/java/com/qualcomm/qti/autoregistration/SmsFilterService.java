/*
 * Filters incoming SMS so that the registration server's confirmation reply is consumed instead of
 * delivered. It parses the PDUs, then checks the first segment's sender and body. On a match it
 * drops the message and sends an ordered broadcast to AutoRegReceiver with the result and phone
 * id. Any other message, including one whose PDUs cannot be parsed, is kept.
 */
package com.qualcomm.qti.autoregistration;

import android.content.Intent;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.service.carrier.CarrierMessagingService;
import android.service.carrier.MessagePdu;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class SmsFilterService extends CarrierMessagingService {

    private static final String TAG = "SmsFilterService";
    /**
     * Default sender number; at check time the system property persist.vendor.radio.ctnumber takes
     * precedence when it is set.
     */
    private static final String CT_MSG_ADDRESS = "10659401";
    private static final String CT_MSG_CONFIRMATION = "34";

    /**
     * Under the CarrierMessagingService contract, replying true keeps the message and false drops
     * it. The "result" extra is always true, since only a match reaches that branch. The "phone"
     * extra is the slot index that SubscriptionManager.getPhoneId derives from subId.
     */
    @Override
    public void onFilterSms(MessagePdu pdu, String format,
            int destPort, int subId, ResultCallback<Boolean> callback) {
        Log.d(TAG, "enter my filter");
        boolean result = true;
        try {
            int phoneId = SubscriptionManager.getPhoneId(subId);
            FullMessage fullMessage = getFullMessage(pdu.getPdus(), format);
            if (fullMessage != null) {
                result = isSmsFromCTAutoRegServer(fullMessage.firstMessage);
                Log.d(TAG, "The compare result is " + result);
                if (result) {
                    callback.onReceiveResult(false);
                    Intent intent = new Intent(
                            RegistrationOverIms.ACTION_SMS_AUTO_REGISTERATION);
                    intent.putExtra("result", result);
                    intent.putExtra("phone", phoneId);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setClass(this, AutoRegReceiver.class);
                    sendOrderedBroadcast(intent, null);
                } else {
                    callback.onReceiveResult(true);
                }
            } else {
                callback.onReceiveResult(true);
            }
        } catch (RemoteException e) {
        }
    }

    /**
     * The sender check uses firstMessage; fullMessageBody holds the bodies of all segments joined
     * in order.
     */
    private static class FullMessage {
        public String fullMessageBody;
        public SmsMessage firstMessage;
    }

    /**
     * @return an object that contain first sms message of pdus, and full message body
     */
    private static FullMessage getFullMessage(List<byte[]> pdus, String format) {
        // Parses each PDU in order, skips ones that fail to parse, and concatenates their bodies.
        // A segment that has user data but no text body is decoded as UTF-8. If one segment cannot
        // be decoded, the whole result is null, which the caller treats as "keep". With null pdus
        // it returns an object whose fields are both null.
        FullMessage fullMsg = new FullMessage();
        StringBuilder builder = new StringBuilder();
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
        if (pdus != null) {
            for (byte[] pdu : pdus) {
                SmsMessage message = SmsMessage.createFromPdu(pdu, format);
                if (message == null) {
                    continue;
                }
                if (fullMsg.firstMessage == null) {
                    fullMsg.firstMessage = message;
                }
                String body = message.getMessageBody();
                if (body == null && message.getUserData() != null) {
                    ByteBuffer byteBuffer = ByteBuffer.wrap(message.getUserData());
                    try {
                        body = decoder.decode(byteBuffer).toString();
                    } catch (CharacterCodingException e) {
                        // If we've tried to decode and failed, we need to give
                        // up; we
                        // can't decode this message.
                        return null;
                    }
                }
                if (body != null) {
                    builder.append(body);
                }
            }
            fullMsg.fullMessageBody = builder.toString();
        }
        return fullMsg;
    }

    /**
     * Matches only when PhoneNumberUtils.compare in strict mode equates the sender with the
     * configured number and the first segment's body is exactly "34". A null message, where no PDU
     * parsed, returns false.
     */
    private boolean isSmsFromCTAutoRegServer(SmsMessage message) {
        if (message == null) {
            Log.e(TAG, "Unable to create SmsMessage from PDU, cannot determine originating number");
            return false;
        }
        String orgAddress = message.getOriginatingAddress();
        String msgBody = message.getMessageBody();
        String ctAddress = SystemProperties.get("persist.vendor.radio.ctnumber", CT_MSG_ADDRESS);
        Log.d(TAG, "origin address is " + orgAddress + " message body is "
                + msgBody + " ct address is " + ctAddress);
        return PhoneNumberUtils.compare(ctAddress, orgAddress, true) &&
                CT_MSG_CONFIRMATION.equals(msgBody);
    }
}
