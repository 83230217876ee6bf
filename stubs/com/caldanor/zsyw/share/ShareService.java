package com.caldanor.zsyw.share;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the share service of the host app com.caldanor.zsyw, which can't be had here.
 * It answers from the group login that its creator gives it (ip, port, serverType, userName,
 * password, company, userInfo, baseUrl, userId and token) and holds the host's shared region.
 */
public class ShareService extends IShareService.Stub {

    private final Context context;
    private final JSONObject login;
    private final Map<String, String> sharedVars = new HashMap<>();
    private IShareCallback callback;
    /** Each upload: app name, version, namespace, url, method name and the log file's text. */
    public final List<JSONObject> uploads = new ArrayList<>();
    public final Map<String, Integer> appUses = new HashMap<>();

    public ShareService(Context context, JSONObject login) {
        this.context = context;
        this.login = login;
    }

    @Override
    public void registerCallback(IShareCallback callback) {
        this.callback = callback;
    }

    /** Answers {"action":"getIp"} with {"action":"getIp","value":<the login's ip>}. */
    @Override
    public void request(String request) throws RemoteException {
        try {
            String action = new JSONObject(request).getString("action");
            String name = action.length() > 3 ? Character.toLowerCase(action.charAt(3)) + action.substring(4) : "";
            JSONObject answer = new JSONObject().put("action", action);
            if (action.startsWith("get") && login.has(name)) {
                callback.onSuccess(answer.put("value", login.get(name)).toString());
            } else {
                callback.onFailure(answer.toString());
            }
        } catch (JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public String getSharedVar(String packageNameBy, String packageNameFrom, String varName) {
        return sharedVars.get(packageNameFrom + "/" + varName);
    }

    @Override
    public boolean setSharedVar(String packageNameBy, String varName, String varValue) {
        sharedVars.put(packageNameBy + "/" + varName, varValue);
        return true;
    }

    @Override
    public String getToken(String packageNameBy) {
        return login.optString("token", null);
    }

    @Override
    public void uploadLog(String appName, String appVersion, String namespace, String url, String methodName,
                          String fileDir, String fileName) throws RemoteException {
        try {
            String text = new String(Files.readAllBytes(Paths.get(fileDir, fileName)), StandardCharsets.UTF_8);
            uploads.add(new JSONObject().put("appName", appName).put("appVersion", appVersion)
                    .put("namespace", namespace).put("url", url).put("methodName", methodName).put("text", text));
        } catch (IOException | JSONException e) {
            throw new RemoteException(e.getMessage());
        }
    }

    @Override
    public void launchAppCenter(String packageName) {
        Intent intent = new Intent("com.caldanor.zsyw.LAUNCH_APPCENTER");
        intent.setClassName("com.caldanor.zsyw", "com.caldanor.zsyw.ZSYWMainAct");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void recordAppUse(String packageName) {
        appUses.merge(packageName, 1, Integer::sum);
    }
}
