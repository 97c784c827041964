/*
 * Enum singleton sharing one SecureRandom; nextInt(bound) returns a value from 0 to bound-1 and
 * throws IllegalArgumentException when bound is not positive.
 */
package com.ixnenex.core.sample.sample;

import java.security.SecureRandom;

public enum  BetterRandom {
    INSTANCE;

    private SecureRandom mRandom = new SecureRandom();

    public int nextInt(int bound){
        return mRandom.nextInt(bound);
    }
}
