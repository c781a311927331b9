/*
 * Each request builds a fresh ScriptContext, and with it a new Canvas, over the given bitmap;
 * ScreenManager then keeps that context as its current one.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * A request to the script to draw a screen of the given size into a bitmap
 * (EventDispatcher.postRender).
 */
public class RenderRequest {
    public final ScriptEnvironment environment;
    public final ScriptContext context;
    public final int width;
    public final int height;

    public RenderRequest(ScriptEnvironment environment, Bitmap bitmap, int width, int height) {
        this.environment = environment;
        this.context = new ScriptContext(bitmap);
        this.width = width;
        this.height = height;
    }
}
