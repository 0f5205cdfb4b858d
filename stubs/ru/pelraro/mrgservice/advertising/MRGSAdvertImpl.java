// Stand-in for the services' advertising (MRGSAdvertImpl): showing adverts is an ad service that
// is not rebuilt here. It keeps and logs the campaign answers the advertising module hands it.
package ru.pelraro.mrgservice.advertising;

import android.util.Log;

import ru.pelraro.mrgservice.MRGSMap;

public class MRGSAdvertImpl {

    private final boolean debug;
    public volatile MRGSMap content;
    public volatile boolean rollerMode;

    public MRGSAdvertImpl(boolean debug) {
        this.debug = debug;
    }

    public void processContentCheck(MRGSMap content, boolean rollerMode) {
        Log.i("MRGSAdvertImpl", "processContentCheck roller=" + rollerMode + " " + content);
        this.content = content;
        this.rollerMode = rollerMode;
    }
}
