/*
 * Turns color strings into Android ARGB ints and does small arithmetic on packed color ints. Every
 * parser first returns a default for null or empty input. It then expands shorthand hex or moves a
 * trailing alpha to the front, giving the #RRGGBB or #AARRGGBB form that Color.parseColor reads.
 * The parseColor and parseRGBA families turn parse failures into the default. parseRGB lets them
 * throw, and parseRGBSafely wraps it to catch them. The remaining methods blend, darken or
 * byte-rotate colors and judge light against dark by luminance.
 */
package com.syvonix.lib.applet.utils;

import android.graphics.Color;
import android.text.TextUtils;

@SuppressWarnings("unused")
public class ColorUtil {

    private ColorUtil() {
    }

    /**
     * Draws newColor over existingColor using newColor's alpha. Each channel is the rounded new
     * part plus the rounded old part. Example: 0x80FF0000 over 0xFF0000FF gives a weight of
     * 128/255 ≈ 0.502. Red becomes round(255·0.502)=128 and blue becomes round(255·0.498)=127, so
     * the result is 0xFF80007F.
     */
    public static int composeColor(int newColor, int existingColor) {
        int A, R, G, B;
        A = Color.alpha(newColor);
        R = Color.red(newColor);
        G = Color.green(newColor);
        B = Color.blue(newColor);

        // The two weights always add up to 1, so a fully opaque newColor replaces the existing
        // color and a fully transparent one leaves it as it was.
        float newAlpha = A / 255.0F;
        float existingAlpha = 1.0F - newAlpha;

        // Averages the two colors
        R = (int) (R * newAlpha + 0.5) + (int) (Color.red(existingColor) * existingAlpha + 0.5);
        G = (int) (G * newAlpha + 0.5) + (int) (Color.green(existingColor) * existingAlpha + 0.5);
        B = (int) (B * newAlpha + 0.5) + (int) (Color.blue(existingColor) * existingAlpha + 0.5);

        // Alpha is forced to 0xFF, so the blended result is always opaque whatever the inputs'
        // alpha. The channels are packed into bytes 2, 1 and 0.
        return B | (R << 16 | 0xff000000 | G << 8);
    }


    /**
     * Uses Rec. 601 luma weights and ignores alpha. A color counts as light when luma is above
     * 127.5. Gray 128 gives darkness ≈ 0.498, so it is light. Gray 127 gives ≈ 0.502, so it is
     * dark.
     */
    public static boolean isLightColor(int color) {
        double darkness = 1 - (0.299 * Color.red(color) + 0.587 * Color.green(color)
                + 0.114 * Color.blue(color)) / 255;
        return darkness < 0.5;
    }

    /**
     * 安全地解析颜色（#FFFFFF/red），解析失败返回透明色
     * <p>
     * 支持以下格式：
     * <ul>
     * <li>#AARRGGBB</li>
     * <li>#RRGGBB</li>
     * <li>standard color names</li>
     * </ul>
     */
    public static int parseColor(String colorString) {
        // Never throws for a bad string, because the two-argument overload catches parse errors
        // and returns Color.TRANSPARENT.
        return parseColor(colorString, Color.TRANSPARENT);
    }

    /**
     * 解析颜色（#FFFFFF/#123456/red），忽略透明度，解析失败抛出异常
     * <p>
     * 支持以下格式：
     * <ul>
     * <li>#RGB</li>
     * <li>#RGBA</li>
     * <li>#RRGGBB</li>
     * <li>#RRGGBBAA</li>
     * <li>standard color names</li>
     * </ul>
     */
    public static int parseRGB(String colorString) {
        // Only null or empty input gets Color.TRANSPARENT here. Any other unparsable string throws
        // from Color.parseColor.
        return parseRGB(colorString, Color.TRANSPARENT);
    }

    /**
     * 解析颜色（#RGBA/#RRGGBBAA/#RRGGBB/red），透明度位于末尾
     * <p>
     * 支持以下格式：
     * <ul>
     * <li>#RGB</li>
     * <li>#RGBA</li>
     * <li>#RRGGBB</li>
     * <li>#RRGGBBAA</li>
     * <li>standard color names</li>
     * </ul>
     *
     * @param colorString #FFFFFFFF/#123456/red
     */
    public static int parseRGBA(String colorString) {
        // Bad input yields Color.TRANSPARENT rather than an exception, because every branch of the
        // overload ends in a catching parse.
        return parseRGBA(colorString, Color.TRANSPARENT);
    }

    /**
     * 安全地解析颜色（#FFFFFF/red），解析失败返回透明色
     */
    public static int parseRGBSafely(String color) {
        // Like parseRGB, but an unparsable string also becomes Color.TRANSPARENT.
        return parseRGBSafely(color, Color.TRANSPARENT);
    }

    /**
     * 安全地解析颜色（#FFFFFF/red），解析失败返回指定默认色
     *
     * @param colorString               #FFFFFF/red
     * @param defaultOnParseFailedColor 默认颜色
     *                                  <p>
     *                                  支持以下格式：
     *                                  <ul>
     *                                  <li>#AARRGGBB</li>
     *                                  <li>#RRGGBB</li>
     *                                  <li>standard color names</li>
     *                                  </ul>
     */
    public static int parseColor(String colorString, int defaultOnParseFailedColor) {
        if (TextUtils.isEmpty(colorString)) {
            return defaultOnParseFailedColor;
        } else if (colorString.charAt(0) == '#' && colorString.length() == 4) {
            char c1 = colorString.charAt(1);
            char c2 = colorString.charAt(2);
            char c3 = colorString.charAt(3);
            colorString = "#" + c1 + c1 + c2 + c2 + c3 + c3;
            return parseColor(colorString, defaultOnParseFailedColor);
        } else if (colorString.charAt(0) == '#' && colorString.length() == 5) {
            char c1 = colorString.charAt(1);
            char c2 = colorString.charAt(2);
            char c3 = colorString.charAt(3);
            char c4 = colorString.charAt(4);
            colorString = "#" + c1 + c1 + c2 + c2 + c3 + c3 + c4 + c4;
            return parseColor(colorString, defaultOnParseFailedColor);
        }

        try {
            // Color.parseColor reads #RRGGBB, #AARRGGBB and color names, and throws for anything
            // else. The catch turns that throw into the caller's default.
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return defaultOnParseFailedColor;
        }
    }

    /**
     * 解析颜色（#FFFFFF/red），忽略透明度，解析失败抛出异常
     *
     * @param defaultColor 颜色字符串为空时返回的颜色
     * @param colorString  #FFFFFF/#123456/red
     *                     <p>
     *                     支持以下格式：
     *                     <ul>
     *                     <li>#RGB</li>
     *                     <li>#RGBA</li>
     *                     <li>#RRGGBB</li>
     *                     <li>#RRGGBBAA</li>
     *                     <li>standard color names</li>
     *                     </ul>
     */
    private static int parseRGB(String colorString, int defaultColor) {
        if (TextUtils.isEmpty(colorString)) {
            return defaultColor;
        }

        // Lengths 4 and 5 both keep only the first three digits, so the alpha digit of '#f008' is
        // dropped and '#ff0000' is parsed.
        if (colorString.charAt(0) == '#' && (colorString.length() == 4 || colorString.length() == 5)) {
            char c1 = colorString.charAt(1);
            char c2 = colorString.charAt(2);
            char c3 = colorString.charAt(3);
            colorString = "#" + c1 + c1 + c2 + c2 + c3 + c3;
            return Color.parseColor(colorString);
        }

        // Any 9-character string is cut to its first 7 characters. For example, '#11223344'
        // becomes '#112233', which drops the trailing alpha byte.
        if (colorString.length() == 9) {
            // #RRGGBBAA，丢弃透明度
            return Color.parseColor(colorString.substring(0, 7));
        }

        // Unlike parseColor, there is no catch here, so an IllegalArgumentException reaches the
        // caller.
        return Color.parseColor(colorString);

    }

    /**
     * 解析紧凑的颜色，可能包含透明度信息
     * <p>
     * 支持以下格式：
     * <ul>
     * <li>#RGB</li>
     * <li>#RGBA</li>
     * <li>#RRGGBB</li>
     * <li>#RRGGBBAA</li>
     * <li>standard color names</li>
     * </ul>
     */
    public static int parseRGBA(String colorString, int defaultOnParseFailedColor) {
        if (TextUtils.isEmpty(colorString)) {
            return defaultOnParseFailedColor;
        }

        if (colorString.charAt(0) == '#' && colorString.length() == 4) {
            char c1 = colorString.charAt(1);
            char c2 = colorString.charAt(2);
            char c3 = colorString.charAt(3);
            colorString = "#" + c1 + c1 + c2 + c2 + c3 + c3;
            return parseColor(colorString, defaultOnParseFailedColor);
        }

        // The last digit becomes the leading alpha pair, and the first three digits become RR, GG
        // and BB. For example, '#f008' is rebuilt as '#88ff0000' before parsing.
        if (colorString.charAt(0) == '#' && colorString.length() == 5) {
            char alpha = colorString.charAt(1);
            char c2 = colorString.charAt(2);
            char c3 = colorString.charAt(3);
            char c4 = colorString.charAt(4);

            StringBuilder builder = new StringBuilder();
            builder.append('#');
            builder.append(c4);
            builder.append(c4);
            builder.append(alpha);
            builder.append(alpha);
            builder.append(c2);
            builder.append(c2);
            builder.append(c3);
            builder.append(c3);
            colorString = builder.toString();
            return parseColor(colorString, defaultOnParseFailedColor);
        }

        // Moves the last two digits to the front, so '#11223344' becomes '#44112233'. The
        // 9-character result then goes straight to Color.parseColor inside parseColor.
        if (colorString.charAt(0) == '#' && colorString.length() == 9) {
            // #RRGGBBAA -> #AARRGGBB
            StringBuilder builder = new StringBuilder();
            builder.append(colorString.charAt(0));
            builder.append(colorString.substring(7, 9));
            builder.append(colorString.substring(1, 7));
            colorString = builder.toString();
            return parseColor(colorString, defaultOnParseFailedColor);
        }

        // Strings in #RRGGBB form and color names already have the layout Color.parseColor
        // expects, so they are parsed without rewriting.
        try {
            return Color.parseColor(colorString);
        } catch (Exception e) {
            return defaultOnParseFailedColor;
        }
    }

    /**
     * Catches the IllegalArgumentException that parseRGB lets through, prints it and returns
     * defaultColor. Null or empty input also returns defaultColor, via parseRGB.
     */
    private static int parseRGBSafely(String color, int defaultColor) {
        try {
            return parseRGB(color, defaultColor);
        } catch (Exception e) {
            e.printStackTrace();
            return defaultColor;
        }
    }

    /**
     * Darkens color toward black by alpha/255, and the result is opaque. With alpha 0 the input is
     * returned as it is, keeping its own alpha. Example: 0xFF808080 with alpha 128 scales each
     * channel by ≈ 0.498, and 128·0.498+0.5 truncates to 64, so the result is 0xFF404040. Alpha
     * 255 gives opaque black.
     */
    public static int calculateColor(int color, int alpha) {
        if (alpha == 0) {
            return color;
        }
        float transparency = 1.0F - alpha / 255.0F;
        // Only the RGB bytes are read, so the input's own alpha byte has no effect on the darkened
        // result.
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        red = (int) (red * transparency + 0.5);
        green = (int) (green * transparency + 0.5);
        blue = (int) (blue * transparency + 0.5);
        return blue | 0xff000000 | green << 8 | red << 16;
    }

    /**
     * Rotates the int right by one byte, moving a trailing alpha byte to the top. 0x11223344
     * becomes 0x44000000 | 0x00112233 = 0x44112233. The unsigned shift keeps a high red byte from
     * sign-filling the alpha position.
     */
    public static int rgba2argb(int color) {
        return (color << 24) | (color >>> 8);
    }

}
