/*
 * Runs a registration SMS for one SIM slot, with one instance per slot. Each instance waits for
 * two inputs that arrive on separate callbacks in either order: a meta string from a bound system
 * service, and an IMS report that SMS is capable. Each callback records its input under mLock and
 * calls tryToRegister once both are present. A message is sent only when the subscriber IMSI
 * differs from the one stored after the last success and carrier config marks the card with the
 * expected operator value. persistResult handles the outcome: success stores the IMSI and resets
 * the retry count, while failure schedules up to three delayed retries.
 */
package com.qualcomm.qti.autoregistration;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.feature.ImsFeature;
import android.telephony.ims.feature.MmTelFeature;
import android.text.TextUtils;
import android.util.Log;

import com.android.ims.ImsException;
import com.android.ims.ImsManager;
import com.android.ims.MmTelFeatureConnection;
import com.qualcomm.qti.qtisystemservice.ISystemService;

import java.util.zip.CRC32;

public class RegistrationOverIms {
    private static final String TAG = "RegistrationOverIms";
    private static final String OPERATOR_BAND = "CT";
    private static final String CT_MSG_ADDRESS = "10659401";
    private static final int PROTOCAL_VER = 0x03;
    private static final int CMD_SMS_SEND = 0x03;
    private static final int CMD_SMS_SUCCESS = 0x04;
    private static final String DATA_FORMAT = "<a1><b1>%s</b1><b2>%s</b2><b3>%s</b3><b4>%s</b4></a1>";

    public static final String CT_IIN = "898603,898611,898612";

    /**
     * Instances are kept one per slot index in sInstance, so a slotId outside 0 to PHONE_COUNT-1
     * makes setup and getInstance throw ArrayIndexOutOfBoundsException.
     */
    private static final int PHONE_COUNT = TelephonyManager.getDefault().getPhoneCount();
    private static RegistrationOverIms[] sInstance = new RegistrationOverIms[PHONE_COUNT];
    public static final String ACTION_SMS_AUTO_REGISTERATION =
            "com.qualcomm.qti.action.SMS_AUTO_REGISTRATION";
    private static final String SYSTEM_SERVICE_PACKAGE = "com.qualcomm.qti.qtisystemservice";
    /**
     * Both preference keys get the slot id appended, e.g. "lte_imsi0" for slot 0, so each slot
     * keeps its own stored IMSI and retry count.
     */
    private static final String PREF_LTEIMSI_ON_SUCCESS = "lte_imsi";
    private static final String DEFAULT_VALUE = "0";
    private static final int MAX_REQUEST_TIMES = 3;
    private static final String PREF_REQUEST_COUNT = "register_request_count";
    /**
     * Retry delay in milliseconds: 10 × 60 × 1000 = 600000, i.e. ten minutes.
     */
    private static final long INTERVAL_RESCHEDUAL = 10L * 60L * 1000L;

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private TelephonyManager mTelephonyManager;
    private SubscriptionManager mSubscriptionManager;
    /**
     * Written by both the initial capability query and the capability callback; a send is
     * attempted only while it and mMetaGot are both true.
     */
    private volatile boolean mIsSmsCapable;
    private String mMetaInfo;
    private boolean mDBG = true;
    private ImsManager mImsMgr;
    private final Object mLock = new Object();
    /**
     * Set once a message is handed to the sender and cleared in persistResult; while it is set,
     * tryToRegister sends nothing, so repeated capability or meta callbacks cannot cause duplicate
     * sends.
     */
    private volatile boolean mRegistrationPending = false;
    private int mSlotId;
    private MmTelFeatureConnection mMmTelFeatureConnection;
    /**
     * Becomes true after the meta fetch returns, even when the returned string is null or empty.
     */
    private boolean mMetaGot = false;

    private void logd(String message) {
        if (mDBG) {
            Log.d(TAG, "[" + mSlotId + "]" + message);
        }
    }

    /**
     * Starts both asynchronous inputs: binding the system service fetches the meta info, and the
     * ImsManager connector reports when IMS is ready. On ready, the listener first queries the
     * current SMS capability and only then registers for changes, so a capability that is already
     * present at connect time is still seen.
     */
    public RegistrationOverIms(Context context, int slotId) {
        mContext = context;
        mSlotId = slotId;
        logd("RegistrationOverIms constructor");
        mContext.bindService(new Intent().setComponent(new ComponentName(
                SYSTEM_SERVICE_PACKAGE, SYSTEM_SERVICE_PACKAGE + ".SystemService")),
                mSystemServiceConnection, Context.BIND_AUTO_CREATE);

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        mSubscriptionManager = SubscriptionManager.from(mContext);
        mMmTelFeatureConnection = MmTelFeatureConnection.create(mContext, mSlotId);
        mImsManagerConnector = new ImsManager.Connector(mContext, mSlotId, new ImsManager.Connector.Listener() {
            @Override
            public void connectionReady(ImsManager manager) throws ImsException {
                logd("get ims feature state: ready");
                queryImsSmsCapability(mMmTelFeatureConnection);
                mImsMgr = manager;
                registerListener(mImsMgr);
            }

            @Override
            public void connectionUnavailable() {
                logd("ImsManager: connection unavailable.");
            }
        });
        mImsManagerConnector.connect();
    }

    private final ImsManager.Connector mImsManagerConnector;

    /**
     * Creates the slot's instance on the first call and returns that same instance afterwards; the
     * context passed on later calls is ignored.
     */
    public static RegistrationOverIms setup(Context context, int slotId) {
        if (sInstance == null || sInstance[slotId] == null) {
            sInstance[slotId] = new RegistrationOverIms(context, slotId);
        }
        return sInstance[slotId];
    }

    /**
     * Requires setup to have run for this slot first, otherwise it throws RuntimeException.
     */
    public static RegistrationOverIms getInstance(int slotId) {
        if (sInstance == null || sInstance[slotId] == null) {
            throw new RuntimeException("Need sutup firstly");
        }
        return sInstance[slotId];
    }

    /**
     * Reads the capability status straight from the feature connection. A null status leaves
     * mIsSmsCapable unchanged, and a RemoteException is only logged.
     */
    private void queryImsSmsCapability(MmTelFeatureConnection c) {
        try {
            MmTelFeature.MmTelCapabilities cap = c.queryCapabilityStatus();
            if (cap != null) {
                synchronized (mLock) {
                    mIsSmsCapable = cap.isCapable(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_SMS);
                    if (mMetaGot && mIsSmsCapable) {
                        tryToRegister();
                    }
                }
            }
        } catch (RemoteException e) {
            logd("exception happened: " + e);
        }
    }

    /**
     * Converts the binder to ISystemService and fetches the meta info. The first dot-separated
     * segment of that value becomes the device model, and the whole value becomes the software
     * version, in the message payload.
     */
    private ServiceConnection mSystemServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // bind success, get sw version from system server
            ISystemService sysServ = ISystemService.Stub.asInterface(service);
            if (sysServ != null) {
                try {
                    synchronized (mLock) {
                        mMetaInfo = sysServ.getMetaInfo();
                        mMetaGot = true;
                        logd("get meta info, meta info is " + mMetaInfo);
                        if (mMetaGot && mIsSmsCapable) {
                            tryToRegister();
                        }
                    }
                } catch (RemoteException e) {
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    private void registerListener(ImsManager imsMgr) {
        try {
            logd("register capability call back");
            imsMgr.addCapabilitiesCallback(mCapabilityCallback);
        } catch (ImsException e) {
            logd("exception:" + e);
        }
    }

    private void unregisterListener(ImsManager imsMgr) {
        try {
            imsMgr.removeCapabilitiesCallback(mCapabilityCallback);
        } catch (ImsException e) {
            logd("exception:" + e);
        }
    }

    /**
     * Fires on each capability change. Losing SMS capability only clears the flag; it does not
     * cancel a message that is already pending.
     */
    private ImsFeature.CapabilityCallback mCapabilityCallback = new ImsFeature.CapabilityCallback() {
        @Override
        public void onCapabilitiesStatusChanged(ImsFeature.Capabilities config) {
            synchronized (mLock) {
                mIsSmsCapable = config.isCapable(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_SMS);
                logd("ims sms capability is " + mIsSmsCapable);
                if (mMetaGot && mIsSmsCapable) {
                    tryToRegister();
                }
            }
        }
    };

    /**
     * There are three outcomes. If a message is already in flight, it waits. If the IMSI is
     * changed or absent and the card matches the operator value, it sends. Otherwise it does
     * nothing.
     */
    private void tryToRegister() {
        logd("try to register");
        if (mRegistrationPending) {
            logd("registration sms sent, wait for the result");
        } else if (isLTEImsiChanged() && isCtCardPerSlot()) {
            String fullMsg = getFullMsg();
            logd("full msg length is " + fullMsg.length());
            sendSms(fullMsg);
        } else {
            logd("imsi not change or no ct card, not register");
        }
    }

    /**
     * Sends on the slot's active subscription. With no active subscription nothing is sent and
     * mRegistrationPending stays false, so a later callback or retry can try again.
     */
    private void sendSms(String message) {
        SubscriptionInfo subInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(mSlotId);
        if (subInfo != null) {
            int subId = subInfo.getSubscriptionId();
            new SmsSender(mContext, subId).sendMessage(CT_MSG_ADDRESS, message);
            mRegistrationPending = true;
        }
    }

    /**
     * Reads the boolean "result" extra, which defaults to false; an intent without extras throws
     * NullPointerException here. Clearing the pending flag first lets a retry or a later callback
     * send again.
     */
    public void persistResult(Intent intent) {
        boolean result = intent.getExtras().getBoolean("result", false);
        mRegistrationPending = false;
        if (result) {
            restoreImsi();
        } else {
            scheduleNextIfNeed();
        }
    }

    /**
     * The failure count is persisted per slot and incremented before the check. Counts 1, 2 and 3
     * each schedule a retry ten minutes later, and the fourth failure schedules none; only
     * restoreImsi resets the count to 0. new Handler() binds to the calling thread's Looper, so
     * this must run on a thread that has one.
     */
    private void scheduleNextIfNeed() {
        int requestCount = mSharedPreferences.getInt(PREF_REQUEST_COUNT + mSlotId, 0) + 1;
        mSharedPreferences.edit().putInt(PREF_REQUEST_COUNT + mSlotId, requestCount).commit();

        if (requestCount < MAX_REQUEST_TIMES + 1) {
            logd("sms auto registration for the retry " + requestCount);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    tryToRegister();
                }
            }, INTERVAL_RESCHEDUAL);
        }
    }

    /**
     * Records the current IMSI as registered and clears the failure count, so isLTEImsiChanged
     * returns false until the slot's IMSI changes.
     */
    private void restoreImsi() {
        String imsi = getImsi();
        mSharedPreferences.edit().putString(PREF_LTEIMSI_ON_SUCCESS + mSlotId, imsi)
                .putInt(PREF_REQUEST_COUNT + mSlotId, 0).commit();
    }

    /**
     * Returns true when no IMSI is available or it differs from the stored one. On the first run
     * nothing is stored (null), so the result is true.
     */
    private boolean isLTEImsiChanged() {
        String imsi = getImsi();
        String storedImsi = mSharedPreferences.getString(PREF_LTEIMSI_ON_SUCCESS + mSlotId, null);
        logd("imsi equals storedImsi: " + TextUtils.equals(imsi, storedImsi));
        if (TextUtils.isEmpty(imsi) || !imsi.equals(storedImsi)) {
            return true;
        }
        return false;
    }

    /**
     * Compares the slot subscription's "sim_owned_by_operator_string" carrier config value exactly
     * with OPERATOR_BAND. A missing service, subscription, config or value all yield false.
     */
    private boolean isCtCardPerSlot() {
        CarrierConfigManager cm = (CarrierConfigManager) mContext.getSystemService(
                Context.CARRIER_CONFIG_SERVICE);
        if (cm == null) {
            logd("Failed to retrieve CarrierConfigManager");
            return false;
        }
        SubscriptionInfo subInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(mSlotId);
        if (subInfo != null) {
            int subId = subInfo.getSubscriptionId();
            PersistableBundle config = cm.getConfigForSubId(subId);
            if (config != null) {
                String operator = config.getString(
                        "sim_owned_by_operator_string", null);
                if (!TextUtils.isEmpty(operator) && operator.equals(OPERATOR_BAND)) {
                    return true;
                }
            }
        }
        logd("card is non CT card");
        return false;
    }

    /**
     * Returns "" when the slot has no active subscription; getSubscriberId can still return null,
     * which formatData replaces with "".
     */
    public String getImsi() {
        String imsi = "";
        SubscriptionInfo subInfo = mSubscriptionManager.getActiveSubscriptionInfoForSimSlotIndex(mSlotId);
        if (subInfo != null) {
            int subId = subInfo.getSubscriptionId();
            imsi = mTelephonyManager.getSubscriberId(subId);
        }
        return imsi;
    }

    public String getImei() {
        return mTelephonyManager.getImei(mSlotId);
    }

    private int getProtocalVersion() {
        return PROTOCAL_VER;
    }

    private int getCommandType() {
        return CMD_SMS_SEND;
    }

    /**
     * Takes the part of the meta info before the first dot, e.g. "ABC.1.2" gives "QC-ABC". It
     * returns null when the meta info is null or empty.
     */
    public String getDeviceModel() {
        if (!TextUtils.isEmpty(mMetaInfo)) {
            String[] metaArray = mMetaInfo.split("\\.");
            if (metaArray.length > 0) {
                return "QC-" + metaArray[0];
            }
        }
        return null;
    }

    public String getSwVer() {
        return mMetaInfo;
    }

    /**
     * A null IMEI or IMSI becomes an empty string, but a null model or software version is written
     * by String.format as the text "null".
     */
    private String formatData() {
        String deviceModel = getDeviceModel();
        String imei = getImei();
        if (imei == null) {
            imei = "";
        }
        String imsi = getImsi();
        if (imsi == null) {
            imsi = "";
        }
        String swVer = getSwVer();
        return String.format(DATA_FORMAT,
                deviceModel, imei, imsi, swVer);
    }

    /**
     * Builds a 4-byte binary header (version, command, data length, zero), appends the data bytes
     * in the platform default charset, and computes a CRC32 over the whole array. The returned
     * text spells the header as decimal digits instead: version 3, command 3 and length 120 give
     * the prefix "331200", followed by the data and the 8-digit hex CRC. The length counts chars,
     * and the (byte) cast keeps only its low 8 bits, so a length of 300 is stored as 44 in the
     * header byte while the text prefix shows 300.
     */
    private String getFullMsg() {
        // cmd, data length, data
        String data = formatData();
        int length = 0;
        if (data != null) {
            length = data.length();
            logd("length is " + length);
        }

        byte[] headArray = new byte[]{
                (byte) getProtocalVersion(),
                (byte) getCommandType(),
                (byte) length,
                0x00,
        };
        byte[] contentsArray = data.getBytes();
        byte[] fullArray = new byte[headArray.length + contentsArray.length];

        System.arraycopy(headArray, 0, fullArray, 0, headArray.length);
        System.arraycopy(contentsArray, 0, fullArray, headArray.length, contentsArray.length);

        logd("full msg is " + fullArray.length + " bytes");

        String crc32 = getCrc32(fullArray);
        String crc32Val = addZeroForCrc32(crc32);
        logd("crc32 of hex is " + crc32Val);
        // Appending the int 0x00 to a String adds the single character "0".
        return String.valueOf(getProtocalVersion()) + String.valueOf(getCommandType()) +
                String.valueOf(length) + 0x00 + data + crc32Val;
    }

    /**
     * Long.toHexString writes lowercase with no leading zeros, so a 32-bit checksum yields 1 to 8
     * hex digits.
     */
    private String getCrc32(byte[] data) {
        CRC32 checkSummer = new CRC32();
        checkSummer.update(data);

        long newCheckSum = checkSummer.getValue();
        logd("long check sum is " + newCheckSum);

        String crc32 = Long.toHexString(newCheckSum);
        logd("crc32 is " + crc32);
        return crc32;
    }

    /**
     * Left-pads with zeros to 8 characters, e.g. "1a2b" becomes "00001a2b"; input of 8 or more
     * characters is returned unchanged.
     */
    private String addZeroForCrc32(String crc32) {
        int strLen = crc32.length();
        final int totalLen = 8;
        while (strLen < totalLen) {
            crc32 = "0" + crc32;
            strLen = crc32.length();
        }
        return crc32;
    }
}
