/*
 * Checks WeChat sign-in against the app server and a local WeChat service, both started per test.
 * The WeChat service is built from the app's WeChat id and secret and has one account, oWx0001.
 * reply builds the intent the WeChat app would deliver to WXEntryActivity with an auth code.
 * Creating WXEntryActivity with that intent makes the app trade the code and finish sign-in
 * through the LoginActivity already started. A code issued by authorize ends on the device binding
 * screen with the WeChat profile stored on the server; an unknown code ends in a refusal toast and
 * no user.
 */
package com.valrovan.damingecg.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.valrovan.damingecg.R;
import com.valrovan.damingecg.TestServers;
import com.valrovan.damingecg.activity.BindECGDeviceActivity;
import com.valrovan.damingecg.activity.LoginActivity;
import com.valrovan.damingecg.base.BaseApplication;
import com.valrovan.damingecg.dialog.SaveDialog;
import com.valrovan.damingecg.global.Constant;
import com.valrovan.damingecg.wxapi.WXEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;
import stubs.server.User;
import stubs.wechat.WeChatServer;

/**
 * J6: WeChat's answer to the sign-in request reaches WXEntryActivity, which trades the code with
 * the WeChat service (api.weixin.qq.com, here its stand-in) and has LoginActivity sign in.
 */
@RunWith(RobolectricTestRunner.class)
public class WeChatSignInTest {

    private AppServer server;
    private WeChatServer weChat;

    @Before
    public void setUp() throws Exception {
        server = TestServers.startAppServer();
        // Uses the same id and secret Constant hands the app, so the app's code exchange matches
        // what this service expects.
        weChat = new WeChatServer(Constant.getInstance().getWXAPPID(), Constant.getInstance().getWXSECRET());
        weChat.start(443);
        // The profile that a successful sign-in must copy to the server: openid, name, a numeric
        // field, and city.
        weChat.addAccount("oWx0001", "Xiaoming", 1, "Shenzhen");
    }

    @After
    public void tearDown() {
        weChat.stop();
        server.stop();
    }

    /** What the WeChat app sends back to the app's WXEntryActivity after the user answers. */
    private static Intent reply(String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        // ERR_OK with state "login" makes this a granted answer to a sign-in request, not a
        // refusal or cancel.
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = code;
        resp.state = "login";
        Bundle bundle = new Bundle();
        // The response is written into the bundle the SDK carries between apps.
        resp.toBundle(bundle);
        Application app = RuntimeEnvironment.getApplication();
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = bundle;
        // Under Robolectric, send records the start on the application instead of launching
        // anything. The intent is read back from there and given a wx_token_key extra before
        // WXEntryActivity is built with it.
        MMessageActV2.send(app, args);
        return shadowOf(app).getNextStartedActivity().putExtra("wx_token_key", "com.tencent.mm.openapi.token");
    }

    @Test
    public void authorizedCodeSignsInWithTheWeChatIdentity() throws Exception {
        LoginActivity login = LoginTest.startLogin();
        // authorize issues a code for oWx0001. create alone is enough for WXEntryActivity to
        // handle the reply.
        Robolectric.buildActivity(WXEntryActivity.class, reply(weChat.authorize("oWx0001"))).create();
        // Runs posted main-thread work so the loading dialog has been shown before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof SaveDialog && loading.isShowing());
        assertTrue(TestServers.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null));
        // The dialog is gone by the time sign-in has started the next screen.
        assertFalse(loading.isShowing());
        assertEquals(BindECGDeviceActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        User u = server.getUser("oWx0001");
        assertEquals("Xiaoming", u.name);
        assertEquals("Shenzhen", u.city);
        // The app's stored user name is the openid, not the WeChat nickname.
        assertEquals("oWx0001", BaseApplication.userData.myName);
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        LoginActivity login = LoginTest.startLogin();
        // This code was never issued by authorize, so the service rejects the trade.
        Robolectric.buildActivity(WXEntryActivity.class, reply("not-issued")).create();
        assertTrue(TestServers.waitFor(() -> ShadowToast.getLatestToast() != null));
        assertEquals(login.getString(R.string.user_refuse_accredit), ShadowToast.getTextOfLatestToast());
        // No screen is started and no user is created for the refused code.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(server.getUser("oWx0001"));
    }
}
