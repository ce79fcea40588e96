/*
 * Parses a paging JSON object into public fields and derives the links to the neighbouring pages
 * from the current page and the page count. The getters return those fields. The other getters
 * return fixed zero, false or null values. equals and hashCode cover the derived fields as well as
 * the parsed ones, and hashCode also mixes in constants that match the fixed getters.
 */
package com.evvirex.larkcore.request;

import android.util.Log;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PageInfo {

    public int pageNum;

    public int size;

    public String total;

    public int pages;

    public int prePage;

    public int nextPage;

    public boolean hasPreviousPage;

    public boolean hasNextPage;

    public int firstPage;

    public int lastPage;

    /**
     * Returns null instead of throwing when the text is not JSON or when "current", "size",
     * "total" or "pages" is missing or cannot be converted, so callers must check the result.
     */
    public static PageInfo parseFromJsonString(String pageInfo) {
        PageInfo ret = null;
        try {
            JSONObject jsonObject = new JSONObject(pageInfo);
            ret = new PageInfo();
            ret.pageNum = jsonObject.getInt("current");
            ret.size = jsonObject.getInt("size");
            // "total" is read as text, and Android's getString coerces a numeric value to its
            // string form.
            ret.total = jsonObject.getString("total");
            ret.pages = jsonObject.getInt("pages");
            // Example: current 1 with pages 3 gives no previous page, a next page, prePage 1 and
            // nextPage 2. Current 3 of 3 gives prePage 2 and nextPage 3, so at either edge the
            // link points back at the current page.
            ret.hasPreviousPage = ret.pageNum > 1;
            ret.hasNextPage = ret.pageNum < ret.pages;
            ret.prePage = (ret.hasPreviousPage ? ret.pageNum - 1 : ret.pageNum);
            ret.nextPage = (ret.hasNextPage ? ret.pageNum + 1 : ret.pageNum);
            ret.firstPage = 1;
            // With pages 0, lastPage becomes 0, which is below firstPage.
            ret.lastPage = ret.pages;
            return ret;
        } catch (JSONException e) {
            Log.w("PageInfo", "page info parse failed." + e.getLocalizedMessage());
            e.printStackTrace();
            return null;
        }
    }

    public int getFirstPage() {
        return firstPage;
    }

    public int getLastPage() {
        return lastPage;
    }

    public int getNextPage() {
        return nextPage;
    }

    public int getPageNum() {
        return pageNum;
    }

    public int getPages() {
        return pages;
    }

    public int getPrePage() {
        return prePage;
    }

    public int getSize() {
        return size;
    }

    public String getTotal() {
        return total;
    }

    public boolean hasNextPage() {
        return hasNextPage;
    }

    public boolean hasPreviousPage() {
        return hasPreviousPage;
    }

    public int getEndRow() {
        return 0;
    }

    public int getNavigateFirstPage() {
        return 0;
    }

    public int getNavigateLastPage() {
        return 0;
    }

    public int getNavigatePages() {
        return 0;
    }

    public JSONArray getNavigatepageNums() {
        return null;
    }

    public int getPageSize() {
        return 0;
    }

    public int getStartRow() {
        return 0;
    }

    public boolean isFirstPage() {
        return false;
    }

    public boolean isLastPage() {
        return false;
    }

    @Override
    public int hashCode() {
        // Unused paging values (page size, rows, first/last flags, navigation) are hashed as constants.
        return Objects.hash(pageNum, 0, size, 0, 0, pages, prePage, nextPage,
                false, false, hasPreviousPage, hasNextPage, 0, 0,
                0, firstPage, lastPage);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PageInfo pageInfo = (PageInfo) o;
        // total is left out of the comparison, as it is left out of hashCode.
        return pageNum == pageInfo.pageNum && size == pageInfo.size &&
                pages == pageInfo.pages &&
                prePage == pageInfo.prePage && nextPage == pageInfo.nextPage &&
                hasPreviousPage == pageInfo.hasPreviousPage && hasNextPage == pageInfo.hasNextPage &&
                firstPage == pageInfo.firstPage &&
                lastPage == pageInfo.lastPage;
    }

}
