package com.evvirex.larkcore.unit;

import android.os.Build;

public class EquipmentUtil {

    /**
     * @return the device model, as the system reports it.
     */
    public static String getSystemModel() {
        return Build.MODEL;
    }
}
