package kz.gov.quaberex.kalkan.jce.spec;

import org.bouncycastle.jce.spec.ECKeySpec;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.math.ec.ECPoint;

/**
 * Public key spec that pairs point q with the curve domain parameters passed to ECKeySpec. Neither
 * argument is checked for null.
 */
public class ECPublicKeySpec extends ECKeySpec {
    /**
     * The public point q on the elliptic curve
     */
    private ECPoint q;

    /**
     * Constructor for the public key specification
     *
     * @param q      the public point on the elliptic curve
     * @param params the elliptic curve domain parameters associated with this
     *               key.
     */
    public ECPublicKeySpec(ECPoint q, ECParameterSpec params) {
        super(params);
        this.q = q;
    }

    /**
     * Returns the public point q on the elliptic curve
     *
     * @return the public point q
     */
    public ECPoint getQ() {
        return q;
    }

}
