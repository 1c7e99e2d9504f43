/*
 * Turns configuration text into an ordered list of BannerManager.BannerStep entries, each holding
 * a banner type and an optional planned number, and edits such lists in place. parse and
 * fallbackForSpecific each return a new ArrayList that the in-place helpers can then change.
 * enforceTailConstraints adds or strips the cross-promo step, and removeAdmobSteps strips the
 * NATIVE and STANDARD steps.
 */
package com.torvetro.gunsounds.ads.banner;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torvetro.gunsounds.ads.model.BannerType;

import java.util.ArrayList;
import java.util.List;

public final class BannerPattern {

    private BannerPattern() {}

    @NonNull
    public static List<BannerManager.BannerStep> parse(@Nullable String raw) {
        List<BannerManager.BannerStep> out = new ArrayList<>();
        if (raw == null) return out;
        String normalized = raw.replace("\n", ",").replace(";", ",").replace("|", ",");
        for (String tok : normalized.split(",")) {
            String t = tok == null ? "" : tok.trim();
            if (t.isEmpty()) continue;
            // Only the first two colon parts are read, so "NATIVE:1:x" plans 1. "NATIVE:" splits
            // into a single part because split drops trailing empty strings, so its spec becomes
            // "*".
            String[] parts = t.split(":");
            String base = parts[0].trim();
            String spec = (parts.length > 1) ? parts[1].trim() : "*";
            BannerType type;
            try {
                // valueOf needs the exact constant name, case included; an unknown name throws and
                // the token is dropped.
                type = BannerType.valueOf(base);
            } catch (Throwable ignored) {
                continue;
            }
            if ("*".equals(spec) || spec.isEmpty()) {
                out.add(new BannerManager.BannerStep(type, null));
            } else {
                try {
                    // Any integer is kept as written, negative values included.
                    int planned = Integer.parseInt(spec);
                    out.add(new BannerManager.BannerStep(type, planned));
                } catch (Throwable ignored) {
                    out.add(new BannerManager.BannerStep(type, null));
                }
            }
        }
        return out;
    }

    @NonNull
    public static List<BannerManager.BannerStep> fallbackForSpecific(@Nullable String spec) {
        String s = spec == null ? "" : spec.trim();
        List<BannerManager.BannerStep> out = new ArrayList<>();
        // предпочитаем LevelPlay (позиции 0–3), затем NATIVE/STANDARD
        out.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 0));
        out.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 1));
        out.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 2));
        out.add(new BannerManager.BannerStep(BannerType.LEVELPLAY, 3));
        out.add(new BannerManager.BannerStep(BannerType.NATIVE, 2));
        out.add(new BannerManager.BannerStep(BannerType.STANDARD, 2));
        out.add(new BannerManager.BannerStep(BannerType.NATIVE, 1));
        out.add(new BannerManager.BannerStep(BannerType.STANDARD, 1));
        out.add(new BannerManager.BannerStep(BannerType.NATIVE, 0));
        out.add(new BannerManager.BannerStep(BannerType.STANDARD, 0));
        return out;
    }

    /**
     * With crossEnabled, a CROSS_PROMO step with a null plan is appended at the end only if none
     * exists, so an existing one keeps its position. Otherwise every CROSS_PROMO step is removed.
     * The list must be mutable.
     */
    public static void enforceTailConstraints(@Nullable List<BannerManager.BannerStep> steps, boolean crossEnabled) {
        if (steps == null) return;
        if (crossEnabled) {
            if (!containsType(steps, BannerType.CROSS_PROMO)) {
                steps.add(new BannerManager.BannerStep(BannerType.CROSS_PROMO, null));
            }
        } else {
            removeType(steps, BannerType.CROSS_PROMO);
        }
    }

    public static void removeAdmobSteps(@Nullable List<BannerManager.BannerStep> steps) {
        if (steps == null) return;
        removeType(steps, BannerType.NATIVE);
        removeType(steps, BannerType.STANDARD);
    }

    public static void applyBuildFlags(@Nullable List<BannerManager.BannerStep> steps) {
    }

    private static boolean containsType(List<BannerManager.BannerStep> steps, BannerType type) {
        if (steps == null || type == null) return false;
        for (BannerManager.BannerStep s : steps) {
            if (s != null && s.type == type) return true;
        }
        return false;
    }

    private static void removeType(List<BannerManager.BannerStep> steps, BannerType type) {
        if (steps == null || type == null) return;
        // Walking from the end means a removal never shifts indices still to be visited, so
        // adjacent matches are all removed.
        for (int i = steps.size() - 1; i >= 0; i--) {
            BannerManager.BannerStep s = steps.get(i);
            if (s != null && s.type == type) {
                steps.remove(i);
            }
        }
    }
}
