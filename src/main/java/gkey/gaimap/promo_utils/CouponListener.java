package gkey.gaimap.promo_utils;

/** Coupon replies, delivered by the socket client to PromoActivity.instance. */
public interface CouponListener {
    /** The "coupons" answer as JSON text: {coupons: [...]}. */
    void onCouponsReceived(String json);

    /**
     * Takes the id of the coupon to remove.
     */
    void removeCoupon(int id);
}
