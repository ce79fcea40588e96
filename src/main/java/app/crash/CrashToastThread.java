/*
 * Shows a long toast on a new thread, using the context held by the given CrashHandler.
 */
package app.crash;

import android.os.Looper;
import android.widget.Toast;

import com.evvirex.larkcore.unit.CrashHandler;

public class CrashToastThread extends Thread {

    //弹出Toast提类
    public final CrashHandler crashHandler;

    public CrashToastThread(CrashHandler crashHandler) {
        this.crashHandler = crashHandler;
    }

    @Override
    public void run() {
        // Toast needs a Looper on the calling thread; loop() then blocks, keeping this thread
        // alive.
        Looper.prepare();
        Toast.makeText(crashHandler.context, "程序异常，请联系管理员", Toast.LENGTH_LONG).show();
        Looper.loop();
    }
}
