/*
 * Stand-in for the platform's ImsManager of the P-era IMS framework, with the members that the
 * app calls. A slot's MMTEL feature is there when the device has the IMS telephony feature and
 * the slot is one of the phone's; capability callbacks go to the slot's MmTelFeatureConnection.
 */
package com.android.ims;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.telephony.ims.feature.ImsFeature;

public class ImsManager {
    private final MmTelFeatureConnection mMmTelFeatureConnection;

    private ImsManager(Context context, int slotId) {
        mMmTelFeatureConnection = MmTelFeatureConnection.create(context, slotId);
    }

    public void addCapabilitiesCallback(ImsFeature.CapabilityCallback callback) throws ImsException {
        mMmTelFeatureConnection.addCapabilityCallback(callback);
    }

    public void removeCapabilitiesCallback(ImsFeature.CapabilityCallback callback) throws ImsException {
        mMmTelFeatureConnection.removeCapabilityCallback(callback);
    }

    public static class Connector {
        public interface Listener {
            void connectionReady(ImsManager manager) throws ImsException;

            void connectionUnavailable();
        }

        private final Context mContext;
        private final int mSlotId;
        private final Listener mListener;

        public Connector(Context context, int slotId, Listener listener) {
            mContext = context;
            mSlotId = slotId;
            mListener = listener;
        }

        public void connect() {
            TelephonyManager tm = mContext.getSystemService(TelephonyManager.class);
            if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY_IMS)
                    || mSlotId < 0 || mSlotId >= tm.getPhoneCount()) {
                mListener.connectionUnavailable();
                return;
            }
            try {
                mListener.connectionReady(new ImsManager(mContext, mSlotId));
            } catch (ImsException e) {
                mListener.connectionUnavailable();
            }
        }
    }
}
