/*
 * Holds the advertising module's single static instance, set by init, together with an
 * index-addressed list of advert objects. init registers the module for two campaign actions, so
 * server answers for them come to uploadFinished. uploadFinished parses the answer and picks the
 * advert whose index equals the sending param "advertisingid", falling back to index 0. It then
 * passes the response map and the roller flag to that advert's processContentCheck. The lifecycle
 * hooks and uploadFailed do nothing.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Bundle;

import java.util.ArrayList;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

class MRGSAdvertisingModule implements MRGSModule, MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Stays null until init runs, so isInitialized is false and getInstance returns null before
     * then; a later init replaces it.
     */
    private static MRGSAdvertisingModule self = null;

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    /**
     * An advert's position in this list is its id; nothing here removes entries, so ids handed out
     * stay valid.
     */
    private ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<MRGSAdvertImpl>();

    /**
     * Returns the new advert's index, e.g. 0 for the first add and 1 for the second;
     * uploadFinished matches "advertisingid" against this value.
     */
    int addAdvertising(MRGSAdvertImpl mrgsAdvertImpl) {
        _mrgsAdverts.add(mrgsAdvertImpl);
        return _mrgsAdverts.size() - 1;
    }

    MRGSAdvertImpl getAdvertising(int index) {
        return _mrgsAdverts.get(index);
    }

    int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    @Override
    public String getBuild() {
        return MRGSAdvertisingVersion.FRAMEWORK_BUILD;
    }

    @Override
    public String getName() {
        return "MRGSAdvertisingModule";
    }

    @Override
    public String getVersion() {
        return MRGSAdvertisingVersion.FRAMEWORK_VERSION;
    }

    @Override
    public void onAppStart(Activity activity) {

    }

    @Override
    public void onAppStop(Activity activity) {

    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public boolean init(MRGService services, Bundle options, Bundle sdkParams) {
        self = this;

        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        // Answers for both campaign actions arrive in uploadFinished below.
        services.registerTransferManagerDelegate("iuas_check_campaign", this);
        services.registerTransferManagerDelegate("iuas_test_campaign", this);

        return true;
    }

    @Override
    public String getVersionString() {
        // Gives, for example, "4.1.1:11212".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void uploadFinished(String orig_answer, MRGSMap sending) {
        MRGSMap answer = MRGSJson.mapWithString(orig_answer);
        if(answer == null)
            return;

        // With no registered advert there is no target, so the answer is dropped.
        if(answer.containsKey("response") && _mrgsAdverts.size() > 0) {
            boolean is_rollerMode = false;
            // Index 0 is used when the id is missing, is not an Integer, or is not below the list
            // size.
            MRGSAdvertImpl advert = _mrgsAdverts.get(0);
            Object sparams_idobj = sending.getFromPath(
                    "SENDING_PARAMS",
                    "advertisingid");
            if(sparams_idobj != null && sparams_idobj instanceof Integer) {
                int advertising_id = (Integer) sparams_idobj;
                if(advertising_id < _mrgsAdverts.size()) {
                    advert = _mrgsAdverts.get(advertising_id);
                }
            }

            if(answer.containsKey("response_type")) {
                // Only the exact value "roller" turns roller mode on.
                if(answer.get("response_type").equals("roller")) {
                    is_rollerMode = true;
                }
            }

            Object response = answer.get("response");
            // A response that is not a map is ignored.
            if(response != null && response instanceof MRGSMap) {
                advert.processContentCheck((MRGSMap) response, is_rollerMode);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap sending, String message, MRGSMap exhash) {

    }
}
