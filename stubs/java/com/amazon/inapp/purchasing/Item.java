/*
 * Stand-in for the Amazon in-app purchasing SDK v1 class com.amazon.inapp.purchasing.Item, which cannot be had here:
 * a product of PurchasingManager's catalogue, with the getters the app calls.
 */
package com.amazon.inapp.purchasing;

public class Item {

    public enum ItemType {
        CONSUMABLE,
        ENTITLED,
        SUBSCRIPTION
    }

    private final String _sku;
    private final ItemType _itemType;
    private final String _price;
    private final String _description;

    Item(String sku, ItemType itemType, String price, String description) {
        _sku = sku;
        _itemType = itemType;
        _price = price;
        _description = description;
    }

    public String getSku() {
        return _sku;
    }

    public ItemType getItemType() {
        return _itemType;
    }

    public String getPrice() {
        return _price;
    }

    public String getDescription() {
        return _description;
    }
}
