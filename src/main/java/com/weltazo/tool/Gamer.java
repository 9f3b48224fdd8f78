/*
 * Static entry point that creates and holds GamerCenter instances and forwards activity lifecycle
 * and permission callbacks to them. init creates the game-data center in gamerCenter and requests
 * phone-state, storage and coarse-location permissions, calling onPermissionEnd from the
 * listener's onFinish. initSDK creates a single sdkCenter and calls onPermissionEnd at once.
 * onResume and onPause act on whichever center exists, preferring gamerCenter. getBasicData builds
 * a JSON description of the device and app, partly from the activity stored by the init methods.
 */
package com.weltazo.tool;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.weltazo.constant.Constant;
import com.weltazo.constant.server.ServerType;
import com.weltazo.em.DataType;
import com.weltazo.em.InitResult;
import com.ilongyuan.androidm.permission.PermissionReslutListener;
import com.ilongyuan.androidm.permission.PermissionsManager;

import org.json.JSONObject;

public class Gamer {
    public static GamerCenter gamerCenter;
    public static GamerCenter sdkCenter;
    private static Activity mActivity;

    /**
     * Only the first call creates sdkCenter; later calls log and return the existing one, though
     * mActivity is still replaced. The crash handler is installed only outside debug mode.
     */
    public static GamerCenter initSDK(Activity activity, boolean isDebug) {
        mActivity = activity;
        if (!isDebug) {
            CrashHandler.init(activity);
        }
        if (sdkCenter == null) {
            sdkCenter = new GamerCenter(activity, "ly", isDebug, DataType.LONGYUAN);
            sdkCenter.onPermissionEnd();
        } else {
            Log.e("tag", "sdkCenter != null");
        }
        return sdkCenter;
    }

    /**
     * Reads the app version, network and resolution from mActivity, so an init method should run
     * first. Any exception is printed and turns the result into an empty string.
     */
    public static String getBasicData(Context context, String channelId, String gameArea, String accountId, String ip) {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            json.put("appId", DeviceUtil.getMetaData(context, "LONGYUAN_APPID"));
            json.put("platform", "1");
            json.put("channelId", channelId);
            json.put("gameArea", gameArea);
            json.put("packageId", SDKMark.getMark(context));
            json.put("apkVersion", DeviceUtil.getAppVersion(mActivity));
            json.put("sdkVersion", "4.0.4");
            json.put("ip", ip);
            json.put("deviceId", DeviceUtil.getDeviceId(context));
            json.put("accountId", accountId);
            json.put("manufacturer", DeviceUtil.getPhoneManufacturer());
            json.put("brand", DeviceUtil.getPhoneBrand());
            json.put("network", DeviceUtil.getPhoneNetWork(mActivity));
            json.put("resolution", DeviceUtil.getSIMResolution(mActivity));
            Log.e("basicJson", json.toString());
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return result;
        }
    }

    /**
     * Sets the global server type before building the center. Unlike the other init, it always
     * passes debug as true and never installs the crash handler. Each call replaces gamerCenter.
     */
    public static GamerCenter init(Activity activity, String channel, ServerType serverType) {
        Constant.TYPE_SERVER = serverType;
        mActivity = activity;
        gamerCenter = new GamerCenter(activity, channel, true, DataType.GAME);
        // 200 is the request code; onPause asks PermissionsManager about the same code, so the two
        // must stay equal.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION"}, new PermissionReslutListener() {
            public void onFinish() {
                Gamer.gamerCenter.onPermissionEnd();
            }
        }, 200);
        return gamerCenter;
    }

    public static GamerCenter init(Activity activity, String channel, boolean isDebug) {
        mActivity = activity;
        if (!isDebug) {
            CrashHandler.init(activity);
        }
        gamerCenter = new GamerCenter(activity, channel, isDebug, DataType.GAME);
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(activity, new String[]{"android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.ACCESS_COARSE_LOCATION"}, new PermissionReslutListener() {
            public void onFinish() {
                Gamer.gamerCenter.onPermissionEnd();
            }
        }, 200);
        return gamerCenter;
    }

    /**
     * gamerCenter wins when both centers exist; returns null when neither has been created.
     */
    protected static GamerCenter getHasedInitSaveData() {
        if (gamerCenter != null) {
            return gamerCenter;
        }
        if (sdkCenter != null) {
            return sdkCenter;
        }
        return null;
    }

    /**
     * Outside debug mode, the journal always overwrites the file instead of appending.
     */
    public static void saveJournalToFile(Context context, boolean isAppend) {
        if (!Constant.isDebug) {
            isAppend = false;
        }
        JournalTool journalTool = new JournalTool(context, isAppend);
        journalTool.startJournal();
        journalTool.journalToLocal();
    }

    public static void onResume() {
        Logd.e("tag_gamer", "onResume calling...");
        GamerCenter hasedInitSaveData = getHasedInitSaveData();
        if (hasedInitSaveData != null) {
            hasedInitSaveData.onResume();
        }
    }

    public static void onPause() {
        Logd.e("onPause", "onPause calling...");
        GamerCenter hasedInitSaveData = getHasedInitSaveData();
        if (hasedInitSaveData == null) {
            Logd.e("onPause", "dataCenter is null ....");
            return;
        }
        // A permission dialog pauses the activity, so the center is not paused while request 200
        // is still in progress. Otherwise pending data is readied before the center pauses.
        boolean requestPermissioning = PermissionsManager.getInstance().requestPermissioning(200);
        Logd.e("tag", "isPerming: " + requestPermissioning);
        if (!requestPermissioning) {
            hasedInitSaveData.getSendDataPool().readyData();
            hasedInitSaveData.onPause();
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Must be forwarded from the activity's own onRequestPermissionsResult so the manager sees
        // the result.
        PermissionsManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public interface ResultListener {
        void onResult(InitResult initResult);
    }
}
