/*
 * Starts the services from the app's activity. service stores the app context, creates the single
 * instance with the options' server URL, adds the advertising and billing modules in that order,
 * inits each, and then inits the tracker. onStart and onStop record the activity and pass it to
 * every module in the same order. The instance also keeps a concurrent map from request action to
 * transfer delegate, which the transfer manager reads when a send ends.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services' start. The app's activity calls service once and then onStart and onStop; the
 * options key "server" holds the URL the transfer manager sends requests to.
 */
public class MRGService {

    /**
     * Replaced on every call to service, so a second call drops the earlier modules and registered
     * delegates.
     */
    private static MRGService instance = null;
    /**
     * Set before the modules are inited, so getAppContext already works during their init.
     */
    private static Context appContext = null;

    private final ArrayList<MRGSModule> modules = new ArrayList<MRGSModule>();
    /**
     * Concurrent because send reads it on background pool threads.
     */
    private final Map<String, MRGSTransferManager.MRGSTransferManagerDelegate> delegates =
            new ConcurrentHashMap<String, MRGSTransferManager.MRGSTransferManagerDelegate>();
    private final String serverUrl;
    private Activity currentActivity;

    private MRGService(Activity activity, Bundle options) {
        currentActivity = activity;
        // Bundle.getString gives null for a missing key. The transfer manager's new URL then
        // throws, and each send ends in uploadFailed.
        serverUrl = options.getString("server");
    }

    public static void service(Activity activity, Bundle options, Bundle sdkParams) {
        MRGSLog.function();
        appContext = activity.getApplicationContext();
        // Assigned before the modules init, so MRGService.instance() already works from inside a
        // module's init.
        instance = new MRGService(activity, options);
        instance.modules.add(new MRGSAdvertisingModule());
        instance.modules.add(new MRGSBillingModule());
        for (MRGSModule module : instance.modules) {
            MRGSLog.d("init " + module.getName() + " " + module.getVersionString());
            module.init(instance, options, sdkParams);
        }
        MRGSMyTracker.init(appContext, sdkParams);
    }

    public static MRGService instance() {
        return instance;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void onStart(Activity activity) {
        currentActivity = activity;
        for (MRGSModule module : modules) {
            module.onStart(activity);
        }
    }

    public void onStop(Activity activity) {
        // onStop, like onStart, records the activity it is given as the current one.
        currentActivity = activity;
        for (MRGSModule module : modules) {
            module.onStop(activity);
        }
    }

    public void registerTransferManagerDelegate(String action, MRGSTransferManager.MRGSTransferManagerDelegate delegate) {
        delegates.put(action, delegate);
    }

    MRGSTransferManager.MRGSTransferManagerDelegate getTransferManagerDelegate(String action) {
        // A null action is answered with null here, since ConcurrentHashMap.get throws on a null
        // key.
        return action == null ? null : delegates.get(action);
    }

    String getServerUrl() {
        return serverUrl;
    }
}
