/*
 * Called once per received byte, in stream order; after each call isFrameReady tells whether that
 * byte ended a frame, and getFrame returns it until the next consume. The state runs head 1, head
 * 2, length, body, then back to head 1. Each frame gets a fresh body array, so a returned frame is
 * never overwritten by later bytes.
 */
package com.valrovan.damingecg.ble;

/**
 * Cuts the patch's byte stream into frames, one byte at a time. A frame is 0x5A 0x5A, a length
 * byte L that counts itself and the L - 1 bytes after it, then those bytes; the data frames have
 * L = 0x12, so 17 bytes follow. L outside 2..0x12 is taken as noise, and bytes outside a frame are
 * skipped until the next 0x5A 0x5A.
 */
public class FrameStateMachine {

    private static final byte HEAD = 0x5A;
    private static final int MAX_LENGTH = 0x12;

    private static final int WAIT_HEAD_1 = 0;
    private static final int WAIT_HEAD_2 = 1;
    private static final int WAIT_LENGTH = 2;
    private static final int WAIT_BODY = 3;

    private int state = WAIT_HEAD_1;
    private byte[] body;
    private int filled;
    /** The frame the last byte completed; null once another byte is consumed. */
    private byte[] frame;

    public void consume(byte b) {
        // Cleared first, so a finished frame is reported for exactly one byte.
        frame = null;
        switch (state) {
            case WAIT_HEAD_1:
                if (b == HEAD) {
                    state = WAIT_HEAD_2;
                }
                break;
            case WAIT_HEAD_2:
                state = (b == HEAD) ? WAIT_LENGTH : WAIT_HEAD_1;
                break;
            case WAIT_LENGTH:
                int length = b & 0xFF;
                if (b == HEAD) {
                    // A third 0x5A: the last two are the head.
                    break;
                }
                // Rejects 0, 1 and anything above 0x12; a third 0x5A never gets here because of
                // the check above.
                if (length < 2 || length > MAX_LENGTH) {
                    state = WAIT_HEAD_1;
                    break;
                }
                // L counts itself, so L - 1 bytes remain: 0x12 gives a 17-byte body.
                body = new byte[length - 1];
                filled = 0;
                state = WAIT_BODY;
                break;
            default:
                // Inside a body every byte is data, 0x5A included; no new head is looked for until
                // the body is full.
                body[filled++] = b;
                if (filled == body.length) {
                    frame = body;
                    state = WAIT_HEAD_1;
                }
                break;
        }
    }

    /** True right after the byte that completes a frame. */
    public boolean isFrameReady() {
        return frame != null;
    }

    /** The completed frame without its head and length byte (17 bytes for a data frame). */
    public byte[] getFrame() {
        return frame;
    }

    /** Drops any partial frame and waits for a new head. */
    public void reset() {
        state = WAIT_HEAD_1;
        body = null;
        filled = 0;
        frame = null;
    }
}
