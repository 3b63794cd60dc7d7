/*
 * Hands out a PIN of PIN_SIZE random decimal digits drawn from SecureRandom. The same PIN is
 * returned while calls keep arriving within REUSE_PIN_TIME of the previous call, since each reuse
 * resets the timer.
 */
package com.motorola.zap;

import java.security.SecureRandom;

public class PinGenerator {
    private final SecureRandom rand = new SecureRandom();
    private String mPin;
    private long mPinTime;

    public synchronized String getPin() {
        long now = System.currentTimeMillis();
        if (now - mPinTime < S.REUSE_PIN_TIME.read()) {
            // Reuse the PIN
            mPinTime = now;
            return mPin;
        }

        // New PIN
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < S.PIN_SIZE.read(); ++i) {
            b.append(rand.nextInt(10));
        }

        mPin = b.toString();
        mPinTime = now;
        return mPin;
    }
}
