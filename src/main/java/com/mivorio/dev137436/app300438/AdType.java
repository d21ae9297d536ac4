package com.mivorio.dev137436.app300438;

/**
 * The ad networks, as the helpers' getType() reports them: NONE for the NoOp helpers, ADMOB for
 * InterstitialAdMob.
 */
public final class AdType {
    public static final int NONE = 0;
    public static final int ADMOB = 1;

    private AdType() {
    }
}
