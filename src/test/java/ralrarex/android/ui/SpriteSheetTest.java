/*
 * Builds an in-memory ResourceArchive holding a text description and a PNG, loads it into a
 * SpriteSheet, and checks the parsed images, animations, frames, cells, bounds and flag sets.
 * archive() writes a header, the name table, the offset and length tables, one zero byte per
 * entry, and then the data block.
 */
package ralrarex.android.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpriteSheetTest {
    /** A ResourceArchive blob (notes/globals.md 4.2) of the named entries. */
    static byte[] archive(String[] names, byte[][] data) throws Exception {
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        DataOutputStream b = new DataOutputStream(block);
        int[] offsets = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Each entry in the block is its length as a 4-byte big-endian int followed by its
            // bytes, so the second entry starts at 4 plus the first entry's length.
            offsets[i] = b.size();
            b.writeInt(data[i].length);
            b.write(data[i]);
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        // The header has three 4-byte ints: 0, the data block's size and the entry count.
        o.writeInt(0);
        o.writeInt(block.size());
        o.writeInt(names.length);
        for (String n : names) {
            o.writeInt(n.length());
            // writeBytes keeps only the low byte of each char, so names must be ASCII.
            o.writeBytes(n);
        }
        for (int off : offsets) {
            o.writeInt(off);
        }
        for (byte[] d : data) {
            o.writeInt(d.length);
        }
        // One zero byte per entry comes between the length table and the block.
        o.write(new byte[names.length]);
        o.write(block.toByteArray());
        return all.toByteArray();
    }

    @Test
    public void aSheetReadsItsImagesAnimationsFramesAndParts() throws Exception {
        TestApp.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The first anim has two frames, the second frame with two cell lines; only the second
        // anim line carries a number, 2.
        String text = "# two animations\nanim\nframe\n0 0 0 0 16 8 -8 -4\nframe\n0 -1 0 0 0 0 0 0\n0 0 8 0 8 8 2 3 1 0\nanim 2";
        SpriteSheet s = new SpriteSheet().init(0).load(archive(new String[] { "sheet.txt", "0.png" }, new byte[][] { text.getBytes("UTF-8"), png.toByteArray() }));
        // One PNG entry gives one image, 16 px wide as created above.
        assertEquals(1, s.images.length);
        assertEquals(16, s.sprites[0].getWidth());
        assertEquals(2, s.animations.length);
        assertEquals(2, s.frames[0].getFrameCount());
        assertArrayEquals(new int[] { 0, 0, 8, 0, 8, 8, 2, 3, 1, 0 }, s.animations[0].getCell(1, 1));
        // The bounds span the two sized cells, 16x8 at (-8,-4) and 8x8 at (2,3), covering x -8..10
        // and y -4..11, so width 18 and height 15.
        assertArrayEquals(new int[] { -8, -4, 18, 15 }, s.animations[0].getBounds());
        assertEquals(1, s.animations[1].getFrameCount());
        // Only set 1, from the anim line with 2, has flag 2.
        assertTrue(s.sets[1].hasFlag(2));
        assertFalse(s.sets[0].hasFlag(2));
    }
}
