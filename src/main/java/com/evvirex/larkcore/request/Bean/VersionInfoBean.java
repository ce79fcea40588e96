/*
 * Response envelope of code, message and a result of the package-level ResultBean type; the
 * accessors only read and write the public fields.
 */
package com.evvirex.larkcore.request.Bean;

public class VersionInfoBean {
    public int code;
    public String message;
    public ResultBean result;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public ResultBean getResult() {
        return result;
    }

    public void setResult(ResultBean result) {
        this.result = result;
    }
}
