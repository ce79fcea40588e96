package com.evvirex.larkcore;

import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.stubs.render.RenderServer;

import java.io.IOException;

/**
 * The web stand-in of WebRule with the render stand-in beside it, which the tasks name.
 */
public class RenderRule extends WebRule {
    public final RenderServer render = new RenderServer(server);

    @Override
    protected void before() throws IOException {
        super.before();
        render.start();
    }

    @Override
    protected void after() {
        try {
            render.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.after();
    }

    /** The start info of an app for a user type and player mode, as an app gets it. */
    public EnterAppliInfo.Config startInfo(String appliId, int userType, int playerMode) {
        Got<EnterAppliInfo.Config> got = new Got<>();
        EnterAppliInfo info = new EnterAppliInfo("aa:bb:cc:00:01:0" + userType);
        info.setUserType(userType);
        info.setPlayerMode(playerMode);
        info.setNickName("user" + userType);
        info.getEnterAppliInfo(appliId, new EnterAppliInfo.Callback() {
            public void onSuccess(EnterAppliInfo.Config params) { got.ok(params); }
            public void onFail(String msg) { got.fail(msg); }
        });
        return got.await();
    }
}
