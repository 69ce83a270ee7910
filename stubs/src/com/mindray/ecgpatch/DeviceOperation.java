// Stand-in for the Mindray ECG patch SDK: only the members this app calls; it talks to no real
// patch and decodes no ECG.
package com.mindray.ecgpatch;

import java.util.LinkedList;

/**
 * Command queue between the app and a patch. Commands go in through SendCMDToPatch and come out,
 * one packet each, through GetCommandDataFromSDK for the app to write to the patch. The packet
 * layout (command, length, data) is this stand-in's own, not the patch's.
 */
public class DeviceOperation {

    private final LinkedList<byte[]> commands = new LinkedList<byte[]>();

    /** Starts a session: forgets any queued commands. */
    public synchronized void OpenMRWearEcgPatch() {
        commands.clear();
    }

    /** Queues command cmd with the first len bytes of data. */
    public synchronized void SendCMDToPatch(int cmd, int len, byte[] data) {
        byte[] packet = new byte[2 + len];
        packet[0] = (byte) cmd;
        packet[1] = (byte) len;
        System.arraycopy(data, 0, packet, 2, len);
        commands.add(packet);
    }

    /**
     * Copies the next queued packet into buf, cut to size, and returns its length; 0 when nothing
     * is queued.
     */
    public synchronized int GetCommandDataFromSDK(byte[] buf, int size) {
        byte[] packet = commands.poll();
        if (packet == null) {
            return 0;
        }
        int len = Math.min(packet.length, size);
        System.arraycopy(packet, 0, buf, 0, len);
        return len;
    }

    /** Takes len bytes the patch sent. The stand-in has no decoder, so they are dropped. */
    public void SendDataIntoSDK(byte[] data, int len) {
    }
}
