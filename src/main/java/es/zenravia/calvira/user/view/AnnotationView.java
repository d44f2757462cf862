/*
 * Draws a bubble behind its children: a rounded rectangle with a triangle pointing down from the
 * bottom centre, each filled with innerPaint and then outlined with borderPaint. Constructors
 * convert the default radius and arrow length from dp to pixels before setting up the paints. When
 * attributes are supplied, the android:background colour becomes the fill and fixed pixel padding
 * is applied. dispatchDraw paints the shape first and the children on top.
 */
package es.zenravia.calvira.user.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

public class AnnotationView extends LinearLayout {

	/**
	 * Both paints are replaced by init and setBorderWidth and read on each dispatchDraw.
	 */
	private Paint innerPaint, borderPaint ;
	private static final int BORDER_WIDTH = 3;
	/**
	 * Holds dp only until the constructor converts it in place; after that it holds pixels, so 15
	 * dp at density 2.0 becomes 30.
	 */
	private int borderRadius = 15;
	/**
	 * Converted from dp like borderRadius; it is both the height kept free below the rectangle and
	 * half the triangle's base width.
	 */
	private int arrowLenght = 15;

	public AnnotationView(Context context) {
		super(context);
		// The cast truncates, so 15 dp at density 1.5 gives 22.5, stored as 22.
		borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.borderRadius, context.getResources().getDisplayMetrics());
		arrowLenght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.arrowLenght, context.getResources().getDisplayMetrics());
		init();
	}

	public AnnotationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.borderRadius, context.getResources().getDisplayMetrics());
		arrowLenght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.arrowLenght, context.getResources().getDisplayMetrics());
		TypedArray ta;
		// Used only when attrs is present; otherwise init() without a colour sets a white fill.
		int color = -100;
		this.setBackgroundColor(Color.TRANSPARENT);
		if(attrs != null) {
			ta = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.id, android.R.attr.background });
			// The result is discarded, so this lookup has no effect on the view.
			ta.getResourceId(0, -1);
			// If no background attribute is given, the default -100 is passed to init(color) as an
			// ordinary colour value.
			color = ta.getColor(1, -100);
			// The colour has already been copied into a local, so the array can be recycled here.
			ta.recycle();
			// Raw pixel values, not converted from dp, with a larger bottom inset than the other
			// sides.
			this.setPadding(10, 10, 10, 20);
			init(color);
		} else {
			init();
		}

	}

	public AnnotationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.borderRadius, context.getResources().getDisplayMetrics());
		arrowLenght = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.arrowLenght, context.getResources().getDisplayMetrics());
		TypedArray ta = context.obtainStyledAttributes(
				attrs,
				new int[] {
						android.R.attr.id, android.R.attr.background });
		ta.getResourceId(0, -1);
		int color = ta.getColor(1, -100);
		ta.recycle();
		this.setPadding(10, 10, 10, 20);
		init(color);
	}
	/**
	 * Opaque white fill and a three-pixel anti-aliased dark grey stroke.
	 */
	private void init() {

		innerPaint = new Paint();
		innerPaint.setARGB(255, 255, 255, 255);


		borderPaint = new Paint();
		borderPaint.setARGB(225, 75, 75, 75);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(BORDER_WIDTH);

	}
	/**
	 * The translucent dark grey fallback runs only if setColor throws; otherwise the given int is
	 * used as the fill.
	 */
	private void init(int color) {
		innerPaint = new Paint();
		try{
			innerPaint.setColor(color);
		}catch (Exception e) {
			innerPaint.setARGB(180, 25, 25, 25);   
		}

		borderPaint = new Paint();
		borderPaint.setARGB(225, 75, 75, 75);
		borderPaint.setAntiAlias(true);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(BORDER_WIDTH);

	}
	@Override
	protected void dispatchDraw(Canvas canvas) {


		RectF drawRect = new RectF();
		// The rectangle stops arrowLenght pixels above the bottom, leaving that strip for the
		// triangle: a 200x100 view with a 30 px arrow gets a rectangle spanning 0..200 by 0..70.
		drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight() - arrowLenght);

		canvas.drawRoundRect(drawRect, borderRadius, borderRadius, innerPaint);
		canvas.drawRoundRect(drawRect, borderRadius, borderRadius, borderPaint);

		Path mPath = new Path();
		mPath.setFillType(Path.FillType.EVEN_ODD);
		// Integer halving of the width places the apex at the bottom centre; with width 200,
		// height 100 and arrow 30 the points are (70,70), (100,100) and (130,70).
		mPath.moveTo(getMeasuredWidth()/2 -arrowLenght, getMeasuredHeight()-arrowLenght);
		mPath.lineTo(getMeasuredWidth()/2 , getMeasuredHeight());
		mPath.lineTo(( getMeasuredWidth()/2 +arrowLenght ), getMeasuredHeight()- arrowLenght);
		mPath.close();
		canvas.drawPath(mPath, innerPaint);
		canvas.drawPath(mPath, borderPaint);
		// Children are drawn last so they sit above the bubble.
		super.dispatchDraw(canvas);
	}
	public void setBorderRadius(int borderRadius) {
		// Treats the argument as dp and converts it; nothing here requests a redraw, so the new
		// radius appears at the next draw.
		this.borderRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, borderRadius, this.getContext().getResources().getDisplayMetrics());
	}

	/**
	 * Replaces borderPaint outright, dropping the grey from init: a non-zero value gives an opaque
	 * white stroke that many raw pixels wide, while zero gives a fully transparent paint, so no
	 * outline shows.
	 */
	public void setBorderWidth(int border){
		if(border != 0){
			borderPaint = new Paint();
			borderPaint.setARGB(255, 255, 255, 255);
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(border);
		}else{
			borderPaint = new Paint();
			borderPaint.setARGB(0, 0, 0, 0);
			borderPaint.setAntiAlias(true);
			borderPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			borderPaint.setStrokeWidth(border);
		}
	}

}
