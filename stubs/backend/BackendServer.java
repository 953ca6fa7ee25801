/*
 * Stand-in for the recovery app's backend, which can't be had: a small HTTP server on 127.0.0.1
 * that answers the app's /api/<Controller>/<action> calls the way the app's handlers read them.
 * It is used by the tests (in-process: new BackendServer(0, seedPath).start()) and by the start
 * command in the README (java backend.BackendServer [port] [seed path]).
 *
 * Plain JDK (com.sun.net.httpserver) and Gson only. State lives in memory, seeded from
 * stubs/backend/seed.json. Requests are POSTed JSON bodies with the session token in the "token"
 * header; Common/upload is multipart/form-data with one part named "file". Every reply is
 * {"code":..,"msg":"..","data":..} with code 1 for success.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class BackendServer {

    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** The calls that work without a session token. */
    static final Set<String> OPEN = new HashSet<>(Arrays.asList("User/login", "Sms/send",
            "User/mobilelogin", "User/mobileresetpwd", "Common/getPage"));

    // ---- the data, as seed.json spells it (Gson fills these, then they are the live state) ----

    static class Seed {
        List<Collector> collectors = new ArrayList<>();
        List<Category> categories = new ArrayList<>();
        List<RefuseType> refuse_types = new ArrayList<>();
        List<Page> pages = new ArrayList<>();
        List<Order> orders = new ArrayList<>();
        List<LogEntry> quota_log = new ArrayList<>();
        List<Delivery> deliveries = new ArrayList<>();
        Map<String, String> files = new HashMap<>();
    }

    static class Collector {
        int id;
        String mobile = "", password = "", nickname = "", avatar = "";
        BigDecimal balance = BigDecimal.ZERO;
        double star;
        int comment_count;
    }

    static class Category {
        int id;
        String title = "";
        List<Item> items = new ArrayList<>();
    }

    static class Item {
        int id;
        String title = "", unit = "";
        BigDecimal price = BigDecimal.ZERO;
    }

    static class RefuseType {
        String name = "";
        int value;
        BigDecimal refuse_price = BigDecimal.ZERO;
    }

    static class Page {
        int page_id;
        String title = "", content = "";
    }

    /** state: pending (not arrived), arrived, recycled. order_type 2 = entered by the collector. */
    static class Order {
        int id, collector_id, order_type = 1, refuse_type;
        String order_number = "", state = "pending";
        String name = "", mobile = "", address = "", notes = "";
        String createdate = "", reachtime = "", recycledate = "", recycle_item_text = "";
        boolean is_read, is_refuse, pushed;
        BigDecimal refuse_price = BigDecimal.ZERO;
        List<String> user_images = new ArrayList<>(), recycle_images = new ArrayList<>();
        List<Line> items = new ArrayList<>();
    }

    /** One item and its weight, in an order or a delivery record. */
    static class Line {
        int item_id;
        BigDecimal weight = BigDecimal.ZERO, push_weight = BigDecimal.ZERO;
    }

    /** type 1 = quota used, 2 = recharged. */
    static class LogEntry {
        int collector_id, type;
        BigDecimal money = BigDecimal.ZERO;
        String createdate = "", memo = "";
    }

    /** manager_status: 0 waiting for the yard, 1 being weighed, 2 awaiting the collector, 3 done. */
    static class Delivery {
        int id, collector_id, manager_status;
        String pushdate = "";
        List<Line> details = new ArrayList<>();
    }

    /** A refused request: becomes {"code":0,"msg":message}. */
    static class Refusal extends RuntimeException {
        Refusal(String msg) {
            super(msg);
        }
    }

    private final HttpServer server;
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final Seed db;
    private final Map<Integer, Item> items = new HashMap<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int nextOrderId = 1, nextDeliveryId = 1, orderSeq = 0;
    /** "http://host:port" of the request being answered, for full image urls. */
    private String base = "";

    public BackendServer(int port, String seedPath) throws IOException {
        db = gson.fromJson(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8), Seed.class);
        for (Category c : db.categories) for (Item i : c.items) items.put(i.id, i);
        for (Order o : db.orders) {
            o.createdate = seedDate(o.createdate);
            o.reachtime = seedDate(o.reachtime);
            o.recycledate = seedDate(o.recycledate);
            if (o.is_refuse) o.refuse_price = refuseType(o.refuse_type).refuse_price;
            if (o.state.equals("recycled") && o.recycle_item_text.isEmpty()) o.recycle_item_text = itemText(o.items);
            nextOrderId = Math.max(nextOrderId, o.id + 1);
        }
        for (LogEntry l : db.quota_log) l.createdate = seedDate(l.createdate);
        for (Delivery d : db.deliveries) {
            d.pushdate = seedDate(d.pushdate);
            nextDeliveryId = Math.max(nextDeliveryId, d.id + 1);
        }
        db.files.forEach((name, data) -> files.put(name, Base64.getDecoder().decode(data)));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : "stubs/backend/seed.json";
        BackendServer s = new BackendServer(port, seed);
        s.start();
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + s.getPort());
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/uploads/")) {
                serveFile(ex, path.substring("/uploads/".length()));
            } else if (path.startsWith("/api/")) {
                byte[] body = readAll(ex.getRequestBody());
                Map<String, Object> reply;
                synchronized (this) {
                    reply = call(ex, path.substring("/api/".length()), body);
                }
                send(ex, 200, "application/json; charset=utf-8",
                        gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "application/json; charset=utf-8",
                        gson.toJson(fail("接口不存在")).getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    gson.toJson(fail("服务器错误")).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] bytes;
        synchronized (this) {
            bytes = files.get(name);
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = "application/octet-stream";
        if (ext.equals("png")) type = "image/png";
        else if (ext.equals("jpg") || ext.equals("jpeg")) type = "image/jpeg";
        else if (ext.equals("gif")) type = "image/gif";
        else if (ext.equals("webp")) type = "image/webp";
        send(ex, 200, type, bytes);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private Map<String, Object> call(HttpExchange ex, String action, byte[] body) {
        String host = ex.getRequestHeaders().getFirst("Host");
        base = "http://" + (host != null ? host : "127.0.0.1:" + getPort());
        Collector me = null;
        if (!OPEN.contains(action)) {
            String token = ex.getRequestHeaders().getFirst("token");
            if (token == null || token.isEmpty()) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("code", 0);
                r.put("msg", "网络连接失败，请稍后再试");
                r.put("system_msg", "缺少参数token");
                return r;
            }
            Integer id = tokens.get(token);
            if (id == null) return reply(401, "登录已失效，请重新登录", null);
            me = collector(id);
        }
        try {
            if (action.equals("Common/upload")) return upload(ex, body);
            JsonObject p = params(body);
            switch (action) {
                case "User/login": return login(p);
                case "Sms/send": return smsSend(p);
                case "User/mobilelogin": return mobileLogin(p);
                case "User/mobileresetpwd": return resetPassword(p);
                case "Common/getPage": return page(p);
                case "Home/getRecycleHomeData": return home(me);
                case "Order/getRecycleList": return recycleList(me, p);
                case "Order/getRecycleDetail": return recycleDetail(me, p);
                case "Order/postWeighing": return arrive(me, p);
                case "Recycle/getCategoryAndItem": return categories();
                case "Order/getRecycleInfo": return recycleInfo();
                case "Order/postRecycleConfirm": return recycleConfirm(me, p);
                case "Order/postRecycleAdd": return recycleAdd(me, p);
                case "Recycle/getRankWeight": return rank(p);
                case "Log/getLavelogList": return quotaLog(me, p);
                case "User/getRecycleSetPage": return setPage(me);
                case "User/setAvatar": return setAvatar(me, p);
                case "Order/getDeliveryList": return deliveryList(me, p);
                case "Order/postDelivery": return deliver(me);
                case "Order/postPushConfirm": return pushConfirm(me, p);
                default: return fail("接口不存在");
            }
        } catch (Refusal r) {
            return fail(r.getMessage());
        }
    }

    // ---- login and password ----

    private Map<String, Object> login(JsonObject p) {
        String account = str(p, "account"), password = str(p, "password");
        if (account.isEmpty() || password.isEmpty()) return fail("请输入账号和密码");
        Collector c = byMobile(account);
        if (c == null || !c.password.equals(password)) return fail("账号或密码错误");
        return ok("登录成功", session(c));
    }

    private Map<String, Object> smsSend(JsonObject p) {
        String mobile = str(p, "mobile"), event = str(p, "event");
        if (!mobile.matches("1\\d{10}")) return fail("手机号格式不正确");
        if (!event.equals("mobilelogin") && !event.equals("resetpwd")) return fail("事件不正确");
        if (byMobile(mobile) == null) return fail("该手机号未注册");
        String code = String.format("%04d", random.nextInt(10000));
        smsCodes.put(mobile + "|" + event, code);
        System.out.println("SMS code for " + mobile + " (" + event + "): " + code);
        return ok("发送成功", null);
    }

    private Map<String, Object> mobileLogin(JsonObject p) {
        String mobile = str(p, "mobile");
        if (mobile.isEmpty() || str(p, "captcha").isEmpty()) return fail("请输入手机号和验证码");
        if (!takeCode(mobile, "mobilelogin", str(p, "captcha"))) return fail("验证码不正确");
        Collector c = byMobile(mobile);
        if (c == null) return fail("该手机号未注册");
        return ok("登录成功", session(c));
    }

    private Map<String, Object> resetPassword(JsonObject p) {
        String mobile = str(p, "mobile"), password = str(p, "newpassword");
        if (password.isEmpty()) return fail("新密码不能为空");
        if (!takeCode(mobile, "resetpwd", str(p, "captcha"))) return fail("验证码不正确");
        Collector c = byMobile(mobile);
        if (c == null) return fail("该手机号未注册");
        c.password = password;
        return ok("重置密码成功", null);
    }

    /** True when the code matches the last one sent for this mobile and event; it is used up. */
    private boolean takeCode(String mobile, String event, String captcha) {
        String key = mobile + "|" + event;
        if (captcha.isEmpty() || !captcha.equals(smsCodes.get(key))) return false;
        smsCodes.remove(key);
        return true;
    }

    private Map<String, Object> session(Collector c) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        tokens.put(token.toString(), c.id);
        Map<String, Object> userinfo = new LinkedHashMap<>();
        userinfo.put("id", c.id);
        userinfo.put("token", token.toString());
        userinfo.put("mobile", c.mobile);
        userinfo.put("nickname", c.nickname);
        userinfo.put("avatar", full(c.avatar));
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("id", c.id);
        data.put("userinfo", userinfo);
        return data;
    }

    private Map<String, Object> page(JsonObject p) {
        int id = integer(p, "page_id", 0);
        for (Page page : db.pages) {
            if (page.page_id == id) {
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("title", page.title);
                data.put("content", page.content);
                return ok("", data);
            }
        }
        return fail("页面不存在");
    }

    // ---- orders ----

    private Map<String, Object> home(Collector me) {
        List<Order> pending = mine(me, true);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("lave_money", money(me.balance));
        data.put("wait_recycle_order", String.valueOf(pending.size()));
        data.put("wait_push_order", String.valueOf(
                mine(me, false).stream().filter(o -> !o.pushed).count()));
        data.put("no_read_count", String.valueOf(unread(me)));
        data.put("list", pending.stream().map(this::pendingRow).collect(Collectors.toList()));
        return ok("", data);
    }

    /** page, num, type (1 pending, 2 recycled), startdate/enddate ("2024-3-5", inclusive), keyword. */
    private Map<String, Object> recycleList(Collector me, JsonObject p) {
        boolean pending = integer(p, "type", 1) == 1;
        LocalDate from = day(str(p, "startdate")), to = day(str(p, "enddate"));
        String keyword = str(p, "keyword").trim();
        List<Order> found = new ArrayList<>();
        for (Order o : mine(me, pending)) {
            if (!inRange(pending ? o.createdate : o.recycledate, from, to)) continue;
            if (!keyword.isEmpty() && !(o.name + " " + o.mobile + " " + o.address + " "
                    + o.order_number + " " + o.recycle_item_text).contains(keyword)) continue;
            found.add(o);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_total", found.size());
        data.put("order_no_read", unread(me));
        data.put("list", paged(found, p).stream()
                .map(o -> pending ? pendingRow(o) : recycledRow(o)).collect(Collectors.toList()));
        return ok("", data);
    }

    private Map<String, Object> recycleDetail(Collector me, JsonObject p) {
        Order o = order(me, str(p, "order_number"));
        o.is_read = true;
        Map<String, Object> d = orderRow(o);
        d.put("order_type", o.order_type);
        d.put("createdate", o.createdate);
        d.put("reachtime", o.reachtime);
        d.put("recycledate", o.recycledate);
        d.put("status_text", statusText(o));
        d.put("notes", o.notes);
        d.put("is_refuse", o.is_refuse);
        d.put("refuse_price", money(o.refuse_price));
        d.put("price", money(total(o.items, o.refuse_price)));
        d.put("recycle_item_text", o.recycle_item_text);
        d.put("recycle_item_list", itemRows(o.items));
        d.put("recycle_images", o.recycle_images.stream().map(this::full).collect(Collectors.toList()));
        d.put("user_images", o.user_images.stream().map(this::full).collect(Collectors.toList()));
        return ok("", d);
    }

    private Map<String, Object> arrive(Collector me, JsonObject p) {
        Order o = order(me, str(p, "order_number"));
        if (o.state.equals("recycled")) return fail("订单已回收");
        if (o.state.equals("pending")) {
            o.state = "arrived";
            o.reachtime = now();
        }
        return ok("已确认到达", null);
    }

    private Map<String, Object> categories() {
        List<Object> list = new ArrayList<>();
        for (Category c : db.categories) {
            List<Object> rows = new ArrayList<>();
            for (Item i : c.items) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("id", i.id);
                row.put("title", i.title);
                row.put("unit", i.unit);
                row.put("price", i.price);
                rows.add(row);
            }
            Map<String, Object> cat = new LinkedHashMap<>();
            cat.put("id", c.id);
            cat.put("title", c.title);
            cat.put("recycleitem", rows);
            list.add(cat);
        }
        return ok("", list);
    }

    private Map<String, Object> recycleInfo() {
        List<Object> types = new ArrayList<>();
        for (RefuseType t : db.refuse_types) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", t.name);
            row.put("value", t.value);
            row.put("refuse_price", money(t.refuse_price));
            types.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("refuse_type", types);
        return ok("", data);
    }

    /** order_number (id or number), images [url], is_refuse (1 yes), refuse_type, recycle_item [{id, weight}]. */
    private Map<String, Object> recycleConfirm(Collector me, JsonObject p) {
        Order o = order(me, str(p, "order_number"));
        if (o.state.equals("recycled")) return fail("订单已回收");
        record(me, o, p);
        return ok("提交成功", null);
    }

    /** name, mobile, address, notes, images, is_refuse, refuse_type, recycle_item: a new order, recycled at once. */
    private Map<String, Object> recycleAdd(Collector me, JsonObject p) {
        Order o = new Order();
        o.name = str(p, "name");
        o.mobile = str(p, "mobile");
        o.address = str(p, "address");
        o.notes = str(p, "notes");
        if (o.name.isEmpty()) return fail("请输入姓名");
        if (o.address.isEmpty()) return fail("请输入地址");
        o.collector_id = me.id;
        o.order_type = 2;
        o.is_read = true;
        o.createdate = now();
        o.order_number = "RC" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"))
                + String.format("%03d", ++orderSeq);
        record(me, o, p);
        o.id = nextOrderId++;
        db.orders.add(o);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("order_number", o.order_number);
        return ok("提交成功", data);
    }

    /**
     * Records a recovery on the order: the items and their sums (price x weight), less the refuse
     * price when carried away; the order becomes recycled and its goods wait for delivery; the
     * total is taken from the collector's quota and logged. Everything is checked before anything
     * changes.
     */
    private void record(Collector me, Order o, JsonObject p) {
        List<Line> lines = new ArrayList<>();
        JsonElement items = p.get("recycle_item");
        if (items != null && items.isJsonArray()) {
            for (JsonElement e : items.getAsJsonArray()) {
                JsonObject row = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
                Line line = new Line();
                line.item_id = integer(row, "id", 0);
                if (!this.items.containsKey(line.item_id)) throw new Refusal("回收品不存在");
                line.weight = decimal(str(row, "weight"));
                if (line.weight == null || line.weight.signum() <= 0) throw new Refusal("请输入正确的重量");
                lines.add(line);
            }
        }
        if (lines.isEmpty()) throw new Refusal("请添加回收品信息");
        List<String> images = new ArrayList<>();
        JsonElement pics = p.get("images");
        if (pics != null && pics.isJsonArray()) {
            for (JsonElement e : pics.getAsJsonArray()) {
                if (e.isJsonPrimitive() && !e.getAsString().isEmpty()) images.add(e.getAsString());
            }
        }
        if (images.isEmpty()) throw new Refusal("请上传图片");
        boolean refuse = integer(p, "is_refuse", 0) == 1;
        int refuseType = integer(p, "refuse_type", 0);
        BigDecimal refusePrice = refuse ? refuseType(refuseType).refuse_price : BigDecimal.ZERO;
        BigDecimal total = total(lines, refusePrice);
        if (total.compareTo(me.balance) > 0) throw new Refusal("额度不足，请先充值");

        o.items = lines;
        o.recycle_images = images;
        o.is_refuse = refuse;
        o.refuse_type = refuse ? refuseType : 0;
        o.refuse_price = refusePrice;
        o.recycle_item_text = itemText(lines);
        o.state = "recycled";
        o.recycledate = now();
        if (o.reachtime.isEmpty()) o.reachtime = o.recycledate;
        o.pushed = false;
        me.balance = me.balance.subtract(total);
        LogEntry log = new LogEntry();
        log.collector_id = me.id;
        log.type = 1;
        log.money = total;
        log.createdate = o.recycledate;
        log.memo = "回收订单" + o.order_number;
        db.quota_log.add(log);
    }

    // ---- rank, quota, profile ----

    /** Every collector, by the kg they delivered this month, most first. */
    private Map<String, Object> rank(JsonObject p) {
        YearMonth month = YearMonth.now();
        Map<Collector, BigDecimal> weights = new LinkedHashMap<>();
        for (Collector c : db.collectors) weights.put(c, BigDecimal.ZERO);
        for (Delivery d : db.deliveries) {
            if (!YearMonth.from(LocalDate.parse(d.pushdate.substring(0, 10))).equals(month)) continue;
            for (Line l : d.details) {
                if (items.get(l.item_id).unit.equals("kg")) {
                    weights.computeIfPresent(collector(d.collector_id), (c, w) -> w.add(l.weight));
                }
            }
        }
        List<Collector> order = new ArrayList<>(weights.keySet());
        order.sort(Comparator.comparing((Collector c) -> weights.get(c)).reversed()
                .thenComparingInt(c -> c.id));
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = 0; i < order.size(); i++) {
            Collector c = order.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("rank", i + 1);
            row.put("avatar", full(c.avatar));
            row.put("nickname", c.nickname);
            row.put("sum_push_weight_to_unit", plain(weights.get(c)) + "kg");
            rows.add(row);
        }
        return ok("", paged(rows, p));
    }

    /** page, num, type (0 all, 1 used, 2 recharged); newest first. */
    private Map<String, Object> quotaLog(Collector me, JsonObject p) {
        int type = integer(p, "type", 0);
        List<LogEntry> found = db.quota_log.stream()
                .filter(l -> l.collector_id == me.id && (type == 0 || l.type == type))
                .sorted(Comparator.comparing((LogEntry l) -> l.createdate).reversed())
                .collect(Collectors.toList());
        List<Object> rows = new ArrayList<>();
        for (LogEntry l : paged(found, p)) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("type", l.type);
            row.put("money", money(l.money));
            row.put("createdate", l.createdate);
            row.put("memo", l.memo);
            rows.add(row);
        }
        return ok("", rows);
    }

    private Map<String, Object> setPage(Collector me) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("nickname", me.nickname);
        info.put("mobile", me.mobile);
        info.put("comment_count", String.valueOf(me.comment_count));
        info.put("star", me.star);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("lave_money", money(me.balance));
        data.put("avatar", full(me.avatar));
        data.put("comment_info", info);
        return ok("", data);
    }

    private Map<String, Object> setAvatar(Collector me, JsonObject p) {
        String avatar = str(p, "avatar");
        if (avatar.isEmpty()) return fail("请上传头像");
        me.avatar = avatar;
        return ok("头像修改成功", null);
    }

    /** Stores the multipart part named "file" and serves it back at /uploads/<name>. */
    private Map<String, Object> upload(HttpExchange ex, byte[] body) {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) return fail("请选择文件");
        String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].replace("\"", "").trim();
        // ISO-8859-1 maps every byte to one char, so the file's bytes survive the round trip.
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            if (!head.matches("(?s).*name=\"file\".*")) continue;
            String content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher m = Pattern.compile("filename=\"[^\"]*?\\.([A-Za-z0-9]{1,5})\"").matcher(head);
            String ext = m.find() ? m.group(1).toLowerCase() : "jpg";
            byte[] name = new byte[8];
            random.nextBytes(name);
            StringBuilder file = new StringBuilder();
            for (byte b : name) file.append(String.format("%02x", b));
            file.append('.').append(ext);
            files.put(file.toString(), content.getBytes(StandardCharsets.ISO_8859_1));
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", "/uploads/" + file);
            data.put("fullurl", base + "/uploads/" + file);
            return ok("上传成功", data);
        }
        return fail("请选择文件");
    }

    // ---- delivery ----

    /** page, num, startdate/enddate on the records' pushdate; wait_push_list is the stock not yet delivered. */
    private Map<String, Object> deliveryList(Collector me, JsonObject p) {
        LocalDate from = day(str(p, "startdate")), to = day(str(p, "enddate"));
        List<Object> waiting = new ArrayList<>();
        stock(me).forEach((item, weight) -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", items.get(item).title);
            row.put("sum_weight", plain(weight));
            row.put("unit", items.get(item).unit);
            waiting.add(row);
        });
        List<Delivery> found = db.deliveries.stream()
                .filter(d -> d.collector_id == me.id && inRange(d.pushdate, from, to))
                .sorted(Comparator.comparing((Delivery d) -> d.pushdate).thenComparingInt(d -> d.id).reversed())
                .collect(Collectors.toList());
        List<Object> rows = new ArrayList<>();
        for (Delivery d : paged(found, p)) {
            List<Object> details = new ArrayList<>();
            for (Line l : d.details) {
                Map<String, Object> detail = new LinkedHashMap<>();
                detail.put("name", items.get(l.item_id).title);
                detail.put("weight", plain(l.weight));
                detail.put("push_weight", plain(l.push_weight));
                detail.put("unit", items.get(l.item_id).unit);
                details.add(detail);
            }
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", d.id);
            row.put("pushdate", d.pushdate);
            row.put("status_text", deliveryStatusText(d.manager_status));
            row.put("manager_status", d.manager_status);
            row.put("detail_list", details);
            rows.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("wait_push_list", waiting);
        data.put("list", rows);
        return ok("", data);
    }

    /** Turns all the stock waiting for delivery into one new delivery record. */
    private Map<String, Object> deliver(Collector me) {
        Map<Integer, BigDecimal> stock = stock(me);
        if (stock.isEmpty()) return fail("暂无待交货的物品");
        Delivery d = new Delivery();
        d.id = nextDeliveryId++;
        d.collector_id = me.id;
        d.pushdate = now();
        d.manager_status = 0;
        stock.forEach((item, weight) -> {
            Line l = new Line();
            l.item_id = item;
            l.weight = weight;
            d.details.add(l);
        });
        for (Order o : mine(me, false)) o.pushed = true;
        db.deliveries.add(d);
        return ok("交货成功", null);
    }

    /** order_number is the delivery record's id; a record awaiting the collector (2) becomes done (3). */
    private Map<String, Object> pushConfirm(Collector me, JsonObject p) {
        int id = integer(p, "order_number", 0);
        for (Delivery d : db.deliveries) {
            if (d.id == id && d.collector_id == me.id) {
                if (d.manager_status != 2) return fail("该记录无需确认");
                d.manager_status = 3;
                return ok("确认成功", null);
            }
        }
        return fail("交货记录不存在");
    }

    /** Item id -> total weight of this collector's recycled orders not yet delivered. */
    private Map<Integer, BigDecimal> stock(Collector me) {
        Map<Integer, BigDecimal> stock = new TreeMap<>();
        for (Order o : mine(me, false)) {
            if (o.pushed) continue;
            for (Line l : o.items) stock.merge(l.item_id, l.weight, BigDecimal::add);
        }
        return stock;
    }

    // ---- rows and lookups ----

    /** The fields that pending rows, recycled rows and the detail share. */
    private Map<String, Object> orderRow(Order o) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", o.id);
        row.put("name", o.name);
        row.put("mobile", o.mobile);
        row.put("address", o.address);
        row.put("order_number", o.order_number);
        return row;
    }

    private Map<String, Object> pendingRow(Order o) {
        Map<String, Object> row = orderRow(o);
        row.put("createdate", o.createdate);
        row.put("status_text", statusText(o));
        row.put("is_read", o.is_read);
        return row;
    }

    private Map<String, Object> recycledRow(Order o) {
        Map<String, Object> row = orderRow(o);
        row.put("recycledate", o.recycledate);
        row.put("order_type", o.order_type);
        row.put("recycle_item_list", itemRows(o.items));
        return row;
    }

    private List<Object> itemRows(List<Line> lines) {
        List<Object> rows = new ArrayList<>();
        for (Line l : lines) {
            Item i = items.get(l.item_id);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("name", i.title);
            row.put("weight", plain(l.weight));
            row.put("unit", i.unit);
            row.put("sum_price", money(sum(l)));
            rows.add(row);
        }
        return rows;
    }

    private BigDecimal sum(Line l) {
        return items.get(l.item_id).price.multiply(l.weight).setScale(2, RoundingMode.HALF_UP);
    }

    /** The items' sums less the refuse price, never below zero. */
    private BigDecimal total(List<Line> lines, BigDecimal refusePrice) {
        BigDecimal total = BigDecimal.ZERO;
        for (Line l : lines) total = total.add(sum(l));
        return total.subtract(refusePrice).max(BigDecimal.ZERO);
    }

    private String itemText(List<Line> lines) {
        Set<String> names = new LinkedHashSet<>();
        for (Line l : lines) names.add(items.get(l.item_id).title);
        return String.join("、", names);
    }

    private static String statusText(Order o) {
        switch (o.state) {
            case "arrived": return "已到达";
            case "recycled": return "已回收";
            default: return "待上门";
        }
    }

    private static String deliveryStatusText(int managerStatus) {
        switch (managerStatus) {
            case 1: return "入库中";
            case 2: return "待确认";
            case 3: return "已完成";
            default: return "待入库";
        }
    }

    /** This collector's pending (not recycled) or recycled orders, newest first. */
    private List<Order> mine(Collector me, boolean pending) {
        return db.orders.stream()
                .filter(o -> o.collector_id == me.id && o.state.equals("recycled") != pending)
                .sorted(Comparator.comparing((Order o) -> pending ? o.createdate : o.recycledate)
                        .thenComparingInt(o -> o.id).reversed())
                .collect(Collectors.toList());
    }

    private long unread(Collector me) {
        return mine(me, true).stream().filter(o -> !o.is_read).count();
    }

    /** By id or by order number: the app sends either under "order_number". */
    private Order order(Collector me, String key) {
        for (Order o : db.orders) {
            if (o.collector_id == me.id && (key.equals(String.valueOf(o.id)) || key.equals(o.order_number))) return o;
        }
        throw new Refusal("订单不存在");
    }

    private RefuseType refuseType(int value) {
        for (RefuseType t : db.refuse_types) if (t.value == value) return t;
        throw new Refusal("请选择帮带类型");
    }

    private Collector collector(int id) {
        for (Collector c : db.collectors) if (c.id == id) return c;
        return null;
    }

    private Collector byMobile(String mobile) {
        for (Collector c : db.collectors) if (c.mobile.equals(mobile)) return c;
        return null;
    }

    /** A stored path ("/uploads/x.png") as a full url; full urls pass through. */
    private String full(String path) {
        return path.startsWith("/") ? base + path : path;
    }

    // ---- small helpers ----

    private static <T> List<T> paged(List<T> all, JsonObject p) {
        int page = Math.max(1, integer(p, "page", 1)), num = Math.max(1, integer(p, "num", 10));
        int from = (int) Math.min((long) (page - 1) * num, all.size());
        return all.subList(from, Math.min(from + num, all.size()));
    }

    private static JsonObject params(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new Refusal("参数格式错误");
        }
    }

    /** A request value as text, whether it came as a string or a number; "" when absent. */
    private static String str(JsonObject p, String key) {
        JsonElement e = p.get(key);
        if (e == null || e.isJsonNull()) return "";
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int integer(JsonObject p, String key, int fallback) {
        try {
            return Integer.parseInt(str(p, key).trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static BigDecimal decimal(String text) {
        try {
            return new BigDecimal(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A filter date as the app sends it ("2024-3-5", not zero-padded); null when empty. */
    private static LocalDate day(String text) {
        if (text.trim().isEmpty()) return null;
        try {
            String[] parts = text.trim().split("-");
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            throw new Refusal("日期格式不正确");
        }
    }

    private static boolean inRange(String time, LocalDate from, LocalDate to) {
        if (from == null && to == null) return true;
        if (time.isEmpty()) return false;
        LocalDate d = LocalDate.parse(time.substring(0, 10));
        return (from == null || !d.isBefore(from)) && (to == null || !d.isAfter(to));
    }

    /**
     * Seed dates: "today-N HH:mm:ss" is N days before today, but never later than now, so that what
     * a run adds is always the newest; anything else is taken as written.
     */
    private static String seedDate(String text) {
        if (text == null || !text.startsWith("today")) return text == null ? "" : text;
        String[] parts = text.split(" ");
        int days = parts[0].length() > 5 ? Integer.parseInt(parts[0].substring(5)) : 0;
        String date = LocalDate.now().plusDays(days) + " " + (parts.length > 1 ? parts[1] : "00:00:00");
        String now = now();
        return date.compareTo(now) > 0 ? now : date;
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String money(BigDecimal value) {
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private static Map<String, Object> reply(int code, String msg, Object data) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("code", code);
        r.put("msg", msg);
        r.put("data", data);
        return r;
    }

    private static Map<String, Object> ok(String msg, Object data) {
        return reply(1, msg, data);
    }

    private static Map<String, Object> fail(String msg) {
        return reply(0, msg, null);
    }
}
