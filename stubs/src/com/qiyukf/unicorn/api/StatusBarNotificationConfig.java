// Stand-in for the Qiyu (Unicorn) customer-service SDK: only the members this app calls; it does no
// real customer service.
package com.qiyukf.unicorn.api;

/**
 * Status-bar notification settings; the app only uses the defaults.
 */
public class StatusBarNotificationConfig {
}
