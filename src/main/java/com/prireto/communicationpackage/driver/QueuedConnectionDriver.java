/*
 * writeBytes only appends to pendingWrites and returns; the subclass's thread sends the bytes
 * later. readByte takes one received byte from pendingReads. Each method locks the queue it
 * touches, and the subclass threads lock pendingWrites while they take bytes from it.
 */
package com.prireto.communicationpackage.driver;

import android.content.Context;

import com.prireto.communicationpackage.connection.ConnectionDriver;

/**
 * Byte I/O through ConnectionDriver's queues, shared by the drivers whose own threads move the
 * bytes between the queues and the link: Wi-Fi, Bluetooth and Bluetooth LE.
 */
abstract class QueuedConnectionDriver extends ConnectionDriver {
    QueuedConnectionDriver(Context context) {
        super(context);
    }

    @Override
    public void writeBytes(byte[] bufferBytes) {
        // The lock keeps a draining thread out while a buffer is being added, so the buffer's
        // bytes stay together and in order.
        synchronized (pendingWrites) {
            for (byte b : bufferBytes)
                pendingWrites.add((int) b);
        }
    }

    /**
     * Undoes the sign extension of the stored bytes; an empty queue reads as 0, as in UsbDriver.
     */
    @Override
    protected int readByte() {
        synchronized (pendingReads) {
            Integer receivedByte = pendingReads.poll();
            return receivedByte == null ? 0 : receivedByte & 0xFF;
        }
    }
}
