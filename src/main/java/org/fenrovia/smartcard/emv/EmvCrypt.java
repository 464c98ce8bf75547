package org.fenrovia.smartcard.emv;

import org.fenrovia.Binary;
import org.fenrovia.crypt.blockcipher.AES;

//EMV Book 2 key derivation and AC with AES
public class EmvCrypt {
    //MK = AES(IMK) of 8 zero bytes || Y, Y the rightmost 16 digits of PAN || PSN
    public static Binary deriveMKAes(AES IMK, Binary pan, Binary panSN) {
        // F padding is dropped and leading zeros ensure 16 digits: PAN 541333008902001F with PSN
        // 01 gives Y 4133300890200101
        String x = "0".repeat(16) + pan.Hex(0).replace("F", "") + panSN.Hex(0);
        return IMK.encrypt(Binary.Bin(8).add(Binary.Bin(x.substring(x.length() - 16))));
    }

    public static Binary calcSKac(AES MK, Binary atc) {
        // one 16-byte block, so atc must be 2 bytes
        return MK.encrypt(Binary.Bin(new Binary[]{atc, Binary.Bin("F0"), Binary.Bin(13)}));
    }

    /**
     * leftmost 8 bytes of the CMAC
     */
    public static Binary calcAC(AES SK, Binary data) { return SK.cmac(data).first(8);}
}
