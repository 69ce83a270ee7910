// Stand-in for the WeChat sign-in service (https://api.weixin.qq.com/sns/...) and, through
// authorize(), for the WeChat app that hands out a one-time code when the user agrees. The tests'
// JVM resolves api.weixin.qq.com to this machine (stubs/hosts, -Djdk.net.hosts.file) and trusts
// its certificate (stubs/weixin.jks, imported into stubs/localhost.jks).
package stubs.wechat;

import stubs.server.AppServer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * The two calls WXEntryActivity makes: GET /sns/oauth2/access_token?appid&secret&code&grant_type
 * trades a code (once) for {access_token, expires_in, refresh_token, openid, scope}, and GET
 * /sns/userinfo?access_token&openid gives that user's {openid, nickname, sex, province, city,
 * country, headimgurl, privilege, unionid}. Refusals are WeChat's {errcode, errmsg}.
 */
public class WeChatServer {


    /** A WeChat account; sex 1 male, 2 female, 0 unknown, as WeChat sends it. */
    public static class Account {
        public String openId;
        public String nickname;
        public int sex;
        public String city;
        public String headImgUrl = "";
    }

    private final String appId;
    private final String secret;
    private final Map<String, Account> accounts = new HashMap<String, Account>();
    /** Codes not yet traded, to the openId that agreed. */
    private final Map<String, String> codes = new HashMap<String, String>();
    /** Access tokens to their openId. */
    private final Map<String, String> tokens = new HashMap<String, String>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    /** The one app registered with the service. */
    public WeChatServer(String appId, String secret) {
        this.appId = appId;
        this.secret = secret;
    }

    /** Runs the service alone: appid, secret, then the port (443 by default). */
    public static void main(String[] args) throws Exception {
        WeChatServer s = new WeChatServer(args[0], args[1]);
        s.start(args.length > 2 ? Integer.parseInt(args[2]) : 443);
        System.out.println("WeChatServer on https://api.weixin.qq.com:" + s.server.getAddress().getPort() + "/");
    }

    /** Listens on this machine's loopback address with the api.weixin.qq.com certificate. */
    public void start(int port) throws Exception {
        server = AppServer.httpsServer(System.getProperty("stubs.weixin.keystore", "stubs/weixin.jks"), port);
        server.createContext("/sns/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account addAccount(String openId, String nickname, int sex, String city) {
        Account a = new Account();
        a.openId = openId;
        a.nickname = nickname;
        a.sex = sex;
        a.city = city;
        accounts.put(openId, a);
        return a;
    }

    /** What the WeChat app does when the user agrees to sign in: a new one-time code. */
    public synchronized String authorize(String openId) {
        if (!accounts.containsKey(openId)) {
            throw new IllegalArgumentException("no WeChat account " + openId);
        }
        String code = Long.toHexString(random.nextLong());
        codes.put(code, openId);
        return code;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String path = ex.getRequestURI().getPath();
            JSONObject reply;
            synchronized (this) {
                if ("/sns/oauth2/access_token".equals(path)) {
                    reply = accessToken(q);
                } else if ("/sns/userinfo".equals(path)) {
                    reply = userInfo(q);
                } else {
                    // Every other /sns/ path gets 40066, including /sns/oauth2/refresh_token and
                    // /sns/auth, which WeChat serves.
                    reply = error(40066, "invalid url");
                }
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (JSONException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private JSONObject accessToken(Map<String, String> q) throws JSONException {
        if (!appId.equals(q.get("appid"))) {
            return error(40013, "invalid appid");
        }
        if (!secret.equals(q.get("secret"))) {
            return error(40125, "invalid appsecret");
        }
        if (!"authorization_code".equals(q.get("grant_type"))) {
            return error(40002, "invalid grant_type");
        }
        // The code is removed on its first trade, as in WeChat, but an unused code here stays
        // valid for as long as the server runs, unlike WeChat's codes, which lapse after a few
        // minutes.
        String openId = codes.remove(String.valueOf(q.get("code")));
        if (openId == null) {
            return error(40029, "invalid code");
        }
        String token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        tokens.put(token, openId);
        // expires_in says 7200 seconds, but tokens here never expire, unlike WeChat, where an
        // access token stops working after that time. The refresh_token is not stored, so it can
        // never be used here.
        return new JSONObject().put("access_token", token).put("expires_in", 7200)
                .put("refresh_token", Long.toHexString(random.nextLong())).put("openid", openId)
                .put("scope", "snsapi_userinfo");
    }

    private JSONObject userInfo(Map<String, String> q) throws JSONException {
        String openId = tokens.get(String.valueOf(q.get("access_token")));
        if (openId == null) {
            return error(40001, "invalid credential, access_token is invalid or not latest");
        }
        if (!openId.equals(q.get("openid"))) {
            return error(40003, "invalid openid");
        }
        Account a = accounts.get(openId);
        // unionid is simply the openid here, and province and country are fixed, whereas WeChat
        // gives a unionid distinct from the openid and fills these in from the user's profile. Any
        // lang parameter is ignored.
        return new JSONObject().put("openid", a.openId).put("nickname", a.nickname).put("sex", a.sex)
                .put("province", "").put("city", a.city).put("country", "CN").put("headimgurl", a.headImgUrl)
                .put("privilege", new JSONArray()).put("unionid", a.openId);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", message);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return q;
    }
}
