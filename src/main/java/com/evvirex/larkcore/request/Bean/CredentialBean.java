/*
 * Models one page of a paged credential listing. The paging counters current, pages, size and
 * total are kept as Strings, the rows are RecordsBean objects, and orders holds an untyped list.
 * Each row carries an app key pair, an admin key pair, an instance limit, flags and audit fields.
 * Both classes are plain holders with public fields and pass-through accessors, with no validation
 * or parsing. Numeric paging values must be parsed by the caller, and a list passed to a setter is
 * the same object the getter later returns.
 */
package com.evvirex.larkcore.request.Bean;

import java.util.List;

/**
 * 密钥记录类（微应用&云桌面）
 */

public class CredentialBean {

    /**
     * 当前页号
     */
    public String current;
    /**
     * The element type is not fixed; List<?> accepts any list, but callers can read elements only
     * as Object.
     */
    public List<?> orders;
    /**
     * 总页数
     */
    public String pages;
    /**
     * 密钥记录列表
     */
    public List<RecordsBean> records;
    /**
     * 状态值
     */
    public boolean searchCount;
    /**
     * 页号
     */
    public String size;
    /**
     * 总数
     */
    public String total;

    /**
     * @return 当前页号
     */
    public String getCurrent() {
        // Paging values come back as the raw Strings stored, e.g. "1", not as parsed numbers.
        return current;
    }

    public List<?> getOrders() {
        return orders;
    }

    /**
     * @return 总页数
     */
    public String getPages() {
        return pages;
    }

    /**
     * @return 密钥记录列表
     */
    public List<RecordsBean> getRecords() {
        // Returns the stored list itself, so changes made through it affect this bean; null when
        // never set.
        return records;
    }

    /**
     * @return 页号
     */
    public String getSize() {
        return size;
    }

    /**
     * @return 状态值
     */
    public boolean isSearchCount() {
        // A primitive boolean, so it reads false when never set, the same as an explicit false.
        return searchCount;
    }

    /**
     * @return 总数
     */
    public String getTotal() {
        return total;
    }

    /**
     * 设置当前页号
     */
    public void setCurrent(String current) {
        this.current = current;
    }

    /**
     * Accepts a list of any element type and stores the reference as given.
     */
    public void setOrders(List<?> orders) {
        this.orders = orders;
    }

    /**
     * 设置页号
     */
    public void setPages(String pages) {
        this.pages = pages;
    }

    /**
     * 设置密钥记录列表
     */
    public void setRecords(List<RecordsBean> records) {
        // Keeps the caller's list reference rather than a copy.
        this.records = records;
    }

    /**
     * 设置状态值
     */
    public void setSearchCount(boolean searchCount) {
        this.searchCount = searchCount;
    }

    /**
     * 设置页号
     */
    public void setSize(String size) {
        this.size = size;
    }

    /**
     * 设置总数
     */
    public void setTotal(String total) {
        this.total = total;
    }


    /**
     * One credential row. The int fields default to 0 when unset, which cannot be told apart from
     * an explicit 0; the String fields stay null.
     */
    public static class RecordsBean {
        /**
         * id
         */
        public String id;
        /**
         * 名称
         */
        public String name;
        /**
         * 实例最大数
         */
        public int instanceMax;
        /**
         *  key值
         */
        public String appKey;
        /**
         * 密钥
         */
        public String appSecret;
        /**
         * The admin pair is separate from appKey and appSecret and has its own accessors below.
         */
        public String adminKey; // 管理员key
        public String adminSecret; // 管理员密钥
        /**
         * 状态
         */
        public int onetimeFlag;
        /**
         * 删除标识
         */
        public int deleteFlag;
        /**
         * 创建日期
         */
        public String createDate;
        /**
         * 创建用户
         */
        public String createUser;
        /**
         * 更新时间
         */
        public String updateDate;
        /**
         * 更新用户
         */
        public String updateUser;
        public String getAdminKey() {
            return adminKey;
        }

        public String getAdminSecret() {
            return adminSecret;
        }

        /**
         * @return key值
         */
        public String getAppKey() {
            return appKey;
        }

        /**
         * @return 密钥
         */
        public String getAppSecret() {
            return appSecret;
        }

        /**
         * @return 创建日期
         */
        public String getCreateDate() {
            return createDate;
        }

        /**
         * @return 创建用户
         */
        public String getCreateUser() {
            return createUser;
        }

        /**
         * @return 删除标识
         */
        public int getDeleteFlag() {
            // Returns the stored int unchanged; this class gives the flag values no meaning of its
            // own.
            return deleteFlag;
        }

        /**
         * @return id
         */
        public String getId() {
            return id;
        }

        /**
         * @return 实例最大数
         */
        public int getInstanceMax() {
            // Returns 0 when the limit was never set.
            return instanceMax;
        }

        /**
         * @return 名称
         */
        public String getName() {
            return name;
        }

        /**
         * @return 状态
         */
        public int getOnetimeFlag() {
            // The int is returned unchanged, and is 0 when never set.
            return onetimeFlag;
        }

        /**
         * @return 更新时间
         */
        public String getUpdateDate() {
            return updateDate;
        }

        /**
         * @return 更新用户
         */
        public String getUpdateUser() {
            return updateUser;
        }

        public void setAdminKey(String adminKey) {
            this.adminKey = adminKey;
        }

        public void setAdminSecret(String adminSecret) {
            this.adminSecret = adminSecret;
        }

        /**
         * 设置key值
         */
        public void setAppKey(String appKey) {
            this.appKey = appKey;
        }

        /**
         * 设置密钥
         */
        public void setAppSecret(String appSecret) {
            this.appSecret = appSecret;
        }

        /**
         * 设置创建日期
         */
        public void setCreateDate(String createDate) {
            this.createDate = createDate;
        }

        /**
         * 设置创建用户
         */
        public void setCreateUser(String createUser) {
            this.createUser = createUser;
        }

        /**
         * 设置删除标识
         */
        public void setDeleteFlag(int deleteFlag) {
            this.deleteFlag = deleteFlag;
        }

        /**
         * 设置id
         */
        public void setId(String id) {
            this.id = id;
        }

        /**
         * 设置实例最大数
         */
        public void setInstanceMax(int instanceMax) {
            this.instanceMax = instanceMax;
        }

        /**
         * 设置名称
         */
        public void setName(String name) {
            this.name = name;
        }

        /**
         * 设置状态
         */
        public void setOnetimeFlag(int onetimeFlag) {
            this.onetimeFlag = onetimeFlag;
        }

        /**
         * 设置更新时间
         */
        public void setUpdateDate(String updateDate) {
            this.updateDate = updateDate;
        }

        /**
         * 设置更新用户
         */
        public void setUpdateUser(String updateUser) {
            this.updateUser = updateUser;
        }
    }
}
