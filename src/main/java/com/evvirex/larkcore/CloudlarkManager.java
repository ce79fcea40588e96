/*
 * Holds a process-wide CloudlarkManager singleton with app type, app key and app secret, plus a
 * static SDK auth id and loading bitmap. The init and update overloads replace the singleton. Most
 * of them first write key and secret to two text files under getCertDir. The init(context, type,
 * boolean) path reads those files back, so credentials persist across runs. get() rebuilds a
 * default SIM instance with empty credentials after release(). Locale is per instance and set only
 * by updateLocal, so any new instance starts with a null locale.
 */
package com.evvirex.larkcore;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.evvirex.larkcore.request.Base;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * @brief 公开此类作为 LarkCore 的管理者。
 */
public final class CloudlarkManager {

    /**
     * @brief 云渲染应用的类型
     * 模拟应用
     */
    public static String APP_TYPE_SR = "SIM";
    /**
     * @brief 云渲染应用的类型
     * VR应用
     */
    public static String APP_TYPE_VR = "VR";
    /**
     * @brief 云渲染应用的类型
     * 虚拟现实监控应用
     */
    public static String APP_TYPE_VR_MONITOR = "VR_MONITOR";
    /**
     * @brief 云渲染应用的类型
     * 增强现实应用
     */
    public static String APP_TYPE_AR = "AR";

    /**
     * @brief 云渲染应用的类型
     * PXYAR 类型的AR应用
     */
    public static String APP_TYPE_PXY_AR = "PXYAR";
    /**
     * @brief 云渲染应用的类型
     * NVAR 类型的AR应用
     */
    public static String APP_TYPE_NV_AR = "NVAR";

    //***************************以下是密钥相关***************************
    public String appKey;
    public String appSecret;
    /*** 应用的类型 */
    public String appType;

    /**
     * Null until updateLocal runs on this instance; isCurrentIsEn returns false meanwhile.
     */
    public Locale currentLocale;

    //***************************以下为单例相关变量***************************
    public static CloudlarkManager instance = new CloudlarkManager(APP_TYPE_SR, "", "");

    /**
     * Set by initSdkAuthorization and returned by getID; empty until then.
     */
    public static String sdkAuthId = "";
    /**
     * Shared by every instance and survives init and update; cleared only by releaseResource or
     * the setter.
     */
    public static Bitmap loadingBgBitmap;

    /**
     * @brief 异常类
     */
    public static class LarkSdkAuthorizationException extends Throwable {
        /**
         * Returns 0 regardless of the exception.
         */
        public int getLarkEventCode() {
            return 0;
        }
    }

    /**
     * @brief 判断移动端SDK是否鉴权成功
     * @return
     *      SDK是否鉴权成功
     * */
    public static boolean isSdkAuthSuccess(){
        // Reports success unconditionally; initSdkAuthorization has no effect on the result.
        return true;
    }

    /**
     * Stores idKey and returns true; a null idKey returns false and keeps the previous id. The
     * context is not used.
     */
    public static boolean initSdkAuthorization(Context context, String idKey) {
        if (idKey == null) {
            return false;
        }
        sdkAuthId = idKey;

        return true;
    }

    public static String getID() {
        return sdkAuthId;
    }

    /**
     * @brief 创建 LarkCore 单例对象。
     * 需要在开始使用前设置应用类型及权限密钥，
     * 重复调用创建方法更新。
     * @param[in] appTypeValue   应用类型。
     */
    public static void init(final Context context, String appTypeValue, String key, String secret) {
        // Files are written before the singleton is replaced. A null key or secret leaves that
        // file's previous contents, while the instance gets an empty string.
        saveCertificates(context, key, secret);
        instance = new CloudlarkManager(appTypeValue, key, secret);
    }

    /**
     * Each file is created if missing, then overwritten whole by FileWriter, so an empty string
     * empties it. Both writes share one try, so an IOException on the key file skips the secret
     * write.
     */
    public static void saveCertificates(Context context,
                                        String key,
                                        String secret){
        String path = getCertDir(context);
        File cloudlarkKeyFile = createCertFile(path, "certificate_appkey.txt");
        File cloudlarkSecretFile = createCertFile(path, "certificate_appsecret.txt");
        try {
            if (key != null) {
                BufferedWriter cloudlarkWriter = new BufferedWriter(new FileWriter(cloudlarkKeyFile));
                cloudlarkWriter.write(key);
                cloudlarkWriter.close();
            }
            if (secret != null) {
                BufferedWriter cloudlarkSecretWriter = new BufferedWriter(new FileWriter(cloudlarkSecretFile));
                cloudlarkSecretWriter.write(secret);
                cloudlarkSecretWriter.close();
            }
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    public static void init(final Context context) {
        // Writes empty strings to both files, erasing any saved key and secret, then installs a
        // default SIM instance.
        saveCertificates(context, "", "");
        instance = new CloudlarkManager(APP_TYPE_SR, "", "");
    }

    public static void init(final Context context, String appTypeValue) {
        // Delegates to the file-reading overload, so previously saved credentials are reused.
        init(context, appTypeValue, false);
    }

    /**
     * @brief 使用本地保存的权限密钥创建 LarkCore 单例对象。
     */
    public static void init(final Context context, String appTypeValue, boolean sdk_auth) {
        // sdk_auth is not read. createCertFile creates empty files when missing, so on a first run
        // both reads see no line.
        String path = getCertDir(context);
        final File cloudlarkKeyFile = createCertFile(path, "certificate_appkey.txt");
        final File cloudlarkSecretFile = createCertFile(path, "certificate_appsecret.txt");
        String appKey = "";
        String appSecret = "";
        if (cloudlarkKeyFile != null) {
            try {
                BufferedReader cloudlarkReader = new BufferedReader(new FileReader(cloudlarkKeyFile));
                // Only the first line is read. An empty file yields null, which the constructor
                // turns into an empty key.
                appKey = cloudlarkReader.readLine();
            }catch (IOException e) {
                e.printStackTrace();
                appKey = "";
            }
        }
        if (cloudlarkSecretFile != null) {
            try {
                BufferedReader cloudlarkSecretReader = new BufferedReader(new FileReader(cloudlarkSecretFile));
                appSecret = cloudlarkSecretReader.readLine();
            }catch (IOException e){
                e.printStackTrace();
            }
        }
        Log.d("CloudlarkManager", "init with file. " + "type:" + appTypeValue
                + ";appKey:" + appKey);

        instance = new CloudlarkManager(appTypeValue, appKey, appSecret);
    }


    /**
     * When external storage is mounted, this uses the app-specific external larkxr dir, or an
     * empty string if that dir is unavailable. Otherwise it uses larkxr under the internal files
     * dir, with a trailing slash.
     */
    public static String getCertDir(final Context context) {
        String certPath = "";
        String sdCardState = Environment.getExternalStorageState();
        boolean haveSdCard = Environment.MEDIA_MOUNTED.equals(sdCardState);
        if (haveSdCard) {
            File extDir = context.getExternalFilesDir("/larkxr/");
            if (extDir != null) {
                certPath = extDir.getAbsolutePath();
            }
        } else {
            certPath = context.getFilesDir().getAbsolutePath() + "/larkxr/";
        }
        return certPath;
    }

    /**
     * Creates parent dirs and an empty file if absent, keeping existing contents. Exceptions are
     * printed and swallowed, and the File is returned once built, so a non-null result does not
     * prove the file exists.
     */
    public static File createCertFile(String certPath, String fileName){
        File file = null;
        try {
            File parentPath = new File(certPath);
            if (!parentPath.exists()) {
                parentPath.mkdirs();
            }
            file = new File(certPath + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return file;
    }

    /**
     * @brief 创建 LarkCore 单例对象。
     * 需要在开始使用前设置应用类型及权限密钥，
     * 重复调用创建方法更新。
     * @param[in] appTypeValue   应用类型。
     * @param[in] key       应用授权密钥，在平台申请。
     *
     */
    public static void init(final Context context, String appTypeValue, final String key) {
        // Writes an empty secret, clearing the saved one. The four-argument init with a null
        // secret would keep it instead.
        saveCertificates(context, key, "");
        instance = new CloudlarkManager(appTypeValue, key, "");
    }

    //***************************以下为各函数的实现***************************
    public CloudlarkManager(String type, String key, String secret) {
        // A null type falls back to SIM and a null key or secret to an empty string. Instances
        // built here therefore hold no null credentials, which useAppkey and useAppSecret rely on.
        appType = APP_TYPE_SR;
        appKey = "";
        appSecret = "";

        // 配置应用类型
        if (type != null) {
            appType = type;
        }

        // 配置权限密钥
        appKey = key != null ? key : "";
        appSecret = secret != null ? secret : "";
    }

    /**
     * @return LarkCore 的单例对象。
     * 开始使用前需要配置应用类型及权限密钥。
     */
    public static CloudlarkManager get() {
        // After release() sets instance to null, this builds a default SIM instance with empty
        // credentials; saved credential files are not read here.
        if (instance == null) {
            instance = new CloudlarkManager(APP_TYPE_SR,"","");
        }
        return instance;
    }

    /** @brief 释放单例对象 */
    public static void release() {
        instance = null;
    }

    /**
     * Drops the bitmap, the singleton and Base's server URL; the next get() returns a default
     * instance.
     */
    public static void releaseResource() {
        loadingBgBitmap = null;
        release();
        Base.releaseUrl();
    }

    /** @return 应用类型 */
    public String getAppType() {
        return appType;
    }

    /** @return 获取当前语言 */
    public Locale getCurrentLocal(){
        return this.currentLocale;
    }

    /** 设置当前语言 */
    public void updateLocal(Context context){
        Configuration configuration = context.getResources().getConfiguration();
        Locale locale = null;
        // getLocales exists from API 24 and index 0 is the primary locale; older versions use the
        // single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            locale = configuration.getLocales().get(0);
        } else {
            locale = configuration.locale;
        }
        this.currentLocale = locale;
    }

    /** @return 判断当前语言是否为非中文 */
    public boolean isCurrentIsEn() {
        // Locale.equals compares language, country, script and variant. So zh, zh_CN and zh_TW
        // give false, but zh_HK or a zh locale with a script gives true. A null locale gives
        // false.
        return currentLocale != null && !currentLocale.equals(Locale.CHINESE) && !currentLocale.equals(Locale.SIMPLIFIED_CHINESE) && !currentLocale.equals(Locale.TRADITIONAL_CHINESE);
    }

    /**
     * @brief 更新单例对象的属性。
     * 更新 LarkCore 单例对象的应用类型，
     * @param[in] type      应用类型。
     */
    public static void update(final Context context, String type) {
        // With no instance, falls back to init with empty key and secret, which overwrites both
        // saved credential files.
        if (instance == null) {
            init(context, type, "", "");
            return;
        }
        // The current credentials are rewritten to the files before rebuilding with the new type,
        // so only the type changes.
        String key = instance.getAppKey();
        String secret = instance.getAppSecret();

        saveCertificates(context, key, secret);

        // 使用要更新的属性创建单例对象
        instance = new CloudlarkManager(type, key, secret);
    }

    /**
     * A null newKey or newSecret leaves that file untouched but puts an empty string in the
     * instance.
     */
    public static void update(final Context context, String type, final String newKey, final String newSecret) {
        if (instance == null) {
            init(context, type, newKey, newSecret);
            return;
        }
        // 把权限密钥保存在本地
        saveCertificates(context, newKey, newSecret);

        // 使用要更新的属性创建单例对象
        instance = new CloudlarkManager(type, newKey, newSecret);
    }

    /**
     * @return 授权密钥
     */
    public String getAppKey() {
        return appKey;
    }

    /**
     * @return 授权密钥
     */
    public String getAppSecret() {
        return appSecret;
    }

    public boolean useAppkey(){
        // True when a key is set; an empty string counts as unset.
        return !appKey.isEmpty();
    }

    public boolean useAppSecret(){
        // Requires both values, so a secret without a key still returns false.
        return !appKey.isEmpty() && !appSecret.isEmpty();
    }

    public static Bitmap getLoadingBgBitmap() {
        return loadingBgBitmap;
    }

    public static void setLoadingBgBitmap(Bitmap loadingBgBitmap) {
        CloudlarkManager.loadingBgBitmap = loadingBgBitmap;
    }

}
