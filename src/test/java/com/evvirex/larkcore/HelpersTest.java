/*
 * Exercises assorted helpers under Robolectric: ScheduleTaskManager's periodic loop driven by the
 * shadow clock, ToJavaBean and the fromJson or parse factories turning JSON into beans, Positon's
 * scaling, and EnterAppliInfo.Config copied through a Parcel and clone. The scheduler tests share
 * one semaphore. Each run of a registered task releases a permit, and ranInNextPeriod turns the
 * permits seen in one advanced period into a yes or no.
 */
package com.evvirex.larkcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.evvirex.larkcore.request.AppListItem;
import com.evvirex.larkcore.request.Bean.ClientListItem;
import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.request.Bean.LoginBean;
import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.request.Bean.VersionInfoBean;
import com.evvirex.larkcore.request.EnterAppliInfo;
import com.evvirex.larkcore.request.PageInfo;
import com.evvirex.larkcore.request.Result;
import com.evvirex.larkcore.request.ScheduleTaskManager;
import com.evvirex.larkcore.unit.Positon;
import com.evvirex.larkcore.unit.ToJavaBean;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/** Periodic work, JSON helpers, positions and launch settings. */
@RunWith(RobolectricTestRunner.class)
public class HelpersTest {

    /**
     * Starts with no permits, so any permit found after a drain means a task ran since that drain.
     */
    private final Semaphore runs = new Semaphore(0);

    /** Moves Robolectric's clock past one 20 ms period and tells whether a task ran in it. */
    private boolean ranInNextPeriod() throws InterruptedException {
        runs.drainPermits();
        // 21 ms moves the clock just past one 20 ms period, the period both managers below are
        // built with.
        ShadowSystemClock.advanceBy(Duration.ofMillis(21));
        // This waits in real time, up to 300 ms, because the task runs on the manager's worker
        // thread and not on the test thread.
        boolean ran = runs.tryAcquire(1, 300, TimeUnit.MILLISECONDS);
        Thread.sleep(30); // lets the worker post its next run before the test goes on
        return ran;
    }

    @Test
    public void scheduledTasksRunUntilPausedOrStopped() throws Exception {
        ScheduleTaskManager manager = new ScheduleTaskManager(20);
        manager.addTask(runs::release);
        // Adding a task without startTask gives no run, even once a period has passed.
        assertFalse(ranInNextPeriod());
        manager.startTask();
        assertTrue(ranInNextPeriod());
        assertTrue(ranInNextPeriod());
        // Pausing stops the runs, and unpausing brings them back without calling startTask again.
        manager.setPause(true);
        assertFalse(ranInNextPeriod());
        manager.setPause(false);
        assertTrue(ranInNextPeriod());
        manager.stopTask();
        assertFalse(ranInNextPeriod());
        // After clearTask a restart runs nothing. A task added later runs in the next period
        // without another start.
        manager.clearTask();
        manager.startTask();
        assertFalse(ranInNextPeriod());
        manager.addTask(runs::release);
        assertTrue(ranInNextPeriod());
        // Once released, the manager gives no run even after startTask.
        manager.release();
        manager.startTask();
        assertFalse(ranInNextPeriod());
    }

    @Test
    public void aTaskAddedDuringATickRunsFromTheNext() throws Exception {
        ScheduleTaskManager manager = new ScheduleTaskManager(20);
        // The outer task registers the counting task from inside a tick. The first period shows no
        // permit, so the new task does not run in the tick that added it; it runs from the
        // following period.
        manager.addTask(() -> manager.addTask(runs::release));
        manager.startTask();
        assertFalse(ranInNextPeriod());
        assertTrue(ranInNextPeriod());
        manager.release();
    }

    @Test
    public void jsonBecomesBeans() throws JSONException {
        // current, total and instanceMax arrive in mixed number and string forms, yet the bean
        // gives current as the string "1" and instanceMax as the int 4. The second record, with
        // only an id, still parses.
        CredentialBean credentials = ToJavaBean.toJavaBean("{\"current\":1,\"total\":\"2\",\"searchCount\":true,"
                + "\"records\":[{\"id\":\"r1\",\"instanceMax\":\"4\",\"appKey\":\"k\"},{\"id\":\"r2\"}]}", CredentialBean.class);
        assertEquals("1", credentials.getCurrent());
        assertEquals(2, credentials.getRecords().size());
        assertEquals(4, credentials.getRecords().get(0).instanceMax);
        assertEquals("k", credentials.getRecords().get(0).appKey);
        // The numeric serverPort 8181 comes back as the string "8181".
        RenderServerBean regions = ToJavaBean.toJavaBean("{\"code\":1000,\"result\":[{\"regionId\":\"r\",\"serverPort\":8181}]}", RenderServerBean.class);
        assertEquals("8181", regions.getResult().get(0).serverPort);
        assertEquals("SINGLE", ToJavaBean.toJavaBean("{\"result\":{\"runMode\":\"SINGLE\"}}", GetRunModeBean.class).result.runMode);
        assertEquals("1.0", ToJavaBean.toJavaBean("{\"result\":{\"version\":\"1.0\"}}", VersionInfoBean.class).result.version);
        assertEquals("t", ToJavaBean.toJavaBean("{\"token\":\"t\",\"roleId\":2}", LoginBean.class).token);
        // Truncated and empty input both throw JSONException instead of yielding a bean.
        assertThrows(JSONException.class, () -> ToJavaBean.toJavaBean("{\"token\":", LoginBean.class));
        assertThrows(JSONException.class, () -> ToJavaBean.toJavaBean("", LoginBean.class));

        // useGamepad given as 1 reads as true.
        AppListItem app = AppListItem.fromJson(new JSONObject("{\"appliId\":\"a1\",\"appliName\":\"n\",\"instanceMax\":2,\"runCnt\":1,\"useGamepad\":1}"));
        assertEquals("a1", app.getAppliId());
        assertTrue(app.useGamepad());
        // An object with only appliId throws, so fromJson needs at least one of the other keys.
        assertThrows(JSONException.class, () -> AppListItem.fromJson(new JSONObject("{\"appliId\":\"a1\"}")));
        // taskId 7 comes back as the string "7", and an absent serverIp becomes the empty string,
        // not null.
        ClientListItem client = ClientListItem.fromJson(new JSONObject("{\"clientMac\":\"m\",\"taskId\":7}"));
        assertEquals("m", client.clientMac);
        assertEquals("7", client.taskId);
        assertEquals("", client.serverIp);

        // With current 3 of 5 pages, the previous and next pages are 2 and 4. On the last page, 5,
        // hasNextPage is false and getNextPage stays at 5 instead of going past the end.
        PageInfo page = PageInfo.parseFromJsonString("{\"current\":3,\"size\":10,\"total\":\"45\",\"pages\":5}");
        assertEquals(2, page.getPrePage());
        assertEquals(4, page.getNextPage());
        page = PageInfo.parseFromJsonString("{\"current\":5,\"size\":10,\"total\":\"45\",\"pages\":5}");
        assertFalse(page.hasNextPage());
        assertEquals(5, page.getNextPage());
        // Both a JSON object without the paging keys and text that is not JSON give null instead
        // of throwing.
        assertNull(PageInfo.parseFromJsonString("{\"current\":1}"));
        assertNull(PageInfo.parseFromJsonString("not json"));

        // Result keeps the nested result object as its JSON text, and code is 0 when absent.
        // Unlike PageInfo, non-JSON text throws.
        Result result = Result.fromJsonString("{\"code\":1000,\"message\":\"ok\",\"result\":{\"a\":1}}");
        assertEquals(Result.RESPONSE_OK, result.getCode());
        assertEquals("{\"a\":1}", result.getResult());
        assertEquals(0, Result.fromJsonString("{}").getCode());
        assertThrows(JSONException.class, () -> Result.fromJsonString("<html>"));
    }

    @Test
    public void positionsScale() {
        // Going from 1920x1080 to 960x720 gives factors 2 and 1.5: x 10*2=20, y 20*1.5=30, rx
        // 4*2=8 and ry 6*1.5=9. getScaledX and getScaledY apply the factors again: 20*2=40 and
        // 30*1.5=45.
        Positon p = Positon.getScaledAbsPosition(new Positon(10, 20, 4, 6), 1920, 1080, 960, 720);
        assertEquals(20, p.getX());
        assertEquals(30, p.getY());
        assertEquals(8, p.getRx());
        assertEquals(9, p.getRy());
        assertEquals(40, p.getScaledX());
        assertEquals(45, p.getScaledY());
        // A float factor still yields a whole coordinate: x 10 with factor 1.55 comes back as 15.
        assertEquals(15, Positon.getScaledAbsPosition(new Positon(10, 0), 1.55f, 1, 1, 1).getX());
        assertTrue(p.isValid());
        // The position from createInValidPosition fails isValid, and so does one with y -1.
        assertFalse(Positon.createInValidPosition().isValid());
        assertFalse(new Positon(3, -1).isValid());
    }

    @Test
    public void launchSettingsTravelThroughAParcel() {
        // The fields set cover strings, an int port, booleans and a small int, so both copies are
        // checked for each kind.
        EnterAppliInfo.Config config = new EnterAppliInfo.Config();
        config.taskId = "t1";
        config.appServer = "127.0.0.1";
        config.appPort = 10002;
        config.useSecurityProtocol = true;
        config.useGamepad = true;
        config.nickname = "nick";
        config.initWinSize = 2;
        config.touchOperateMode = "touchScreen";

        Parcel parcel = Parcel.obtain();
        config.writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or CREATOR would start at the end of the
        // written data.
        parcel.setDataPosition(0);
        EnterAppliInfo.Config read = EnterAppliInfo.Config.CREATOR.createFromParcel(parcel);
        EnterAppliInfo.Config copy = config.clone();
        assertNotSame(config, copy);
        // The parcel copy and the clone must each match the original in toString and in every
        // field set above.
        for (EnterAppliInfo.Config c : new EnterAppliInfo.Config[]{read, copy}) {
            assertEquals(config.toString(), c.toString());
            assertEquals("t1", c.taskId);
            assertEquals(10002, c.appPort);
            assertTrue(c.useSecurityProtocol && c.useGamepad);
            assertEquals(2, c.initWinSize);
            assertEquals("touchScreen", c.touchOperateMode);
        }
    }
}
