/*
 * Draws a horizontal bar with a handle whose position is a value from 0 to 100, and lets the user
 * drag it. initParams computes layout sizes in pixels once, and both onDraw and onTouch share
 * them. onDraw turns progress into a handle offset, and onTouch turns a touch x back into
 * progress. Each touch event reports the new value to the listener; lifting the finger also stores
 * it under EXTRA_OVERLAY_POSITION_VALUE and signals release.
 */
package internet.speed.meter.on.status.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import internet.speed.meter.on.status.bar.utils.Tools;

public class PositionSeekBar extends View implements View.OnTouchListener{

	public static final String EXTRA_OVERLAY_POSITION_VALUE = "extra.overlay.position.value";

	private float				mDipUnit;

	private float				mPaddingLeftRightPx;
	private float				mPositionViewLength;
	private float				mPositionViewWhiteLength;
	private float				mPositionViewLeftRightPadding;

	/**
	 * Lies from 0 to 100 after a touch, but setProgress does not clamp what it is given.
	 */
	private int					mProgress						= 50;

	private OnPositionSeekBarProgressChangeListener mListener;
	
	/**
	 * On release, onOverlayProgressReleased is called before the final onOverlayProgressChanged.
	 */
	public interface OnPositionSeekBarProgressChangeListener{
		public void onOverlayProgressChanged(int progress);
		public void onOverlayProgressReleased();
	}
	
	public void setOnPositionSeekBarProgressChangeListener(OnPositionSeekBarProgressChangeListener listener){
		mListener = listener;
	}
	
	public int getProgress(){
		return mProgress;
	}
	
	public void setProgress(int position){
		mProgress = position;
		invalidate();
	}
	
	public PositionSeekBar(Context context) {
		super(context);
		initParams();
	}

	public PositionSeekBar(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		initParams();
	}

	/**
	 * Converts fixed dp sizes to pixels once. For example, at a density of 2 the side padding is
	 * 30 px and the handle is 100 px wide.
	 */
	private void initParams(){
		mDipUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,1, getResources().getDisplayMetrics());

		mPaddingLeftRightPx = 15 * mDipUnit;
		mPositionViewLength = 50 * mDipUnit;
		mPositionViewWhiteLength = 2* mDipUnit;
		mPositionViewLeftRightPadding = 5 * mDipUnit;
		
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.parseColor("#417cfe"));
		canvas.drawRect(mPaddingLeftRightPx,
				0,
				getWidth() - mPaddingLeftRightPx,
				getHeight(),
				paint);
		paint.setColor(Color.parseColor("#febf34"));

		// Handle offset within the track left after the side padding, handle width and inner
		// padding. With a width of 400 px and one px per dp, the travel is 400 - 30 - 50 - 10 =
		// 310, so progress 51 puts the handle's left edge at 15 + 5 + 158.1 = 178.1 px.
		float positionLeftRight = mProgress*(getWidth()-mPaddingLeftRightPx*2-mPositionViewLength-mPositionViewLeftRightPadding*2)/100;

		canvas.drawRect(mPaddingLeftRightPx+mPositionViewLeftRightPadding+positionLeftRight,
				0,
				mPaddingLeftRightPx+mPositionViewLeftRightPadding+positionLeftRight+mPositionViewLength,
				getHeight(),
				paint);

		paint.setColor(Color.WHITE);
		// Two thin white strips mark the handle's left and right edges.
		canvas.drawRect(mPaddingLeftRightPx+mPositionViewLeftRightPadding+positionLeftRight,
				0,
				mPaddingLeftRightPx+mPositionViewLeftRightPadding+positionLeftRight+mPositionViewWhiteLength,
				getHeight(),
				paint);

		canvas.drawRect(mPaddingLeftRightPx+mPositionViewLeftRightPadding+positionLeftRight+mPositionViewLength-mPositionViewWhiteLength,
				0,
				mPaddingLeftRightPx+mPositionViewLeftRightPadding+positionLeftRight+mPositionViewLength,
				getHeight(),
				paint);
	}

	@Override
    public boolean onTouch(View v, MotionEvent event) {

	    float eventX = event.getX();
	    // Inverse of the drawing offset, which centres the handle on the finger. With the same 400
	    // px bar, x = 200 gives 100 * (200 - 15 - 5 - 25) / 310 = 50.
	    mProgress = (int)(100*(eventX -mPaddingLeftRightPx-mPositionViewLeftRightPadding-mPositionViewLength/2)/
                (getWidth()
                        -mPaddingLeftRightPx*2
                      - mPositionViewLeftRightPadding*2
                      -mPositionViewLength
               ));

	    invalidate();

		// Touches past either end are clamped before anything reads the value. The redraw
		// requested above happens later, so it already sees the clamped value.
		if(mProgress<0){
			mProgress = 0;
		}
		if(mProgress>100){
			mProgress = 100;
		}

		switch (event.getAction()) {
	        case MotionEvent.ACTION_UP:
	        	Tools.writeIntPreferences(getContext(),EXTRA_OVERLAY_POSITION_VALUE,mProgress);
				if(mListener!=null){
					mListener.onOverlayProgressReleased();
				}
	            break;
	    }
		if(mListener!=null){
			mListener.onOverlayProgressChanged(mProgress);
		}
	    // Consuming every event keeps the gesture's move and up events coming.
	    return true;
	}
	
}
