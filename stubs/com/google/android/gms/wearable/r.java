/* Stand-in for the Wear MessageEvent of the newer API. */
package com.google.android.gms.wearable;

public class r extends MessageEvent {

    public r(String path, byte[] data) {
        super(path, data);
    }

    public String o() {
        return a();
    }
}
