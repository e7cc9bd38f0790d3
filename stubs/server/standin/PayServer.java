/*
 * Stand-in for the pay server of the payment plug-in (pay.school.example). POST /payServer takes
 * the plug-in's Init.Req, MPOrder.Req and MPQuery.Req, Base64 of the UTF-8 XML as the plug-in
 * sends them, and answers in kind; GET /payPage is the page payment for a tn. Merchants, orders
 * and the config file's hash come from stubs/data/pay.json, the config file from
 * stubs/data/pay-config.txt; a merchant's hash was made for its pad, PAD-0001 (MD5 of the file's
 * text and the pad's physical number). Plug-in serial numbers, tns and payments are kept in
 * memory. It is billing: every order stays unpaid; only a test sets one paid (setPaid).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class PayServer implements StandInServers.Route {
    private static final String SEED = "stubs/data/pay.json";
    private static final String CONFIG = "stubs/data/pay-config.txt";

    private final Map<String, JsonObject> merchants = new HashMap<>();
    /** Orders by "merId/merOrderNo". */
    private final Map<String, JsonObject> orders = new HashMap<>();
    /** The merchant of each plug-in serial number given out. */
    private final Map<String, String> plugins = new HashMap<>();
    private String configVersion;
    private String configFile;
    private long tnCount;

    PayServer() throws IOException {
        reset();
    }

    synchronized void reset() throws IOException {
        merchants.clear();
        orders.clear();
        plugins.clear();
        String seed = new String(Files.readAllBytes(Paths.get(SEED)), StandardCharsets.UTF_8);
        JsonObject data = new JsonParser().parse(seed).getAsJsonObject();
        configVersion = data.get("configVersion").getAsString();
        for (JsonElement item : data.getAsJsonArray("merchants")) {
            merchants.put(item.getAsJsonObject().get("merchantId").getAsString(), item.getAsJsonObject());
        }
        for (JsonElement item : data.getAsJsonArray("orders")) {
            JsonObject order = item.getAsJsonObject();
            orders.put(field(order, "merId") + "/" + field(order, "merOrderNo"), order);
        }
        configFile = new String(Files.readAllBytes(Paths.get(CONFIG)), StandardCharsets.UTF_8);
    }

    /** Sets an order paid, as the bank's notice would; only tests call it. */
    public synchronized void setPaid(String merId, String merOrderNo) {
        orders.get(merId + "/" + merOrderNo).addProperty("status", "paid");
    }

    @Override
    public synchronized MockResponse handle(RecordedRequest request) throws Exception {
        String path = request.getRequestUrl().encodedPath();
        if (path.equals("/payPage") && request.getMethod().equals("GET")) {
            return page(request.getRequestUrl().queryParameter("tn"));
        }
        if (!path.equals("/payServer") || !request.getMethod().equals("POST")) {
            return Json.error(404, "not found: " + path);
        }
        byte[] xml = Base64.getMimeDecoder().decode(request.getBody().readUtf8());
        Element req = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml)).getDocumentElement();
        String application = req.getAttribute("application");
        if (application.equals("Init.Req")) {
            return init(req);
        }
        String merchantId = plugins.get(req.getAttribute("pluginSerialNo"));
        if (merchantId == null) {
            return reply(application, null, "respCode", "9001", "respDesc", "插件未初始化");
        }
        if (application.equals("MPOrder.Req")) {
            return order(merchantId, text(req, "orderInfo"));
        }
        if (application.equals("MPQuery.Req")) {
            return query(merchantId, text(req, "merId"), text(req, "merDate"), text(req, "merOrderNo"));
        }
        return reply(application, null, "respCode", "9002", "respDesc", "不支持的请求");
    }

    /** The plug-in's check: a registered merchant gets a serial number, the config file and its hash. */
    private MockResponse init(Element req) {
        String merchantId = text(req, "merchantId");
        JsonObject merchant = merchants.get(merchantId);
        if (merchant == null) {
            return reply("Init.Rsp", null, "respCode", "1001", "respDesc", "商户" + merchantId + "未注册");
        }
        String serialNo = UUID.randomUUID().toString().replace("-", "");
        plugins.put(serialNo, merchantId);
        return reply("Init.Rsp", serialNo, "respCode", "0000", "respDesc", "成功", "merchantId", merchantId,
                "configVersion", configVersion, "configFile", configFile,
                "configFileHash", field(merchant, "configFileHash"));
    }

    /** The order the Base64 JSON orderInfo names, of the plug-in's merchant and at its amount, gets a tn. */
    private MockResponse order(String merchantId, String orderInfo) {
        JsonObject info;
        try {
            String json = new String(Base64.getMimeDecoder().decode(orderInfo), StandardCharsets.UTF_8);
            info = new JsonParser().parse(json).getAsJsonObject();
        } catch (RuntimeException e) {
            return reply("MPOrder.Rsp", null, "respCode", "2001", "respDesc", "订单信息格式错误");
        }
        JsonObject order = orders.get(merchantId + "/" + field(info, "merOrderNo"));
        if (order == null || !merchantId.equals(field(info, "merId"))) {
            return reply("MPOrder.Rsp", null, "respCode", "2002", "respDesc", "订单不存在");
        }
        if (!field(order, "amount").equals(field(info, "amount"))) {
            return reply("MPOrder.Rsp", null, "respCode", "2003", "respDesc", "订单金额不符");
        }
        if (field(order, "status").equals("paid")) {
            return reply("MPOrder.Rsp", null, "respCode", "2004", "respDesc", "订单已支付");
        }
        String tn = String.format("%s%08d", field(order, "merDate"), ++tnCount);
        order.addProperty("tn", tn);
        JsonObject merchant = merchants.get(merchantId);
        return reply("MPOrder.Rsp", null, "respCode", "0000", "respDesc", "成功", "tn", tn,
                "tranType", field(merchant, "tranType"), "payMode", field(merchant, "payMode"));
    }

    /** A paid order answers 0000 and its info (Base64 JSON); any other, unpaid. */
    private MockResponse query(String merchantId, String merId, String merDate, String merOrderNo) {
        JsonObject order = orders.get(merId + "/" + merOrderNo);
        if (order == null || !merchantId.equals(merId) || !field(order, "merDate").equals(merDate)) {
            return reply("MPQuery.Rsp", null, "respCode", "3001", "respDesc", "订单不存在");
        }
        if (!field(order, "status").equals("paid")) {
            return reply("MPQuery.Rsp", null, "respCode", "3002", "respDesc", "订单未支付");
        }
        String info = Base64.getEncoder().encodeToString(order.toString().getBytes(StandardCharsets.UTF_8));
        return reply("MPQuery.Rsp", null, "respCode", "0000", "respDesc", "支付成功", "orderInfo", info);
    }

    /** The payment page of a tn: the order and its state, and the way back to the plug-in. */
    private MockResponse page(String tn) {
        String shown = "<p>订单不存在</p>";
        for (JsonObject order : orders.values()) {
            if (tn != null && tn.equals(field(order, "tn"))) {
                shown = "<p>" + escape(field(order, "subject")) + "</p><p>" + field(order, "amount") + " 分</p><p>"
                        + (field(order, "status").equals("paid") ? "已支付" : "未支付") + "</p>";
            }
        }
        return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                .setBody("<html><body>" + shown + "<a href=\"/payResult?tn=" + escape(String.valueOf(tn))
                        + "\">返回</a></body></html>");
    }

    /** A reply as the plug-in reads it: Base64 of the UTF-8 XML; fields are names and values in turn. */
    private static MockResponse reply(String application, String serialNo, String... fields) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><CpPay application=\"")
                .append(escape(application.replace(".Req", ".Rsp"))).append('"');
        if (serialNo != null) {
            xml.append(" pluginSerialNo=\"").append(serialNo).append('"');
        }
        xml.append('>');
        for (int i = 0; i < fields.length; i += 2) {
            xml.append('<').append(fields[i]).append('>').append(escape(fields[i + 1]))
                    .append("</").append(fields[i]).append('>');
        }
        xml.append("</CpPay>");
        return new MockResponse().setHeader("Content-Type", "text/plain; charset=utf-8")
                .setBody(Base64.getEncoder().encodeToString(xml.toString().getBytes(StandardCharsets.UTF_8)));
    }

    private static String text(Element element, String name) {
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private static String field(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
