// Stand-in for Unity LevelPlay LevelPlayConfiguration: an opaque value.
package com.unity3d.mediation;

public class LevelPlayConfiguration {
}
