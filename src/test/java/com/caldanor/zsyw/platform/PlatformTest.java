/*
 * Tests Platform against a ShareService bound through Robolectric. The cases cover connecting,
 * queries answered through PlatformCallback, shared variables, the token, log upload, app-use
 * counting and the app-center launch, each with a live service, no connection or a dead binder.
 * setUp builds a new ShareService and a callback that records each event as a string in events.
 * Tests therefore compare the exact sequence of callbacks. The static helpers hostService,
 * deadService and assertFails are also used by SharedRegionHelperTest.
 */
package com.caldanor.zsyw.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;

import com.caldanor.zsyw.share.ShareService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    private Application app;
    private ShareService share;
    /**
     * Holds callbacks in arrival order as "connected", "success <json>" or "failure <text>"; JUnit
     * makes a new test instance, and so a new list, per test.
     */
    private final List<String> events = new ArrayList<>();
    private Platform platform;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Only ip, userId and token are set, so getIp and getUserId succeed and other getX actions
        // would reach onFailure.
        share = new ShareService(app, new JSONObject().put("ip", "127.0.0.1").put("userId", "u-7").put("token", "t-42"));
        platform = Platform.getInstance(app, new Platform.PlatformCallback() {
            public void onSuccess(String response) { events.add("success " + response); }
            public void onFailure(String response) { events.add("failure " + response); }
            public void onServiceConnected() { events.add("connected"); }
        });
    }

    /** Has the host app com.caldanor.zsyw answer a bind to its service of this action with the given binder. */
    public static void hostService(Application app, String action, IBinder service) {
        // The component's class name is just the action string; tests rely only on the binder
        // being handed over for a matching intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage("com.caldanor.zsyw"),
                new ComponentName("com.caldanor.zsyw", action), service);
    }

    private void connect(IBinder service) {
        hostService(app, "com.caldanor.zsyw.share.ShareService", service);
        assertTrue(platform.bindService());
        // onServiceConnected runs during this idle, which is when "connected" is added to events.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A binder whose process has died: every call on it fails. */
    public static IBinder deadService() {
        // A plain Binder has no attached interface, so the AIDL client wraps it in a proxy whose
        // every call goes through transact and reaches this throw.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws DeadObjectException {
                throw new DeadObjectException();
            }
        };
    }

    @Test
    public void bindsRegistersItsCallbackAndUnbinds() {
        connect(share);
        assertTrue(platform.isBinded());
        // Exactly one event: the connection callback, with no query answered yet.
        assertEquals(List.of("connected"), events);
        platform.unbindService();
        assertFalse(platform.isBinded());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void queriesAnswerThroughTheCallback() {
        connect(share);
        platform.getIp(app.getPackageName());
        platform.getUserId(app.getPackageName());
        // ShareService.request drops the "get" prefix and lowercases the next letter: "getUserId"
        // becomes "userId", which gives "u-7" from the login.
        assertEquals(List.of("connected", "success {\"action\":\"getIp\",\"value\":\"127.0.0.1\"}",
                "success {\"action\":\"getUserId\",\"value\":\"u-7\"}"), events);
    }

    @Test
    public void setSharedVarIsReadBackByPackage() throws Exception {
        connect(share);
        assertTrue(platform.setSharedVar("color", "blue"));
        assertEquals("blue", platform.getSharedVar(app.getPackageName(), "color"));
    }

    @Test
    public void getTokenReturnsTheGroupToken() throws Exception {
        connect(share);
        assertEquals("t-42", platform.getToken());
    }

    @Test
    public void uploadLogSendsTheAppsLabelAndVersion() throws Exception {
        app.getApplicationInfo().nonLocalizedLabel = "Demo";
        // Set before connecting; the asserts below show that the upload's appName and appVersion
        // come from this label and versionName.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "3.1";
        File log = new File(app.getCacheDir(), "a.log");
        Files.write(log.toPath(), "line 1\n".getBytes("UTF-8"));
        connect(share);
        // The directory and file name are given separately; ShareService reads the file with
        // Paths.get(dir, name).
        platform.uploadLog("ns", "https://127.0.0.1/up", "put", log.getParent(), "a.log");
        JSONObject upload = share.uploads.get(0);
        assertEquals("Demo", upload.getString("appName"));
        assertEquals("3.1", upload.getString("appVersion"));
        assertEquals("line 1\n", upload.getString("text"));
    }

    private void assertAppCenterStarted() {
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.caldanor.zsyw.LAUNCH_APPCENTER", started.getAction());
        assertEquals(new ComponentName("com.caldanor.zsyw", "com.caldanor.zsyw.ZSYWMainAct"), started.getComponent());
        // Masks out the other flags, which may also be set, and checks only that NEW_TASK is
        // present.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void launchAppCenterGoesThroughTheService() throws Exception {
        connect(share);
        platform.launchAppCenter(app);
        assertAppCenterStarted();
    }

    @Test
    public void recordAppUseCountsEachUse() throws Exception {
        connect(share);
        platform.recordAppUse("com.example.a");
        platform.recordAppUse("com.example.a");
        // Each use adds 1 through Map.merge, so two calls give 2.
        assertEquals(Integer.valueOf(2), share.appUses.get("com.example.a"));
    }

    public static void assertFails(String message, ThrowingRunnable call) {
        // Catches any Exception subclass; only the message is compared.
        assertEquals(message, assertThrows(Exception.class, call).getMessage());
    }

    @Test
    public void emptyArgumentsAreRefused() {
        connect(share);
        assertFails("参数不能为空！", () -> platform.getSharedVar("", "color"));
        assertFails("参数不能为空！", () -> platform.getSharedVar(app.getPackageName(), null));
        assertFails("参数不能为空！", () -> platform.setSharedVar("", "blue"));
    }

    @Test
    public void withoutConnection() throws Exception {
        String message = "无法获取共享区，请重启后再试！";
        // No bindService has happened, so each call that returns a value or uploads throws the
        // restart message.
        assertFails(message, () -> platform.getSharedVar(app.getPackageName(), "color"));
        assertFails(message, () -> platform.setSharedVar("color", "blue"));
        assertFails(message, () -> platform.getToken());
        assertFails(message, () -> platform.uploadLog("ns", "https://127.0.0.1/up", "put", app.getCacheDir().getPath(), "a.log"));
        // getIp does not throw; it reports "请求失败" through onFailure, and no "connected" precedes
        // it.
        platform.getIp(app.getPackageName());
        assertEquals(List.of("failure 请求失败"), events);
        // recordAppUse neither throws nor adds an event, and the app center still starts with the
        // same intent as when connected.
        platform.recordAppUse("com.example.a");
        platform.launchAppCenter(app);
        assertAppCenterStarted();
    }

    @Test
    public void remoteFailures() {
        connect(deadService());
        // The bind is reported even though every call on this binder fails, and no "connected"
        // event is recorded.
        assertTrue(platform.isBinded());
        String message = "分组共享区已关闭,请重新打开分组！";
        assertFails(message, () -> platform.getSharedVar(app.getPackageName(), "color"));
        assertFails(message, () -> platform.setSharedVar("color", "blue"));
        assertFails(message, () -> platform.getToken());
        platform.getIp(app.getPackageName());
        assertEquals(List.of("failure 请求失败"), events);
    }
}
