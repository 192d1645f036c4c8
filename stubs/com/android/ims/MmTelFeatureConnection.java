/*
 * Stand-in for the platform's MmTelFeatureConnection of the P-era IMS framework: one per slot,
 * holding the MMTEL capabilities that the IMS service last reported (none at the start) and
 * telling each registered capability callback when they change.
 */
package com.android.ims;

import android.content.Context;
import android.os.RemoteException;
import android.telephony.ims.feature.ImsFeature;
import android.telephony.ims.feature.MmTelFeature;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class MmTelFeatureConnection {
    private static Map<Integer, MmTelFeatureConnection> sConnections = new HashMap<>();

    private final List<ImsFeature.CapabilityCallback> mCallbacks = new CopyOnWriteArrayList<>();
    private MmTelFeature.MmTelCapabilities mCapabilities = new MmTelFeature.MmTelCapabilities();

    public static synchronized MmTelFeatureConnection create(Context context, int slotId) {
        return sConnections.computeIfAbsent(slotId, slot -> new MmTelFeatureConnection());
    }

    public MmTelFeature.MmTelCapabilities queryCapabilityStatus() throws RemoteException {
        return mCapabilities;
    }

    void addCapabilityCallback(ImsFeature.CapabilityCallback callback) {
        mCallbacks.add(callback);
    }

    void removeCapabilityCallback(ImsFeature.CapabilityCallback callback) {
        mCallbacks.remove(callback);
    }

    /** Called by the IMS service side when the feature's capabilities change. */
    public void notifyCapabilitiesStatusChanged(MmTelFeature.MmTelCapabilities capabilities) {
        mCapabilities = capabilities;
        for (ImsFeature.CapabilityCallback callback : mCallbacks) {
            callback.onCapabilitiesStatusChanged(capabilities);
        }
    }
}
