/*
 * Stand-in for the Amazon in-app purchasing SDK v1 class com.amazon.inapp.purchasing.Offset, which cannot be had
 * here: where a purchase updates request starts. PurchasingManager answers every request in one page.
 */
package com.amazon.inapp.purchasing;

public final class Offset {

    public static final Offset BEGINNING = new Offset();

    private Offset() {
    }
}
