package com.jalrorix.commonlib.common;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import com.jalrorix.commonlib.model.BaseNetResult;
import com.jalrorix.commonlib.model.NetResponse;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.http.Body;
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
}
