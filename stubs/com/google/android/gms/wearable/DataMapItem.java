/* Stand-in for the Wear DataMapItem of the older API. */
package com.google.android.gms.wearable;

public class DataMapItem extends o {

    private DataMapItem(DataMap map) {
        super(map);
    }

    public static DataMapItem fromDataItem(k item) {
        return new DataMapItem(item.map);
    }
}
