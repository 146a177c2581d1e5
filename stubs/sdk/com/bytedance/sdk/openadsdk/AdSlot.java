package com.bytedance.sdk.openadsdk;

/** Stand-in for Pangle's AdSlot: the builder the app calls; the stand-in ads read none of its values. */
public class AdSlot {

    /**
     * Each setter here ignores its argument and build returns an empty slot, unlike Pangle's
     * builder, which keeps the values.
     */
    public static class Builder {

        public Builder setCodeId(String codeId) {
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
            return this;
        }

        public Builder setRewardAmount(int amount) {
            return this;
        }

        public Builder setRewardName(String name) {
            return this;
        }

        public AdSlot build() {
            return new AdSlot();
        }
    }
}
