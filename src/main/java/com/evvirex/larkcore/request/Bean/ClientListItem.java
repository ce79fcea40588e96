/*
 * Holds one device entry as fifteen String fields and builds it from a JSONObject through
 * fromJson, which reads every field with optString so that a missing key becomes an empty string
 * rather than null. Equality and hashing cover the same fifteen fields, so equal items hash alike.
 * isEmpty treats an item as blank when its id is null or empty, which is how an item parsed from
 * an object without clientId shows up. Setters change fields in place, so changing a field after
 * the item is placed in a hash set changes its hash code.
 */
package com.evvirex.larkcore.request.Bean;

import java.util.Objects;

import org.json.JSONObject;

/**
 * 全部设备
 */

public class ClientListItem {

    /**
     * 设备ID
     */
    public String clientId;

    /**
     * 设备IP
     */
    public String clientIp;

    /**
     * 设备名称
     */
    public String clientName;
    /**
     * 设备MAC
     */
    public String clientMac;
    /**
     * 设备状态
     */
    public String status;
    /**
     * 分组ID
     */
    public String groupId;
    /**
     * 上线数量
     */
    public String onlineCnt;
    /**
     * 最后上线时间
     */
    public String lastOnlineDate;
    /**
     * 设备连接时间
     */
    public String usedSeconds;
    /**
     * 创建时间
     */
    public String createDate;
    /**
     * 最后更新时间
     */
    public String updateDate;
    /**
     * 任务ID
     */
    public String taskId;
    /**
     * 就近服务器IP
     */
    public String serverIp;
    /**
     * 就近服务器公网IP
     */
    public String preferPubOutIp;
    /**
     * APP名称
     */
    public String appliName;

    /**
     * Takes the fields in the same order fromJson passes them; since all are Strings, swapped
     * arguments still compile, so keep this order aligned with the call in fromJson.
     */
    public ClientListItem(String clientId, String clientIp, String clientName, String clientMac, String status,
			String groupId, String onlineCnt, String lastOnlineDate, String usedSeconds, String createDate,
			String updateDate, String taskId, String serverIp, String preferPubOutIp, String appliName) {
		// Explicit call to Object's constructor; it does nothing beyond the implicit call.
		super();
		this.clientId = clientId;
		this.clientIp = clientIp;
		this.clientName = clientName;
		this.clientMac = clientMac;
		this.status = status;
		this.groupId = groupId;
		this.onlineCnt = onlineCnt;
		this.lastOnlineDate = lastOnlineDate;
		this.usedSeconds = usedSeconds;
		this.createDate = createDate;
		this.updateDate = updateDate;
		this.taskId = taskId;
		this.serverIp = serverIp;
		this.preferPubOutIp = preferPubOutIp;
		this.appliName = appliName;
	}



	/**
	 * Reads each key under the same name as its field; numeric or boolean JSON values come back as
	 * text, e.g. onlineCnt 3 becomes "3". A null object throws NullPointerException on the first
	 * read.
	 */
	public static ClientListItem fromJson(JSONObject object) {

        String clientId = object.optString("clientId");
        String clientIp = object.optString("clientIp");
        String clientName = object.optString("clientName");
        String clientMac = object.optString("clientMac");
        String status = object.optString("status");
        String groupId = object.optString("groupId");
        String onlineCnt = object.optString("onlineCnt");
        String lastOnlineDate = object.optString("lastOnlineDate");
        String usedSeconds = object.optString("usedSeconds");
        String createDate = object.optString("createDate");
        String updateDate = object.optString("updateDate");
        String taskId = object.optString("taskId");
        // The explicit empty fallback gives the same result as the one-argument optString used for
        // the other keys.
        String serverIp = object.optString("serverIp", "");
        String preferPubOutIp = object.optString("preferPubOutIp");
        String appliName = object.optString("appliName");
        return new ClientListItem(clientId, clientIp, clientName, clientMac, status, groupId, onlineCnt, lastOnlineDate, usedSeconds, createDate, updateDate, taskId, serverIp, preferPubOutIp, appliName);



    }

	/**
	 * @return 获取APP名称
	 */
	public String getAppliName() {
		// Getters return the stored references; String is immutable, so callers cannot change the
		// item through them.
		return appliName;
	}

	/**
	 * @return 获取设备ID
	 */
	public String getClientId() {
        return clientId;
    }

    /**
     * @return 获取设备IP
     */
    public String getClientIp() {
        return clientIp;
    }

    /**
     * @return 获取设备mac
     */
    public String getClientMac() {
        return clientMac;
    }

    /**
     * @return 获取设备名称
     */
    public String getClientName() {
        return clientName;
    }

    /**
     * @return 获取设备创建时间
     */
    public String getCreateDate() {
        return createDate;
    }

    /**
     * @return 获取分组ID
     */
    public String getGroupId() {
        return groupId;
    }

    /**
     * @return 获取设备上线时间
     */
    public String getLastOnlineDate() {
        return lastOnlineDate;
    }

    /**
     * @return 获取设备上线数量
     */
    public String getOnlineCnt() {
        return onlineCnt;
    }

	/**
	 * @return 获取就近服务公网IP
	 */
	public String getPreferPubOutIp() {
		return preferPubOutIp;
	}

	/**
     * @return 获取就近服务器IP
     */
    public String getServerIp() {
        return serverIp;
    }

    /**
     * @return 获取设备状态
     */
    public String getStatus() {
        return status;
    }

    /**
     * @return 获取任务ID
     */
    public String getTaskId() {
        return taskId;
    }

    /**
     * @return 获取最后更新时间
     */
    public String getUpdateDate() {
        return updateDate;
    }

    /**
     * @return 获取设备连接时间
     */
    public String getUsedSeconds() {
        return usedSeconds;
    }

    /**
     * Checks null, then identity, then the exact runtime class, so an instance of a subclass never
     * equals a ClientListItem.
     */
    @Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		ClientListItem data = (ClientListItem) obj;
		// True only when all fifteen pairs match; evaluation stops at the first mismatch. Each
		// field of this object must be non-null or equals throws NullPointerException; items from
		// fromJson meet this because optString never returns null.
		return !(!clientId.equals(data.clientId) || !clientIp.equals(data.clientIp) || !clientName.equals(data.clientName) || !clientMac.equals(data.clientMac) || !status.equals(data.status) || !groupId.equals(data.groupId) || !onlineCnt.equals(data.onlineCnt) || !lastOnlineDate.equals(data.lastOnlineDate) || !usedSeconds.equals(data.usedSeconds) || !createDate.equals(data.createDate) || !updateDate.equals(data.updateDate) || !taskId.equals(data.taskId) || !serverIp.equals(data.serverIp) || !preferPubOutIp.equals(data.preferPubOutIp) || !appliName.equals(data.appliName));
	}

	/**
	 * Hashes the same fields that equals compares; Objects.hash accepts null fields.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(
				clientId, clientIp, clientName, clientMac, status, groupId, onlineCnt, lastOnlineDate, usedSeconds, createDate,
				updateDate, taskId, serverIp, preferPubOutIp, appliName);
	}

    /**
     * 设置APP名称
     */
    public void setAppliName(String appliName) {
        this.appliName = appliName;
    }

    /**
     * 设置设备ID
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * 设置设备IP
     */
    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * 设置设备Mac
     */
    public void setClientMac(String clientMac) {
        this.clientMac = clientMac;
    }

    /**
     * 设置设备名称
     */
    public void setClientName(String clientName) {
        this.clientName = clientName;
    }


    /**
     * 设置创建时间
     */
    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    /**
     * 设置分组ID
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * 设置最后上线时间
     */
    public void setLastOnlineDate(String lastOnlineDate) {
        this.lastOnlineDate = lastOnlineDate;
    }

    /**
     * 设置上线数量
     */
    public void setOnlineCnt(String onlineCnt) {
        this.onlineCnt = onlineCnt;
    }

    /**
     * 设置就近服务器公网IP
     */
    public void setPreferPubOutIp(String preferPubOutIp) {
        this.preferPubOutIp = preferPubOutIp;
    }

    /**
     * 设置就近服务器IP
     */
    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    /**
     * 设置设备状态
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * 设置任务ID
     */
    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    /**
     * 设置更新时间
     */
    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * 设置连接时间
     */
    public void setUsedSeconds(String usedSeconds) {
        this.usedSeconds = usedSeconds;
    }


	/**
	 * Only clientId is checked, so an item whose other fields are all filled still counts as empty
	 * when its id is "", e.g. one parsed from JSON lacking clientId.
	 */
	public boolean isEmpty() {
		return clientId == null || clientId.isEmpty();
	}

}
