/*
 * Copies single bytes to an optional DataOutputStream; with no stream set it does nothing, and
 * write errors are printed and swallowed.
 */
package com.prireto.communicationpackage.connection;

import java.io.DataOutputStream;
import java.io.IOException;

public class StreamWriter {
    private DataOutputStream outputStream;

    public void writeByte(int byteData) {
        try {
            if (outputStream != null) {
                outputStream.writeByte(byteData);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
