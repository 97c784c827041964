/*
 * Wraps a byte array, cloning it both when built and on each read, so the caller and the wrapper
 * never share one array.
 */
package arrays;

import wrapper.ArrayWrapper;

public class ByteArray extends ArrayWrapper {
    
    final byte[] values;

    public ByteArray(byte[] values) {
        super(false);
        this.values = org.bouncycastle.util.Arrays.clone(values);
    }

    public byte[] getValues() {
        return org.bouncycastle.util.Arrays.clone(values);
    }
}
