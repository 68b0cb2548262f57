// Stand-in for the Amazon Appstore in-app purchasing SDK, called members only. It takes no payment:
// a purchase answers FAILED, product data lists each SKU asked for with no price, purchase updates
// are SUCCESSFUL and empty, user data FAILED.
package com.amazon.device.iap.model;

import com.amazon.device.iap.internal.model.ProductBuilder;

public final class Product {
    private final String sku;
    private final ProductType productType;
    private final String price;
    private final String title;
    private final String description;
    private final String smallIconUrl;
    private final CoinsReward coinsReward;

    public Product(ProductBuilder builder) {
        this.sku = builder.getSku();
        this.productType = builder.getProductType();
        this.price = builder.getPrice();
        this.title = builder.getTitle();
        this.description = builder.getDescription();
        this.smallIconUrl = builder.getSmallIconUrl();
        this.coinsReward = new CoinsReward(builder.getCoinsRewardAmount());
    }

    public String getSku() {
        return sku;
    }

    public ProductType getProductType() {
        return productType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSmallIconUrl() {
        return smallIconUrl;
    }

    public CoinsReward getCoinsReward() {
        return coinsReward;
    }

    @Override
    public String toString() {
        return "Product(" + sku + ", " + productType + ")";
    }
}
