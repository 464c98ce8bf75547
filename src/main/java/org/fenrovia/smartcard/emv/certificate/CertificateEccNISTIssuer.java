package org.fenrovia.smartcard.emv.certificate;

import org.fenrovia.Binary;

public class CertificateEccNISTIssuer extends CertificateEcc {
    public Binary issuerId;
    public Binary expirationDate;
    public Binary RID;
    public Binary caPKIndex;
    public Binary issuerPublicKeyX;

    //format, issuer id, expiration date, serial number, RID, CA PK index, algorithm suite, X
    public CertificateEccNISTIssuer fromBin(Binary bin) {
        // 51 bytes of fields, 115 with the signature; X starts at byte 19
        Binary[] f = split(bin, 1, 4, 4, 3, 5, 1, 1, 32);
        issuerId = f[1];
        expirationDate = f[2];
        RID = f[4];
        caPKIndex = f[5];
        issuerPublicKeyX = f[7];
        return this;
    }
}
