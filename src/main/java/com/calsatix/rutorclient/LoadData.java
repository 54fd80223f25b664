/*
 * Fetches one page of the site as a UTF-8 string and keeps track of the session cookie. Init sets
 * the context, cookie and path. getData then builds the request and returns "" on any failure. The
 * request is either wrapped in the proxy link stored as a JSON string array under "serverLink",
 * or, when the "useProxy" flag is true, aimed at the host directly. Afterwards getCookie yields
 * the cookie the reply set, so callers pass it into the next Init.
 */
package com.calsatix.rutorclient;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads one page of the site: through the web proxy chosen in settings (serverLink) or, with
 * "useProxy" on, straight from the site. query is a site path such as "/top".
 */
public class LoadData {
    private Context context;
    private String cookie = "";
    private String query;

    public void Init(Context context, String cookie, String query) {
        this.context = context;
        // Null becomes "", so the isEmpty test before the Cookie header cannot throw.
        this.cookie = cookie == null ? "" : cookie;
        this.query = query;
    }

    public String getData() {
        SharedPreferences sharedPref = context.getSharedPreferences("rutcli", Context.MODE_PRIVATE);
        String hostName = context.getString(R.string.hostName);
        Request.Builder builder = new Request.Builder()
                .header("Accept", "*/*")
                .header("Connection", "close")
                .header("Cache-Control", "no-cache");
        if (!sharedPref.getBoolean("useProxy", false)) {
            String serverLink = sharedPref.getString("serverLink", "");
            // Nothing is requested in that case, and the cookie stays as it was passed in.
            if (serverLink.isEmpty()) return ""; // no server chosen yet
            // prefixHttps, hostWebLink, action, actionPrefix, actionLink, openLink, endLink, proxyType
            String[] server = new Gson().fromJson(serverLink, String[].class);
            builder.url(server[0] + server[1] + server[5] + "http://" + hostName + query + server[6])
                    .header("Host", server[1])
                    .header("Accept-Encoding", "gzip, deflate, br");
        } else {
            builder.url("http://" + hostName + query)
                    .header("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; Trident/7.0; rv:11.0) like Gecko");
        }
        if (!cookie.isEmpty()) builder.header("Cookie", cookie);

        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        try (Response response = client.newCall(builder.build()).execute()) {
            if (response.code() != 200) return "";
            String setCookie = response.header("Set-Cookie");
            // Keeps only the name=value part before the first ";", so "s=session1; path=/" becomes
            // "s=session1". With no Set-Cookie header the old cookie stays.
            if (setCookie != null) cookie = setCookie.split(";")[0];
            InputStream in = response.body().byteStream();
            // Only a reply marked gzip is unpacked here; any other reply is read as it arrives.
            if ("gzip".equals(response.header("Content-Encoding"))) in = new GZIPInputStream(in);
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) != -1) {
                result.write(buffer, 0, length);
            }
            return result.toString(StandardCharsets.UTF_8.name());
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getCookie() {
        return cookie;
    }
}
