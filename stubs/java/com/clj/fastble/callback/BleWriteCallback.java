// Stand-in for the FastBle library (com.clj.fastble), which no registry here serves. See BleManager.
package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/** The result of one characteristic write. */
public abstract class BleWriteCallback {
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);

    public abstract void onWriteFailure(BleException exception);
}
