/*
 * Sends client lifecycle requests (offline, online, heartbeat and resource report), each carrying
 * the MAC address read once in the constructor. Each request gets an anonymous callback that
 * ignores success and shows the failure message as a short toast. The toast is posted to the UI
 * thread, and doing so casts the stored context to Activity. The context given to the constructor
 * must therefore be an Activity for failures to display.
 */
package com.evvirex.larkcore;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.ClientOffline;
import com.evvirex.larkcore.request.ClientOnline;
import com.evvirex.larkcore.request.GetClientHeartbeat;
import com.evvirex.larkcore.request.ReportResource;

public class ClientLifeManager {

    public Context context;
    public String macAddress;

    public ClientLifeManager(Context context) {
        this.context = context;
        // Only the call is made; the returned address is not kept.
        Base.getServerUrl().getServerAddr();
        // Read once; every request below sends this stored value.
        macAddress = Util.getLocalMacAddress(context);
    }

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public void ClientOffline() {
        new ClientOffline(new ClientOffline.Callback() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFail(String msg) {
                showToastOnUiThread( msg);
            }
        }).dorequest(macAddress);
    }

    public void ClientOnline() {
        new ClientOnline(new ClientOnline.Callback() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFail(String msg) {
                showToastOnUiThread( msg);
            }
        }).dorequest(macAddress);
    }

    public void GetHertBeat() {
        new GetClientHeartbeat(new GetClientHeartbeat.Callback() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFail(String msg) {
                showToastOnUiThread( msg);
            }
        }).dorequest(macAddress);
    }

    /**
     * Both the stored macAddress and the deviceMac argument are sent; the argument does not
     * replace the stored one.
     */
    public void ReportResource(String appName,
                               String appVersionCode,
                               String appVersionName,
                               String gms,
                               String os,
                               String queueName,
                               String size,
                               String totalPendingTasks,
                               String useState,
                               String deviceMac) {
        new ReportResource(new ReportResource.Callback() {
            @Override
            public void onSuccess(String data) {

            }

            @Override
            public void onFail(String msg) {
                showToastOnUiThread(msg);
            }
        }).dorequest(macAddress, appName, appVersionCode, appVersionName, gms, os, queueName, size, totalPendingTasks, useState, deviceMac);
    }

    /**
     * A Toast needs a Looper thread, so it is posted to the Activity's UI thread; a non-Activity
     * context makes this cast throw ClassCastException.
     */
    public final void showToastOnUiThread(String msg) {
        ((Activity) context).runOnUiThread(() ->{showToast(msg);});
    }
}
