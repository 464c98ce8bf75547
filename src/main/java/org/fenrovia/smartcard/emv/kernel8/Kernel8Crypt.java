/*
 * Handles the kernel side of the blinded Diffie-Hellman exchange and the channel after it. Session
 * keys come from the shared X. SKc encrypts with AES-CTR under a caller-supplied two-byte counter.
 * SKi gives 8-byte truncated CMACs, with the same counter prefixed for channel MACs.
 */
package org.fenrovia.smartcard.emv.kernel8;

import org.fenrovia.Binary;
import org.fenrovia.Ex;
import org.fenrovia.crypt.blockcipher.AES;
import org.fenrovia.crypt.ec.ECAlg;

//Kernel 8 blinded Diffie-Hellman, secure channel and MACs for P-256 + AES
public class Kernel8Crypt {
    //returns {SKc, SKi} from Z = X of dk * (02 || Pc)
    public static Binary[] BDHCalcSessionKeys(ECAlg ecDk, Binary Pc) {
        // Pc is only an X, so 02 picks the even-Y point. If the card's point is its negative, dk
        // times it has the same X, so Z does not depend on that choice.
        Binary Z = ecDk.multiplyPrivate(Binary.Bin("02").add(Pc));
        AES Kd = new AES(new AES().cmac(Z));
        return new Binary[]{Kd.encrypt(Binary.Bin("01".repeat(16))), Kd.encrypt(Binary.Bin("02".repeat(16)))};
    }

    public static Binary BDHRecoverR(AES SKc, Binary encryptedR, int CMC) { return cryptCTR(SKc, CMC, encryptedR);}

    public static void restorePublicKey(ECAlg ecAlg, Binary X) { ecAlg.setPublic(Binary.Bin("02").add(X));}

    public static boolean BDHValidate(ECAlg ecAlg, Binary r, Binary Pc) { return ecAlg.multiplyPublic(r).equals(Pc);}

    //initial block: counter (2 bytes) || 14 zero bytes
    public static Binary cryptCTR(AES key, int counter, Binary data) {
        return key.ctr(counter(counter).add(Binary.Bin(14)), data);
    }

    public static Binary formDataForIADMac(Binary... parts) { return Binary.Bin(parts);}

    public static Binary calcIADMac(AES SKi, Binary data) { return SKi.cmac(data).first(8);}

    /**
     * cardAC is cloned because add mutates in place and would otherwise alter the caller's value.
     */
    public static Binary calcEDAMac(AES SKi, Binary cardAC, Binary IADMac) { return calcIADMac(SKi, cardAC.clone().add(IADMac));}

    public static Binary calcMac(AES SKi, int counter, Binary data) { return calcIADMac(SKi, counter(counter).add(data));}

    //crypt is the encrypted data followed by its 8-byte MAC
    public static Binary decryptReadData(AES SKc, AES SKi, int counter, Binary crypt) {
        Binary plain = cryptCTR(SKc, counter, crypt.first(crypt.size() - 8));
        // The MAC covers counter || plaintext, so it is checked only after decryption.
        Ex.MUST(calcMac(SKi, counter, plain).equals(crypt.last(8)), "Wrong MAC in read data");
        return plain;
    }

    /**
     * Expects 0..0xFFFF so the result is two bytes, e.g. 0x8001 gives 80 01.
     */
    private static Binary counter(int counter) { return Binary.Bin(String.format("%04X", counter));}
}
