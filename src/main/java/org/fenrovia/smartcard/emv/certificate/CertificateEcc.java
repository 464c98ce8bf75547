package org.fenrovia.smartcard.emv.certificate;

import org.fenrovia.Binary;
import org.fenrovia.crypt.ec.ECAlg;

//ECC certificate: fields in order, then the 64-byte ECDSA signature of all the bytes before it
public abstract class CertificateEcc {
    private Binary signed;
    private Binary signature;

    //cuts the fields of the given sizes from the start
    protected Binary[] split(Binary bin, int... sizes) {
        // the signature covers all fields, so the sizes must add up to the bytes before it
        signed = bin.first(bin.size() - 64);
        signature = bin.last(64);
        Binary[] fields = new Binary[sizes.length];
        // each field starts where the one before ended
        for (int i = 0, offset = 0; i < sizes.length; offset += sizes[i++])
            fields[i] = bin.last(bin.size() - offset).first(sizes[i]);
        return fields;
    }

    /**
     * valid only after split; ecAlg must hold the signer's public key
     */
    public boolean verifySignature(ECAlg ecAlg) { return ecAlg.verify(signed, signature);}
}
