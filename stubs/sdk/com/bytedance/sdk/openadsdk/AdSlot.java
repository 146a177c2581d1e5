package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's AdSlot: a builder that keeps the values the app sets. */
public class AdSlot {
    public String codeId;
    public TTAdLoadType adLoadType;
    public int rewardAmount;
    public String rewardName;

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) {
            slot.codeId = codeId;
            return this;
        }

        public Builder setSupportDeepLink(boolean support) {
            return this;
        }

        public Builder setImageAcceptedSize(int width, int height) {
            return this;
        }

        public Builder setExpressViewAcceptedSize(float width, float height) {
            return this;
        }

        public Builder setAdLoadType(TTAdLoadType type) {
            slot.adLoadType = type;
            return this;
        }

        public Builder setRewardAmount(int amount) {
            slot.rewardAmount = amount;
            return this;
        }

        public Builder setRewardName(String name) {
            slot.rewardName = name;
            return this;
        }

        public AdSlot build() {
            return slot;
        }
    }
}
