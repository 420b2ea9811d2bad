/*
 * Renders a square joystick control: a dial with a draggable knob, a horizontal slider below it
 * and, outside mode 0, a vertical slider beside it, each with tappable arrow images. onMeasure
 * fixes a square size and the knob radius, and onSizeChanged derives the dial and travel radii
 * from that size. onDraw both paints the control and places the arrow rectangles that onTouchEvent
 * hit-tests, so arrow taps only register once a draw has placed them. The knob position is kept in
 * pixels and read back as 0–255 values by getXValue and getYValue, while arrow taps step the
 * slider values and post an integer code to the default EventBus. The mode (0, 1 or 2) decides
 * what snaps back on release, whether the vertical slider shows, and whether the knob follows
 * touch (modes 0 and 1) or tilt (mode 2).
 */
package com.dormenix.wifi_camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obrerix.jh_camera_wifi.R;

import org.simple.eventbus.EventBus;

public class MyRockeView extends View {
    /**
     * Holds 0, 1 or 2 as accepted by setMode, and is 0 until setMode is first called.
     */
    private int mode;
	// Outer circle background
	private Bitmap backgroundBitmap;
	
	// Inner circle
	private Bitmap knobBitmap;
	
	// Direction arrows
	private Bitmap upBitmap; private Bitmap downBitmap; private Bitmap leftBitmap; private Bitmap rightBitmap;
	
	/**
	 * Arrow hit areas, empty until drawVerticalBar or drawHorizontalBar fills them; an empty
	 * rectangle contains no point, so an arrow cannot be tapped before it has been drawn, and
	 * upRect and downRect keep their last drawn bounds while the vertical bar is not drawn.
	 */
	private RectF upRect; private RectF downRect; private RectF leftRect; private RectF rightRect;
    
	// Knob position in view coordinates
	private Point knobPosition;

	// Scale values to talk back to the using application
	private int leftRightValue;
	/**
	 * Slider values, set to 128 in init and resetSliders; each arrow tap moves one of them by 2,
	 * with 0 as the lower clamp.
	 */
	private int upDownValue;
	/**
	 * Dial centre in pixels, set in onSizeChanged; the knob rests here and every knob offset is
	 * measured from it.
	 */
	int centerX; int centerY;
	
	// Radius values of circles
	private int dialRadius;
	/**
	 * Recomputed from the view width in onMeasure, so the 50 set in init only holds until the
	 * first measure.
	 */
	private int knobRadius;
	
	// Maximum travel radius
	private int travelRadiusSquared;
	/**
	 * Bounds the knob's reach: touch clamps it to a square of half-side travelRadius, tilt clamps
	 * it to a circle of that radius, and the getters scale offsets by it. It starts at 1 so that
	 * their division has a nonzero divisor before onSizeChanged runs.
	 */
	private int travelRadius;
	
	// Dragging means the touch started inside the travel area
	private boolean dragging = false;
	
	public boolean enabled = true;
	
	// Draws the vertical bar next to the dial instead of at the left edge
	private boolean flipped = false;
	// Autocenter (vertical position also goes back to the middle when released)
    public boolean autoCenter = false;
    
    /**
     * Slider track and thumb images, decoded once and stretched into the rectangles computed at
     * draw time.
     */
    private Bitmap horizontalBarBitmap;
    private Bitmap verticalBarBitmap;
    private Bitmap thumbBitmap;
    private Bitmap thumbVBitmap;

	/**
	 * Track lengths in pixels, measured again on every draw and used at once to place the thumbs.
	 */
	private int horizontalBarWidth;
	private int verticalBarHeight;
	
	//
	//
	// Constructors, initialization	
	//
	//
	public MyRockeView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public MyRockeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyRockeView(Context context) {
        super(context);
        init();
	}
	

	/**
	 * Called by every constructor; it decodes all images a single time so that onDraw only has to
	 * scale them into rectangles.
	 */
	private void init() {
		backgroundBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.rect_back);
		knobBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.cir);
		
        upBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.up);
	    downBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.down);
	    leftBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.left);
	    rightBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.right);

        horizontalBarBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.bar_1);

        verticalBarBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.bar_v);
		
        thumbBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.thmb);
        thumbVBitmap = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.thmb_v);


		knobRadius = 50;
		
		knobPosition = new Point(0,0);
		
		travelRadiusSquared = 1;
        travelRadius = 1;
		upRect = new RectF();
		downRect = new RectF();
		leftRect = new RectF();
		rightRect = new RectF();
		
		// 128 is the midpoint of 0–255, so both sliders start centred, the same state that
		// resetSliders restores.
		upDownValue = 128;
		leftRightValue = 128;
	}
	
	/**
	 * Stretches the knob image into a square of side 2·knobRadius centred on knobPosition.
	 */
	private void drawKnob(Canvas canvas) {
		RectF r = new RectF(knobPosition.x - knobRadius, 
							knobPosition.y - knobRadius,	
							knobPosition.x + knobRadius, 
							knobPosition.y + knobRadius);
		canvas.drawBitmap(knobBitmap, null, r, null);
	}
	
	/**
	 * Places the up and down arrows at the top and bottom of the dial's vertical span, with the
	 * track between them and the thumb on the track; flipped puts this column just right of the
	 * dial at centerX + dialRadius + offset, and otherwise it sits against the left edge.
	 */
	private void drawVerticalBar(Canvas canvas) {
		if(flipped) {
			int knobSize = (DisplayUtil.dpToPx(getContext(),30));
			int barWidth = (DisplayUtil.dpToPx(getContext(),8 ));
			int barHeight = (DisplayUtil.dpToPx(getContext(),14));
			int offset = (DisplayUtil.dpToPx(getContext(),3));
			
			// Up
			upRect.left = 	centerX + dialRadius + offset;
			upRect.top = 	centerY - dialRadius;										// Off the top
			upRect.right = 	upRect.left + knobSize;
			upRect.bottom = upRect.top + knobSize;
			canvas.drawBitmap(upBitmap, null, upRect, null);
			
			// Down
			downRect.left = centerX + dialRadius + offset;
			downRect.bottom = centerY + dialRadius;										// Off bottom
			downRect.right = downRect.left + knobSize;
			downRect.top = downRect.bottom - knobSize;
			canvas.drawBitmap(downBitmap, null, downRect, null);
			
			// Draw the bar
			RectF barRect = new RectF();
			barRect.left = centerX + dialRadius + barWidth + offset;
			// The track starts one arrow size plus barWidth below the dial top and ends the same
			// distance above the dial bottom, which leaves room for both arrows.
			barRect.top = centerY - dialRadius + knobSize + barWidth ; 
			barRect.right = barRect.left + barHeight; 
			barRect.bottom = centerY + dialRadius - knobSize - barWidth;
			canvas.drawBitmap(verticalBarBitmap, null, barRect, null);
            verticalBarHeight =(int) barRect.height();

			// Draw the thumb

			int thumbPos = verticalBarHeight * upDownValue / 255;
			barRect.left = centerX + dialRadius + offset;
			barRect.top += thumbPos - barWidth / 2;
			barRect.right = barRect.left + knobSize;
			barRect.bottom = barRect.top + barWidth;

			canvas.drawBitmap(thumbVBitmap, null, barRect, null);
		} else {
			int knobSize = (DisplayUtil.dpToPx(getContext(),30));
			int barWidth = (DisplayUtil.dpToPx(getContext(),8));
			int barHeight = (DisplayUtil.dpToPx(getContext(),14));
			int offset = (DisplayUtil.dpToPx(getContext(),3));
			
			// Up
			upRect.left = 	5.f;
            upRect.top = 	centerY - dialRadius;										// Off the top
			upRect.right = 	upRect.left + knobSize;
			upRect.bottom = upRect.top + knobSize;
			canvas.drawBitmap(upBitmap, null, upRect, null);
			
			// Down
			downRect.left =5.f;
			downRect.bottom = centerY + dialRadius;										// Off bottom
			downRect.right = downRect.left + knobSize;
			downRect.top = downRect.bottom - knobSize;
			canvas.drawBitmap(downBitmap, null, downRect, null);
			
			// Draw the bar
			RectF barRect = new RectF();
            barRect.left = barWidth + offset;
			barRect.top = centerY - dialRadius + knobSize + barWidth ; 
			barRect.right = barRect.left + barHeight; 
			barRect.bottom = centerY + dialRadius - knobSize - barWidth;
			canvas.drawBitmap(verticalBarBitmap, null, barRect, null);
            verticalBarHeight =(int) (barRect.height());

			// Compute the thumb

			// scale bar into slider
			int thumbPos = verticalBarHeight * upDownValue / 255;
			barRect.left = offset;
			barRect.top += thumbPos - barWidth / 2;
			barRect.right = barRect.left + knobSize;
			barRect.bottom = barRect.top + barWidth;

			canvas.drawBitmap(thumbVBitmap, null, barRect, null);
		}
	}
	
	/**
	 * Always drawn in every mode: the left and right arrows sit under the dial's left and right
	 * edges, with the track between them and the thumb placed on it.
	 */
	private void drawHorizontalBar(Canvas canvas) {
		int knobSize = (DisplayUtil.dpToPx(getContext(),30));
		int barWidth = (DisplayUtil.dpToPx(getContext(),8 ));
		int barHeight = (DisplayUtil.dpToPx(getContext(),14));
		int offset = (DisplayUtil.dpToPx(getContext(),3));
		
		// Left
		leftRect.left =	centerX - dialRadius;								// Off left side
		leftRect.top = 	centerY + dialRadius + offset;
		leftRect.right = leftRect.left + knobSize;
		leftRect.bottom = leftRect.top + knobSize;
		canvas.drawBitmap(leftBitmap, null, leftRect, null);

		// Right
		rightRect.left = centerX + dialRadius - knobSize;							// Off right
		rightRect.top = centerY + dialRadius + offset;
		rightRect.right = rightRect.left + knobSize;
		rightRect.bottom = rightRect.top + knobSize;
		canvas.drawBitmap(rightBitmap, null, rightRect, null);

		// Draw the bar
		RectF barRect = new RectF();
		barRect.left = centerX - dialRadius + barWidth + knobSize;
		barRect.top = centerY + dialRadius + barWidth +offset; 
		barRect.right = centerX + dialRadius - knobSize - barWidth; 
		barRect.bottom = barRect.top + barHeight;
		canvas.drawBitmap(horizontalBarBitmap, null, barRect, null);
        horizontalBarWidth =(int) barRect.width();

		// Compute the thumb

		int thumbPos = horizontalBarWidth * leftRightValue / 255;
		barRect.left = centerX - dialRadius + barWidth + knobSize;
		barRect.left += thumbPos - barWidth / 2;
		barRect.top = centerY + dialRadius + offset;
		barRect.right = barRect.left + barWidth;
		barRect.bottom = barRect.top + knobSize;

		canvas.drawBitmap(thumbBitmap, null, barRect, null);
	}
	
	//	Called after the view's width and height are known.
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Half the smaller side after removing an arrow-size-plus-5 margin on each side; for
		// example 600×600 with dpToPx(30) = 60 gives (600 − 130) / 2 = 235.
		dialRadius = ((w < h ? w : h) - ((DisplayUtil.dpToPx(getContext(),30))+5)*2) / 2 ;
        // With knobRadius 25 the margin dialRadius - knobRadius is 110, so travelRadius becomes 100
        // and travelRadiusSquared 10000, the square of the length moveByTilt clamps at.
        travelRadius = dialRadius - knobRadius - 10 ;
        // Continuing that example, knobRadius 37 from onMeasure gives travelRadius 235 − 37 − 10 =
        // 188, which is squared for the tilt clamp.
        travelRadiusSquared = travelRadius*travelRadius;
		// The knob is put back at the centre on every size change, so any offset it had is lost on
		// resize.
		centerX = getWidth() / 2 ;
		centerY = getHeight() / 2;
		knobPosition.x = centerX;
		knobPosition.y = centerY;
	}
	
	//
	//
	// Touch managemnet
	//
	//
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		// Arrows are tested in the order up, down, left, right, each shrunk by 5 px per side and
		// only while no drag is running; an arrow acts on ACTION_UP alone, so pressing on it does
		// nothing until release. Touches anywhere else drive the knob unless mode is 2, and every
		// event is reported as consumed.
		RectF clickShrink = new RectF();
		
		clickShrink.set(upRect); clickShrink.inset(5, 5);
	    int action = event.getAction();
	    int evX = (int)event.getX();
	    int evY = (int)event.getY();
	    
		if (clickShrink.contains(evX,evY) && !dragging) {
			// Up arrow
			if (action == MotionEvent.ACTION_UP) {
				// The value drops by 2 and code 128 is posted, or 129 when it lands exactly on
				// 128; mode 0 adds 4096, so going from 130 to 128 posts 129 in mode 1 and 4225 in
				// mode 0.
				Integer code = 128;
				upDownValue -= 2;
				if(upDownValue < 0) upDownValue = 0;
				if(upDownValue == 128) code = 129;
				if(mode == 0) code += 4096;
				EventBus.getDefault().post(code, "PlayBtnMusic");
				recenterKnob();
				invalidate();
			}
		} else {
			clickShrink.set(downRect); clickShrink.inset(5, 5);
			if (clickShrink.contains(evX,evY) && !dragging) {
				// Down arrow
				if (action == MotionEvent.ACTION_UP) {
					// Down uses base code 112, still 129 when the value lands on 128, plus 4096 in
					// mode 0.
					Integer code = 112;
					upDownValue += 2;
					if(upDownValue > 255) upDownValue = 256;
					if(upDownValue == 128) code = 129;
					if(mode == 0) code += 4096;
					EventBus.getDefault().post(code, "PlayBtnMusic");
					recenterKnob();
					invalidate();
				}
			} else {
				clickShrink.set(leftRect); clickShrink.inset(5, 5);
				if (clickShrink.contains(evX,evY) && !dragging) {
					// Left arrow
					if (action == MotionEvent.ACTION_UP) {
						// Left uses 144, or 145 when the value lands on 128.
						Integer code = 144;
						leftRightValue -= 2;
						if(leftRightValue < 0) leftRightValue = 0;
						if(leftRightValue == 128) code = 145;
						if(mode == 0) code += 4096;
						EventBus.getDefault().post(code, "PlayBtnMusic");
						recenterKnob();
						invalidate();
					}
				} else {
					clickShrink.set(rightRect); clickShrink.inset(5, 5);
					if (clickShrink.contains(evX,evY) && !dragging) {
						// Right arrow
						if (action == MotionEvent.ACTION_UP) {
							// Right uses 160, or 161 when the value lands on 128.
							Integer code = 160;
							leftRightValue += 2;
							if(leftRightValue > 255) leftRightValue = 256;
							if(leftRightValue == 128) code = 161;
							if(mode == 0) code += 4096;
							EventBus.getDefault().post(code, "PlayBtnMusic");
							recenterKnob();
							invalidate();
						}
					} else if(mode != 2) {
						// The touch area for the knob is the square of half-side travelRadius
						// around the centre, not a circle.
						RectF r = new RectF();
						int dx = evX - centerX;
						int dy = evY - centerY;
                        r.left =    centerX - travelRadius;
                        r.right =   centerX + travelRadius;
                        r.top =     centerY - travelRadius ;
                        r.bottom =  centerY + travelRadius;
							
						double d = dx * dx + dy * dy;
						switch (action) {
							case MotionEvent.ACTION_DOWN:
							{
								// The press decides whether a drag starts; a press outside the
								// square leaves the knob alone unless the finger later moves into
								// the square.
								if (r.contains(evX, evY))
								{
									// Inside the dial area
									dragging = true;
								} else {
									// Outside the dial area
									dragging = false;
								}
								break;
							}
							
							case MotionEvent.ACTION_UP:
							{
								// Release ends the drag and recentres by mode: mode 0 returns only
								// x to the centre (y too when autoCenter is set), and mode 1
								// returns both.
								dragging = false;
                                if(mode == 0) {
                                    knobPosition.x = centerX;
                                    if(autoCenter) {
                                        knobPosition.y = centerY;
                                    }
                                    invalidate();
                                    return true;
                                } if(mode == 1)
                                {
                                    knobPosition.x = centerX;
                                    knobPosition.y = centerY;
                                    invalidate();
                                }
                                return true;
							}
							
							case MotionEvent.ACTION_MOVE:
								break;

							// Any action other than down, up or move returns without moving the
							// knob.
							default:
								return true;
						} // End action switch

						// Follow the finger while dragging or inside the dial
						if (dragging || r.contains(evX, evY)) {
							dragging = true;

							if (r.contains(evX, evY)) {
								knobPosition.x = evX;
								knobPosition.y = evY;				
							} else {
								//  Going beyond boundary, need to restrict position			
								
								if( evY < (r.top)) {
									knobPosition.y =  (int) (r.top);
								} else if(evY > (r.bottom))knobPosition.y = (int) (r.bottom);
                                else
                                { knobPosition.y = evY;}

                                if( evX < (r.left)) {
                                    knobPosition.x = (int) (r.left);
                                } else if(evX > (r.right)) knobPosition.x = (int) (r.right);
                                else
                                {knobPosition.x = evX;}
							}

							invalidate();
						}
					}
				}
			}
		}
		return true;
    } // End onTouchEvent
	
    /**
     * Shared by all four arrow taps; it ends any drag and snaps the knob back by the same per-mode
     * rule as a release on the dial.
     */
    private void recenterKnob() {
		dragging = false;
		if(mode == 0) {
			knobPosition.x = centerX;
			if(autoCenter) {
				knobPosition.y = centerY;
			}
		}
		if(mode == 1)
		{
            knobPosition.x = centerX;
            knobPosition.y = centerY;
		}
	}	
	
	// Sets model x position from scaled X values
	public void setXValue(int x) {
		// Clamps the input to 0–255 and maps 127 to the centre: with travelRadius 100, an input of
		// 0 gives −100 px and 255 gives 128·100/127 = 100 px after integer division.
		if(x < 0) x = 0;
		if(x > 255) x = 255;
	
		x -= 127;
        
        int delta_px = (x * travelRadius) / 127;
        
        knobPosition.x = (delta_px + centerX);
		invalidate();
	}
	
	// Sets model y position from scaled Y values
	public void setYValue(int y) {
		if(y < 0) y = 0;
		if(y > 255) y = 255;
		
		// Inverted so that larger values move the knob up: with travelRadius 100, 255 gives −100
		// px (top) and 0 gives +100 px.
		y = 255 - y;
		y -= 127;
        
            int delta_px = (y * travelRadius) / 127;
        knobPosition.y = ( delta_px + centerY);
		invalidate();
	}
	
	// Gets up & down value 
	public int getUpDownValue() {
		// The stored value grows downward, so this flips it: upDownValue 0 reads as 256 and 128
		// reads as 128. Results from 127 to 129 snap to 128 so the centre reports exactly.
		int ret = 256 - upDownValue;
		if(ret >= 127 &&  ret <= 129) ret = 128;
		return ret;
	}
	
	// Gets left and right value
	public int getLeftRightValue() {
		int ret = leftRightValue;
		if(ret >= 127 &&  ret <= 129) ret = 128;
		return ret;
	}
	
	// Gets pure X value
	public int getXValue() {
        // Inverse of setXValue: with travelRadius 100, an offset of +100 gives 254 and −100 gives
        // 0. Results below 3 become 0, and 127–129 become 128.
        int xValue = (((knobPosition.x - centerX) * 127) / travelRadius) + 127 ;
		if(xValue < 3) xValue = 0;
		if(xValue >= 127 && xValue <= 129) xValue = 128;
		return xValue;
	}

	// Gets pure Y value
	public int getYValue() {
        // The knob at centerY + 100 gives 254, which flips to 1 and then clamps to 0, so the
        // lowest point reads 0 and the top reads 255.
        int yValue = (((knobPosition.y - centerY) * 127) / travelRadius) + 127;
		// Inverses it so up is more than down.
		yValue = 255 - yValue;
		if(yValue < 3) yValue = 0;
		if(yValue >= 127 && yValue <= 129) yValue = 128;
		return yValue;
	}
	
	public void setMode(int m)
	{
		// Any value other than 0, 1 or 2 is ignored and leaves the mode unchanged.
		if(m == 2 || m == 0 || m == 1) {
			mode = m;
            if(mode == 0) knobPosition.y = 255;
		}
	}

	public void moveByTilt(int x,int y,int z)
	{
        int delta_x ;
        int delta_y ;
        if(mode == 2)
        {
            // Acts only in mode 2: the y reading drives horizontal movement and x drives vertical
            // movement, each scaled by 0.8.
            delta_x = (int) (0.8 * y) ;
            delta_y = (int) (0.8 * x) ;

            if(delta_x != 0 || delta_y != 0) {
                // A vector of 8 px or less counts as level and centres the knob; a vector longer
                // than travelRadius is pulled back onto the circle along its own direction, so
                // (120, 160) with radius 100 becomes about (60, 80). When both deltas are 0 the
                // knob is not moved.
                if(delta_x * delta_x + delta_y * delta_y <= 8*8)
                {
                    delta_x = 0;
                    delta_y = 0;
                } else if(delta_x * delta_x + delta_y * delta_y > travelRadiusSquared)
                {
                    double angle = computeAngle(delta_x, delta_y);
                    delta_x = (int) (travelRadius * Math.cos(angle)) ;
                    delta_y = (int) (travelRadius * Math.sin(angle));
                }
                knobPosition.x = (delta_x + centerX);
                knobPosition.y = ( delta_y + centerY);
                invalidate();
            }
        }
    }
    public void  setFlipped(boolean flip)
	{
		flipped = flip;
		invalidate();
	}
	
	public void resetY(){
		// Without autoCenter the knob drops to the bottom of its travel.
		if (autoCenter)
			knobPosition.y = centerY;
		else
			knobPosition.y = centerY + travelRadius;
		invalidate();
	}
	
	/**
	 * Moves only the knob; the slider values are left as they are.
	 */
	public void resetPosition() {
		knobPosition.x = centerX;
		knobPosition.y = centerY;
		invalidate();
	}
	
	/**
	 * Leaves the knob where it is.
	 */
	public void resetSliders() {
		leftRightValue = 128;
		upDownValue = 128;
		invalidate();
	}

	public void refresh() {
		invalidate();
	}
	
	//
	//
	// Main Draw call
	//
	//
	@Override
    protected void onDraw(Canvas canvas) {
		// Draw the background
	    RectF r = new RectF(centerX - dialRadius,	centerY - dialRadius, centerX + dialRadius, centerY + dialRadius);
	    // The dial image fills the 2·dialRadius square; the knob is painted next and the sliders
	    // last, on top of it.
	    canvas.drawBitmap(backgroundBitmap, null, r, null);
	
		drawKnob(canvas);

		// Draw bars

		drawHorizontalBar(canvas);

		if(mode != 0) drawVerticalBar(canvas);
	}

	//
	//
	// Layout management
	//
	//
	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int chosenWidth;
		int chosenHeight;
		
		// Ignores the spec modes and uses the smaller offered size for both sides, so the view is
		// always square; knobRadius becomes one sixteenth of that side, so 600 gives 37.
		int smallest = Math.min(widthSize, heightSize);
		chosenWidth = smallest;
		chosenHeight = smallest;

		knobRadius = (chosenWidth / 8) / 2;
    
		setMeasuredDimension(chosenWidth, chosenHeight);

	}

	double computeAngle(float x, float y)
	{
		double  angle,raw,b;
		// Returns the direction of (x, y) in radians from 0 to 2π. atan alone covers only −π/2 to
		// π/2, so π is added when x < 0 and 2π in the lower-right quadrant, and angles on the axes
		// are set explicitly; for example (−1, 1) gives atan(−1) + π = 3π/4.
		raw = Math.atan((double) y / x);
		angle = raw;
		b = 0.0;
		if (x == 0 && y> 0) {
			angle =  Math.PI*0.5;
		} else if (x == 0 && y < 0) {
			angle =  Math.PI * 3.0f * 0.5;
		} else if (y == 0 && x >0)
		{
			angle = 0.0;
		} else if (y == 0 && x <0) {
			angle =  Math.PI;
		} else if(x > 0 && y> 0) {
			angle = b+ raw;
		} else if(y > 0 && x < 0) {
			angle = Math.PI +  raw;
		} else if(y<0 && x <0) {
			angle = raw + Math.PI;
		} else if( y< 0 && x > 0) {
			angle = b + raw + Math.PI * 2.0;
		}
		return angle;
	}
}
