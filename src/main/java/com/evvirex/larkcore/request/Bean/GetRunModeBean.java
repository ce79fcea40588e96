/*
 * Wraps a run-mode response: an int code, a message and a nested ResultBean holding the run mode
 * and a primary client id. Inside this class, ResultBean names the nested class, not the
 * package-level ResultBean of the same name. toString prints the envelope and nests
 * ResultBean.toString, so both print on one line.
 */
package com.evvirex.larkcore.request.Bean;

/**
 * 获取客户端租间运行模式相关Bean
 */
public class GetRunModeBean {
    /**
     * 返回码
     */
    public int code;
    /**
     * 状态描述
     */
    public String message;
    /**
     * 结果内容-租间信息
     */
    public ResultBean result;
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
     * @return 结果内容-租间信息
     */
    public ResultBean getResult() {
        // Null until setResult is called, so callers check it before reading runMode.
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
     *设置结果内容-租间信息
     */
    public void setResult(ResultBean result) {
        this.result = result;
    }

    @Override
    public String toString() {
        // A null message or result prints as the text null instead of throwing, because string
        // concatenation converts null.
        return "GetRunModeBean{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", result=" + result +
                '}';
    }
    /**
     * A static nested class, so it can be created without a GetRunModeBean instance.
     */
    public static class ResultBean{
        /**
         * 运行模式，取值: multi(多主机组),single(单主机组)
         */
        public String runMode;
        /**
         * 主机id
         */
        public String primaryClientId;

        /**
         * 获取主机id
         * @return 主机ID
         */
        public String getPrimaryClientId() {
            return primaryClientId;
        }

        /**
         *
         * @return 运行模式
         */
        public String getRunMode() {
            // Returned as stored; nothing here limits it to the two documented values.
            return runMode;
        }

        /**
         * 设置主机ID
         */
        public void setPrimaryClientId(String primaryClientId) {
            this.primaryClientId = primaryClientId;
        }

        /**
         * 设置运行模式
         */
        public void setRunMode(String runMode) {
            this.runMode = runMode;
        }

        @Override
        public String toString() {
            return "ResultBean{" +
                    "runMode='" + runMode + '\'' +
                    ", primaryClientId='" + primaryClientId + '\'' +
                    '}';
        }
    }
}
