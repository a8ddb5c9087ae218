/*
 * Draws a ring gauge for a 0–100 value: a full base circle, a progress arc starting at twelve
 * o'clock, and a centred percent label only when the text colour is not fully transparent.
 */
package com.mirerio.mixmic.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/** 圆环进度条(0-100)，设置了文字颜色时在中间显示百分比 */
public class RoundProgressBar extends View {
	private int mProgress = 0;
	private int mCircleColor = 0xFFDDDDDD;
	private int mProgressColor = 0xFF3CB371;
	private int mTextColor = Color.TRANSPARENT;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();

	public RoundProgressBar(Context context) {
		super(context);
	}

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setProgress(int progress) {
		// Clamps to 0..100, so 130 becomes 100 and -5 becomes 0, and the arc never sweeps more
		// than a full turn.
		mProgress = Math.max(0, Math.min(100, progress));
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	public void setCricleProgressColor(int color) {
		mProgressColor = color;
		invalidate();
	}

	public void setTextColor(int color) {
		mTextColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		// The stroke is a tenth of the shorter side, and the radius is pulled in by half a stroke
		// so the ring stays inside the view; a 200px square gives stroke 20 and radius 90.
		float stroke = size / 10;
		float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2 - stroke / 2;
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(stroke);
		mPaint.setColor(mCircleColor);
		canvas.drawCircle(cx, cy, r, mPaint);
		mPaint.setColor(mProgressColor);
		mOval.set(cx - r, cy - r, cx + r, cy + r);
		canvas.drawArc(mOval, -90, 360f * mProgress / 100, false, mPaint);
		if (Color.alpha(mTextColor) != 0) {
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setColor(mTextColor);
			mPaint.setTextSize(size / 4);
			mPaint.setTextAlign(Paint.Align.CENTER);
			// Offsetting the baseline by half of descent plus ascent centres the glyphs vertically
			// on cy.
			canvas.drawText(mProgress + "%", cx, cy - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
		}
	}
}
