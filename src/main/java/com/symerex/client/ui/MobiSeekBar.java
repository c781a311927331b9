/*
 * Draws a layered track whose two window layers are clipped to a start and end level, with a thumb
 * the user can drag along it. The constructor reads styled attributes, rebuilds the track with
 * tileify and sets the layer levels through updateWindow. Touches map an x coordinate to a
 * position, move maxWindow to it and place the thumb via setProgress and setThumbPos. On release
 * the delegate gets onChange(position, max, min). Callers drive range, window and position through
 * setProperty, and the thumb is drawn and touch is tracked only after VISIBLE is set true.
 */
package com.symerex.client.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.symerex.client.tmobiletvhd.R;

/**
* A custom Seekbar view allows window to be set's it's offset and postion.
* For example if min is 0 & maximum is 100,
* then this set min=20 and max=80, position=75. This'd be represented as |----|--*--| 
*
*/
public class MobiSeekBar extends View implements UiCustomView {

  /**
   * Android drawable levels run from 0 to 10000, and a ClipDrawable at 10000 shows its full width;
   * updateWindow scales window fractions onto this range.
   */
  public static final int MAX_LEVEL = 10000;

  private Drawable progressDrawable; // The progress bar.
  private Drawable thumb;            // the thumb.

  private int maxWindow;             // end of the selected window
  private int minWindow;             // begining of the selected window
  private int max;                   // maximum value that min & max can be set at
  private int min;                   // minimum value that min & max can be set at
  private int position;              // current progress position

  private int mPaddingTop;           // the top padding
  private int mPaddingLeft;          // the left padding
  private int mPaddingRight;         // the right padding
  private int mPaddingBottom;        // the bottom padding
  
  private int maxHeight;             // maximum height.
  private int minHeight;             // minimum height.
  

  /**
   * Set on touch down and cleared on up or cancel; while it is true, setProperty(POSITION) stores
   * the value but leaves the thumb where the finger put it.
   */
  private boolean userDragging;               // is the user dragging the seekbar?
  private boolean thumbVisible;               // is the Thumb drawn?
  private UiCustomViewDelegate customViewDelegate; // CustomView Delegate


  /**
   * Create a new MobiSeekBar Object.
   */
  public MobiSeekBar(Context context) {
      this(context, null);
  }

  /**
   * Create a new MobiSeekBar Object.
   */
  public MobiSeekBar(Context context, AttributeSet attrs) {
      // Passes a fixed style resource id as defStyle, which obtainStyledAttributes falls back to
      // for attributes not given in XML.
      this(context, attrs, 2131099712);
  }

  /**
   * Create a new MobiSeekBar Object.
   */
  public MobiSeekBar(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);

      // load xml attributes
      TypedArray a = context.obtainStyledAttributes(attrs,
              R.styleable.SeekBarAttr, defStyle, 0);

      Drawable thumb = null;
      Drawable progress = null;

      // Only attributes present in the XML or style are visited, so a field whose index is absent
      // keeps its zero value rather than the default written here.
      int n = a.getIndexCount();
      for (int i = 0; i < n; i++) {
          int attr = a.getIndex(i);
          switch (attr) {
          case 0:
              maxHeight = a.getDimensionPixelSize(attr, 20);
              break;
          case 1:
              max = a.getInt(attr, 100);
              break;
          case 2:
              position = a.getInt(attr, 0);
              break;
          case 3:
              progress = a.getDrawable(attr);
              break;
          case 4:
              minHeight = a.getDimensionPixelSize(attr, 20);
              break;
          case 5:
              thumb = a.getDrawable(attr);
              break;
          case 6:
              maxWindow = a.getInt(attr, 100);
              break;
          case 7:
              minWindow = a.getInt(attr, 0);
              break;
          }
      }

      // shape the progress drawable.
      if (progress != null) {
          // At the top level nothing is clipped; tileify decides by layer id which inner layers
          // are wrapped for clipping.
          progress = tileify(progress, false);
      }
      progressDrawable = progress;
      // Registering the view as callback makes level and state changes on the drawables redraw it;
      // both progress and thumb must come from the attributes, since setCallback is called on them
      // directly.
      progressDrawable.setCallback(this);
      this.thumb = thumb;
      thumb.setCallback(this);

      a.recycle();

      // save padding.
      mPaddingBottom = getPaddingBottom();
      mPaddingTop = getPaddingTop();
      mPaddingLeft = getPaddingLeft();
      mPaddingRight = getPaddingRight();

      // Preview values for the layout editor: with min left at 0 this shows a window from 20 to 90
      // and the thumb at 50.
      if (isInEditMode()) {
          max = 100;
          maxWindow = 90;
          minWindow = 20;
          position = 50;
      }

      // Sets the window layer levels before the first draw.
      updateWindow();
  }

  /**
   * Ask all parents of this control to not intercept touch events.
   * */
  private void attemptClaimDrag() {
      ViewParent p = getParent();
      if (p != null) {
          // Called on each move so that a scrolling parent does not take over the drag.
          p.requestDisallowInterceptTouchEvent(true);
      }
  }

  private void setProgress(int progress, boolean fromUser) {

      // Example: min 0, minWindow 20, maxWindow 80; a progress of 10 becomes 20 and 95 becomes 80.
      if (progress < (minWindow - min)) {
          progress = minWindow - min;
      }
      if (progress > (maxWindow - min)) {
          progress = maxWindow - min;
      }

      // set Thumb position to the position meant by 'progress'.
      setThumbPos(getWidth(), thumb, progress * 1.0f / (max-min), 0);
  }

  /**
   * @param w : the width of the view.
   * @param thumb : the thumb template.
   * @param scale : the current progress point.
   * @param offset : the top offset, or Integer.MIN_VALUE to keep the current vertical bounds.
   */
  private void setThumbPos(int w, Drawable thumb, float scale, int offset) {
      int available = w - mPaddingLeft - mPaddingRight;
      final int thumbWidth = thumb.getIntrinsicWidth();
      final int thumbHeight = thumb.getIntrinsicHeight();
      // Removing the thumb width keeps it inside the track at scale 1. Example: w 300, left and
      // right padding 10, thumb 20 wide gives available 260, and scale 0.5 puts the thumb at 130
      // to 150.
      available -= thumbWidth;

      // The extra space for the thumb to move on the track
      int thumbPos = (int) (scale * available);

      int top, bottom;
      // setProgress is the only caller and passes 0, so the thumb runs from the top down to its
      // intrinsic height.
      if (offset == Integer.MIN_VALUE) {
          final Rect oldBounds = thumb.getBounds();
          top = oldBounds.top;
          bottom = oldBounds.bottom;
      } else {
          top = offset;
          bottom = offset + thumbHeight;
      }

      thumb.setBounds(thumbPos, top, thumbPos + thumbWidth, bottom);

      // A hidden thumb needs no repaint when it moves.
      if ( thumbVisible ) {
         invalidate();
      }
  }

  private Drawable tileify(Drawable drawable, boolean clip) {

      // A layered drawable is rebuilt layer by layer, recursing into each child.
      if (drawable instanceof LayerDrawable) {
          final LayerDrawable background = (LayerDrawable) drawable;
          final int N = background.getNumberOfLayers();
          final Drawable[] outDrawables = new Drawable[N];

          for (int i = 0; i < N; i++) {
              int id = background.getId(i);
              // the two window layers get clipped
              outDrawables[i] = tileify(background.getDrawable(i),
                      (id == 2131362220 || id == 2131362221));
          }

          LayerDrawable newBg = new LayerDrawable(outDrawables);

          for (int i = 0; i < N; i++) {
              // Copying the ids keeps updateWindow's findDrawableByLayerId lookups working on the
              // rebuilt drawable.
              newBg.setId(i, background.getId(i));
          }

          return newBg;
      } 

      // the bitmap drawable.
      else if (drawable instanceof BitmapDrawable) {
          final Bitmap tileBitmap = ((BitmapDrawable) drawable).getBitmap();
          final ShapeDrawable shapeDrawable = new ShapeDrawable(getDrawableShape());
          // REPEAT tiles the bitmap across the track width, while CLAMP repeats its edge pixels
          // vertically.
          final BitmapShader bitmapShader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
          shapeDrawable.getPaint().setShader(bitmapShader);

          // Clipping from the left makes the level decide the shown width: 0 shows nothing and
          // MAX_LEVEL shows it all.
          return (clip) ? new ClipDrawable(shapeDrawable, Gravity.LEFT,
                  ClipDrawable.HORIZONTAL) : shapeDrawable;
      }

      // Drawables of other types come back unchanged, so the clip flag has no effect on them.
      return drawable;
  }


  private void updateProgress() {
  }


  /**
   * @param event
   */
  private void trackTouchEvent(MotionEvent event) {

      // Example: width 300, padding 10 each side and x 160 give scale 150 / 280, about 0.536; with
      // min 0 and max 100 the position becomes 53. Touches beyond the padding clamp to 0 or 1.
      final int width = getWidth();
      final int available = width - mPaddingLeft - mPaddingRight;
      final int x = (int) event.getX();
      float scale;
      float progress = 0;
      
      if (x < mPaddingLeft) {
          scale = 0.0f;
      } else if (x > width - mPaddingRight) {
          scale = 1.0f;
      } else {
          scale = (float) (x - mPaddingLeft) / available;
      }

      progress = scale * (max - min) + 0.0F;
      position = (int) progress + min;
      // Moving the end of the window to the touched position makes the end layer follow the
      // finger.
      maxWindow = position;
      updateWindow();

      setProgress(position, true);
  }

  @Override
  protected void drawableStateChanged() {
      super.drawableStateChanged();

      // Carries the pressed state set in onTouchEvent to the thumb so a stateful thumb can change
      // its look.
      if (thumb != null && thumb.isStateful()) {
          int[] state = getDrawableState();
          thumb.setState(state);
      }
  }

  @Override
  protected void onDraw(Canvas canvas) {
      Drawable progressDrawable = this.progressDrawable;
      if (progressDrawable != null) {
          canvas.save();
          // Drawable bounds are computed inside the padding, so the canvas is shifted by it before
          // drawing.
          canvas.translate(mPaddingLeft, mPaddingTop);
          progressDrawable.draw(canvas);
          canvas.restore();
      }

      Drawable thumb = this.thumb;
      if ( thumb != null && thumbVisible) {
          canvas.save();
          canvas.translate(mPaddingLeft, mPaddingTop);
          thumb.draw(canvas);
          canvas.restore();
      }
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      Drawable d = progressDrawable;

      int dw = 0;
      int dh = 0;
      if (d != null) {
          dw = Math.max(0, d.getIntrinsicWidth());
          // Height is the larger of minHeight and the thumb height, plus vertical padding; width
          // adds the thumb width so it can sit at either end.
          dh = Math.max(minHeight, thumb.getIntrinsicHeight()); 
      }
      dw += mPaddingLeft + mPaddingRight;
      dh += mPaddingTop + mPaddingBottom;
      dw += thumb.getIntrinsicWidth();

      setMeasuredDimension(resolveSize(dw, widthMeasureSpec), resolveSize(dh, heightMeasureSpec));
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {

      int w2 = w - mPaddingRight - mPaddingLeft;
      int h2 = h - mPaddingBottom - mPaddingTop;

      int top = 0;
      if (minHeight > 0) {
          // Centers the track vertically; e.g. a content height of 60 and minHeight 20 give top 20
          // and bottom 40, while minHeight 0 fills the full height.
          top = (h2 - minHeight) / 2;
      }
      int bottom = h2 - top; 

      int halfthumb = thumb.getIntrinsicWidth();
      if (progressDrawable != null) {
          // Insetting the track by half a thumb width on each side lines its ends up with the
          // thumb center at scale 0 and 1.
          progressDrawable.setBounds(halfthumb / 2, top, w2 - (halfthumb/ 2), bottom);
      }

      if (thumb != null) {
          // The thumb is placed again because its pixel position depends on the new width.
          setProgress(position - min, false);
      }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // With the thumb hidden nothing changes, yet the method still returns true and so consumes
    // every event.
    if ( thumbVisible ) {
      thumb.getBounds();
      switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
          userDragging = true;
          setPressed(true);
          trackTouchEvent(event);
          break;
        case MotionEvent.ACTION_UP:
          userDragging = false;
          trackTouchEvent(event);
          setPressed(false);
          // The delegate hears about a change only on release, with the final position and the
          // current range.
          if (customViewDelegate != null) {
            customViewDelegate.onChange(position, max, min);
          }
          invalidate(); // we need to repaint to avoid artifacts.
          break;
        case MotionEvent.ACTION_MOVE:
          attemptClaimDrag();
          trackTouchEvent(event);
          break;
        case MotionEvent.ACTION_CANCEL:
          userDragging = false;
          setPressed(false);
          invalidate(); // we need to repaint to avoid artifacts.
          break;
        default:
          break;
      }
    }
    return true;
  }


  private void updateBackround() {
  }

  private void updateWindow() {

      // Example: min 0, max 100, minWindow 20, maxWindow 80 give an end level of 8000 and a start
      // level of 2000.
      int range = max - min;
      int start = minWindow - min;
      int end = maxWindow - min;
      Drawable mainDrawable = progressDrawable;
      if (mainDrawable instanceof LayerDrawable) {
          LayerDrawable d = (LayerDrawable) mainDrawable;
          Drawable progress;
          // layer showing the end of the window
          progress = d.findDrawableByLayerId(2131362220);
          progress.setLevel((int) ((end * 1.0f / range) * MAX_LEVEL));
          // layer showing the start of the window
          progress = d.findDrawableByLayerId(2131362221);
          progress.setLevel((int) ((start * 1.0f / range) * MAX_LEVEL));
          invalidate();
      }

  }

  Shape getDrawableShape() {
      // Eight radii are the x and y pairs for four corners, all 5 pixels.
      return new RoundRectShape(new float[] { 5, 5, 5, 5, 5, 5, 5, 5 }, null,
              null);
  }

  // Custom View Property Methods

  @Override
  public Object getProperty(int name) {
      Object retval = null;

      // Values come back as boxed Integers; any other name returns null.
      switch (name) {
      case UiElement.MINVALUE:
          retval = min;
          break;
      case UiElement.MAXVALUE:
          retval = max;
          break;
      case UiElement.POSITION:
          retval = position;
          break;
      }

      return retval;
  }

  @Override
  public void setDelegate(UiCustomViewDelegate delegate) {
      customViewDelegate = delegate;
  }

  @Override
  public boolean setProperty(int name, Object value) {
      boolean retval = true;

      switch (name) {
      case UiElement.VISIBLE:
          // The value must be a Boolean; it gates both thumb drawing and touch handling.
          thumbVisible = (Boolean) value;
          invalidate();
          break;
      case UiElement.MINVALUE:
          min = ((Number) value).intValue();
          updateWindow();
          break;
      case UiElement.MAXVALUE:
          max = ((Number) value).intValue();
          updateWindow();
          break;
      case UiElement.POSITION:
          position = ((Number) value).intValue();
          // Skipped while dragging so an outside position update does not pull the thumb away from
          // the finger.
          if (!userDragging) {
            setProgress(position - min, false);
          }
          break;
      case UiElement.MINWINDOW:
          minWindow = ((Number) value).intValue();
          updateWindow();
          break;
      case UiElement.MAXWINDOW:
          maxWindow = ((Number) value).intValue();
          updateWindow();
          break;
      default:
        // Unhandled names return false so the caller can tell the property was not applied.
        retval = false;
        break;
      }

      return retval;
  }

}
