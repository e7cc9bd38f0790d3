package com.jalrorix.commonlib.common;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import io.reactivex.Observable;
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
