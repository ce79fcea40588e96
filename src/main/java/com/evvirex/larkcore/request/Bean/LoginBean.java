/*
 * Holds the logged-in user's profile and token as public fields with matching getters and setters
 * and no logic. roleId and status are primitive ints, so an unset value reads 0, which cannot be
 * told apart from a real 0; the String fields read null instead. There is no equals, hashCode or
 * toString override, so two beans compare by identity.
 */
package com.evvirex.larkcore.request.Bean;

public class LoginBean {
    /**
     * 用户email地址
     */
    public String email;
    /**
     * 用户登录id
     */
    public String loginId;
    /**
     * 用户手机号
     */
    public String mobile;
    /**
     *  用户角色
     */
    public int roleId;
    /**
     * 用户状态
     */
    public int status;
    /**
     * token身份验证
     */
    public String token;
    /**
     * 用户id
     */
    public String userId;
    /**
     * 用户姓名或昵称
     */
    public String userName;

    /**
     * @return 用户email地址
     */
    public String getEmail() {
        return email;
    }

    /**
     * @return 用户登录ID
     */
    public String getLoginId() {
        return loginId;
    }

    /**
     * @return 用户手机号
     */
    public String getMobile() {
        return mobile;
    }

    /**
     * @return 用户角色
     */
    public int getRoleId() {
        // Returns the numeric role as stored; how numbers map to roles is not defined here.
        return roleId;
    }

    /**
     * @return 用户状态
     */
    public int getStatus() {
        return status;
    }

    /**
     * @return token身份验证
     */
    public String getToken() {
        // Returned exactly as stored; this class neither checks nor refreshes the token.
        return token;
    }

    /**
     * @return 用户ID
     */
    public String getUserId() {
        return userId;
    }

    /**
     * @return 用户姓名或昵称
     */
    public String getUserName() {
        return userName;
    }

    /**
     * 设置用户email地址
     */
    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * 设置用户登录ID
     */
    public void setLoginId(String loginId) {
        this.loginId = loginId;
    }

    /**
     * 设置用户手机号
     */
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * 设置用户角色
     */
    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    /**
     * 设置用户状态
     */
    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * 设置token身份验证
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * 设置用户id
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }



    /**
     * 设置用户姓名或昵称
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }
}
