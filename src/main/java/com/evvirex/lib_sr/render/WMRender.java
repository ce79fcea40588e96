package com.evvirex.lib_sr.render;

/**
 * The watermark switch of the render: while on, RtcRender draws its watermark.
 */
public class WMRender {
    private static volatile boolean renderWM = false;

    public static void SetRenderWM(boolean enable) {
        renderWM = enable;
    }

    public static boolean IsRenderWM() {
        return renderWM;
    }
}
