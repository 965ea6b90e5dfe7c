// Stands in for the product's API server, which can't be had: a local HTTP server on 127.0.0.1
// that keeps uploads, answers reverse geocoding from the coordinates, keeps log reports, and gives
// stand-in recognition verdicts computed from the uploaded picture and the params.
package stubserver;

import com.alibaba.fastjson2.JSON;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Every answer is the envelope {code, message, data}; code "200" is success. The file endpoints
 * need a "token" header and answer "1099" without one. An uploaded file is saved to a temp dir
 * as &lt;fileCode&gt;.&lt;ext&gt; and described as {fileCode, filePath}, filePath being the URL
 * it is served at (GET files/&lt;name&gt;).
 * <p>
 * Recognition cannot be had here: the stand-in "reads" a picture by decoding the QR code or
 * barcode in it (none: nothing read). Fuel receipt: validationResults "0" when the text read equals
 * one of the params' values, else "1". Dashboard: the first and second numbers in the text are odo
 * and adblue ("0" when missing). Plate: licensePlateNumber is the text read ("" when none).
 */
public class ApiServer {

    private static final String OK = "200";
    private static final Pattern NUMBER = Pattern.compile("\\d+");

    private HttpServer server;
    private File dir;
    private final AtomicInteger sequence = new AtomicInteger();
    private final Map<String, File> files = Collections.synchronizedMap(new HashMap<>());
    private final List<Map<String, String>> reports = new CopyOnWriteArrayList<>();

    public void start() throws IOException {
        dir = Files.createTempDirectory("wz-api").toFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, envelope("500", String.valueOf(e), null));
            } finally {
                exchange.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The saved upload with this fileCode, or null. */
    public File storedFile(String fileCode) {
        return files.get(fileCode);
    }

    /** The log reports received so far, each {title, data}. */
    public List<Map<String, String>> reports() {
        return reports;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.startsWith("files/")) {
            File file = files.get(path.substring(6).replaceFirst("\\..*$", ""));
            if (file == null) {
                send(exchange, 404, "");
                return;
            }
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
            return;
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> params = new HashMap<>();
        List<Part> uploads = new ArrayList<>();
        if (contentType.startsWith("multipart/form-data")) {
            parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), params, uploads);
        } else {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        }
        if (path.equals("sdk/log/report")) {
            Map<String, String> report = new LinkedHashMap<>();
            report.put("title", params.get("title"));
            report.put("data", params.get("data"));
            reports.add(report);
            send(exchange, 200, envelope(OK, "成功", null));
            return;
        }
        if (path.equals("third/gaode/getNameByGaoDeLatLon")) {
            double lat;
            double lng;
            try {
                lat = Double.parseDouble(params.get("lat"));
                lng = Double.parseDouble(params.get("lng"));
            } catch (RuntimeException e) {
                send(exchange, 200, envelope("400", "经纬度有误", null));
                return;
            }
            Map<String, Object> address = new LinkedHashMap<>();
            address.put("address", String.format(Locale.CHINA, "%s%.4f° %s%.4f° 附近",
                    lat >= 0 ? "北纬" : "南纬", Math.abs(lat), lng >= 0 ? "东经" : "西经", Math.abs(lng)));
            send(exchange, 200, envelope(OK, "成功", address));
            return;
        }
        if (!path.startsWith("file/file/")) {
            send(exchange, 404, "");
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("token");
        if (token == null || token.isEmpty()) {
            send(exchange, 200, envelope("1099", "登录已失效，请重新登录", null));
            return;
        }
        String field = path.equals("file/file/upload") ? "files" : "file";
        List<Map<String, Object>> saved = new ArrayList<>();
        byte[] picture = null;
        for (Part part : uploads) {
            if (part.name.equals(field) && part.filename != null) {
                saved.add(save(part));
                picture = picture == null ? part.bytes : picture;
            }
        }
        if (saved.isEmpty()) {
            send(exchange, 200, envelope("400", "未收到文件", null));
            return;
        }
        Map<String, Object> first = saved.get(0);
        String text;
        switch (path) {
            case "file/file/upload":
                send(exchange, 200, envelope(OK, "成功", saved));
                break;
            case "file/file/uploadDrivingLicense":
                send(exchange, 200, envelope(OK, "成功", first));
                break;
            case "file/file/cheerUpPictureUploadVersion3":
                text = readCode(picture);
                first.put("validationResults", text != null && params.containsValue(text) ? "0" : "1");
                send(exchange, 200, envelope(OK, "成功", first));
                break;
            case "file/file/dashboardUpload":
                text = readCode(picture);
                Matcher numbers = NUMBER.matcher(text == null ? "" : text);
                first.put("odo", numbers.find() ? numbers.group() : "0");
                first.put("adblue", numbers.find() ? numbers.group() : "0");
                send(exchange, 200, envelope(OK, "成功", first));
                break;
            case "file/file/cheerUpLicensePictureUpload":
                text = readCode(picture);
                first.put("licensePlateNumber", text == null ? "" : text.trim());
                send(exchange, 200, envelope(OK, "成功", Collections.singletonList(first)));
                break;
            default:
                send(exchange, 404, "");
        }
    }

    private Map<String, Object> save(Part part) throws IOException {
        String fileCode = String.format(Locale.US, "%d%04d", System.currentTimeMillis(), sequence.incrementAndGet());
        int dot = part.filename.lastIndexOf('.');
        String name = fileCode + (dot >= 0 ? part.filename.substring(dot) : "");
        File file = new File(dir, name);
        Files.write(file.toPath(), part.bytes);
        files.put(fileCode, file);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("fileCode", fileCode);
        bean.put("filePath", url() + "files/" + name);
        return bean;
    }

    /** The text of the QR code or barcode in the picture, or null. */
    private static String readCode(byte[] bytes) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                return null;
            }
            int[] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
            Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
            hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)));
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (NotFoundException | IOException e) {
            return null;
        }
    }

    private static String envelope(String code, String message, Object data) {
        Map<String, Object> model = new LinkedHashMap<>();
        model.put("code", code);
        model.put("message", message);
        model.put("data", data);
        return JSON.toJSONString(model);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Text parts go to params, file parts (those with a filename) to uploads. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params, List<Part> uploads) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length + 2;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerStart);
            if (next < 0) {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            String headers = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            Part part = new Part();
            part.name = attribute(headers, "name");
            part.filename = attribute(headers, "filename");
            part.bytes = Arrays.copyOfRange(body, headerEnd + 4, next);
            if (part.filename == null) {
                params.put(part.name, new String(part.bytes, StandardCharsets.UTF_8));
            } else {
                uploads.add(part);
            }
            start = next + 2;
        }
    }

    private static String attribute(String headers, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
        return matcher.find() ? matcher.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static class Part {
        String name;
        String filename;
        byte[] bytes;
    }
}
