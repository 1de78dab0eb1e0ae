/*
 * One coupon, built only through its Builder. It is Serializable so the whole object can travel as
 * an Intent extra; every field is a primitive or a String. Derived values: getAutocoins is the
 * cost as text (cost 250 gives "250"), and getTransitionName depends only on the id (id 42 gives
 * "coupon_img_42"). Screens that share an item therefore agree on its transition name.
 */
package gkey.gaimap.promo_utils;

import java.io.Serializable;

/**
 * One coupon of the catalogue; a bought one also carries its promo code. Passed to Coupon as the
 * extra EXTRA_PROMO_ITEM.
 */
public class CouponItem implements Serializable {
    private int id;
    private String imageUrl;
    private String title;
    private String description;
    private String discount;
    private String company;
    private int position;
    private int cost;
    private String promoCode;

    public int getId() { return id; }
    public String getImageUrl() { return imageUrl; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getDiscount() { return discount; }
    public String getCompany() { return company; }
    public int getPosition() { return position; }
    public int getCost() { return cost; }
    public String getPromoCode() { return promoCode; }

    public String getAutocoins() { return String.valueOf(cost); }

    public String getTransitionName() { return "coupon_img_" + id; }

    /**
     * The builder mutates a single instance, and build returns that same object each time.
     */
    public static class Builder {
        private final CouponItem item = new CouponItem();

        public Builder id(int id) { item.id = id; return this; }
        public Builder imageUrl(String imageUrl) { item.imageUrl = imageUrl; return this; }
        public Builder title(String title) { item.title = title; return this; }
        public Builder description(String description) { item.description = description; return this; }
        public Builder discount(String discount) { item.discount = discount; return this; }
        public Builder company(String company) { item.company = company; return this; }
        public Builder position(int position) { item.position = position; return this; }
        public Builder cost(int cost) { item.cost = cost; return this; }
        public Builder promoCode(String promoCode) { item.promoCode = promoCode; return this; }
        public CouponItem build() { return item; }
    }
}
