/*
 * Compresses a byte array with a Huffman code built from its byte frequencies, and reverses that.
 * compress counts symbols and merges the two lightest nodes until one root remains. It then writes
 * the tree as a pre-order bit stream followed by each input byte's code, and puts a big-endian int
 * with the number of bits written in front. decompress reads that count, rebuilds the tree from
 * the same bit stream, and walks the tree once per output byte. All working state is in static
 * fields shared by both directions, so the calls are not reentrant.
 */
package ralrarex.android.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * ハフマン符号の圧縮コーデック.
 */
public class HuffmanCodec {

    /**
     * frequencies and leaves are reset at the start of each compress call, and codeBits is cleared
     * by copying codeTemplate over it.
     */
    private static int [] frequencies = new int[256];
    private static HuffmanNode [] leaves = new HuffmanNode[256];

    private static byte [] codeBits = new byte[256];
    private static byte [] codeTemplate = new byte[256];
    /**
     * bitBuffer and bitPosition act as one bit cursor. Bits are packed least significant first
     * within each byte, and bitPosition counts bits from the start of the buffer.
     */
    private static byte [] bitBuffer;
    private static int bitPosition;

    private static final int PAIR_SIZE = 2;
    private static int [] pairResult = new int[PAIR_SIZE];

    /** ビットの読み込み */
    private static int readBit(){
        // Bit n is bit n % 8 of byte n / 8, so position 10 reads bit 2 of byte 1.
        int data  = (int)((bitBuffer[bitPosition/8] & 0xff) & (1 << (bitPosition%8)));
        data = data >> (bitPosition%8);
        bitPosition++;
        return data ;
    }

    /** ノードの読み込み */
    private static HuffmanNode readNode(){
        HuffmanNode n = new HuffmanNode();
        int b = readBit() ;
        // Tree format: a 1 starts a leaf and is followed by its 8-bit symbol. A 0 starts an
        // internal node and is followed by its left subtree, then another bit and its right
        // subtree.
        if (b == 1) {
            n.symbol = readByte();
        }
        else {
            if (b == 0) {
                n.left = readNode();
                n.left.parent = n;
            }
            b = readBit();
            if (b == 0) {
                n.right = readNode();
                n.right.parent = n;
            }
        }
        return n ;
    }

    /** ビットの書き込み */
    private static void writeBit(int bit){
        // When the next bit would fall past the end of the buffer, the buffer doubles in size,
        // starting from the 1024 bytes that compress gives it.
        if ((bitBuffer.length * 8) <= bitPosition) {
            byte [] temp = new byte[bitBuffer.length * 2];
            System.arraycopy(bitBuffer, 0, temp, 0, bitBuffer.length);
            bitBuffer = temp ;
        }
        // OR-ing only sets bits, which works because every new or doubled buffer is zero-filled
        // past the copied bytes.
        bitBuffer[bitPosition/8] = (byte)((bitBuffer[bitPosition/8] & 0xff) | (bit << (bitPosition%8)));
        bitPosition++;
    }

    /** ツリーの書き込み */
    private static void writeTree(HuffmanNode n){
        if (n.left == null && n.right == null) {
            writeBit(1);
            writeByte(n.symbol);
        }
        else {
            if (n.left != null) {
                writeBit(0);
                writeTree(n.left);
            }
            if (n.right != null) {
                writeBit(0);
                writeTree(n.right);
            }
        }
    }

    /**
     * 圧縮
     * @param srcData 展開済みデータ
     * @return 圧縮データ
     * @throws IOException 
     */
    public static byte [] compress(byte [] srcData) throws IOException {
        byte [] bytes = srcData;
        // Null or empty input is returned unchanged, without a length header.
        if (srcData != null && srcData.length != 0) {

            for (int i = 0; i < frequencies.length; i++) {
                frequencies[i] = 0;
            }

            for (int i = 0; i < leaves.length; i++) {
                leaves[i] = null;
            }

            System.arraycopy(codeTemplate, 0, codeBits, 0, codeBits.length);

            for (int i = 0; i < srcData.length; i++) {
                frequencies[srcData[i] & 0xff]++;
            }

            ObjectList nodeList = new ObjectList<HuffmanNode>();

            for (int i = 0; i < frequencies.length; i++) {
                if (frequencies[i] > 0) {
                    HuffmanNode n = new HuffmanNode(null, null, null, frequencies[i], i);
                    nodeList.add(n);
                    leaves[i] = n;
                }
            }

            // A single distinct symbol gets a root whose two children are the same leaf. Each
            // occurrence is then coded as one 0 bit, and the tree holds that leaf twice.
            if (nodeList.count() == 1) {
                HuffmanNode n = (HuffmanNode)nodeList.elements[0];
                HuffmanNode newN = new HuffmanNode(null, n, n, n.weight + n.weight, 0);
                n.parent = newN;
                nodeList.setAt(newN, 0);
            }
            else {
                // Each pass replaces the two lightest nodes with one node holding their sum, so k
                // leaves take k-1 passes. For example, weights 5, 2 and 1 merge 2 and 1 into 3,
                // then 3 and 5 into 8.
                while (nodeList.count() >= 2) {
                    int [] twoSmallestPos = findTwoMin(nodeList);
                    // The second-lightest node becomes the left child and the lightest becomes the
                    // right child.
                    HuffmanNode n1 = (HuffmanNode)nodeList.elements[twoSmallestPos[1]];
                    HuffmanNode n2 = (HuffmanNode)nodeList.elements[twoSmallestPos[0]];
                    HuffmanNode n = new HuffmanNode(null, n1, n2, n1.weight + n2.weight, 0);
                    n1.parent = n;
                    n2.parent = n;

                    nodeList.add(n);
                    nodeList.remove(n1);
                    nodeList.remove(n2);
                }
            }

            setInput(new byte[1024]);

            writeTree((HuffmanNode)nodeList.elements[0]);

            for (int i = 0; i < srcData.length; i++) {
                int symbol = srcData[i] & 0xff;
                HuffmanNode n = leaves[symbol];
                int codeBitCnt = 0;
                // Climbing from the leaf to the root collects the code in reverse order, 0 for a
                // left child and 1 for a right child. The loop below writes it root first.
                while (n.parent != null) {
                    HuffmanNode p = n.parent;
                    if (p.left == n) {
                        codeBits[codeBitCnt] = 0;
                        codeBitCnt++;
                    }
                    else if (p.right == n) {
                        codeBits[codeBitCnt] = 1;
                        codeBitCnt++;
                    }
                    n = n.parent;
                }
                for (int j = codeBitCnt - 1; j >= 0; j--) {
                    writeBit(codeBits[j]);
                }
                // Sets the used part of codeBits back to zero before the next symbol.
                System.arraycopy(codeTemplate, 0, codeBits, 0, codeBitCnt);
            }

            ByteArrayOutputStream bos = null;

            DataOutputStream oos = null;

            try {
                bos = new ByteArrayOutputStream();

                oos = new DataOutputStream(bos);

                byte [] buffer = flushBits();

                // The header counts the bits of the tree plus the codes. The packed bytes follow
                // it, (bitPosition + 7) / 8 of them.
                oos.writeInt(bitPosition);

                oos.write(buffer);

                bytes = bos.toByteArray();

            }
            finally {
                if (oos != null) 
                    oos.close();
                if (bos != null)
                    bos.close();
            }
        }
        return bytes;
    }

    /**
     * 最小値を２つ検出
     * @param nodeList ノードのリスト
     * @return　最小の根の位置(配列)
     */
    private static int [] findTwoMin(ObjectList nodeList) {
        // Because the test is >=, a tie goes to the later index. min2 skips min1, so with two or
        // more nodes the two indices differ. The result is returned in the shared pairResult
        // array.
        int min1 = -1;
        for (int i = 0; i < nodeList.count(); i++) {
            if ((min1 == -1) || (((HuffmanNode)nodeList.elements[min1]).weight >= ((HuffmanNode)nodeList.elements[i]).weight))
                min1 = i;
        }
        int min2 = -1;
        for (int i = 0; i < nodeList.count(); i++) {
            if (i != min1) {
                if ((min2 == -1) || (((HuffmanNode)nodeList.elements[min2]).weight >= ((HuffmanNode)nodeList.elements[i]).weight))
                    min2 = i;
            }
        }
        pairResult[0] = min1;
        pairResult[1] = min2;
        return pairResult ;
    }

    /**
     * 書き込み
     * @param data 書き込むデータ
     */
    private static void writeByte(int data) {
        for (int i = 0; i < 8; i++) 
            writeBit((data & (1 << i)) >> i);
    }

    /**
     * 出力のバイト配列化 
     * @return　出力のバイト配列
     */
    private static byte [] flushBits() {
        byte [] buffer = new byte[(bitPosition + 7) / 8];
        System.arraycopy(bitBuffer, 0, buffer, 0, buffer.length);
        return buffer ;

    }

    /**
     * 展開 
     * @param archiverData 圧縮データ
     * @return　展開データ
     */
    public static byte [] decompress(byte [] archiverData) {
        byte [] bytes = archiverData;
        if (archiverData != null && archiverData.length != 0) {
            setInput(archiverData);
            // The header takes up the first 32 bits, so decoding stops at the header value plus
            // 32. For example, a header of 20 means bits 32 to 51 hold the tree and the codes.
            int pos = ByteCodec.readInt(archiverData) + 32;
            bitPosition += 32;
            HuffmanNode root = readNode();
            ByteArrayOutputStream bos = null;
            try {
                bos = new ByteArrayOutputStream();
                while (bitPosition < pos) {
                    HuffmanNode n = root;
                    // A node with no left child is a leaf. Each bit picks a branch until a leaf is
                    // reached.
                    while (n.left != null) {
                        int bit = readBit();
                        if (bit == 0)
                            n = n.left;
                        else
                            n = n.right;
                    }
                    // Decoding ends when bitPosition reaches the recorded count, so the padding
                    // bits in the last byte are never decoded.
                    bos.write((byte)n.symbol);
                }
                bytes = bos.toByteArray();
            }
            finally {
                if (bos != null)
                    try { bos.close(); } catch (Exception ignore) { }
            }
        }
        return bytes;
    }

    private static void setInput(byte [] archiverData) {
        bitBuffer = archiverData;
        bitPosition = 0;
    }

    /**
     * 読み込み 8bit 
     * @return　読み込みデータ
     */
    private static int readByte() {
        int b = 0;
        for (int i = 0; i < 8; i++) {
            b |= readBit() << i;
        }
        return b ;
    }

    /** ハフマン木 */
    private static class HuffmanNode
    {
        public HuffmanNode parent;
        public HuffmanNode left;
        public HuffmanNode right;
        public int weight;
        public int symbol;

        public HuffmanNode(){
        }

        public HuffmanNode(HuffmanNode parent, HuffmanNode left, HuffmanNode right, int weight, int symbol){
            this.parent = parent;
            this.left = left;
            this.right = right;
            this.weight = weight;
            this.symbol = symbol;
        }
    }

}
