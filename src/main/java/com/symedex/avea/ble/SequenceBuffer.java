/*
 * Keeps a second copy of a compiled sequence: SequenceCompiler appends each record it writes, then
 * checks this copy's length and bytes against its own. lengthOf derives a record's byte count from
 * the type bits 6–7 and command bits 0–3 of its first byte. append keeps only records whose
 * parameter fits that length and that fit within 250 bytes, and it counts repeat/end nesting. The
 * static helpers pack fields into parameter words.
 */
package com.symedex.avea.ble;

public class SequenceBuffer {
  private static final String logTag = SequenceBuffer.class.getSimpleName();
  public static final int lowWordMask12 = bitMask(12);
  public static final int fieldMask4A = bitMask(4);
  public static final int fieldMask4B = bitMask(4);
  public static final int fieldMask4C = bitMask(4);
  public static final int valueMask14 = bitMask(14);
  public static final int valueMask2 = bitMask(2);
  public static final int wordMask12 = bitMask(12);
  public static final int wordMask4 = bitMask(4);

  private byte[] bytes = new byte[252];
  private int size = 0;
  private int writeOffset = 0;
  private int reserved1 = 0;
  private int reserved2 = 0;
  private int reserved3 = 0;

  private int repeatDepth = 0;

  /**
   * Works on a sign-extended byte too: 0x82 arrives as -126 and still yields type 2.
   */
  public static final int getType(int prop) {
    return (prop >> 6) & 3;
  }

  public static final int encodeV2Tone(int toneIndex, int duration) {
    // Places the tone index from bit 6 up, the fixed 61 in the low bits, and the duration from bit
    // 9. For example, index 2 and duration 1 give 128|61|512 = 701.
    return (toneIndex << 6) | 61 | duration << 9;
  }

  public static final int getCommand(int prop) {
    return (prop >> 0) & 15;
  }

  public static final int encodeByte(int high, int low) {
    // Packs two nibbles into one byte: high 3 and low 5 give 0x35.
    return (fieldMask4C & high) << 4 | (fieldMask4B & low) << 0;
  }

  public static final int encodeBpm(int bpm) {
    // For example, 120 gives 120<<6|62 = 7742.
    return (bpm << 6) | 62;
  }

  public static final int encodeWord14(int small, int big) {
    return (valueMask2 & small) << 14 | (valueMask14 & big) << 0;
  }

  public static final int bitMask(int bits) {
    return (1 << bits) - 1;
  }

  public static final int encodeWord12(int small, int big) {
    return (wordMask4 & small) << 12 | (wordMask12 & big) << 0;
  }

  public static final int encodeTone(int toneIndex, int duration, int flags) {
    return (toneIndex) | (duration << 6) | (flags << 9);
  }

  /**
   * Type 0 has one byte. Type 1 adds a register byte only for commands 1–6, so 0x41 is two bytes
   * and 0x4E is one.
   */
  static int lengthOf(int property) {
    int length = 1;
    int command = SequenceBuffer.getCommand(property);

    switch (SequenceBuffer.getType(property)) {
      case  1: length = (command >= 1 && command <= 6) ? 2 : 1; // no arg or reg arg
        break;
      case 2: length = 2; // uint8 arg (or parameter byte)
        break;
      case 3: length = 3; // uint16 arg
        break;
    }
    return length;
  }




  public void reset() {
    size = 0;
    writeOffset = 0;
    reserved1 = 0;
    reserved2 = 0;
    reserved3 = 0;
    repeatDepth = 0;
    // Only the first 250 of the 252 bytes are filled with 0x0F.
    for (int i=0;i<250;i++) {
      bytes[i] = 0x0F;
    }
  }

  public byte[] getBuffer() {
    return bytes;
  }

  /**
   * Reports the bytes stored, which compile compares with its own byte count. A full buffer of 250
   * bytes reports 250, though its write position has wrapped to 0.
   */
  public int getLength() {
    return size;
  }

  void append(int property, int parameter) {
    int bleLength = lengthOf(property);

    // A one-byte record must carry parameter 0 and a two-byte record at most 255. Three-byte
    // records take any value, of which the low 16 bits are stored.
    if ((bleLength == 1 ? (parameter == 0) : bleLength == 2 ? (parameter <= 255) : true) &&
      (size + bleLength <= 250)) {
      int command = getCommand(property);
      if (command == 11) { // repeat
        repeatDepth ++;
      }
      else if (command == 12) { // end
        // A dropped end leaves the compiler's own output longer than this copy, so compile returns
        // -1.
        if (repeatDepth <= 0) {
          return; // an end without repeat is dropped
        }
        else {
          repeatDepth --;
        }
      }
      bytes[writeOffset + 0] = (byte) property;
      if (bleLength == 2) {
        bytes[writeOffset+1] = (byte) parameter;
      }
      else if (bleLength == 3) {
        bytes[writeOffset+1] = (byte) (parameter & 0xFF);
        bytes[writeOffset+2] = (byte) (parameter >> 8);
      }

      writeOffset += bleLength;
      writeOffset %= 250;
      size += bleLength;
    }
  }
}
