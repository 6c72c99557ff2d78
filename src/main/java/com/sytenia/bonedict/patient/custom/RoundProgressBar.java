/*
 * Draws a circular progress indicator: a filled inner circle, two thin border rings, a progress
 * arc or pie wedge between them, and the number in the middle. The constructor reads styled
 * attributes by index with defaults, and onDraw derives all geometry from the view width on each
 * pass. setProgress checks and clamps the value and asks for a redraw; the other setters only
 * store a value for the next draw.
 */
package com.sytenia.bonedict.patient.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import com.sytenia.bonedict.patient.R;

public class RoundProgressBar extends View {

    /* <参数>
     * @param innerCircleColor          里面的圆的颜色
     * @param roundProgressColor        外圆的圆环进度条颜色
     * @param borderLineColor           外圆边界线颜色
     * @param textColor                 中间的进度值的文字颜色
     * 
     * @param textSize                  中间进度值的文字大小
     * @param roundWidth                外圆的圆环的宽度(圆心以外的部分)
     * @param borderLineWidth           外圆边界线宽度
     * @param max                       最大百分比(默认100)
     * @param progress                  中间进度百分比
     * 
     * @param textIsDisplayable         是否显示中间的进度值
     * @param style                     绘制外圆同心进度条的样式 (STROKE、FILL)
     */

    private Paint paint; // 画笔
    private String unit = "个"; // 单位

    /**
     * 里面的圆的颜色
     */
    private int innerCircleColor;
    /**
     * 外圆的圆环进度条颜色
     */
    private int roundProgressColor;
    /**
     * 外圆边界线颜色
     */
    private int borderLineColor;
    /**
     * 中间的进度值的文字颜色
     */
    private int textColor;
    /**
     * 中间的进度值的文字大小
     */
    private float textSize;
    /**
     * 外圆的圆环的宽度(圆心以外的部分)
     */
    private float roundWidth;
    /**
     * 外圆边界线宽度
     */
    private float borderLineWidth;
    /**
     * 最大百分比
     */
    private int max;
    /**
     * 中间进度百分比，传入
     */
    private int progress;
    /**
     * 是否显示中间的进度值
     */
    private boolean textIsDisplayable;
    /**
     * 背景颜色
     */
    private int backgroundColor;
    /**
     * 样式 详见上
     */

    private int style;
    /**
     * 空心圆同心进度条(Stroke)和实心圆(Fill)
     */
    public static final int STROKE = 0;
    public static final int FILL = 1;

    public RoundProgressBar(Context context) {
        this(context, null);
    }

    public RoundProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // 自定义控件的背景
        setBackgroundColor(backgroundColor);

        paint = new Paint(); // 画笔初始化

        // The indices 0 to 9 used below are positions in the RoundProgressBar styleable array, so
        // reordering its attributes changes which value lands in which field.
        TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBar);

        // 取自定义控件的属性值
        innerCircleColor = mTypedArray.getColor(0, 0xFFFFFFFF); // 里面的圆的颜色
        roundProgressColor = mTypedArray.getColor(1, 0xFF00FF00); // 亮绿色(有进度数值时的颜色)
        borderLineColor = mTypedArray.getColor(2, getResources().getColor(R.color.color_gray_other)); // 外圆边界线颜色

        textColor = mTypedArray.getColor(5, 0xFF00FF00); // 绿
        // A missing textSize falls back to 15 raw pixels, while the width defaults below are
        // converted from 5 dp and 1 dp to pixels.
        textSize = mTypedArray.getDimension(6, 15);
        roundWidth = mTypedArray.getDimension(3, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()));
        borderLineWidth = mTypedArray.getDimension(4,
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        max = mTypedArray.getInteger(7, 100);
        textIsDisplayable = mTypedArray.getBoolean(8, true);
        // 0 selects STROKE; a value other than STROKE or FILL draws neither a progress arc nor
        // text.
        style = mTypedArray.getInt(9, 0);

        // The TypedArray is returned to the pool here, so all reads must come before this line.
        mTypedArray.recycle();
    }

    public void setIsShowText(boolean isShowText) {
        textIsDisplayable = isShowText;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Integer division truncates odd widths. The same value serves as x and y, so the rings
        // are centred on the width's midpoint and sit that same distance below the top.
        float centre = getWidth() / 2; // 获取圆心的x坐标

        // Example: width 200, roundWidth 10 and borderLineWidth 2 give centre 100 and radius 100 -
        // 10 - 4 = 86, cut to a whole pixel on the next line.
        float radius = (centre - roundWidth - borderLineWidth * 2); // 圆环的半径
        radius = (int) radius;

        // 画最内部的圆
        paint.setColor(innerCircleColor);
        paint.setAntiAlias(true); // 消除锯齿
        paint.setStyle(Paint.Style.FILL); // 内部圆为实心
        paint.setStrokeWidth(0);
        canvas.drawCircle(centre, centre, radius, paint); // 画出内圆

        // 画内圆的前景外边界线
        paint.setColor(borderLineColor); // 设置画笔颜色
        paint.setStyle(Paint.Style.STROKE); // 内部圆为空心
        paint.setStrokeWidth(borderLineWidth); // 内空心部大小固定
        // Continuing the example, this border is centred at 85.5 and the outer one at 96.5,
        // framing the band from 86 to 96 that the progress arc fills.
        canvas.drawCircle(centre, centre, radius - borderLineWidth / 4, paint); // 画出圆环

        // 画最外部的圆的内边界线
        paint.setColor(borderLineColor); // 设置画笔颜色
        paint.setStyle(Paint.Style.STROKE); // 内部圆为空心
        paint.setStrokeWidth(borderLineWidth); // 内空心部大小固定
        canvas.drawCircle(centre, centre, radius + roundWidth + borderLineWidth / 4, paint); // 画出圆环
        Log.e("log", centre + "");

        paint.setStrokeWidth(roundWidth);
        paint.setColor(roundProgressColor); // 设置进度的颜色
        // The oval's edge sits roundWidth / 2 outside radius, so a stroke roundWidth wide covers
        // exactly radius to radius + roundWidth; in the example the bounds run from 9 to 191.
        RectF oval = new RectF(centre - radius - roundWidth / 2, centre - radius - roundWidth / 2, centre + radius + roundWidth / 2, centre + radius + roundWidth / 2); // 用于定义的圆弧的形状和大小的界限

        switch (style) {
            case STROKE: { // 空心同心圆的进度条
                paint.setStyle(Paint.Style.STROKE);
                // Starts at -90 degrees, the top, and sweeps clockwise 360 * progress / 100
                // degrees, so progress 25 gives 90.
                canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint); // 根据进度画圆弧
                break;
            }
            case FILL: { // 实心圆（饼图）的进度条
                paint.setStyle(Paint.Style.FILL_AND_STROKE);
                if (progress != 0) { // 0%时不画
                    // useCenter true joins both arc ends to the centre, which draws a pie wedge.
                    canvas.drawArc(oval, -90, 360 * progress / 100f, true, paint);
                }
                break;
            }
            default:
                break;
        }

        // 内圈文字
        paint.setStrokeWidth(0);
        paint.setColor(textColor);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD); // 设置字体
        float textWidth = paint.measureText(progress + ""); // 测量字体宽度，我们需要根据字体的宽度设置在圆环中间

        if (textIsDisplayable && progress != 0 && style == STROKE) { // 进度非0且空心时显示文字
            // The measured width places the text half of it left of centre, and the baseline sits
            // textSize / 2 below centre.
            canvas.drawText(progress + "", centre - textWidth / 2, textSize / 2 + centre, paint); // 进度数字
        }
    }

    public synchronized int getMax() {
        return max;
    }

    /**
     * Negative values throw, and the current progress is not re-clamped to a lowered max.
     */
    public synchronized void setMax(int max) {
        if (max < 0) {
            throw new IllegalArgumentException("max not less than 0");
        }
        this.max = max;
    }

    public synchronized int getProgress() {
        return progress;
    }

    /**
     * Negative progress throws and values above max are cut to max. postInvalidate schedules the
     * redraw and also works when called from a non-UI thread.
     */
    public synchronized void setProgress(int progress) {
        if (progress < 0) {
            throw new IllegalArgumentException("progress not less than 0");
        }
        if (progress > max) {
            progress = max;
        }
        if (progress <= max) {
            this.progress = progress;
            postInvalidate();
        }
    }

    public void setBorderLineWidth(int borderLineWidth) {
        this.borderLineWidth = borderLineWidth;
    }

    public void setInnerCircleColor(int innerCircleColor) {
        this.innerCircleColor = innerCircleColor;
    }

    public void setBorderLineColor(int borderLineColor) {
        this.borderLineColor = borderLineColor;
    }

    public int getRoundProgressColor() {
        return roundProgressColor;
    }

    public void setRoundProgressColor(int roundProgressColor) {
        this.roundProgressColor = roundProgressColor;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getRoundWidth() {
        return roundWidth;
    }

    public void setRoundWidth(float roundWidth) {
        this.roundWidth = roundWidth;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

}
