/*
 * Compiles a text sequence script into opcode records. The public compile clears define state and
 * calls the private compile. That method reads the stream and replaces {{name}} attributes. It
 * turns line ends into ';' statement separators, drops '#' comments and splits tokens, replacing
 * defined names. It then maps each command word and its arguments to a record type t, register a
 * and parameter b, and writes one to three bytes per record into the output. Each record is
 * mirrored into a SequenceBuffer. The byte count is returned only if both copies agree; otherwise
 * the result is -1.
 */
package com.symedex.avea.ble;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.util.Map;

public class SequenceCompiler {
  private static final String logTag = SequenceCompiler.class.getSimpleName();

  /**
   * The table holds at most 64 name/value pairs in one array: name at 2i, value at 2i+1.
   */
  private int maxDefines = 64;

  private String[] defines = new String[maxDefines * 2];
  private int defineCount = 0;

  // duration of the previous tone, used when a tone is given without duration
  private int defaultDuration = 0;

  /**
   * Reset at the start of every compile and filled in step with the output, as an independent
   * check on it.
   */
  private SequenceBuffer buffer = new SequenceBuffer();

  /**
   * With this false, every log call guarded by it is off. substituteAttributes logs without that
   * guard.
   */
  private boolean debug = false;

  public SequenceCompiler() {
  }

  /**
   * Returns -1 for any non-hex character; 'c' gives 12.
   */
  private static final int hexDigitValue(char h) {
    int r = -1;
    if (h >= '0' && h <= '9') {
      r = h - '0';
    }
    else if (h >= 'A' && h <= 'F') {
      r = h - 'A' + 10;
    }
    else if (h >= 'a' && h <= 'f') {
      r = h - 'a' + 10;
    }
    return r;
  }

  /**
   * parse value (123 or 0xDEF)
   *
   * @param inString input string
   * @return number
   */
  static int parseNumber(String inString) {
    // Decimal or 0x-prefixed hex: "0x1F" gives 31 and "12a" gives -1. A sign is not accepted, so
    // "-3" is -1, and null is -1.
    int v = 0;
    if (inString != null) {
      byte[] digits = inString.getBytes();
      if (digits.length > 1 && digits[0] == '0' && (digits[1] == 'x' || digits[1] == 'X')) {
        int j;
        for (j = 2; j < digits.length; j++) {
          char h = (char) digits[j];
          int d = hexDigitValue(h);
          if (d < 0) {
            v = -1;
            break;
          }
          v = (v << 4) | d;
        }
      }
      else {
        for (int j = 0; j < digits.length; j++) {
          if (digits[j] < '0' || digits[j] > '9') {
            v = -1;
            break;
          }
          v = v * 10 + (digits[j] - '0');
        }
      }
    }
    else {
      v = -1;
    }
    // Results above 0xFFFF are rejected: "70000" gives -1, so every accepted value fits a two-byte
    // parameter.
    if (v>0xFFFF) {
      v = -1;
    }
    return v;
  }

  /**
   * Returns the number of bytes written, or -1. outBufferSize, not the array length, bounds the
   * writes. A statement that yields an invalid t, a or b stops the loop, and the records before it
   * are still checked and counted.
   */
  private int compile(Map<String, String> attributes,
    InputStream inBuffer,
    byte[] outBuffer,
    int outBufferSize) {

    int outBufferOffset = 0;
    buffer.reset();

    if (inBuffer != null) {
      StringBuffer inString = readAll(inBuffer);

      if (attributes != null) {
        // Substitution runs before line ends become ';', so a replacement value that holds a line
        // break or ';' yields more than one statement.
        substituteAttributes(inString, attributes);
      }

      if (inString != null) {
        normalizeLineEnds(inString);
        if (debug) {
          Log.d(logTag, "normString: " + inString.toString());
        }
        Reader reader = new StringReader(inString.toString());
        // readStatement gives null only at the end of the text. The ';' appended by
        // normalizeLineEnds makes sure the last line is still read.
        while (true) {
          String line = readStatement(reader);

          if (line == null) {
            break;
          }
          if (debug) {
            Log.d(logTag, "line: \"" + line + "\"");
          }

          Reader lineReader = new StringReader(line);
          String command = readToken(lineReader);
          // A blank statement or one holding only a comment has no token and is skipped.
          if (command != null) {
            if (debug) {
              Log.d(logTag, "command: \"" + command + "\"");
            }

            // here I have first word in the command

            if ("define".equals(command)) {
              // define <name> <value> -- do not add to buffer
              // The name is read with the table out of reach, so a name defined before is
              // replaced and not substituted.
              int definedCount = defineCount;
              defineCount = 0;
              String defineName = readToken(lineReader);
              defineCount = definedCount;
              // The value passes through define lookup, so "define B A" after "define A 5" stores
              // 5 for B.
              String defineValue = readToken(lineReader);
              if (defineName != null && defineValue != null) {
                // Matching entries are overwritten, but the new pair is still appended below. A
                // redefinition therefore takes another slot, and the 65th define statement of any
                // kind returns -1.
                for (int i = 0; i < defineCount; i++) {
                  if (defines[i * 2 + 0].equals(defineName)) {
                    defines[i * 2 + 1] = defineValue; // replace the previous definition
                  }
                }
                // store
                if (defineCount < maxDefines) {
                  defines[defineCount * 2 + 0] = defineName;
                  defines[defineCount * 2 + 1] = defineValue;
                  defineCount++;
                }
                else {
                  if (debug) {
                    Log.e(logTag, "too many defines");
                  }
                  return -1;
                }
              }
              else {
                if (debug) {
                  Log.e(logTag, "'" + command + "' expects two arguments: " + defineName + ", " + defineValue);
                }
                return -1;
              }
              continue;
            }


            // normal statement parsing
            int operationCode;
            // The opcode goes into the low four bits of the record's first byte.
            if ("set".equals(command)) { // set <register> <register-or-value>

              operationCode = 1;
            }
            else if ("add".equals(command)) { // add <register> <register-or-value>

              operationCode = 2;
            }
            else if ("sub".equals(command)) { // sub <register> <register-or-value>

              operationCode = 3;
            }
            else if ("mul".equals(command)) { // mul <register> <register-or-value>

              operationCode = 4;
            }
            else if ("div".equals(command)) { // div <register> <register-or-value>

              operationCode = 5;
            }
            else if ("xor".equals(command)) { // xor <register> <register-or-value>

              operationCode = 6;
            }
            else if ("tone".equals(command)) { // tone <tone-or-register> [duration] [flags]

              operationCode = 0;
            }
            else if ("wait".equals(command)) { // wait <register-or-value>

              operationCode = 14;
            }
            else if ("leds".equals(command)) { // leds <register-or-value> <value>

              operationCode = 7;
            }
            else if ("led".equals(command)) { // led <register-or-value>

              operationCode = 8;
            }
            else if ("pulsate".equals(command)) { // pulsate <register-or-value> [value]

              operationCode = 9;
            }
            else if ("buzzer".equals(command)) { // buzzer <register-or-value>

              operationCode = 10;
            }
            else if ("repeat".equals(command)) { // repeat <register-or-value>

              operationCode = 11;
            }
            else if ("end".equals(command)) { // end

              operationCode = 12;
            }
            else if ("action".equals(command)) { // action <register-or-value> [value]
              operationCode = 13;
            }
            else {
              operationCode = -1;
            }

            // t becomes the record type in bits 6–7, a a register index in bits 4–5, and b the
            // parameter. A negative value in any of them marks the statement invalid.
            int a = 0, b = -1, t = 0;

            switch (operationCode) {
              case 0: { // tone

                String arg1Str = readToken(lineReader);
                String arg2Str = readToken(lineReader);
                String arg3Str = readToken(lineReader);

                if (arg1Str == null) {
                  if (debug) {
                    Log.e(logTag, "'" + command + "' expects at least one argument");
                  }
                  return -1;
                }

                // A register operand gives a one-byte type 1 record with the register in a: "tone
                // R2" encodes 0x50.
                int register = parseRegister(arg1Str);
                if (register >= 0) {
                  b = 0;
                  t = 1;
                  a = register;
                }
                else {
                  int toneIndex = parseTone(arg1Str);
                  if (toneIndex < 0) {
                    if (debug) {
                      Log.e(logTag, "bad tone '" + arg1Str + "'");
                    }
                    return -1;
                  }

                  // "BPM 120" gives bpm 30, so b = 30<<6|62 = 1982, a three-byte record. Without a
                  // value, the duration of the last plain tone is used.
                  if (toneIndex == 62) { // BPM
                    int bpm = arg2Str != null ? parseNumber(arg2Str) / 4 : defaultDuration;
                    t = 3;
                    b = SequenceBuffer.encodeBpm(bpm);
                  }
                  else if (toneIndex == 61) { // V2
                    if (arg1Str == null || arg2Str == null) {
                      if (debug) {
                        Log.e(logTag, "'" + command + " V2' expects two arguments");
                      }
                      return -1;
                    }
                    // A missing or invalid value parses as -1, which makes b negative, so the
                    // check below ends parsing.
                    int param1 = parseNumber(arg2Str);
                    int param2 = parseNumber(arg3Str);
                    t = 3;
                    b = SequenceBuffer.encodeV2Tone(param1, param2);
                  }
                  else {
                    // Duration takes 3 bits (0–7) from bit 6, and flags take 4 bits (0–15) from
                    // bit 9. For "E' 2", the tone is 2+12 = 14 and b = 14|128 = 142, which is
                    // written as a two-byte record.
                    int duration;
                    if (arg2Str != null) {
                      duration = parseNumber(arg2Str);
                    }
                    else {
                      duration = defaultDuration;
                    }

                    int flags;
                    if (arg3Str != null) {
                      flags = parseNumber(arg3Str);
                    }
                    else {
                      flags = 0;
                    }

                    if (duration < 0 || duration > 7) {
                      if (debug) {
                        Log.e(logTag, "bad tone duration '" + arg2Str + "'");
                      }
                      return -1;
                    }
                    if (flags < 0 || flags > 15) {
                      if (debug) {
                        Log.e(logTag, "bad tone flags '" + arg3Str + "'");
                      }
                      return -1;
                    }
                    t = 3;
                    b = SequenceBuffer.encodeTone(toneIndex, duration, flags);
                    // Only plain tones update the remembered duration; BPM and V2 leave it
                    // unchanged.
                    defaultDuration = duration;
                  }
                }
                break;
              }

              case 1:
              case 2:
              case 3:
              case 4:
              case 5:
              case 6: {

                // The first operand must be a register. A register as the second operand gives a
                // two-byte type 1 record with its index as the second byte: "set R1 R2" gives 0x41
                // 0x01. A value as the second operand gives "add R1 5" → 0x82 0x05.
                String arg1Str = readToken(lineReader);
                String arg2Str = readToken(lineReader);
                if (arg1Str != null && arg2Str != null) {
                  a = parseRegister(arg1Str);
                  b = parseRegister(arg2Str);
                  int dv = parseNumber(arg2Str);
                  if (a >= 0) {
                    if (b >= 0) {
                      t = 1;
                    }
                    else {
                      if (dv >= 0) {
                        b = dv;
                        t = 3;
                      }
                      else {
                        if (debug) {
                          Log.e(logTag, "'" + command + "' expects value and not '" + arg2Str + "'");
                        }
                        return -1;
                      }
                    }
                  }
                  else {
                    if (debug) {
                      Log.e(logTag, "'" + command + "' expects register and not '" + arg1Str + "'");
                    }
                    return -1;
                  }
                }
                else {
                  if (debug) {
                    Log.e(logTag, "'" + command + "' expects two arguments");
                  }
                  return -1;
                }
                break;
              }

              case 7: { // leds
                String arg1Str = readToken(lineReader);
                String arg2Str = readToken(lineReader);
                // With a register first, the second argument must still be present, though it is
                // not used.
                if (arg1Str != null && arg2Str != null) {
                  // A register argument is carried in the a field alone, as for led.
                  a = parseRegister(arg1Str);
                  if (a >= 0) {
                    b = 0;
                    t = 1;
                  }
                  else {
                    int d1 = parseNumber(arg1Str);
                    int d2 = parseNumber(arg2Str);
                    // Both values must be nibbles (0–15): "leds 3 5" gives b = 0x35, written as
                    // 0x87 0x35, and "leds 0 0" shrinks to the single byte 0x07.
                    if (d1 >= 0 && d2 >= 0 && d1 <= SequenceBuffer.fieldMask4B && d2 <= SequenceBuffer.fieldMask4B) {
                      b = SequenceBuffer.encodeByte(d1, d2);
                      a = 0;
                      t = 3; // try to shrink to 2 byte record
                    }
                    else {
                      if (debug) {
                        Log.e(logTag, "'" + command + "' bad values '" + arg1Str + "' '" + arg2Str + "'");
                      }
                      return -1;
                    }
                  }
                }
                else {
                  if (debug) {
                    Log.e(logTag, "'" + command + "' expects two arguments");
                  }
                  return -1;
                }
                break;
              }

              case 8: // led
              case 9: // pulsate
              case 10: // buzzer
              case 11: // repeat
              case 13: // action
              case 14: { // wait
                String arg1Str = readToken(lineReader);
                if (arg1Str == null) {
                  if (debug) {
                    Log.e(logTag, "'" + command + "' expects one argument");
                  }
                  return -1;
                }
                // A register operand gives a one-byte record: "wait R3" is 0x40|0x20|14 = 0x6E.
                a = parseRegister(arg1Str);
                if (a >= 0) {
                  t = 1;
                  b = 0;
                  if (debug) {
                    Log.d(logTag, String.format("%s %s\n", command, arg1Str));
                  }
                }
                else {
                  String arg2Str = readToken(lineReader);
                  if (debug) {
                    Log.d(logTag, String.format("%s %s %s\n", command, arg1Str, arg2Str));
                  }
                  int v = parseNumber(arg1Str);
                  if (v < 0) {
                    if (debug) {
                      Log.e(logTag, "'" + command + "' bad value '" + arg1Str + "'");
                    }
                    return -1;
                  }
                  if (arg2Str != null) {
                    int v2 = parseNumber(arg2Str);
                    if (v2 < 0) {
                      if (debug) {
                        Log.e(logTag, "'" + command + "' bad second value '" + arg2Str + "'");
                      }
                      return -1;
                    }
                    // pulsate puts v in the top 2 bits and v2 in the low 14: "pulsate 1 100" gives
                    // 16484, written as 0xC9 0x64 0x40. action puts v in the top 4 bits and v2 in
                    // the low 12.
                    if (operationCode == 9) {
                      b = SequenceBuffer.encodeWord14(v, v2);
                    }
                    else if (operationCode == 13) {
                      b = SequenceBuffer.encodeWord12(v, v2);
                    }
                    a = 0;
                    t = 3;
                  }
                  else {
                    b = v;
                    a = 0;
                    t = 3;
                  }
                }
                break;
              }

              // end is always the single byte 0x0C.
              case 12: { // end
                b = 0;
                a = 0;
                t = 0;
                break;
              }

              default:
                b = -1;
                a = 0;
                t = -1;
                break;
            }

            // an invalid statement ends the parsing
            if (t < 0 || a < 0 || b < 0) {
              break;
            }

            // pick the smallest encoding for the value
            if (t != 1) {
              // Records of type 1 keep their type. For the others, the value alone picks the size:
              // "wait 300" gives t=3 and the bytes 0xCE 0x2C 0x01.
              if (b==0) {
                t = 0;
              }
              else if (b<256) {
                t = 2;
              }
              else {
                t = 3;
              }
            }

            // now write this to output buffer

            int opCodeLength = 1;
            // This uses the same rule as SequenceBuffer.lengthOf, so both copies agree on each
            // record's length.
            switch (t) {
              case 0: opCodeLength = 1; break; // no arg or implied 0 (encoded in OPC byte)
              case 1: opCodeLength = (operationCode >= 1 && operationCode <= 6) ? 2 : 1; break; // no arg or reg arg
              case 2: opCodeLength = 2; break; // uint8 arg
              case 3: opCodeLength = 3; break; // uint16 arg
              default: opCodeLength = 1; break;
            }

            // The check comes before any byte of the record is written, so the buffer never holds
            // a partial record.
            if (outBufferOffset+opCodeLength > outBufferSize) {
              if (debug) {
                Log.e(logTag, "outBuffer overflow. " + outBufferOffset + "+" + opCodeLength + " > " + outBufferSize);
              }
              return -1;
            }

            // Builds the first byte as type in bits 6–7, register in bits 4–5 and opcode in bits
            // 0–3. a is 0 for every record that is not a register record.
            outBuffer[outBufferOffset] = (byte) (t<<6);
            outBuffer[outBufferOffset] |= ((byte) a)<<4;
            outBuffer[outBufferOffset++] |= ((byte) operationCode) << 0;

            if (opCodeLength >= 2) {
              outBuffer[outBufferOffset++] = ((byte) (0xFF & b));
            }
            if (opCodeLength >= 3) {
              // Two-byte parameters are stored low byte first.
              outBuffer[outBufferOffset++] = ((byte) ((0xFF00 & b) >> 8));
            }

            // The first byte reaches append sign-extended, and its masks still read type and
            // command from it. SequenceBuffer keeps at most 250 bytes, so any longer output fails
            // the comparison below.
            buffer.append(outBuffer[outBufferOffset - opCodeLength], b);

            StringBuffer hexDump = new StringBuffer();
            for (int i=outBufferOffset - opCodeLength;i<outBufferOffset;i++) {
              hexDump.append(String.format("%02X ", outBuffer[i]));
            }
            if (debug) {
              Log.d(logTag,  hexDump.toString());
            }
          }
        }
      }
    }
    // compare this with internal buffer
    byte[] bleBuffer = buffer.getBuffer();
    int bleBufferSize = buffer.getLength();

    // A size mismatch arises when SequenceBuffer dropped a record, for example an end without an
    // open repeat or anything past 250 bytes.
    if (bleBufferSize != outBufferOffset) {
      if (debug) {
        Log.e(logTag, "bleBufferSize " + bleBufferSize + " != outBufferSize " + outBufferOffset);
      }

      for (int i = 0; i < (bleBufferSize < outBufferOffset ? bleBufferSize : outBufferOffset); i++) {
        if (debug) {
          Log.d(logTag, String.format("#%3d: 0x%02X 0x%02X %s", i, bleBuffer[i], outBuffer[i], bleBuffer[i] != outBuffer[i] ? "*" : ""));
        }
      }
      outBufferOffset = -1;
    }
    else {
      // Sizes are equal here, so the comparison covers every byte written.
      boolean identical = bytesEqual(outBuffer, bleBuffer, bleBufferSize);
      if (!identical) {
        if (debug) {
          Log.d(logTag, "bleBuffer != outBuffer");
        }
        outBufferOffset = -1;
      }
    }
    return outBufferOffset;
  }

  /**
   * Returns the text up to the next ';' without it, cut at the first '#'. It returns null when the
   * text ends before a ';', so trailing text without a separator is not returned.
   */
  private static String readStatement(Reader reader) {
    StringBuffer buf = new StringBuffer();
    int ch = 0;
    boolean end = false;
    try {
      ch = reader.read();
      while (ch != ';') {
        if (ch == -1) {
          end = true;
          break;
        }
        buf.append((char) ch);
        ch = reader.read();
      }
      int p = buf.indexOf("#");
      if (p >= 0) {
        buf.delete(p, buf.length()); // delete comments
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return !end ? buf.toString() : null;
  }

  /**
   * Decodes the stream with the platform default charset, one char at a time. On an IOException,
   * the text read so far is returned.
   */
  private StringBuffer readAll(InputStream inputBuffer) {
    Reader reader = new InputStreamReader(inputBuffer);

    int ch = 0;
    StringBuffer buf = new StringBuffer();
    try {
      ch = reader.read();
      while (ch != -1) {
        buf.append((char) ch);
        ch = reader.read();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }
    return buf;
  }

  /**
   * Each '\r' and '\n' becomes ';', so a "\r\n" pair yields an empty statement, which the compile
   * loop skips.
   */
  private static void normalizeLineEnds(StringBuffer string) {
    for (int i = 0; i < string.length(); i++) {
      char ch = string.charAt(i);
      if (ch == '\r') {
        string.setCharAt(i, ';');
      }
      if (ch == '\n') {
        string.setCharAt(i, ';');
      }
    }
    string.append(";");
  }

  private void substituteAttributes(StringBuffer inString, Map<String, String> attributes) {
    // Each "{{name}}" is replaced by attributes.get(name). The search restarts from the beginning
    // after each replacement, so a value that itself contains "{{…}}" is expanded in turn. A name
    // missing from the map ends the substitution: its "{{name}}" stays, and the statement that
    // holds it fails to compile.
    int startIndex = inString.indexOf("{{");
    int endIndex = inString.indexOf("}}");

    while (startIndex != -1 && endIndex != -1) {
      String attribute = inString.substring(startIndex, endIndex + 2).replace("{{", "").replace("}}", "");
      String value = attributes.get(attribute);
      Log.d("SequenceCompiler", "attribute: " + attribute);
      Log.d("SequenceCompiler", "value: " + value);
      if (value == null) {
        break;
      }

      inString.replace(startIndex, endIndex + 2, value);

      startIndex = inString.indexOf("{{");
      endIndex = inString.indexOf("}}");
    }
  }

  /**
   * Both arrays must hold at least count bytes; the method stops at the first difference.
   */
  private boolean bytesEqual(byte[] buf1, byte[] buf2, int count) {
    boolean result = true;
    for (int i = 0; i < count; i++) {
      if (buf1[i] != buf2[i]) {
        result = false;
        break;
      }
    }
    return result;
  }

  private int parseRegister(String name) {
    // Only the first two characters count: "R1"…"R4" map to 0…3, so "R2x" is register 1. Any other
    // first character, or an R alone, returns -1.
    int result = -1;
    if (name != null) {
      byte[] bytes = name.getBytes();
      if (bytes.length > 1 && bytes[0] == 'R') {
        // For example, "R5" gives 5, which is outside 1–4, so the result stays -1.
        int registerNumber = (bytes[1] - '0');
        if (registerNumber >= 1 && registerNumber <= 4) {
          result = registerNumber - 1;
        }
        else {
          if (debug) {
            Log.e(logTag, "invalid register number " + registerNumber);
          }
        }
      }
    }
    return result;
  }


  /**
   * Skips characters up to ' ' (spaces, tabs, control characters) and reads up to the next one. It
   * returns null when no token remains.
   */
  private String readToken(Reader reader) {
    StringBuffer str = new StringBuffer();
    try {
      int ch = 0;
      ch = reader.read();

      while (ch <= ' ' && ch != -1) {
        ch = reader.read();
      }

      if (ch == -1) {
        return null;
      }

      while (ch != -1 && ch > ' ') {
        str.append((char) ch);
        ch = reader.read();
      }
    }
    catch (IOException e) {
      e.printStackTrace();
    }

    String result = str.toString();
    // replace with define
    for (int i = 0; i < defineCount; i++) {
      if (result.equals(defines[i * 2 + 0])) {
        result = defines[i * 2 + 1];
      }
    }
    return result;
  }

  /**
   * Matching is by case-insensitive prefix, and the three-letter sharps are checked before single
   * letters so that "CIS" is not read as C. The naturals give 0–6 and the sharps 7–11, and any
   * characters after the name and its apostrophes are ignored. PAUSE, BPM and V2 return 63, 62 and
   * 61 directly, without octave marks. For example, "fis''" gives 9+24 = 33.
   */
  private int parseTone(String tone) {
    int t = -1;
    if (tone != null) {
      int p = 3;
      if (tone.toUpperCase().startsWith("CIS")) {
        t = 7;
      }
      else if (tone.toUpperCase().startsWith("DIS")) {
        t = 8;
      }
      else if (tone.toUpperCase().startsWith("FIS")) {
        t = 9;
      }
      else if (tone.toUpperCase().startsWith("GIS")) {
        t = 10;
      }
      else if (tone.toUpperCase().startsWith("AIS")) {
        t = 11;
      }
      else if (tone.toUpperCase().startsWith("PAUSE")) {
        return 63;
      }
      else if (tone.toUpperCase().startsWith("BPM")) {
        return 62;
      }
      else if (tone.toUpperCase().startsWith("V2")) {
        return 61;
      }
      else if (tone.toUpperCase().startsWith("C")) {
        t = 0;
        p = 1;
      }
      else if (tone.toUpperCase().startsWith("D")) {
        t = 1;
        p = 1;
      }
      else if (tone.toUpperCase().startsWith("E")) {
        t = 2;
        p = 1;
      }
      else if (tone.toUpperCase().startsWith("F")) {
        t = 3;
        p = 1;
      }
      else if (tone.toUpperCase().startsWith("G")) {
        t = 4;
        p = 1;
      }
      else if (tone.toUpperCase().startsWith("A")) {
        t = 5;
        p = 1;
      }
      else if (tone.toUpperCase().startsWith("H")) {
        t = 6;
        p = 1;
      }
      else {
        if (debug) {
          Log.d(logTag, "invalid tone '" + tone + "'");
        }
        return -1;
      }

      byte[] bytes = tone.getBytes();

      // each apostrophe raises the tone by one octave
      while (p < bytes.length && bytes[p] == '\'') {
        t += 12;
        p ++;
      }
    }

    return t;
  }


  /**
   * Clears the define table and the remembered tone duration so neither carries over between
   * calls. outBuffer must be array-backed, and writing always starts at array index 0.
   */
  public int compile(Map<String, String> attributes, InputStream inputBuffer, ByteBuffer outBuffer, int outBufferSize) {
    defineCount = 0;
    defaultDuration = 0;
    // outBufferSize must not exceed the backing array's length, since writes are bounded only by
    // it.
    return compile(attributes, inputBuffer, outBuffer.array(), outBufferSize);
  }

}
