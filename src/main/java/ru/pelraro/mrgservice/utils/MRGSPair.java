/*
 * Holds two values of any types, fixed once in the constructor.
 */
package ru.pelraro.mrgservice.utils;

public final class MRGSPair<F, S> {

    public final F first;
    public final S second;

    public MRGSPair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
