package crypto.ec.math;

import java.math.BigInteger;

public abstract class AbstractScalarMultiplier implements ScalarMultiplier {

    protected EcPoint checkResult(EcPoint point) {
        return EcAlgorithms.checkResult(point);
    }

    protected abstract EcPoint multiplyPositive(EcPoint p, BigInteger bigInt);

    /**
     * Zero or an infinite point gives infinity directly. Otherwise multiplyPositive only ever sees
     * |k|, and the sign is applied after.
     */
    public EcPoint multiplyScalar(EcPoint p, BigInteger bigInt) {
        int sign = bigInt.signum();
        if (sign == 0 || p.isInfinity()) {
            return p.getCurve().getInfinity();
        }

        EcPoint positive = this.multiplyPositive(p, bigInt.abs());

        EcPoint result = sign > 0 ? positive : positive.negate();

        // Throws IllegalStateException if the result is not a valid point.
        return this.checkResult(result);
    }
}
