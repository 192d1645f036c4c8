/*
 * Stand-in for the vendor system service that the app binds: its meta info is the build's
 * display id.
 */
package com.qualcomm.qti.qtisystemservice;

import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

public class SystemService extends Service {
    private final ISystemService.Stub mBinder = new ISystemService.Stub() {
        @Override
        public String getMetaInfo() {
            return Build.DISPLAY;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
