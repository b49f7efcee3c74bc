/*
 * A user's saved payment card, stored in Realm. It holds brand, last four digits, expiry and CVC,
 * plus the server's customer token and payment method. It is keyed by objectId and tied to a user
 * by userId. Each field has a realmGet$/realmSet$ pair, and every public getter and setter goes
 * through that pair rather than the field. getCreditCardNumberDescription turns a card into its
 * masked display text.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.CreditCardRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A saved card of a user: the card details plus the customer token from the server.
 */
public class CreditCard extends RealmObject implements CreditCardRealmProxyInterface {
    /**
     * Realm's primary key must be unique among stored cards. Adding a second card with the same
     * objectId fails unless it goes through an update such as copyToRealmOrUpdate.
     */
    @PrimaryKey
    private long objectId;
    /**
     * createdAt and updatedAt are boxed Longs, so either may be null.
     */
    private Long createdAt;
    private Long updatedAt;
    private String customerToken;
    private String paymentMethod;
    /**
     * A plain user id rather than a Realm link, so Realm does not check that the user exists.
     */
    private long userId;
    private String brand;
    private String last4;
    private int expMonth;
    private int expYear;
    private String cvc;

    /**
     * On a card managed by a Realm, Realm's proxy subclass overrides each realmGet$ and realmSet$
     * pair to read and write the stored row. These bodies, which use the plain fields, then run
     * only on unmanaged cards. The same holds for every pair below.
     */
    @Override
    public long realmGet$objectId() {
        return objectId;
    }

    @Override
    public void realmSet$objectId(long value) {
        objectId = value;
    }

    @Override
    public Long realmGet$createdAt() {
        return createdAt;
    }

    @Override
    public void realmSet$createdAt(Long value) {
        createdAt = value;
    }

    @Override
    public Long realmGet$updatedAt() {
        return updatedAt;
    }

    @Override
    public void realmSet$updatedAt(Long value) {
        updatedAt = value;
    }

    @Override
    public String realmGet$customerToken() {
        return customerToken;
    }

    @Override
    public void realmSet$customerToken(String value) {
        customerToken = value;
    }

    @Override
    public String realmGet$paymentMethod() {
        return paymentMethod;
    }

    @Override
    public void realmSet$paymentMethod(String value) {
        paymentMethod = value;
    }

    @Override
    public long realmGet$userId() {
        return userId;
    }

    @Override
    public void realmSet$userId(long value) {
        userId = value;
    }

    @Override
    public String realmGet$brand() {
        return brand;
    }

    @Override
    public void realmSet$brand(String value) {
        brand = value;
    }

    @Override
    public String realmGet$last4() {
        return last4;
    }

    @Override
    public void realmSet$last4(String value) {
        last4 = value;
    }

    @Override
    public int realmGet$expMonth() {
        return expMonth;
    }

    @Override
    public void realmSet$expMonth(int value) {
        expMonth = value;
    }

    @Override
    public int realmGet$expYear() {
        return expYear;
    }

    @Override
    public void realmSet$expYear(int value) {
        expYear = value;
    }

    @Override
    public String realmGet$cvc() {
        return cvc;
    }

    @Override
    public void realmSet$cvc(String value) {
        cvc = value;
    }

    /**
     * The getters and setters call the accessors instead of the fields, so on a managed card they
     * reach the stored row.
     */
    public long getObjectId() {
        return realmGet$objectId();
    }

    /**
     * Realm refuses to change the primary key of a card it already manages, so set objectId before
     * the card is stored.
     */
    public void setObjectId(long value) {
        realmSet$objectId(value);
    }

    public String getCustomerToken() {
        return realmGet$customerToken();
    }

    /**
     * On a managed card, this setter and every other setter here must run inside a Realm write
     * transaction, or Realm throws IllegalStateException.
     */
    public void setCustomerToken(String value) {
        realmSet$customerToken(value);
    }

    public String getPaymentMethod() {
        return realmGet$paymentMethod();
    }

    public void setPaymentMethod(String value) {
        realmSet$paymentMethod(value);
    }

    public String getBrand() {
        return realmGet$brand();
    }

    public void setBrand(String value) {
        realmSet$brand(value);
    }

    public String getLast4() {
        return realmGet$last4();
    }

    public void setLast4(String value) {
        realmSet$last4(value);
    }

    public int getExpMonth() {
        return realmGet$expMonth();
    }

    public void setExpMonth(int value) {
        realmSet$expMonth(value);
    }

    public int getExpYear() {
        return realmGet$expYear();
    }

    public void setExpYear(int value) {
        realmSet$expYear(value);
    }

    public String getCvc() {
        return realmGet$cvc();
    }

    public void setCvc(String value) {
        realmSet$cvc(value);
    }

    public void setCreatedAt(Long value) {
        realmSet$createdAt(value);
    }

    public void setUpdatedAt(Long value) {
        realmSet$updatedAt(value);
    }

    public void setUserId(long value) {
        realmSet$userId(value);
    }

    /**
     * The masked card number for display, e.g. "**** 4242".
     */
    public static String getCreditCardNumberDescription(CreditCard card) {
        // A null card or a null last4 gives an empty string. Any other last4 is appended
        // unchecked, so "42" gives "**** 42".
        return card == null || card.getLast4() == null ? "" : "**** " + card.getLast4();
    }
}
