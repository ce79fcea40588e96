/*
 * Holds one application entry from a server list, built either from a JSON object or as an empty
 * placeholder. The five descriptive fields are final, while the gamepad flag is a public mutable
 * field. fromJson requires the id, the name and the two counts, and treats the picture URL and the
 * gamepad flag as optional. Equality and hashing cover the five final fields only.
 */
package com.evvirex.larkcore.request;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AppListItem {
    public final String appliId;
    public final String appliName;
    public final int runCnt;
    public final int instanceMax;
    public final String picUrl;

    /**
     * This flag is left out of equals and hashCode, so two items that differ only here compare
     * equal and hash alike.
     */
    public boolean gamepadEnabled = false;

    public boolean useGamepad() {
        return gamepadEnabled;
    }

    public AppListItem(String appliId, String appliName, int instanceMax, int runCnt, String picUrl, boolean gamepadEnabled) {
        this.appliId = appliId;
        this.appliName = appliName;
        this.instanceMax = instanceMax;
        this.runCnt = runCnt;
        this.picUrl = picUrl;
        this.gamepadEnabled = gamepadEnabled;
    }

    /**
     * The empty id makes isEmpty() return true, so callers can test the placeholder without a null
     * check.
     */
    public static AppListItem empty() {
        return new AppListItem("", "", 0, 0, "", false);
    }

    public String getAppliId() {
        return appliId;
    }

    public int getRunCnt() {
        return runCnt;
    }

    /**
     * The getters turn a null into "" for display, but the fields themselves keep whatever the
     * constructor received, including null.
     */
    public String getPicUrl() {
        return picUrl == null ? "" : picUrl;
    }

    public String getAppliName() {
        return appliName == null ? "" : appliName;
    }

    public int getInstanceMax() {
        return instanceMax;
    }

    /**
     * Emptiness depends only on the id: a null or "" id counts as empty whatever the name or
     * counts hold.
     */
    public boolean isEmpty() {
        return appliId == null || appliId.isEmpty();
    }

    /**
     * A missing or non-numeric required key raises JSONException, which is rethrown unchecked, so
     * callers see it even though nothing is declared. A missing picUrl becomes "" through
     * optString. useGamepad is true only for exactly 1, so 0, 2 or an absent key all give false.
     */
    public static AppListItem fromJson(JSONObject jo) {
        try {
            // The arguments follow the constructor's order, which puts instanceMax before runCnt.
            return new AppListItem(jo.getString("appliId"), jo.getString("appliName"), jo.getInt("instanceMax"), jo.getInt("runCnt"), jo.optString("picUrl"), jo.optInt("useGamepad", 0) == 1);
        } catch (JSONException e) {
            throw rethrow(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AppListItem that = (AppListItem) o;
        return runCnt == that.runCnt && instanceMax == that.instanceMax && Objects.equals(appliId, that.appliId) && Objects.equals(appliName, that.appliName) && Objects.equals(picUrl, that.picUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appliId, appliName, runCnt, instanceMax, picUrl);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
