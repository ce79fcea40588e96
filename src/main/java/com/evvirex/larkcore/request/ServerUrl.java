/*
 * Keeps the server address as a parsed HttpUrl along with whether it uses https, and hands out URL
 * builders that the request classes extend with paths. An address may arrive with or without a
 * scheme; without one, the stored protocol flag decides the scheme.
 */
package com.evvirex.larkcore.request;

import com.evvirex.larkcore.CloudlarkManager;

import okhttp3.HttpUrl;

public class ServerUrl {

    public static final String LANGUAGE_CN = "zh-CN";
    public static final String LANGUAGE_EN = "en-US";
    public boolean securityProtocol = false;
    public HttpUrl url = null;
    public String serverAddr;

    public HttpUrl getUrl() {
        return url;
    }

    public boolean useSecurityProtocol() {
        return securityProtocol;
    }

    public String getServerAddr() {
        return serverAddr;
    }

    /**
     * Keeps only the scheme, host and port, dropping any path or query in the stored address, and
     * adds a language parameter from CloudlarkManager's current setting. Returns null when no
     * address is set.
     */
    public HttpUrl.Builder getBuilder() {
        if (url == null) {
            return null;
        }
        String language = CloudlarkManager.get().isCurrentIsEn() ? LANGUAGE_EN : LANGUAGE_CN;
        return new HttpUrl.Builder()
                .scheme(url.scheme())
                .host(url.host())
                .port(url.port())
                .addQueryParameter("language", language);
    }

    public void updateServerAddr(String serverAddr) {
        updateServerAddr(false, serverAddr);
    }

    public void updateServerAddr(boolean overrideProtocol, String serverAddr) {
        this.securityProtocol = overrideProtocol;
        this.serverAddr = serverAddr;
        if (serverAddr == null) {
            this.url = null;
            return;
        }
        if (serverAddr.isEmpty()) {
            this.url = null;
            return;
        }
        // When a scheme is present, the parsed URL decides the flag and the override is ignored. A
        // string that HttpUrl.parse rejects leaves url null.
        if (serverAddr.contains("http://") || serverAddr.contains("https://")) {
            this.url = HttpUrl.parse(serverAddr);
            if (this.url != null) {
                this.securityProtocol = this.url.isHttps();
            }
        } else {
            String fullServerAddr = (securityProtocol ? "https://" : "http://") + serverAddr;
            this.url = HttpUrl.parse(fullServerAddr);
        }
    }

    public void setUseSecurityProtocol(boolean isHttps) {
        if (url != null) {
            updateServerAddr(isHttps, url.host() + ":" + url.port());
        } else {
            // Without an address only the flag changes, and a later updateServerAddr(String)
            // resets it to false.
            securityProtocol = isHttps;
        }
    }
}
