/*
 * Plays the card side of a Kernel 8 session with its own JCA and Bouncy Castle primitives, and
 * checks CrypterNIST's outputs against them. Each test gets a fresh kernel and, via setUp, a
 * completed key exchange whose SKc and SKi are computed here independently. Tests then cover card
 * key data, records, certificate chains, MACs, the cryptogram and channel counters.
 */
package org.fenrovia.smartcard.emv.kernel8;

import static org.fenrovia.Binary.Bin;
import static org.junit.Assert.*;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.signers.ECDSASigner;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.math.ec.ECPoint;
import org.bouncycastle.util.BigIntegers;
import org.fenrovia.Binary;
import org.fenrovia.crypt.ec.Fp.custom.Secp256r1;
import org.junit.Before;
import org.junit.Test;

//drives CrypterNIST as a kernel does, against a card played here by the Kernel 8 rules
public class CrypterNISTTest {
    static final Secp256r1 P256 = new Secp256r1();
    static final BouncyCastleProvider BC = new BouncyCastleProvider();
    /**
     * Even Y matters because certificates carry only X, and Kernel8Crypt.restorePublicKey rebuilds
     * a key with the 02 prefix.
     */
    static final BigInteger CA = key(), ISS = key(), ICC = key();
    static final Binary PAN = Bin("5413330089020011"), SDA = Bin("9F4701035A08");

    final CrypterNIST kernel = new CrypterNIST();
    Binary SKc, SKi, cardKeyData;

    //a private key whose public key has an even Y
    static BigInteger key() {
        BigInteger d = new BigInteger(255, new SecureRandom()).add(BigInteger.ONE);
        // d is at most 2^255, below n, so it is a valid key. n - d gives the negated point, whose
        // Y is p - Y; since p is odd, that flips the parity.
        return pub(d).getAffineYCoord().testBitZero() ? P256.getN().subtract(d) : d;
    }

    static ECPoint pub(BigInteger d) { return P256.getG().multiply(d).normalize();}

    static Binary x(ECPoint p) { return Bin(p.normalize().getAffineXCoord().getEncoded());}

    //AES-CTR from iv padded with zeros; ECB of one block is CTR of zeros from that block
    static Binary ctr(Binary key, String iv, Binary data) throws Exception {
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding", BC);
        // E.g. iv 8000 becomes 8000 and 28 zero digits, the block Kernel8Crypt.cryptCTR builds for
        // counter 0x8000.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(Bin((iv + "0".repeat(32)).substring(0, 32)).getBytes()));
        return Bin(c.doFinal(data.getBytes()));
    }

    static Binary mac(Binary key, Binary... data) throws Exception {
        Mac m = Mac.getInstance("AESCMAC", BC);
        m.init(new SecretKeySpec(key.getBytes(), "AES"));
        return Bin(m.doFinal(Bin(data).getBytes()));
    }

    static Binary sha(Binary data) throws Exception { return Bin(MessageDigest.getInstance("SHA-256").digest(data.getBytes()));}

    //fields, X of key's public key, then the signer's ECDSA r || s
    static Binary cert(BigInteger signer, String fields, BigInteger key) throws Exception {
        Binary data = Bin(fields).add(x(pub(key)));
        ECDSASigner s = new ECDSASigner();
        s.init(true, new ECPrivateKeyParameters(signer, P256));
        // r then s, each padded to 32 bytes, form the 64-byte signature that ECAlg.verify splits.
        for (BigInteger v : s.generateSignature(sha(data).getBytes()))
            data.add(Bin(BigIntegers.asUnsignedByteArray(32, v)));
        return data;
    }

    //the card's key data for its ICC key, and the session keys it derives
    void session(BigInteger icc) throws Exception {
        kernel.resetSession();
        ECPoint Qk = P256.getCurve().decodePoint(Bin("04").add(kernel.getKernelKeyData()).getBytes());
        BigInteger r = key();
        // (r * icc) * Qk has the same X as the kernel's private key times r * icc * G. Bin(16) is
        // also the key new AES() uses in BDHCalcSessionKeys.
        Binary Kd = mac(Bin(16), x(Qk.multiply(r.multiply(icc).mod(P256.getN()))));
        SKc = ctr(Kd, "01".repeat(16), Bin(16));
        SKi = ctr(Kd, "02".repeat(16), Bin(16));
        // r goes under counter 8000, so card-side data in later tests starts at 8001.
        Binary encryptedR = ctr(SKc, "8000", Bin(BigIntegers.asUnsignedByteArray(32, r)));
        // The card key data is Pc followed by the 32-byte encrypted r. It is kept for the
        // wrong-size test.
        assertTrue(kernel.processCardKeyData(cardKeyData = x(pub(icc).multiply(r)).add(encryptedR)));
    }

    @Before
    public void setUp() throws Exception { session(ICC);}

    @Test
    public void asi() {
        assertTrue(kernel.isASISupported(kernel.getKernelQualifier()));
        assertFalse(kernel.isASISupported(Bin("00 01 02 03")));
    }

    @Test
    public void kernelKeyDataIsFresh() { assertNotEquals(kernel.getKernelKeyData(), kernel.getKernelKeyData());}

    @Test
    public void cardKeyDataOfWrongSize() { assertFalse(kernel.processCardKeyData(cardKeyData.first(63)));}

    @Test
    public void records() throws Exception {
        Binary v1 = Bin("5A085413330089020011"), v2 = Bin("AB".repeat(200)), plain = Bin("7003 5F2401FF");
        // A DA record returns as tag 70 with the same length bytes. The plain 70 record uses no
        // counter, so the next record takes 8002 and the 81C8 long form.
        assertEquals(Bin("700A").add(v1), kernel.decryptRecord(Bin("DA0A").add(ctr(SKc, "8001", v1))));
        assertEquals(plain, kernel.decryptRecord(plain));
        assertEquals(Bin("7081C8").add(v2), kernel.decryptRecord(Bin("DA81C8").add(ctr(SKc, "8002", v2))));
        assertThrows(RuntimeException.class, () -> kernel.decryptRecord(Bin("9F4601FF")));
    }

    boolean certs(String caIndex, Binary issuer, Binary icc, Binary pan) {
        return kernel.processCertificates(Bin(caIndex), Bin(pub(CA).getEncoded(false)), issuer, icc, Bin("A0000000041010"), pan);
    }

    @Test
    public void certificates() throws Exception {
        String today = LocalDate.now(ZoneOffset.UTC).toString().replace("-", ""), issuerHead = "12 541333FF" + today + "000001 A000000004 0100";
        // Issuer fields are format, issuer id, expiry, serial, RID, CA index and suite, as
        // CertificateEccNISTIssuer splits them. The ICC fields end with the SDA hash and suite
        // before X.
        Binary issuer = cert(CA, issuerHead, ISS), icc = cert(ISS, "14" + today + "2359 000000000001 01" + sha(SDA).Hex(0) + "00", ICC);
        kernel.calcSdaHash(SDA);
        // An expiry dated today must pass. Each following call changes one input, such as the PAN,
        // CA index, RID, signer or expiry, and must fail.
        assertTrue(certs("01", issuer, icc, PAN));
        assertFalse(certs("01", issuer, icc, Bin("5413340089020011")));
        assertFalse(certs("02", issuer, icc, PAN));
        assertFalse(certs("01", cert(CA, issuerHead.replace("A000000004", "A000000003"), ISS), icc, PAN));
        assertFalse(certs("01", cert(ISS, issuerHead, ISS), icc, PAN));
        assertFalse(certs("01", cert(CA, issuerHead.replace(today, "20200101"), ISS), icc, PAN));
        // first(47) keeps the ICC fields up to the suite, so the same fields get re-signed by CA
        // instead of ISS.
        assertFalse(certs("01", issuer, cert(CA, icc.first(47).Hex(0), ICC), PAN));
        assertFalse(certs("01", issuer, cert(ISS, icc.first(47).Hex(0).replace(today, "20200101"), ICC), PAN));
        // A different SDA hash no longer matches the ICCD hash in the certificate.
        kernel.calcSdaHash(PAN);
        assertFalse(certs("01", issuer, icc, PAN));
        // With a new card key, the ICC certificate's X differs from the key behind the card key
        // data.
        session(key());
        kernel.calcSdaHash(SDA);
        assertFalse(certs("01", issuer, icc, PAN));
    }

    @Test
    public void iadAndEdaMacs() throws Exception {
        Binary pdol = Bin("01"), cdol = Bin("0202"), rre = Bin("030303"), errd = Bin("04"), gac = Bin("05"), ac = Bin("1122");
        kernel.calcSdaHash(SDA);
        Binary iad = kernel.calcIADMac(pdol, cdol, rre, errd, gac);
        // The IAD MAC covers the parts in order, then the SDA hash.
        assertEquals(mac(SKi, pdol, cdol, rre, errd, gac, sha(SDA)).first(8), iad);
        assertEquals(mac(SKi, ac, iad).first(8), kernel.calcEDAMac(iad, ac));
    }

    @Test
    public void applicationCryptogram() throws Exception {
        Binary imk = Bin("00112233445566778899AABBCCDDEEFF"), data = Bin("0000000010000102");
        // 8 zero bytes, then the last 16 digits of the F-stripped PAN and the PSN: 541333008902001
        // with 01 gives 4133300890200101.
        Binary mk = ctr(imk, "00000000000000004133300890200101", Bin(16));
        assertEquals(mk, kernel.calcMKac(imk, Bin("541333008902001F"), Bin("01")));
        // The session key block is ATC 0012, F0 and 13 zero bytes, as calcSKac builds it.
        assertEquals(mac(ctr(mk, "0012F0", Bin(16)), data).first(8), kernel.calcAC(mk, Bin("0012"), data));
    }

    @Test
    public void writeData() throws Exception {
        Binary tlv = Bin("9F700401020304");
        // Write counters start at 0000 and step by one per call, while the envelope MAC uses card
        // counter 8001.
        assertEquals(ctr(SKc, "0000", tlv), kernel.cryptWriteData(tlv));
        assertEquals(ctr(SKc, "0001", tlv), kernel.cryptWriteData(tlv));
        assertEquals(mac(SKi, Bin("8001"), tlv).first(8), kernel.calcDataEnvelopeMac(tlv));
    }

    @Test
    public void readData() throws Exception {
        Binary plain = Bin("9F7002AA55"), crypt = ctr(SKc, "8001", plain).add(mac(SKi, Bin("8001"), plain).first(8));
        assertEquals(plain, kernel.decryptReadData(crypt));
        //under the next counter, 8002, the MAC is wrong
        assertThrows(RuntimeException.class, () -> kernel.decryptReadData(crypt));
    }
}
