/*
 * Part of the school stand-in: what pads report about their lesson-video caches, under
 * /btob/vschool_class/. POST report_ready_status (a pad's video of a lesson is ready or not:
 * vs_class_ids as a JSON array text, milesson_item_id, dev_id, status "1"|"0") and POST
 * report_device (an assistant's room of pads for its classes: vs_class_ids, devices as a JSON
 * array of {dev_id, dev_model, dev_alias, dev_os, rom_total, rom_valid}). Both are kept in memory.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class CacheApi {
    private static final String BASE = "/btob/vschool_class/";

    /** Ready reports as received: {vs_class_id, milesson_item_id, dev_id, status}. */
    private final List<Map<String, String>> readyReports = new ArrayList<>();
    /** The devices last reported for each class id. */
    private final Map<String, JsonArray> devices = new LinkedHashMap<>();

    synchronized void reset() {
        readyReports.clear();
        devices.clear();
    }

    public synchronized List<Map<String, String>> readyReports() {
        return new ArrayList<>(readyReports);
    }

    /** The pads last reported for the class, or null. */
    public synchronized JsonArray devices(String classId) {
        return devices.get(classId);
    }

    /** The reply to a report, or null when the request is none. */
    synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (!request.getMethod().equals("POST") || !path.startsWith(BASE)) {
            return null;
        }
        String call = path.substring(BASE.length()).replaceFirst("^/+", "");
        if (!call.equals("report_ready_status") && !call.equals("report_device")) {
            return null;
        }
        Map<String, String> form = Json.form(request);
        JsonArray classIds;
        try {
            classIds = new JsonParser().parse(form.getOrDefault("vs_class_ids", "")).getAsJsonArray();
        } catch (RuntimeException e) {
            return HomeApi.fail("参数错误");
        }
        if (call.equals("report_ready_status")) {
            if (!form.getOrDefault("milesson_item_id", "").matches("\\d+") || form.getOrDefault("dev_id", "").isEmpty()
                    || !form.getOrDefault("status", "").matches("[01]")) {
                return HomeApi.fail("参数错误");
            }
            for (JsonElement id : classIds) {
                Map<String, String> report = new LinkedHashMap<>(form);
                report.remove("vs_class_ids");
                report.put("vs_class_id", id.getAsString());
                readyReports.add(report);
            }
        } else {
            JsonArray list;
            try {
                list = new JsonParser().parse(form.getOrDefault("devices", "")).getAsJsonArray();
            } catch (RuntimeException e) {
                return HomeApi.fail("参数错误");
            }
            for (JsonElement device : list) {
                if (!device.isJsonObject() || !device.getAsJsonObject().has("dev_id")) {
                    return HomeApi.fail("参数错误");
                }
            }
            for (JsonElement id : classIds) {
                devices.put(id.getAsString(), list);
            }
        }
        return HomeApi.succ(new JsonObject());
    }
}
