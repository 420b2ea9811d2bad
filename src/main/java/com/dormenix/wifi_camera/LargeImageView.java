/*
 * Displays an image too large to decode whole by decoding only the visible part of it each time it
 * draws. visibleRect holds that part in image pixel coordinates. onMeasure centres it horizontally
 * at the top, and drags reported by TwoFingerGestureDetector move it, clamped to the image edges.
 * setInputStream reads the image size and builds the region decoder, then requests layout and
 * redraw. onDraw cuts visibleRect to the image and draws the decoded region.
 */
package com.dormenix.wifi_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

public class LargeImageView extends View {

    private int imageHeight;
    private int imageWidth;

    /**
     * Written by onMeasure and by gesture callbacks and read in onDraw. Its width and height
     * always equal the view's, so moves only shift it.
     */
    private volatile Rect visibleRect = new Rect();

    private BitmapRegionDecoder regionDecoder;
    /**
     * RGB_565 uses 2 bytes per pixel instead of 4, halving the memory of each decoded region.
     */
    private static final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();

    static {
        decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    private TwoFingerGestureDetector gestureDetector;

    /**
     * Pulls the window back inside the image while keeping its width. For example, image width
     * 1000, view width 400 and right 1100 give right 1000 and left 600. The left check runs
     * second, so a negative left ends as 0 and right as the view width.
     */
    private void clampHorizontal() {
        Rect rect = visibleRect;
        int width = imageWidth;

        if (rect.right > width) {
            rect.right = width;
            rect.left = width - getWidth();

        }
        if (rect.left < 0) {
            rect.left = 0;
            rect.right = getWidth();

        }

    }


    /**
     * Same clamping as clampHorizontal, applied to top and bottom with imageHeight and the view
     * height.
     */
    private void clampVertical() {
        Rect rect = visibleRect;
        int height = imageHeight;
        if (rect.bottom > height) {
            rect.bottom = height;
            rect.top = height - getHeight();
        }
        if (rect.top < 0) {
            rect.top = 0;
            rect.bottom = getHeight();
        }
    }


    public void initRect() {
        // A 1x1 window until onMeasure sets the real one from the measured size.
        visibleRect.top = visibleRect.left = 0;
        visibleRect.bottom = visibleRect.right = 1;

        gestureDetector = new TwoFingerGestureDetector(getContext(), new TwoFingerGestureDetector.SimpleGestureListener() {

            @Override
            public boolean onMove(TwoFingerGestureDetector detector) {
                // The window moves opposite to the finger, so dragging right by 30 px shifts it 30
                // px left and the content follows the finger. Each axis scrolls only when the
                // image is larger than the view along it.
                int pixelsX = (int) detector.getDeltaX();
                int pixelsY = (int) detector.getDeltaY();

                if (imageWidth > getWidth()) {
                    visibleRect.offset(-pixelsX, 0);
                    clampHorizontal();
                    invalidate();
                    
                }
                if (imageHeight > getHeight()) {
                    visibleRect.offset(0, -pixelsY);
                    clampVertical();
                    invalidate();
                }

                return true;
            }

        });
    }

    public LargeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRect();
    }

    
    @Override
    protected void onDraw(Canvas canvas) {
    	
        // Warning, this is called mega often

        // With no image read there is nothing to draw.
        if (regionDecoder == null) return;

        int left   = visibleRect.left;
        int top    = visibleRect.top;
        int right  = visibleRect.right;
        int bottom = visibleRect.bottom;

        // A copy is trimmed, so visibleRect itself keeps any negative offset that centres a narrow
        // image.
        Rect bitmapRect = new Rect(left, top, right, bottom);

        int destLeft = 0;
        int destTop = 0;
        
        // A negative left happens when the image is narrower than the view. For example, image
        // width 300 and view width 400 give left 150 - 200 = -50, so the region starts at 0 and is
        // drawn 50 px in.
        if (left < 0) {
            destLeft = -left;
            bitmapRect.left = 0;
        }
        if (top < 0) {
            destTop = -top;  // 去掉top 属性 （上下移动）
            bitmapRect.top = 0;
        }
        if (right > imageWidth) {
            bitmapRect.right = imageWidth;
        }
        if (bottom > imageHeight) {
            bitmapRect.bottom = imageHeight;
        }

        // A fresh bitmap is decoded from the region on every draw.
        Bitmap bitmap = regionDecoder.decodeRegion(bitmapRect, decodeOptions);
        canvas.drawBitmap(bitmap, destLeft, 0, null);
    }

    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        int measuredWidth  = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        int imageWidth  = this.imageWidth;
        int imageHeight = this.imageHeight;

        // Centres the window horizontally and starts at the top. For example, image width 1000 and
        // measured width 400 give left 300 and right 700. Each re-measure resets any scrolling.
        visibleRect.left   = imageWidth / 2 - measuredWidth / 2;
        visibleRect.top    = 0;
        visibleRect.right  = visibleRect.left + measuredWidth;
        visibleRect.bottom = visibleRect.top + measuredHeight;
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true claims every touch sequence, so the detector keeps getting the later move
        // events.
        gestureDetector.handleEvent(event);
        return true;
    }

    public void setInputStream(InputStream in) {
       try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, only the width and height are read and no pixels are
            // allocated.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            imageWidth  = options.outWidth;
            imageHeight = options.outHeight;

            // Bounds decoding has consumed the stream, so it must support reset() for the region
            // decoder to read it from the start. Otherwise an IOException is printed and no
            // decoder is set.
            in.reset();

            regionDecoder = BitmapRegionDecoder.newInstance(in, false);
            // requestLayout leads to a new onMeasure, which centres the window for the new image
            // size.
            requestLayout();
            invalidate();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on success and on failure. Errors from close are ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }


    
}
