package com.qihoo.gamecenter.sdk.pay.model;

/**
 * A payment's answer.
 */
public class PayResponse {

    /** A finished payment: the amount paid and the coupon's part of it. */
    public static class Result {
        private final int amount;
        /**
         * This is part of amount, not added to it. With amount 100 and couponAmount 30, 70 was
         * paid by other means.
         */
        private final int couponAmount;

        public Result(int amount, int couponAmount) {
            this.amount = amount;
            this.couponAmount = couponAmount;
        }

        public int getAmount() {
            return amount;
        }

        public int getCouponAmount() {
            return couponAmount;
        }
    }
}
