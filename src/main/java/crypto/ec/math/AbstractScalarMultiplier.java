/*
 * Template for BouncyCastle multipliers. multiply handles zero scalars, the point at infinity and
 * the sign, so subclasses only implement multiplyPositive for k > 0. Every result that is not a
 * shortcut is checked by checkResult.
 */
package crypto.ec.math;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECMultiplier;
import org.bouncycastle.math.ec.ECPoint;

public abstract class AbstractScalarMultiplier implements ECMultiplier {

    protected ECPoint checkResult(ECPoint point) {
        return EcAlgorithms.checkResult(point);
    }

    protected abstract ECPoint multiplyPositive(ECPoint p, BigInteger bigInt);

    public ECPoint multiply(ECPoint p, BigInteger bigInt) {
        int sign = bigInt.signum();
        if (sign == 0 || p.isInfinity()) {
            return p.getCurve().getInfinity();
        }

        ECPoint positive = this.multiplyPositive(p, bigInt.abs());

        // For a negative k, (-k)P is computed as -(|k|P).
        ECPoint result = sign > 0 ? positive : positive.negate();

        return this.checkResult(result);
    }
}
