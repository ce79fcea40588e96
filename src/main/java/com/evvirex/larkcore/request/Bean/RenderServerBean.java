/*
 * Describes a response listing render servers: an int code, a message and a list of nested
 * ResultBean entries. Each entry has a region id and name, a server IP and port, the server's
 * public IP and the public IP a client should prefer. Inside this class, ResultBean is the nested
 * type, which shadows the package-level ResultBean. Everything is stored as given: ports are
 * Strings, so callers parse them before connecting, and the list is null until set.
 */
package com.evvirex.larkcore.request.Bean;

import java.util.List;

/**
 * 通讯服务信息相关Bean
 */
public class RenderServerBean {
    /**
     * 返回码
     */
    public int code;
    /**
     * 状态描述
     */
    public String message;
    /**
     * 结果内容-通讯服务信息
     */
    public List<ResultBean> result;
    /**
     *
     * @return 返回码
     */
    public int getCode() {
        return code;
    }

    /**
     *
     * @return 状态描述
     */
    public String getMessage() {
        return message;
    }

    /**
     *
     * @return 结果内容-通讯服务信息
     */
    public List<ResultBean> getResult() {
        // Returns the list reference itself; it may be null or empty, and entries keep the order
        // in which they were stored.
        return result;
    }
    /**
     * 设置返回码
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * 设置状态描述
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * 设置结果内容-通讯服务信息
     */
    public void setResult(List<ResultBean> result) {
        // Stores the caller's list reference rather than a copy.
        this.result = result;
    }
    /**
     * A static nested class, so entries can be built without an enclosing RenderServerBean.
     */
    public static class ResultBean{
        /**
         * 服务器地区Id
         */
        public String regionId;
        /**
         * 服务器地区名称
         */
        public String regionName;
        /**
         * regionServerIp对应的服务器公网ip
         */
        public String publicIp;
        /**
         * 服务器IP
         */
        public String serverIp;
        /**
         * 服务器Port
         */
        public String serverPort;
        /**
         * 客户端优先使用的公网IP
         */
        public String preferPublicIp;

        /**
         *
         * @return 客户端优先使用的公网IP
         */
        public String getPreferPublicIp() {
            // Stored separately from publicIp; this class does not choose between the two
            // addresses, the caller does.
            return preferPublicIp;
        }

        /**
         *
         * @return regionServerIp对应的服务器公网IP
         */
        public String getPublicIp() {
            return publicIp;
        }

        /**
         *
         * @return 服务器地区Id
         */
        public String getRegionId() {
            return regionId;
        }

        /**
         *
         * @return 服务器地区名称
         */
        public String getRegionName() {
            return regionName;
        }

        /**
         *
         * @return 服务器IP
         */
        public String getServerIp() {
            return serverIp;
        }

        /**
         *
         * @return 服务器Port
         */
        public String getServerPort() {
            // Returned as text, e.g. "8080"; Integer.parseInt throws NumberFormatException on an
            // empty or non-numeric value.
            return serverPort;
        }
        /**
         * 设置客户端优先使用的公网IP
         */
        public void setPreferPublicIp(String preferPublicIp) {
            this.preferPublicIp = preferPublicIp;
        }

        /**
         * 设置regionServerIp对应的服务器公网IP
         */
        public void setPublicIp(String publicIp) {
            this.publicIp = publicIp;
        }

        /**
         * 设置服务器地区Id
         */
        public void setRegionId(String regionId) {
            this.regionId = regionId;
        }

        /**
         * 设置服务器地区名称
         */
        public void setRegionName(String regionName) {
            this.regionName = regionName;
        }

        /**
         * 设置服务器IP
         */
        public void setServerIp(String serverIp) {
            this.serverIp = serverIp;
        }

        /**
         * 设置服务器Port
         */
        public void setServerPort(String serverPort) {
            this.serverPort = serverPort;
        }
    }
}
