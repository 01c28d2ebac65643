// Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. See BleManager.
package com.clj.fastble.exception;

/** Why a BLE operation failed. */
public class BleException extends Exception {
    public BleException(String message) {
        super(message);
    }
}
