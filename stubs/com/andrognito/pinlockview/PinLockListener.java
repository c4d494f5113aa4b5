/*
 * Stand-in for the PIN pad library's listener (com.andrognito.pinlockview.PinLockListener), which
 * no registry serves: what the stand-in PinLockView reports as digits are typed and deleted.
 */
package com.andrognito.pinlockview;

public interface PinLockListener {

    /**
     * The PIN reached the set length.
     */
    void onComplete(String pin);

    /**
     * A digit was typed or deleted and the PIN is neither empty nor complete.
     */
    void onPinChange(int pinLength, String intermediatePin);

    /**
     * The last digit was deleted.
     */
    void onEmpty();
}
