// Stands in for the camera cloud: OAuth token, EZ account info and each door station's intercom call, on loopback (JDK HTTP server).
package standin.cloud;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Wire format: requests are form-encoded (POST body, GET query), answers are JSON.
 * POST /oauth/token client_id, client_secret, grant_type=client_credentials
 * → {"access_token","token_type":"bearer","expires_in"}.
 * The others take the header "Authorization: bearer <access_token>" and answer {"code":200,"message","data"}:
 * GET /v1/ezviz/account/info → data {"appKey","token"};
 * GET /v1/intercom/call/status?deviceSerial= → data {"callStatus": idle | ring | onCall};
 * POST /v1/intercom/call/signal deviceSerial, cmdType (answer | hangUp | reject) and the call info → no data.
 * Errors answer the HTTP status (400, 401, 404) with {"code":status,"message"}.
 */
public class CameraCloud {

    private static CameraCloud sInstance;

    private final HttpServer mServer;
    /** access token → client */
    private final Map<String, Settings.Client> mTokens = new ConcurrentHashMap<>();
    /** device serial → call status */
    private final Map<String, String> mCallStatus = new ConcurrentHashMap<>();

    public static synchronized CameraCloud start() {
        if (sInstance == null) {
            try {
                sInstance = new CameraCloud();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sInstance;
    }

    private CameraCloud() throws IOException {
        for (Settings.Device device : Settings.SETTINGS.devices) {
            mCallStatus.put(device.serial, "idle");
        }
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        System.setProperty("hikcloud.host", "http://127.0.0.1:" + mServer.getAddress().getPort());
    }

    /** the door station rings: idle → ring */
    public void ring(String deviceSerial) {
        // Only this call moves a device out of idle; nothing here rings on its own, and a device
        // that is not idle stays as it is.
        mCallStatus.replace(deviceSerial, "idle", "ring");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        Map<String, Object> answer;
        try {
            answer = "/oauth/token".equals(path) ? token(params) : authorized(exchange, path, params);
        } catch (CloudError e) {
            status = e.status;
            answer = Map.of("code", e.status, "message", e.getMessage());
        }
        byte[] bytes = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Map<String, Object> token(Map<String, String> params) throws CloudError {
        if (!"client_credentials".equals(params.get("grant_type"))) {
            throw new CloudError(400, "不支持的授权类型");
        }
        for (Settings.Client client : Settings.SETTINGS.clients) {
            if (client.clientId.equals(params.get("client_id")) && client.clientSecret.equals(params.get("client_secret"))) {
                String token = UUID.randomUUID().toString();
                mTokens.put(token, client);
                return Map.of("access_token", token, "token_type", "bearer", "expires_in", 604800);
            }
        }
        throw new CloudError(401, "client_id或client_secret错误");
    }

    private Map<String, Object> authorized(HttpExchange exchange, String path, Map<String, String> params) throws CloudError {
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Settings.Client client = authorization.startsWith("bearer ") ? mTokens.get(authorization.substring(7)) : null;
        if (client == null) {
            throw new CloudError(401, "token无效或已过期");
        }
        Map<String, Object> answer = new HashMap<>(Map.of("code", 200, "message", "操作成功"));
        if ("/v1/ezviz/account/info".equals(path)) {
            answer.put("data", Map.of("appKey", client.appKey, "token", "ez." + UUID.randomUUID()));
            return answer;
        }
        if (!"/v1/intercom/call/status".equals(path) && !"/v1/intercom/call/signal".equals(path)) {
            throw new CloudError(404, "接口不存在");
        }
        String serial = params.get("deviceSerial");
        String status = serial == null ? null : mCallStatus.get(serial);
        if (status == null) {
            throw new CloudError(404, "设备不存在");
        }
        if ("/v1/intercom/call/status".equals(path)) {
            answer.put("data", Map.of("callStatus", status));
        } else {
            signal(serial, status, params.get("cmdType"));
        }
        return answer;
    }

    /** ring + answer → onCall, ring + reject → idle, onCall + hangUp → idle; anything else is refused */
    private void signal(String serial, String status, String cmdType) throws CloudError {
        String next = null;
        if ("ring".equals(status) && "answer".equals(cmdType)) {
            next = "onCall";
        } else if ("ring".equals(status) && "reject".equals(cmdType) || "onCall".equals(status) && "hangUp".equals(cmdType)) {
            next = "idle";
        }
        if (next == null || !mCallStatus.replace(serial, status, next)) {
            throw new CloudError(400, "设备当前状态为" + status + "，不能执行" + cmdType);
        }
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static class CloudError extends Exception {
        final int status;

        CloudError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
