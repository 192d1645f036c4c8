/*
 * Robolectric tests of auto-registration, driven through boot broadcasts, IMS capability reports,
 * send results and the incoming SMS filter. setUp resets static singletons and fakes telephony
 * services for one subscription on slot 0 whose carrier config names the "CT" operator. Each test
 * then checks the registration SMS sent (read with takeSms) and the per-slot preferences.
 */
package com.qualcomm.qti.autoregistration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.service.carrier.MessagePdu;
import android.telephony.CarrierConfigManager;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.feature.MmTelFeature;

import com.android.ims.MmTelFeatureConnection;
import com.android.internal.telephony.GsmAlphabet;
import com.android.internal.telephony.IPhoneSubInfo;
import com.android.internal.telephony.ISub;
import com.qualcomm.qti.qtisystemservice.SystemService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.zip.CRC32;

@RunWith(RobolectricTestRunner.class)
public class AutoRegistrationTest {
    private static final int SUB_ID = 7;
    private static final String IMSI = "460110123456789";
    private static final String IMEI = "860000000000017";
    private static final String META = "MSM8953.LA.3.0";
    private static final String CT_NUMBER = "10659401";

    private Application mApp;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        // Fresh static state for each test: a one-slot instance array and an empty per-slot IMS
        // connection map, so capability callbacks and instances from earlier tests do not leak in.
        ReflectionHelpers.setStaticField(RegistrationOverIms.class, "sInstance", new RegistrationOverIms[1]);
        ReflectionHelpers.setStaticField(MmTelFeatureConnection.class, "sConnections", new HashMap<>());
        // SystemService returns Build.DISPLAY as meta info, so META ends up in the b4 element of
        // the registration SMS.
        ReflectionHelpers.setStaticField(Build.class, "DISPLAY", META);
        mApp = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // The subscriber-info binder returns IMSI only for SUB_ID; any other subscription gets
        // null.
        ShadowServiceManager.addBinderService("iphonesubinfo", IPhoneSubInfo.class, new IPhoneSubInfo.Default() {
            @Override
            public String getSubscriberIdForSubscriber(int subId, String pkg, String feature) {
                return subId == SUB_ID ? IMSI : null;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        ShadowServiceManager.addBinderService("isub", ISub.class, new ISub.Default() {
            @Override
            public int getPhoneId(int subId) {
                // Maps SUB_ID to phone 0, which is the "phone" extra SmsSender puts on the sent
                // intent; every other subId maps to -1.
                return subId == SUB_ID ? 0 : -1;
            }

            @Override
            public IBinder asBinder() {
                return new Binder();
            }
        });
        shadowOf(mApp.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(SUB_ID).setSimSlotIndex(0).buildSubscriptionInfo());
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setImei(0, IMEI);
        setOperator("CT");
        shadowOf(mApp).setComponentNameAndServiceForBindService(
                new ComponentName("com.qualcomm.qti.qtisystemservice",
                        "com.qualcomm.qti.qtisystemservice.SystemService"),
                new SystemService().onBind(null));
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_IMS, true);
        // Clears any SMS recorded before the test, so the first takeSms in a test sees only its
        // own sends.
        takeSms();
    }

    @Test
    public void bootSendsRegistrationSms() {
        reportSmsCapable();
        boot();

        TextSmsParams sms = takeSms();
        // With these constants the data is 99 characters long, so the expected text starts
        // "33990". The CRC covers the four header bytes 3, 3, 99, 0 and then the data, and is
        // appended as eight lowercase hex digits.
        String data = "<a1><b1>QC-MSM8953</b1><b2>" + IMEI + "</b2><b3>" + IMSI + "</b3><b4>"
                + META + "</b4></a1>";
        CRC32 crc = new CRC32();
        crc.update(new byte[] {3, 3, (byte) data.length(), 0});
        crc.update(data.getBytes());
        assertEquals(CT_NUMBER, sms.getDestinationAddress());
        assertEquals("33" + data.length() + "0" + data + String.format("%08x", crc.getValue()),
                sms.getText());
        // Running pending tasks must not send a second SMS.
        idle(Duration.ZERO);
        assertNull(takeSms());
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // No log line may contain the IMEI or the IMSI.
            assertFalse(item.msg, item.msg.contains(IMEI) || item.msg.contains(IMSI));
        }
    }

    @Test
    public void noSmsWhenImsiAlreadyRegistered() {
        // A stored IMSI under the slot-0 key equal to the card's IMSI counts as already
        // registered, so boot sends nothing.
        mPrefs.edit().putString("lte_imsi0", IMSI).commit();
        reportSmsCapable();
        boot();
        assertNull(takeSms());
    }

    @Test
    public void noSmsForNonCtCard() {
        setOperator("CU");
        reportSmsCapable();
        boot();
        assertNull(takeSms());
    }

    @Test
    public void smsWaitsForImsSmsCapability() {
        // Booting before the IMS SMS capability is reported sends nothing. The first report
        // triggers the send, and a repeated report does not resend.
        boot();
        assertNull(takeSms());

        reportSmsCapable();
        assertEquals(CT_NUMBER, takeSms().getDestinationAddress());
        reportSmsCapable();
        assertNull(takeSms());
    }

    @Test
    public void operatorReplyIsSwallowedAndStoresImsi() throws Exception {
        reportSmsCapable();
        boot();
        SmsFilterService service = Robolectric.setupService(SmsFilterService.class);

        // CarrierMessagingService's filter answers true to keep a message. A different sender, or
        // the registration number with another body, is kept and leaves the stored IMSI unset.
        assertTrue(filter(service, "10659402", "34"));
        assertTrue(filter(service, CT_NUMBER, "35"));
        idle(Duration.ZERO);
        assertNull(mPrefs.getString("lte_imsi0", null));

        // Only the registration number with body "34" is answered false. After the looper runs,
        // the IMSI is stored for slot 0.
        assertFalse(filter(service, CT_NUMBER, "34"));
        idle(Duration.ZERO);
        assertEquals(IMSI, mPrefs.getString("lte_imsi0", null));
    }

    @Test
    public void failedSendRetriesThreeTimes() throws Exception {
        reportSmsCapable();
        boot();
        TextSmsParams sms = takeSms();

        // A send reported as RESULT_OK, with no "result" extra, only waits for the reply. The
        // retry count stays 0 and nothing is resent even after ten minutes.
        sms.getSentIntent().send(Activity.RESULT_OK);
        idle(Duration.ofMinutes(10));
        assertEquals(0, mPrefs.getInt("register_request_count0", 0));
        assertNull(takeSms());

        // Each generic failure bumps register_request_count0 (1, 2, 3) without an immediate
        // resend. A new SMS appears once ten minutes have passed on the main looper.
        for (int attempt = 1; attempt <= 3; attempt++) {
            sms.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
            idle(Duration.ZERO);
            assertEquals(attempt, mPrefs.getInt("register_request_count0", 0));
            assertNull(takeSms());
            idle(Duration.ofMinutes(10));
            sms = takeSms();
            assertNotNull(sms);
        }
        // After the third retry also fails, no further SMS is sent.
        sms.getSentIntent().send(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
        idle(Duration.ofMinutes(10));
        assertNull(takeSms());
    }

    private void setOperator(String operator) {
        PersistableBundle config = new PersistableBundle();
        // The app reads this carrier config key per subscription; "CT" enables registration and
        // "CU" does not.
        config.putString("sim_owned_by_operator_string", operator);
        shadowOf(mApp.getSystemService(CarrierConfigManager.class)).setConfigForSubId(SUB_ID, config);
    }

    private void reportSmsCapable() {
        // Updates slot 0's stored capabilities and calls every capability callback registered on
        // that slot.
        MmTelFeatureConnection.create(mApp, 0).notifyCapabilitiesStatusChanged(
                new MmTelFeature.MmTelCapabilities(MmTelFeature.MmTelCapabilities.CAPABILITY_TYPE_SMS));
    }

    private void boot() {
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle(Duration.ZERO);
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the duration and runs the tasks due by then; ZERO
        // runs only what is already pending.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static TextSmsParams takeSms() {
        // Returns the last text SMS sent on SUB_ID, or null if none, and clears it so the next
        // call sees only later sends.
        SmsManager smsManager = SmsManager.getSmsManagerForSubscriptionId(SUB_ID);
        TextSmsParams sms = shadowOf(smsManager).getLastSentTextMessageParams();
        shadowOf(smsManager).clearLastSentTextMessageParams();
        return sms;
    }

    private static boolean filter(SmsFilterService service, String from, String body) throws Exception {
        // GSM SMS-DELIVER: no SMSC, first octet, sender, PID, DCS, time stamp, 7-bit user data
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        // The first octet 0x04 marks an SMS-DELIVER. The address length counts digits, and 0x81 is
        // the address type.
        pdu.write(new byte[] {0x00, 0x04, (byte) from.length(), (byte) 0x81});
        for (int i = 0; i < from.length(); i += 2) {
            // Digits are packed two per byte with the second digit in the high nibble, and an odd
            // count is padded with F. For example, "10659401" becomes 0x01 0x56 0x49 0x10.
            int high = i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (from.charAt(i) - '0'));
        }
        // PID 0 and DCS 0 (default 7-bit alphabet), then seven time-stamp bytes.
        pdu.write(new byte[] {0x00, 0x00, 0x62, 0x21, 0x32, 0x21, 0x00, 0x00, 0x00});
        // The packed body begins with its septet count, which serves as the user-data length.
        pdu.write(GsmAlphabet.stringToGsm7BitPacked(body));
        Boolean[] answer = new Boolean[1];
        // This relies on the callback running before onFilterSms returns; otherwise answer[0] is
        // null and unboxing it throws.
        service.onFilterSms(new MessagePdu(Arrays.asList(pdu.toByteArray())), "3gpp", 0, SUB_ID,
                result -> answer[0] = result);
        return answer[0];
    }
}
