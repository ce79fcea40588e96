/*
 * Drives each request class against a local HTTP server that WebRule starts for each test, and
 * records each callback outcome in a Got, or in a ListGot for paged lists. Each helper wraps one
 * request and blocks in await, which runs the main looper until a callback sets done, so tests can
 * chain them. startTask creates tasks whose ids later calls look up, captchaBase64 and login
 * combine into loginToken, and online registers client MACs that the search and run-mode tests
 * read back. Assertions also query the server's recorded tasks, clients, captcha codes and error
 * logs. The last test passes a prepared success response straight to onResponse.
 */
package com.evvirex.larkcore.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.WebRule;
import com.evvirex.larkcore.WebRule.Got;
import com.evvirex.larkcore.request.Bean.ClientListItem;
import com.evvirex.larkcore.request.Bean.CredentialBean;
import com.evvirex.larkcore.request.Bean.GetRunModeBean;
import com.evvirex.larkcore.request.Bean.LoginBean;
import com.evvirex.larkcore.request.Bean.RenderServerBean;
import com.evvirex.larkcore.request.Bean.VersionInfoBean;

import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each request class against the web stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WebRequestsTest {
    /**
     * The first four bytes of the PNG file signature; captcha and image payloads are checked only
     * against this prefix, in both the base64 and the raw-byte mode.
     */
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G'};

    /**
     * JUnit builds a new test object for each test method, so each test gets its own WebRule and
     * server, and tasks, clients and captchas are not shared between tests.
     */
    @Rule
    public final WebRule web = new WebRule();

    /** Records one page of a list request. */
    private static class ListGot<T> extends Got<List<T>> {
        /**
         * The last PageInfo given to onPageInfoChange; unlike Got's fields it is not volatile, and
         * tests read it only after await has seen done or after a sync call has returned.
         */
        PageInfo page;
    }

    /**
     * Installs a new recorder as the list's callback, so each page's result lands in its own
     * ListGot while the same GetAppliList keeps its page and page-size settings.
     */
    private static ListGot<AppListItem> appList(GetAppliList list) {
        ListGot<AppListItem> got = new ListGot<>();
        list.setCallback(new GetAppliList.Callback() {
            public void onSuccess(List<AppListItem> items) { got.ok(items); }
            public void onFail(String errorMsg) { got.fail(errorMsg); }
            public void onPageInfoChange(PageInfo pageInfo) { got.page = pageInfo; }
        });
        return got;
    }

    /**
     * With page size 2 over three apps, the first page holds two items, reports total "3" and has
     * a next page; page 2 then starts with the third app, and page number 2 is echoed back.
     */
    @Test
    public void appListIsPagedByAppTypeAndSigned() {
        CloudlarkManager.init(RuntimeEnvironment.getApplication(), "SIM", "demo-app-key", "demo-app-secret");
        GetAppliList list = new GetAppliList(null);
        list.setPageSize(2);
        ListGot<AppListItem> first = appList(list);
        list.getAppliList();
        assertEquals("1001", first.await().get(0).getAppliId());
        assertEquals(2, first.value.size());
        assertEquals("3", first.page.getTotal());
        assertTrue(first.page.hasNextPage());

        // The sync variant's result is read without await, so these asserts rely on its callbacks
        // having run before getAppliListSync returns.
        list.setPage(2);
        ListGot<AppListItem> second = appList(list);
        list.getAppliListSync();
        assertEquals("Viewer Demo", second.value.get(0).getAppliName());
        assertEquals(2, second.page.getPageNum());

        // Re-initialising with another secret changes the signature that the same list object
        // sends, and the server refuses the request with this message.
        CloudlarkManager.init(RuntimeEnvironment.getApplication(), "SIM", "demo-app-key", "wrong-secret");
        ListGot<AppListItem> refused = appList(list);
        list.getAppliListSync();
        assertEquals("invalid appSignature", refused.fail);
    }

    /**
     * Asks for start info for appliId through an existing EnterAppliInfo and waits; the returned
     * Got holds either the Config or the failure message.
     */
    private static Got<EnterAppliInfo.Config> enter(EnterAppliInfo info, String appliId) {
        Got<EnterAppliInfo.Config> got = new Got<>();
        info.getEnterAppliInfo(appliId, new EnterAppliInfo.Callback() {
            public void onSuccess(EnterAppliInfo.Config params) { got.ok(params); }
            public void onFail(String msg) { got.fail(msg); }
        });
        got.await();
        return got;
    }

    /**
     * Starts a task for a client MAC and returns its Config; after a failure value stays null, as
     * Got.await documents.
     */
    private static EnterAppliInfo.Config startTask(String mac, String appliId) {
        return enter(new EnterAppliInfo(mac), appliId).value;
    }

    @Test
    public void startInfoNamesTheRenderServerWithTheRequestedRates() {
        Got<EnterAppliInfo.Config> got = new Got<>();
        EnterAppliInfo info = new EnterAppliInfo(new EnterAppliInfo.Callback() {
            public void onSuccess(EnterAppliInfo.Config params) { got.ok(params); }
            public void onFail(String msg) { got.fail(msg); }
        }, "aa:bb:cc:00:00:01");
        // enterApp takes the bitrate in kbps and then the fps, so 3000 and 45 come back as
        // bitrateKbps and fps, while the server address and port come from the render server that
        // WebRule configured.
        info.enterApp(new AppListItem("1002", "Racing Demo", 2, 0, "", true), 3000, 45);
        EnterAppliInfo.Config config = got.await();
        assertEquals("127.0.0.1", config.appServer);
        assertEquals(WebRule.RENDER_PORT, config.appPort);
        assertEquals(45, config.fps);
        assertEquals(3000, config.bitrateKbps);
        assertEquals(300, config.noOperationTimeout);
        assertTrue(config.useGamepad);
        // Looks the returned taskId up on the server to confirm that the task was stored under the
        // requested app id.
        assertEquals("1002", web.server.getTask(config.taskId).get("appliId").getAsString());

        // Reuses the same EnterAppliInfo through the id-taking overload with an unknown app id to
        // reach the failure path.
        assertEquals("application not found", enter(info, "9999").fail);
    }

    /**
     * Looks a task up by id and waits; on success the value is the raw task text, which the test
     * checks as a substring rather than parsing it.
     */
    private static Got<String> task(String taskId) {
        Got<String> got = new Got<>();
        new GetTask(new GetTask.Callback() {
            public void onSuccess(String task) { got.ok(task); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest(taskId);
        got.await();
        return got;
    }

    @Test
    public void taskIsFoundById() {
        String taskId = startTask("aa:bb:cc:00:00:02", "1001").taskId;
        // The text must contain the exact pair, for example "taskId":"<id>", so both the key and
        // the quoted id are checked.
        assertTrue(task(taskId).value.contains("\"taskId\":\"" + taskId + "\""));
        assertEquals("task not found", task("no-such-task").fail);
    }

    /**
     * Mode "1" must answer through the base64 overload: the decoded image must start with the PNG
     * prefix, and the Got keeps the captcha id rather than the image so callers can fetch the
     * expected code from the server. An answer through the byte overload fails the Got.
     */
    private static Got<String> captchaBase64() {
        Got<String> got = new Got<>();
        new GetCaptcha(new GetCaptcha.Callback() {
            public void onSuccess(String base64, String captchaId) {
                assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(Base64.getDecoder().decode(base64), 4));
                got.ok(captchaId);
            }
            public void onSuccess(byte[] data, String captchaId) { got.fail("bytes in base64 mode"); }
            public void onFail(String errorMs) { got.fail(errorMs); }
        }).getcaptcha("1");
        assertNotNull(got.await());
        return got;
    }

    /**
     * Logs in as user "demo" with the given password, captcha code and captcha id; the Got holds
     * the LoginBean or the failure message.
     */
    private static Got<LoginBean> login(String password, String code, String captchaId) {
        Got<LoginBean> got = new Got<>();
        new DoLogin(new DoLogin.Callback() {
            public void onSuccess(LoginBean loginBean) { got.ok(loginBean); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest("demo", password, code, captchaId);
        got.await();
        return got;
    }

    /**
     * Fetches a captcha, reads its expected code from the server and logs in with the accepted
     * password, returning the token that the credential requests need.
     */
    private String loginToken() {
        String captchaId = captchaBase64().value;
        return login("demo123", web.server.getCaptchaCode(captchaId), captchaId).value.getToken();
    }

    @Test
    public void captchaInBothModesThenLogin() {
        Got<byte[]> bytes = new Got<>();
        new GetCaptcha(new GetCaptcha.Callback() {
            public void onSuccess(String base64, String captchaId) { bytes.fail("base64 in bytes mode"); }
            public void onSuccess(byte[] data, String captchaId) { bytes.ok(data); }
            public void onFail(String errorMs) { bytes.fail(errorMs); }
        }).getcaptcha("0");
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(bytes.await(), 4));

        String captchaId = captchaBase64().value;
        String code = web.server.getCaptchaCode(captchaId);
        // Prefixing "x" makes the code wrong while the captcha id stays valid, so only the captcha
        // check can fail.
        assertEquals("wrong captcha", login("demo123", "x" + code, captchaId).fail);
        // A new captcha is fetched before each attempt instead of reusing the id from the failed
        // one.
        captchaId = captchaBase64().value;
        // A correct captcha with a wrong password isolates the account check.
        assertEquals("wrong account or password", login("nope", web.server.getCaptchaCode(captchaId), captchaId).fail);
        captchaId = captchaBase64().value;
        LoginBean user = login("demo123", web.server.getCaptchaCode(captchaId), captchaId).value;
        assertEquals("Demo User", user.getUserName());
        assertNotNull(user.getToken());
    }

    /**
     * GetClientInfo needs an existing task; the last argument, "Pixel", is stored as
     * clientInfo.deviceInfo on that task.
     */
    @Test
    public void clientInfoIsKeptOnTheTask() {
        String taskId = startTask("aa:bb:cc:00:00:03", "1001").taskId;
        Got<Boolean> got = new Got<>();
        new GetClientInfo(new GetClientInfo.Callback() {
            public void onSuccess() { got.ok(true); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest(taskId, "1001", "r1", "SIM", "Android", "15", "Pixel");
        assertTrue(got.await());
        assertEquals("Pixel", web.server.getTask(taskId).getAsJsonObject("clientInfo").get("deviceInfo").getAsString());
    }

    /**
     * When signed is true, dorequest sends the admin name and key; otherwise getAppliListSync is
     * used. In both cases the helper waits for a callback before returning.
     */
    private static ListGot<ClientListItem> search(boolean signed, String adminKey) {
        ListGot<ClientListItem> got = new ListGot<>();
        GetClientSearch search = new GetClientSearch(new GetClientSearch.Callback() {
            public void onSuccess(List<ClientListItem> items) { got.ok(items); }
            public void onFail(String message) { got.fail(message); }
            public void onPageInfoChange(PageInfo pageInfo) { got.page = pageInfo; }
        });
        if (signed) {
            search.dorequest("admin", adminKey);
        } else {
            search.getAppliListSync();
        }
        got.await();
        return got;
    }

    /**
     * Marks a MAC online and asserts that no failure came back, so later requests can expect the
     * client to be registered.
     */
    private static void online(String mac) {
        Got<String> got = new Got<>();
        new ClientOnline(new ClientOnline.Callback() {
            public void onSuccess(String result) { got.ok(result); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest(mac);
        got.await();
        assertNull(got.fail);
    }

    /**
     * Two clients go online and only the second starts app 1002. The signed search lists both,
     * with the first MAC at status "1" and total "2", and the unsigned search returns one item
     * named after the started app.
     */
    @Test
    public void clientSearchListsClientsThatWentOnline() {
        online("aa:bb:cc:00:00:04");
        online("aa:bb:cc:00:00:05");
        startTask("aa:bb:cc:00:00:05", "1002");
        ListGot<ClientListItem> all = search(true, "demo-admin-key");
        assertEquals(2, all.value.size());
        assertEquals("aa:bb:cc:00:00:04", all.value.get(0).getClientMac());
        assertEquals("1", all.value.get(0).getStatus());
        assertEquals("2", all.page.getTotal());

        List<ClientListItem> sim = search(false, null).value;
        assertEquals(1, sim.size());
        assertEquals("Racing Demo", sim.get(0).getAppliName());

        // A wrong admin key gives the server's signature error.
        assertEquals("signature error", search(true, "wrong-key").fail);
    }

    /**
     * Fetches credentials with a login token and waits; the Got holds the bean or the failure
     * message.
     */
    private static Got<CredentialBean> credential(String token) {
        Got<CredentialBean> got = new Got<>();
        new GetCredential(new GetCredential.Callback() {
            public void onSuccess(CredentialBean credential) { got.ok(credential); }
            public void onFail(String message) { got.fail(message); }
        }).doget(token);
        got.await();
        return got;
    }

    /**
     * A token from a real login returns one record with the app key that the SDK was initialised
     * with; an arbitrary token is refused.
     */
    @Test
    public void credentialsNeedTheLoginToken() {
        CredentialBean bean = credential(loginToken()).value;
        assertEquals("demo-app-key", bean.getRecords().get(0).getAppKey());
        assertEquals("1", bean.getTotal());
        assertEquals("not logged in", credential("bad-token").fail);
    }

    @Test
    public void regionListNamesTheRenderServer() {
        Got<RenderServerBean> got = new Got<>();
        new GetRenderServer(new GetRenderServer.Callback() {
            public void onSuccess(RenderServerBean bean) { got.ok(bean); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest();
        // Index 1 is the second region, "r2"; its port and preferred public IP come from the
        // render server that WebRule named.
        RenderServerBean.ResultBean region = got.await().getResult().get(1);
        assertEquals("r2", region.getRegionId());
        assertEquals(String.valueOf(WebRule.RENDER_PORT), region.getServerPort());
        assertEquals("127.0.0.1", region.getPreferPublicIp());
    }

    @Test
    public void runModeFollowsTheClientsTask() {
        // The client goes online before entering app 1001 in interactive mode; the run-mode reply
        // is then compared with that client's record on the server.
        online("aa:bb:cc:00:00:06");
        EnterAppliInfo info = new EnterAppliInfo("aa:bb:cc:00:00:06");
        info.setPlayerMode(EnterAppliInfo.PLAYER_MODE_INTERACTIVE);
        enter(info, "1001");
        Got<GetRunModeBean> got = new Got<>();
        new GetRunMode(new GetRunMode.Callback() {
            public void onSuccess(GetRunModeBean bean) { got.ok(bean); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest("aa:bb:cc:00:00:06");
        assertEquals("1", got.await().getResult().getRunMode());
        assertEquals(web.server.getClient("aa:bb:cc:00:00:06").get("clientId").getAsString(),
                got.value.getResult().getPrimaryClientId());
    }

    @Test
    public void versionInfoIsReadFromTheMessage() {
        Got<VersionInfoBean> got = new Got<>();
        new GetVersionInfo(new GetVersionInfo.Callback() {
            public void onSuccess(VersionInfoBean bean) { got.ok(bean); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest();
        assertEquals("3.2.0.0", got.await().getResult().getVersion());
    }

    /**
     * RoomCode returns a six-digit code. A host that enters with it starts a task carrying the
     * code, and a second MAC that enters with the same code as an observer gets the same taskId
     * instead of a new task.
     */
    @Test
    public void roomCodeStartsATaskThatOthersJoin() {
        Got<String> got = new Got<>();
        new RoomCode().getRoomCode(new RoomCode.Callback() {
            public void onSuccess(String ret) { got.ok(ret); }
            public void onFail(String error) { got.fail(error); }
        });
        String code = got.await();
        assertTrue(code.matches("\\d{6}"));
        EnterAppliInfo host = new EnterAppliInfo("aa:bb:cc:00:00:07");
        host.setRoomCode(code);
        EnterAppliInfo.Config started = enter(host, "1001").value;
        assertEquals(code, started.roomCode);
        EnterAppliInfo guest = new EnterAppliInfo("aa:bb:cc:00:00:08");
        guest.setRoomCode(code);
        guest.setUserType(EnterAppliInfo.USER_TYPE_OBSERVER);
        EnterAppliInfo.Config joined = enter(guest, "1001").value;
        assertEquals(started.taskId, joined.taskId);
        assertEquals(EnterAppliInfo.USER_TYPE_OBSERVER, joined.userType);
    }

    /**
     * Loads an image path as a Bitmap and waits; the Got holds the bitmap or the failure message.
     */
    private static Got<Bitmap> bitmap(String path) {
        Got<Bitmap> got = new Got<>();
        new BitmapLoader(path).getBitmap(new BitmapLoader.Callback() {
            public void onSuccess(Bitmap bitmap) { got.ok(bitmap); }
            public void onFail(String message) { got.fail(message); }
        });
        got.await();
        return got;
    }

    @Test
    public void imagesDecodeToBitmaps() {
        // Known image paths decode to bitmaps with the sizes asserted here; a missing path fails
        // with the HTTP status in the message, 404 in this case.
        assertEquals(64, bitmap(BitmapLoader.IMAGE_START_LOGO).value.getWidth());
        assertEquals(24, bitmap(BitmapLoader.IMAGE_FOOTER_LOGO).value.getHeight());
        assertEquals("http request failed 404", bitmap("/images/missing.png").fail);
    }

    @Test
    public void errorLogReachesTheServer() {
        Got<String> got = new Got<>();
        new LogError(new LogError.Callback() {
            public void onSuccess(String message) { got.ok(message); }
            public void onFail(String message) { got.fail(message); }
        }).dorequest("2", "boom", "{}", "aa:bb:cc:00:00:09");
        assertEquals("error log 1 received", got.await());
        assertEquals("boom", web.server.getErrorLogs().get(0).get("errorMsg"));
    }

    /** A 200 answer with a success code, in the form each of these requests reads. */
    private static Response success() {
        // The body carries code 1000, the success code that the other tests see in beans, with
        // message and result both set to the string "{}".
        return new Response.Builder().request(new Request.Builder().url("http://127.0.0.1/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK")
                .body(ResponseBody.create(null, "{\"code\":1000,\"message\":\"{}\",\"result\":\"{}\"}")).build();
    }

    @Test
    public void aSuccessWithoutACallbackIsTakenQuietly() throws IOException {
        // Every request here is built with a null callback, so each one must handle a success
        // response without a callback and without throwing.
        List<Base> requests = List.of(new GetClientHeartbeat(null), new GetClientInfo(null), new LogError(null),
                new ClientOnline(null), new ClientOffline(null), new DoLogin(null), new GetTask(null),
                new GetCredential(null), new GetVersionInfo(null), new GetCaptcha(null));
        for (Base request : requests) {
            // The Call argument is null and no network is used: onResponse is called directly with
            // the prepared response.
            request.onResponse(null, success());
        }
    }
}
