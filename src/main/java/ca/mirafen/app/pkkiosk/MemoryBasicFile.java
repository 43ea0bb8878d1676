/*
 * Keeps one string in an Android shared-memory file. The constructor allocates the region,
 * writeDataFile overwrites it from offset 0 and records the byte count, and readDataFile returns
 * that many bytes as a string. closeDatafile releases the region.
 */
package ca.mirafen.app.pkkiosk;

import android.os.MemoryFile;
import android.util.Log;

import java.io.IOException;

public class MemoryBasicFile {

    MemoryFile memoryFile;
    int dataLength;

    public MemoryBasicFile(String name, int length) {
        try {
            memoryFile = new MemoryFile(name, length);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean writeDataFile(String data) {
        boolean result = false;

        byte[] bytesToWrite = data.getBytes();

        try {
            memoryFile.writeBytes(bytesToWrite, 0, 0, bytesToWrite.length);
            // The recorded length, not the region size, limits the next read. Writing "abc" and
            // then "a" leaves dataLength at 1, so the read returns "a" even though "bc" is still
            // in memory.
            dataLength = bytesToWrite.length;
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public String readDataFile() {
        int fileSize = memoryFile.length();
        // The read is also capped at the region's size, so it never asks for more bytes than the
        // region holds.
        byte[] buffer = new byte[Math.min(dataLength, fileSize)];
        String result = "";
        try {
            int bytesRead = memoryFile.readBytes(buffer, 0, 0, buffer.length);
            result = new String(buffer, 0, bytesRead);

            Log.d("MemoryFileExample", "Read data from memory-mapped file: " + result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void closeDatafile() {
        if (memoryFile != null) {
            memoryFile.close();
        }
    }


}
