/*
 * Compares a baseline PNG with a new screenshot pixel by pixel and draws a red-on-faded overlay in
 * the same pass. compare reads both images and rejects unreadable or differently sized pairs as
 * not comparable. It counts pixels outside the masked rectangles where any RGB channel differs
 * beyond the tolerance, and passes when that percentage is at most the allowed value. masksOf
 * turns loosely typed config maps into Mask records, and inMask converts them from percent to
 * pixel coordinates for the image size.
 */
package com.galbevio.ui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * 视觉回归像素比对（基于 Java 内建 ImageIO）。
 *
 * <p>基线 PNG 与本次截图须等尺寸，否则不可比对。逐像素比：差异像素 = RGB 任一通道差值超容差
 * ({@link #CHANNEL_TOLERANCE})；masks 矩形（百分比坐标）覆盖的像素不计入。
 * 判定：差异占比 ≤ 允许阈值即通过。
 *
 * <p>差异叠加图：底图为基线像素与白色按 3:1 混合变浅，差异像素染纯红；比对与渲染在同一轮像素扫描中完成。
 */
public final class UiPixelDiff {

    /** 单通道容差（0~255 差值 ≤ 此值不算差异）。 */
    public static final int CHANNEL_TOLERANCE = 16;

    private UiPixelDiff() {}

    /** masks 矩形（百分比坐标）。 */
    public record Mask(double x, double y, double w, double h) {}

    /**
     * 比对结果。comparable=false 时 error 说明无法执行（尺寸不一致/读图失败）。
     * diffRatioPct 差异占比百分比；diffPixels 绝对差异像素数。
     */
    public record Result(boolean comparable, boolean pass, double diffRatioPct, long diffPixels, long totalPixels, String error) {
        /** 差异占比保留两位小数（如 0.42）。 */
        public double ratioPct() {
            // Rounds to two decimals, for example 0.4263 becomes round(42.63)/100 = 0.43.
            return Math.round(diffRatioPct * 100.0) / 100.0;
        }
    }

    /**
     * @param baseline 基线 PNG 路径
     * @param actual 本次截图路径
     * @param masks 屏蔽矩形（百分比坐标），命中区域差异不计
     * @param allowedPct 允许差异占比（%）
     * @param diffOut 差异叠加图输出路径
     */
    public static Result compare(Path baseline, Path actual, List<Mask> masks, double allowedPct, Path diffOut) {
        java.awt.image.BufferedImage a;
        java.awt.image.BufferedImage b;
        try {
            a = ImageIO.read(baseline.toFile());
            b = ImageIO.read(actual.toFile());
        } catch (IOException e) {
            return new Result(false, false, 0, 0, 0, "截图读取失败: " + e.getMessage());
        }
        // ImageIO.read returns null when no registered reader recognises the data, and that case
        // is treated as not comparable.
        if (a == null || b == null) {
            return new Result(false, false, 0, 0, 0, "截图解码失败（非 PNG 数据）");
        }
        if (a.getWidth() != b.getWidth() || a.getHeight() != b.getHeight()) {
            return new Result(false, false, 0, 0, 0,
                "基线与实际截图尺寸不一致：基线 " + a.getWidth() + "×" + a.getHeight()
                    + "，实际 " + b.getWidth() + "×" + b.getHeight() + "（viewport 应固定，请重录基线）");
        }
        List<Mask> rects = masks == null ? List.of() : masks;
        int w = a.getWidth();
        int h = a.getHeight();
        // The pixel count is a long so that width times height cannot overflow an int.
        long total = (long) w * h;
        long diff = 0;
        // 叠加图 = 基线像素变浅后，差异像素染纯红（#FF0000）
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int ca = a.getRGB(x, y);
                int cb = b.getRGB(x, y);
                boolean isDiff = false;
                // Identical or masked pixels skip the channel math and are drawn faded, and only
                // R, G and B are compared, so alpha is ignored. For example, deltas of 16,0,0 stay
                // within tolerance, while 17 on any one channel counts as a difference.
                if (ca != cb && !inMask(rects, x, y, w, h)) {
                    int dr = Math.abs(((ca >> 16) & 0xff) - ((cb >> 16) & 0xff));
                    int dg = Math.abs(((ca >> 8) & 0xff) - ((cb >> 8) & 0xff));
                    int db = Math.abs((ca & 0xff) - (cb & 0xff));
                    isDiff = !(dr <= CHANNEL_TOLERANCE && dg <= CHANNEL_TOLERANCE && db <= CHANNEL_TOLERANCE);
                }
                if (isDiff) {
                    diff++;
                    out.setRGB(x, y, 0xFF0000);   // 纯红
                } else {
                    out.setRGB(x, y, fade(ca));   // 基线像素变浅
                }
            }
        }
        // Example: 1,000 differing pixels in a 1000×500 image give 1000*100/500000 = 0.2 percent;
        // a zero-size image gives 0.
        double ratio = total == 0 ? 0 : (diff * 100.0 / total);
        try {
            ImageIO.write(out, "png", diffOut.toFile());
        } catch (IOException ignored) {
            // 叠加图写失败不影响判定
        }
        // Pass uses the unrounded ratio, so 0.204 fails a threshold of 0.2 even though ratioPct
        // shows 0.2.
        boolean pass = ratio <= allowedPct;
        return new Result(true, pass, ratio, diff, total,
            pass ? null : String.format("差异 %.2f%% 超过阈值 %.2f%%", ratio, allowedPct));
    }

    /** 从 masks 配置（List of {x,y,w,h} 的 Map）取屏蔽区域；非法项忽略。 */
    public static List<Mask> masksOf(Object masksRaw) {
        List<Mask> out = new ArrayList<>();
        if (!(masksRaw instanceof List<?> list)) {
            return out;
        }
        for (Object o : list) {
            if (!(o instanceof Map<?, ?> m)) {
                continue;
            }
            try {
                // num accepts numbers or numeric strings; a missing key becomes the text null,
                // which parseDouble rejects, so that whole mask is dropped.
                out.add(new Mask(num(m.get("x")), num(m.get("y")), num(m.get("w")), num(m.get("h"))));
            } catch (Exception ignored) {
                // 非法 mask 忽略（不让一个坏 mask 阻断比对）
            }
        }
        return out;
    }

    private static double num(Object v) {
        if (v instanceof Number n) {
            return n.doubleValue();
        }
        return Double.parseDouble(String.valueOf(v));
    }

    /** 像素是否落在任一 mask 矩形内（百分比坐标换算到像素）。 */
    private static boolean inMask(List<Mask> rects, int x, int y, int w, int h) {
        for (Mask m : rects) {
            double mx = m.x() / 100.0 * w;
            double my = m.y() / 100.0 * h;
            double mw = m.w() / 100.0 * w;
            double mh = m.h() / 100.0 * h;
            // Left and top edges are inclusive and right and bottom exclusive; for example, x=10,
            // w=20 on a 200-wide image covers columns 20 to 59.
            if (x >= mx && x < mx + mw && y >= my && y < my + mh) {
                return true;
            }
        }
        return false;
    }

    /** RGB 变浅：每通道与白色(255)按 3:1 混合，整体变浅，纯红叠加其上更显眼。 */
    private static int fade(int rgb) {
        int r = (rgb >> 16) & 0xff;
        int g = (rgb >> 8) & 0xff;
        int b = rgb & 0xff;
        // Example: 0 becomes (0+255)/4 = 63 and 255 stays 255, so every faded channel lands in
        // 63..255.
        r = (r * 3 + 255) / 4;
        g = (g * 3 + 255) / 4;
        b = (b * 3 + 255) / 4;
        return (r << 16) | (g << 8) | b;
    }
}
