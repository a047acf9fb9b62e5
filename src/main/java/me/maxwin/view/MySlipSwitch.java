package me.maxwin.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a background for each state and a knob that sits right when on. A tap flips
 * it, a drag moves the knob and it ends on the side it is let go. The listener hears only the
 * user's changes.
 */
public class MySlipSwitch extends View {

	public interface OnSwitchListener {
		public void onSwitched(boolean isSwitchOn);
	}

	private Bitmap onBkg, offBkg, slipBtn;
	private boolean switchOn = false;
	private boolean sliding = false;
	private float downX, knobX;
	private float touchSlop = 4;
	private OnSwitchListener listener;

	public MySlipSwitch(Context context) {
		super(context);
	}

	/** density turns the drag threshold into pixels; the images come scaled by Resources. */
	public void setImageResource(int onBkgId, int offBkgId, int slipBtnId, float density) {
		onBkg = BitmapFactory.decodeResource(getResources(), onBkgId);
		offBkg = BitmapFactory.decodeResource(getResources(), offBkgId);
		slipBtn = BitmapFactory.decodeResource(getResources(), slipBtnId);
		touchSlop = 4 * density;
		requestLayout();
		invalidate();
	}

	public void setSwitchState(boolean on) {
		switchOn = on;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener l) {
		listener = l;
	}

	private boolean ready() {
		return onBkg != null && offBkg != null && slipBtn != null;
	}

	/** How far the knob can travel. */
	private int knobRange() {
		return Math.max(onBkg.getWidth() - slipBtn.getWidth(), 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!ready()) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}
		setMeasuredDimension(Math.max(onBkg.getWidth(), slipBtn.getWidth()),
				Math.max(onBkg.getHeight(), slipBtn.getHeight()));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!ready())
			return;
		float x = sliding ? Math.min(Math.max(knobX, 0), knobRange()) : (switchOn ? knobRange() : 0);
		canvas.drawBitmap(x * 2 > knobRange() ? onBkg : offBkg, 0,
				(getHeight() - onBkg.getHeight()) / 2f, null);
		canvas.drawBitmap(slipBtn, x, (getHeight() - slipBtn.getHeight()) / 2f, null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!ready())
			return false;
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			sliding = false;
			// keep a scrolling parent from taking the drag
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - downX) > touchSlop)
				sliding = true;
			knobX = ev.getX() - slipBtn.getWidth() / 2f;
			break;
		case MotionEvent.ACTION_UP:
			boolean on = sliding ? knobX * 2 > knobRange() : !switchOn;
			sliding = false;
			if (on != switchOn) {
				switchOn = on;
				if (listener != null)
					listener.onSwitched(on);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			sliding = false;
			break;
		}
		invalidate();
		return true;
	}
}
