// Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. See BleManager.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** The result of an MTU request: the MTU the device agreed to. */
public abstract class BleMtuChangedCallback {
    public abstract void onSetMTUFailure(BleException exception);

    public abstract void onMtuChanged(int mtu);
}
