/*
 * Builds the JSON messages used for account sharing between apps and provides hashing and nonce
 * helpers. buildAuthRequest and buildIpcMessage each put the sensitive fields into an inner object
 * and serialize it. They RSA-encrypt that JSON with the certificate from AccountSharingConfig and
 * store the result under "data" in an outer object whose other fields stay in plain text. The Rsa
 * instance is built on first use and shared by later calls through a static field. sha1Base64
 * gives a Base64 SHA-1 digest, used here for app signatures and by AccountSyncProvider for account
 * hashes.
 */
package com.briroto.android.hal;

import android.content.Context;
import android.content.pm.Signature;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.utils.Base64;
import com.briroto.android.hal.utils.Rsa;
import com.briroto.android.lib.json.JsonSerializer;

import java.security.MessageDigest;
import java.security.SecureRandom;

class CryptoHelper
{
    public static String buildAuthRequest(Context context, String serverUrl, String apiKey, String secret) throws Exception
    {
        // Build the raw data request
        GPrimitive dataReq = CoreFactory.createPrimitive(2);
        // The API key and secret appear only inside the encrypted payload; the package, server and
        // key name in the outer object are readable.
        dataReq.put("requester_api_key", apiKey);
        dataReq.put("secret", secret);

        // Package into an outer request
        GPrimitive outerReq = CoreFactory.createPrimitive(2);
        outerReq.put("requester_package", context.getPackageName());
        outerReq.put("requester_server", serverUrl);
        outerReq.put("requester_key_id", AccountSharingConfig.getAccountSharingName());
        outerReq.put("data", encrypt(JsonSerializer.toString(dataReq)));
        return JsonSerializer.toString(outerReq);
    }

    public static String buildIpcMessage(Context context, GPrimitive user, String[] reqSignatures, String resApiKey, GPrimitive resUser) throws Exception
    {
        // Build a list of signatures
        GPrimitive sigs = CoreFactory.createPrimitive(1);
        // Hashes are added in the order given, so the array order is kept.
        for (int ii = 0; ii < reqSignatures.length; ++ii)
        {
            sigs.put(reqSignatures[ii]);
        }

        // Build the raw data request
        GPrimitive dataReq = CoreFactory.createPrimitive(2);
        dataReq.put("type", "ipc");
        dataReq.put("request", user);
        dataReq.put("requester_signatures", sigs);
        dataReq.put("responder_package", context.getPackageName());
        dataReq.put("responder_api_key", resApiKey);
        dataReq.put("responder_account", resUser);

        // Package into an outer request
        GPrimitive outerReq = CoreFactory.createPrimitive(2);
        outerReq.put("responder_key_id", AccountSharingConfig.getAccountSharingName());
        // The responder's package, API key and account, and the requester's signatures, travel
        // only inside the encrypted payload.
        outerReq.put("data", encrypt(JsonSerializer.toString(dataReq)));
        return JsonSerializer.toString(outerReq);
    }

    private static String encrypt(String data) throws Exception
    {
        // Built on the first encrypt call and reused by every later one.
        if (null == m_rsa)
        {
            m_rsa = new Rsa(AccountSharingConfig.getCertificate());
        }

        return m_rsa.encrypt(data);
    }

    public static String generateNonce() throws Exception
    {
        // Get a random nonce
        try
        {
            SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
            byte[] bytes = new byte[8];
            // Eight random bytes are Base64 encoded to form the nonce.
            random.nextBytes(bytes);
            return Base64.encodeBytes(bytes, 16);
        }
        catch (Throwable t)
        {
            // If SHA1PRNG is unavailable, the nonce falls back to the current time in hex; for
            // example, 1000 ms gives "3e8".
            return Long.toHexString(System.currentTimeMillis());
        }
    }

    public static String[] hashSignatures(Signature[] signatures) throws Exception
    {
        // The output has one hash per signature, in the same order as the input.
        String[] hashes = new String[signatures.length];
        for (int ii = 0; ii < signatures.length; ++ii)
        {
            hashes[ii] = sha1Base64(signatures[ii].toByteArray());
        }

        return hashes;
    }

    public static String sha1Base64(byte[] block) throws Exception
    {
        MessageDigest digester = MessageDigest.getInstance("SHA-1");
        // The whole array is hashed into a 20-byte digest, which Base64 encodes to 28 characters.
        digester.update(block, 0, block.length);
        byte[] hash = digester.digest();
        return Base64.encodeBytes(hash, 0);
    }

    private static Rsa m_rsa = null;
}
