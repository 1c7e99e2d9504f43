/*
 * Turns a text pattern into a list of InterstitialStep values and edits such lists in place. parse
 * reads tokens of the form TYPE or TYPE:index, separated by commas, newlines, semicolons or bars,
 * and drops tokens it cannot read. fallbackForSpecific builds a fixed order of steps. The
 * remaining methods add or remove CROSS_PROMO steps, or strip NATIVE and STANDARD steps.
 */
package com.torvetro.gunsounds.ads.interstitial;

import com.torvetro.gunsounds.ads.model.InterstitialType;

import java.util.ArrayList;
import java.util.List;

/**
 * Tiện ích PARSE & chuẩn hoá pattern interstitial (an toàn, không crash khi chuỗi rỗng).
 *
 * <p>Hỗ trợ các pattern dạng:
 * <pre>
 *   STANDARD:0,NATIVE:1,STANDARD:2,LEVELPLAY:0,STANDARD:3
 *   CROSS_PROMO:*
 *   NATIVE:2,CROSS_PROMO:*
 * </pre>
 * Quy ước:
 *  - Token chứa "*": không cần index (mặc định xoay mọc)
 *  - Token có index: dùng đúng index đó
 */
public final class InterstitialPattern {

    private InterstitialPattern() {}

    /**
     * Null gives an empty list and blank tokens are skipped. For "NATIVE:2;CROSS_PROMO|STANDARD:x"
     * the result is NATIVE:2, CROSS_PROMO:* and STANDARD:*.
     */
    public static List<InterstitialManager.InterstitialStep> parse(String raw) {
        List<InterstitialManager.InterstitialStep> out = new ArrayList<>();
        if (raw == null) return out;

        // Newlines, semicolons and bars are all turned into commas first, so a single split on
        // commas covers every separator.
        String[] tokens = raw.replace("\n", ",")
                .replace(";", ",")
                .replace("|", ",")
                .split(",");

        for (String tok : tokens) {
            String s = tok == null ? "" : tok.trim();
            if (s.isEmpty()) continue;

            // Extra colon parts are ignored, so "NATIVE:1:9" yields NATIVE:1.
            String[] parts = s.split(":");
            String tname = parts[0].trim();
            String idxStr = parts.length > 1 ? parts[1].trim() : "*";

            InterstitialType type;
            // valueOf is case-sensitive and needs the exact constant name, so "native" or any
            // unknown name drops the token.
            try { type = InterstitialType.valueOf(tname); }
            catch (Throwable ignore) { continue; }

            // Both "*" and an empty index such as "NATIVE:" produce an index-free step.
            if ("*".equals(idxStr) || idxStr.isEmpty()) {
                out.add(InterstitialManager.InterstitialStep.any(type));
            } else {
                try {
                    // Any integer is accepted, including negatives such as "-1"; range checks are
                    // left to whoever uses the step.
                    int idx = Integer.parseInt(idxStr);
                    out.add(InterstitialManager.InterstitialStep.of(type, idx));
                } catch (Throwable ignore) {
                    out.add(InterstitialManager.InterstitialStep.any(type));
                }
            }
        }
        return out;
    }

    /**
     * Returns a new mutable list of ten steps on each call, so callers may edit it.
     */
    public static List<InterstitialManager.InterstitialStep> fallbackForSpecific(String specific) {
        String s = specific == null ? "" : specific.trim();
        List<InterstitialManager.InterstitialStep> fb = new ArrayList<>();
        // Một fallback "tẩm" ưu tiên LEVELPLAY tối đa 3, rồi NATIVE/STANDARD cuối
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 0));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 1));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 2));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.LEVELPLAY, 3));

        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.NATIVE, 0));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.STANDARD, 0));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.NATIVE, 1));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.STANDARD, 1));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.NATIVE, 2));
        fb.add(InterstitialManager.InterstitialStep.of(InterstitialType.STANDARD, 2));
        return fb;
    }

    /** Bảo đảm ràng buộc cuối: thêm CROSS_PROMO vào cuối nếu thiếu, hoặc loại bỏ CROSS_PROMO nếu tắt. */
    public static void enforceTailConstraints(List<InterstitialManager.InterstitialStep> steps,
                                              boolean ensureCrossPromoAtTail) {
        if (steps == null) return;
        if (ensureCrossPromoAtTail && !containsType(steps, InterstitialType.CROSS_PROMO)) {
            steps.add(InterstitialManager.InterstitialStep.any(InterstitialType.CROSS_PROMO));
        }
        if (!ensureCrossPromoAtTail) {
            removeType(steps, InterstitialType.CROSS_PROMO);
        }
    }

    /**
     * Edits the given list in place; the list must support remove.
     */
    public static void removeAdmobSteps(List<InterstitialManager.InterstitialStep> steps) {
        if (steps == null) return;
        removeType(steps, InterstitialType.NATIVE);
        removeType(steps, InterstitialType.STANDARD);
    }

    private static boolean containsType(List<InterstitialManager.InterstitialStep> steps, InterstitialType t) {
        if (steps == null || t == null) return false;
        for (InterstitialManager.InterstitialStep st : steps) {
            if (st != null && st.type == t) return true;
        }
        return false;
    }

    /**
     * Walking from the end means removing an element does not shift the positions still to be
     * visited.
     */
    private static void removeType(List<InterstitialManager.InterstitialStep> steps, InterstitialType t) {
        if (steps == null || t == null) return;
        for (int i = steps.size() - 1; i >= 0; i--) {
            InterstitialManager.InterstitialStep st = steps.get(i);
            if (st != null && st.type == t) steps.remove(i);
        }
    }
}
