/*
 * A LogError.Callback whose constructor ignores its CrashHandler and whose success and failure
 * handlers do nothing.
 */
package app.crash;

import com.evvirex.larkcore.request.LogError;
import com.evvirex.larkcore.unit.CrashHandler;

public class CrashLogCallback implements LogError.Callback {

    public CrashLogCallback(CrashHandler crashHandler) {

    }

    @Override
    public void onSuccess(String data) {

    }

    @Override
    public void onFail(String msg) {

    }
}
