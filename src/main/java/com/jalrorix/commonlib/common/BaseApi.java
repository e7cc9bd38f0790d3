package com.jalrorix.commonlib.common;

import com.google.gson.JsonObject;
import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.LoginResult;

import com.jalrorix.commonlib.model.NetResponse;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

/**
 * The common API: JSON replies from any absolute URL. A non-2xx reply raises
 * retrofit2.HttpException.
 */
public interface BaseApi {

    @GET
    Observable<JsonObject> commonJsonGet(@Url String url);

    @FormUrlEncoded
    @POST
    Observable<JsonObject> formPost(@Url String url, @FieldMap Map<String, String> fields);

    /**
     * Hands in a work uploaded before (its upload id and its details).
     */
    @POST("btob/vschool_class/upload_work_info")
    Flowable<BaseNetResult> uploadWorkInfo(@Body MultipartBody body);

    /**
     * Uploads a file to the given address (the page says where).
     */
    @POST
    Call<NetResponse> uploadFile(@Url String url, @Body RequestBody body);

    /**
     * Posts the fields as a form, each value as its text.
     */
    default Observable<JsonObject> commonFieldPost(String url, Map<String, ?> fields) {
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            form.put(field.getKey(), String.valueOf(field.getValue()));
        }
        return formPost(url, form);
    }

    /**
     * A key for SMS-code requests, in the reply's description.
     */
    @GET("btob/vschool_class/get_cap_uk")
    Observable<BaseNetResult> get_cap_uk();

    @FormUrlEncoded
    @POST("btob/vschool_class/sendcaptcha")
    Observable<LoginResult> sendCaptchaForm(@Field("type") String type, @FieldMap Map<String, String> fields);

    /**
     * Asks for an SMS code of that type; fields without a value are left out of the form, as are
     * the referer and user agent when null.
     */
    default Observable<LoginResult> sendcaptcha(String type, Map<String, String> fields, String referer, String userAgent) {
        Map<String, String> form = new HashMap<>();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            if (field.getValue() != null) {
                form.put(field.getKey(), field.getValue());
            }
        }
        if (referer != null) {
            form.put("referer", referer);
        }
        if (userAgent != null) {
            form.put("user_agent", userAgent);
        }
        return sendCaptchaForm(type, form);
    }
}
