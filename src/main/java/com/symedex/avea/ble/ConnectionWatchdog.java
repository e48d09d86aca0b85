package com.symedex.avea.ble;

/**
 * Class to disconnect from lamp once the command queue has no command left for it
 *
 */
class ConnectionWatchdog implements QueueListener {
  final AveaDevice connection;

  ConnectionWatchdog (AveaDevice connection) {
    this.connection = connection;
  }

  @Override
  public void onIdle() {
    // Disconnects only when no queued command targets this device. The listener is removed first,
    // so it acts once.
    if (!CommandQueue.getInstance().hasCommand(connection)) {
      CommandQueue.getInstance().removeListener(this);
      if (connection.gatt != null) {
        connection.gatt.disconnect();
      }
    }
  }
}
