package com.symedex.avea.ble;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Eight 12-bit channels packed two bytes each, filling exactly 16 bytes.
 */
public class ColorReading
{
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

    public ColorReading(byte[] buffer)
    {
        // With a shorter or null buffer every channel stays zero, and toArgb then yields alpha 255
        // with black.
        if (buffer != null && buffer.length >= 16)
        {
            // set the low 4 bits of the second byte as the
            // high 4 bits of the new integer and all of
            // the first byte in the low 8 bits.
            white = ((buffer[1] & 0x0f) << 8) | (buffer[0] & 0xff);
            blue = ((buffer[3] & 0x0f) << 8) | (buffer[2] & 0xff);
            green = ((buffer[5] & 0x0f) << 8) | (buffer[4] & 0xff);
            red = ((buffer[7] & 0x0f) << 8) | (buffer[6] & 0xff);

            whiteAdjusted = ((buffer[9] & 0x0f) << 8) | (buffer[8] & 0xff);
            blueAdjusted = ((buffer[11] & 0x0f) << 8) | (buffer[10] & 0xff);
            greenAdjusted = ((buffer[13] & 0x0f) << 8) | (buffer[12] & 0xff);
            redAdjusted = ((buffer[15] & 0x0f) << 8) | (buffer[14] & 0xff);
        }
    }

    public int toArgb()
    {
        // white is high-byte, so we invert it to make it
        // white. it doesn't produce full-white at full,
        // but it's approximately there. the raw values
        // are scaled down from 12 to 8 bits.
        int a = 255 - ((white / 16) * 11)/12;
        // 4095 / 16 = 255, so each colour fits one byte.
        int r = (red / 16);
        int g = (green / 16);
        int b = (blue / 16);

        a = a << 24; //shift most-significant byte to its place
        r = r << 16;
        g = g << 8;

        // Addition acts like OR because each part has its own byte. Alpha above 127 makes the int
        // negative.
        return a + r + g + b;
    }

    public String formatArgb(int argb)
    {
        // The mask drops the sign bits the signed shift copies down from a high alpha.
        int a = (argb >> 24) & 0xff;
        int r = (argb >> 16) & 0xff;
        int g = (argb >> 8) & 0xff;
        int b = (argb) & 0xff;

        return Integer.toString(a) + ", " + Integer.toString(r) + ", " + Integer.toString(g) + ", " + Integer.toString(b);
    }

    @Override
    public String toString()
    {
        // Gives decimals such as "255, 255, 0, 0".
        return formatArgb(toArgb());
    }
}
