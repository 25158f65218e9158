package com.briroto.android.hal.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * Encrypts text with the RSA public key of an X.509 certificate, so that only the holder of the
 * matching private key can read it.
 */
public class Rsa
{
    /**
     * @param certificate The certificate in base64 DER form.
     */
    public Rsa(String certificate) throws Exception
    {
        // Only the key is taken from the certificate; its validity dates are not looked at.
        byte[] der = Base64.decode(certificate);
        CertificateFactory factory = CertificateFactory.getInstance("X.509");
        _key = factory.generateCertificate(new ByteArrayInputStream(der)).getPublicKey();
    }

    /**
     * Encrypts the UTF-8 bytes of the text in blocks as large as PKCS#1 padding allows for the key
     * and returns the concatenated cipher blocks in base64.
     */
    public String encrypt(String text) throws Exception
    {
        // A new Cipher per call, so concurrent calls share no cipher state.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, _key);

        // A 1024-bit key takes at most 117 bytes per block.
        int blockSize = ((((RSAPublicKey)_key).getModulus().bitLength() + 7) / 8) - 11;
        byte[] plain = text.getBytes("UTF-8");
        ByteArrayOutputStream encrypted = new ByteArrayOutputStream();
        // Each block is encrypted alone; a 300-byte text with a 1024-bit key gives blocks of 117,
        // 117 and 66 bytes, each 128 bytes encrypted, 384 in all.
        for (int offset = 0; offset < plain.length; offset += blockSize)
        {
            encrypted.write(cipher.doFinal(plain, offset, Math.min(blockSize, plain.length - offset)));
        }
        // An empty text makes no blocks and comes back as an empty string.
        return Base64.encodeBytes(encrypted.toByteArray(), 0);
    }

    /**
     * encrypt casts this to RSAPublicKey, so a certificate with another key type makes it throw.
     */
    private PublicKey _key;
}
