/*
 * Answers Bluetooth pairing-request and bond-state-changed broadcasts for the device held by the
 * AveaDevice it was built with. Both branches run the same steps on that device: they set a PIN,
 * confirm pairing, and then call cancelBondProcess and removeBond through reflection. Nothing
 * happens while the connection has no device.
 */
package com.symedex.avea.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Class to intercept SSP pairing
 *
 */
class PairingReceiver extends BroadcastReceiver {
  /**
   * Shared with the connection object. Its device field is read again before each step, so a
   * device cleared in the meantime stops the remaining steps.
   */
  final AveaDevice connection;

  PairingReceiver(AveaDevice connection) {
    this.connection = connection;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (connection.device != null) {
      if (intent.getAction().equals(BluetoothDevice.ACTION_PAIRING_REQUEST)) {

        if (connection.device != null) {
          connection.device.setPin(new byte[]{0, 0, 0, 0});
          if (connection.device != null) {
            connection.device.setPairingConfirmation(true);
            try {
              if (connection.device == null) {
                return;
              }
              // getMethod looks up the public method by name on the runtime class. A missing
              // method or a failing call is caught below and printed.
              Method m = connection.device.getClass().getMethod("cancelBondProcess");
              m.invoke(connection.device);
            } catch (Exception e) {
              e.printStackTrace();
            }

            // This is a separate try block, so removeBond is still tried when the
            // cancelBondProcess call fails.
            try {
              if (connection.device != null) {
                Method m = connection.device.getClass().getMethod("removeBond");
                m.invoke(connection.device);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }


        }
      } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
        // A change of bond state gets the same steps as a pairing request.
        if (connection.device != null) {
          connection.device.setPin(new byte[]{0, 0, 0, 0});
          if (connection.device != null) {
            connection.device.setPairingConfirmation(true);

            try {
              if (connection.device == null) {
                return;
              }
              Method m = connection.device.getClass().getMethod("cancelBondProcess");
              m.invoke(connection.device);
            } catch (Exception e) {
              e.printStackTrace();
            }

            try {
              if (connection.device != null) {
                Method m = connection.device.getClass().getMethod("removeBond");
                m.invoke(connection.device);
              }
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
        }
      }
    }
  }
}
