/*
 * Declares the cryptographic operations a kernel implementation supplies, identified by an ASI.
 * They cover a session reset, kernel and card key data exchange, SDA hashing, certificate checks,
 * IAD/EDA MACs, application cryptogram derivation, record decryption and encrypted or MACed data
 * exchange.
 */
package org.fenrovia.smartcard.emv.kernel8;

import org.fenrovia.Binary;

public interface CrypterKernel8 {
    //ASI as returned by kernel
    int getASI();

    //any of three bytes may indicate support
    default boolean isASISupported(Binary cardQualifier) {
        // Bytes at positions 1 to 3 of the qualifier are compared with this kernel's ASI; position
        // 0 is never checked. For example, with ASI 0x00, a qualifier whose byte 2 is 0x00
        // matches.
        int myASI = getASI();
        for (int i = 1; i <= 3; i++) {
            if (cardQualifier.get(i) == myASI)
                return true;
        }

        return false;
    }

    void resetSession();

    Binary getKernelQualifier();

    Binary getKernelKeyData();

    boolean processCardKeyData(Binary cardKeyData);

    void calcSdaHash(Binary sdaData);

    boolean processCertificates(Binary caPKIndex, Binary caPublicKey, Binary issuerCert, Binary iccCert, Binary aid, Binary pan);

    Binary calcIADMac(Binary PDOLValues, Binary CDOL1RelatedData, Binary terminalRREntropy, Binary lastERRDResponse, Binary genAcResponse);


    Binary calcEDAMac(Binary IADMac, Binary cardAC);

    Binary calcMKac(Binary IMKac, Binary pan, Binary panSN);

    Binary calcAC(Binary MKac, Binary atc, Binary dataForAC);

    //converts encrypted record (tag DA) to plain record (tag 70)
    Binary decryptRecord(Binary rec);


    Binary cryptWriteData(Binary plainTlv);

    Binary calcDataEnvelopeMac(Binary plainTlv);

    Binary decryptReadData(Binary crypt);
}
