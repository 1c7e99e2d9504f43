/*
 * Contract for one rewarded ad source of a single RewardedType: loading by optional index,
 * readiness checks, showing with a timeout, and releasing resources.
 */
package com.torvetro.gunsounds.ads.rewarded;

import com.torvetro.gunsounds.ads.model.RewardedType;

import java.util.List;

interface RewardedProvider {
    RewardedType type();
    boolean isEnabled();
    void loadIfNeeded(Integer index);
    boolean hasAnyReady();

    /** ¿Puede intentar show sin recargar? */
    boolean canAttempt(Integer index);

    void loadAllIfNeeded(List<String> levels);

    boolean show(Integer desiredIndex, long timeoutMs);

    /** Libera recursos/cancela timers. */
    void destroy();
}
