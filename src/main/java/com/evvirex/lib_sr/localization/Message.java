package com.evvirex.lib_sr.localization;

/**
 * The texts shown to a user, in one language.
 */
public class Message {
    private final String vrclientLoginsuccess;

    Message(String vrclientLoginsuccess) {
        this.vrclientLoginsuccess = vrclientLoginsuccess;
    }

    public String getVrclientLoginsuccess() {
        return vrclientLoginsuccess;
    }
}
