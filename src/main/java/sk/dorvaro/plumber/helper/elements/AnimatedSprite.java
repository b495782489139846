/*
 * Animates a sprite by swinging a symbol bitmap back and forth over a fixed background bitmap,
 * with an optional shadow pass. initalise must run first: it stores the bitmaps, turns fps into a
 * frame interval in milliseconds and rebuilds the static shadowBase shared by every instance.
 * update advances mCurrentFrame on a timer, and draw turns that frame into a rotation angle, so
 * the shadow and the sprite are drawn in separate calls.
 */
package sk.dorvaro.plumber.helper.elements;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;

import sk.dorvaro.plumber.MenuActivity;
import sk.dorvaro.plumber.R;
import sk.dorvaro.plumber.view.GameView;

public class AnimatedSprite {

	private Bitmap mAnimation;
	private Bitmap mSymbol;
	/**
	 * Step added to mCurrentFrame on each tick, +1 or -1; update flips its sign at either end of
	 * the frame range.
	 */
	private int difference = 1;
	private Matrix matrix = new Matrix();
	private int mSpriteHeight;
	private int mSpriteWidth;
	private Rect mSRectangle = new Rect(0, 0, 0, 0);
	private long mFrameTimer = 0;
	private int mCurrentFrame = 0;
	/**
	 * Holds the frame interval in milliseconds rather than a rate, e.g. fps 10 gives 100.
	 */
	private int mFPS;
	private int mNoOfFrames;
	
	/**
	 * Static, so the last initalise call sets the shadow bitmap for all sprites.
	 */
	public static Bitmap shadowBase;
	
	public int mXPos = 80;
	public int mYPos = 200;

	public void initalise(Context context, Bitmap bitmap, int height, int width, int fps, int frameCount, Bitmap symbol)
	{
		mAnimation = bitmap;
		mSymbol = symbol;
		mSpriteHeight = height;
		mSpriteWidth = width;
		mSRectangle.top = 0;
		mSRectangle.bottom = mSpriteHeight;
		mSRectangle.left = 0;
		mSRectangle.right = mSpriteWidth;
		// Integer division: fps of 0 throws ArithmeticException, and fps above 1000 gives 0, so
		// update then advances on every tick where gameTime grows.
		mFPS = 1000 / fps;
		mNoOfFrames = frameCount;
		
		shadowBase = GameView.buildBitmap(context, R.drawable.shadow_base, width);
	}

	public void update(long gameTime)
	{
		// Strict comparison: with a 100 ms interval and mFrameTimer 1000, the frame moves at
		// gameTime 1101, not 1100.
		if (gameTime > (mFrameTimer + mFPS))
		{
			mFrameTimer = gameTime;
			mCurrentFrame += difference;
			// The frame index runs back and forth between 0 and mNoOfFrames, reversing direction
			// at each end, so the tilt in draw swings evenly about frame 4 of 8.
			if (mCurrentFrame >= mNoOfFrames || mCurrentFrame <= 0)
			{
				difference *= -1;
			}
			
			// Pins the frame to 4, which draw turns into angle 0 so the symbol stays upright; the
			// sign of difference still flips as usual.
			if(MenuActivity.flashingOff)
				mCurrentFrame = 4;
		}
		// Recomputed on every call, even between ticks, as frame index times sprite width; frame 3
		// with width 50 gives left 150, right 200.
		mSRectangle.left = mCurrentFrame * mSpriteWidth;
		mSRectangle.right =  mSRectangle.left + mSpriteWidth;
	}
	
	public void draw(Canvas canvas, boolean shadow)
	{
		if(shadow){
			matrix.reset();
			// Shadow is shifted down and right by a fifteenth of the symbol width; a 150-pixel
			// symbol moves it 10 pixels.
			matrix.postTranslate(mXPos + mSymbol.getWidth() / 15, mYPos + mSymbol.getWidth() / 15);
			canvas.drawBitmap(shadowBase, matrix, null);
		}
		else{
			canvas.drawBitmap(mAnimation, mXPos, mYPos, null);
			// Each frame step tilts by 5 degrees around frame 4: frame 0 gives -20 degrees and
			// frame 8 gives +20.
			float angle = (mCurrentFrame-4)*5.0F;
			matrix.reset();
			// setRotate replaces the reset matrix, rotating about the symbol's centre before
			// postTranslate moves it to the sprite position.
			matrix.setRotate(angle, mSymbol.getWidth()/2, mSymbol.getHeight()/2);
			matrix.postTranslate(mXPos, mYPos);
	        canvas.drawBitmap(mSymbol, matrix, null);
		}
	}

}
