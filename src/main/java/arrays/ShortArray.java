/*
 * Wraps a short array, cloning it both when built and on each read, so the caller and the wrapper
 * never share one array.
 */
package arrays;

import wrapper.ArrayWrapper;

public class ShortArray extends ArrayWrapper {
    
    final short[] values;

    public ShortArray(short[] values) {
        super(true);
        this.values = org.bouncycastle.util.Arrays.clone(values);
    }

    public short[] getValues() {
        return org.bouncycastle.util.Arrays.clone(values);
    }
}
