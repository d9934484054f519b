/*
 * Checks whether byte ranges are well-formed UTF-8, working on signed Java bytes (0xBF is -65, for
 * example). isWellFormed scans one range and returns 0 if it ends on a complete character and -1
 * if it finds a malformed sequence. Otherwise it returns a state that packs the bytes of a
 * character cut off at the end. validateIncremental takes that state together with the next range,
 * finishes the pending character and scans on, so a stream can be checked chunk by chunk.
 * validateTail and the two packing helpers build the state for a cut-off sequence.
 */
package com.lanretro.starmobile.stapler.jarjar.utf8;

final class Utf8Validator {
    private Utf8Validator() {
    }

    // Packs the bytes of an unfinished sequence into a state value, or -1 if they are already malformed.
    private static int twoByteCode(int first, int second) {
        // -12 is 0xF4, the highest valid lead byte, and -65 is 0xBF, the highest continuation
        // byte. The second byte is stored complemented by the sign extension: 0xE2 0x82 packs to
        // 0x7DE2, and ~(offset >> 8) recovers 0x82. The low byte is a lead at or below 0xF4, so
        // the result is never 0 or -1.
        return first <= -12 && second <= -65 ? second << 8 ^ first : -1;
    }

    /**
     * The third byte goes to bits 16 to 23. For example, 0xF0 0x90 0x80 packs to 0xFF806FF0, and
     * (byte)(offset >> 16) recovers 0x80.
     */
    private static int threeByteCode(int first, int second, int third) {
        return first <= -12 && second <= -65 && third <= -65 ? second << 8 ^ first ^ third << 16 : -1;
    }

    // Continues validation from the state left by an earlier call: 0 means complete, -1 malformed,
    // anything else the packed bytes of a sequence cut off at the end of the range.
    public static int validateIncremental(int offset, byte[] bytes, int start, int end) {
        // A state of 0 means the previous range ended cleanly, so the whole range goes straight to
        // isWellFormed.
        if (offset != 0) {
            // An empty range leaves the pending state unchanged.
            if (start >= end) {
                return offset;
            }

            byte firstByte = (byte)offset;
            // A two-byte lead. Below -62 (0xC2) it is an overlong lead or a stray continuation
            // byte that isWellFormed returned as a state.
            if (firstByte < -32) {
                if (firstByte < -62) {
                    return -1;
                }

                if (bytes[start++] > -65) {
                    return -1;
                }
            } else {
                byte secondByte;
                if (firstByte < -16) {
                    // For a state that holds only the lead, every higher bit is a sign bit, so
                    // this yields 0. Continuation bytes are never 0, so 0 reliably means "second
                    // byte not read yet".
                    secondByte = (byte)(~(offset >> 8));
                    if (secondByte == 0) {
                        secondByte = bytes[start++];
                        if (start >= end) {
                            // The range ended again, so lead and second byte go back into a packed
                            // state.
                            return twoByteCode(firstByte, secondByte);
                        }
                    }

                    // After 0xE0 the second byte must be at least 0xA0, and after 0xED below 0xA0;
                    // this rejects overlong forms and surrogates.
                    if (secondByte <= -65 && (firstByte != -32 || secondByte >= -96) && (firstByte != -19 || secondByte < -96)) {
                        if (bytes[start++] > -65) {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                } else {
                    secondByte = (byte)(~(offset >> 8));
                    int thirdByte = 0;
                    if (secondByte == 0) {
                        secondByte = bytes[start++];
                        if (start >= end) {
                            return twoByteCode(firstByte, secondByte);
                        }
                    } else {
                        // A third byte of 0 likewise means it has not been read yet.
                        thirdByte = (byte)(offset >> 16);
                    }

                    if (thirdByte == 0) {
                        thirdByte = bytes[start++];
                        if (start >= end) {
                            return threeByteCode(firstByte, secondByte, thirdByte);
                        }
                    }

                    // The shift test holds exactly for 0xF0 with 0x90 to 0xBF, 0xF1 to 0xF3 with
                    // 0x80 to 0xBF, and 0xF4 with 0x80 to 0x8F. For example, 0xF4 gives 0x40000000
                    // plus a second-byte term that must be negative to stay below 2^30.
                    if (secondByte <= -65 && (firstByte << 28) + (secondByte + 112) >> 30 == 0 && thirdByte <= -65) {
                        if (bytes[start++] > -65) {
                            return -1;
                        }
                    } else {
                        return -1;
                    }
                }
            }
        }

        // Once the pending character is complete, the rest of the range is scanned normally.
        return isWellFormed(bytes, start, end);
    }

    public static int isWellFormed(byte[] bytes, int start, int end) {
        // Fast path: non-negative bytes are ASCII.
        while (start < end && bytes[start] >= 0) {
            ++start;
        }

        if (start == end) {
            return 0;
        } else {
            while (start < end) {
                byte byteValue = bytes[start++];
                if (byteValue >= 0) {
                    continue;
                }

                int thirdByteValue;
                if (byteValue < -32) {
                    if (start >= end) {
                        // A lead byte at the very end is returned as the state without the range
                        // check below. A stray continuation byte or 0xC0/0xC1 here is rejected
                        // only when validateIncremental resumes from it.
                        return byteValue;
                    }

                    // One comparison with -62 (0xC2) rejects stray continuation bytes and the
                    // overlong leads 0xC0 and 0xC1.
                    if (byteValue < -62 || bytes[start++] > -65) {
                        return -1;
                    }
                } else if (byteValue < -16) {
                    // Fewer than two bytes follow a three-byte lead, so the cut-off tail is packed
                    // instead of checked.
                    if (start >= end - 1) {
                        return validateTail(bytes, start, end);
                    }

                    thirdByteValue = bytes[start++];
                    // Same E0/ED limits as in validateIncremental.
                    if (thirdByteValue > -65 || byteValue == -32 && thirdByteValue < -96 || byteValue == -19 && thirdByteValue >= -96) {
                        return -1;
                    }

                    if (bytes[start++] > -65) {
                        return -1;
                    }
                } else {
                    // Covers the leads 0xF0 to 0xFF when fewer than three bytes follow.
                    if (start >= end - 2) {
                        return validateTail(bytes, start, end);
                    }

                    thirdByteValue = bytes[start++];
                    // The shift test also rejects the leads 0xF5 to 0xFF, since they push the sum
                    // to 2^30 or beyond, or make it negative.
                    if (thirdByteValue > -65 || (byteValue << 28) + (thirdByteValue + 112) >> 30 != 0 || bytes[start++] > -65 || bytes[start++] > -65) {
                        return -1;
                    }
                }
            }

            return 0;
        }
    }

    /**
     * start points just past the lead byte and end - start is 0, 1 or 2. For example, a range
     * ending in 0xF0 0x90 gives case 1 and twoByteCode(0xF0, 0x90).
     */
    private static int validateTail(byte[] bytes, int start, int end) {
        byte firstByte = bytes[start - 1];
        switch (end - start) {
            case 0:
                // A lone lead above 0xF4 is malformed; otherwise the sign-extended lead itself is
                // the state.
                return firstByte > -12 ? -1 : firstByte;
            case 1:
                return twoByteCode(firstByte, bytes[start]);
            case 2:
                return threeByteCode(firstByte, bytes[start], bytes[start + 1]);
            default:
                // Callers pass at most two bytes after the lead, so this cannot be reached.
                throw new AssertionError();
        }
    }
}
