/*
 * An Android Service whose onBind returns null, so clients cannot bind. The LocalBinder the
 * constructor creates is discarded.
 */
package com.evvirex.larkcore;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class ImSocketService extends Service {

    public ImSocketService() {
        new LocalBinder();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class LocalBinder extends Binder{
    }

}
