// Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. See BleManager.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** Turning a characteristic's notifications on, then each value it notifies. */
public abstract class BleNotifyCallback {
    public abstract void onNotifySuccess();

    public abstract void onNotifyFailure(BleException exception);

    public abstract void onCharacteristicChanged(byte[] data);
}
