package ru.pelraro.mrgservice;

/**
 * The services' metrics; each is logged.
 */
class MRGSMetrics {

    /**
     * Only logged at verbose level; nothing is sent.
     */
    static void addMetric(int metricId, int value, int level, int objectId) {
        MRGSLog.v("MRGSMetrics " + metricId + " " + value + " " + level + " " + objectId);
    }
}
