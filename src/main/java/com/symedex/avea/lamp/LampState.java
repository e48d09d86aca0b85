/*
 * The lamp states LampModel derives from bulb connection and fade status.
 */
package com.symedex.avea.lamp;

public enum LampState {
    ON, OFF, UNAVAILABLE
}
