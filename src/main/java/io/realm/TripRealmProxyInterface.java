/*
 * Declares paired realmGet$ and realmSet$ accessors for a stored trip. It covers ids, timestamps
 * and status, pickup and drop-off addresses with their edited variants and coordinates, comment,
 * vehicle type, and payment details. It also holds price figures and linked driver and credit card
 * objects. Boxed types such as Long, Double and Integer can hold null. Primitive ones such as
 * status, the app_Pay amounts and app_PayDone always carry a value.
 */
package io.realm;

import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;

public interface TripRealmProxyInterface {
    /**
     * The primitive long objectId sits beside a separate String id, so a trip carries two distinct
     * identifiers.
     */
    public long realmGet$objectId();
    public void realmSet$objectId(long value);
    public String realmGet$id();
    public void realmSet$id(String value);
    public Long realmGet$serverTime();
    public void realmSet$serverTime(Long value);
    public Long realmGet$createdAt();
    public void realmSet$createdAt(Long value);
    public int realmGet$status();
    public void realmSet$status(int value);
    public Long realmGet$departureAt();
    public void realmSet$departureAt(Long value);
    public long realmGet$userId();
    public void realmSet$userId(long value);
    public String realmGet$fromAddress();
    public void realmSet$fromAddress(String value);
    public String realmGet$fromAddressEdited();
    public void realmSet$fromAddressEdited(String value);
    /**
     * Each coordinate is a boxed Double, so a missing location is stored as null rather than a
     * numeric value.
     */
    public Double realmGet$fromLat();
    public void realmSet$fromLat(Double value);
    public Double realmGet$fromLon();
    public void realmSet$fromLon(Double value);
    public String realmGet$toAddress();
    public void realmSet$toAddress(String value);
    public String realmGet$toAddressEdited();
    public void realmSet$toAddressEdited(String value);
    public Double realmGet$toLat();
    public void realmSet$toLat(Double value);
    public Double realmGet$toLon();
    public void realmSet$toLon(Double value);
    public String realmGet$comment();
    public void realmSet$comment(String value);
    public Integer realmGet$vehicleTypeId();
    public void realmSet$vehicleTypeId(Integer value);
    public String realmGet$paymentMethod();
    public void realmSet$paymentMethod(String value);
    public String realmGet$app_PayCurrencySymbol();
    public void realmSet$app_PayCurrencySymbol(String value);
    /**
     * The fee percent, fee and amount with fee are primitive doubles, so none of them can be null,
     * unlike price and paidAmount further down.
     */
    public double realmGet$app_PayFeePercent();
    public void realmSet$app_PayFeePercent(double value);
    public double realmGet$app_PayAmountWithFee();
    public void realmSet$app_PayAmountWithFee(double value);
    public double realmGet$app_PayFee();
    public void realmSet$app_PayFee(double value);
    public String realmGet$app_PayByCC_Last4();
    public void realmSet$app_PayByCC_Last4(String value);
    /**
     * The card is referenced here by its boxed Long object id and last four digits, separately
     * from the linked creditCard object below.
     */
    public Long realmGet$app_PayByCC_ObjectID();
    public void realmSet$app_PayByCC_ObjectID(Long value);
    public String realmGet$app_PaymentID();
    public void realmSet$app_PaymentID(String value);
    /**
     * A primitive boolean, so an unpaid trip reads false rather than null.
     */
    public boolean realmGet$app_PayDone();
    public void realmSet$app_PayDone(boolean value);
    public Long realmGet$callNo();
    public void realmSet$callNo(Long value);
    public CreditCard realmGet$creditCard();
    public void realmSet$creditCard(CreditCard value);
    /**
     * The drivers are held as a RealmList of Driver objects, while currentDriver and
     * previousDriver are single direct links.
     */
    public RealmList<Driver> realmGet$drivers();
    public void realmSet$drivers(RealmList<Driver> value);
    public Double realmGet$price();
    public void realmSet$price(Double value);
    public Double realmGet$rate();
    public void realmSet$rate(Double value);
    public Double realmGet$paidAmount();
    public void realmSet$paidAmount(Double value);
    public Double realmGet$estimatePrice();
    public void realmSet$estimatePrice(Double value);
    /**
     * Two separate Driver links let the trip keep the driver before a change alongside the current
     * one.
     */
    public Driver realmGet$currentDriver();
    public void realmSet$currentDriver(Driver value);
    public Driver realmGet$previousDriver();
    public void realmSet$previousDriver(Driver value);
}
