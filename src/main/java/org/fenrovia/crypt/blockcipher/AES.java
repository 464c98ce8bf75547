/*
 * Holds an AES key and applies it through JCA for ECB and CTR encryption, and through Bouncy
 * Castle's CMac for a full 16-byte tag. Each call builds a fresh cipher or MAC from the stored
 * key, so no cipher state carries over between calls.
 */
package org.fenrovia.crypt.blockcipher;

import java.security.GeneralSecurityException;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.fenrovia.Binary;

public class AES {
    private Binary key;

    public AES() { this(Binary.Bin(16));}

    public AES(Binary key) { setKey(key);}

    /**
     * Cloned so later changes to the caller's Binary leave this key untouched.
     */
    public void setKey(Binary key) { this.key = key.clone();}

    //ECB of whole blocks
    public Binary encrypt(Binary data) { return crypt("AES/ECB/NoPadding", null, data);}

    //CTR from the initial counter block iv
    public Binary ctr(Binary iv, Binary data) { return crypt("AES/CTR/NoPadding", new IvParameterSpec(iv.getBytes()), data);}

    public Binary cmac(Binary data) {
        CMac mac = new CMac(AESEngine.newInstance());
        mac.init(new KeyParameter(key.getBytes()));
        mac.update(data.getBytes(), 0, data.size());
        byte[] res = new byte[16];
        mac.doFinal(res, 0);
        return Binary.Bin(res);
    }

    /**
     * ECB passes a null IV. With NoPadding, ECB input that is not a multiple of 16 bytes fails,
     * and the GeneralSecurityException is rethrown unchecked.
     */
    private Binary crypt(String mode, IvParameterSpec iv, Binary data) {
        try {
            Cipher cipher = Cipher.getInstance(mode);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"), iv);
            return Binary.Bin(cipher.doFinal(data.getBytes()));
        } catch (GeneralSecurityException ex) {
            throw new RuntimeException(ex);
        }
    }
}
