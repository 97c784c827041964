/*
 * Static helpers for BouncyCastle curve code: checking computed points, importing points,
 * classifying a curve's field as prime or binary, inverting many field elements at once, and a
 * plain double-and-add multiply.
 */
package crypto.ec.math;

import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.math.field.FiniteField;
import org.bouncycastle.math.field.PolynomialExtensionField;

import java.math.BigInteger;

public class EcAlgorithms {

    /**
     * Package-private. It throws IllegalStateException when ECPoint.isValid fails, so
     * AbstractScalarMultiplier never returns a point that fails the check.
     */
    static ECPoint checkResult(ECPoint ec) {

        if (ec.isValid()) {
            return ec;
        } else {
            throw new IllegalStateException("Invalid result");
        }
    }

    /**
     * The curves must be equal; otherwise it throws IllegalArgumentException.
     */
    public static ECPoint importPoint(ECCurve ecCurve, ECPoint ec) {

        if (ecCurve.equals(ec.getCurve())) {
            return ecCurve.importPoint(ec);
        } else {
            throw new IllegalArgumentException("Point must be on the same curve");
        }
    }

    public static boolean isBinaryCurve(ECCurve ecCurve) {

        return isBinaryField(ecCurve.getField());
    }

    /**
     * Binary means characteristic 2, dimension above 1, and a polynomial extension representation.
     * F(2^m) qualifies; F(2) does not.
     */
    public static boolean isBinaryField(FiniteField finiteField) {

        return finiteField.getDimension() > 1 && finiteField.getCharacteristic().equals(BigIntegerConstants.TWO) && finiteField instanceof PolynomialExtensionField;
    }

    public static boolean isPrimeCurve(ECCurve ecCurve) {

        return isPrimeField(ecCurve.getField());
    }

    /**
     * Any field of dimension 1 counts as prime; the characteristic is not checked.
     */
    public static boolean isPrimeField(FiniteField finiteField) {

        return finiteField.getDimension() == 1;
    }

    /**
     * Replaces each of fieldElements[off..off+len-1] in place with the inverse of (element *
     * scale), or of the element alone when scale is null. It makes one invert call and about
     * 3(len-1) multiplications. It needs len >= 1 and no zero element.
     */
    public static void montgomeryTrick(ECFieldElement[] fieldElements, int off, int len, ECFieldElement scale) {

        /*
         * Uses the "Montgomery Trick" to invert many field elements, with only a single actual field inversion.
         */

        ECFieldElement[] c = new ECFieldElement[len];
        // c[i] holds the prefix product; for a, b, c it fills a, ab, abc.
        c[0] = fieldElements[off];
        int i = 0;
        while (++i < len) {
            c[i] = c[i - 1].multiply(fieldElements[off + i]);
        }

        // The loop leaves i equal to len, so step back to the last index.
        --i;

        if (scale != null) {
            c[i] = c[i].multiply(scale);
        }

        // Trace for a, b, c: u=1/(abc); then x[2]=ab*u=1/c and u=1/(ab); then x[1]=a*u=1/b and
        // u=1/a; finally x[off]=1/a.
        ECFieldElement u = c[i].invert();
        while (i > 0) {
            int j = off + i--;
            ECFieldElement tmp = fieldElements[j];
            fieldElements[j] = c[i].multiply(u);
            u = u.multiply(tmp);
        }

        fieldElements[off] = u;
    }

    /**
     * Example, k=6 (binary 110): bit 0 is clear, so q stays at infinity; at i=1, p=2P and q=2P; at
     * i=2, p=4P and q=6P. For k=0 the result is infinity. The result is not passed through
     * checkResult.
     */
    public static ECPoint multiplyBinary(ECPoint p, BigInteger k) {
        /*
         * Double-and-add over the bits of |k|, negated for a negative k.
         */

        BigInteger r = k.abs();
        ECPoint q = p.getCurve().getInfinity();
        int t = r.bitLength();
        if (t > 0) {
            if (r.testBit(0)) {
                q = p;
            }
            for (int i = 1; i < t; i++) {
                p = p.twice();
                if (r.testBit(i)) {
                    q = q.add(p);
                }
            }
        }

        return k.signum() < 0 ? q.negate() : q;
    }
}
