/*
 * Stages a firmware update can be in, including its end states.
 */
package com.symedex.avea.ui.fragments;

public enum FirmwareUpdateState
{
  RUNNING,
  FAILED,
  DISCONNECTED,
  REBOOTING,
  COMPLETE
}
