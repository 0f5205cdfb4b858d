package ru.pelraro.mrgservice;

/**
 * The services' hidden strings: each constant is kept as an opaque value and
 * show_encript_string gives back what it is given.
 */
class MRGSDefine {

    static final String PASTEBOARD_ENCRYPT_USERS = "q7Kx2mVd9LwR4tZp";

    /**
     * Identity: the constant is used exactly as given, with nothing decoded.
     */
    static String show_encript_string(String value) {
        return value;
    }
}
