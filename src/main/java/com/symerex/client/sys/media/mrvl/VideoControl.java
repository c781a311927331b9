/*
 * Wraps the native library videocontrol_jni, which positions the hardware video and tests whether
 * a pass-through source is connected. Each public static entry point first gets a lazily created
 * singleton. The singleton's constructor calls native initialize with the app's library path, so
 * initialization precedes the other native calls. Matching video to a view reads the view's
 * on-screen location and size and passes that rectangle to native scaling with a null second
 * rectangle.
 */
package com.symerex.client.sys.media.mrvl;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.symerex.client.mediaEngine.utils.AndroidUtil;

public class VideoControl {
	
    /**
     * Once set it is never replaced, so later calls reuse it and their Context is ignored.
     */
    private static VideoControl mInstance = null;
    
    static {
        // Runs when the class is first used, before any native method can be called.
        System.loadLibrary("videocontrol_jni");
    }
	
	private native static void initialize(String localPath);
	
	private native static void destroy();
	
	private native static void videoSetScaling(Rect src, Rect dst);
	
	private native static Point getOutputResolution();
	
	private native static void clearScreen();
	
	private native static boolean testSourceConnected();
	
    private static VideoControl _getInstance(Context ctxt) {
        VideoControl vc;
        
        if (mInstance == null) {
            vc = new VideoControl(ctxt);
            mInstance = vc;
        } else {
            vc = mInstance;
        }
        return vc;
    }
    
    public static boolean TestSourceConnected(Context ctxt) {
        // Called only so that native initialize has run before the connection test.
        _getInstance(ctxt);
        return testSourceConnected();
    }
    
    public static void SetVideoScaling(Context ctxt, Rect scaling) {
        VideoControl vc = _getInstance(ctxt);
        vc._setVideoScaling(scaling);
    }
    
    public static Rect GetScalingRectForView(Context ctxt, View v) {
        VideoControl vc = _getInstance(ctxt);
        return vc._getScalingRectForView(v);
    }
    
    public static void MatchVideoToView(Context ctxt, View v) {
        VideoControl vc = _getInstance(ctxt);
        vc._matchVideoToView(v);
    }

    /**
     * Height comes from the display width alone. For example, 1920 gives 1080 and 640 gives 480.
     */
    private static Point GetScreenSize(Context ctxt) {
        DisplayMetrics dm = new DisplayMetrics();
        int width;
        int height;
        
        ((WindowManager)ctxt.getSystemService(Context.WINDOW_SERVICE)
                ).getDefaultDisplay().getMetrics(dm);
        
        width = dm.widthPixels;
        switch (width) {
            case 1920:
                height = 1080;
                break;
                
            case 1280:
                height = 720;
                break;
                
            case 720:
                if (dm.widthPixels > 480) {
                    height = 576;
                } else {
                    height = 480;
                }
                break;
                
            case 640:
                height = 480;
                break;
                
            default:
                // Integer arithmetic: 1024 gives 768, and 1366 gives 4098 / 4 = 1024.
                height = width * 3 / 4;
                break;
        }
        
        return new Point(width, height);
    }
    
    protected VideoControl(Context ctxt) {
        initialize(AndroidUtil.getLibPath(ctxt));
    }
    
    @Override
    protected void finalize() throws Throwable {
        // Native destroy runs before the superclass finalizer.
        destroy();
        super.finalize();
    }
    
    private void _setVideoScaling(Rect scaling) {
        videoSetScaling(scaling, null);
    }
    
    private Rect _getScalingRectForView(View v) {
        Point scrsize = GetScreenSize(v.getContext());
        Point outres  = getOutputResolution();
        
        int[] wlocation = new int[2];
        
        // Screen coordinates rather than coordinates relative to the parent. For example, a
        // 640x360 view at (100, 50) yields Rect(100, 50, 740, 410).
        v.getLocationOnScreen(wlocation);
        int x = wlocation[0];
        int y = wlocation[1];
        int w = v.getWidth();
        int h = v.getHeight();
        
        System.out.println("[VideoControl] <"+ x +","+ y +","+ w +","+ h +">");
        
        return new Rect(x, y, x + w, y + h);
    }
    
    private void _matchVideoToView(View v) {
        _setVideoScaling(_getScalingRectForView(v));
    }
}
