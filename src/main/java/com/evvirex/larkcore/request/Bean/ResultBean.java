/*
 * Plain holder for a result with a remaining-minutes count, an id, an SN type name and a version,
 * all kept as Strings with pass-through accessors. VersionInfoBean refers to this class, while
 * GetRunModeBean and RenderServerBean declare nested classes with the same simple name.
 */
package com.evvirex.larkcore.request.Bean;

public class ResultBean {
    /**
     * 虚拟SN剩余时长(单位为分钟，0表示无限制)
     */
    public String remainMinutes;
    /**
     * id
     */
    public String mId;
    /**
     * sn类型名称
     */
    public String snTypeName;
    /**
     * 应⽤版本
     */
    public String version;

    /**
     * @return id
     */
    public String getMId() {
        return mId;
    }

    /**
     * @return 虚拟SN剩余时长(单位为分钟，0表示无限制)
     */
    public String getRemainMinutes() {
        // Kept as text; it must be parsed before any arithmetic.
        return remainMinutes;
    }

    /**
     * @return sn类型名称
     */
    public String getSnTypeName() {
        return snTypeName;
    }

    /**
     * @return 应⽤版本
     */
    public String getVersion() {
        return version;
    }

    /**
     * 设置id
     */
    public void setMId(String mId) {
        this.mId = mId;
    }

    /**
     * 设置虚拟SN剩余时长
     */
    public void setRemainMinutes(String remainMinutes) {
        this.remainMinutes = remainMinutes;
    }

    /**
     * 设置sn类型名称
     */
    public void setSnTypeName(String snTypeName) {
        this.snTypeName = snTypeName;
    }

    /**
     * 设置应⽤版本
     */
    public void setVersion(String version) {
        this.version = version;
    }
}
