package com.lorvibex.fuse;

/*
 * Java class with database of all Native Library Names
 */

public class NativeLibrary {

 public final static String Name = "rthunder2play";

    /**
     * Base64 text of the public key, kept verbatim, since changing any character changes the
     * decoded key.
     */
    public static final String base64EncodedPublicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDOyXF8UkP7Cs047VXdgjSaSWz+eyUUt3PdKWasrIBkGDD9ORPgUShYp9F7txDm6ApI+8A6gd97rte1DUT0a7zc53Y+kS0E5UNeXkiwVaRNrQVG1b5qFuG7UQJW9hADNKzLgGnjwDSJZlGPU2GjaHvEsCn7pCOPw1E8nv9L3MFerwIDAQAB";
}
