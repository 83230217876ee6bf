/*
 * Wires one ShareService object into Robolectric as the service the host package answers with,
 * then drives Platform and SharedRegionHelper through their public calls and prints each result. A
 * SharedRegionService wrapping that same object answers the region action. As a result, a variable
 * written through Platform can be read back through SharedRegionHelper. Each bind is followed by
 * idling the main looper, because the connection arrives only then. Nothing is asserted: the
 * printed lines are the output, and the run fails only if a call outside the two try blocks
 * throws.
 */
package com.caldanor.zsyw.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.caldanor.zsyw.aidl.remoteservice.SharedRegionHelper;
import com.caldanor.zsyw.aidl.remoteservice.SharedRegionService;
import com.caldanor.zsyw.platform.Platform;
import com.caldanor.zsyw.share.ShareService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/**
 * The library's example, run under Robolectric: mvn -q test -Dtest=ShareExample. Robolectric
 * hosts an app; the host app's services are the stand-ins from stubs/, given a group login.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // ShareService.request answers an action such as "getIp" from the login key named by its
        // suffix with the first letter lowercased, so each key here serves one of the getX calls
        // below.
        JSONObject login = new JSONObject().put("ip", "127.0.0.1").put("port", 8443).put("serverType", "group")
                .put("userName", "zhangsan").put("password", "secret").put("company", "Caldanor")
                .put("userInfo", new JSONObject().put("dept", "ops")).put("baseUrl", "https://127.0.0.1:8443/api")
                .put("userId", "u-1001").put("token", "tok-8f3a");
        // Kept in a local so that its uploads and appUses fields can be printed after the calls
        // have gone through the binder.
        ShareService share = new ShareService(app, login);
        Intent shareIntent = new Intent("com.caldanor.zsyw.share.ShareService").setPackage("com.caldanor.zsyw");
        // A later bindService whose intent matches shareIntent is answered with this component and
        // the share object as the binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(shareIntent,
                new ComponentName("com.caldanor.zsyw", "com.caldanor.zsyw.share.ShareService"), share);
        Intent regionIntent = new Intent("com.caldanor.zsyw.aidl.remoteservice.ISharedRegion").setPackage("com.caldanor.zsyw");
        // Wraps the same share object, so both bound services read and write one map of shared
        // variables.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(regionIntent,
                new ComponentName("com.caldanor.zsyw", "com.caldanor.zsyw.SharedRegionService"), new SharedRegionService(share));

        // Passed as the reading package. ShareService stores a variable under "writer
        // package/name" and looks it up under "reading package/name". So for setSharedVar("color",
        // "blue") to be read back with me, both must use the same "<me>/color" key.
        String me = app.getPackageName();
        // The app's label and version, as its installed package would give them.
        app.getApplicationInfo().nonLocalizedLabel = "Example App";
        // Set before uploadLog so that the upload record carries this label and version, as
        // PlatformTest's upload test checks.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(me).versionName = "2.4.1";
        Platform platform = Platform.getInstance(app, new Platform.PlatformCallback() {
            public void onSuccess(String response) { System.out.println("onSuccess " + response); }
            public void onFailure(String response) { System.out.println("onFailure " + response); }
            public void onServiceConnected() { System.out.println("onServiceConnected"); }
        });
        // The returned value only reports the bind request. onServiceConnected is printed during
        // the idle below, so isBinded is printed after it.
        System.out.println("bindService " + platform.bindService());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isBinded " + platform.isBinded());
        platform.getIp(me);
        platform.getPort(me);
        platform.getServerType(me);
        platform.getUserName(me);
        platform.getPassword(me);
        platform.getCompany(me);
        platform.getUserInfo(me);
        platform.getBaseUrl(me);
        platform.getUserId(me);
        System.out.println("setSharedVar color=blue " + platform.setSharedVar("color", "blue"));
        System.out.println("getSharedVar color " + platform.getSharedVar(me, "color"));
        System.out.println("getToken " + platform.getToken());
        File log = new File(app.getCacheDir(), "app.log");
        Files.write(log.toPath(), "started\nsynced 3 records\n".getBytes("UTF-8"));
        // The directory and file name go separately; ShareService joins them with Paths.get and
        // stores the file's text in the upload record.
        platform.uploadLog("logs", "https://127.0.0.1:8443/upload", "putLog", log.getParent(), log.getName());
        System.out.println("uploads " + share.uploads);
        // Each call adds 1 through Map.merge, so after these two calls appUses maps me to 2.
        platform.recordAppUse(me);
        platform.recordAppUse(me);
        System.out.println("appUses " + share.appUses);
        platform.launchAppCenter(app);
        // Robolectric records the started activity instead of launching it, and
        // getNextStartedActivity takes the recorded intent.
        System.out.println("started " + shadowOf(app).getNextStartedActivity());
        try {
            // An empty variable name is refused with an exception, whose message is printed;
            // PlatformTest expects the same message.
            platform.getSharedVar(me, "");
        } catch (Exception e) {
            System.out.println("getSharedVar with an empty name: " + e.getMessage());
        }
        platform.unbindService();
        System.out.println("unbindService, isBinded " + platform.isBinded());

        // A second client that binds the region intent, separate from Platform's connection, which
        // was just unbound.
        SharedRegionHelper region = SharedRegionHelper.getInstance(app);
        System.out.println("init " + region.init());
        // As with Platform, the connection arrives only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("setSharedVar size=XL " + region.setSharedVar("size", "XL"));
        System.out.println("getSharedVar size " + region.getSharedVar(me, "size"));
        // Finds the value written through Platform earlier, because both services share one
        // ShareService.
        System.out.println("getSharedVar color, set through Platform: " + region.getSharedVar(me, "color"));
        System.out.println("getToken " + region.getToken());
        try {
            region.setSharedVar("", "S");
        } catch (Exception e) {
            System.out.println("setSharedVar with an empty name: " + e.getMessage());
        }
        // Unbinds the region connection; the returned value is printed.
        System.out.println("stop " + region.stop());
    }
}
