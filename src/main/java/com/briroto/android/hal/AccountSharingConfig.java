/*
 * Supplies fixed account sharing settings through static accessors: a display name and an
 * identifier, each built fresh through CoreFactory.createString on every call, a size limit
 * constant, and a long Base64-style text block that is assembled once and then cached in a static
 * field.
 */
package com.briroto.android.hal;

import com.briroto.android.core.CoreFactory;

class AccountSharingConfig
{
    public static String getAccountSharingName()
    {
        return CoreFactory.createString("Example Account Sharing");
    }
    
    public static String getAccountSharingId()
    {
        return CoreFactory.createString("51D7EA41717D");
    }
    
    public static String getCertificate()
    {
        // The block is built only on the first call, and every later call returns the same cached
        // String instance.
        if (certificate == null)
        {
            // The initial capacity of 1200 holds all sixteen 64-character chunks (1024
            // characters), so the builder never has to grow.
            StringBuilder sb = new StringBuilder(1200);
            sb.append("MIIC/DCCAmWgAwIBAgIJAOehbVU7DVKNMA0GCSqGSIb3DQEBBQUAMIGWMQswCQYD");
            sb.append("VQQGEwJVUzELMAkGA1UECAwCV0ExEDAOBgNVBAcMB1NlYXR0bGUxEDAOBgNVBAoM");
            sb.append("B0dseW1wc2UxFDASBgNVBAsMC0RldmVsb3BtZW50MSAwHgYDVQQDDBdHbHltcHNl");
            sb.append("IEFjY291bnQgU2hhcmluZzEeMBwGCSqGSIb3DQEJARYPb3BzQGdseW1wc2UuY29t");
            sb.append("MB4XDTEzMDIwNjIzMzIzNVoXDTIzMDIwNDIzMzIzNVowgZYxCzAJBgNVBAYTAlVT");
            sb.append("MQswCQYDVQQIDAJXQTEQMA4GA1UEBwwHU2VhdHRsZTEQMA4GA1UECgwHR2x5bXBz");
            sb.append("ZTEUMBIGA1UECwwLRGV2ZWxvcG1lbnQxIDAeBgNVBAMMF0dseW1wc2UgQWNjb3Vu");
            sb.append("dCBTaGFyaW5nMR4wHAYJKoZIhvcNAQkBFg9vcHNAZ2x5bXBzZS5jb20wgZ8wDQYJ");
            sb.append("KoZIhvcNAQEBBQADgY0AMIGJAoGBAKmW6hLPj43ePz8hf9NnpIFiwzhloyt7BKFk");
            sb.append("6Ix76xD6n/6vXop9jON1h/JAxoi9diUxaCMQdaVgFudbR1mjWy/Iypso7ib+r45B");
            sb.append("9aw840NU+IGG1MuCJKlsdoBdyv2DjTTwyKDb3tKNot301W4LxNPkj8rrOmhPuX6R");
            sb.append("i/sGa4Y5AgMBAAGjUDBOMB0GA1UdDgQWBBT5sER12T7XE00TCVCLLyJKaHXdOjAf");
            sb.append("BgNVHSMEGDAWgBT5sER12T7XE00TCVCLLyJKaHXdOjAMBgNVHRMEBTADAQH/MA0G");
            sb.append("CSqGSIb3DQEBBQUAA4GBAEbjdXDWmuZmhC8GIiqWaoB6USu0JGTCzf3ySPr3DbXZ");
            sb.append("AOX5DyV3lVpK31VvA4opg1RnsWhX4soAV2nsozECRMkOJq7pf4k+a4VPbQe1Qbpv");
            sb.append("qvSp0ZQg7iMYyiRO+PhfwOQi2UzvR/x2iUH/+7vOtQ3vBiZC7tm4W94UVyankkMT");
            certificate = sb.toString();
        }
        return certificate;
    }

    /**
     * Exposed as a compile-time constant; nothing in this class reads it.
     */
    public static final int ACCOUNT_SHARING_LIMIT = 128;
    
    /**
     * Null until getCertificate first runs, then holds the joined chunks for as long as the class
     * stays loaded.
     */
    private static String certificate;
}
