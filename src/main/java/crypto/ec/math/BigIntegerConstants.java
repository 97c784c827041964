/*
 * Shared BigInteger constants. As interface fields they are implicitly public, static and final.
 */
package crypto.ec.math;

import java.math.BigInteger;

public interface BigIntegerConstants {

    BigInteger TWO = BigInteger.valueOf(2L);

    BigInteger THREE = BigInteger.valueOf(3L);

    BigInteger FOUR = BigInteger.valueOf(4L);

    BigInteger EIGHT = BigInteger.valueOf(8L);

    BigInteger ZERO = BigInteger.valueOf(0L);

    BigInteger ONE = BigInteger.valueOf(1L);
}
