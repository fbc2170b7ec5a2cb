/*
 * Measures text for layout and handles plain-text clipboard access and emoji removal. Both
 * measureTextArea overloads build a TextPaint from a font size and a typeface looked up by
 * CPDFTextAttribute.FontNameHelper. They wrap the text with getStaticLayout and return a rectangle
 * anchored at the start point, as wide as the widest wrapped line and as tall as the layout. The
 * single-line helpers measure either the full font line box or the tight glyph bounds. The
 * clipboard helpers read and write through ClipboardManager, and filterEmoji strips matches of a
 * pattern kept in CPDFEditTextUtils.
 */
package com.bririzo.ui.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bririzo.core.annotation.CPDFTextAttribute;

/**
 * Text Tool Class
 *
 * 文本工具类
 */
public class CPDFTextUtils {

    /**
     * Get the maximum range occupied by the text after the line break
     *
     * 获取文本换行后占用的最大范围
     */
    public static RectF measureTextArea(View view,String fontName, float fontSize, PointF point, String text) {
        // Any missing or invalid input gives an empty RectF with all coordinates zero, not null.
        if(view == null || fontSize <= 0 || point == null || TextUtils.isEmpty(text)){
            return new RectF();
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        if (TextUtils.isEmpty(fontName)) {
            // An empty font name falls back to the "Helvetica" typeface. The other overload has no
            // such fallback.
            Typeface typeface =  CPDFTextAttribute.FontNameHelper.getTypeface(view.getContext(), "Helvetica");
            textPaint.setTypeface(typeface);
        } else {
            textPaint.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(view.getContext(), fontName));
        }
        // The wrap width is the view width left to the right of point.x, truncated to int. For
        // example, a 1000-wide view with x 300.7 gives 699. If x reaches the view width, the width
        // is zero or negative, getStaticLayout returns null and the result is empty.
        StaticLayout staticLayout = CPDFTextUtils.getStaticLayout(text, textPaint,
                (int) (view.getWidth() - point.x), Layout.Alignment.ALIGN_NORMAL,
                1.0F, 0.0F, true);
        if (staticLayout == null) {
            return new RectF();
        }
        float maxWidth = 0;
        // Wrapped lines are often narrower than the wrap width, so the widest line is used. For
        // example, lines of 120 and 340 give a width of 340.
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            maxWidth = Math.max(maxWidth,staticLayout.getLineWidth(i));
        }
        return new RectF(point.x, point.y, point.x + maxWidth, point.y + staticLayout.getHeight());
    }

    /**
     * Get the range occupied by the text wrapped to the given width
     *
     * 获取文本按指定宽度换行后占用的范围
     */
    public static RectF measureTextArea(Context context,
                                        String fontName,
                                        float fontSize,
                                        String text,
                                        int originalLimitsWith,
                                        PointF startPoint) {
        // originalLimitsWith is the wrap width itself, and it must be positive.
        if(context == null || fontSize <= 0 || TextUtils.isEmpty(text) || startPoint == null || originalLimitsWith <= 0){
            return new RectF();
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(fontSize);
        textPaint.setTypeface(CPDFTextAttribute.FontNameHelper.getTypeface(context, fontName));
        StaticLayout staticLayout = CPDFTextUtils.getStaticLayout(text, textPaint,
                originalLimitsWith, Layout.Alignment.ALIGN_NORMAL,
                1.0F, 0.0F, true);
        if (staticLayout == null) {
            return new RectF();
        }
        float maxWidth = 0;
        for (int i = 0; i < staticLayout.getLineCount(); i++) {
            maxWidth = Math.max(maxWidth,staticLayout.getLineWidth(i));
        }
        return new RectF(startPoint.x, startPoint.y, startPoint.x + maxWidth, startPoint.y + staticLayout.getHeight());
    }


    /**
     * Create a multi line text layout using TextPaint
     *
     * 使用 TextPaint 创建多行文本布局
     */
    public static StaticLayout getStaticLayout(CharSequence source, TextPaint paint, int originalLimitsWith,
                                               Layout.Alignment align, float spacingmult, float spacingadd,
                                               boolean includepad) {
        if (source == null || paint == null || originalLimitsWith <= 0 || align == null) {
            return null;
        }
        StaticLayout staticLayout;
        // From API 23 the Builder is used with only the alignment set. spacingmult, spacingadd and
        // includepad take effect only in the older constructor branch.
        if (Build.VERSION.SDK_INT >= 23) {
            StaticLayout.Builder builder = StaticLayout.Builder.obtain(source,0,source.length(),paint,originalLimitsWith);
            staticLayout =  builder.setAlignment(align).build();
        } else {
            staticLayout = new StaticLayout(source, paint, originalLimitsWith,
                    align, spacingmult, spacingadd,
                    includepad);
        }
        return staticLayout;
    }


    /**
     * 获取单行文本 Bounds,默认从（0,0）开始，区域面积最大
     */
    public static RectF getSingleLineTextNormalBounds(TextPaint textPaint,String text){
        if(textPaint == null || TextUtils.isEmpty(text)){
            return new RectF();
        }
        // The width is the advance width from measureText. The height is bottom minus top of the
        // font metrics, the full line box of the font, which does not depend on which glyphs the
        // text holds.
        RectF rectF = new RectF(0,0,0,0);
        rectF.right = textPaint.measureText(text);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        rectF.bottom = metrics.bottom - metrics.top;
        return rectF;
    }

    public static Rect getTextSmallestBounds(TextPaint textPaint, String text){
        if(textPaint== null || TextUtils.isEmpty(text)){
            return new Rect();
        }
        Rect rect = new Rect();
        // getTextBounds fills the tight box around the drawn glyphs, measured from a baseline at
        // the origin, so top is usually negative.
        textPaint.getTextBounds(text,0,text.length(),rect);
        return rect;
    }

    /**
     * Set clipboard content
     *
     * 设置剪贴板内容
     */
    public static void setClipData(@NonNull Context context,@Nullable String title, String content) {
        if(context == null){
            return;
        }
        if(title == null){
            // A null title is replaced with a fixed label, because ClipData needs a label. The
            // content itself is passed as given.
            title = "BririZo";
        }
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText(title, content);
        // setPrimaryClip replaces whatever clip was there before.
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Get clipboard content
     *
     * 获取剪贴板内容
     */
    public static String getClipData(@NonNull Context context){
        if(context == null){
            return "";
        }
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboardManager.getPrimaryClip();
        if (null == clip) {
            return "";
        }
        // Only the first item of the clip is read. An item with no text, such as a Uri-only item,
        // gives an empty string.
        ClipData.Item item = clip.getItemAt(0);
        if (null == item.getText()) {
            return "";
        }
        return item.getText().toString();
    }

    /**
     * Get filtered text content
     *
     * 获取经过 Emoji 表情过滤码的文本
     */
    public static String filterEmoji(String original) {
        if (original == null){
            return null;
        }
        // Every match of the emoji pattern is removed. A null input returns null, and text with no
        // match returns an equal string.
        return CPDFEditTextUtils.COMPREHENSIVE_EMOJI_PATTERN.matcher(original).replaceAll("");
    }


}
