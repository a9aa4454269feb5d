/*
 * Output stream base that keeps a running byte count and sends each single-byte write through the
 * array form of write.
 */
package app.io.counting;

import java.io.IOException;
import java.io.OutputStream;

public abstract class CountingOutputStream extends OutputStream {

    private final byte[] singleByteBuffer = new byte[1];

    private long count;

    /**
     * A value of -1 is skipped and leaves the count unchanged; any other value, negatives
     * included, is added.
     */
    protected void addBytes(long written) {
        if (written != -1) {
            this.count += written;
        }
    }

    @Override
    public void write(int byteChar) throws IOException {
        // Keeps only the low eight bits, so 0x1FF is stored as 0xFF.
        singleByteBuffer[0] = (byte) (byteChar & 0xff);
        write(singleByteBuffer, 0, 1);
    }
}
