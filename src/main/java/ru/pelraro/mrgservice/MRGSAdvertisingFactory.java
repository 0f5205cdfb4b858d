package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.advertising.MRGSAdvertImpl;

/**
 * Creates adverts and adds them to the advertising module, whose list index is the advert's id.
 */
public class MRGSAdvertisingFactory {

    public static MRGSAdvertImpl createMRGSAdvertising(boolean debug) {
        // Each call adds a new advert, so two calls give two separate ids.
        MRGSAdvertImpl advert = new MRGSAdvertImpl(debug);
        MRGSAdvertisingModule.getInstance().addAdvertising(advert);
        return advert;
    }
}
