/*
 * Runs requests on pooled daemon threads named "wz-http". open builds a POST connection with
 * timeouts and the token header, postForm or upload writes the body, and answer reads the status
 * and body and posts one onSuccess or onFail to the main thread. The envelope is parsed with the
 * callback's getType, and only the code "200" counts as success. Any exception along the way
 * becomes onFail with code "-1" and the exception's message. Log reports use a separate single
 * thread and never reach a callback.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.lorlavel.wzlibrary.WzSdk;
import cn.lorlavel.wzlibrary.model.BaseModel;
import cn.lorlavel.wzlibrary.model.SdkEnv;

import com.alibaba.fastjson2.JSON;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Calls the API server over HttpURLConnection on a background thread and answers on the main
 * thread. Requests are form posts, uploads multipart/form-data; each carries the token kept by
 * LogHelper in the "token" header. The base URL is the system property "wz.api.baseUrl" when set,
 * otherwise the host of WzSdk's env.
 */
public class HttpClient {

    /**
     * Read on every request, so setting the property at run time redirects later calls.
     */
    private static final String BASE_URL_PROPERTY = "wz.api.baseUrl";
    /**
     * Compared as a string with the envelope's code.
     */
    private static final String SUCCESS_CODE = "200";
    /**
     * The code given to onFail for exceptions and empty answers, kept apart from HTTP statuses and
     * server codes.
     */
    private static final String NETWORK_ERROR = "-1";

    private static final ThreadFactory THREADS = runnable -> {
        Thread thread = new Thread(runnable, "wz-http");
        // Daemon threads do not keep the JVM alive when only they remain.
        thread.setDaemon(true);
        return thread;
    };

    private static final HttpClient INSTANCE = new HttpClient();

    /**
     * A cached pool, so requests run in parallel and idle threads are reused and later dropped.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(THREADS);
    /** Log reports go out one after another, in the order reportLog is called. */
    private final ExecutorService reportExecutor = Executors.newSingleThreadExecutor(THREADS);

    public static HttpClient getInstance() {
        return INSTANCE;
    }

    public void request(String path, Map<String, String> params, HttpCallback callback) {
        executor.execute(() -> {
            try {
                // postForm builds the connection and writes the body, and answer then blocks on
                // the response.
                answer(postForm(path, params), callback);
            } catch (Exception e) {
                fail(callback, NETWORK_ERROR, e.getMessage());
            }
        });
    }

    /**
     * Posts params (may be null) as text parts and the file under fileField.
     */
    public void upload(String path, Map<String, String> params, String fileField, File file, HttpCallback callback) {
        executor.execute(() -> {
            try {
                // A random boundary, "----wz" plus 32 hex digits, so it is unlikely to occur
                // inside the file's bytes.
                String boundary = "----wz" + UUID.randomUUID().toString().replace("-", "");
                HttpURLConnection connection = open(path);
                // Set before getOutputStream, because request headers cannot change once the
                // connection is open.
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                try (OutputStream out = connection.getOutputStream()) {
                    if (params != null) {
                        for (Map.Entry<String, String> entry : params.entrySet()) {
                            writeText(out, "--" + boundary + "\r\n"
                                    + "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n\r\n"
                                    + (entry.getValue() == null ? "" : entry.getValue()) + "\r\n");
                        }
                    }
                    // Guessed from the file extension, so ".jpg" gives image/jpeg; unknown
                    // extensions fall back to application/octet-stream.
                    String contentType = URLConnection.guessContentTypeFromName(file.getName());
                    writeText(out, "--" + boundary + "\r\n"
                            + "Content-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + file.getName() + "\"\r\n"
                            + "Content-Type: " + (contentType == null ? "application/octet-stream" : contentType) + "\r\n\r\n");
                    // The file's bytes are streamed unchanged after the part header.
                    Files.copy(file.toPath(), out);
                    // The CRLF ends the file part, and the boundary with trailing dashes ends the
                    // whole body.
                    writeText(out, "\r\n--" + boundary + "--\r\n");
                }
                // The output stream is already closed here, so reading the answer completes the
                // request.
                answer(connection, callback);
            } catch (Exception e) {
                fail(callback, NETWORK_ERROR, e.getMessage());
            }
        });
    }

    /**
     * Queues one log report behind those called before it; the answer is not looked at.
     */
    public void reportLog(String title, String data) {
        // The params are built on the caller's thread; only the network work runs on the report
        // thread.
        HashMap<String, String> params = new HashMap<>();
        params.put("title", title);
        params.put("data", data);
        reportExecutor.execute(() -> {
            try {
                HttpURLConnection connection = postForm("sdk/log/report", params);
                // Reading the status forces the request to be sent and finished; the body is
                // ignored.
                connection.getResponseCode();
                connection.disconnect();
            } catch (Exception e) {
                // A failed report is only logged and is not retried.
                Logger.log("日志上报失败 " + e.getMessage());
            }
        });
    }

    private static String baseUrl() {
        // The system property, when set, wins over the environment.
        String url = System.getProperty(BASE_URL_PROPERTY);
        if (TextUtils.isEmpty(url)) {
            SdkEnv env = WzSdk.getEnv();
            // DEBUG and UAT get their own hosts; any other env, null included, falls to the last
            // branch.
            if (env == SdkEnv.DEBUG) {
                url = "https://dev-api.example.com/";
            } else if (env == SdkEnv.UAT) {
                url = "https://uat-api.example.com/";
            } else {
                url = "https://api.example.com/";
            }
        }
        // Ensures exactly one trailing slash, so paths such as "sdk/log/report" are passed without
        // a leading one.
        return url.endsWith("/") ? url : url + "/";
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        // 15 s to connect and 30 s per read; going over either throws, and in request and upload
        // that becomes a "-1" failure.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        String token = LogHelper.getToken();
        // When there is no token, no token header is sent.
        if (!TextUtils.isEmpty(token)) {
            connection.setRequestProperty("token", token);
        }
        return connection;
    }

    private static HttpURLConnection postForm(String path, Map<String, String> params) throws IOException {
        HttpURLConnection connection = open(path);
        // The charset in the header matches the UTF-8 percent-encoding that encodeForm produces.
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        try (OutputStream out = connection.getOutputStream()) {
            writeText(out, encodeForm(params));
        }
        return connection;
    }

    /**
     * An HTTP error status fails with that status as code; a body fails or succeeds by its own
     * code.
     */
    private static void answer(HttpURLConnection connection, HttpCallback callback) throws IOException {
        int status = connection.getResponseCode();
        // Error statuses give their body through getErrorStream, which may be null; an empty
        // string is used in that case.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String body = in == null ? "" : readAll(in);
        connection.disconnect();
        if (status >= 400) {
            // Falls back to the HTTP reason phrase when the error body is empty, so a 404 fails
            // with code "404" and a message such as "Not Found".
            fail(callback, String.valueOf(status), TextUtils.isEmpty(body) ? connection.getResponseMessage() : body);
            return;
        }
        // A body that does not fit the callback's type throws and reaches the caller's catch as a
        // "-1" failure.
        BaseModel model = JSON.parseObject(body, callback.getType());
        // fastjson2 returns null for an empty body, which is reported as "empty response".
        if (model == null) {
            fail(callback, NETWORK_ERROR, "empty response");
        } else if (SUCCESS_CODE.equals(model.code)) {
            // Only the envelope's data reaches onSuccess; its code and message are dropped.
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(model.data));
        } else {
            fail(callback, model.code, model.message);
        }
    }

    private static void fail(HttpCallback callback, String code, String message) {
        // Posts through a new main-thread Handler each time, so onFail runs on the main thread
        // whichever worker failed.
        new Handler(Looper.getMainLooper()).post(() -> callback.onFail(code, message));
    }

    private static String encodeForm(Map<String, String> params) throws IOException {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // "&" goes only between pairs, as in a=1&b=2, and a null or empty map gives an
                // empty body.
                if (form.length() > 0) {
                    form.append('&');
                }
                // Keys and values are percent-encoded as UTF-8, with spaces becoming "+", and null
                // values are sent as empty.
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
            }
        }
        return form.toString();
    }

    private static void writeText(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String readAll(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream input = in) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = input.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
            // The whole buffer is decoded as UTF-8 at once, so multibyte characters split across
            // chunks stay intact.
            return buffer.toString("UTF-8");
        }
    }
}
