/*
 * Declares paired realmGet$ and realmSet$ accessors for a stored credit card: identifiers,
 * timestamps, customer token, payment method, owning user id, brand, last four digits, expiry
 * month and year, and cvc. The primitive long and int fields can never be null. The boxed Long
 * timestamps can hold null.
 */
package io.realm;

public interface CreditCardRealmProxyInterface {
    public long realmGet$objectId();
    public void realmSet$objectId(long value);
    public Long realmGet$createdAt();
    public void realmSet$createdAt(Long value);
    public Long realmGet$updatedAt();
    public void realmSet$updatedAt(Long value);
    public String realmGet$customerToken();
    public void realmSet$customerToken(String value);
    public String realmGet$paymentMethod();
    public void realmSet$paymentMethod(String value);
    public long realmGet$userId();
    public void realmSet$userId(long value);
    public String realmGet$brand();
    public void realmSet$brand(String value);
    public String realmGet$last4();
    public void realmSet$last4(String value);
    public int realmGet$expMonth();
    public void realmSet$expMonth(int value);
    public int realmGet$expYear();
    public void realmSet$expYear(int value);
    public String realmGet$cvc();
    public void realmSet$cvc(String value);
}
