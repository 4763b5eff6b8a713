/*
 * Loads a native library at class initialization; two getters return strings from private native
 * methods.
 */
package com.privera.khmereradio.utility;

public class Lp {
    static {
        System.loadLibrary("eradio-lib");
    }

    public String getFirstValue() {
        return aa();
    }

    private native String aa();

    public String getSecondValue() {
        return bb();
    }

    private native String bb();
}
