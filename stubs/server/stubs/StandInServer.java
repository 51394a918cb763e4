package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the store's real backends, which these machines cannot reach: the VTEX store sites
 * (settings file, catalogue search, facets, category tree, autocomplete, checkout and web pages),
 * VTEX sessions and VTEX ID, the Janis shop back end (banners, orders, devices, minimum cart value,
 * cart simulation, shopping lists, QR payments), the shop's settings files and master data, the
 * promotions file, the sign-in page, the card and coupon services, colours and advertisements.
 * <p>
 * One HTTPS server on 127.0.0.1:443 serves every host listed in {@code stubs/hosts}; it dispatches
 * on the Host header and the path. Answers are computed from the request, the data set in
 * {@code stubs/data.json} and the state kept while it runs (stock, checkout carts, sessions,
 * shopping lists, coupon states, placed orders, registered devices, paid QR payments).
 * <p>
 * System properties: {@code stubs.keystore} (PKCS12 key store, default
 * {@code target/stubs/keystore.p12}), {@code stubs.storepass} (default {@code standin}),
 * {@code stubs.data} (default {@code stubs/data.json}), {@code stubs.ip} (loopback address to bind,
 * default 127.0.0.1, which the hosts file must name), {@code stubs.port} (default 443),
 * {@code stubs.log} (true prints one line per request).
 */
public final class StandInServer {

    private static final String STORE = "https://www.examplestore.example";
    private static final byte[] SECRET = new byte[32];
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern SIZE = Pattern.compile("-(\\d{1,4})-(\\d{1,4})(?=[/.]|$)");
    private static final Pattern LIST = Pattern.compile("/api/([12])/list(?:/sku)?/(\\d+)");
    private static final Pattern MEASURE = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(kg|g|ml|L)\\b");

    private static HttpsServer server;
    private static JsonObject data;

    private static final Map<String, JsonObject> products = new LinkedHashMap<>();
    private static final Map<String, JsonObject> productBySlug = new HashMap<>();
    private static final Map<String, JsonObject> skus = new HashMap<>();
    private static final Map<String, JsonObject> productOfSku = new HashMap<>();
    private static final Map<Integer, JsonObject> categories = new LinkedHashMap<>();
    private static final Map<Integer, Integer> parents = new HashMap<>();
    private static final Map<String, JsonObject> storesBySc = new LinkedHashMap<>();
    private static final Map<String, JsonObject> users = new LinkedHashMap<>();

    private static final Map<String, Integer> stock = new ConcurrentHashMap<>();
    private static final Map<String, List<JsonObject>> orders = new ConcurrentHashMap<>();
    private static final Map<Integer, ShoppingList> lists = new ConcurrentHashMap<>();
    private static final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> couponStates = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> printedCoupons = new ConcurrentHashMap<>();
    private static final Map<String, String> devices = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> carts = new ConcurrentHashMap<>();
    private static final Map<String, String> cartChannels = new ConcurrentHashMap<>();
    private static final Set<String> paidPayments = ConcurrentHashMap.newKeySet();
    private static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    private static final AtomicInteger listIds = new AtomicInteger(100);
    private static final AtomicInteger orderSequence = new AtomicInteger(700000);

    static {
        RANDOM.nextBytes(SECRET);
    }

    private StandInServer() {
    }

    /** A shopping list kept while the server runs. */
    private static final class ShoppingList {
        final int id;
        final String name;
        final String email;
        final Map<String, Integer> skus = new LinkedHashMap<>();

        ShoppingList(int id, String name, String email) {
            this.id = id;
            this.name = name;
            this.email = email;
        }
    }

    /* ---------------------------------------------------------------- lifecycle */

    /**
     * The copy of this class that serves: the system class loader's one. A test sandbox (e.g.
     * Robolectric's) loads its own copy of test classes; its calls are passed to that one, so there
     * is one server and one state per JVM.
     */
    private static Class<?> home() {
        try {
            return Class.forName(StandInServer.class.getName(), true, ClassLoader.getSystemClassLoader());
        } catch (ClassNotFoundException e) {
            return StandInServer.class;
        }
    }

    private static Object delegate(String method, Object... args) {
        try {
            for (java.lang.reflect.Method m : home().getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException(method);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the server once; later calls return at once. Returns when it is listening. */
    public static synchronized void start() {
        if (home() != StandInServer.class) {
            delegate("start");
            return;
        }
        if (server != null) {
            return;
        }
        try {
            reset();
            String storePath = System.getProperty("stubs.keystore", "target/stubs/keystore.p12");
            char[] pass = System.getProperty("stubs.storepass", "standin").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(Paths.get(storePath))) {
                keyStore.load(in, pass);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pass);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            int port = Integer.getInteger("stubs.port", 443);
            HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1")), port), 64);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            https.createContext("/", StandInServer::handle);
            https.setExecutor(Executors.newCachedThreadPool(runnable -> {
                Thread thread = new Thread(runnable, "stand-in");
                thread.setDaemon(true);
                return thread;
            }));
            https.start();
            server = https;
        } catch (Exception e) {
            throw new IllegalStateException("Stand-in server could not start: " + e, e);
        }
    }

    /** Stops the server if it runs. */
    public static synchronized void stop() {
        if (home() != StandInServer.class) {
            delegate("stop");
        } else if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Reloads the data set and drops every state kept so far. */
    public static synchronized void reset() {
        if (home() != StandInServer.class) {
            delegate("reset");
            return;
        }
        try {
            load();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void load() throws IOException {
        Path file = Paths.get(System.getProperty("stubs.data", "stubs/data.json"));
        data = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        for (Map<?, ?> map : List.of(products, productBySlug, skus, productOfSku, categories, parents, storesBySc, users,
                stock, orders, lists, sessions, couponStates, printedCoupons, devices, carts, cartChannels)) {
            map.clear();
        }
        paidPayments.clear();
        received.clear();
        for (JsonElement p : data.getAsJsonArray("products")) {
            JsonObject product = p.getAsJsonObject();
            products.put(str(product, "id"), product);
            productBySlug.put(linkText(product), product);
            for (JsonElement s : product.getAsJsonArray("skus")) {
                JsonObject sku = s.getAsJsonObject();
                skus.put(str(sku, "id"), sku);
                productOfSku.put(str(sku, "id"), product);
                stock.put(str(sku, "id"), sku.get("stock").getAsInt());
            }
        }
        indexCategories(data.getAsJsonArray("categories"), null);
        for (JsonElement s : data.getAsJsonArray("stores")) {
            JsonObject store = s.getAsJsonObject();
            storesBySc.put(str(store, "SC"), store);
            for (JsonElement e : arr(store, "expressStores")) {
                storesBySc.put(str(e.getAsJsonObject(), "SC"), e.getAsJsonObject());
            }
        }
        for (JsonElement u : data.getAsJsonArray("users")) {
            JsonObject user = u.getAsJsonObject();
            String email = str(user, "email");
            users.put(email, user);
            List<JsonObject> own = Collections.synchronizedList(new ArrayList<>());
            for (JsonElement o : arr(user, "orders")) {
                own.add(o.getAsJsonObject().deepCopy());
            }
            orders.put(email, own);
            for (JsonElement l : arr(user, "lists")) {
                ShoppingList list = new ShoppingList(listIds.incrementAndGet(), str(l.getAsJsonObject(), "name"), email);
                l.getAsJsonObject().getAsJsonObject("skus").entrySet()
                        .forEach(e -> list.skus.put(e.getKey(), e.getValue().getAsInt()));
                lists.put(list.id, list);
            }
        }
    }

    private static void indexCategories(JsonArray tree, Integer parent) {
        for (JsonElement e : tree) {
            JsonObject category = e.getAsJsonObject();
            int id = category.get("id").getAsInt();
            categories.put(id, category);
            if (parent != null) {
                parents.put(id, parent);
            }
            indexCategories(arr(category, "children"), id);
        }
    }

    /**
     * The requests received since the last reset, one line each: method, host, path and query,
     * then the body when there is one.
     */
    public static List<String> received() {
        if (home() != StandInServer.class) {
            return (List<String>) delegate("received");
        }
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** A sign-in token for the user, valid for the given seconds (negative: already expired). */
    public static String tokenFor(String email, long seconds) {
        if (home() != StandInServer.class) {
            return (String) delegate("tokenFor", email, seconds);
        }
        long now = Instant.now().getEpochSecond();
        return jwt(obj("sub", email, "account", "examplestore", "type", "user", "iat", now, "exp", now + seconds));
    }

    /** A sign-in token for the user, valid for a day, as the sign-in page hands it over. */
    public static String tokenFor(String email) {
        return tokenFor(email, 86400);
    }

    /** Runs the server alone until the process is stopped. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("stubs.keystore", args[0]);
        }
        start();
        System.out.println("Stand-in server listening on 127.0.0.1:" + Integer.getInteger("stubs.port", 443));
        Thread.currentThread().join();
    }

    /* ---------------------------------------------------------------- HTTP plumbing */

    private static final class Req {
        final String method;
        final String host;
        final String path;
        final com.sun.net.httpserver.Headers headers;
        final Map<String, List<String>> query = new LinkedHashMap<>();
        final String body;

        Req(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            headers = exchange.getRequestHeaders();
            String h = headers.getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            path = decodePath(exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/"));
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }

        String q(String key) {
            List<String> values = query.get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        List<String> qs(String key) {
            return query.getOrDefault(key, List.of());
        }

        String h(String key) {
            return headers.getFirst(key);
        }

        String cookie(String name) {
            for (String header : headers.getOrDefault("Cookie", List.of())) {
                for (String part : header.split(";")) {
                    int eq = part.indexOf('=');
                    if (eq > 0 && part.substring(0, eq).trim().equals(name)) {
                        return part.substring(eq + 1).trim();
                    }
                }
            }
            return null;
        }

        JsonObject json() {
            try {
                JsonElement e = JsonParser.parseString(body);
                return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                return new JsonObject();
            }
        }

        Map<String, List<String>> form() {
            Map<String, List<String>> form = new LinkedHashMap<>();
            parseForm(body, form);
            return form;
        }
    }

    private static final class Res {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, List<String>> headers = new LinkedHashMap<>();

        Res(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }

        Res header(String name, String value) {
            headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Res res;
        String line = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
        try {
            Req req = new Req(exchange);
            received.add(line + (req.body.isEmpty() ? "" : " " + req.body));
            res = route(req);
        } catch (Exception e) {
            res = error(500, "internal_error", String.valueOf(e));
            e.printStackTrace();
        }
        if (Boolean.getBoolean("stubs.log")) {
            System.out.println("[stand-in] " + line + " -> " + res.code);
        }
        res.headers.forEach((k, v) -> exchange.getResponseHeaders().put(k, v));
        if (res.type != null) {
            exchange.getResponseHeaders().set("Content-Type", res.type);
        }
        exchange.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(res.body);
        }
    }

    private static Res json(int code, JsonElement body) {
        return new Res(code, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Res html(int code, String title, String content) {
        String page = "<!DOCTYPE html><html lang=\"es\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title)
                + "</title><style>body{font-family:sans-serif;margin:16px}table{border-collapse:collapse;width:100%}"
                + "td,th{padding:4px;border-bottom:1px solid #ddd;text-align:left}.r{text-align:right}"
                + ".error{color:#b00020}</style></head><body><h1>" + esc(title) + "</h1>" + content + "</body></html>";
        return new Res(code, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static Res redirect(int code, String location) {
        return new Res(code, null, new byte[0]).header("Location", location);
    }

    private static Res error(int code, String error, String message) {
        return json(code, obj("status", code, "error", error, "message", message, "code", String.format("%05d", code)));
    }

    private static Res unauthorized() {
        return error(401, "unauthorized", "Missing or invalid credentials");
    }

    private static Res notFound(Req r) {
        return error(404, "not_found", "No resource at " + r.host + r.path);
    }

    /* ---------------------------------------------------------------- routing */

    private static Res route(Req r) throws IOException {
        String p = r.path;
        switch (r.host) {
            case "signin.example":
                return p.equals("/vtex/sign-in") ? signIn(r) : notFound(r);
            case "vtexid.vtex.com.br":
                return p.equals("/api/vtexid/pub/authenticated/user") ? authenticatedUser(r) : notFound(r);
            case "ecommerce.cardshop.example":
                return p.equals("/food/fz/getTarjetas.php") ? cards(r) : notFound(r);
            case "shop.vtexcommercestable.example":
                return p.equals("/api/sessions") ? sessions(r) : site(r);
            case "s3.amazonaws.com":
                return p.equals("/platform-shop-prod/promotion-file/promotions.json")
                        ? json(200, data.get("promotions")) : notFound(r);
            case "front.janis.in":
                return janis(r);
            case "front.platform.example":
                return platform(r);
            default:
                return site(r);
        }
    }

    /** Store sites, the shop's settings hosts, autocomplete hosts and the colour, advertisement and coupon hosts. */
    private static Res site(Req r) throws IOException {
        String p = r.path;
        String base = "https://" + r.host;
        if (p.equals("/files/appSettings.json")) {
            return json(200, storesFile(false));
        } else if (p.equals("/files/mapStores.json")) {
            return json(200, storesFile(true));
        } else if (p.equals("/files/mobile_app_blocker.json")) {
            return json(200, data.get("appBlocker"));
        } else if (p.equals("/files/mobile_marketplace_button.json")) {
            return json(200, data.get("webShopButton"));
        } else if (p.equals("/files/product_colors.json")) {
            return json(200, data.get("colors"));
        } else if (p.equals("/files/Promo_Categories.json")) {
            return json(200, promoCategories());
        } else if (p.startsWith("/files/") && p.endsWith(".json") && p.contains("collections")) {
            return json(200, homeCollections(r.q("sc")));
        } else if (p.startsWith("/files/") && p.endsWith(".json") && p.contains("categories")) {
            return json(200, customCategories(r.q("sc")));
        } else if (p.matches("/api/catalog_system/pub/category/tree/\\d+/?")) {
            return json(200, categoryTree(data.getAsJsonArray("categories"), new ArrayList<>(),
                    Integer.parseInt(p.replaceAll("\\D+", " ").trim().split(" ")[0]), base));
        } else if (p.startsWith("/api/catalog_system/pub/products/search")) {
            return search(r, p.substring("/api/catalog_system/pub/products/search".length()), base);
        } else if (p.startsWith("/api/catalog_system/pub/facets/search")) {
            return facets(r, p.substring("/api/catalog_system/pub/facets/search".length()));
        } else if (p.matches("(/[^/]+)?/dataentities/[A-Za-z]+/search")) {
            return masterData(r, p.replaceAll(".*/dataentities/([A-Za-z]+)/search", "$1"));
        } else if (p.equals("/buscaautocomplete") || p.endsWith("/buscaautocomplete")) {
            return autocomplete(r, r.host.substring(0, r.host.indexOf('.') + 1));
        } else if (p.startsWith("/clients/")) {
            return coupons(r);
        } else if (p.startsWith("/checkout")) {
            return checkout(r, base);
        } else if (p.startsWith("/institucional/")) {
            return page(p.substring("/institucional/".length()));
        } else if (p.startsWith("/payment/")) {
            return paymentPage(r, p.substring("/payment/".length()));
        } else if (p.startsWith("/arquivos/")) {
            return image(p);
        }
        return notFound(r);
    }

    /* ---------------------------------------------------------------- settings, stores, categories */

    private static JsonObject storesFile(boolean mapOnly) {
        JsonObject out = data.getAsJsonObject("settings").deepCopy();
        JsonArray stores = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("stores")) {
            JsonObject store = e.getAsJsonObject().deepCopy();
            store.remove("minCartValue");
            for (JsonElement x : arr(store, "expressStores")) {
                x.getAsJsonObject().remove("minCartValue");
            }
            if (!mapOnly || store.get("pickup").getAsBoolean()) {
                stores.add(store);
            }
        }
        out.add("stores", stores);
        return out;
    }

    private static JsonArray categoryTree(JsonArray tree, List<String> path, int depth, String base) {
        JsonArray out = new JsonArray();
        if (depth <= 0) {
            return out;
        }
        for (JsonElement e : tree) {
            JsonObject c = e.getAsJsonObject();
            List<String> here = new ArrayList<>(path);
            here.add(key(slug(str(c, "name"))));
            JsonArray children = arr(c, "children");
            out.add(obj("id", c.get("id").getAsInt(), "name", str(c, "name"), "hasChildren", children.size() > 0,
                    "url", base + "/" + String.join("/", here), "children", categoryTree(children, here, depth - 1, base),
                    "Title", str(c, "name"), "MetaTagDescription", ""));
        }
        return out;
    }

    private static JsonArray customCategories(String sc) {
        JsonObject store = storesBySc.get(sc == null ? "1" : sc);
        List<Integer> visible = new ArrayList<>();
        if (store != null) {
            arr(store, "categoryTreeIds").forEach(e -> visible.add(e.getAsInt()));
        }
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("categories")) {
            JsonObject c = e.getAsJsonObject();
            if (!str(c, "name").startsWith("_") && (visible.isEmpty() || visible.contains(c.get("id").getAsInt()))) {
                out.add(customCategory(c, new ArrayList<>(), sc));
            }
        }
        return out;
    }

    private static JsonObject customCategory(JsonObject c, List<String> parentQueries, String sc) {
        int id = c.get("id").getAsInt();
        String query = "/" + slug(str(c, "name")) + "?map=c";
        List<String> queries = new ArrayList<>(parentQueries);
        queries.add(query);
        JsonArray children = new JsonArray();
        for (JsonElement e : arr(c, "children")) {
            if (products.values().stream().anyMatch(p -> soldIn(p, sc) && inCategory(p, e.getAsJsonObject().get("id").getAsInt()))) {
                children.add(customCategory(e.getAsJsonObject(), queries, sc));
            }
        }
        return obj("name", str(c, "name"), "id", id, "URI", categoryPath(id).stream().map(x -> key(slug(str(x, "name"))))
                        .collect(Collectors.joining("/")), "children", children, "parentsQueries", parentQueries,
                "imageUrl", STORE + "/arquivos/categoria-" + id + "-300-300.png", "query", query);
    }

    private static JsonArray promoCategories() {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("clusters").entrySet()) {
            JsonObject cluster = e.getValue().getAsJsonObject();
            if (cluster.has("promo") && cluster.get("promo").getAsBoolean()) {
                out.add(obj("name", str(cluster, "name"), "id", Integer.parseInt(e.getKey()), "URI", e.getKey(),
                        "children", new JsonArray(), "parentsQueries", new JsonArray(),
                        "imageUrl", STORE + "/arquivos/promo-" + e.getKey() + "-300-300.png",
                        "query", "/" + e.getKey() + "?map=productClusterIds"));
            }
        }
        return out;
    }

    private static JsonArray homeCollections(String sc) {
        List<Map.Entry<String, JsonElement>> home = data.getAsJsonObject("clusters").entrySet().stream()
                .filter(e -> e.getValue().getAsJsonObject().has("home"))
                .filter(e -> products.values().stream().anyMatch(p -> soldIn(p, sc) && strs(arr(p, "clusters")).contains(e.getKey())))
                .sorted(Comparator.comparingInt(e -> e.getValue().getAsJsonObject().get("home").getAsInt()))
                .collect(Collectors.toList());
        JsonArray out = new JsonArray();
        home.forEach(e -> out.add(obj("name", str(e.getValue().getAsJsonObject(), "name"),
                "link", "/" + e.getKey() + "?map=productClusterIds")));
        return out;
    }

    private static Res masterData(Req r, String entity) {
        JsonArray rows = data.getAsJsonObject("entities").getAsJsonArray(entity);
        if (rows == null) {
            return error(404, "entity_not_found", "Data entity " + entity + " does not exist");
        }
        List<String> fields = r.q("_fields") == null ? null : Arrays.asList(r.q("_fields").split(","));
        JsonArray out = new JsonArray();
        for (JsonElement e : rows) {
            JsonObject row = new JsonObject();
            e.getAsJsonObject().entrySet().stream().filter(f -> fields == null || fields.contains(f.getKey()))
                    .forEach(f -> row.add(f.getKey(), f.getValue()));
            out.add(row);
        }
        return json(200, out);
    }

    private static Res page(String name) {
        if (name.equals("contacto")) {
            StringBuilder sb = new StringBuilder("<p>Escríbenos o visítanos en nuestras tiendas.</p><table>"
                    + "<tr><th>Tienda</th><th>Dirección</th><th>Teléfono</th><th>Horario</th></tr>");
            for (JsonElement e : data.getAsJsonArray("stores")) {
                JsonObject s = e.getAsJsonObject();
                sb.append("<tr><td>").append(esc(str(s, "name"))).append("</td><td>").append(esc(str(s, "address")))
                        .append(", ").append(esc(str(s, "city"))).append("</td><td><a href=\"tel:").append(str(s, "phone"))
                        .append("\">").append(esc(str(s, "phone"))).append("</a></td><td>").append(esc(str(s, "timetable")))
                        .append("</td></tr>");
            }
            return html(200, "Contacto", sb.append("</table>").toString());
        }
        JsonArray text = data.getAsJsonObject("pages").getAsJsonArray(name);
        if (text == null) {
            return html(404, "Página no encontrada", "<p>La página que buscas no existe.</p>");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < text.size(); i++) {
            sb.append("<p>").append(esc(text.get(i).getAsString())).append("</p>");
        }
        return html(200, text.get(0).getAsString(), sb.toString());
    }

    private static Res image(String path) {
        Matcher m = SIZE.matcher(path);
        int w = 300;
        int h = 300;
        if (m.find()) {
            w = Math.max(1, Math.min(1200, Integer.parseInt(m.group(1))));
            h = Math.max(1, Math.min(1200, Integer.parseInt(m.group(2))));
        }
        int hash = path.replaceAll("-\\d+-\\d+", "").hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((hash & 0xffff) / 65535f, 0.45f, 0.95f));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.getHSBColor(((hash >>> 16) & 0xffff) / 65535f, 0.6f, 0.7f));
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Res(200, "image/png", out.toByteArray());
    }

    /* ---------------------------------------------------------------- catalogue */

    private static String scOf(Req r) {
        if (r.q("sc") != null) {
            return r.q("sc");
        }
        JsonObject segment = sessions.get(String.valueOf(r.cookie("vtex_session")));
        return segment == null ? null : str(segment, "channel");
    }

    private static Res search(Req r, String rest, String base) {
        List<String> segments = segments(rest);
        String sc = scOf(r);
        List<JsonObject> found;
        if (segments.size() == 2 && segments.get(1).equals("p")) {
            JsonObject product = productBySlug.get(key(segments.get(0)));
            found = product != null && soldIn(product, sc) ? List.of(product) : List.of();
        } else {
            Predicate<JsonObject> filter = filters(r, segments);
            found = matching(sc, filter);
            found = sort(found, r.q("O"));
        }
        int from = Math.max(0, intOr(r.q("_from"), 0));
        int to = Math.max(from, Math.min(intOr(r.q("_to"), from + 9), from + 49));
        JsonArray out = new JsonArray();
        for (int i = from; i <= to && i < found.size(); i++) {
            out.add(productJson(found.get(i), sc, base));
        }
        return json(200, out).header("resources", from + "-" + to + "/" + found.size());
    }

    /** Pairs path segments with the map values; leading segments without a map value are full text. */
    private static List<String[]> pairs(Req r, List<String> segments) {
        List<String> map = r.q("map") == null ? List.of() : Arrays.asList(r.q("map").split(","));
        int extra = Math.max(0, segments.size() - map.size());
        List<String[]> out = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            String kind = i < extra ? "ft" : map.get(i - extra).trim();
            if (!(kind.equals("c") && segments.get(i).equals("Categories"))) {
                out.add(new String[]{segments.get(i), kind});
            }
        }
        return out;
    }

    /** Path terms, fq fields and ft must all match; values of one fq field (repeated or comma-separated) are alternatives. */
    private static Predicate<JsonObject> filters(Req r, List<String> segments) {
        List<Predicate<JsonObject>> all = new ArrayList<>();
        for (String[] pair : pairs(r, segments)) {
            all.add(term(pair[1], pair[0]));
        }
        Map<String, List<Predicate<JsonObject>>> fields = new LinkedHashMap<>();
        for (String fq : r.qs("fq")) {
            List<Predicate<JsonObject>> any = fields.computeIfAbsent(fq.replaceAll(":.*", "").toLowerCase(Locale.ROOT), k -> new ArrayList<>());
            for (String term : fq.split(",")) {
                int colon = term.indexOf(':');
                any.add(colon < 0 ? p -> false : term(term.substring(0, colon).trim(), term.substring(colon + 1).trim()));
            }
        }
        fields.values().forEach(any -> all.add(p -> any.stream().anyMatch(f -> f.test(p))));
        if (r.q("ft") != null) {
            all.add(term("ft", r.q("ft")));
        }
        return p -> all.stream().allMatch(f -> f.test(p));
    }

    private static Predicate<JsonObject> term(String kind, String value) {
        if (kind.equals("C")) {
            List<String> ids = Arrays.stream(value.split("/")).filter(x -> !x.isEmpty()).collect(Collectors.toList());
            return p -> {
                List<String> own = categoryIds(p);
                return own.size() >= ids.size() && own.subList(0, ids.size()).equals(ids);
            };
        }
        String k = kind.toLowerCase(Locale.ROOT);
        if (k.startsWith("specificationfilter_")) {
            String id = kind.substring("specificationFilter_".length());
            return p -> specValues(p).stream().anyMatch(s -> s[0].equals(id) && key(s[1]).equals(key(value)));
        } else if (k.startsWith("isavailablepersaleschannel_")) {
            String channel = kind.substring("isAvailablePerSalesChannel_".length());
            return p -> soldIn(p, channel) && skuList(p).stream().anyMatch(s -> stock.get(str(s, "id")) > 0) == value.equals("1");
        }
        switch (k) {
            case "c":
                return p -> categoryPath(leaf(p)).stream().anyMatch(c -> key(slug(str(c, "name"))).equals(key(value))
                        || str(c, "id").equals(value));
            case "ft":
                List<String> words = Arrays.stream(key(value).split("[^a-z0-9]+")).filter(w -> !w.isEmpty()).collect(Collectors.toList());
                return p -> {
                    String text = key(str(p, "name") + " " + brandName(p) + " " + str(p, "description") + " "
                            + categoryPath(leaf(p)).stream().map(c -> str(c, "name")).collect(Collectors.joining(" ")) + " "
                            + skuList(p).stream().map(s -> str(s, "name")).collect(Collectors.joining(" ")));
                    return words.stream().allMatch(text::contains);
                };
            case "b":
                return p -> key(slug(brandName(p))).equals(key(value));
            case "h":
            case "productclusterids":
                return p -> strs(arr(p, "clusters")).contains(value);
            case "productid":
                return p -> str(p, "id").equals(value);
            case "skuid":
                return p -> skuList(p).stream().anyMatch(s -> str(s, "id").equals(value));
            case "alternateids_ean":
                return p -> skuList(p).stream().anyMatch(s -> str(s, "ean").equals(value));
            default:
                return p -> false;
        }
    }

    private static final Map<String, Comparator<JsonObject>> ORDERS = Map.of(
            "OrderByPriceASC", Comparator.comparingDouble(StandInServer::minPrice),
            "OrderByPriceDESC", Comparator.comparingDouble(StandInServer::minPrice).reversed(),
            "OrderByNameASC", Comparator.comparing(p -> key(str(p, "name"))),
            "OrderByNameDESC", Comparator.<JsonObject, String>comparing(p -> key(str(p, "name"))).reversed(),
            "OrderByTopSaleDESC", Comparator.<JsonObject>comparingInt(p -> p.get("sales").getAsInt()).reversed(),
            "OrderByReviewRateDESC", Comparator.<JsonObject>comparingDouble(p -> p.get("rating").getAsDouble()).reversed());

    /** Sorts by the O value; any other value keeps the relevance (data set) order. */
    private static List<JsonObject> sort(List<JsonObject> found, String order) {
        List<JsonObject> sorted = new ArrayList<>(found);
        if (order != null && ORDERS.containsKey(order)) {
            sorted.sort(ORDERS.get(order));
        }
        return sorted;
    }

    private static JsonObject productJson(JsonObject p, String sc, String base) {
        String id = str(p, "id");
        String slug = linkText(p);
        List<JsonObject> path = categoryPath(leaf(p));
        JsonObject o = obj("productId", id, "productName", str(p, "name"), "brand", brandName(p),
                "brandId", Integer.parseInt(str(p, "brand")), "brandImageUrl", null, "linkText", slug,
                "productReference", "R" + id, "categoryId", str(path.get(path.size() - 1), "id"),
                "productTitle", str(p, "name"), "metaTagDescription", str(p, "description"),
                "releaseDate", str(p, "release") + "T00:00:00");
        JsonObject clusters = new JsonObject();
        JsonObject highlights = new JsonObject();
        for (String c : strs(arr(p, "clusters"))) {
            JsonObject cluster = data.getAsJsonObject("clusters").getAsJsonObject(c);
            clusters.addProperty(c, str(cluster, "name"));
            if (cluster.has("promo") || c.equals("140")) {
                highlights.addProperty(c, str(cluster, "name"));
            }
        }
        JsonArray names = new JsonArray();
        JsonArray ids = new JsonArray();
        for (int depth = path.size(); depth > 0; depth--) {
            List<JsonObject> part = path.subList(0, depth);
            names.add("/" + part.stream().map(c -> str(c, "name")).collect(Collectors.joining("/")) + "/");
            ids.add("/" + part.stream().map(c -> str(c, "id")).collect(Collectors.joining("/")) + "/");
        }
        o.add("clusterHighlights", highlights);
        o.add("productClusters", clusters);
        o.add("searchableClusters", clusters.deepCopy());
        o.add("categories", names);
        o.add("categoriesIds", ids);
        o.addProperty("link", base + "/" + slug + "/p");
        o.addProperty("description", str(p, "description"));
        JsonArray specNames = new JsonArray();
        for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("specs").entrySet()) {
            specNames.add(e.getKey());
            o.add(e.getKey(), arrayOf(e.getValue().getAsString()));
        }
        o.add("allSpecifications", specNames);
        o.add("_ProductData", arrayOf(obj("brandEcomId", Integer.parseInt(str(p, "brand")),
                "cart_limit", p.has("cartLimit") ? p.get("cartLimit").getAsInt() : 0).toString()));
        JsonObject legal = new JsonObject();
        JsonArray items = new JsonArray();
        double iva = p.get("iva").getAsDouble();
        boolean fees = "Si".equals(str(p.getAsJsonObject("specs"), "aceptaCuotas"));
        for (JsonObject s : skuList(p)) {
            String skuId = str(s, "id");
            Matcher m = MEASURE.matcher(str(s, "name"));
            if (m.find()) {
                double amount = Double.parseDouble(m.group(1));
                boolean small = m.group(2).equals("g") || m.group(2).equals("ml");
                legal.add(skuId, obj("unit", m.group(2).startsWith("k") || m.group(2).equals("g") ? "kg" : "L",
                        "multiplier", small ? amount / 1000 : amount));
            }
            double price = s.get("price").getAsDouble();
            int available = available(p, skuId, sc);
            JsonArray installments = new JsonArray();
            for (int n : fees ? new int[]{1, 3, 6, 12} : new int[]{1}) {
                double rate = n == 12 ? 1.5 : 0;
                double total = Math.round(price * (1 + rate * n / 100) * 100) / 100.0;
                installments.add(obj("Value", Math.round(total / n * 100) / 100.0, "InterestRate", rate,
                        "TotalValuePlusInterestRate", total, "NumberOfInstallments", n, "PaymentSystemName", "Visa",
                        "PaymentSystemGroupName", "creditCardPaymentGroup", "Name", n == 1 ? "Visa a la vista" : "Visa " + n + " cuotas"));
            }
            JsonObject offer = obj("Installments", installments, "Price", price, "ListPrice", s.get("list").getAsDouble(),
                    "PriceWithoutDiscount", price, "RewardValue", 0, "PriceValidUntil", "2099-12-31T23:59:59Z",
                    "AvailableQuantity", available, "IsAvailable", available > 0, "Tax", Math.round(price * iva) / 100.0,
                    "CacheVersionUsedToCallCheckout", "standin");
            JsonObject item = obj("itemId", skuId, "name", str(s, "name"), "nameComplete", str(s, "name"), "complementName", "",
                    "ean", str(s, "ean"), "referenceId", arrayOf(obj("Key", "RefId", "Value", "R" + skuId)),
                    "measurementUnit", "un", "unitMultiplier", 1.0, "modalType", null, "isKit", false);
            JsonArray images = new JsonArray();
            for (int n = 1; n <= 2; n++) {
                int imageId = 150000 * n + Integer.parseInt(skuId);
                images.add(obj("imageId", String.valueOf(imageId), "imageLabel", n == 1 ? "" : "detalle", "imageTag", "",
                        "imageUrl", base + "/arquivos/ids/" + imageId + "/" + slug + ".png", "imageText", str(s, "name")));
            }
            item.add("images", images);
            JsonArray variations = new JsonArray();
            if (s.has("variations")) {
                for (Map.Entry<String, JsonElement> v : s.getAsJsonObject("variations").entrySet()) {
                    variations.add(v.getKey());
                    item.add(v.getKey(), arrayOf(v.getValue().getAsString()));
                }
            }
            item.add("variations", variations);
            item.add("sellers", arrayOf(obj("sellerId", "1", "sellerName", "Example Store", "sellerDefault", true,
                    "addToCartLink", base + "/checkout/cart/add?sku=" + skuId + "&qty=1&seller=1&sc=" + (sc == null ? "1" : sc),
                    "commertialOffer", offer)));
            items.add(item);
        }
        if (legal.entrySet().size() > 0) {
            o.add("Precio Legal", arrayOf(legal.toString()));
        }
        o.add("items", items);
        return o;
    }

    private static Res facets(Req r, String rest) {
        List<String> segments = segments(rest);
        String sc = scOf(r);
        Predicate<JsonObject> filter = filters(r, segments);
        List<JsonObject> found = matching(sc, filter);
        List<String[]> current = pairs(r, segments);
        List<String[]> others = current.stream().filter(x -> !x[1].equals("c")).collect(Collectors.toList());
        Map<Integer, Integer> counts = new LinkedHashMap<>();
        for (JsonObject p : found) {
            for (JsonObject c : categoryPath(leaf(p))) {
                counts.merge(c.get("id").getAsInt(), 1, Integer::sum);
            }
        }
        JsonObject out = new JsonObject();
        out.add("CategoriesTrees", facetTree(data.getAsJsonArray("categories"), counts, new ArrayList<>(), others));
        Map<String, Integer> brandCounts = new LinkedHashMap<>();
        found.forEach(p -> brandCounts.merge(str(p, "brand"), 1, Integer::sum));
        JsonArray brands = new JsonArray();
        brandCounts.forEach((id, n) -> {
            String name = data.getAsJsonObject("brands").get(id).getAsString();
            brands.add(facet(Integer.parseInt(id), n, name, current, slug(name), "b"));
        });
        out.add("Brands", brands);
        Map<String, Map<String, Integer>> specCounts = new LinkedHashMap<>();
        JsonObject specIds = data.getAsJsonObject("specIds");
        for (JsonObject p : found) {
            Set<String> seen = new LinkedHashSet<>();
            for (String[] s : specValues(p)) {
                String name = s[2];
                if (seen.add(name + "\u0000" + s[1])) {
                    specCounts.computeIfAbsent(name, x -> new LinkedHashMap<>()).merge(s[1], 1, Integer::sum);
                }
            }
        }
        JsonObject specs = new JsonObject();
        specCounts.forEach((name, values) -> {
            JsonArray list = new JsonArray();
            String kind = "specificationFilter_" + specIds.get(name).getAsString();
            values.forEach((value, n) -> list.add(facet(null, n, value, current, slug(value), kind)));
            specs.add(name, list);
        });
        out.add("SpecificationFilters", specs);
        return json(200, out);
    }

    private static JsonArray facetTree(JsonArray tree, Map<Integer, Integer> counts, List<String> path, List<String[]> others) {
        JsonArray out = new JsonArray();
        for (JsonElement e : tree) {
            JsonObject c = e.getAsJsonObject();
            int id = c.get("id").getAsInt();
            if (!counts.containsKey(id)) {
                continue;
            }
            List<String[]> link = new ArrayList<>();
            List<String> here = new ArrayList<>(path);
            here.add(slug(str(c, "name")));
            here.forEach(s -> link.add(new String[]{s, "c"}));
            link.addAll(others);
            JsonObject node = facet(id, counts.get(id), str(c, "name"), link, null, null);
            node.addProperty("Map", "c");
            node.addProperty("Value", here.get(here.size() - 1));
            node.add("Children", facetTree(arr(c, "children"), counts, here, others));
            out.add(node);
        }
        return out;
    }

    private static JsonObject facet(Integer id, int quantity, String name, List<String[]> current, String value, String kind) {
        List<String> path = current.stream().map(x -> x[0]).collect(Collectors.toList());
        List<String> map = current.stream().map(x -> x[1]).collect(Collectors.toList());
        if (value != null) {
            path.add(value);
            map.add(kind);
        }
        return obj("Id", id, "Quantity", quantity, "Name", name, "Link", "/" + String.join("/", path) + "?map=" + String.join(",", map),
                "Map", map.isEmpty() ? "" : map.get(map.size() - 1), "Value", path.isEmpty() ? "" : path.get(path.size() - 1));
    }

    /** Suggestions for the store whose hostname opens the request's host name. */
    private static Res autocomplete(Req r, String hostname) {
        JsonObject store = storesBySc.values().stream().filter(s -> (str(s, "hostname") + ".").equals(hostname))
                .findFirst().orElse(storesBySc.get("1"));
        String base = str(store, "base_url");
        String sc = str(store, "SC");
        String text = r.q("productNameContains") == null ? "" : r.q("productNameContains");
        Predicate<JsonObject> match = term("ft", text);
        List<JsonObject> found = matching(sc, match);
        JsonArray items = new JsonArray();
        found.stream().map(p -> leaf(p)).distinct().limit(2).forEach(category -> {
            List<JsonObject> path = categoryPath(category);
            String segs = path.stream().map(c -> slug(str(c, "name"))).collect(Collectors.joining("/"));
            String name = text + " en " + str(path.get(path.size() - 1), "name");
            items.add(obj("items", new JsonArray(), "thumb", "", "thumbUrl", null, "name", name,
                    "href", base + "/" + segs + "/" + enc(text) + "?map=" + "c,".repeat(path.size()) + "ft", "criteria", name));
        });
        found.stream().limit(5).forEach(p -> {
            JsonObject sku = skuList(p).get(0);
            String image = base + "/arquivos/ids/" + (150000 + Integer.parseInt(str(sku, "id"))) + "-25-25/" + linkText(p) + ".png";
            items.add(obj("items", arrayOf(obj("productId", str(p, "id"), "itemId", str(sku, "id"), "name", str(p, "name"),
                            "nameComplete", str(sku, "name"), "imageUrl", image)),
                    "thumb", "<img src=\"" + image + "\" width=\"25\" height=\"25\" alt=\"" + esc(str(p, "name")) + "\" />",
                    "thumbUrl", image, "name", str(p, "name"), "href", base + "/" + linkText(p) + "/p", "criteria", null));
        });
        return json(200, obj("itemsReturned", items));
    }

    /* ---------------------------------------------------------------- checkout pages */

    private static Res checkout(Req r, String base) {
        String cartId = r.cookie("checkout.vtex.com");
        cartId = cartId == null ? null : cartId.replace("__ofid=", "");
        if (cartId == null || !carts.containsKey(cartId)) {
            cartId = token(12);
            carts.put(cartId, Collections.synchronizedMap(new LinkedHashMap<>()));
        }
        Map<String, Integer> cart = carts.get(cartId);
        String cookie = "checkout.vtex.com=__ofid=" + cartId + "; Path=/; Secure";
        String p = r.path;
        if (p.equals("/checkout/cart/add")) {
            List<String> ids = r.qs("sku");
            List<String> qty = r.qs("qty");
            for (int i = 0; i < ids.size(); i++) {
                cart.merge(ids.get(i), Math.max(1, i < qty.size() ? intOr(qty.get(i), 1) : 1), Integer::sum);
            }
            if (r.q("sc") != null) {
                cartChannels.put(cartId, r.q("sc"));
            }
            if ("true".equals(r.q("redirect"))) {
                return redirect(302, "/checkout/#/cart").header("Set-Cookie", cookie);
            }
            return cartPage(cart, cartChannels.get(cartId)).header("Set-Cookie", cookie);
        } else if (p.equals("/checkout") || p.equals("/checkout/")) {
            return cartPage(cart, cartChannels.get(cartId)).header("Set-Cookie", cookie);
        } else if (p.equals("/checkout/orderPlaced") && r.method.equals("POST")) {
            if (cart.isEmpty()) {
                return redirect(303, "/checkout/");
            }
            String email = userOf(r.cookie("VtexIdclientAutCookie_mercaldas"));
            Map<String, List<String>> form = r.form();
            String sc = cartChannels.getOrDefault(cartId, "1");
            JsonObject order = placeOrder(cart, sc, email, form);
            cart.clear();
            return redirect(303, "/checkout/orderPlaced/?og=" + str(order, "sequence")).header("Set-Cookie", cookie);
        } else if (p.startsWith("/checkout/orderPlaced")) {
            String sequence = r.q("og");
            JsonObject order = orders.values().stream().flatMap(List::stream)
                    .filter(o -> str(o, "sequence").equals(sequence)).findFirst().orElse(null);
            if (order == null) {
                return html(404, "Pedido no encontrado", "<p>No encontramos el pedido " + esc(String.valueOf(sequence)) + ".</p>");
            }
            JsonObject total = orderJson(order, "");
            return html(200, "¡Gracias por tu compra!", "<p>Tu pedido <b id=\"order\">" + esc(str(order, "id"))
                    + "</b> fue recibido.</p><p>Total: <b id=\"total\">" + money(total.get("value").getAsLong()) + "</b></p>"
                    + "<p><a href=\"/_secure/account/orders\">Ver mis pedidos</a></p>");
        }
        return html(404, "Página no encontrada", "<p>La página que buscas no existe.</p>");
    }

    private static Res cartPage(Map<String, Integer> cart, String sc) {
        if (cart.isEmpty()) {
            return html(200, "Carrito", "<p id=\"empty\">Tu carrito está vacío.</p>");
        }
        StringBuilder sb = new StringBuilder("<table><tr><th>Producto</th><th class=\"r\">Cantidad</th><th class=\"r\">Precio</th>"
                + "<th class=\"r\">Subtotal</th></tr>");
        long total = 0;
        for (Map.Entry<String, Integer> e : new ArrayList<>(cart.entrySet())) {
            JsonObject sku = skus.get(e.getKey());
            if (sku == null) {
                continue;
            }
            JsonObject p = productOfSku.get(e.getKey());
            long unit = Math.round(sku.get("price").getAsDouble() * (100 + p.get("iva").getAsDouble()));
            int available = available(p, e.getKey(), sc);
            sb.append("<tr><td>").append(esc(str(sku, "name")))
                    .append(available < e.getValue() ? " <span class=\"error\">(sin stock suficiente)</span>" : "")
                    .append("</td><td class=\"r\">").append(e.getValue()).append("</td><td class=\"r\">").append(money(unit))
                    .append("</td><td class=\"r\">").append(money(unit * e.getValue())).append("</td></tr>");
            total += unit * e.getValue();
        }
        sb.append("</table><p>Total: <b id=\"total\">").append(money(total)).append("</b></p>")
                .append("<form method=\"post\" action=\"/checkout/orderPlaced\"><p><label>Dirección de entrega "
                        + "<input name=\"street\" required></label></p><p><label>Medio de pago <select name=\"payment\">"
                        + "<option>Tarjeta de crédito</option><option>PSE</option><option>Efectivo</option></select></label></p>"
                        + "<p><button type=\"submit\">Finalizar compra</button></p></form>");
        return html(200, "Carrito", sb.toString());
    }

    private static JsonObject placeOrder(Map<String, Integer> cart, String sc, String email, Map<String, List<String>> form) {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, Integer> e : new ArrayList<>(cart.entrySet())) {
            if (!skus.containsKey(e.getKey()) || !soldIn(productOfSku.get(e.getKey()), sc)) {
                continue;
            }
            int quantity = Math.min(e.getValue(), stock.getOrDefault(e.getKey(), 0));
            if (quantity > 0) {
                stock.merge(e.getKey(), -quantity, Integer::sum);
                items.add(arrayOf(e.getKey(), quantity));
            }
        }
        int sequence = orderSequence.incrementAndGet();
        JsonObject user = email == null ? null : users.get(email);
        JsonObject store = storesBySc.getOrDefault(sc, storesBySc.get("1"));
        String street = form.getOrDefault("street", List.of("")).get(0);
        JsonObject order = obj("id", "11800" + sequence + "-01", "sequence", String.valueOf(sequence), "date", Instant.now().toString(),
                "status", "handling", "hostname", str(store, "hostname"), "sc", sc, "items", items, "shipping", 590000, "discounts", 0,
                "payment", form.getOrDefault("payment", List.of("Tarjeta de crédito")).get(0),
                "receiverName", user == null ? "" : str(user, "name") + " " + str(user, "lastName"), "deliveryWindow", "",
                "courier", "", "street", street, "note", "", "change", 0);
        orders.computeIfAbsent(email == null ? "" : email, k -> Collections.synchronizedList(new ArrayList<>())).add(order);
        return order;
    }

    private static Res paymentPage(Req r, String id) {
        JsonObject payment = payment(id);
        if (payment == null) {
            return html(404, "Pago no encontrado", "<p>El pago " + esc(id) + " no existe.</p>");
        }
        if (r.method.equals("POST") && paidPayments.add(id)) {
            return html(200, "Pago aprobado", "<p id=\"status\">Pagaste " + money(payment.get("amount").getAsLong()) + " a "
                    + esc(str(payment, "merchant")) + ".</p>");
        }
        if (paidPayments.contains(id)) {
            return html(200, "Pago realizado", "<p id=\"status\">Este pago ya fue realizado.</p>");
        }
        return html(200, "Pagar", "<p>" + esc(str(payment, "merchant")) + " · " + esc(str(payment, "description")) + "</p><p>Total: <b>"
                + money(payment.get("amount").getAsLong()) + "</b></p><form method=\"post\"><button type=\"submit\">Pagar</button></form>");
    }

    /* ---------------------------------------------------------------- sign-in, VTEX ID, sessions */

    private static Res signIn(Req r) {
        String form = "<form method=\"post\" action=\"/vtex/sign-in?an=" + esc(String.valueOf(r.q("an"))) + "\">"
                + "<p><label>Correo <input type=\"email\" name=\"email\" required></label></p>"
                + "<p><label>Contraseña <input type=\"password\" name=\"password\" required></label></p>"
                + "<p><button type=\"submit\">Ingresar</button></p></form>";
        if (!r.method.equals("POST")) {
            return html(200, "Ingresa a tu cuenta", form);
        }
        Map<String, List<String>> fields = r.form();
        String email = fields.getOrDefault("email", List.of("")).get(0).trim().toLowerCase(Locale.ROOT);
        String password = fields.getOrDefault("password", List.of("")).get(0);
        JsonObject user = users.get(email);
        if (user == null || !str(user, "password").equals(password)) {
            return html(200, "Ingresa a tu cuenta", "<p class=\"error\">Correo o contraseña incorrectos.</p>" + form);
        }
        String token = tokenFor(email);
        return html(200, "Ingresaste", "<p>Hola, " + esc(str(user, "name")) + ".</p><script>"
                + "if (window.BHAndroid) { BHAndroid.setVtexToken(\"" + token + "\"); }</script>")
                .header("Set-Cookie", "VtexIdclientAutCookie_mercaldas=" + token + "; Path=/; Secure");
    }

    private static Res authenticatedUser(Req r) {
        String email = userOf(r.q("authToken"));
        if (email == null) {
            return new Res(401, "application/json; charset=utf-8", "null".getBytes(StandardCharsets.UTF_8));
        }
        JsonObject user = users.get(email);
        return json(200, obj("userId", UUIDof(email), "user", email, "userType", "F", "name", str(user, "name"),
                "lastName", str(user, "lastName")));
    }

    private static Res sessions(Req r) {
        JsonObject segment;
        if (r.method.equals("POST")) {
            JsonObject body = r.json();
            JsonObject store = null;
            String zip = str(body, "postalCode");
            String geo = str(body, "geoCoordinates");
            for (JsonObject s : storesBySc.values()) {
                if (store == null && s.get("ecommerce").getAsBoolean()) {
                    if (zip != null && strs(arr(s, "ZIPList")).contains(zip.trim())) {
                        store = s;
                    } else if (geo != null && geo.contains(",") && inPolygons(s, geo)) {
                        store = s;
                    }
                }
            }
            if (store == null && zip == null && geo == null) {
                return error(400, "bad_request", "A postal code or geo coordinates are required");
            }
            segment = segment(store == null ? "1" : str(store, "SC"), null, store == null ? null : str(store, "regionId"));
        } else if (r.method.equals("PUT")) {
            String email = userOf(r.cookie("VtexIdclientAutCookie_mercaldas"));
            if (email == null) {
                return unauthorized();
            }
            JsonObject user = users.get(email);
            segment = segment(str(user, "sc"), user.has("priceTables") ? str(user, "priceTables") : "clientes", null);
        } else {
            return error(405, "method_not_allowed", r.method);
        }
        String sessionToken = token(24);
        sessions.put(sessionToken, segment);
        String segmentToken = segmentToken(segment);
        return json(200, obj("sessionToken", sessionToken, "segmentToken", segmentToken))
                .header("Set-Cookie", "vtex_session=" + sessionToken + "; Path=/; Secure")
                .header("Set-Cookie", "vtex_segment=" + segmentToken + "; Path=/; Secure");
    }

    private static boolean inPolygons(JsonObject store, String geo) {
        String[] parts = geo.split(",");
        double lon = Double.parseDouble(parts[0].trim());
        double lat = Double.parseDouble(parts[1].trim());
        for (JsonElement polygon : arr(store, "polygons")) {
            JsonArray points = polygon.getAsJsonArray();
            boolean inside = false;
            for (int i = 0, j = points.size() - 1; i < points.size(); j = i++) {
                double xi = points.get(i).getAsJsonArray().get(0).getAsDouble();
                double yi = points.get(i).getAsJsonArray().get(1).getAsDouble();
                double xj = points.get(j).getAsJsonArray().get(0).getAsDouble();
                double yj = points.get(j).getAsJsonArray().get(1).getAsDouble();
                if ((yi > lat) != (yj > lat) && lon < (xj - xi) * (lat - yi) / (yj - yi) + xi) {
                    inside = !inside;
                }
            }
            if (inside) {
                return true;
            }
        }
        return false;
    }

    private static JsonObject segment(String channel, String priceTables, String regionId) {
        return obj("campaigns", null, "channel", channel, "priceTables", priceTables, "regionId", regionId == null || regionId.isEmpty() ? null : regionId,
                "utm_campaign", null, "utm_source", null, "utmi_campaign", null, "currencyCode", "COP", "currencySymbol", "$",
                "countryCode", "COL", "cultureInfo", "es-CO", "channelPrivacy", "public");
    }

    /** Base64 of the JSON without padding; ASCII JSON never yields '+' or '/', so both decoders accept it. */
    private static String segmentToken(JsonObject segment) {
        StringBuilder text = new StringBuilder(segment.toString());
        while (text.length() % 3 != 0) {
            text.append(' ');
        }
        return Base64.getEncoder().encodeToString(text.toString().getBytes(StandardCharsets.US_ASCII));
    }

    /* ---------------------------------------------------------------- Janis shop back end */

    private static String authUser(Req r) {
        if (isBlank(r.h("X-Auth"))) {
            return null;
        }
        return userOf(r.h("X-Token"));
    }

    private static Res janis(Req r) {
        String p = r.path;
        if (isBlank(r.h("Janis-Client"))) {
            return unauthorized();
        }
        if (p.equals("/api/category/ecommerce")) {
            return json(200, categoryTree(data.getAsJsonArray("categories"), new ArrayList<>(), 5, STORE));
        } else if (p.equals("/api/1/banner")) {
            return banners(r);
        } else if (p.matches("/api/2/user/token/[^/]+/.+")) {
            String email = userOf(p.substring(p.indexOf('/', "/api/2/user/token/".length()) + 1));
            if (email == null) {
                return unauthorized();
            }
            long now = Instant.now().getEpochSecond();
            return json(200, obj("jwt", jwt(obj("sub", email, "iss", "janis", "type", "customer", "iat", now, "exp", now + 86400))));
        }
        String email = authUser(r);
        if (p.startsWith("/api/2/customer/device") && r.method.equals("PUT")) {
            if (email == null) {
                return unauthorized();
            }
            String deviceId = p.substring("/api/2/customer/device".length()).replace("/", "");
            String bodyEmail = str(r.json(), "email");
            if (bodyEmail != null && !bodyEmail.equalsIgnoreCase(email)) {
                return error(403, "forbidden", "The e-mail does not belong to the signed-in customer");
            }
            if (!deviceId.isEmpty()) {
                devices.put(deviceId, email);
            }
            return json(200, obj("deviceId", deviceId, "email", email, "registered", !deviceId.isEmpty()));
        } else if (p.equals("/api/1/order/vtex")) {
            if (email == null) {
                return unauthorized();
            }
            List<JsonObject> own = userOrders(email);
            int page = Math.max(1, intOr(r.q("page"), 1));
            JsonArray out = new JsonArray();
            own.stream().skip((page - 1) * 10L).limit(10).forEach(o -> out.add(orderJson(o, email)));
            return json(200, obj("orders", out, "page", page, "perPage", 10, "total", own.size(),
                    "totalPages", (own.size() + 9) / 10));
        } else if (p.startsWith("/api/1/order/vtex/")) {
            if (email == null) {
                return unauthorized();
            }
            String id = p.substring("/api/1/order/vtex/".length());
            return userOrders(email).stream().filter(o -> str(o, "id").equals(id) || str(o, "sequence").equals(id)).findFirst()
                    .map(o -> json(200, obj("order", orderJson(o, email)))).orElse(error(404, "order_not_found", "Order " + id + " not found"));
        }
        return notFound(r);
    }

    private static Res banners(Req r) {
        String section = r.q("section");
        String platform = r.q("platform");
        boolean onlyActive = "true".equals(r.q("onlyCurrentActive"));
        Instant now = Instant.now();
        JsonArray out = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("banners")) {
            JsonObject b = e.getAsJsonObject();
            boolean active = activeAt(b, now);
            List<String> platforms = strs(arr(b, "platforms"));
            if ((section == null || section.equals(str(b, "section"))) && (onlyActive ? active : true)
                    && (platform == null || platforms.isEmpty() || platforms.contains(platform))) {
                out.add(obj("id", str(b, "id"), "src", str(b, "image"), "link", str(b, "link"),
                        "trackingId", "utm_source=app&utm_campaign=banner-" + str(b, "id"), "active", active,
                        "section", str(b, "section"), "platform", platform, "start", str(b, "start"), "end", str(b, "end")));
            }
        }
        return json(200, obj("banners", out));
    }

    private static List<JsonObject> userOrders(String email) {
        List<JsonObject> own = new ArrayList<>(orders.getOrDefault(email, List.of()));
        own.sort(Comparator.comparing((JsonObject o) -> str(o, "date")).reversed());
        return own;
    }

    /** An order with its amounts in cents, computed from its items and the catalogue. */
    private static JsonObject orderJson(JsonObject order, String email) {
        JsonObject user = users.get(email);
        long subtotal = 0;
        long tax = 0;
        JsonArray items = new JsonArray();
        for (JsonElement e : arr(order, "items")) {
            String skuId = e.getAsJsonArray().get(0).getAsString();
            int quantity = e.getAsJsonArray().get(1).getAsInt();
            JsonObject sku = skus.get(skuId);
            JsonObject p = productOfSku.get(skuId);
            long price = Math.round(sku.get("price").getAsDouble() * 100);
            long itemTax = Math.round(sku.get("price").getAsDouble() * p.get("iva").getAsDouble());
            subtotal += price * quantity;
            tax += itemTax * quantity;
            items.add(obj("id", skuId, "productId", str(p, "id"), "name", str(sku, "name"), "quantity", quantity,
                    "price", price, "listPrice", Math.round(sku.get("list").getAsDouble() * 100), "tax", itemTax, "sellerId", "1",
                    "measurementUnit", "un", "unitMultiplier", 1.0,
                    "available", available(p, skuId, str(order, "sc")) > 0,
                    "imageUrl", STORE + "/arquivos/ids/" + (150000 + Integer.parseInt(skuId)) + "/" + linkText(p) + ".png"));
        }
        long shipping = order.get("shipping").getAsLong();
        long discounts = order.get("discounts").getAsLong();
        String status = str(order, "status");
        return obj("id", str(order, "id"), "sequence", str(order, "sequence"), "creationDate", str(order, "date"),
                "status", status, "statusDescription", Map.of("invoiced", "Facturado", "canceled", "Cancelado").getOrDefault(status, "En preparación"), "hostname", str(order, "hostname"),
                "value", subtotal + tax + shipping - discounts, "subtotal", subtotal, "tax", tax,
                "shipping", shipping, "discounts", discounts, "change", order.get("change").getAsLong(), "note", str(order, "note"),
                "paymentName", str(order, "payment"), "receiverName", str(order, "receiverName"),
                "deliveryWindow", str(order, "deliveryWindow"), "courier", str(order, "courier"), "shippingStreet", str(order, "street"),
                "email", email, "userName", user == null ? "" : str(user, "name") + " " + str(user, "lastName"),
                "userPhone", user == null ? "" : str(user, "phone"), "items", items);
    }

    /* ---------------------------------------------------------------- platform back end */

    private static Res platform(Req r) {
        String p = r.path;
        if (isBlank(r.h("Janis-Client"))) {
            return unauthorized();
        }
        if (p.equals("/api/2/cart/minvalue")) {
            JsonObject store = storesBySc.values().stream().filter(s -> str(s, "storename").equals(r.h("janis-website")))
                    .findFirst().orElse(storesBySc.get("1"));
            return json(200, obj("code", 1, "value", store.get("minCartValue").getAsLong()));
        } else if (p.equals("/api/2/cart/simulate") && r.method.equals("POST")) {
            return simulate(r);
        }
        String email = authUser(r);
        if (email == null) {
            return unauthorized();
        }
        if (p.equals("/api/1/list")) {
            if (r.method.equals("GET")) {
                String customer = r.q("customerEmail");
                if (customer != null && !customer.equalsIgnoreCase(email)) {
                    return error(403, "forbidden", "Lists of another customer");
                }
                JsonArray out = new JsonArray();
                lists.values().stream().filter(l -> l.email.equals(email)).sorted(Comparator.comparingInt(l -> l.id))
                        .forEach(l -> out.add(listJson(l)));
                return json(200, obj("lists", out));
            } else if (r.method.equals("PUT")) {
                JsonObject body = r.json();
                String name = str(body, "name");
                if (isBlank(name)) {
                    return error(400, "invalid_name", "The list needs a name");
                }
                if (lists.values().stream().anyMatch(l -> l.email.equals(email) && l.name.equalsIgnoreCase(name.trim()))) {
                    return error(400, "list_already_exists", "A list named " + name + " already exists");
                }
                ShoppingList list = new ShoppingList(listIds.incrementAndGet(), name.trim(), email);
                lists.put(list.id, list);
                return json(200, listJson(list));
            }
        }
        Matcher m = LIST.matcher(p);
        if (m.matches()) {
            ShoppingList list = lists.get(Integer.parseInt(m.group(2)));
            if (list == null || !list.email.equals(email)) {
                return error(404, "list_not_found", "List " + m.group(2) + " not found");
            }
            boolean skuPath = p.contains("/sku/");
            if (!skuPath && r.method.equals("DELETE")) {
                lists.remove(list.id);
                return json(200, obj("success", true, "id", list.id));
            } else if (skuPath && r.method.equals("GET")) {
                return json(200, listJson(list));
            } else if (skuPath && r.method.equals("POST")) {
                Map<String, Integer> lines = new LinkedHashMap<>();
                for (JsonElement e : arr(r.json(), "skus")) {
                    String skuId = str(e.getAsJsonObject(), "skuId");
                    int quantity = e.getAsJsonObject().has("quantity") ? e.getAsJsonObject().get("quantity").getAsInt() : 1;
                    if (!skus.containsKey(skuId)) {
                        return error(400, "invalid_sku", "SKU " + skuId + " does not exist");
                    }
                    if (quantity > 0) {
                        lines.put(skuId, quantity);
                    }
                }
                synchronized (list.skus) {
                    list.skus.clear();
                    list.skus.putAll(lines);
                }
                return json(200, obj("success", true, "id", list.id));
            } else if (skuPath && r.method.equals("DELETE")) {
                List<String> ids = new ArrayList<>(r.form().getOrDefault("skuIds", List.of()));
                ids.forEach(list.skus::remove);
                return json(200, obj("success", true, "id", list.id));
            }
        }
        if (p.equals("/api/2/generate/payment") && r.method.equals("POST")) {
            JsonObject body = r.json();
            String id = str(body, "paymentId");
            JsonObject payment = id == null ? null : payment(id);
            if (payment == null) {
                return json(200, obj("success", false, "redirectUrl", null, "errorMessages", arrayOf("Pago no encontrado")));
            }
            if (paidPayments.contains(id)) {
                return json(200, obj("success", false, "redirectUrl", null, "errorMessages", arrayOf("El pago ya fue realizado")));
            }
            return json(200, obj("success", true, "redirectUrl", STORE + "/payment/" + enc(id) + "?email=" + enc(email),
                    "errorMessages", new JsonArray()));
        }
        return notFound(r);
    }

    private static JsonObject listJson(ShoppingList list) {
        JsonArray lines = new JsonArray();
        new ArrayList<>(list.skus.entrySet()).forEach(e -> lines.add(obj("skuId", e.getKey(), "quantity", e.getValue())));
        return obj("id", list.id, "name", list.name, "customerEmail", list.email, "skus", lines);
    }

    private static JsonObject payment(String id) {
        for (JsonElement e : data.getAsJsonArray("payments")) {
            if (str(e.getAsJsonObject(), "id").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** Prices the items sent (cents), caps quantities to stock and marks those out of stock. */
    private static Res simulate(Req r) {
        JsonObject body = r.json();
        String sc = str(body, "sc") == null ? "1" : str(body, "sc");
        long itemsTotal = 0;
        long discounts = 0;
        long taxes = 0;
        JsonArray items = new JsonArray();
        JsonArray messages = new JsonArray();
        for (JsonElement e : arr(body, "items")) {
            JsonObject request = e.getAsJsonObject();
            String id = str(request, "id");
            int quantity = request.has("quantity") ? request.get("quantity").getAsInt() : 1;
            JsonObject sku = skus.get(id);
            JsonObject p = productOfSku.get(id);
            JsonObject line = obj("id", id, "seller", str(request, "seller") == null ? "1" : str(request, "seller"),
                    "requestedQuantity", quantity);
            int available = sku == null ? 0 : available(p, id, sc);
            if (sku == null) {
                line.addProperty("quantity", quantity);
                line.addProperty("availability", "withoutStock");
                messages.add("El artículo " + id + " no existe");
                items.add(line);
                continue;
            }
            long price = Math.round(sku.get("price").getAsDouble() * 100);
            long list = Math.round(sku.get("list").getAsDouble() * 100);
            line.addProperty("name", str(sku, "name"));
            line.addProperty("listPrice", list);
            line.addProperty("price", price);
            if (available <= 0) {
                line.addProperty("quantity", quantity);
                line.addProperty("availability", "withoutStock");
                line.addProperty("sellingPrice", price);
                messages.add("El artículo " + str(sku, "name") + " no tiene stock");
                items.add(line);
                continue;
            }
            int q = Math.min(quantity, available);
            if (q < quantity) {
                messages.add("La cantidad de " + str(sku, "name") + " se ajustó a " + q);
            }
            JsonArray tags = new JsonArray();
            long discount = promotionDiscount(p, sku, sc, q, price, tags);
            long tax = Math.round(sku.get("price").getAsDouble() * p.get("iva").getAsDouble()) * q;
            line.addProperty("quantity", q);
            line.addProperty("availability", "available");
            line.addProperty("sellingPrice", price - discount / q);
            line.addProperty("tax", tax);
            line.add("priceTags", tags);
            items.add(line);
            itemsTotal += price * q;
            discounts += discount;
            taxes += tax;
        }
        JsonArray totalizers = new JsonArray();
        if (itemsTotal > 0) {
            totalizers.add(obj("id", "Items", "name", "Total de los artículos", "value", itemsTotal));
        }
        if (discounts > 0) {
            totalizers.add(obj("id", "Discounts", "name", "Total de descuentos", "value", -discounts));
        }
        if (taxes > 0) {
            totalizers.add(obj("id", "Tax", "name", "Impuestos", "value", taxes));
        }
        return json(200, obj("value", itemsTotal - discounts + taxes, "totalizers", totalizers, "items", items,
                "salesChannel", sc, "postalCode", str(body, "zip"), "messages", messages));
    }

    private static long promotionDiscount(JsonObject p, JsonObject sku, String sc, int quantity, long price, JsonArray tags) {
        Instant now = Instant.now();
        List<JsonObject> applicable = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("promotions")) {
            JsonObject promo = e.getAsJsonObject();
            List<String> channels = strs(arr(promo, "sales_channels"));
            if (activeAt(promo, now) && (channels.isEmpty() || channels.contains(sc)) && promotionApplies(promo, p, sku)) {
                applicable.add(promo);
            }
        }
        applicable.sort(Comparator.comparingInt(x -> intOr(str(x, "priority"), 99)));
        long total = 0;
        boolean exclusiveTaken = false;
        for (JsonObject promo : applicable) {
            boolean cumulative = promo.has("cumulative") && promo.get("cumulative").getAsBoolean();
            if (!cumulative && exclusiveTaken) {
                continue;
            }
            double value = promo.has("value") ? promo.get("value").getAsDouble() : 0;
            long discount;
            switch (String.valueOf(str(promo, "discountType"))) {
                case "percentage":
                    discount = Math.round(price * quantity * value / 100);
                    break;
                case "nominal":
                    discount = Math.min(Math.round(value * 100), price) * quantity;
                    break;
                case "2x1":
                    discount = (quantity / 2) * price;
                    break;
                default:
                    discount = 0;
            }
            if (discount > 0) {
                total += discount;
                exclusiveTaken |= !cumulative;
                tags.add(obj("name", str(promo, "name"), "identifier", str(promo, "code"), "value", -discount));
            }
        }
        return Math.min(total, price * quantity);
    }

    private static boolean promotionApplies(JsonObject promo, JsonObject p, JsonObject sku) {
        String skuId = str(sku, "id");
        String ref = "R" + skuId;
        List<String> categoryIds = categoryIds(p);
        boolean excluded = strs(arr(promo, "exclude_skus")).contains(skuId)
                || strs(arr(promo, "exclude_categories")).stream().anyMatch(categoryIds::contains)
                || strs(arr(promo, "exclude_sku_prefixes")).stream().anyMatch(ref::startsWith);
        return !excluded && (strs(arr(promo, "skus")).contains(skuId) || strs(arr(promo, "skus_group_2")).contains(skuId)
                || strs(arr(promo, "products")).contains("R" + str(p, "id")) || strs(arr(promo, "brands")).contains(str(p, "brand"))
                || strs(arr(promo, "categories")).stream().anyMatch(categoryIds::contains)
                || strs(arr(promo, "sku_prefixes")).stream().anyMatch(ref::startsWith));
    }

    /* ---------------------------------------------------------------- cards and coupons */

    private static Res cards(Req r) {
        String document = r.q("documento");
        if (isBlank(document) || !document.trim().matches("\\d{5,12}")) {
            return json(200, obj("message", "El documento no es válido"));
        }
        JsonArray out = new JsonArray();
        users.values().stream().filter(u -> str(u, "document").equals(document.trim()))
                .forEach(u -> arr(u, "cards").forEach(c -> out.add(obj("clientNumber", c.getAsString()))));
        return json(200, out);
    }

    private static Set<String> cardsOf(String clientOrDocument) {
        Set<String> out = new LinkedHashSet<>();
        for (JsonObject u : users.values()) {
            List<String> own = strs(arr(u, "cards"));
            if (own.contains(clientOrDocument)) {
                out.add(clientOrDocument);
            } else if (str(u, "document").equals(clientOrDocument)) {
                out.addAll(own);
            }
        }
        return out;
    }

    private static List<JsonObject> couponsOf(String card) {
        Instant now = Instant.now();
        List<JsonObject> out = new ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("coupons")) {
            JsonObject c = e.getAsJsonObject();
            if (strs(arr(c, "cards")).contains(card) && activeAt(c, now)) {
                out.add(c);
            }
        }
        return out;
    }

    private static String couponKey(String card, JsonObject c) {
        return card + "|" + str(c, "offer");
    }

    private static JsonObject couponJson(String card, JsonObject c) {
        boolean enabled = couponStates.getOrDefault(couponKey(card, c), false);
        JsonObject o = obj("enabled", enabled, "offerCode", c.get("offer").getAsLong(),
                "titles", arrayOf(str(c, "title"), str(c, "subtitle")), "tags", c.get("tags"), "link", str(c, "link"),
                "pictureThumb", str(c, "image"), "creationDate", str(c, "start"), "expirationDate", str(c, "end"),
                "termsAndConditions", str(c, "terms"));
        if (enabled && c.has("plu")) {
            o.addProperty("couponCode", c.get("plu").getAsLong());
        }
        return o;
    }

    /**
     * Coupons and offers of a client's cards: listed per card, switched one by one (by offer code,
     * or by coupon code once enabled; an enabled offer has none and comes as 0) or all at once, and
     * the printed-coupons choice. The path's client is a card number or an identity document.
     */
    private static Res coupons(Req r) {
        if (isBlank(r.h("Janis-Client"))) {
            return unauthorized();
        }
        String[] parts = r.path.substring("/clients/".length()).split("/");
        Set<String> cards = cardsOf(parts[0]);
        if (cards.isEmpty()) {
            return error(404, "client_not_found", "Client " + parts[0] + " not found");
        }
        JsonObject body = r.json();
        boolean enabled = !body.has("enabled") || body.get("enabled").getAsBoolean();
        if (parts.length == 2 && parts[1].equals("coupons-offers") && r.method.equals("GET")) {
            JsonArray out = new JsonArray();
            cards.forEach(card -> couponsOf(card).forEach(c -> out.add(couponJson(card, c))));
            return json(200, out);
        } else if (parts.length == 3 && parts[1].equals("coupons-offers") && r.method.equals("PUT")) {
            String code = parts[2];
            for (String card : cards) {
                for (JsonObject c : couponsOf(card)) {
                    boolean on = couponStates.getOrDefault(couponKey(card, c), false);
                    if (code.equals(str(c, "offer")) || code.equals(str(c, "plu")) || (code.equals("0") && on && !c.has("plu"))) {
                        couponStates.put(couponKey(card, c), enabled);
                        return json(200, couponJson(card, c));
                    }
                }
            }
            return error(404, "coupon_not_found", "Coupon " + code + " not found");
        } else if (parts.length == 2 && parts[1].equals("all-coupons") && r.method.equals("PUT")) {
            int updated = 0;
            for (String card : cards) {
                for (JsonObject c : couponsOf(card)) {
                    couponStates.put(couponKey(card, c), enabled);
                    updated++;
                }
            }
            return json(200, obj("enabled", enabled, "updated", updated));
        } else if (parts.length == 1 && r.method.equals("PUT")) {
            boolean seen = body.has("seen") && body.get("seen").getAsBoolean();
            cards.forEach(card -> printedCoupons.put(card, seen));
            return json(200, obj("seen", seen));
        }
        return notFound(r);
    }

    /* ---------------------------------------------------------------- tokens */

    private static String jwt(JsonObject payload) {
        String head = b64url("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String body = b64url(payload.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + body + "." + b64url(hmac(head + "." + body));
    }

    /** The e-mail a valid, unexpired token was issued for, or null. */
    private static String userOf(String token) {
        if (token == null) {
            return null;
        }
        String[] parts = token.trim().split("\\.");
        try {
            if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8))
                    .getAsJsonObject();
            String email = str(payload, "sub");
            return payload.get("exp").getAsLong() > Instant.now().getEpochSecond() && users.containsKey(email) ? email : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static byte[] hmac(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return b64url(b);
    }

    private static String UUIDof(String email) {
        return java.util.UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8)).toString();
    }

    /* ---------------------------------------------------------------- data helpers */

    private static boolean soldIn(JsonObject p, String sc) {
        return sc == null || !p.has("sc") || strs(arr(p, "sc")).contains(sc);
    }

    private static List<JsonObject> skuList(JsonObject p) {
        List<JsonObject> out = new ArrayList<>();
        arr(p, "skus").forEach(e -> out.add(e.getAsJsonObject()));
        return out;
    }

    private static double minPrice(JsonObject p) {
        return skuList(p).stream().mapToDouble(s -> s.get("price").getAsDouble()).min().orElse(0);
    }

    private static int leaf(JsonObject p) {
        return p.get("category").getAsInt();
    }

    private static boolean inCategory(JsonObject p, int categoryId) {
        return categoryPath(leaf(p)).stream().anyMatch(c -> c.get("id").getAsInt() == categoryId);
    }

    /** The categories from the root down to the given one. */
    private static List<JsonObject> categoryPath(int id) {
        List<JsonObject> path = new ArrayList<>();
        for (Integer at = id; at != null; at = parents.get(at)) {
            path.add(0, categories.get(at));
        }
        return path;
    }

    private static List<String> categoryIds(JsonObject p) {
        return categoryPath(leaf(p)).stream().map(c -> str(c, "id")).collect(Collectors.toList());
    }

    /** Whether now falls between the object's start (included) and end. */
    private static boolean activeAt(JsonObject o, Instant now) {
        return !now.isBefore(Instant.parse(str(o, "start"))) && now.isBefore(Instant.parse(str(o, "end")));
    }

    private static List<JsonObject> matching(String sc, Predicate<JsonObject> filter) {
        return products.values().stream().filter(p -> soldIn(p, sc) && filter.test(p)).collect(Collectors.toList());
    }

    /** A SKU's stock, none where its product is not sold in the channel. */
    private static int available(JsonObject p, String skuId, String sc) {
        return soldIn(p, sc) ? stock.getOrDefault(skuId, 0) : 0;
    }

    /** [spec id, value, spec name] triples of a product's specifications and its SKUs' variations. */
    private static List<String[]> specValues(JsonObject p) {
        JsonObject ids = data.getAsJsonObject("specIds");
        List<String[]> out = new ArrayList<>();
        p.getAsJsonObject("specs").entrySet().stream().filter(e -> ids.has(e.getKey()))
                .forEach(e -> out.add(new String[]{ids.get(e.getKey()).getAsString(), e.getValue().getAsString(), e.getKey()}));
        for (JsonObject s : skuList(p)) {
            if (s.has("variations")) {
                s.getAsJsonObject("variations").entrySet().stream().filter(e -> ids.has(e.getKey()))
                        .forEach(e -> out.add(new String[]{ids.get(e.getKey()).getAsString(), e.getValue().getAsString(), e.getKey()}));
            }
        }
        return out;
    }

    private static String brandName(JsonObject p) {
        return data.getAsJsonObject("brands").get(str(p, "brand")).getAsString();
    }

    private static String linkText(JsonObject p) {
        return key(str(p, "name")).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    /** A path segment as the app writes it: accents stripped, spaces as dashes, commas dropped. */
    private static String slug(String name) {
        return stripAccents(name).replace(" ", "-").replace(",", "");
    }

    /** Comparison form: accents stripped, lower case. */
    private static String key(String text) {
        return stripAccents(text).toLowerCase(Locale.ROOT);
    }

    private static String stripAccents(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    private static String money(long cents) {
        return "$ " + String.format(Locale.ROOT, "%,d", Math.round(cents / 100.0)).replace(',', '.');
    }

    private static List<String> segments(String rest) {
        return Arrays.stream(rest.split("/")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static List<String> strs(JsonArray array) {
        List<String> out = new ArrayList<>();
        array.forEach(e -> out.add(e.getAsString()));
        return out;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            o.add((String) keysAndValues[i], element(keysAndValues[i + 1]));
        }
        return o;
    }

    private static JsonArray arrayOf(Object... values) {
        JsonArray a = new JsonArray();
        for (Object v : values) {
            a.add(element(v));
        }
        return a;
    }

    private static JsonElement element(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof String) {
            return new JsonPrimitive((String) v);
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof List) {
            return arrayOf(((List<?>) v).toArray());
        }
        throw new IllegalArgumentException(String.valueOf(v));
    }

    private static int intOr(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private static String esc(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String enc(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String decodePath(String raw) {
        return Arrays.stream(raw.split("/", -1)).map(s -> URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8))
                .collect(Collectors.joining("/"));
    }

    private static void parseForm(String raw, Map<String, List<String>> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }
}
