/*
 * Stand-in for the game's account server (a game's own server is not rebuilt): a plain HTTP
 * server on a free localhost port, JSON in and out, accounts kept in memory. Each reply is
 * {"ret": 0, ...} or {"ret": 1, "msg": why}. Mail it would send (verification codes, a found
 * account name) goes to `mailbox`, which the run that plays the user reads. It also makes pay
 * orders (/pay/create_order) for the goods that addProduct puts on sale.
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AccountServer {

    private interface Handler {
        JSONObject handle(JSONObject request) throws Exception;
    }

    static class Account {
        String name, pwd, email = "", token, device;
        int logins;
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    /** The last mail each address got: a 6-digit code, or "account: <name>". */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();
    /** Goods on sale: name -> {price, Google Play product id}; addProduct fills it. */
    private final Map<String, String[]> products = new HashMap<>();
    /** The orders made, as {order id, account, platform, product name}. */
    public final List<String[]> orders = Collections.synchronizedList(new ArrayList<>());
    /** The merchant settings the orders are made with. */
    private final String wxAppId = "wx0000000000000000", wxPartnerId = "1900000001", alipayAppId = "2021000000000001";
    private final String payKey = Long.toHexString(random.nextLong());
    /** Data reports as "key=count", oldest first. */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());

    public AccountServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        on("/user/register", this::register);
        on("/user/login", this::login);
        on("/user/guest", this::guest);
        on("/user/send_code", this::sendCode);
        on("/user/login_code", this::loginCode);
        on("/user/bind_email", this::bindEmail);
        on("/user/find_account", this::findAccount);
        on("/user/verify_code", this::verifyCode);
        on("/user/set_pwd", this::setPwd);
        on("/pay/create_order", this::createOrder);
        on("/report", q -> {
            reports.add(q.getString("key") + "=" + q.getInt("count"));
            return ok();
        });
        page("/help", "Help: log in with your account name or email.");
        page("/xieyi", "User agreement: play fair.");
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** An account made beforehand, as if registered earlier (email "" for none). */
    public synchronized void addAccount(String name, String pwd, String email) {
        newAccount(name).pwd = pwd;
        accounts.get(name).email = email;
    }

    /** A good on sale at that price, bought on Google Play as googleProductId. */
    public synchronized void addProduct(String name, String price, String googleProductId) {
        products.put(name, new String[]{price, googleProductId});
    }

    private void on(String path, Handler handler) {
        http.createContext(path, exchange -> {
            JSONObject reply;
            try {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                synchronized (this) {
                    reply = handler.handle(body.isEmpty() ? new JSONObject() : new JSONObject(body));
                }
            } catch (Exception e) {
                reply = fail("bad request: " + e);
            }
            send(exchange, reply.toString(), "application/json; charset=utf-8");
        });
    }

    private void page(String path, String text) {
        http.createContext(path, exchange -> send(exchange, "<html><body><p>" + text + "</p></body></html>", "text/html; charset=utf-8"));
    }

    private static void send(com.sun.net.httpserver.HttpExchange exchange, String text, String type) throws IOException {
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ret", 0);
    }

    private static JSONObject fail(String msg) {
        try {
            return new JSONObject().put("ret", 1).put("msg", msg);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String digits(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }

    private Account newAccount(String name) {
        Account a = new Account();
        a.name = name;
        a.token = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        accounts.put(name, a);
        return a;
    }

    private Account byEmail(String email) {
        for (Account a : accounts.values()) {
            if (!email.isEmpty() && email.equals(a.email)) {
                return a;
            }
        }
        return null;
    }

    private Account byToken(String token) {
        for (Account a : accounts.values()) {
            if (a.token.equals(token)) {
                return a;
            }
        }
        return null;
    }

    /** A code is good once: the one last sent for this use to this address. */
    private boolean takeCode(String type, String email, String code) {
        if (!code.equals(codes.get(type + ":" + email))) {
            return false;
        }
        codes.remove(type + ":" + email);
        return true;
    }

    private JSONObject loggedIn(Account a) throws Exception {
        a.logins++;
        return ok().put("account", a.name).put("token", a.token).put("email", a.email).put("first", a.logins == 1);
    }

    private JSONObject register(JSONObject q) throws Exception {
        String name = q.getString("account");
        if (accounts.containsKey(name) || byEmail(name) != null) {
            return fail("This account name is taken");
        }
        Account a = newAccount(name);
        a.pwd = q.getString("pwd");
        a.device = q.optString("device");
        return loggedIn(a);
    }

    /** By account name or bound email, with the password or the token of an earlier login. */
    private JSONObject login(JSONObject q) throws Exception {
        String account = q.getString("account");
        Account a = accounts.containsKey(account) ? accounts.get(account) : byEmail(account);
        boolean good = a != null && (q.has("token") ? a.token.equals(q.getString("token"))
                : a.pwd != null && a.pwd.equals(q.optString("pwd")));
        return good ? loggedIn(a) : fail("Wrong account or password");
    }

    /** One guest account per device id. */
    private JSONObject guest(JSONObject q) throws Exception {
        String device = q.getString("device");
        for (Account a : accounts.values()) {
            if (a.pwd == null && device.equals(a.device)) {
                return loggedIn(a);
            }
        }
        Account a = newAccount("guest" + digits(8));
        a.device = device;
        return loggedIn(a);
    }

    /** type "login", "bind" or "reset". */
    private JSONObject sendCode(JSONObject q) throws Exception {
        String email = q.getString("email");
        String type = q.getString("type");
        if (type.equals("reset") && byEmail(email) == null) {
            return fail("No account uses this email");
        }
        if (type.equals("bind") && byEmail(email) != null) {
            return fail("This email is already bound to an account");
        }
        String code = digits(6);
        codes.put(type + ":" + email, code);
        mailbox.put(email, code);
        return ok();
    }

    /** Logs in the account of that email, made on its first code login. */
    private JSONObject loginCode(JSONObject q) throws Exception {
        String email = q.getString("email");
        if (!takeCode("login", email, q.getString("code"))) {
            return fail("Wrong verification code");
        }
        Account a = byEmail(email);
        if (a == null) {
            a = newAccount(email);
            a.email = email;
        }
        return loggedIn(a);
    }

    private JSONObject bindEmail(JSONObject q) throws Exception {
        Account a = byToken(q.getString("token"));
        String email = q.getString("email");
        if (a == null) {
            return fail("Please log in again");
        }
        if (!takeCode("bind", email, q.getString("code"))) {
            return fail("Wrong verification code");
        }
        a.email = email;
        return ok();
    }

    /** Mails the account name bound to that email. */
    private JSONObject findAccount(JSONObject q) throws Exception {
        String email = q.getString("email");
        Account a = byEmail(email);
        if (a == null) {
            return fail("No account uses this email. ");
        }
        if (a.name.equals(email)) {
            return fail("This email is itself the account: log in with it. ");
        }
        mailbox.put(email, "account: " + a.name);
        return ok();
    }

    /** Checks a reset code; the reply's token lets set_pwd change that account's password. */
    private JSONObject verifyCode(JSONObject q) throws Exception {
        String email = q.getString("email");
        if (!takeCode(q.getString("type"), email, q.getString("code"))) {
            return fail("Wrong verification code");
        }
        return ok().put("token", byEmail(email).token);
    }

    private JSONObject setPwd(JSONObject q) throws Exception {
        Account a = byToken(q.getString("token"));
        if (a == null) {
            return fail("Please log in again");
        }
        a.pwd = q.getString("pwd");
        return ok();
    }

    /**
     * An order for a product on sale at its price, paid on platform "wx", "alipay" or "google":
     * order_info is what that platform's client is handed (WeChat's signed pay request, Alipay's
     * order string, the Google Play product).
     */
    private JSONObject createOrder(JSONObject q) throws Exception {
        String name = q.optString("product_name");
        String[] product = products.get(name);
        if (product == null || !product[0].equals(q.optString("price"))) {
            return fail("Unknown product");
        }
        String orderId = "ORD" + digits(12);
        Object info;
        switch (q.optString("platform")) {
            case "wx":
                JSONObject wx = new JSONObject().put("appid", wxAppId).put("partnerid", wxPartnerId)
                        .put("prepayid", "wx" + digits(20)).put("noncestr", Long.toHexString(random.nextLong()))
                        .put("timestamp", String.valueOf(System.currentTimeMillis() / 1000)).put("package", "Sign=WXPay");
                info = wx.put("sign", md5(signed(wx, "&key=" + payKey)).toUpperCase());
                break;
            case "alipay":
                JSONObject biz = new JSONObject().put("out_trade_no", orderId).put("total_amount", product[0])
                        .put("subject", name).put("product_code", "QUICK_MSECURITY_PAY");
                JSONObject ali = new JSONObject().put("app_id", alipayAppId).put("method", "alipay.trade.app.pay")
                        .put("charset", "utf-8").put("version", "1.0").put("biz_content", biz.toString())
                        .put("timestamp", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date()));
                String query = signed(ali, "");
                info = query + "&sign=" + md5(query + payKey);
                break;
            case "google":
                info = new JSONObject().put("productid", product[1]).put("orderid", orderId);
                break;
            default:
                return fail("Unknown platform");
        }
        orders.add(new String[]{orderId, q.optString("account"), q.optString("platform"), name});
        return ok().put("order_info", info);
    }

    /** key=value pairs in key order, joined by "&", then tail. */
    private static String signed(JSONObject o, String tail) throws Exception {
        List<String> keys = new ArrayList<>();
        o.keys().forEachRemaining(keys::add);
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder();
        for (String k : keys) {
            sb.append(sb.length() == 0 ? "" : "&").append(k).append('=').append(o.getString(k));
        }
        return sb.append(tail).toString();
    }

    private static String md5(String s) throws Exception {
        byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new java.math.BigInteger(1, d));
    }
}
