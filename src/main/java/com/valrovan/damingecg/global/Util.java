/*
 * Builds a byte frame: a 9-byte header holding a length, the constant 1, a 4-byte id and a 2-byte
 * code, followed by the payload.
 */
package com.valrovan.damingecg.global;

public class Util {
    public static byte[] commonResponse(byte code, Integer id, byte[] data) {
        byte[] response = new byte[9 + data.length];
        // Header bytes: bytes 0–1 hold the frame length minus 2, bytes 3–6 hold id big-endian, and
        // a byte code makes byte 7 always 0 and byte 8 the code. For example, 3 data bytes with id
        // 0x01020304 give 0,10,1,1,2,3,4,0,code.
        response[0] = (byte) ((response.length - 2) / 256);
        response[1] = (byte) ((response.length - 2) % 256);
        response[2] = 1;
        response[3] = (byte) (id >> 24);
        response[4] = (byte) (id << 8 >> 24);
        response[5] = (byte) (id << 16 >> 24);
        response[6] = (byte) (id << 24 >> 24);
        response[7] = (byte) (code / 256);
        response[8] = (byte) (code % 256);
        // copy the payload into the tail of the response
        for(int i = response.length-1,
                j = data.length-1;
            i >= response.length - data.length;
            --i,
            --j) {
            response[i] = data[j];
        }
        return response;
    }
}
