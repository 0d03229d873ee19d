// Stand-in for the app's REST API server, which is not part of this code: a small HTTP server on
// this machine that keeps its state in memory, seeded from api-data.json, and answers in the
// shapes of the app's json/ classes. PINs are "sent" and reports "mailed" by printing them.
package apistub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ApiServer {

    static class User {
        String id, username, password, name, lastname, company, division, department, picture;
        boolean admin, must_reset;
    }

    static class Item {
        int id;
        String text, value;
    }

    public static class Data {
        public int min_version_code;
        String update_url;
        List<User> users;
        List<Item> vote_categories, report_types, report_companies;
    }

    static class Heart {
        final String from, to, remark;
        final int category;
        final LocalDate date;

        Heart(String from, String to, int category, String remark, LocalDate date) {
            this.from = from;
            this.to = to;
            this.category = category;
            this.remark = remark;
            this.date = date;
        }
    }

    private final Gson gson = new Gson();
    public final Data data;
    private final HttpServer server;
    private final Map<String, User> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> pins = new ConcurrentHashMap<>();
    private final Map<String, byte[]> images = new ConcurrentHashMap<>();
    private final List<Heart> hearts = new ArrayList<>();
    private final Map<String, Integer> calls = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("/api-data.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Data.class);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(Integer.getInteger("port", 8080));
        server.start();
        System.out.println("API stand-in listening on " + server.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The PIN last sent to this user, as the printed message tells it. */
    public String pin(String username) {
        return pins.get(username);
    }

    /** How many calls this address has had. */
    public int calls(String path) {
        return calls.getOrDefault(path, 0);
    }

    /** Hearts received by the user with this id. */
    public synchronized int heartPoints(String userId) {
        return (int) hearts.stream().filter(h -> h.to.equals(userId)).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body = readAll(exchange.getRequestBody());
            calls.merge(path, 1, Integer::sum);
            if (path.startsWith("images/") && images.containsKey(path)) {
                send(exchange, 200, "image/jpeg", images.get(path));
                return;
            }
            Object reply = route(exchange, path, body);
            if (reply == null)
                send(exchange, 401, "application/json", gson.toJson(refusal("Please sign in again.")).getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 200, "application/json", gson.toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "application/json", gson.toJson(refusal(String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The reply to send, or null for a call that needs a live token and has none. */
    private synchronized Object route(HttpExchange exchange, String path, byte[] body) {
        JsonObject json = body.length > 0 && !isMultipart(exchange)
                ? gson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : new JsonObject();
        switch (path) {
            case "api/master/check/version":
                if (json.get("code_version").getAsInt() >= data.min_version_code)
                    return completed(null);
                Map<String, Object> update = refusal("Please update the app.");
                update.put("data", map("url", data.update_url));
                return update;
            case "api/account/login": {
                User user = user(string(json, "username"));
                if (user == null || !user.password.equals(string(json, "password")))
                    return refusal("The username or password is not correct.");
                return login(user);
            }
            case "api/account/requestpin": {
                User user = user(string(json, "username"));
                if (user == null)
                    return refusal("There is no user with this username.");
                String pin = String.format("%04d", random.nextInt(10000));
                pins.put(user.username, pin);
                System.out.println("PIN for " + user.username + ": " + pin);
                return completed(null);
            }
            case "api/account/checkpin":
                return pinMatches(json) ? completed(null) : refusal("The PIN is not correct.");
            case "api/account/resetpassword": {
                if (!pinMatches(json))
                    return refusal("The PIN is not correct.");
                User user = user(string(json, "username"));
                pins.remove(user.username);
                user.password = string(json, "newPassword");
                user.must_reset = false;
                return login(user);
            }
            default:
                break;
        }
        String token = exchange.getRequestHeaders().getFirst("Authorization");
        User caller = token == null ? null : tokens.get(token.replaceFirst("^Bearer ", ""));
        if (caller == null)
            return null;
        if (path.equals("api/account/logout")) {
            tokens.values().remove(caller);
            return completed(null);
        }
        if (path.startsWith("api/autocomplete/employee/")) {
            String[] paging = path.substring("api/autocomplete/employee/".length()).split("/");
            int size = Integer.parseInt(paging[0]), page = Integer.parseInt(paging[1]);
            String search = string(json, "search_text").toLowerCase(Locale.ROOT);
            List<Object> staff = new ArrayList<>();
            for (User user : data.users) {
                if (fullName(user).toLowerCase(Locale.ROOT).contains(search))
                    staff.add(map("id", user.id, "text", fullName(user), "company", user.company,
                            "division", user.division, "department", user.department, "user_profile_image", user.picture));
            }
            int from = Math.min(staff.size(), (page - 1) * size);
            return completed(staff.subList(from, Math.min(staff.size(), from + size)));
        }
        if (path.startsWith("api/point/summary/"))
            return summary(caller, Integer.parseInt(path.substring("api/point/summary/".length())));
        switch (path) {
            case "api/my/heart":
                return completed(map("heart_point", heartPoints(caller.id)));
            case "api/vote/heart": {
                String to = string(json, "to_user_id");
                int category = json.get("vote_category_id").getAsInt();
                if (data.users.stream().noneMatch(u -> u.id.equals(to)) || category(category) == null)
                    return refusal("The person or the category is not known.");
                hearts.add(new Heart(caller.id, to, category, string(json, "remark"), LocalDate.now()));
                return completed(map("heart_point", heartPoints(to)));
            }
            case "api/autocomplete/months": {
                List<Object> months = new ArrayList<>();
                for (Month month : Month.values())
                    months.add(map("id", month.getValue(), "name", month.getDisplayName(TextStyle.FULL, Locale.ENGLISH),
                            "is_default", month == LocalDate.now().getMonth()));
                return completed(months);
            }
            case "api/myprofile":
                return completed(map("full_name", fullName(caller), "company", caller.company, "division", caller.division,
                        "department", caller.department, "user_profile_image", caller.picture));
            case "api/profile/update/myimage": {
                byte[] file = multipartFile(exchange, body);
                if (file == null)
                    return refusal("No picture was sent.");
                String name = "images/" + caller.id + "-" + UUID.randomUUID() + ".jpg";
                images.put(name, file);
                caller.picture = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + name;
                return completed(null);
            }
            case "api/autocomplete/votecategory":
                return completed(data.vote_categories);
            case "api/autocomplete/report/company":
                return completed(data.report_companies);
            case "api/autocomplete/report/type":
                return completed(data.report_types);
            default:
                break;
        }
        for (Item type : data.report_types) {
            if (path.equals("api/" + type.value))
                return report(caller, json);
        }
        return refusal("Unknown address: " + path);
    }

    private Object login(User user) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return completed(map("token", token, "userid", user.id, "name", user.name, "lastname", user.lastname,
                "admin", user.admin, "is_resetpassword", user.must_reset, "user_profile_image", user.picture));
    }

    private boolean pinMatches(JsonObject json) {
        String pin = pins.get(string(json, "username"));
        return pin != null && pin.equals(string(json, "pin"));
    }

    private Object summary(User caller, int month) {
        Map<Integer, Integer> points = new LinkedHashMap<>();
        for (Heart heart : hearts) {
            if (heart.to.equals(caller.id) && heart.date.getMonthValue() == month && heart.date.getYear() == LocalDate.now().getYear())
                points.merge(heart.category, 1, Integer::sum);
        }
        List<Object> rows = new ArrayList<>();
        int total = 0;
        for (Map.Entry<Integer, Integer> entry : points.entrySet()) {
            rows.add(map("text", category(entry.getKey()).text, "point", entry.getValue()));
            total += entry.getValue();
        }
        return completed(map("categoryPoints", rows, "grand_total", total));
    }

    private Object report(User caller, JsonObject json) {
        if (!caller.admin)
            return refusal("Only an administrator can export reports.");
        LocalDate start, end;
        try {
            start = LocalDate.parse(string(json, "start_date"));
            end = LocalDate.parse(string(json, "end_date"));
        } catch (RuntimeException e) {
            return refusal("Please give a start date and an end date.");
        }
        String company = string(json, "company_name");
        StringBuilder csv = new StringBuilder("name,department,hearts\n");
        for (User user : data.users) {
            if (!user.company.equals(company))
                continue;
            long count = hearts.stream().filter(h -> h.to.equals(user.id) && !h.date.isBefore(start) && !h.date.isAfter(end)).count();
            csv.append(fullName(user)).append(',').append(user.department).append(',').append(count).append('\n');
        }
        try {
            Path file = Files.createTempFile("report-", ".csv");
            Files.write(file, csv.toString().getBytes(StandardCharsets.UTF_8));
            System.out.println("Report for " + company + " mailed to " + caller.username + ": " + file);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return completed(null);
    }

    private byte[] multipartFile(HttpExchange exchange, byte[] body) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so the file's bytes come back unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(boundary)) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd > 0 && part.substring(0, headersEnd).contains("name=\"file\""))
                return part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
        }
        return null;
    }

    private boolean isMultipart(HttpExchange exchange) {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        return type != null && type.startsWith("multipart/");
    }

    private User user(String username) {
        return data.users.stream().filter(u -> u.username.equals(username)).findFirst().orElse(null);
    }

    private Item category(int id) {
        return data.vote_categories.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private static String fullName(User user) {
        return user.name + " " + user.lastname;
    }

    private static String string(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsString() : "";
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    private static Map<String, Object> completed(Object data) {
        return map("isCompleted", true, "data", data);
    }

    private static Map<String, Object> refusal(String message) {
        List<String> messages = new ArrayList<>();
        messages.add(message);
        return map("isCompleted", false, "message", messages);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
