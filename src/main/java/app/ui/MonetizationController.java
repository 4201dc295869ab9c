package app.ui;

/**
 * What the header's purchase buttons need from MainActivity.monetization, the kind-11 StateHolder
 * that implements it.
 */
public interface MonetizationController {
    void startPurchase();
}
