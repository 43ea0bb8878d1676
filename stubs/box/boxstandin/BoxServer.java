/*
 * Stand-in for the store's Box, the POS server the kiosk talks to. The Box commands printers and
 * card terminals and fronts the store's eWallet; this stand-in answers the kiosk's calls
 * (shared/box-api.md) from one data file (stubs/box/store.json) and what the kiosk sends it:
 * pairing, the sync tables, orders and their receipts, payments, VIP cards and coupons. It listens
 * on 127.0.0.1 only, and writes each order it receives into target/box-orders/ (the system
 * property "box.out" names another folder).
 *
 *   java boxstandin.BoxServer <port> [data file]
 */
package boxstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

public class BoxServer {
    private final JSONObject store;
    private final HttpServer server;
    private final File orderFolder = new File(System.getProperty("box.out", "target/box-orders"));

    /** Orders by transaction number, as last sent. */
    public final Map<String, JSONObject> orders = new HashMap<>();
    /** print_data_id to [transaction number, kind]. */
    private final Map<String, String[]> printData = new HashMap<>();
    /** print_data_ids the Box printed itself. */
    public final List<String> printedAtBox = new ArrayList<>();
    /** Redeemed coupon numbers to the RefNo they were redeemed for. */
    public final Map<String, String> redeemed = new HashMap<>();
    private final Map<String, Integer> qrPolls = new HashMap<>();
    private int printCounter = 0;

    public BoxServer(int port, File dataFile) throws IOException, JSONException {
        store = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        BoxServer box = new BoxServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/box/store.json"));
        System.out.println("Box stand-in listening on 127.0.0.1:" + box.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            reply = answer(path, body.isEmpty() ? new JSONObject() : new JSONObject(body)).toString();
        } catch (Exception e) {
            reply = "{\"status\":1,\"message\":\"" + e.getClass().getSimpleName() + "\"}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized JSONObject answer(String path, JSONObject request) throws Exception {
        JSONObject reply = new JSONObject().put("status", 0);
        switch (path) {
            case "api/pair":
                return reply.put("token", "T-" + UUID.nameUUIDFromBytes(request.optString("device_id").getBytes(StandardCharsets.UTF_8)));
            case "api/setting":
                return reply.put("data", store.getJSONObject("setting")).put("store_id", store.getString("store_id"))
                        .put("terminal_id", store.getString("terminal_id"));
            case "api/category":
                return stamped(reply, categories());
            case "api/category/image":
                return reply.put("data", image(find(store.getJSONArray("categories"), "IDn", request.getInt("category_id"))));
            case "api/product":
                return stamped(reply, products());
            case "api/product/image":
                return reply.put("data", image(find(store.getJSONArray("products"), "IDn", request.getInt("product_id"))));
            case "api/modifier":
                return stamped(reply, modifiers());
            case "api/tax":
                return stamped(reply, taxes());
            case "api/menu":
                return stamped(reply, menus());
            case "api/paysetting":
                return stamped(reply, store.getJSONArray("payments"));
            case "api/table":
                return stamped(reply, new JSONObject().put("1", new JSONObject().put("LocationID", store.getString("store_id"))
                        .put("tables", store.getJSONArray("tables"))));
            case "api/totalcode":
                return stamped(reply, totalCodes());
            case "api/setting/store_image":
                return reply.put("logo", colourImage(store.getString("logo"), 400, 400))
                        .put("PadImage", colourImage(store.getString("pad_image"), 108, 192));
            case "api/payment_devices":
                return reply.put("data1", store.getJSONArray("pay_machines"));
            case "api/printers":
                return reply.put("printers", store.getJSONArray("printers"));
            case "api/get_soldout":
                return reply.put("data", store.getJSONArray("soldout")).put("robots", new JSONArray());
            case "api/get_modifier_soldout":
                return reply.put("data", store.getJSONArray("modifier_soldout"));
            case "api/order_lock":
            case "api/ewallet/upload_order":
            case "api/ewallet/coupon_update":
                return reply;
            case "api/transaction/send":
                keepOrder(request);
                return reply;
            case "api/transaction/receipt":
                keepOrder(request);
                return reply.put("print_data_id", newPrintData(request.getString("transaction_no"), "receipt"));
            case "api/transaction/kitchen":
                keepOrder(request);
                return reply.put("print_data_id", newPrintData(request.getString("transaction_no"), "kitchen"));
            case "api/print/image":
                return printImage(reply, request.getString("print_data_id"));
            case "api/print_data":
                printedAtBox.add(request.getString("print_data_id"));
                return reply;
            case "api/payment/globalpayment":
            case "api/payment/clover":
                return reply.put("tips", "0.00").put("payment_info", String.format("Approved $%.2f on %s",
                        request.getDouble("amount"), request.optString("device_name")));
            case "api/payment/snappay/qrcode":
                String id = "QR-" + request.optString("transaction_no") + "-" + request.getInt("method");
                qrPolls.put(id, 0);
                return reply.put("id", id).put("qrcode", String.format("qr://pay/%s?amount=%.2f", id, request.getDouble("amount")));
            case "api/payment/snappay/state":
                return qrState(reply, request.getString("id"));
            case "api/ewallet/get_vip":
                return vip(reply, request.getString("VipNo"));
            case "api/ewallet/vip_payment":
                return vipPayment(reply, request);
            case "api/ewallet/get_coupon_by_number":
                return coupon(reply, request.getString("couponNumber"));
            case "api/ewallet/tuanzhang":
                return tuan(reply, request.getString("id"), request.getString("merchant_id"));
            case "api/ewallet/redeem_coupons":
                return redeem(reply, request.getString("couponNumber"), request.optString("RefNo"));
            case "api/ewallet/redeem_coupon_cancel":
                redeemed.remove(request.getString("couponNumber"));
                return reply;
            default:
                return new JSONObject().put("status", 1).put("message", "Unknown API " + path);
        }
    }

    private JSONObject stamped(JSONObject reply, Object data) throws JSONException {
        return reply.put("stamp", store.getString("stamp")).put("data", data);
    }

    private static JSONObject find(JSONArray list, String key, Object value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (String.valueOf(list.getJSONObject(i).get(key)).equals(String.valueOf(value))) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONArray categories() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray list = store.getJSONArray("categories");
        for (int i = 0; i < list.length(); i++) {
            JSONObject c = list.getJSONObject(i);
            out.put(new JSONObject().put("IDn", c.getInt("IDn")).put("DepartmentIDn", c.getInt("DepartmentIDn"))
                    .put("Name1", c.getString("Name1")).put("Name2", c.getString("Name2"))
                    .put("imagefile", c.has("image") ? "category" + c.getInt("IDn") + ".png" : ""));
        }
        return out;
    }

    private JSONArray products() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray list = store.getJSONArray("products");
        for (int i = 0; i < list.length(); i++) {
            JSONObject p = list.getJSONObject(i);
            JSONObject row = new JSONObject().put("IDn", p.getInt("IDn")).put("TaxTypeIDn", 1).put("PrinterIDn", 1)
                    .put("DepartmentIDn", 1).put("CategoryIDn", p.getInt("CategoryIDn")).put("MinQty", 1)
                    .put("PLU", String.valueOf(p.getInt("IDn"))).put("Name1", p.getString("Name1")).put("Name2", p.getString("Name2"))
                    .put("ShortName", p.getString("Name1")).put("Description1", p.optString("Description1"))
                    .put("Description2", p.optString("Description2")).put("Modifiers", p.getString("Modifiers"))
                    .put("NonRevenue", 0).put("IsOpenPrice", 0)
                    .put("imagefile", p.has("image") ? "product" + p.getInt("IDn") + ".png" : "");
            for (char group = 'A'; group <= 'J'; group++) {
                row.put(group + "Price", p.getDouble("APrice"));
            }
            out.put(row);
        }
        return out;
    }

    private JSONArray modifiers() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray list = store.getJSONArray("modifiers");
        for (int i = 0; i < list.length(); i++) {
            JSONObject group = new JSONObject(list.getJSONObject(i).toString()).put("ForEMenu", "1");
            JSONArray items = group.getJSONArray("items");
            for (int j = 0; j < items.length(); j++) {
                JSONObject item = items.getJSONObject(j);
                item.put("ModifierGroupIDn", group.getInt("IDn")).put("ProductIDn", item.optInt("ProductIDn"));
            }
            out.put(group);
        }
        return out;
    }

    private JSONObject taxes() throws JSONException {
        JSONObject group = new JSONObject().put("IDn", 1).put("Name", "Sales tax").put("TaxTypeIDn", 1)
                .put("TaxList", "1,2").put("taxs", store.getJSONArray("taxes"));
        JSONObject type = new JSONObject().put("IDn", 1).put("Name", "Food").put("tax_groups", new JSONArray().put(group));
        return new JSONObject().put("StoreID", store.getString("store_id")).put("tax", new JSONArray().put(type));
    }

    private JSONArray menus() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray list = store.getJSONArray("menus");
        for (int i = 0; i < list.length(); i++) {
            JSONObject menu = new JSONObject(list.getJSONObject(i).toString());
            JSONArray categories = new JSONArray();
            JSONArray ids = (JSONArray) menu.remove("categories");
            for (int j = 0; j < ids.length(); j++) {
                JSONArray products = new JSONArray();
                JSONArray all = store.getJSONArray("products");
                for (int k = 0; k < all.length(); k++) {
                    if (all.getJSONObject(k).getInt("CategoryIDn") == ids.getInt(j)) {
                        products.put(new JSONObject().put("ProductIDn", all.getJSONObject(k).getInt("IDn")));
                    }
                }
                categories.put(new JSONObject().put("CategoryIDn", ids.getInt(j)).put("Products", products));
            }
            menu.put("LocationID", store.getString("store_id")).put("TaxGroupIDn", 1)
                    .put("Departments", new JSONArray().put(new JSONObject().put("Categorys", categories)));
            out.put(menu);
        }
        return out;
    }

    private JSONArray totalCodes() throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray list = store.getJSONArray("total_codes");
        for (int i = 0; i < list.length(); i++) {
            JSONArray code = list.getJSONArray(i);
            out.put(new JSONObject().put("IDn", i + 1).put("Code", code.getString(0)).put("Name1", code.getString(1))
                    .put("Name2", code.getString(2)).put("SortOrder", i + 1));
        }
        return out;
    }

    private static String image(JSONObject row) throws IOException, JSONException {
        return row == null || !row.has("image") ? "" : colourImage(row.getString("image"), 200, 200);
    }

    /** A solid PNG of the colour, base64. */
    private static String colourImage(String colour, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.decode(colour));
        g.fillRect(0, 0, width, height);
        g.dispose();
        return png(image);
    }

    private static String png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    private void keepOrder(JSONObject request) throws IOException, JSONException {
        JSONObject order = request.getJSONObject("order");
        String transactionNo = request.getString("transaction_no");
        orders.put(transactionNo, order);
        orderFolder.mkdirs();
        Files.write(new File(orderFolder, transactionNo + ".json").toPath(), order.toString(2).getBytes(StandardCharsets.UTF_8));
    }

    private String newPrintData(String transactionNo, String kind) {
        String id = transactionNo + "-" + kind + "-" + (++printCounter);
        printData.put(id, new String[]{transactionNo, kind});
        return id;
    }

    /** The receipt (or kitchen ticket) of the stored order, drawn as a PNG 576 dots wide. */
    private JSONObject printImage(JSONObject reply, String printDataId) throws IOException, JSONException {
        String[] data = printData.get(printDataId);
        if (data == null) {
            return new JSONObject().put("status", 1).put("message", "Unknown print data " + printDataId);
        }
        JSONObject order = orders.get(data[0]);
        List<String> lines = new ArrayList<>();
        lines.add(data[1].equals("kitchen") ? "KITCHEN  " + order.optString("TableType2") : order.optString("StoreName"));
        lines.add("Order " + data[0]);
        JSONArray items = order.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String indent = item.optInt("ReferenceItemID", 0) == -1 ? "" : "   ";
            lines.add(String.format("%s%d x %-22s %8.2f", indent, item.getInt("Qty"), item.getString("Name1"), item.optDouble("ItemSubTotal", 0)));
            JSONArray modifiers = item.optJSONArray("SelectedModifiers");
            for (int j = 0; modifiers != null && j < modifiers.length(); j++) {
                lines.add(indent + "   + " + modifiers.getJSONObject(j).optString("Name1"));
            }
        }
        if (data[1].equals("receipt")) {
            JSONArray totals = order.getJSONArray("totals");
            for (int i = 0; i < totals.length(); i++) {
                lines.add(String.format("%-28s %8.2f", totals.getJSONObject(i).getString("Code"), totals.getJSONObject(i).getDouble("Amount")));
            }
        }
        BufferedImage image = new BufferedImage(576, 40 + 32 * lines.size(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 22));
        for (int i = 0; i < lines.size(); i++) {
            g.drawString(lines.get(i), 10, 36 + 32 * i);
        }
        g.dispose();
        return reply.put("data", new JSONArray().put(png(image)));
    }

    private JSONObject qrState(JSONObject reply, String id) throws JSONException {
        Integer polls = qrPolls.get(id);
        if (polls == null) {
            return reply.put("state", "CLOSE");
        }
        qrPolls.put(id, polls + 1);
        return polls == 0 ? reply.put("state", "USERPAYING") : reply.put("state", "SUCCESS").put("payment_info", "QR payment " + id);
    }

    private JSONObject vipCard(String scanned) throws JSONException {
        String[] parts = scanned.split(":");
        return find(store.getJSONArray("vip_cards"), "CardNo", parts[parts.length - 1]);
    }

    private JSONObject vip(JSONObject reply, String scanned) throws JSONException {
        JSONObject card = vipCard(scanned);
        if (card == null) {
            return new JSONObject().put("status", 1).put("message", "VIP card not found");
        }
        return reply.put("data", card);
    }

    private JSONObject vipPayment(JSONObject reply, JSONObject request) throws JSONException {
        JSONObject card = find(store.getJSONArray("vip_cards"), "VipID", request.getString("VipID"));
        double amount = request.getDouble("Amount");
        if (card == null || card.getDouble("Balance") < amount) {
            return new JSONObject().put("status", 1).put("message", card == null ? "VIP card not found" : "Balance is not enough");
        }
        card.put("Balance", Math.round((card.getDouble("Balance") - amount) * 100) / 100.0);
        return reply.put("data", new JSONObject().put("Balance", card.getDouble("Balance")).put("Points", card.getDouble("Points"))
                .put("PointsAmount", card.getDouble("PointsAmount")).put("RefNo", "VIP-" + request.optString("OrderNo")));
    }

    private JSONObject coupon(JSONObject reply, String number) throws JSONException {
        JSONObject c = find(store.getJSONArray("coupons"), "number", number);
        if (c == null) {
            return new JSONObject().put("status", 1).put("message", "Coupon not found");
        }
        JSONArray products = new JSONArray();
        for (int i = 0; i < c.getJSONArray("productList").length(); i++) {
            products.put(new JSONObject().put("ID", c.getJSONArray("productList").getInt(i)));
        }
        JSONObject coupon = new JSONObject().put("used", redeemed.containsKey(number) ? "3" : c.getString("used"))
                .put("availableDate", LocalDate.now().minusDays(30).toString()).put("expireDate", c.getString("expireDate"))
                .put("minSpend", c.getDouble("minSpend")).put("mode", "Coupon").put("id", c.getString("id"))
                .put("name", c.getString("name")).put("name2", c.getString("name2"))
                .put("promoWording", c.getString("name")).put("promoWording2", c.getString("name2"))
                .put("amount", c.getString("amount")).put("types", c.getString("types")).put("productList", products);
        return reply.put("data", new JSONObject().put("coupon", coupon));
    }

    private JSONObject tuan(JSONObject reply, String id, String merchant) throws JSONException {
        JSONObject c = find(store.getJSONArray("tuan_coupons"), "id", id);
        if (c == null || !c.getString("merchant_id").equals(merchant) || redeemed.containsKey(id)) {
            return new JSONObject().put("status", 1).put("message", "Coupon not valid");
        }
        return reply.put("data", c);
    }

    private JSONObject redeem(JSONObject reply, String number, String refNo) throws JSONException {
        if (redeemed.containsKey(number)) {
            return new JSONObject().put("status", 1).put("message", "Coupon already used");
        }
        redeemed.put(number, refNo);
        return reply;
    }
}
