/*
 * Holds one queued Bluetooth GATT operation: the characteristic, an enable flag, an optional value
 * to write, a no-response flag and success and failure consumers. The no-argument constructor
 * builds a sentinel whose other fields are all null or false, marking a request that carries no
 * operation.
 */
package app.ui2;

import android.bluetooth.BluetoothGattCharacteristic;

import java.util.function.Consumer;

public final class GattRequest {
  public final Consumer onSuccess;
  public final boolean enable;
  public final boolean noResponse;
  public final boolean sentinel;
  public final byte[] value;
  public final BluetoothGattCharacteristic characteristic;
  public final Consumer onFailure;

  public GattRequest(final BluetoothGattCharacteristic characteristic, boolean enable,
              byte[] value, final Consumer successConsumer,
              final Consumer failureConsumer, boolean noResp) {
    this.characteristic = characteristic;
    this.enable = enable;
    sentinel = false;
    noResponse = noResp;
    // A non-null value is passed through copyBytes before it is stored; a null value stays null.
    this.value = value != null ? MeterBleSession.copyBytes(value) : null;
    onSuccess = successConsumer;
    onFailure = failureConsumer;
  }

  /**
   * Shorthand for a request with no value, no callbacks and the no-response flag off.
   */
  public GattRequest(BluetoothGattCharacteristic characteristic, boolean enable) {
    this(characteristic, enable, null, null, null, false);
  }

  public GattRequest() {
    characteristic = null;
    enable = false;
    sentinel = true;
    noResponse = false;
    value = null;
    onSuccess = null;
    onFailure = null;
  }
}
