/*
 * A view that draws text with a straight or wavy line under each line of text, limited to three
 * lines. onMeasure calls getTextHeight, which splits the text with splitText into words and single
 * characters, wraps them into the shared lines list, and records overflowWidth when a fourth line
 * would be needed. onDraw then reads that list through drawLines, which may end the third line
 * with "..." and draws each underline via drawUnderline. Because lines and overflowWidth pass from
 * measure to draw, drawing relies on an earlier measure. setText, setTextSize and the color and
 * type setters update the paints and request a new layout or a redraw as needed.
 */
package com.lanviza.xbreader.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.lanviza.xbreader.R;

import app.storage.AppPaths;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class LineTextView extends View {
    /**
     * drawUnderline only tests for LINE_TYPE_WAVY; any other value draws a straight line.
     */
    public static int LINE_TYPE_STRAIGHT = 0; // 直线
    public static int LINE_TYPE_WAVY = 1; // 波浪线

    public String text;                // 显示的文本
    public int textColor;              // 文本颜色
    public float textSize;             // 文本字号
    public Paint textPaint;            // 文本画笔
    /**
     * drawLines adds this twice, so the line sits two offsets below the baseline.
     */
    public float underlineOffset = AppPaths.scaleDimension(3f); // 文本和线条间隔
    public float lineGap = AppPaths.scaleDimension(3f);         // 线条之间间隔
    public int lineType = LINE_TYPE_STRAIGHT; // 线型，默认0直线
    public int lineColor;              // 线条颜色
    public float lineWidth;            // 线条宽度
    public float wavelength;           // 波长（波浪线，一个波长长度）
    public float waveAmplitude;        // 振幅（波浪线时有效）
    public Paint linePaint;            // 线条画笔

    /**
     * Sum of the magnitudes of ascent and descent. The first baseline is at 0.8 of this value, and
     * each later line is 0.9 of it plus lineGap lower.
     */
    public float textLineHeight;         // 文字行高
    public int viewWidth = 0;       // 视图宽度
    /**
     * Set in onLayout. Once their difference is nonzero, getTextHeight uses it in place of
     * viewWidth.
     */
    public int layoutLeft;          //父容器对view布局的left/right
    public int layoutRight;

    /**
     * Filled by getTextHeight and read by drawLines, which may also append "..." to the third
     * entry.
     */
    public List<List<String>> lines = new ArrayList<>();   // 每行的文字
    /**
     * Width of the third line when the text needs more than three lines; 0 means everything fits.
     */
    public float overflowWidth = 0;

    public LineTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.c);
        textColor = a.getColor(R.styleable.c_d, Color.BLACK);
        // getDimension returns pixels, so the fallback of 18 is raw pixels, while the other
        // defaults go through AppPaths.scaleDimension.
        textSize = a.getDimension(R.styleable.c_e, 18);
        lineColor = a.getColor(R.styleable.c_g, Color.RED);
        lineWidth = a.getDimension(R.styleable.c_h, AppPaths.scaleDimension(3f));
        wavelength = a.getDimension(R.styleable.c_i, AppPaths.scaleDimension(20f));
        waveAmplitude = a.getDimension(R.styleable.c_f, AppPaths.scaleDimension(4f));
        a.recycle();
        // Must follow the attribute reads, because the paints copy the colors, sizes and widths
        // set above.
        initPaints();
    }

    /**
     * 获取文本占用高度, 最多拆分3行
     */
    private int getTextHeight() {
        List<String> textList = null; // 文字列表
        overflowWidth = 0;

        // 文本矩形的坐标
        int bLeft, bRight;
        bLeft = getPaddingLeft();                               // 左边界
        bRight = getPaddingRight();                             // 右边界
        // Before the first layout, left and right are both 0, so the measured width is used.
        int viewW = (layoutRight - layoutLeft) == 0 ? viewWidth : layoutRight - layoutLeft;
        float width = viewW - (bLeft + bRight);     // 文字范围的最大宽度

        float x = bLeft, y = textLineHeight * 0.8f;// x是文本左起点，y是文本底线
        int line = 0; // 行号，第几行
        lines.clear();
        textList = splitText(text); // 拆分文字
        List<String> lineStrings = new ArrayList<>();
        lines.add(lineStrings);
        float lineTextWidth = 0;//当前行实际文本右边宽度
        for (int i = 0; i < textList.size(); i++) {
            String word = textList.get(i);
            float wordWidth = textPaint.measureText(word);

            // x appears on both sides, so the test is simply lineTextWidth + wordWidth > width.
            if (x + lineTextWidth + wordWidth > width + x) { // 大于文字范围的最大宽度，考虑进行换行
                line++;
                // line reaches 3 only when a fourth line would start. The third line's width is
                // saved so drawLines can add "..." and the rest of the words are dropped.
                if (line == 3) {
                    overflowWidth = lineTextWidth;
                    //超出3行,只显示3行
                    break;
                }
                // Both branches move the baseline by the same amount.
                if (x + lineTextWidth <= width + x) {
                    // 换行
                    y += textLineHeight * 0.9 + lineGap;

                } else {
                    // 换行，同上
                    y += textLineHeight * 0.9 + lineGap;
                }
                lineStrings = new ArrayList<>();
                lines.add(lineStrings);
                lineTextWidth = 0;
            }
            // 记录到当前行
            lineStrings.add(word);
            lineTextWidth += wordWidth;
        }
        // Example: with textLineHeight 20, lineGap 3 and no padding, one line gives 16 + 6.67, or
        // 22. Two lines give 16 + 18 + 3 = 37, plus 6.67, or 43.
        int h = (int) (y + textLineHeight / 3 + getPaddingBottom() + getPaddingTop());
        return h;
    }

    public final void drawLines(Canvas canvas) {
        // 文本矩形的坐标
        int bLeft, bRight;
        bLeft = getPaddingLeft();                               // 左边界
        bRight = getPaddingRight();                             // 右边界
        // Uses the measured width, not the layout width that getTextHeight may use.
        float width = viewWidth - (bLeft + bRight); // 文字范围的最大宽度

        float x = bLeft, y = textLineHeight * 0.8f;// x是文本左起点，y是文本底线

        //绘制文本
        for (int i = 0; i < lines.size(); i++) {
            List<String> lineStrings = lines.get(i);
            float lineTextWidth = 0;//当前行实际文本右边宽度

            // Applies to the third line only when text was cut off. The check for a final "..."
            // stops a second one being added, since lines persists across redraws.
            if (i == 2 && overflowWidth != 0 && !lineStrings.isEmpty() && !lineStrings.get(lineStrings.size() - 1).equals("...") ) {
                //第三行文字超出
                //视图绘制到第3行,实际有更多内容. 把当前文本加上 "..."
                float dotWidth = textPaint.measureText("...");
                // If the dots fit after the line, they are simply appended. Otherwise trailing
                // words are removed first.
                if (x + dotWidth + overflowWidth > width) {
                    //需删除当前行末几个字符.
                    float tmp = 0;
                    // Removes words from the end until the removed width exceeds the width of the
                    // dots. For example, with dots 12 wide and trailing words 5 wide each, three
                    // words go, because 15 > 12.
                    for (ListIterator<String> iter = lineStrings.listIterator(lineStrings.size()); iter.hasPrevious(); ) {
                        String t = iter.previous();
                        tmp += textPaint.measureText(t);
                        iter.remove();
                        if (tmp > dotWidth) {
                            break;
                        }
                    }
                }
                lineStrings.add("...");
            }

            for (int j = 0; j < lineStrings.size(); j++) {
                String word = lineStrings.get(j);
                float wordWidth = textPaint.measureText(word);

                // 绘制文本
                canvas.drawText(word, x + lineTextWidth, y, textPaint);
                lineTextWidth += wordWidth;
            }
            // 绘制线条
            drawUnderline(canvas, y + underlineOffset + underlineOffset, x, lineTextWidth + x);

            y += textLineHeight * 0.9 + lineGap;
        }
    }

    /**
     * 绘制线条
     *
     * @param baseline   文本底线
     * @param startLineX 线条绘制起点X坐标
     * @param endLineX   线条绘制终点X坐标
     */
    public final void drawUnderline(Canvas canvas, float baseline, float startLineX, float endLineX) {
        if (lineType == LINE_TYPE_WAVY) {
            // 绘制波浪线
            Path wavyLinePath = new Path();
            float pathX = startLineX;
            // Sampled once per pixel across the span. The phase depends on absolute x, so lines
            // that start at the same x have matching waves.
            while (pathX <= endLineX) {
                double odd = Math.sin(2 * Math.PI * (pathX / wavelength));
                // Subtracting the amplitude keeps the wave between baseline - 2A and the baseline.
                // For example, with wavelength 20, x = 5 lies on the baseline and x = 15 lies 2A
                // above it.
                float pathY = (float) (baseline + odd * waveAmplitude - waveAmplitude);
                if (pathX == startLineX) {
                    wavyLinePath.moveTo(pathX, pathY);
                } else {
                    wavyLinePath.lineTo(pathX, pathY);
                }
                pathX++;
            }
            canvas.drawPath(wavyLinePath, linePaint);
        } else {
            // 绘制直线
            canvas.drawLine(startLineX, baseline, endLineX, baseline, linePaint);
        }
    }

    /**
     * 拆分文字: 连续的英文字母作为一个单词, 紧跟的右括号或句号并入该单词; 其他字符逐个拆分
     *
     * @param sourceText 原文字
     * @return textList 保存拆分后的文字
     */
    public final List<String> splitText(String sourceText) {
        // Example: "Hi(there). 你" splits into "Hi", "(", "there)", ".", " " and "你"; only one
        // following ")" or "." joins a word.
        List<String> textList = new ArrayList<>();

        int i = 0, start = 0, end = 0;
        while (i < sourceText.length()) {
            char charOfString = sourceText.charAt(i);

            if ((charOfString >= 'A' && charOfString <= 'Z') || (charOfString >= 'a' && charOfString <= 'z')) {
                // 是英文按英文的方式处理
                start = i; // 单词的起始点
                end = i; // 单词的结束点
                while ((end + 1) < sourceText.length()) {
                    // 取下一位
                    char nextChar = sourceText.charAt(end + 1);
                    // 遇到英文字母以外的字符，单词结束
                    if (!((nextChar >= 'A' && nextChar <= 'Z') || (nextChar >= 'a' && nextChar <= 'z'))) {
                        if (nextChar == ')' || nextChar == '.') {
                            // 包含右括号、句号
                            end++; // 右括号、句号是单词结尾
                        }
                        break;
                    }
                    end++;
                }
                // 取到单词全部，写入集合
                textList.add(sourceText.substring(start, end + 1));
                // 整体向后移动一个单位
                end++;
                // end was the last index of the word, so one past it is where scanning resumes.
                i = end;
            } else {
                // 单独判断字符，按单个字符去分析
                textList.add(String.valueOf(sourceText.charAt(i)));
                i++;
            }
        }
        return textList;
    }

    public final void initPaints() {
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);

        // 线条画笔
        linePaint = new Paint();
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(lineColor);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);

        // 获取文字绘制的高度
        textLineHeight = Math.abs(textPaint.descent()) + Math.abs(textPaint.ascent());
    }

    /**
     * 获取线的类型：直线，波浪线
     */
    public int getLineType() {
        return lineType;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawLines(canvas);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        layoutLeft = left;
        layoutRight = right;
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //根据宽度减去padding后的可用宽度计算文本高度, 最多显示3行
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored: the height always comes from the wrapped text, for up to
        // three lines.
        setMeasuredDimension(viewWidth, getTextHeight());
    }

    /**
     * 设置线条颜色
     */
    public void setLineColor(@ColorInt int lineColor) {
        this.lineColor = lineColor;
        // The paint was built with the old color, so it must be updated too. Only a redraw is
        // needed because the size doesn't change.
        linePaint.setColor(lineColor);
        invalidate();
    }

    /**
     * 设置线的类型：直线、波浪线
     *
     * @param type LINE_TYPE_STRAIGHT或LINE_TYPE_WAVY
     */
    public void setLineType(int type) {
        this.lineType = type;
        // The line type doesn't affect height, so a redraw is enough.
        invalidate();
    }

    /**
     * 设置文本
     */
    public void setText(String text) {
        this.text = text;
        // Re-split only if a measure already filled lines; otherwise the next onMeasure does it.
        // The layout request lets the parent give a changed height, so this must run on the main
        // thread.
        if (!lines.isEmpty()) {
            //已拆分过文字时重新计算高度
            lines.clear();
            int heigh = getTextHeight();
            setMeasuredDimension(viewWidth, heigh);
        }
        requestLayout();
        postInvalidate();
    }

    /**
     * 设置文本颜色
     *
     * @param textColor 颜色值
     */
    public void setTextColor(@ColorInt int textColor) {
        this.textColor = textColor;
        // The size is unchanged, so only a redraw is requested.
        textPaint.setColor(textColor);
        postInvalidate();
    }

    /**
     * 设置文本大小
     *
     * @param textSize 大小值
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
        textPaint.setTextSize(textSize);
        // Line height depends on text size, and both wrapping and height change with it, so a new
        // layout is requested.
        textLineHeight = Math.abs(textPaint.descent()) + Math.abs(textPaint.ascent());
        requestLayout();
        postInvalidate();
    }


}
