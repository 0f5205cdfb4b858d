/*
 * Connects billing to the service. init registers for "BankCheckReceipt" answers and creates the
 * MRGSBilling instance from the "billing" option. It also copies Samsung settings from sdkParams,
 * then starts the Google or Samsung backend that matches the billing name. onStart and onStop pass
 * through to the billing instance's onResume and onPause once it exists. Receipt answers from the
 * server become requestSuccess or requestFail. Failed uploads become requestFail with a
 * "[NetProblem]" reason.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

class MRGSBillingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    private static MRGSBillingModule self = null;

    /**
     * Collects Samsung settings from sdkParams; init reads its isEnable and operation mode
     * afterwards.
     */
    private MRGSSamsungSDK samsungBillingSdk;

    public MRGSBillingModule()
    {
        samsungBillingSdk = new MRGSSamsungSDK();
    }

    @Override
    public String getBuild() {
        return MRGSBillingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSBillingModule";
    }

    @Override
    public String getVersion() {
        return MRGSBillingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onAppStop(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onResume();
        }
    }

    @Override
    public void onStop(Activity activity) {
        if (MRGSBilling.isInstantiated()) {
            MRGSBilling.instance().onPause();
        }
    }

    @Override
    public boolean init(MRGService services, Bundle options, Bundle sdkParams) {
        self = this;
        services.registerTransferManagerDelegate("BankCheckReceipt", this);

        boolean result = true;
        // Uses non-short-circuit & so both updates run even if the first fails; the result is
        // false if either one fails.
        result = result & updateOptions(options);
        // Runs before the Samsung check so the copied params are in place when isEnable and
        // getOperationMode are read.
        result = result & updateSdkParams(sdkParams);

        if (MRGSBilling.instance().getBillingName().equals(MRGSGoogleBillingV2.NAME))
                MRGSGoogleBillingV2.instance().init(MRGService.getAppContext());

        if (MRGSBilling.instance().getBillingName().equals(MRGSSamsungIAP.NAME)) {
            if (samsungBillingSdk.isEnable()) {
                MRGSSamsungIAP.instance().init(MRGService.getAppContext(), samsungBillingSdk.getOperationMode());
            }
        }

        return result;
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    boolean updateOptions(Bundle bundle) {
        MRGSLog.function();
        // A null bundle or a missing "billing" key returns false, and no billing instance is
        // created.
        if (bundle == null) {
            return false;
        }

        if (bundle.containsKey("billing")) {
            MRGSBilling.createInstance((String) bundle.get("billing"));
        } else {
            MRGSLog.error("MRGSBillingModule updateOptions billing is empty");
            return false;
        }

        return true;
    }

    boolean updateSdkParams(Bundle bundle) {
        MRGSLog.function();

        // Only keys inside the sub-bundle named by getSdkName are copied, each one read as a
        // string.
        Bundle samsungBundle = bundle.getBundle(samsungBillingSdk.getSdkName());

        if (samsungBundle != null) {
            for(String key: samsungBundle.keySet()){
                samsungBillingSdk.setParam(key, samsungBundle.getString(key));
            }
        }

        return true;
    }

    @Override
    public void uploadFinished(String orig_answer, MRGSMap sending) {
        MRGSMap answer = MRGSJson.mapWithString(orig_answer);
        if(answer == null) {
            return;
        }

        // Answers without "action" are ignored.
        if(answer.valueForKey("action") != null) {

            if (MRGSBilling.isInstantiated()) {
                Object statOnly = sending.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
                // A missing PAYMENT_STAT_ONLY counts as false, so the answer is delivered. Only an
                // explicit true suppresses the callbacks.
                if (statOnly == null ? true : !((Boolean) statOnly).booleanValue()) {

                    Object errorText = answer.valueForKey("errorText");
                    Object sq = answer.valueForKey("sq");
                    // Any errorText turns the answer into a failure prefixed "[SrvAns]"; a missing
                    // sq becomes an empty string.
                    if (errorText != null) {
                        String errorTextStr = errorText.toString();
                        MRGSBilling.instance().requestFail("[SrvAns]" + errorTextStr, sq != null ? sq.toString() : "", sending);
                    } else {
                        String jsonData = answer.valueForKey("response").toString();
                        MRGSBilling.instance().requestSuccess(jsonData, sq != null ? sq.toString() : "", sending);
                    }
                }

            }
            return;
        }
    }

    @Override
    public void uploadFailed(MRGSMap sending, String message, MRGSMap exhash) {
        MRGSLog.error("uploadFailed error = " + message);

        if (sending != null) {
            // Walks sending → params → GET → action to name the failed request; if any level is
            // missing, nothing is reported.
            MRGSMap params = (MRGSMap) sending.valueForKey("params");
            if (params != null) {
                MRGSMap get = (MRGSMap) params.valueForKey("GET");
                if (get != null) {
                    String sAction = (String) get.valueForKey("action");

                    if (MRGSBilling.isInstantiated()) {
                        MRGSPayLog.log("uploadFailed", sAction + " - " + message);

                        // For action "x" and message "timeout" the reason is "[NetProblem] x -
                        // timeout". With a null message the attempt is only logged, and exhash is
                        // passed where other calls pass the sending map.
                        String reason = "[NetProblem] " + sAction + " - " + message;
                        if (message != null) {
                            MRGSBilling.instance().requestFail(reason, null, exhash);
                        }
                    }

                }
            }
        }


    }
}
