package app.scene;

import java.util.Vector;

import ralrarex.android.gesture.GestureAction;
import ralrarex.android.gesture.GestureHandler;
import ralrarex.android.gesture.GestureTarget;
import ralrarex.android.ui.Graphics;

/**
 * The layer above all others that draws the tap effects (SpriteEffect) that the other layers
 * start, each at its own layer's place and scale.
 */
public class SpriteEffectManager extends GestureHandler {
    private static SpriteEffectManager instance;
    private final Vector<SpriteEffect> effects = new Vector<SpriteEffect>();

    private SpriteEffectManager() {
    }

    public static SpriteEffectManager getInstance() {
        if(instance == null) {
            instance = new SpriteEffectManager();
        }
        return instance;
    }

    /** Starts an effect of type at (x,y) in the units of layer, on the given target. */
    public SpriteEffect spawn(GestureHandler layer, int type, int x, int y, GestureTarget target, Object[] data) {
        SpriteEffect effect = new SpriteEffect(layer, type, x, y, data);
        effects.addElement(effect);
        return effect;
    }

    @Override
    public void render(Graphics g) {
        android.graphics.Canvas c = (android.graphics.Canvas)g.getNativeCanvas();
        for(int i = effects.size() - 1; i >= 0; i--) {
            SpriteEffect effect = effects.elementAt(i);
            int save = c.save();
            try {
                c.translate(effect.layer.getOriginX(), effect.layer.getOriginY());
                g.reset();
                g.setZoom(effect.layer.getZoom());
                if(!effect.draw(g)) {
                    effects.removeElementAt(i);
                }
            } finally {
                c.restoreToCount(save);
            }
        }
        g.reset();
        g.setZoom(100);
    }

    @Override
    protected void performAction(GestureAction action) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void init() {
    }
}
