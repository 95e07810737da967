package ralrarex.android.asset;

import java.io.OutputStream;

/**
 * 청크 단위로 바이트 배열을 할당하여 메모리 사용을 효율적으로 관리하는 출력 스트림.
 * 한 번에 큰 버퍼를 할당하지 않고, 256바이트 단위의 청크를 필요할 때 추가한다.
 */
public class ChunkedOutputStream extends OutputStream {

    /** 2차원 청크 배열. chunks[blockIdx][offset] */
    protected byte[][] chunks;

    /** 가장 최근에 쓰인 청크의 인덱스. */
    protected int chunkIndex;

    /** 가장 최근 청크 내의 현재 오프셋. */
    protected int offsetInChunk;

    /** 지금까지 쓰인 총 데이터 길이. */
    protected int size;

    /**
     * Starts with a single 256-byte chunk; more are added one at a time on demand.
     */
    public ChunkedOutputStream() {
        allocate(1);
    }

    public int getSize() {
        return size;
    }

    /** 내부 상태 초기화 및 지정된 수의 청크 할당. */
    protected void allocate(int count) {
        chunks = new byte[count][256];
        chunkIndex = 0;
        offsetInChunk = 0;
        size = 0;
    }

    /** offset 부터 length 바이트를 새 배열로 읽기. */
    public byte[] read(int offset, int length) {
        return read(offset, length, null);
    }

    /**
     * 버퍼의 offset 부터 length 바이트를 buffer 에 복사하여 반환한다.
     * buffer 가 null 이면 새로 할당한다.
     */
    public byte[] read(int offset, int length, byte[] buffer) {
        if (buffer == null) {
            buffer = new byte[length];
        }

        // Example: offset 300 starts in chunk 1 at position 44.
        int curBlock = offset / 256;
        int posInBlock = offset % 256;
        int totalCopied = 0;

        // Copying stops at the last allocated chunk, not at size, so bytes past size come back as
        // whatever the chunk holds. A range past the last chunk leaves the buffer's tail
        // untouched. A supplied buffer must hold at least length bytes.
        while (curBlock < chunks.length && totalCopied < length) {
            int canCopy = length - totalCopied;
            int remainInChunk = chunks[curBlock].length - posInBlock;
            if (canCopy > remainInChunk) {
                canCopy = remainInChunk;
            }
            System.arraycopy(chunks[curBlock], posInBlock, buffer, totalCopied, canCopy);
            totalCopied += canCopy;
            curBlock++;
            posInBlock = 0;
        }
        return buffer;
    }

    /** 새 청크를 하나 추가 (용량 확장). */
    protected void grow() {
        // Each growth copies the chunk reference array, so filling n chunks copies about n*n/2
        // references.
        byte[][] newChunks = new byte[chunks.length + 1][];
        System.arraycopy(chunks, 0, newChunks, 0, chunks.length);
        newChunks[newChunks.length - 1] = new byte[256];
        chunks = newChunks;
    }

    /** 스트림을 닫고 모든 메모리 할당을 해제한다. */
    @Override
    public void close() {
        // After close, chunks is null, so any further write or read throws NullPointerException.
        for (int i = chunks.length - 1; i >= 1; i--) {
            chunks[i] = null;
        }
        chunks = null;
        size = 0;
        offsetInChunk = 0;
        chunkIndex = 0;
    }

    @Override
    public void flush() {
    }

    @Override
    public void write(int b) {
        // The switch to the next chunk happens only on the next write, so after exactly 256 bytes
        // there is still one chunk.
        if (offsetInChunk >= 256) {
            chunkIndex++;
            offsetInChunk = 0;
            if (chunkIndex >= chunks.length) {
                grow();
            }
        }
        // Only the low 8 bits are stored, as OutputStream.write(int) requires.
        chunks[chunkIndex][offsetInChunk++] = (byte)(b & 0xFF);
        size++;
    }

    @Override
    public void write(byte[] buffer) {
        write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] src, int srcOffset, int srcLen) {
        int remaining = srcLen;
        int pos = srcOffset;
        // A length of zero or less writes nothing.
        while (remaining > 0) {
            if (offsetInChunk >= 256) {
                chunkIndex++;
                offsetInChunk = 0;
                if (chunkIndex >= chunks.length) {
                    grow();
                }
            }
            // Example: at offset 200 with 100 bytes left, 56 fill this chunk and the other 44 go
            // to the next.
            int space = 256 - offsetInChunk;
            int toCopy = (space <= remaining) ? space : remaining;
            System.arraycopy(src, pos, chunks[chunkIndex], offsetInChunk, toCopy);
            offsetInChunk += toCopy;
            size += toCopy;
            remaining -= toCopy;
            pos += toCopy;
        }
    }
}
