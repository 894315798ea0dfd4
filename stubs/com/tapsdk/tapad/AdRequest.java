// Stand-in for the ad SDK's ad request (an ad service, not rebuilt): carries the space id and reward.
package com.tapsdk.tapad;

public final class AdRequest {

    public final long spaceId;
    public final String rewardName;
    public final int rewardAmount;

    private AdRequest(Builder builder) {
        spaceId = builder.spaceId;
        rewardName = builder.rewardName;
        rewardAmount = builder.rewardAmount;
    }

    public static final class Builder {
        private long spaceId;
        private String rewardName = "";
        private int rewardAmount;

        public Builder withSpaceId(long value) {
            spaceId = value;
            return this;
        }

        public Builder withRewardName(String value) {
            rewardName = value;
            return this;
        }

        public Builder withRewardAmount(int value) {
            rewardAmount = value;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
