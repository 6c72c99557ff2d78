// Stand-in of the app's REST backend: a small HTTP server (the JDK's com.sun.net.httpserver) on
// 127.0.0.1 that answers the endpoints the app calls, with the forms and replies its code reads.
// The signed-in user is known by the HTTP header "token: <AccessToken.token>" that RestManager
// sends; a signed-in endpoint without a valid token answers code 0 with the message "登录无效".
// Tests start it in-process (start(port, acceptDelayMillis, dataDir)); main() runs it alone:
//   java stubs.server.StubServer [port] [doctorAcceptDelayMillis] [dataDir]
package stubs.server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

    private final HttpServer server;
    private final Store store;
    private volatile boolean answering = true;

    private StubServer(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** port 0 takes any free port; port() tells which. */
    public static StubServer start(int port, long doctorAcceptDelayMillis, File dataDir) throws IOException {
        final Store store = new Store(dataDir, doctorAcceptDelayMillis);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final StubServer stub = new StubServer(server, store);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if (stub.answering) {
                        stub.handle(exchange);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** false: requests are closed with no reply, as when the server can't be reached; its state is kept. */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** The last SMS code sent to this mobile (what the phone would show), or null. */
    public String smsCode(String mobile) {
        return store.smsCode(mobile);
    }

    /** The feedback that this mobile's user sent, oldest first (detail, status, lstPic, time). */
    public List<Map<String, Object>> feedback(String mobile) {
        return store.feedback(mobile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8899;
        long delay = args.length > 1 ? Long.parseLong(args[1]) : 30000;
        File dataDir = new File(args.length > 2 ? args[2] : "stubs/server/data");
        StubServer stub = start(port, delay, dataDir);
        System.out.println("Stand-in server on " + stub.url() + " (data " + dataDir.getAbsolutePath()
                + ", doctors accept after " + delay + " ms)");
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> p = new HashMap<String, String>();
        Map<String, byte[]> files = new HashMap<String, byte[]>();
        parseForm(exchange.getRequestURI().getRawQuery(), p);
        byte[] body = readAll(exchange.getRequestBody());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8), p);
        } else if (contentType != null && contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType, p, files);
        }
        String userId = store.userIdForToken(exchange.getRequestHeaders().getFirst("token"));
        String base = url();

        // files served by GET
        if (path.equals("/SDpic/common/picSelect")) {
            Store.Picture picture = store.picture(p.get("gid"));
            if (picture == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, picture.contentType, picture.bytes);
            }
            return;
        }
        if (path.startsWith("/SDvid/") || path.startsWith("/SDfw/")) {
            String name = path.substring(path.indexOf('/', 1) + 1);
            File file = store.seedFile(path.startsWith("/SDvid/") ? "video" : "firmware", name);
            if (file == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, path.startsWith("/SDvid/") ? "video/mp4" : "application/octet-stream",
                        Files.readAllBytes(file.toPath()));
            }
            return;
        }
        if (path.startsWith("/SDtb/") && path.endsWith(".html")) {
            String page = store.articlePage(path.substring(6, path.length() - 5), base);
            if (page == null) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
            }
            return;
        }

        Map<String, Object> reply;
        // endpoints open to everyone
        if (path.equals("/SDP/user/identityCodeValidate")) {
            reply = store.identityCode(p.get("mobile"), p.get("type"));
        } else if (path.equals("/SDP/user/regist")) {
            reply = store.regist(p.get("mobile"), p.get("identityCode"), p.get("pwd"));
        } else if (path.equals("/SDP/user/login")) {
            reply = store.login(p.get("mobile"), p.get("pwd"));
        } else if (path.equals("/SDP/recovered/selectDefaultPlan")) {
            reply = store.defaultPlan();
        } else if (path.equals("/SDP/recovered/planOperDetail")) {
            reply = store.operDetail(p.get("gid"), base);
        } else if (path.equals("/SDP/recovered/getDeviceVersion")) {
            reply = store.deviceVersion(p.get("version"), p.get("type"), base);
        } else if (path.equals("/SDP/textbook/tbSummary")) {
            reply = store.tbSummary(userId, p.get("keyword"), p.get("currId"), intOf(p.get("count"), 10),
                    intOf(p.get("category"), 0), p.get("isFav"));
        } else if (path.equals("/SDP/textbook/tbDetail")) {
            reply = store.tbDetail(userId, p.get("gid"), base);
        } else if (path.equals("/SDpic/common/picUpload")) {
            reply = store.upload(files.get("imgData"));
        } else if (!isSignedInPath(path)) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        } else if (userId == null) {
            reply = Store.fail(Store.MSG_TOKEN_INVALID);
        // endpoints of the signed-in user
        } else if (path.equals("/SDP/user/select")) {
            reply = store.userSelect(p.get("userSelectGid"));
        } else if (path.equals("/SDP/user/update")) {
            reply = store.updateUser(userId, p);
        } else if (path.equals("/SDP/user/changePwd")) {
            reply = store.changePwd(userId, p.get("oldPwd"), p.get("newPwd"));
        } else if (path.equals("/SDP//feedback/feedbackAdd")) {
            reply = store.feedbackAdd(userId, p.get("detail"), p.get("status"), p.get("lstPic"));
        } else if (path.equals("/SDP/chat/doctorSearch")) {
            reply = store.doctorSearch(userId, p.get("doctorId"));
        } else if (path.equals("/SDP/chat/checkIn")) {
            reply = store.checkIn(userId, p.get("doctorId"), p.get("type"), p.get("msg"));
        } else if (path.equals("/SDP/user/doctorList")) {
            reply = store.doctorList(userId);
        } else if (path.equals("/SDP/user/planList")) {
            reply = store.planList(userId);
        } else if (path.equals("/SDP/user/userTemplateBinding")) {
            reply = store.templateBinding(userId, p.get("gid"));
        } else if (path.equals("/SDP/recovered/taskList")) {
            reply = store.taskList(userId);
        } else if (path.equals("/SDP/recovered/operRecord")) {
            reply = store.operRecord(userId, p);
        } else if (path.equals("/SDP/calendar/completeData")) {
            reply = store.completeData(userId, p.get("type"), p.get("leg"), p.get("teamId"));
        } else if (path.equals("/SDP/recovered/team")) {
            reply = store.team(userId);
        } else if (path.equals("/SDP/recovered/teamAssign")) {
            reply = store.teamAssign(userId, p.get("planGid"), p.get("type"));
        } else if (path.equals("/SDP/activity/saveData")) {
            reply = store.saveActivity(userId, p.get("json"));
        } else if (path.equals("/SDP/activity/getData")) {
            reply = store.getActivity(userId);
        } else { // "/SDP/textbook/tbFav"
            reply = store.tbFav(userId, p.get("gid"), p.get("type"));
        }
        send(exchange, 200, "application/json; charset=UTF-8", new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8));
    }

    private static final String[] SIGNED_IN_PATHS = {
            "/SDP/user/select", "/SDP/user/update", "/SDP/user/changePwd", "/SDP//feedback/feedbackAdd",
            "/SDP/chat/doctorSearch", "/SDP/chat/checkIn", "/SDP/user/doctorList", "/SDP/user/planList",
            "/SDP/user/userTemplateBinding", "/SDP/recovered/taskList", "/SDP/recovered/operRecord",
            "/SDP/calendar/completeData", "/SDP/recovered/team", "/SDP/recovered/teamAssign",
            "/SDP/activity/saveData", "/SDP/activity/getData", "/SDP/textbook/tbFav"
    };

    private static boolean isSignedInPath(String path) {
        for (String s : SIGNED_IN_PATHS) {
            if (s.equals(path)) {
                return true;
            }
        }
        return false;
    }

    private static int intOf(String s, int otherwise) {
        if (s == null) {
            return otherwise;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.length() == 0) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /**
     * Parts with a filename go to files, the others to params as UTF-8 text (Retrofit sends an int
     * part as its JSON text, e.g. 480).
     */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, byte[]> files) {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = contentType.substring(b + 9).trim();
        if (boundary.startsWith("\"")) {
            boundary = boundary.substring(1, boundary.length() - 1);
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int partStart = at + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                break;
            }
            int next = indexOf(body, delimiter, partStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, headerEnd, partStart);
            if (headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, partStart, headersEnd - partStart, StandardCharsets.UTF_8);
            int dataStart = headersEnd + headerEnd.length;
            int dataEnd = next - 2; // the CRLF before the next delimiter
            byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
            System.arraycopy(body, dataStart, data, 0, data.length);
            String name = headerParam(headers, "name");
            if (name != null) {
                if (headerParam(headers, "filename") != null) {
                    files.put(name, data);
                } else {
                    params.put(name, new String(data, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
    }

    /** A quoted parameter of the Content-Disposition header: name="..." or filename="...". */
    private static String headerParam(String headers, String param) {
        String key = " " + param + "=\"";
        int i = headers.indexOf(key);
        if (i < 0) {
            key = ";" + param + "=\"";
            i = headers.indexOf(key);
        }
        if (i < 0) {
            return null;
        }
        int start = i + key.length();
        int end = headers.indexOf('"', start);
        return end < 0 ? null : headers.substring(start, end);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }
}
