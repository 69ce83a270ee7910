// Stand-in for the Qiyu (Unicorn) customer-service SDK: only the members this app calls; it does no
// real customer service.
package com.qiyukf.unicorn.api;

/**
 * Options handed to Unicorn.init.
 */
public class YSFOptions {

    public StatusBarNotificationConfig statusBarNotificationConfig;
}
