/*
 * Version and build strings returned by the advertising module's getVersion and getBuild.
 */
package ru.pelraro.mrgservice;

public class MRGSAdvertisingVersion {

    public static final String PROTOCOL_VERSION = "1.0";
    public static final String FRAMEWORK_VERSION = "4.1.1";
    public static final String FRAMEWORK_BUILD = "11212";
}
