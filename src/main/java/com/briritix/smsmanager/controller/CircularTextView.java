/*
 * Draws a text view on a filled circle with a ring around it: draw paints a stroke-colored disc,
 * then a solid disc inset by the stroke width, then the text on top.
 */
package com.briritix.smsmanager.controller;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class CircularTextView extends AppCompatTextView {

private float strokeWidth;
int solidColor;
int strokeColor;
public CircularTextView(Context context) {
	super(context);

}

@Override
public void draw(Canvas canvas) {
	Paint solidPaint = new Paint();
	solidPaint.setColor(solidColor);
	solidPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

	Paint strokePaint = new Paint();
	strokePaint.setColor(strokeColor);
	strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);

	int h = this.getHeight();
	int w = this.getWidth();

	// The circle spans the longer side; a 40 by 60 view gets diameter 60, radius 30 and centre
	// (30, 30).
	int diameter = ((h > w) ? h : w);
	int radius = diameter / 2;

	this.setHeight(diameter);
	this.setWidth(diameter);

	canvas.drawCircle(radius, radius, radius, strokePaint);
	// Drawn over the stroke disc, so only a ring strokeWidth pixels wide stays visible.
	canvas.drawCircle(radius, radius, radius - strokeWidth, solidPaint);
	super.draw(canvas);
}

public CircularTextView(Context context, AttributeSet attrs) {
	super(context, attrs);
}

public CircularTextView(Context context, AttributeSet attrs, int defStyleAttr) {
	super(context, attrs, defStyleAttr);
}

public void setStrokeWidth(int dp) {
	// Converts dp to pixels, so 2 dp at density 2.0 gives 4.
	float scale = getContext().getResources().getDisplayMetrics().density;
	strokeWidth = dp*scale;

}

public void setStrokeColor(String color) {
	strokeColor = Color.parseColor(color);

}

public void setSolidColor(int color) {
	solidColor = color;
}
}
