package org.fenrovia.smartcard.emv.certificate;

import org.fenrovia.Binary;

public class CertificateEccNISTIcc extends CertificateEcc {
    public Binary expirationDate;
    public Binary expirationTime;
    public Binary iccdHash;
    public Binary iccPublicKeyX;

    //format, expiration date, expiration time, serial number, hash algorithm, ICCD hash, algorithm suite, X
    public CertificateEccNISTIcc fromBin(Binary bin) {
        // 79 bytes of fields, 143 with the signature; X starts at byte 47
        Binary[] f = split(bin, 1, 4, 2, 6, 1, 32, 1, 32);
        expirationDate = f[1];
        expirationTime = f[2];
        iccdHash = f[5];
        iccPublicKeyX = f[7];
        return this;
    }
}
