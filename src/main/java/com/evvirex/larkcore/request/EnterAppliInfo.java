/*
 * Requests the start parameters for one cloud application from the server and turns the reply into
 * a Config that the caller receives through Callback. Callers first set the request fields: client
 * MAC, player mode, user type, region, nickname, room code, task id, frame rate and code rate.
 * They then call an enterApp overload or getEnterAppliInfo, which checks SDK authorization, builds
 * the query URL and hands it to sendRequest. The reply is handled in onResponse or onFailure,
 * which read the callback field as it stands when they run. The resulting Config mixes values from
 * the reply with this object's own frameRate, codeRate and nickname, plus the host, port and
 * protocol flag from getServerUrl.
 */
package com.evvirex.larkcore.request;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evvirex.larkcore.CloudlarkManager;
import com.evvirex.larkcore.Util;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds request settings in public fields that callers may set directly or through the setters;
 * only the frame rate and code rate setters check their input.
 */
public final class EnterAppliInfo extends Base {
    public static final String logTag = EnterAppliInfo.class.getSimpleName();

    /**
     * @brief FPS 成员变量，设置应用的帧率
     */
    public int frameRate = 30;

    /**
     * @brief 码率配置，调控画面的质量
     */
    public int codeRate = DEFAULT_CODERATE;

    /**
     * @brief 默认码率，单位为kbps
     */
    public static int DEFAULT_CODERATE = 4000;

    /**
     * @brief 默认帧率，单位为fps
     */
    public static int DEFAULT_FRAMERATE = 60;

    /**
     * @brief 客户端标识
     */
    public String clientMac = "";

        /**
     * @brief 以普通串流的模式启动云应用(服务端只串流，用户无法操作)
     */
    public final static int PLAYER_MODE_NORMAL = 0;

    /**
     * @brief 以可交互的模式启动云应用(用户可以实时操作)
     */
    public final static int PLAYER_MODE_INTERACTIVE = 1;

    /**
     * @brief 以可交互的多人协作模式启动云应用
     */
    public final static int PLAYER_MODE_INTERACTIVE_MUTIPLAYER = 2;

    /**
     * @brief 玩家模式，默认以普通串流模式启动/加入云应用
     */
    public int playerMode = PLAYER_MODE_NORMAL;

    /**
     * @brief 客户端以可操作用户的身份启动/加入云应用
     */
    public final static int USER_TYPE_PLAYER = 1;

    /**
     * @brief 客户端以不可操作用户的身份启动/加入云应用
     */
    public final static int USER_TYPE_OBSERVER = 0;

    /**
     * @brief 用户类型
     */
    public int userType = USER_TYPE_PLAYER;

    /**
     * @brief 定义房间码
     */
    public String roomCode = "";

    /**
     * @brief 任务ID
     */
    public String taskId = "";

    /**
     * @brief 用户昵称
     */
    public String nickname = "";

    /**
     * Allowed values for Config.touchOperateMode; the request never sends either one, and
     * onResponse falls back to the mouse value when the reply omits touchOperateMode.
     */
    public final static String TOUCH_OPERATE_MODE_TOUCHSCREEN = "touchScreen";
    public final static String TOUCH_OPERATE_MODE_MOUSE = "mouse";
    /**
     * Sent as the regionId query parameter only when it is non-null and non-empty; onResponse
     * reads the reply's regionId into a local variable, so the reply never overwrites this field.
     */
    public String regionId = "";

    /**
     * Snapshot of everything needed to start the stream, built once per successful reply in
     * onResponse and delivered through Callback.onSuccess; being Parcelable it can be passed
     * between Android components, and clone gives a field-by-field copy.
     */
    public static class Config implements Parcelable {
        /**
         * @brief 客户端启动应用的存储名称
         */
        public static String name = "rtcparams";
        /**
         * @brief 服务端任务id
         */
        public String taskId = "";

        /**
         * @brief 服务端ip
         */
        public String appServer = "";

        /**
         * @brief 服务端端口
         */
        public int appPort = 0;

        /**
         * @brief 优先使用的公网ip
         */
        public String preferPubOutIp = "";

        /**
         * @brief 初始码率
         */
        public int bitrateKbps = 5000;

        /**
         * @brief 最大帧率
         */
        public int fps = 30;

        /**
         * @brief 实例无操作超时时间
         */
        public int noOperationTimeout = 0;

        /**
         * @brief WebSocket代理
         */
        public int wsProxy =  0;

        /**
         * @brief 是否采用https访问服务器
         */
        public boolean useSecurityProtocol = false;

        /**
         * @brief webserver ip
         */
        public String webServerIp = "";

        /**
         * @brief webserver port
         */
        public int webServerPort = 0;

        public int wm = 0;

        /**
         * @brief 玩家模式
         */
        public int playerMode = PLAYER_MODE_NORMAL;

        /**
         * @brief 用户类型
         */
        public int userType = USER_TYPE_PLAYER;

        /**
         * @brief 用户名
         */
        public String nickname = "";

        /**
         * @brief 房间码
         */
        public String roomCode = "";

        /**
         * @brief 底色
         */
        public String bgColor = "";

        /**
         * @brief 是否使用手柄
         */
        public boolean useGamepad = false;

        /**
         * @brief 应用ID
         */
        public String appilId = "";

        /**
         * @brief 触控操作模式
         */
        public String touchOperateMode = TOUCH_OPERATE_MODE_MOUSE;

        /**
         * @brief 区域ID
         */
        public String regionId = "";

        /**
         * @brief 初始窗口大小
         */
        public int  initWinSize = 0;


        /**
         * Rebuilds a Config by reading values in exactly the order writeToParcel writes them; a
         * field added to Config must be written and read at the same position in both, or every
         * later value lands in the wrong field. Booleans travel as ints, and any nonzero int reads
         * back as true.
         */
        public static final Parcelable.Creator<Config> CREATOR = new Parcelable.Creator<Config>() {
            public Config createFromParcel(Parcel in) {
                Config config = new Config();
                config.taskId = in.readString();
                config.appServer = in.readString();
                config.appPort = in.readInt();
                config.fps = in.readInt();
                config.bitrateKbps = in.readInt();
                config.preferPubOutIp = in.readString();
                config.noOperationTimeout = in.readInt();
                config.wsProxy = in.readInt();
                config.useSecurityProtocol = in.readInt() != 0;
                config.webServerIp = in.readString();
                config.webServerPort = in.readInt();
                config.wm = in.readInt();
                config.playerMode = in.readInt();
                config.userType = in.readInt();
                config.nickname = in.readString();
                config.roomCode = in.readString();
                config.bgColor = in.readString();
                config.useGamepad = in.readInt() != 0;
                config.appilId = in.readString();
                config.regionId = in.readString();
                config.initWinSize = in.readInt();
                config.touchOperateMode = in.readString();
                return config;
            }

            public Config[] newArray(int size) {
                return new Config[size];
            }
        };

        /**
         * No file descriptors are written into the parcel, so no content flags are reported.
         */
        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes all 22 instance fields; this order is the format that CREATOR.createFromParcel
         * reads back, and the two booleans are written as 1 or 0.
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            out.writeString(this.taskId);
            out.writeString(this.appServer);
            out.writeInt(this.appPort);
            out.writeInt(this.fps);
            out.writeInt(this.bitrateKbps);
            out.writeString(this.preferPubOutIp);
            out.writeInt(this.noOperationTimeout);
            out.writeInt(this.wsProxy);
            out.writeInt(this.useSecurityProtocol ? 1 : 0);
            out.writeString(this.webServerIp);
            out.writeInt(this.webServerPort);
            out.writeInt(this.wm);
            out.writeInt(this.playerMode);
            out.writeInt(this.userType);
            out.writeString(this.nickname);
            out.writeString(this.roomCode);
            out.writeString(this.bgColor);
            out.writeInt(this.useGamepad ? 1 : 0);
            out.writeString(this.appilId);
            out.writeString(this.regionId);
            out.writeInt(this.initWinSize);
            out.writeString(this.touchOperateMode);
        }

        /**
         * Copies all 22 instance fields into a new Config without calling super.clone, so a new
         * field has to be added here by hand; String fields share the same immutable instances, so
         * changing the copy leaves the source untouched.
         */
        public Config clone() {
            final Config config = new Config();
            config.taskId = this.taskId;
            config.appServer = this.appServer;
            config.appPort = this.appPort;
            config.preferPubOutIp = this.preferPubOutIp;
            config.bitrateKbps = this.bitrateKbps;
            config.fps = this.fps;
            config.noOperationTimeout = this.noOperationTimeout;
            config.wsProxy = this.wsProxy;
            config.useSecurityProtocol = this.useSecurityProtocol;
            config.webServerIp = this.webServerIp;
            config.webServerPort = this.webServerPort;
            config.wm = this.wm;
            config.playerMode = this.playerMode;
            config.userType = this.userType;
            config.nickname = this.nickname;
            config.roomCode = this.roomCode;
            config.bgColor = this.bgColor;
            config.useGamepad = this.useGamepad;
            config.appilId = this.appilId;
            config.touchOperateMode = this.touchOperateMode;
            config.regionId = this.regionId;
            config.initWinSize = this.initWinSize;
            return config;
        }

        /**
         * Lists every instance field, so logging a Config also writes out the nickname and room
         * code.
         */
        @Override
        public String toString() {
            return "Config{" +
                    "taskId='" + taskId + '\'' +
                    ", appServer='" + appServer + '\'' +
                    ", appPort=" + appPort +
                    ", preferPubOutIp='" + preferPubOutIp + '\'' +
                    ", bitrateKbps=" + bitrateKbps +
                    ", fps=" + fps +
                    ", noOperationTimeout=" + noOperationTimeout +
                    ", wsProxy=" + wsProxy +
                    ", useSecurityProtocol=" + useSecurityProtocol +
                    ", webServerIp='" + webServerIp + '\'' +
                    ", webServerPort=" + webServerPort +
                    ", wm=" + wm +
                    ", playerMode=" + playerMode +
                    ", userType=" + userType +
                    ", nickname='" + nickname + '\'' +
                    ", roomCode='" + roomCode + '\'' +
                    ", bgColor='" + bgColor + '\'' +
                    ", useGamepad=" + useGamepad +
                    ", appilId='" + appilId + '\'' +
                    ", touchOperateMode='" + touchOperateMode + '\'' +
                    ", regionId='" + regionId + '\'' +
                    ", initWinSize=" + initWinSize +
                    '}';
        }
    }

    /**
     * Receives the outcome of the current request; getEnterAppliInfo replaces it only when given a
     * non-null callback, and the handlers read it when the reply arrives, so a null field makes
     * results vanish without notice.
     */
    public Callback callback;

    /**
     * onFail receives a server message, an exception message, the authorization error text or a
     * text carrying the HTTP status code; onSuccess receives a freshly built Config.
     */
    public interface Callback {
        void onSuccess(Config params);

        void onFail(String msg);
    }

    /**
     * Leaves clientMac empty and callback null; the empty MAC is still sent, as an empty clientMac
     * query parameter.
     */
    public EnterAppliInfo() {
    }

    public EnterAppliInfo(Callback cb, String mac) {
        callback = cb;
        this.clientMac = mac;
    }

    public EnterAppliInfo(String mac) {
        this.clientMac = mac;
    }

    public EnterAppliInfo(Callback cb) {
        callback = cb;
    }

    /**
     * 设置用户昵称
     * @param nickname 昵称
     */
    public void setNickName(String nickname) {
        this.nickname = nickname;
    }

    /**
     * 设置房间码
     * @param roomCode 房间码
     */
    public void setRoomCode(String roomCode) {
        this.roomCode = roomCode;
    }

    /**
     * 设置用户类型 {@link #USER_TYPE_OBSERVER} 和 {@link #USER_TYPE_PLAYER}
     * @param userType 用户类型
     */
    public void setUserType(int userType) {
        this.userType = userType;
    }

    /**
     * 设置玩家模式 {@link #PLAYER_MODE_NORMAL} 、{@link #PLAYER_MODE_INTERACTIVE} and {@link #PLAYER_MODE_INTERACTIVE_MUTIPLAYER}
     * @param playerMode 玩家模式
     */
    public void setPlayerMode(int playerMode) {
        this.playerMode = playerMode;
    }

    /**
     * 设置任务ID
     * @param taskId 任务id
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 设置regionId
     */
    public void setRegionId(String regionId) {
        this.regionId = regionId;
    }

    /**
     * 设置帧率
     * @param frameRate 帧率
     */
    public void setFrameRate(int frameRate) {
        // Non-positive values are rejected with a warning and the previous value stays, e.g.
        // setFrameRate(0) on a fresh object leaves frameRate at 30; the stored value is never sent
        // in the request and only becomes Config.fps.
        if (frameRate > 0) {
            this.frameRate = frameRate;
        } else {
            Log.w(logTag, "frame rate must positve");
        }
    }

    /**
     * 设置码率
     * @param coderate 码率
     */
    public void setCodeRate(int coderate) {
        // Same rule as setFrameRate: setCodeRate(-1) keeps the current value (DEFAULT_CODERATE,
        // 4000, on a fresh object unless that static was changed before construction); the stored
        // value becomes Config.bitrateKbps.
        if (coderate > 0) {
            this.codeRate = coderate;
        } else {
            Log.w(logTag, "coderate must positive");
        }
    }

    /**
     * Handles a transport-level failure where no HTTP reply exists at all; the request URL is
     * logged and the exception's localized message goes to onFail.
     */
    @Override
    public void onFailure(Call call, IOException e) {
        Log.d(logTag, "on call:" + call.request().url() + " ;failure:" + e.getLocalizedMessage());
        if (callback != null) {
            callback.onFail(e.getLocalizedMessage());
        }
    }

    /**
     * 请求接口
     * @param appli 应用数据
     * @param coderate 码率
     * @param framerate 帧率
     */
    public void enterApp(AppListItem appli, int coderate, int framerate) {
        // The rates are stored before the request goes out because onResponse copies frameRate and
        // codeRate into the Config; a rejected value keeps the earlier rate instead of failing the
        // call.
        setCodeRate(coderate);
        setFrameRate(framerate);
        enterApp(appli);
    }

    /**
     * 请求接口
     * @param appli 应用数据
     */
    public void enterApp(AppListItem appli) {
        // Passes a null callback, so whatever callback was set earlier through a constructor or a
        // previous call stays in place.
        getEnterAppliInfo(appli.getAppliId(), null);
    }

    /**
     * 请求接口
     * @param appli  应用数据
     * @param cb 请求结果回调
     */
    public void enterApp(AppListItem appli, Callback cb) {
        getEnterAppliInfo(appli.getAppliId(), cb);
    }

    /**
     * 获取服务端接口返回数据
     * 通过builder addQueryParameter编译结果请求URL
     * @param appliId 应用ID
     * @param cb 回调
     */
    public void getEnterAppliInfo(String appliId, Callback cb) {
        // Only a non-null cb overwrites the field; passing null keeps the earlier callback rather
        // than clearing it.
        if (null != cb) {
            callback = cb;
        }
        // Authorization is checked before any URL is built; on failure onFail gets the fixed error
        // text and no request is sent.
        if (!CloudlarkManager.isSdkAuthSuccess()) {
            String errorCode = "LarkSDK授权失败";
            Log.e(logTag, errorCode);
            if (callback != null) {
                callback.onFail(errorCode);
            }
            return;
        }

        // 获取服务端URL
        HttpUrl.Builder build = getServerUrl().getBuilder();
        // When no builder is available the method returns without sending anything and without
        // calling the callback.
        if (build == null) {
            return;
        }
        // appliId, clientMac, playerMode and userType are always sent, with mode and type as
        // decimal text, e.g. PLAYER_MODE_INTERACTIVE becomes playerMode=1.
        build.addPathSegments("/appli/getSdkStartInfo")
                .addQueryParameter("appliId", appliId)
                .addQueryParameter("clientMac", clientMac)
                .addQueryParameter("playerMode", String.valueOf(playerMode))
                .addQueryParameter("userType", String.valueOf(userType));

        // This parameter and the three optional ones after it are added only when non-null and
        // non-empty, so null and an empty string both leave the parameter out of the URL.
        if (regionId != null && !regionId.isEmpty()) {
            build.addQueryParameter("regionId", regionId);
        }

        if (nickname != null && !nickname.isEmpty()) {
            build.addQueryParameter("nickname", nickname);
        }

        if (roomCode != null && !roomCode.isEmpty()) {
            build.addQueryParameter("roomCode", roomCode);
        }

        if (taskId != null && !taskId.isEmpty()) {
            build.addQueryParameter("taskId", taskId);
        }

        // The SDK id is read from CloudlarkManager.getID each time a request is built.
        build.addQueryParameter("sdkId", CloudlarkManager.getID());
        build.addQueryParameter("sdkVersion", "Android-3.2.0.0");
        build.addQueryParameter("sdkType", "1");
        
        // Util.useAppKey gets the builder before build() is called, so whatever it adds appears in
        // both the logged URL and the one passed to sendRequest.
        Util.useAppKey(build);
        Log.d(logTag, "enter appli url" + build.build());
        sendRequest(build.build(), "/appli/getSdkStartInfo", null, false);
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // A non-2xx status goes to the else branch, which reports the status code and closes the
        // response; a 2xx reply whose body is null returns without calling the callback.
        if (response.isSuccessful()) {
            final ResponseBody responseBody = response.body();
            if (responseBody == null) {
                return;
            }

            // The whole body is read once into a String, which the outer catch also logs if
            // parsing fails.
            final String body_resp = responseBody.string();
            try {
                // Result.fromJsonString unwraps the server envelope; a non-OK code passes the
                // server's message to onFail, and no Config is built.
                Result result = Result.fromJsonString(body_resp);
                if (result.getCode() != Result.RESPONSE_OK) {
                    if (callback != null) {
                        callback.onFail(result.getMessage());
                    }
                    return;
                }

                // getResult holds the payload object as JSON text; this inner try keeps payload
                // errors apart from envelope errors, and both end in onFail.
                final String body = result.getResult();
                try {
                    final JSONObject data = new JSONObject(body);

                    // renderServerIp, appliId and taskId are read with getString, so a missing key
                    // throws JSONException into the inner catch; the opt reads fall back instead,
                    // e.g. a missing renderServerPort gives appPort 0.
                    String appServer = data.getString("renderServerIp");  // 应用服务器ip
                    int appPort = data.optInt("renderServerPort");
                    String appliId = data.getString("appliId");
                    String regionId = data.optString("regionId");
                    String taskId = data.getString("taskId");
                    int initWinSize = data.optInt("initWinSize");
                    final String preferPublicIp = data.optString("preferPublicIp");
                    // noOperationTimeout and wsProxy are read as text and then parsed, so a reply
                    // value of "300" becomes the int 300.
                    int noOperationTimeout = Integer.parseInt(data.optString("noOperationTimeout"));
                    int wsProxy = Integer.parseInt(data.optString("wsProxy"));
                    // These locals, like regionId and taskId above, shadow the fields of the same
                    // name, so the reply's values go only into the Config and leave this object's
                    // request fields unchanged.
                    int playerMode = data.optInt("playerMode", PLAYER_MODE_NORMAL);
                    int userType = data.optInt("userType", USER_TYPE_PLAYER);
                    String roomCode = data.optString("roomCode", "");
                    // When bgColor is absent it defaults to "000", and the Config below prefixes
                    // "#" to give "#000". An empty value stays empty and gets no "#".
                    String bgColor = data.optString("bgColor", "000");

                    // 获取Gamepad模式
                    int useGamepadFlag = data.optInt("useGamepad", 0);
                    // Only the exact value 1 turns the gamepad on; 0, 2 or a missing key all give
                    // false.
                    boolean useGamepad = (useGamepadFlag == 1);

                    // 获取触控操作模式
                    String touchOperateMode = data.optString("touchOperateMode", TOUCH_OPERATE_MODE_MOUSE);

                    Config params = new Config();
                    params.appServer = appServer;
                    params.appPort = appPort;
                    params.taskId = taskId;
                    params.preferPubOutIp = preferPublicIp;
                    // Frame rate and bitrate come from this object's frameRate and codeRate, not
                    // from the reply, and nickname comes from the request field as well.
                    params.fps = frameRate;
                    params.bitrateKbps = codeRate;
                    params.noOperationTimeout = noOperationTimeout;
                    params.wsProxy = wsProxy;
                    params.playerMode = playerMode;
                    params.userType = userType;
                    params.nickname = nickname;
                    // Only the literal text "null" is mapped to an empty room code; any other
                    // value, including an empty one, is kept as it is.
                    params.roomCode = roomCode.equals("null") ? "" : roomCode; // 假如是null返回值为空
                    params.bgColor = bgColor.isEmpty()? "" : "#" + bgColor;
                    // Web server host, port and protocol flag come from getServerUrl when the
                    // reply is handled, not from the reply.
                    params.webServerIp = getServerUrl().getUrl().host();
                    params.webServerPort = getServerUrl().getUrl().port();
                    params.useSecurityProtocol = getServerUrl().useSecurityProtocol();
                    params.useGamepad = useGamepad;
                    params.appilId = appliId;
                    params.regionId = regionId;
                    params.touchOperateMode = touchOperateMode;
                    params.initWinSize = initWinSize;
                    if (callback != null) {
                        callback.onSuccess(params);
                    }
                } catch (JSONException e) {
                    // A payload error prints its stack trace and forwards the exception message to
                    // onFail.
                    e.printStackTrace();
                    if (callback != null) {
                        callback.onFail(e.getMessage());
                    }
                }

            } catch (JSONException e) {
                // An envelope parse failure logs the raw body before the localized exception
                // message is reported.
                Log.w(logTag, "parse response body failed." + body_resp);
                if (callback != null) {
                    callback.onFail(e.getLocalizedMessage());
                }
                e.printStackTrace();
            }
        } else {
            if (callback != null) {
                callback.onFail("/appli/getSdkStartInfo http request failed " + response.code());
            }
            response.close();
        }
    }


    /**
     * Returns the regionId set for requests; the regionId carried in a reply is available only
     * through Config.regionId.
     */
    public String getRegionId() {
        return regionId;
    }
}
