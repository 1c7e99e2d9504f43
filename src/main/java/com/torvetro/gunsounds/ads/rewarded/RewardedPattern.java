/*
 * Turns a configuration string into an ordered list of rewarded steps, provides a fixed fallback
 * order, and edits step lists in place by type. Parsing skips entries whose type name is not a
 * RewardedType constant. enforceTailConstraints and removeAdmobSteps change the caller's list
 * rather than returning a copy, so that list must be modifiable.
 */
package com.torvetro.gunsounds.ads.rewarded;

import com.torvetro.gunsounds.ads.model.RewardedType;

import java.util.ArrayList;
import java.util.List;

/** Patrón parsing + constraints */
public final class RewardedPattern {
    private RewardedPattern() {}

    /** Parsea: "LEVELPLAY:0, NATIVE:0, VIDEO:1, CROSS_PROMO:*" */
    public static List<RewardedManager.RewardedStep> parse(String raw) {
        List<RewardedManager.RewardedStep> out = new ArrayList<>();
        if (raw == null) return out;
        // Newlines, semicolons and pipes all become commas, so "LEVELPLAY:0;VIDEO:1|NATIVE" gives
        // three entries; empty pieces from doubled separators are skipped just below.
        String[] parts = raw.replace("\n", ",").replace(";", ",").replace("|", ",").split(",");
        for (String p : parts) {
            String s = (p == null) ? "" : p.trim();
            if (s.isEmpty()) continue;
            String[] typeAndIndex = s.split(":");
            String tName = typeAndIndex[0].trim();
            // No colon, an empty index or "*" all lead to any(type); for "VIDEO:1:2" only the 1 is
            // read.
            String idx = (typeAndIndex.length > 1) ? typeAndIndex[1].trim() : "*";
            RewardedType type;
            // valueOf is case sensitive and throws on unknown names, so an entry like "video:1" is
            // silently skipped.
            try { type = RewardedType.valueOf(tName); } catch (Throwable ignore) { continue; }
            if ("*".equals(idx) || idx.isEmpty()) out.add(RewardedManager.RewardedStep.any(type));
            else {
                // A non-numeric index like "VIDEO:x" still adds the step, as any(type), instead of
                // dropping it.
                try { out.add(RewardedManager.RewardedStep.of(type, Integer.parseInt(idx))); }
                catch (Throwable ignore) { out.add(RewardedManager.RewardedStep.any(type)); }
            }
        }
        return out;
    }

    /**
     * Returns a new ten-step list each call: LEVELPLAY 0 to 3, then NATIVE and VIDEO alternating
     * for indexes 0, 1 and 2.
     */
    public static List<RewardedManager.RewardedStep> fallbackForSpecific(String unused) {
        List<RewardedManager.RewardedStep> fb = new ArrayList<>();
        fb.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 0));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 1));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 2));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.LEVELPLAY, 3));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.NATIVE, 0));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.VIDEO, 0));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.NATIVE, 1));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.VIDEO, 1));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.NATIVE, 2));
        fb.add(RewardedManager.RewardedStep.of(RewardedType.VIDEO, 2));


        return fb;
    }

    /**
     * Appends a CROSS_PROMO step only when enabled and none is present, so an existing one keeps
     * its place; when disabled, every CROSS_PROMO step is removed.
     */
    public static void enforceTailConstraints(List<RewardedManager.RewardedStep> steps,
                                              boolean crossPromoEnabled) {
        if (steps == null) return;
        if (crossPromoEnabled && !containsType(steps, RewardedType.CROSS_PROMO)) {
            steps.add(RewardedManager.RewardedStep.any(RewardedType.CROSS_PROMO));
        }
        if (!crossPromoEnabled) removeType(steps, RewardedType.CROSS_PROMO);
    }

    public static void removeAdmobSteps(List<RewardedManager.RewardedStep> steps) {
        if (steps == null) return;
        removeType(steps, RewardedType.NATIVE);
        removeType(steps, RewardedType.VIDEO);
    }

    private static boolean containsType(List<RewardedManager.RewardedStep> steps, RewardedType t) {
        if (steps == null || t == null) return false;
        for (RewardedManager.RewardedStep s : steps) if (s != null && s.type == t) return true;
        return false;
    }

    private static void removeType(List<RewardedManager.RewardedStep> steps, RewardedType t) {
        if (steps == null || t == null) return;
        // Iterates from the end so each removal does not shift entries not yet checked.
        for (int i = steps.size() - 1; i >= 0; i--) {
            RewardedManager.RewardedStep s = steps.get(i);
            if (s != null && s.type == t) steps.remove(i);
        }
    }
}
