/*
 * Tests SharedRegionHelper against a SharedRegionService bound through Robolectric. The cases
 * cover binding and stopping, writing then reading a variable, reading the token, refusing empty
 * arguments, calls made before the connection arrives, and calls on a dead binder. getInstance
 * hands every test the same helper, so each test connects through one object and must leave it
 * disconnected in the @After method. The helpers hostService, deadService and assertFails come
 * from PlatformTest.
 */
package com.caldanor.zsyw.aidl.remoteservice;

import static com.caldanor.zsyw.platform.PlatformTest.assertFails;
import static com.caldanor.zsyw.platform.PlatformTest.deadService;
import static com.caldanor.zsyw.platform.PlatformTest.hostService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.caldanor.zsyw.share.ShareService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** SharedRegionHelper keeps one instance for the whole run; each test leaves it disconnected. */
@RunWith(RobolectricTestRunner.class)
public class SharedRegionHelperTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each test class instance gets the same helper, which is why state has to be cleared between
     * tests.
     */
    private final SharedRegionHelper helper = SharedRegionHelper.getInstance(app);

    private void connect(IBinder service) {
        hostService(app, "com.caldanor.zsyw.aidl.remoteservice.ISharedRegion", service);
        assertTrue(helper.init());
        // The connection is delivered on the main looper; without this idle, calls fail with the
        // message checked in beforeTheConnectionArrives.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedRegionService region() throws Exception {
        // Only a token is in the login. A new ShareService per call starts with an empty variable
        // map, so a test never sees another test's writes.
        return new SharedRegionService(new ShareService(app, new JSONObject().put("token", "t-9")));
    }

    @After
    public void disconnect() {
        // Tells each bound connection that the service went away and then stops, so the shared
        // helper enters the next test as the class note requires.
        for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        helper.stop();
    }

    @Test
    public void oneInstanceBindsAndStops() throws Exception {
        // Even a different Context object gets the same helper.
        assertSame(helper, SharedRegionHelper.getInstance(new ContextWrapper(app)));
        connect(region());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        assertTrue(helper.stop());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void setSharedVarIsReadBackByPackage() throws Exception {
        connect(region());
        assertTrue(helper.setSharedVar("size", "XL"));
        assertEquals("XL", helper.getSharedVar(app.getPackageName(), "size"));
    }

    @Test
    public void getTokenReturnsTheGroupToken() throws Exception {
        connect(region());
        assertEquals("t-9", helper.getToken());
    }

    @Test
    public void emptyArgumentsAreRefused() throws Exception {
        connect(region());
        assertFails("参数不能为空！", () -> helper.getSharedVar("", "size"));
        assertFails("参数不能为空！", () -> helper.getSharedVar(app.getPackageName(), null));
        assertFails("参数不能为空！", () -> helper.setSharedVar("", "XL"));
    }

    @Test
    public void beforeTheConnectionArrives() {
        // init succeeds, but no idle follows, so the connection has not arrived and every call
        // below throws the restart message.
        assertTrue(helper.init());
        String message = "无法获取共享区，请重启后再试！";
        assertFails(message, () -> helper.getSharedVar(app.getPackageName(), "size"));
        assertFails(message, () -> helper.setSharedVar("size", "XL"));
        assertFails(message, () -> helper.getToken());
        assertTrue(helper.stop());
        // stop still unbinds the connection that never arrived.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void remoteFailures() {
        // Every call on this binder throws DeadObjectException; the helper reports each one with
        // the group-closed message.
        connect(deadService());
        String message = "分组共享区已关闭,请重新打开分组！";
        assertFails(message, () -> helper.getSharedVar(app.getPackageName(), "size"));
        assertFails(message, () -> helper.setSharedVar("size", "XL"));
        assertFails(message, () -> helper.getToken());
    }
}
