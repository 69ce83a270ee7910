/*
 * Callback with separate notifications for the user and guardian roles.
 */
package com.valrovan.damingecg.interfaces;

/**
 * @description 角色信息的回调函数
 */
public interface RoleCallBack {
    public void userCallBacks();
    public void gaurdianCallBacks();

}
