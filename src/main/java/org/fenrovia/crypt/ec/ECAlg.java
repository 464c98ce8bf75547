/*
 * Keeps an EC domain, a random source and one key pair; the public half can also be set from an
 * encoded point. verify checks ECDSA over SHA-256. The two multiply methods give an X coordinate:
 * either the private key times a peer point, or a scalar times the stored public key.
 */
package org.fenrovia.crypt.ec;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.fenrovia.Binary;
import org.fenrovia.crypt.hash.SHA256;

public class ECAlg {
    private final ECDomainParameters curve;
    private final SecureRandom random;
    private BigInteger privateKey;
    private ECPoint publicKey;

    public ECAlg(ECDomainParameters curve, SecureRandom random) {
        this.curve = curve;
        this.random = random;
    }

    @Override
    public ECAlg clone() { return new ECAlg(curve, random);}

    public void generateKeyPair() {
        // Both ends are inclusive, giving a private key in 1..n-1.
        privateKey = BigIntegers.createRandomInRange(BigInteger.ONE, curve.getN().subtract(BigInteger.ONE), random);
        publicKey = curve.getG().multiply(privateKey).normalize();
    }

    public Binary getPublic(boolean compressed) { return Binary.Bin(publicKey.getEncoded(compressed));}

    //from an encoded point: 04 X Y, or 02/03 X
    public void setPublic(Binary point) { publicKey = decode(point);}

    //ECDSA with SHA-256 against the public key, the signature being r || s
    public boolean verify(Binary data, Binary signature) {
        ECDSASigner signer = new ECDSASigner();
        signer.init(false, new ECPublicKeyParameters(publicKey, curve));
        return signer.verifySignature(new SHA256().calc(data).getBytes(),
                new BigInteger(1, signature.first(32).getBytes()), new BigInteger(1, signature.last(32).getBytes()));
    }

    //X of private key * point
    public Binary multiplyPrivate(Binary point) { return x(decode(point), privateKey);}

    //X of k * public key
    public Binary multiplyPublic(Binary k) { return x(publicKey, new BigInteger(1, k.getBytes()));}

    private ECPoint decode(Binary point) { return curve.getCurve().decodePoint(point.getBytes());}

    /**
     * normalize makes the point affine so its X is usable. The encoding is the field size in bytes
     * with leading zeros kept, e.g. 32 for P-256.
     */
    private static Binary x(ECPoint point, BigInteger k) {
        return Binary.Bin(point.multiply(k).normalize().getAffineXCoord().getEncoded());
    }
}
