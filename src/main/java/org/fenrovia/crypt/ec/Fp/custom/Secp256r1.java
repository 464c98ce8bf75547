/*
 * Supplies secp256r1 from Bouncy Castle's custom curve table wherever ECDomainParameters are
 * expected.
 */
package org.fenrovia.crypt.ec.Fp.custom;

import org.bouncycastle.crypto.ec.CustomNamedCurves;
import org.bouncycastle.crypto.params.ECDomainParameters;

//P-256 domain parameters
public class Secp256r1 extends ECDomainParameters {
    public Secp256r1() { super(CustomNamedCurves.getByName("secp256r1"));}
}
