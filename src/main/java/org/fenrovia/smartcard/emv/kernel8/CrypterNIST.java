/*
 * Implements the kernel operations on curve P-256 with SHA-256 and AES. resetSession clears
 * per-card state. getKernelKeyData creates an ephemeral key pair. processCardKeyData splits the
 * card's reply into its public key Pc and an encrypted r, derives session keys SKc/SKi and
 * recovers r. processCertificates then walks CA key, issuer certificate and ICC certificate on the
 * shared ecAlg, and checks r against Pc with the ICC key. Afterwards SKc, SKi and the counters
 * CMC/KMC drive record decryption, MACs and the data envelope, so the order of these calls
 * matters.
 */
package org.fenrovia.smartcard.emv.kernel8;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.security.SecureRandom;

import org.fenrovia.Binary;
import org.fenrovia.Ex;
import org.fenrovia.crypt.blockcipher.AES;
import org.fenrovia.crypt.ec.ECAlg;
import org.fenrovia.crypt.ec.Fp.custom.Secp256r1;
import org.fenrovia.crypt.hash.SHA256;
import org.fenrovia.format.BerTLV;
import org.fenrovia.smartcard.emv.EmvCrypt;
import org.fenrovia.smartcard.emv.certificate.CertificateEccNISTIcc;
import org.fenrovia.smartcard.emv.certificate.CertificateEccNISTIssuer;

//Kernel implementation for NIST + AES128
public class CrypterNIST implements CrypterKernel8 {
    //ASI
    public static int ASI = 0x00;
    //Field size
    public static int ECNField = 32;

    /**
     * getKernelQualifier hands out clone() rather than this shared static instance.
     */
    public static Binary kernelQualifier = Binary.Bin("02 80 00 10 FF FF 00 00");



    private SHA256 hashAlg = new SHA256();
    //certificate verification on P-256
    private ECAlg ecAlg = new ECAlg(new Secp256r1(), new SecureRandom());
    //kernel ephemeral key pair
    private ECAlg ecDk = ecAlg.clone();

    /**
     * Pc and rRecovered are filled by processCardKeyData and read by BDHValidate in
     * processCertificates.
     */
    private final Binary Pc = Binary.Bin();
    private final Binary rRecovered = Binary.Bin();

    private Binary sdaHash = Binary.Bin();
    private final AES SKc = new AES();
    private final AES SKi = new AES();

    /**
     * CMC numbers card-side messages from 0x8000 and KMC kernel-to-card writes from 0x0000. Each
     * use advances the counter by one.
     */
    private int CMC = 0x8000;
    private int KMC = 0x0000;

    @Override
    public int getASI() { return ASI;}

    @Override
    public Binary getKernelQualifier() { return kernelQualifier.clone();}

    @Override
    public void resetSession() {
        Pc.clear();
        rRecovered.clear();
        sdaHash.clear();

        // Both session keys are replaced here, so keys from a previous card are not reused.
        SKc.setKey(Binary.Bin(16));
        SKi.setKey(Binary.Bin(16));
        CMC = 0x8000;
        KMC = 0x0000;
    }


    @Override
    public Binary getKernelKeyData() {
        ecDk.generateKeyPair();
        Binary Qk = ecDk.getPublic(false);
        // The leading format byte of the uncompressed point is dropped, leaving the X and Y
        // coordinates (64 bytes on P-256).
        return Qk.last(Qk.size() - 1);
    }

    @Override
    public boolean processCardKeyData(Binary cardKeyData) {
        // Exactly 2 × 32 = 64 bytes are required; any other size is rejected before any state
        // changes.
        if (cardKeyData.size() != ECNField * 2)
            return false;

        try {
            //first half - card public key, second half - encrypted r
            Pc.assign(cardKeyData, 0, ECNField);

            //session keys
            Binary[] SKcSKi = Kernel8Crypt.BDHCalcSessionKeys(ecDk, Pc);
            SKc.setKey(SKcSKi[0]);
            SKi.setKey(SKcSKi[1]);

            Binary encryptedR = cardKeyData.last(ECNField);
            rRecovered.assign(Kernel8Crypt.BDHRecoverR(SKc, encryptedR, CMC));
            // r recovery uses CMC 0x8000, so the first record or envelope after it uses 0x8001.
            CMC++;
            return true;
        } catch (Throwable ex) {
            // A failure after Pc or the keys were assigned leaves them set; only the return value
            // reports it.
            return false;
        }
    }

    private boolean processIssuerCertificate(Binary caPKIndex, Binary issuerCertBin, Binary aid, Binary pan) {
        try {
            CertificateEccNISTIssuer issuerCert = new CertificateEccNISTIssuer().fromBin(issuerCertBin);

            String panStr = pan.Hex(0);
            String issuerIdStr = issuerCert.issuerId.Hex(0);

            //issuer id is padded with 'F'
            int lenIId = issuerIdStr.indexOf('F');
            if (lenIId == -1)
                lenIId = issuerIdStr.length();

            panStr = panStr.substring(0, lenIId);
            issuerIdStr = issuerIdStr.substring(0, lenIId);
            if (!panStr.equals(issuerIdStr))
                return false;

            //check date
            Binary now = Binary.Bin(ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMdd")));
            // Only a date strictly before today (UTC) fails; a certificate expiring today passes.
            if (issuerCert.expirationDate.compareTo(now) < 0) //expired
                return false;

            // The RID is the first 5 bytes of the AID.
            if (!issuerCert.RID.equals(aid.first(5)))
                return false;

            if (!issuerCert.caPKIndex.equals(caPKIndex))
                return false;

            // Checked with the CA public key set in processCertificates.
            if (!issuerCert.verifySignature(ecAlg))
                return false;

            //set public for the next certificate verification
            Kernel8Crypt.restorePublicKey(ecAlg, issuerCert.issuerPublicKeyX);
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }


    private boolean processICCCertificate(Binary iccCertBin, Binary sdaHash) {
        try {
            CertificateEccNISTIcc iccCert = new CertificateEccNISTIcc().fromBin(iccCertBin);

            Binary now = Binary.Bin(ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyyMMddHHmm")));
            // Date and time are joined and compared against yyyyMMddHHmm in UTC.
            Binary dateTime = Binary.Bin(new Binary[]{iccCert.expirationDate, iccCert.expirationTime});
            if (dateTime.compareTo(now) < 0)
                return false;

            // calcSdaHash must run first; after a reset sdaHash is empty and this check fails.
            if (!sdaHash.equals(iccCert.iccdHash))
                return false;

            if (!iccCert.verifySignature(ecAlg))
                return false;

            // Prefixing 02 to X forms a compressed point (even y in SEC1), which BDHValidate then
            // uses.
            ecAlg.setPublic(Binary.Bin("02").add(iccCert.iccPublicKeyX));
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    //digest of Kernel SDA data
    @Override
    public void calcSdaHash(Binary sdaData) {
        sdaHash = hashAlg.calc(sdaData);
    }


    @Override
    public boolean processCertificates(Binary caPKIndex, Binary caPublicKey, Binary issuerCert, Binary iccCert, Binary aid, Binary pan) {
        //to start verification with this key
        ecAlg.setPublic(caPublicKey);

        boolean isOk = processIssuerCertificate(caPKIndex, issuerCert, aid, pan);
        if (!isOk)
            return false;

        isOk = processICCCertificate(iccCert, sdaHash);
        if (!isOk)
            return false;

        // This depends on processCardKeyData having filled rRecovered and Pc.
        if (!Kernel8Crypt.BDHValidate(ecAlg, rRecovered, Pc))
            return false;

        return true;
    }

    @Override
    public Binary calcIADMac(Binary PDOLValues, Binary CDOL1RelatedData, Binary terminalRREntropy, Binary lastERRDResponse, Binary genAcResponse) {
        Binary data = Kernel8Crypt.formDataForIADMac(PDOLValues, CDOL1RelatedData, terminalRREntropy, lastERRDResponse, genAcResponse, sdaHash);
        return Kernel8Crypt.calcIADMac(SKi, data);
    }

    @Override
    public Binary calcEDAMac(Binary IADMac, Binary cardAC) {
        // Kernel8Crypt takes cardAC before IADMac, the reverse of this method's parameters.
        return Kernel8Crypt.calcEDAMac(SKi, cardAC, IADMac);
    }

    @Override
    public Binary calcMKac(Binary IMKac, Binary pan, Binary panSN) {
        return EmvCrypt.deriveMKAes(new AES(IMKac), pan, panSN);
    }

    @Override
    public Binary calcAC(Binary MKac, Binary atc, Binary dataForAC) {
        AES alg = new AES(MKac);
        // A session key is derived from the master key and ATC, and alg is rekeyed with it to
        // compute the cryptogram.
        Binary SKac = EmvCrypt.calcSKac(alg, atc);
        alg.setKey(SKac);
        return EmvCrypt.calcAC(alg, dataForAC);
    }

    @Override
    public Binary decryptRecord(Binary rec) {
        BerTLV tlv = new BerTLV(rec);
        // A plain record is returned without consuming a counter value.
        if (tlv.tag == 0x70)
            return rec.clone();

        Ex.MUST(tlv.tag == 0xDA, "Wrong tag in record");
        // Each encrypted record consumes one CMC value, so records must be decrypted in the card's
        // order.
        Binary plain = Kernel8Crypt.cryptCTR(SKc, CMC++, tlv.value);

        return BerTLV.Tlv(0x70, plain);
    }

    @Override
    public Binary cryptWriteData(Binary plainTlv) {
        return Kernel8Crypt.cryptCTR(SKc, KMC++, plainTlv);
    }

    @Override
    public Binary calcDataEnvelopeMac(Binary plainTlv) {
        // CMC is shared with record and read-data decryption, so interleaved calls must follow the
        // card's sequence.
        return Kernel8Crypt.calcMac(SKi, CMC++, plainTlv);
    }

    @Override
    public Binary decryptReadData(Binary crypt) {
        return Kernel8Crypt.decryptReadData(SKc, SKi, CMC++, crypt);
    }
}
