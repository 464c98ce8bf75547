/*
 * Returns the 32-byte SHA-256 digest of a Binary's contents via Bouncy Castle.
 */
package org.fenrovia.crypt.hash;

import org.fenrovia.Binary;

public class SHA256 {
    public Binary calc(Binary data) {
        return Binary.Bin(new org.bouncycastle.jcajce.provider.digest.SHA256.Digest().digest(data.getBytes()));
    }
}
