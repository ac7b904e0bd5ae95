// Stand-in for the licence server's client (not served here): it stores nothing, so it hides nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
