/*
 * resize is the only path to a new drawing surface. It records the size, reuses the current bitmap
 * when its dimensions match and otherwise allocates an ARGB_8888 one, and wraps the bitmap in a
 * new RenderRequest whose context becomes current. It then queues onrender, so getBitmap returns
 * the new bitmap before the script has drawn it.
 */
package unnamed;

import android.graphics.Bitmap;

import com.symerex.client.android.PlayerView;

/**
 * Keeps the script's screen: the bitmap it draws on and the view that shows it. A new size gives
 * a new bitmap, which the script is asked to draw.
 */
public class ScreenManager {

    final int screen;
    final ScriptEnvironment environment;
    final EventDispatcher dispatcher;
    private ScriptContext context;
    private PlayerView view;
    private int width;
    private int height;

    public ScreenManager(int screen, ScriptEnvironment environment, EventDispatcher dispatcher,
            ScriptContext context, PlayerView view) {
        this.screen = screen;
        this.environment = environment;
        this.dispatcher = dispatcher;
        this.context = context;
        this.view = view;
        // The starting size comes from the given bitmap, so resizing to that same size without
        // force does nothing.
        this.width = context.bitmap.getWidth();
        this.height = context.bitmap.getHeight();
    }

    public void setView(PlayerView view) {
        this.view = view;
    }

    public Bitmap getBitmap() {
        return context.bitmap;
    }

    /**
     * Sets the screen size. Nothing happens when the size is unchanged, unless force is set, which
     * has the script draw again.
     */
    public void resize(int width, int height, boolean force) {
        // Zero or negative sizes are ignored even when force is set.
        if (width <= 0 || height <= 0 || (!force && width == this.width && height == this.height)) {
            return;
        }
        this.width = width;
        this.height = height;
        Bitmap bitmap = context.bitmap;
        if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }
        RenderRequest request = new RenderRequest(environment, bitmap, width, height);
        context = request.context;
        dispatcher.postRender(request);
        if (view != null) {
            // view may be null until setView is called, in which case only the script is asked to
            // draw.
            view.postInvalidate();
        }
    }
}
