package com.evvirex.larkcore;

import android.content.Context;

import java.math.BigInteger;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.Date;

import okhttp3.HttpUrl;

public class Util {

    /**
     * Android's answer when no hardware address can be read.
     */
    public static final String DEFAULT_MAC = "02:00:00:00:00:00";

    /**
     * The hardware address of wlan0, or else of the first interface that has one, as lower-case
     * hex pairs joined by colons.
     */
    public static String getLocalMacAddress(Context context) {
        String mac = DEFAULT_MAC;
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] address = networkInterface.getHardwareAddress();
                if (address == null || address.length == 0) {
                    continue;
                }
                StringBuilder builder = new StringBuilder();
                for (byte b : address) {
                    builder.append(builder.length() > 0 ? ":" : "").append(String.format("%02x", b));
                }
                if (mac.equals(DEFAULT_MAC) || networkInterface.getName().equals("wlan0")) {
                    mac = builder.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mac;
    }

    /**
     * The signature of a signed request: the lower-case hex SHA-256 of name + key + timestamp,
     * in UTF-8. The server, knowing the key of that name, computes the same.
     */
    public static String getSignature(String name, String key, String timestamp) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((name + key + timestamp).getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds appKey when the manager has a key; with a secret too, adds appTimestamp (milliseconds)
     * and appSignature, getSignature(appKey, appSecret, appTimestamp), so the secret is not sent.
     */
    public static void useAppKey(HttpUrl.Builder builder) {
        CloudlarkManager manager = CloudlarkManager.get();
        if (!manager.useAppkey()) {
            return;
        }
        builder.addQueryParameter("appKey", manager.getAppKey());
        if (manager.useAppSecret()) {
            String timestamp = String.valueOf(new Date().getTime());
            builder.addQueryParameter("appTimestamp", timestamp)
                    .addQueryParameter("appSignature", getSignature(manager.getAppKey(), manager.getAppSecret(), timestamp));
        }
    }
}
