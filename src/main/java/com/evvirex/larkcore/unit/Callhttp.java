/*
 * Runs one HTTP request per constructor call on a new background thread and hands the parsed
 * result to the caller's Handler. The varargs constructor POSTs a JSON object built from
 * alternating key and value strings; the other two issue a GET, and one of them also copies arg1
 * into the message. Each path reads the whole response with readStreamToString, converts it with
 * ToJavaBean.toJavaBean into the given class, and sends a Message whose what identifies the
 * request. On failure the error is logged, most branches post a toast to the main thread, and no
 * message is sent.
 */
package com.evvirex.larkcore.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Callhttp {
    /*
     * 第一个参数为传递的消息对象
     * 第二个参数为上下文对象 用来显示toast对象
     * 第三个参数为传递的JavaBean对象的字节码文件
     * 第四个参数为Android信息返回的handler对象
     * 第五个参数为发送请求的url(无参数)
     * 第六个参数开始为请求的json参数
     * */
    public Callhttp(final int what, Context context, final Class<?> c,final Handler handler,final String url,String ... strs )
    {
        // Returns immediately; the request, parsing and delivery all run on the new thread, and
        // the message is then processed on the Handler's own thread.
        new Thread(()-> postRequest(url, strs, what, c, handler,context)).start();
    }
    //post请求
    private void postRequest(String url,String[] strs,int what,Class c,Handler handler,Context context)
    {
        try {
            HttpURLConnection con=(HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(5000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            // Declares the body as UTF-8 JSON; the body is encoded with getBytes() in the platform
            // default charset, which on Android is UTF-8.
            con.setRequestProperty("Content-type", "application/json;charset=UTF-8");
            OutputStream outputStream=con.getOutputStream();
            JSONObject object=new JSONObject();
            int i=0;
            int n=strs.length;
            // Walks strs as key, value pairs: ("a","1","b","2") gives {"a":"1","b":"2"}. With an
            // odd count the last key is put with null, which org.json treats as removing the key,
            // so ("a","1","b") sends only {"a":"1"}. A repeated key keeps its last value.
            while(i<n) {
                if (i+1>=n) {

                    object.put(strs[i], null);
                }else
                {
                    object.put(strs[i],strs[i+1]);
                }
                i=i+2;
            }
            outputStream.write(object.toString().getBytes());
            Log.e("发送数据：",object.toString());
            Log.e("url：", url);
            // getInputStream sends the request and waits for the response; HttpURLConnection
            // throws IOException here for error statuses such as 404 or 500, which lands in the
            // server-unavailable branch.
            InputStream inputStream=con.getInputStream();
            //读取输入流转换为字符串
            String value=readStreamToString(inputStream);
            Log.e("value：",value);
            Message msgValue= Message.obtain();
            msgValue.what=what;
            // Conversion runs on this worker thread, so the Handler receives a finished bean in
            // obj.
            msgValue.obj= ToJavaBean.toJavaBean(value,c);
            handler.sendMessage(msgValue);
            inputStream.close();
            outputStream.close();
        }catch (MalformedURLException e)
        {
            // This runs on a worker thread with no Looper, so the toast is shown on the main
            // thread and this thread ends.
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context.getApplicationContext(),"请检查网络连接",Toast.LENGTH_SHORT).show());
            Log.e("请检查网络连接","请检查网络连接");
            e.printStackTrace();
        }catch (IOException | JSONException e){
            new Handler(Looper.getMainLooper()).post(() ->
                    Toast.makeText(context.getApplicationContext(),"服务器不可用",Toast.LENGTH_SHORT).show());
            Log.e("服务器不可用","服务器不可用");
            e.printStackTrace();
        }
    }
    //读取输入流转换为字符串
    public String readStreamToString(InputStream inputStream) {
        // Any failure, including IOException from read, is rethrown by sneakyThrow with its real
        // type even though this method declares no checked exception, so the callers' IOException
        // catch blocks still receive it.
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream;
            // toString then decodes all the bytes with the default charset.
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            String result = outputStream.toString();
            inputStream.close();
            outputStream.close();
            return result;
        }
        catch (Throwable e)
        {
            //原样抛出异常（包括受检异常）
            throw sneakyThrow(e);
        }
    }
    /*
     * 第一个参数是传递的消息对象
     * 第二个参数是发送消息的标记
     * 第三个参数是上下文对象
     * 第四个参数是接受数据的JavaBean对象的字节码的文件
     * 第五个参数是Android信息返回的handler对象
     * 第六个参数是发送请求地址
     * */
    public Callhttp(final int what, final int arg1, Context context, final Class<?> c,final Handler handler,final String url)
    {
        // GET variant: arg1 is copied into the message so the Handler can tell apart requests that
        // share the same what.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con=(HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(5000);
                    con.setRequestMethod("GET");
                    Log.e("url：", url);
                    InputStream inputStream=con.getInputStream();
                    //读取输入流转换为字符串
                    String value=readStreamToString(inputStream);
                    Log.e("value：",value);
                    Message msgValue= Message.obtain();
                    msgValue.arg1=arg1;
                    msgValue.what=what;
                    msgValue.obj= ToJavaBean.toJavaBean(value,c);
                    handler.sendMessage(msgValue);
                    inputStream.close();
                }catch (MalformedURLException e)
                {
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context.getApplicationContext(),"请检查网络连接",Toast.LENGTH_SHORT).show());
                    Log.e("请检查网络连接","请检查网络连接");
                    e.printStackTrace();
                }catch (IOException e){
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context.getApplicationContext(),"服务器不可用",Toast.LENGTH_SHORT).show());
                    Log.e("服务器不可用","服务器不可用");
                    e.printStackTrace();
                }catch (JSONException e)
                {
                    // A conversion failure is only printed: no toast and no message, so the caller
                    // gets no signal.
                    e.printStackTrace();
                }
            }
        }).start();
    }
    /**
     * Same GET flow without arg1, which stays 0 in the obtained message; the URL is logged only
     * after the body has been read, so a failed request logs no URL.
     */
    public Callhttp(final int what, Context context, final Class<?> c,final Handler handler,final String url)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection con=(HttpURLConnection) new URL(url).openConnection();
                    con.setConnectTimeout(5000);
                    con.setRequestMethod("GET");
                    InputStream inputStream=con.getInputStream();
                    //读取输入流转换为字符串
                    String value=readStreamToString(inputStream);
                    Log.e("url：", url);
                    Log.e("value：",value);
                    Message msgValue= Message.obtain();
                    msgValue.what=what;
                    msgValue.obj= ToJavaBean.toJavaBean(value,c);
                    handler.sendMessage(msgValue);
                    inputStream.close();
                }catch (MalformedURLException e)
                {
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context.getApplicationContext(),"请检查网络连接",Toast.LENGTH_SHORT).show());
                    Log.e("请检查网络连接","请检查网络连接");
                    e.printStackTrace();
                }catch (IOException e){
                    new Handler(Looper.getMainLooper()).post(() ->
                            Toast.makeText(context.getApplicationContext(),"服务器不可用",Toast.LENGTH_SHORT).show());
                    Log.e("服务器不可用","服务器不可用");
                    e.printStackTrace();
                }catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Casts the Throwable to a generic type the compiler cannot check, so a checked exception is
     * thrown without being declared; the RuntimeException return type only lets callers write
     * throw, and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
