/*
 * Keeps one shared instance with three flags that record whether products were loaded, bought or
 * restored. Each setter only ever turns its flag on.
 */
package ru.pelraro.mrgservice;

/**
 * Notes which billing calls the app has made.
 */
class MRGSIntegrationCheck {

    private static final MRGSIntegrationCheck self = new MRGSIntegrationCheck();

    /**
     * volatile, so a flag set on one thread is seen by reads on another without locking.
     */
    private volatile boolean bankLoadProductsCalled;
    private volatile boolean bankBuyProductCalled;
    private volatile boolean bankRestoreProductsCalled;

    static MRGSIntegrationCheck getInstance() {
        return self;
    }

    void setBankLoadProductsCalled() {
        bankLoadProductsCalled = true;
    }

    void setBankBuyProductCalled() {
        bankBuyProductCalled = true;
    }

    void setBankRestoreProductsCalled() {
        bankRestoreProductsCalled = true;
    }
}
