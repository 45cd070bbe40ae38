package com.ixvevo.android.discover.purchasing;

/**
 * A product as the store sells it. Stores that give no amount or currency leave those null.
 */
public class Product {

    public enum Type {
        SINGLE,
        SUBSCRIPTION
    }

    public final String id;

    public final String price;

    public final String priceAmountMicros;

    public final String priceCurrencyCode;

    public final String description;

    public Product(final String id, final String price, final String priceAmountMicros,
        final String priceCurrencyCode, final String description) {
        this.id = id;
        this.price = price;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.description = description;
    }
}
