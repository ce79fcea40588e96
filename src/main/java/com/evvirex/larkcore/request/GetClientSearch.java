/*
 * Requests one page of client records from /client/search and turns the "records" array into
 * ClientListItem objects for a Callback. The page and pageSize fields are shared state: callers
 * set them before calling dorequest or getAppliListSync. Each OK response may replace pageInfo.
 * dorequest signs the query with an admin name, key and current timestamp. getAppliListSync
 * instead filters by the manager's application type. onResponse first reports changed page
 * metadata through onPageInfoChange, then the parsed list through onSuccess.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;
import com.evvirex.larkcore.request.Bean.ClientListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetClientSearch  extends Base {
    public static final String TAG = GetAppliList.class.getSimpleName();
    /**
     * This is public and not final. Changing it affects only instances created afterwards, because
     * each copies it into pageSize when constructed.
     */
    public static int DEFAULT_PAGE_SIZE = 20;
    /**
     * A 1-based page number. dorequest raises any value below 1 to 1, while getAppliListSync sends
     * it unchanged.
     */
    public int page = 1;
    public int pageSize = DEFAULT_PAGE_SIZE;
    /**
     * The last page metadata seen. It stays null until an OK response yields non-null page info
     * that differs from it.
     */
    public PageInfo pageInfo;
    public Callback callback;

    public GetClientSearch(Callback callback) {
        this.callback=callback;
    }

    /**
     * Parses entry by entry, so one malformed entry is logged and skipped rather than failing the
     * whole page. For example, a three-entry array whose second entry is not an object gives a
     * two-item list. A null or empty array gives an empty list, never null.
     */
    public final List<ClientListItem> parseClientList(JSONArray jsonArray){
        List<ClientListItem> clientList = new ArrayList<>();
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    ClientListItem item = ClientListItem.fromJson(jsonArray.getJSONObject(i));
                    clientList.add(item);
                }catch (JSONException e) {
                    Log.w(TAG, "parse list data failed: " + e);
                    e.printStackTrace();
                }
            }
        }
        return clientList;
    }
    public void dorequest(String adminName,String adminKey){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (urlBuilder == null) {
            return;
        }
        // Milliseconds since the epoch, as text. The same value goes into the query and into the
        // signature.
        String timestamp = String.valueOf(new Date().getTime());
        String sign =  Util.getSignature(adminName,adminKey,timestamp);
        // Clamping here changes the stored field too, so later getmPage calls return 1 instead of
        // the bad value.
        if(page < 1){
            page = 1;
        }
        urlBuilder.addPathSegments("/client/search")
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("pageSize", String.valueOf(pageSize))
                .addQueryParameter("adminKey", adminName)
                .addQueryParameter("timestamp", timestamp)
                .addQueryParameter("signature", sign);
        Util.useAppKey(urlBuilder);
        sendRequest(urlBuilder.build(),"/client/search",null,false);
    }

    /**
     * Hits the same endpoint as dorequest, but with the application type, page and pageSize and no
     * timestamp or signature. page is not clamped here, so 0 is sent as "0".
     */
    public void getAppliListSync(){
        HttpUrl.Builder urlBuilder = getServerUrl().getBuilder();
        if (urlBuilder == null) {
            return;
        }
        urlBuilder.addPathSegments("/client/search")
                .addQueryParameter("appliType", CloudlarkManager.get().getAppType())
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("pageSize", String.valueOf(pageSize));
        Util.useAppKey(urlBuilder);
        sendRequest(urlBuilder.build(),"/client/search",null,true);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(TAG, "call start appinfo failed." + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(TAG, "call start appinfo success." + call.request().url());
        if (response.isSuccessful()) {
            final ResponseBody body = response.body();
            if (body == null) {
                return;
            }

            final String responseText = body.string();
            try {
                final Result result = Result.fromJsonString(responseText);
                if (result.getCode() == Result.RESPONSE_OK) {
                    // Page metadata is parsed from the same result string as the records. The
                    // callback fires only when the new value is non-null and not equal to the
                    // stored one, so repeated identical pages report no change.
                    PageInfo newPageInfo = PageInfo.parseFromJsonString(result.getResult());
                    if(newPageInfo != null && !newPageInfo.equals(pageInfo)){
                        pageInfo = newPageInfo;
                        if (callback != null) {
                            callback.onPageInfoChange(newPageInfo);
                        }
                    }
                    String resultJsonString = result.getResult();
                    JSONArray jsonArray;
                    // If the result is not a JSON object or has no "records" array, jsonArray
                    // becomes null. parseClientList then returns an empty list, so onSuccess still
                    // fires, with zero items.
                    try{
                        JSONObject jsonObject = new JSONObject(resultJsonString);
                        jsonArray = jsonObject.getJSONArray("records");
                    }catch (JSONException e){
                        jsonArray = null;
                        Log.w(TAG, "CourseListItem parse from json failed:" + e);
                        e.printStackTrace();
                    }
                    if (callback != null) {
                        callback.onSuccess(parseClientList(jsonArray));
                    }
                } else {
                    if (callback != null) {
                        callback.onFail(result.getMessage());
                    }
                }
            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFail(e.getLocalizedMessage());
                }

                e.printStackTrace();
            }
        } else {
            if (callback != null) {
                callback.onFail("/client/search http request failed " + response.code());
            }
            // The body was not read on this path, so the response is closed here.
            response.close();
        }
    }

    public int getmPage() {
        return page;
    }
    public void setmPage(int mPage) {
        this.page = mPage;
    }

    public int getmPageSize() {
        return pageSize;
    }
    public void setmPageSize(int mPageSize) {
        this.pageSize = mPageSize;
    }
    public PageInfo getmPageInfo() {
        return pageInfo;
    }

    public void setmPageInfo(PageInfo pageInfo) {
        this.pageInfo = pageInfo;
    }

    public interface Callback {
        void onSuccess(List<ClientListItem> clientListItems);
        void onFail(String message);
        void onPageInfoChange(PageInfo pageInfo);
    }
}
