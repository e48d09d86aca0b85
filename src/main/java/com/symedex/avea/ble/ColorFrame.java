/*
 * Decodes a status buffer into a remaining duration and two sets of four 12-bit channel levels
 * (raw and adjusted), with Gson serializing the fields under the given names. Only the adjusted
 * channels have getters.
 */
package com.symedex.avea.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * All fields stay zero when the buffer is null or shorter than 19 bytes.
 */
public class ColorFrame
{
    /**
     * A 24-bit big-endian value from bytes 0 to 2, so it ranges from 0 to 16777215.
     */
    @Expose
    @SerializedName("remainingDuration")
    long remainingDuration;

    @Expose
    @SerializedName("white")
    int white;
    @Expose
    @SerializedName("blue")
    int blue;
    @Expose
    @SerializedName("green")
    int green;
    @Expose
    @SerializedName("red")
    int red;

    @Expose
    @SerializedName("whiteAdjusted")
    int whiteAdjusted;
    @Expose
    @SerializedName("blueAdjusted")
    int blueAdjusted;
    @Expose
    @SerializedName("greenAdjusted")
    int greenAdjusted;
    @Expose
    @SerializedName("redAdjusted")
    int redAdjusted;

    public ColorFrame(byte[] buffer)
    {
        // Nineteen bytes is the minimum because the last channel reads index 18.
        if (buffer != null && buffer.length >= 19)
        {
            // remaining duration is packed into the leading bytes
            remainingDuration = ((buffer[0] & 0xff) << 16) | ((buffer[1] & 0xff) << 8) | (buffer[2] & 0xff);

            // Each channel takes its low byte first, and only the low nibble of the next byte
            // becomes bits 8 to 11, giving 0 to 4095. For example, bytes 0x34 and 0xF2 give 0x234,
            // which is 564.
            white = ((buffer[4] & 0x0f) << 8) | (buffer[3] & 0xff);
            blue = ((buffer[6] & 0x0f) << 8) | (buffer[5] & 0xff);
            green = ((buffer[8] & 0x0f) << 8) | (buffer[7] & 0xff);
            red = ((buffer[10] & 0x0f) << 8) | (buffer[9] & 0xff);

            // The adjusted channels repeat the same layout at bytes 11 to 18.
            whiteAdjusted = ((buffer[12] & 0x0f) << 8) | (buffer[11] & 0xff);
            blueAdjusted = ((buffer[14] & 0x0f) << 8) | (buffer[13] & 0xff);
            greenAdjusted = ((buffer[16] & 0x0f) << 8) | (buffer[15] & 0xff);
            redAdjusted = ((buffer[18] & 0x0f) << 8) | (buffer[17] & 0xff);
        }
    }

    public int getWhiteAdjusted() {
        return whiteAdjusted;
    }

    public int getRedAdjusted() {
        return redAdjusted;
    }

    public int getGreenAdjusted() {
        return greenAdjusted;
    }

    public int getBlueAdjusted() {
        return blueAdjusted;
    }
}
