// Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. See BleManager.
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

/** A scan that ends at the first matching device (null when none matched) and connects to it. */
public abstract class BleScanAndConnectCallback extends BleGattCallback {
    public abstract void onScanStarted(boolean success);

    public abstract void onScanning(BleDevice bleDevice);

    public abstract void onScanFinished(BleDevice scanResult);
}
