/*
 * Builds one Retrofit BaseApi lazily, under the class lock, on an OkHttp client with a 15 s
 * connect timeout and a 30 s read timeout. Its cookie jar reads and writes the WebView
 * CookieManager, so native calls and web pages share one cookie store.
 */
package com.jalrorix.commonlib.common;

import android.text.TextUtils;
import android.webkit.CookieManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit over OkHttp with Gson and RxJava2. Cookies live in the shared cookie store, so a
 * session synced there (NetworkUtil.syncCookie) goes with every request, and the web pages see
 * what the server sets.
 */
public class ApiHandler {
    /**
     * Every call passes an absolute URL; Retrofit needs a base all the same.
     */
    private static final String BASE_URL = "https://school.example/";

    private static BaseApi baseApi;

    /**
     * The context is not used; both overloads return the same instance.
     */
    public static BaseApi getBaseApi(android.content.Context context) {
        return getBaseApi();
    }

    public static synchronized BaseApi getBaseApi() {
        if (baseApi == null) {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .cookieJar(new SharedCookieJar())
                    .build();
            baseApi = new Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(BaseApi.class);
        }
        return baseApi;
    }

    private static class SharedCookieJar implements CookieJar {
        @Override
        public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
            CookieManager cookieManager = CookieManager.getInstance();
            for (Cookie cookie : cookies) {
                // The whole Set-Cookie form, with domain, path and expiry, is handed over so the
                // store keeps those attributes.
                cookieManager.setCookie(url.toString(), cookie.toString());
            }
        }

        @Override
        public List<Cookie> loadForRequest(HttpUrl url) {
            List<Cookie> cookies = new ArrayList<>();
            // The store answers only name=value pairs joined by semicolons: "sid=abc; lang=zh"
            // splits into two cookies, each parsed against the request URL, so each applies to
            // that URL's host. With no stored cookie the list is empty and no Cookie header is
            // sent; parts that don't parse are dropped.
            String header = CookieManager.getInstance().getCookie(url.toString());
            if (!TextUtils.isEmpty(header)) {
                for (String part : header.split(";")) {
                    Cookie cookie = Cookie.parse(url, part.trim());
                    if (cookie != null) {
                        cookies.add(cookie);
                    }
                }
            }
            return cookies;
        }
    }
}
