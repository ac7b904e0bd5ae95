// Stand-in for the licence server's client (not served here): the reasons an answer gives.
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 1;
}
