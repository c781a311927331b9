/*
 * The canvas is created once and bound to this bitmap, so a new bitmap needs a new ScriptContext,
 * as RenderRequest does.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * What the script draws on: a canvas over the bitmap that the player view shows.
 */
public class ScriptContext {
    public final Bitmap bitmap;
    public final Canvas canvas;

    public ScriptContext(Bitmap bitmap) {
        this.bitmap = bitmap;
        this.canvas = new Canvas(bitmap);
    }
}
