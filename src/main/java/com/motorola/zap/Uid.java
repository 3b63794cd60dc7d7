/*
 * Returns the value read from S.NEXT_UID and stores the next one, wrapping to 1 at
 * Integer.MAX_VALUE.
 */
package com.motorola.zap;

public class Uid {

    static public synchronized int getNext() {
        int uid = S.NEXT_UID.read();

        if (uid >= Integer.MAX_VALUE) {
            S.NEXT_UID.write(1);
        } else {
            S.NEXT_UID.write(uid + 1);
        }

        return uid;
    }
}
