/*
 * Replaces the process-wide uncaught exception handler so that a crash is reported before the
 * process ends. init must run first: it stores the Context and remembers the previous default
 * handler. On a crash, handlerException starts a toast thread, gathers the app version and the
 * readable Build fields, and captures the stack traces of the exception and each cause. It then
 * sends the trace through LogError and writes the device info plus the trace to a file on external
 * storage. The process is then killed; the previous handler is used only when the throwable is
 * null.
 */
package com.evvirex.larkcore.unit;

import app.crash.CrashLogCallback;
import app.crash.CrashToastThread;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import com.evvirex.larkcore.request.LogError;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    public Thread.UncaughtExceptionHandler defaultHandler;//系统默认的handler处理
    public Map<String, String> deviceInfo = new HashMap<String, String>();
    /**
     * The pattern keeps to second precision; the file name adds the millisecond timestamp as well.
     */
    public DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    public Context context;
    public static CrashHandler instance;
    /**
     * Lazily creates one shared instance on the first call.
     */
    public static CrashHandler getInstance() {
        if (instance == null) {
            instance = new CrashHandler();
        }
        return instance;
    }
    public void collectDeviceInfo(Context context) {
        PackageManager pm = context.getPackageManager();

        //获取context信息
        PackageInfo pi;
        try {
            pi=pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            // Fills only versionName and versionCode; a null versionName is recorded as the text
            // null.
            if(pi!=null)
            {
                //app版本名称
                String versionName=pi.versionName==null?"null":pi.versionName;
                //app版本号
                String versionCode=pi.versionCode+"";
                deviceInfo.put("versionName", versionName);
                deviceInfo.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {

            e.printStackTrace();
        }

        //获取设备的硬件信息
        Field[] fields=Build.class.getDeclaredFields();
        // Entries are keyed by field name in a shared map, so calling this again overwrites
        // earlier values instead of adding new ones.
        for(Field field:fields)
        {
            field.setAccessible(true);
            try {
                // Build's own fields are static, so get(null) reads them without an instance. A
                // field a host adds to Build (Robolectric does) or a null value throws and is skipped.
                deviceInfo.put(field.getName(), field.get(null).toString());
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException | NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    public void init(Context context)
    {
        this.context = context;
        // Captured before the handler is replaced, so uncaughtException can still hand off to the
        // previous one.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);//设置默认的handler处理器为自己自定义CrashHandler
    }
    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // handlerException returns false only for a null throwable; then the previous handler, if
        // there is one, gets the crash and this method returns without killing the process.
        if(!handlerException(ex))
        {
            if(defaultHandler!=null)
            {

                //系统默认的handler处理
                defaultHandler.uncaughtException(thread, ex);
                return;
            }
        }
        // Reached after a handled crash, or when nothing was handled and there is no previous
        // handler.
        Process.killProcess(Process.myPid());
        System.exit(1);
    }

    private boolean handlerException(Throwable ex) {
        if(ex==null)
        {
            return false;
        }
        new CrashToastThread(this).start();

        collectDeviceInfo(context);
        //收集错误信息
        StringBuffer sb=new StringBuffer();
        // HashMap iteration order is unspecified, so the device lines appear in no fixed order.
        for(Map.Entry<String,String> entry:deviceInfo.entrySet())
        {
            sb.append(entry.getKey()+"="+entry.getValue()+"\n");
        }

        //收集错误信息时，在前面添加版本相关信息
        Writer ws = new StringWriter();
        PrintWriter pw = new PrintWriter(ws);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        // Appends each cause's trace after the main one, following getCause until it returns null.
        while (cause!=null)
        {
            cause.printStackTrace(pw);
            cause=cause.getCause();
        }
        pw.close();
        //返回的错误信息
        String value=ws.toString();
        //发送日志记录请求
        new LogError(new CrashLogCallback(this)).dorequest("1",value,"","");
        sb.append(value);
        //记录应用的奔溃日志信息
        long timestamp = System.currentTimeMillis();
        String time = dateFormat.format(new Date());
        // Joins the formatted time and the millisecond timestamp, so two crashes in the same
        // second still get different names.
        String fileName="crash-"+time+"-"+timestamp+".txt";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            try {
                String logPath= Environment.getExternalStorageDirectory() + "/pxy/error/";
                Log.e("logPath",logPath);
                // If the directory is absent or unwritable, FileOutputStream throws IOException,
                // which is printed, and the crash still counts as handled.
                FileOutputStream fos=new FileOutputStream(logPath+fileName);
                fos.write(sb.toString().getBytes());
                fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
