/*
 * Draws a single pointer drawable rotated around a pivot, in the style of a gauge needle. onLayout
 * recomputes the pivot and the pointer bounds from the view's size. setSpeed turns a speed into an
 * angle and requests a redraw. onDraw applies those bounds, rotates the canvas by the angle and
 * draws. postInvalidate lets setSpeed be called from a non-UI thread.
 */
package me.maxwin.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.zendano.R;

public class CodeTableView extends View {
	private Drawable panpic;
	/**
	 * Degrees; a negative Canvas rotation turns counter-clockwise, so the resting pointer leans
	 * left of upright.
	 */
	private final float INIT_ANGLE = -102;
	private boolean isZhizhenSetted = false;
	private int angle = (int) INIT_ANGLE;
	private float px = 0f, py = 0f;
	private int zleft = 0, ztop = 0, zright = 0, zbottom = 0;
	private Matrix panRotate = new Matrix();
	private Matrix panpicTrans = new Matrix();
	private boolean ifRotate = false;
	private Context mContext = null;

	public CodeTableView(Context context) {
		super(context);
		initView(context);
		panpic = context.getResources().getDrawable(R.drawable.img_zhen);
	}

	public CodeTableView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		panpicTrans.setTranslate(200, 200);
		panpic = context.getResources().getDrawable(R.drawable.img_zhen);
	}

	private void initView(Context context) {
		mContext = context;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		getCenter(left, top, right, bottom);
		super.onLayout(changed, left, top, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		panpic.setBounds(zleft, ztop, zright, zbottom);
		// The canvas rotates before the draw so that the drawable is turned about the pivot rather
		// than about its own corner.
		canvas.rotate(angle, px, py);
		panpic.draw(canvas);
	}

	// Pointer bounds, centred on the pivot and scaled to the view size
	private void getCenter(int left, int top, int right, int bottom) {
		px = (right - left) / 2f;
		// Both pivot coordinates come from the width, so a 400×500 view pivots at (200, 200) and
		// gets bounds 174, 4, 225, 395.
		py = (right - left) / 2f;
		float pw = right - left;
		float ph = bottom - top;
		float zh = 0.781f * ph;
		float zw = 0.127f * pw;
		zleft = (int) (px - zw / 2);
		ztop = (int) (py - zh / 2);
		zright = (int) (px + zw / 2);
		zbottom = (int) (py + zh / 2);
	}

	// Maps 0..80 onto -102..102 degrees
	public void setSpeed(float speedKm) {
		// Out-of-range speeds are clamped to ±102; 40 gives 40 × 2.55 − 102 = 0 (upright) and 80
		// gives 102.
		if (speedKm < 0)
			angle = (int) INIT_ANGLE;
		else if (speedKm > 80)
			angle = (int) -INIT_ANGLE;
		else if (speedKm == 0)
			angle = (int) INIT_ANGLE;
		else
			angle = (int) (speedKm * 2.55 + INIT_ANGLE);

		postInvalidate();
	}
}
