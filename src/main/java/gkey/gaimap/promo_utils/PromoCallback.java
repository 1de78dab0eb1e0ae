package gkey.gaimap.promo_utils;

/** Replies to buy_coupon, delivered by the socket client to Coupon.currentCoupon. */
public interface PromoCallback {
    void onCouponBought(String promoCode);

    /**
     * buy_coupon failed; code is the numeric error from the reply.
     */
    void onCouponError(int code);
}
