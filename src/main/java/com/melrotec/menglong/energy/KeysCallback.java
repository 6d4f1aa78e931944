/*
 * Receives the trimmed texts of the input overlay's fields, in field order, when its OK button is
 * pressed.
 */
package com.melrotec.menglong.energy;

interface KeysCallback {
    void onKeysChanged(String[] values);
}
