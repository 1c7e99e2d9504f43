// Stand-in for Unity LevelPlay LevelPlayReward: an opaque value.
package com.unity3d.mediation.rewarded;

public class LevelPlayReward {
}
