package kz.gov.quaberex.kalkan.math.ec;

import java.math.BigInteger;

import org.bouncycastle.math.ec.ECPoint;

/**
 * Strategy for scalar multiplication; preCompInfo carries precomputed data for p that an
 * implementation can reuse across calls.
 */
interface ECMultiplier {
    /**
     * Multiplies the <code>ECPoint p</code> by <code>k</code>, i.e.
     * <code>p</code> is added <code>k</code> times to itself.
     *
     * @param p  The {@link ECPoint ECPoint} to be multiplied.
     * @param k  The factor by which <code>p</code> is multiplied.
     * @return <code>p</code> multiplied by <code>k</code>.
     */
    public ECPoint multiply(ECPoint p, BigInteger k, PreCompInfo preCompInfo);
}
