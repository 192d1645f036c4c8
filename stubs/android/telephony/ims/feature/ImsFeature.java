/*
 * Stand-in for compiling only: the P-era members of the platform's ImsFeature that the app
 * uses. At run time android-all's ImsFeature and Capabilities are loaded; CapabilityCallback,
 * which android-all no longer has, comes from here and calls nothing else.
 */
package android.telephony.ims.feature;

public abstract class ImsFeature {

    public static class Capabilities {
        protected int mCapabilities;

        public boolean isCapable(int capabilities) {
            return (mCapabilities & capabilities) == capabilities;
        }
    }

    public static class CapabilityCallback {
        public void onCapabilitiesStatusChanged(Capabilities config) {
        }
    }
}
