/*
 * Sends form-encoded requests to the server over HTTPS and returns the reply as text. send builds
 * the address from the configured request URL, the method name and ".action", wraps its argument
 * as the single "sendinfo" field, and hands it to post. post and get both encode the map with
 * formatParams and share httpRequest, which opens the connection, picks timeouts from the network
 * type, writes the body and reads the reply. Every failure inside httpRequest comes back as the
 * string "Timeout" rather than an exception, so callers must test for that value.
 */
package com.valrovan.damingecg.global;

import android.util.Log;

import com.valrovan.damingecg.base.BaseApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class WebSocketHttpRequester {
    /**
     * 指定用Get方式进行提交
     */
    private static final String GET = "GET";
    /**
     * 指定用POST方式进行提交
     */
    private static final String POST = "POST";

    private final String accept = "Accept: image/gif, image/jpeg, image/pjpeg, image/pjpeg, application/x-shockwave-flash, application/xaml+xml, application/vnd.ms-xpsdocument, application/x-ms-xbap, application/x-ms-application, application/vnd.ms-excel, application/vnd.ms-powerpoint, application/msword, */*\r\n";
    private final String language = "Accept-Language: zh-CN\r\n";
    private final String BOUNDARY = "---------------------------7da2137580612";// 数据分隔线
    /**
     * Closing multipart delimiter: the boundary with two more leading dashes and a trailing "--",
     * as multipart bodies require.
     */
    private final String endline = "-----------------------------7da2137580612--\r\n";
    private final String contenttype = "Content-Type: multipart/form-data; boundary="
            + BOUNDARY + "\r\n";
    private final String alive = "Connection: Keep-Alive\r\n";
    private final String rn = "\r\n";

    public static URL url = null;
    public static String host = null;
    public static OutputStream outStream = null;
    public static Socket socket = null;
    public static SocketAddress address = null;
    public static int port = 0;
    public static String result;
    private boolean isFirst = true;

    public WebSocketHttpRequester() {

    }
    /**
     * For method "login" the address is the request URL followed by "login.action"; the result is
     * the server text or "Timeout", never a thrown network error.
     */
    public String send(String method, String arg, int type) throws Exception {
        String urlString = Constant.getInstance().getRequestUrl() + method
                + ".action";

        Map<String, String> params = new HashMap<String, String>();
        params.put("sendinfo", arg);

        Log.e("URL...", urlString + "Params " + params.toString());

        return post(urlString, params, true, type);
    }

    private static String httpRequest(String requestUrl, String requestMethod,
                                      String outputStr, boolean isFirst, int httpType) {
        SSLSocketFactory ssf = null;
        HttpsURLConnection conn = null;
        InputStream inputStream = null;
        InputStreamReader streamReader = null;
        BufferedReader bufferedReader = null;
        StringBuffer buffer = new StringBuffer();
        String line = null;
        try {
            // Passing null key and trust managers makes the context use the platform defaults, so
            // certificates are checked against the system trust store.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, new java.security.SecureRandom());
            // 从上述SSLContext对象中得到SSLSocketFactory对象
            ssf = sslContext.getSocketFactory();
            URL url = new URL(requestUrl);
            conn = (HttpsURLConnection) url.openConnection();
            // Connect/read timeouts by network type: Wi-Fi gives 6s/8s, 2G 22s/20s, 4G 8s/8s,
            // and 3G or any other value 14s/12s.
            if (httpType == BaseApplication.NW_TYPE_WIFI) {
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(8000);
            } else if (httpType == BaseApplication.NW_TYPE_2G) {
                conn.setConnectTimeout(22000);
                conn.setReadTimeout(20000);
            } else if (httpType == BaseApplication.NW_TYPE_3G) {
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(12000);
            } else if (httpType == BaseApplication.NW_TYPE_4G) {
                conn.setConnectTimeout(8000);
                conn.setReadTimeout(8000);
            } else {
                conn.setConnectTimeout(14000);
                conn.setReadTimeout(12000);
            }

            // Output must be enabled before getOutputStream is called below, or writing the body
            // fails.
            conn.setSSLSocketFactory(ssf);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            // 设置请求方式（GET/POST）

            conn.setRequestMethod(requestMethod);

            // Only GET connects here; for POST the connection opens implicitly when
            // getOutputStream is called.
            if (GET.equalsIgnoreCase(requestMethod)) {
                conn.connect();
            }
            // 当有数据需要提交时


            if (null != outputStr) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                        conn.getOutputStream(), "UTF-8");
                outputStreamWriter.write(outputStr);
                outputStreamWriter.flush();
                outputStreamWriter.close();
            }

            // For an HTTP error status this throws, which the catch blocks below turn into
            // "Timeout".
            inputStream = conn.getInputStream();

            // 将返回的输入流转换成字符串
            streamReader = new InputStreamReader(inputStream, "utf-8");
            bufferedReader = new BufferedReader(streamReader);

            String responseText;
            // readLine strips line endings, so lines are joined with no separators. If a line
            // contains "json:", its first five characters are dropped and it is returned at once,
            // discarding earlier lines; for example "json:{\"ok\":1}" gives "{\"ok\":1}".
            while ((line = bufferedReader.readLine()) != null) {
                if (line.indexOf("json:") != -1) {
                    responseText = line.substring(5, line.length());

                    return responseText;
                }

                buffer.append(line);

            }

            responseText = buffer.toString();

            return responseText;
        } catch (ConnectException ce) {
            return "Timeout";
        } catch (Exception e) {
            return "Timeout";
        } finally {
            // Closing the BufferedReader also closes the reader and stream it wraps; the later
            // closes are then harmless repeats.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (streamReader != null) {
                    streamReader.close();
                }

                if (inputStream != null) {
                    inputStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Builds "key=value&key=value" with only values URL-encoded in UTF-8; {sendinfo: "a b"} gives
     * "sendinfo=a+b". Order follows HashMap iteration, not insertion.
     */
    private static String formatParams(Map<String, String> params) {
        if (params == null) {
            return null;
        }
        try {
            StringBuffer url = new StringBuffer();
            for (Map.Entry<String, String> i : params.entrySet()) {
                url.append(i.getKey()).append("=")
                        .append(URLEncoder.encode(i.getValue(), "UTF-8"))
                        .append("&");
            }
            // Removes the trailing "&". For an empty map the length is 0, substring(0, -1) throws,
            // and the catch returns null.
            return url.substring(0, url.length() - 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 提交POST请求，请求的字符编码为UTF-8
     *
     * @param url
     *
     * @param params
     * @return 服务器返回的内容，连接失败或出错时返回"Timeout"
     * @throws Exception
     */
    public static String post(String url, Map<String, String> params,
                              boolean isFirst, int httpType) throws Exception {
        return httpRequest(url, POST, formatParams(params), isFirst, httpType);
    }

    /**
     * Get请求
     *
     * @throws Exception
     */
    public static String get(String url, Map<String, String> params,
                             boolean isFirst, int httpType) throws Exception {
        return httpRequest(url, GET, formatParams(params), isFirst, httpType);
    }
}
