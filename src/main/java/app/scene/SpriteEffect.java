package app.scene;

import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.ui.Graphics;
import ralrarex.android.ui.Image;

/**
 * One tap effect: an image region that swells and fades out over LIFE frames. data is
 * {Image, float[]{width, height, sx, sy, sw, sh}}: the region (sx,sy,sw,sh) of the image drawn
 * width x height at (x,y), in the units of the layer that made it.
 */
public class SpriteEffect {
    static final int LIFE = 6;

    public Object[] data;
    final GestureHandler layer;
    final int type;
    final int x;
    final int y;
    int age;

    SpriteEffect(GestureHandler layer, int type, int x, int y, Object[] data) {
        this.layer = layer;
        this.type = type;
        this.x = x;
        this.y = y;
        this.data = data;
    }

    /** Draws the next frame; false once the effect has ended. */
    boolean draw(Graphics g) {
        if(age >= LIFE) {
            return false;
        }
        if(data != null) {
            float[] r = (float[])data[1];
            float grow = 1f + age * 0.1f;
            float w = r[0] * grow;
            float h = r[1] * grow;
            g.setBlendMode(1, 255 * (LIFE - age) / LIFE, 0);
            g.drawImage((Image)data[0], x - (w - r[0]) / 2, y - (h - r[1]) / 2, w, h, (int)r[2], (int)r[3], (int)r[4], (int)r[5]);
            g.resetBlendMode();
        }
        age++;
        return true;
    }
}
