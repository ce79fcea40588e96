/*
 * Covers CloudlarkManager's saved settings and Base's server address. The first test shows the key
 * and secret surviving release and re-init, and how each init and update overload changes the
 * type, key and secret. The others check SDK authorization, the language taken from the locale and
 * sent as a query parameter, and how the address string and the security flag shape the URL
 * builder.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import com.evvirex.larkcore.request.Base;
import com.evvirex.larkcore.request.ServerUrl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Locale;

import okhttp3.HttpUrl;

/** SDK settings and the server address. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void settingsAreKeptInTheCertificateFiles() {
        // release does not erase the key and secret: a later init without them reads back key1 and
        // secret1, while the type follows the newest init.
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_VR, "key1", "secret1");
        CloudlarkManager.release();
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_VR_MONITOR);
        assertEquals("key1", CloudlarkManager.get().getAppKey());
        assertEquals("secret1", CloudlarkManager.get().getAppSecret());
        assertEquals(CloudlarkManager.APP_TYPE_VR_MONITOR, CloudlarkManager.get().getAppType());
        assertTrue(CloudlarkManager.get().useAppSecret());

        // update with only a type keeps the key. update with a null type falls back to SR and,
        // with a null secret, turns useAppSecret off. init with true then brings secret1 back
        // alongside key2.
        CloudlarkManager.update(context, CloudlarkManager.APP_TYPE_AR);
        assertEquals("key1", CloudlarkManager.get().getAppKey());
        CloudlarkManager.update(context, null, "key2", null);
        assertEquals(CloudlarkManager.APP_TYPE_SR, CloudlarkManager.get().getAppType());
        assertFalse(CloudlarkManager.get().useAppSecret());
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_SR, true);
        assertEquals("key2", CloudlarkManager.get().getAppKey());
        assertEquals("secret1", CloudlarkManager.get().getAppSecret());

        // init with false empties the secret. After the plain inits that follow, useAppkey is
        // false.
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_SR, "key3");
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_SR, false);
        assertEquals("", CloudlarkManager.get().getAppSecret());
        CloudlarkManager.init(context);
        CloudlarkManager.init(context, CloudlarkManager.APP_TYPE_SR);
        assertFalse(CloudlarkManager.get().useAppkey());

        // releaseResource empties the key and drops the server URL.
        CloudlarkManager.releaseResource();
        assertEquals("", CloudlarkManager.get().getAppKey());
        assertNull(Base.serverUrl);
    }

    @Test
    public void sdkAuthorizationKeepsTheIdOnNull() {
        // A null id returns false and keeps the earlier id.
        assertTrue(CloudlarkManager.initSdkAuthorization(context, "sdk-id"));
        assertFalse(CloudlarkManager.initSdkAuthorization(context, null));
        assertEquals("sdk-id", CloudlarkManager.getID());
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void languageFollowsTheLocale() {
        CloudlarkManager manager = CloudlarkManager.get();
        // The en-US qualifier is not picked up until updateLocal is called.
        assertFalse(manager.isCurrentIsEn());
        manager.updateLocal(context);
        assertEquals(Locale.US, manager.getCurrentLocal());
        assertTrue(manager.isCurrentIsEn());
        Base.setServerAddr("127.0.0.1:8181");
        assertEquals(ServerUrl.LANGUAGE_EN, Base.getServerUrl().getBuilder().build().queryParameter("language"));
        // Changing currentLocale changes the language of the next builder, so the language is read
        // each time a builder is made.
        manager.currentLocale = Locale.SIMPLIFIED_CHINESE;
        assertEquals(ServerUrl.LANGUAGE_CN, Base.getServerUrl().getBuilder().build().queryParameter("language"));
    }

    @Test
    public void serverAddressGivesTheBuilder() {
        // The path after host and port is dropped, and the language parameter here is zh-CN.
        Base.setServerAddr("127.0.0.1:8181/ignored/path");
        HttpUrl url = Base.getServerUrl().getBuilder().build();
        assertEquals("http://127.0.0.1:8181/?language=zh-CN", url.toString());

        Base.setServerAddr(true, "127.0.0.1:8443");
        assertTrue(Base.getServerUrl().getBuilder().build().isHttps());
        // Turning the flag off after setServerAddr switches the same address back to http.
        Base.setUseSecurityProtocol(false);
        assertEquals("http://127.0.0.1:8443/", Base.getServerUrl().getUrl().toString());
        // An explicit scheme wins over the flag.
        Base.setServerAddr(false, "https://127.0.0.1:9443");
        assertTrue(Base.getServerUrl().useSecurityProtocol());

        // An empty address gives no builder. After releaseUrl, the one-argument setServerAddr
        // gives http on port 80 even though the flag was just set to true.
        Base.setServerAddr("");
        assertNull(Base.getServerUrl().getBuilder());
        Base.releaseUrl();
        Base.setUseSecurityProtocol(true);
        Base.setServerAddr("127.0.0.1:80");
        assertFalse(Base.getServerUrl().getBuilder().build().isHttps());
    }
}
