/*
 * Runs HttpClient and WzSdk against the stub ApiServer, which is started before each test. Each
 * request's outcome comes back through a callback that writes into one shared AtomicReference.
 * Success stores the parsed data and failure stores "fail " plus the code, so a test can tell the
 * two apart by type. awaitAnswer polls until something is stored instead of reading it right after
 * the call. tearDown clears the LogHelper token and stops the server, so neither carries into the
 * next test.
 */
package unnamed;

import static cn.lorlavel.wzlibrary.PageTestSupport.await;
import static cn.lorlavel.wzlibrary.PageTestSupport.startApiServer;
import static cn.lorlavel.wzlibrary.PageTestSupport.stopApiServer;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;

import cn.lorlavel.wzlibrary.WzSdk;
import cn.lorlavel.wzlibrary.model.AMapModel;
import cn.lorlavel.wzlibrary.model.BaseModel;
import cn.lorlavel.wzlibrary.model.SdkEnv;
import cn.lorlavel.wzlibrary.model.UploadBean;

import com.alibaba.fastjson2.TypeReference;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {

    /**
     * Null until a callback fires. Each test sends one request, so the first stored value is its
     * answer.
     */
    private final AtomicReference<Object> answer = new AtomicReference<>();
    private ApiServer server;

    @Before
    public void setUp() throws Exception {
        server = startApiServer();
    }

    @After
    public void tearDown() {
        LogHelper.setToken(null);
        stopApiServer(server);
    }

    /**
     * getType exposes the full BaseModel<T> type captured by the anonymous TypeReference subclass.
     * A plain class literal could not carry it because of erasure.
     */
    private <T> HttpCallback<T> callback(TypeReference<BaseModel<T>> type) {
        return new HttpCallback<T>() {
            @Override
            public Type getType() {
                return type.getType();
            }

            @Override
            public void onSuccess(T data) {
                answer.set(data);
            }

            @Override
            public void onFail(String code, String message) {
                answer.set("fail " + code);
            }
        };
    }

    /** What the request's callback was handed, once it was. */
    private Object awaitAnswer() throws InterruptedException {
        await(() -> answer.get() != null);
        return answer.get();
    }

    private File picture() throws Exception {
        // A small file in the app cache dir; its bytes are later compared with what the server
        // stored.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), "picture bytes".getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void uploadIsStoredAndAnswered() throws Exception {
        // The upload needs a token; the next test shows that without one the request fails with
        // 1099.
        LogHelper.setToken("user-token");
        File file = picture();
        HttpClient.getInstance().upload("file/file/upload", null, "files", file,
                callback(new TypeReference<BaseModel<List<UploadBean>>>() {}));
        UploadBean bean = ((List<UploadBean>) awaitAnswer()).get(0);
        // The returned path starts with the server's base URL, then the files/ segment, then the
        // file code the server assigned.
        assertTrue(bean.filePath.startsWith(server.url() + "files/" + bean.fileCode));
        assertArrayEquals(Files.readAllBytes(file.toPath()), Files.readAllBytes(server.storedFile(bean.fileCode).toPath()));
    }

    @Test
    public void uploadWithoutTokenFailsWith1099() throws Exception {
        HttpClient.getInstance().upload("file/file/uploadDrivingLicense", null, "file", picture(),
                callback(new TypeReference<BaseModel<UploadBean>>() {}));
        assertEquals("fail 1099", awaitAnswer());
    }

    @Test
    public void reverseGeocodeAnswersAnAddress() throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("lat", "31.2304");
        param.put("lng", "121.4737");
        HttpClient.getInstance().request("third/gaode/getNameByGaoDeLatLon", param,
                callback(new TypeReference<BaseModel<AMapModel>>() {}));
        assertEquals("北纬31.2304° 东经121.4737° 附近", ((AMapModel) awaitAnswer()).address);
    }

    @Test
    public void unreachableServerFailsWithNetworkCode() throws Exception {
        // The system property overrides the base URL. With a port where nothing answers, the
        // request fails with code -1.
        System.setProperty("wz.api.baseUrl", "http://127.0.0.1:1/");
        HttpClient.getInstance().request("third/gaode/getNameByGaoDeLatLon", new HashMap<>(),
                callback(new TypeReference<BaseModel<AMapModel>>() {}));
        assertEquals("fail -1", awaitAnswer());
    }

    @Test
    public void launchReportsQueuedMessagesInQueueOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resets WzSdk's static state through reflection: it clears applicationContext and the
        // message queue, so nothing left by earlier tests joins this run's reports.
        Field context = WzSdk.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        context.set(null, null);
        Field queue = WzSdk.class.getDeclaredField("messageQueue");
        queue.setAccessible(true);
        ((Collection<?>) queue.get(null)).clear();

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Launching before init is reported as a launch failure, and that report ends up first, in
        // call order.
        WzSdk.launch(host, "home");
        WzSdk.init(app, SdkEnv.DEBUG);
        assertTrue(!TextUtils.isEmpty(LogHelper.getLogPath()));
        WzSdk.initPrivacyAgree();
        WzSdk.launch(host, "home");
        // Waits for all four reports: launch before init, init, privacy agreement, and launch
        // after them.
        await(() -> server.reports().size() >= 4);

        List<String> data = new ArrayList<>();
        for (Map<String, String> report : server.reports()) {
            assertEquals("初始化", report.get("title"));
            data.add(report.get("data"));
        }
        // Every report has the same title, and the data strings follow the order of the calls.
        assertEquals(List.of("SDK 启动异常 WzSdk not init", "SDK 初始化成功", "SDK 隐私合规设置成功", "SDK 启动成功"), data);
    }
}
