package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

/**
 * A part of the services that MRGService creates, inits and keeps informed of the app's activity.
 */
interface MRGSModule {

    String getBuild();

    String getName();

    String getVersion();

    String getVersionString();

    void onAppStart(Activity activity);

    void onAppStop(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    /**
     * Called once from MRGService.service, in the order modules were added; the result is not
     * checked there.
     */
    boolean init(MRGService services, Bundle options, Bundle sdkParams);
}
