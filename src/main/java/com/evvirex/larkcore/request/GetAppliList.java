/*
 * Fetches one page of the application list for the SDK's application type and hands back parsed
 * AppListItem objects through Callback. The page and pageSize fields choose which page is
 * requested, and nothing advances them automatically, so callers move through pages with setPage.
 * getAppliList and getAppliListSync build the same URL and differ only in the last argument passed
 * to sendRequest. onResponse unwraps the Result envelope, reports a changed PageInfo, then parses
 * the records array.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GetAppliList extends Base {
    public final static String logTag = GetAppliList.class.getSimpleName();

    /**
     * @brief 获取应用列表的回调接口
     */
    public interface Callback {
        /**
         * @brief 获取应用列表的回调
         * @param items 应用列表
         */
        void onSuccess(List<AppListItem> items);

        /**
         * @brief 请求应用列表失败的回调
         * @param errorMsg 错误信息
         */
        void onFail(String errorMsg);

        /**
         * @brief 页面的变化
         * @param pageInfo 当前已有的页信息
         */
        void onPageInfoChange(PageInfo pageInfo);
    }

    public Callback callback;
    /**
     * Page numbers start at 1 by default, and the value is sent as set, with no range check.
     */
    public int page = 1;
    public int pageSize = DEFAULT_PAGE_SIZE;
    /**
     * This static is read when each instance is created, so changing it affects only lists
     * constructed afterwards.
     */
    public static int DEFAULT_PAGE_SIZE = 20;

    /**
     * Last PageInfo seen in a reply; it is null until the first reply with page data, and serves
     * only to decide whether onPageInfoChange fires.
     */
    public PageInfo pageInfo;

    public GetAppliList(Callback cb) {
        callback = cb;
    }

    /**
     * Always returns a list, never null: a null or empty array gives an empty list, and an entry
     * that fails to parse is logged and skipped, e.g. three records with a malformed second one
     * yield two items.
     */
    public final List<AppListItem> parseAppliList(JSONArray list) {
        List<AppListItem> itemList = new ArrayList<AppListItem>();
        if (list== null || list.length() <= 0) {
            return itemList;
        }

        for (int i = 0; i < list.length(); ++i) {
            try {
                JSONObject data = list.getJSONObject(i);
                AppListItem item = AppListItem.fromJson(data);
                itemList.add(item);
            } catch (JSONException e) {
                Log.w(logTag, "parse list data failed: " + e);
                e.printStackTrace();
            }
        }
        return  itemList;
    }

    /**
    * @brief 获取应用列表
    */
    public void getAppliList() {
        // 获取服务端URL
        HttpUrl.Builder build = getServerUrl().getBuilder();
        if (build == null) {
            return;
        }

        // page and pageSize are sent as decimal text, e.g. page=2&pageSize=20.
        build.addPathSegments("/appli/getAppliList")
                .addQueryParameter("appliType", CloudlarkManager.get().getAppType())
	            .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("pageSize", String.valueOf(pageSize));

	    // 使用key
	    Util.useAppKey(build);

        sendRequest(build.build(), "/appli/getAppliList", null, false);
    }

    /**
     * @brief 同步获取应用列表
     */
    public void getAppliListSync() {
        // 获取服务端URL
        HttpUrl.Builder build = getServerUrl().getBuilder();
        if (build == null) {
            return;
        }

        build.addPathSegments("/appli/getAppliList")
                .addQueryParameter("appliType", CloudlarkManager.get().getAppType())
                .addQueryParameter("page", String.valueOf(page))
                .addQueryParameter("pageSize", String.valueOf(pageSize));

        // 使用key
        Util.useAppKey(build);

        // Same URL as getAppliList; only the last sendRequest argument differs, true here instead
        // of false.
        sendRequest(build.build(), "/appli/getAppliList", null, true);
    }

    /**
     * @brief 获取当前页号
     */
    public int getPage() {
        return page;
    }

    /**
     * @brief 设置当前页号
     * @param p 页号
     */
    public void setPage(int p) {
        // Takes effect on the next request, with no range check.
        page = p;
    }

    /**
     * @brief 设置当前页大小
     * @param size 页大小
     */
    public void setPageSize(int size) {
        pageSize = size;
    }

    /**
     * @brief 获取当前页大小
     */
    public int getPageSize() {
        return pageSize;
    }

    /**
     * @brief 设置回调
     */
    public void setCallback(Callback cb) {
        callback = cb;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(logTag, "call start appinfo failed." + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        Log.d(logTag, "call start appinfo success." + call.request().url());
        // 请求成功
        if (response.isSuccessful()) {
            ResponseBody resp = response.body();
            if (resp == null) {
                return;
            }

            String respBody = resp.string();
            try {
                Result result = Result.fromJsonString(respBody);
                if (result.getCode() != Result.RESPONSE_OK) {
                    if (callback != null) {
                        callback.onFail(result.getMessage());
                    }
                    return;
                }

                // 解析分页信息
                final PageInfo p = PageInfo.parseFromJsonString(result.getResult());
                // onPageInfoChange fires before onSuccess, and only when the parsed PageInfo is
                // non-null and not equal to the stored one, which it then replaces.
                if (p != null && !p.equals(pageInfo)) {
                    pageInfo = p;
                    if (callback != null) {
                        callback.onPageInfoChange(p);
                    }
                }

                // 解析列表
                JSONArray list = null;
                final String data = result.getResult();
                try {
                    JSONObject jsonData = new JSONObject(data);
                    // A missing or malformed records array is only logged; list stays null, and
                    // onSuccess still runs with the empty list that parseAppliList returns for
                    // null.
                    list = jsonData.getJSONArray("records");
                } catch (JSONException e) {
                    String errorMsg = "CourseListItem parse from json failed:" + e;
                    Log.w(logTag, errorMsg);
                    e.printStackTrace();
                }

                if (callback != null) {
                    callback.onSuccess(parseAppliList(list));
                }

            } catch (JSONException e) {
                if (callback != null) {
                    callback.onFail(e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        } else {
            // 请求失败
            if (callback != null) {
                callback.onFail("/appli/getAppliList http request failed " + response.code());
            }
            response.close();
        }
    }

}
