/*
 * Holds one booked trip on the device as a Realm object keyed by a local objectId: the server's id
 * and call number, times, the pick-up and drop-off places, payment state, prices and the linked
 * card and drivers. As in Driver, the public getters and setters all go through the
 * realmGet$/realmSet$ methods, which alone touch the fields. DtoUtils.copyFromRequestModel fills
 * the places, notes, payment method, vehicle type, estimate and departure from a trip create
 * request, after which the caller sets the key, user, creation time and the server's answers
 * before inserting it, as AppTestBase.bookTrip does.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.TripRealmProxyInterface;
import io.realm.annotations.PrimaryKey;

/**
 * A trip kept on the device. Times are UTC epoch millis; a null departureAt means "now".
 */
public class Trip extends RealmObject implements TripRealmProxyInterface {
    /**
     * Local primary key, so it must be unique among stored trips; bookTrip takes it from
     * PrimaryKeyFactory.nextKey(Trip.class) before the insert, and AppTestBase.stored looks trips
     * up by it.
     */
    @PrimaryKey
    private long objectId;
    /**
     * Server trip id from the create response; null on a trip built from a request until the
     * caller sets it, and the key that sync uses to ask the server for details.
     */
    private String id;
    /**
     * Server clock at creation, taken from the response's server_time through
     * DateTimeHelper.toMillisUtc.
     */
    private Long serverTime;
    /**
     * Device clock at booking in bookTrip, from DateTimeHelper.millisUtcNow.
     */
    private Long createdAt;
    /**
     * Primitive, so a new Trip reads 0 until a status is stored.
     */
    private int status;
    /**
     * copyFromRequestModel converts a non-null request departure_at with
     * DateTimeHelper.toMillisUtc; a null request departure is stored as null, and bookTrip then
     * keeps the trip for resume.
     */
    private Long departureAt;
    /**
     * Primitive long, 0 until setUserId; it has a setter but no public getter.
     */
    private long userId;
    /**
     * fromAddress, fromLat and fromLon are set together from the request's from place; when the
     * request has no from, all three are left as they were.
     */
    private String fromAddress;
    /**
     * fromAddressEdited and toAddressEdited have no public accessors here and are reachable only
     * through their realmGet$/realmSet$ methods.
     */
    private String fromAddressEdited;
    private Double fromLat;
    private Double fromLon;
    /**
     * Null for a trip without a destination: bookTrip passes a null to, so the request's to is
     * null and copyFromRequestModel skips all three to fields.
     */
    private String toAddress;
    private String toAddressEdited;
    private Double toLat;
    private Double toLon;
    private String comment;
    /**
     * Boxed so an unset type stays null; bookTrip books type 2.
     */
    private Integer vehicleTypeId;
    /**
     * copyFromRequestModel copies the request's payment_method, which bookTrip sends as null for
     * cash, so bookTrip overwrites this with "cash" or "stripe" afterwards.
     */
    private String paymentMethod;
    /**
     * Among the app_Pay fields, the three doubles and app_PayDone are primitives, so a trip where
     * they were never set reads 0.0 and false rather than null, unlike price and the other boxed
     * amounts.
     */
    private String app_PayCurrencySymbol;
    private double app_PayFeePercent;
    private double app_PayAmountWithFee;
    private double app_PayFee;
    private String app_PayByCC_Last4;
    /**
     * Boxed and with only a public setter; null until set.
     */
    private Long app_PayByCC_ObjectID;
    private String app_PaymentID;
    private boolean app_PayDone;
    /**
     * Call number from the trip create response.
     */
    private Long callNo;
    /**
     * Linked card, or null for a cash booking in bookTrip.
     */
    private CreditCard creditCard;
    /**
     * No initializer, so an unmanaged new Trip has a null list; it has no public getter or setter
     * and is used through realmGet$drivers and realmSet$drivers.
     */
    private RealmList<Driver> drivers;
    /**
     * price, rate, paidAmount and estimatePrice are boxed so unknown amounts stay null; only
     * estimatePrice is filled from the request.
     */
    private Double price;
    private Double rate;
    private Double paidAmount;
    private Double estimatePrice;
    /**
     * currentDriver and previousDriver are single links to Driver rows, separate from the drivers
     * list; getCurrentOrPreviousDriver reads both.
     */
    private Driver currentDriver;
    private Driver previousDriver;

    /**
     * Each realmGet$/realmSet$ pair below reads or writes its field and nothing else; the plain
     * accessors further down add no checks of their own.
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
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String value) {
        id = value;
    }

    @Override
    public Long realmGet$serverTime() {
        return serverTime;
    }

    @Override
    public void realmSet$serverTime(Long value) {
        serverTime = value;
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
    public int realmGet$status() {
        return status;
    }

    @Override
    public void realmSet$status(int value) {
        status = value;
    }

    @Override
    public Long realmGet$departureAt() {
        return departureAt;
    }

    @Override
    public void realmSet$departureAt(Long value) {
        departureAt = value;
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
    public String realmGet$fromAddress() {
        return fromAddress;
    }

    @Override
    public void realmSet$fromAddress(String value) {
        fromAddress = value;
    }

    @Override
    public String realmGet$fromAddressEdited() {
        return fromAddressEdited;
    }

    @Override
    public void realmSet$fromAddressEdited(String value) {
        fromAddressEdited = value;
    }

    @Override
    public Double realmGet$fromLat() {
        return fromLat;
    }

    @Override
    public void realmSet$fromLat(Double value) {
        fromLat = value;
    }

    @Override
    public Double realmGet$fromLon() {
        return fromLon;
    }

    @Override
    public void realmSet$fromLon(Double value) {
        fromLon = value;
    }

    @Override
    public String realmGet$toAddress() {
        return toAddress;
    }

    @Override
    public void realmSet$toAddress(String value) {
        toAddress = value;
    }

    @Override
    public String realmGet$toAddressEdited() {
        return toAddressEdited;
    }

    @Override
    public void realmSet$toAddressEdited(String value) {
        toAddressEdited = value;
    }

    @Override
    public Double realmGet$toLat() {
        return toLat;
    }

    @Override
    public void realmSet$toLat(Double value) {
        toLat = value;
    }

    @Override
    public Double realmGet$toLon() {
        return toLon;
    }

    @Override
    public void realmSet$toLon(Double value) {
        toLon = value;
    }

    @Override
    public String realmGet$comment() {
        return comment;
    }

    @Override
    public void realmSet$comment(String value) {
        comment = value;
    }

    @Override
    public Integer realmGet$vehicleTypeId() {
        return vehicleTypeId;
    }

    @Override
    public void realmSet$vehicleTypeId(Integer value) {
        vehicleTypeId = value;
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
    public String realmGet$app_PayCurrencySymbol() {
        return app_PayCurrencySymbol;
    }

    @Override
    public void realmSet$app_PayCurrencySymbol(String value) {
        app_PayCurrencySymbol = value;
    }

    @Override
    public double realmGet$app_PayFeePercent() {
        return app_PayFeePercent;
    }

    @Override
    public void realmSet$app_PayFeePercent(double value) {
        app_PayFeePercent = value;
    }

    @Override
    public double realmGet$app_PayAmountWithFee() {
        return app_PayAmountWithFee;
    }

    @Override
    public void realmSet$app_PayAmountWithFee(double value) {
        app_PayAmountWithFee = value;
    }

    @Override
    public double realmGet$app_PayFee() {
        return app_PayFee;
    }

    @Override
    public void realmSet$app_PayFee(double value) {
        app_PayFee = value;
    }

    @Override
    public String realmGet$app_PayByCC_Last4() {
        return app_PayByCC_Last4;
    }

    @Override
    public void realmSet$app_PayByCC_Last4(String value) {
        app_PayByCC_Last4 = value;
    }

    @Override
    public Long realmGet$app_PayByCC_ObjectID() {
        return app_PayByCC_ObjectID;
    }

    @Override
    public void realmSet$app_PayByCC_ObjectID(Long value) {
        app_PayByCC_ObjectID = value;
    }

    @Override
    public String realmGet$app_PaymentID() {
        return app_PaymentID;
    }

    @Override
    public void realmSet$app_PaymentID(String value) {
        app_PaymentID = value;
    }

    @Override
    public boolean realmGet$app_PayDone() {
        return app_PayDone;
    }

    @Override
    public void realmSet$app_PayDone(boolean value) {
        app_PayDone = value;
    }

    @Override
    public Long realmGet$callNo() {
        return callNo;
    }

    @Override
    public void realmSet$callNo(Long value) {
        callNo = value;
    }

    @Override
    public CreditCard realmGet$creditCard() {
        return creditCard;
    }

    @Override
    public void realmSet$creditCard(CreditCard value) {
        creditCard = value;
    }

    @Override
    public RealmList<Driver> realmGet$drivers() {
        return drivers;
    }

    @Override
    public void realmSet$drivers(RealmList<Driver> value) {
        drivers = value;
    }

    @Override
    public Double realmGet$price() {
        return price;
    }

    @Override
    public void realmSet$price(Double value) {
        price = value;
    }

    @Override
    public Double realmGet$rate() {
        return rate;
    }

    @Override
    public void realmSet$rate(Double value) {
        rate = value;
    }

    @Override
    public Double realmGet$paidAmount() {
        return paidAmount;
    }

    @Override
    public void realmSet$paidAmount(Double value) {
        paidAmount = value;
    }

    @Override
    public Double realmGet$estimatePrice() {
        return estimatePrice;
    }

    @Override
    public void realmSet$estimatePrice(Double value) {
        estimatePrice = value;
    }

    @Override
    public Driver realmGet$currentDriver() {
        return currentDriver;
    }

    @Override
    public void realmSet$currentDriver(Driver value) {
        currentDriver = value;
    }

    @Override
    public Driver realmGet$previousDriver() {
        return previousDriver;
    }

    @Override
    public void realmSet$previousDriver(Driver value) {
        previousDriver = value;
    }

    public long getObjectId() {
        return realmGet$objectId();
    }

    public void setObjectId(long value) {
        realmSet$objectId(value);
    }

    public String getId() {
        return realmGet$id();
    }

    public void setId(String value) {
        realmSet$id(value);
    }

    public Long getServerTime() {
        return realmGet$serverTime();
    }

    public void setServerTime(Long value) {
        realmSet$serverTime(value);
    }

    public Long getCreatedAt() {
        return realmGet$createdAt();
    }

    public void setCreatedAt(Long value) {
        realmSet$createdAt(value);
    }

    public int getStatus() {
        return realmGet$status();
    }

    public void setStatus(int value) {
        realmSet$status(value);
    }

    public Long getDepartureAt() {
        return realmGet$departureAt();
    }

    public void setDepartureAt(Long value) {
        realmSet$departureAt(value);
    }

    public String getComment() {
        return realmGet$comment();
    }

    public void setComment(String value) {
        realmSet$comment(value);
    }

    public Integer getVehicleTypeId() {
        return realmGet$vehicleTypeId();
    }

    public void setVehicleTypeId(Integer value) {
        realmSet$vehicleTypeId(value);
    }

    public String getPaymentMethod() {
        return realmGet$paymentMethod();
    }

    public void setPaymentMethod(String value) {
        realmSet$paymentMethod(value);
    }

    public String getApp_PayCurrencySymbol() {
        return realmGet$app_PayCurrencySymbol();
    }

    public void setApp_PayCurrencySymbol(String value) {
        realmSet$app_PayCurrencySymbol(value);
    }

    /**
     * Returns the stored percentage as is; no fee is computed from it in this class.
     */
    public double getApp_PayFeePercent() {
        return realmGet$app_PayFeePercent();
    }

    public void setApp_PayFeePercent(double value) {
        realmSet$app_PayFeePercent(value);
    }

    public double getApp_PayAmountWithFee() {
        return realmGet$app_PayAmountWithFee();
    }

    public void setApp_PayAmountWithFee(double value) {
        realmSet$app_PayAmountWithFee(value);
    }

    public double getApp_PayFee() {
        return realmGet$app_PayFee();
    }

    public void setApp_PayFee(double value) {
        realmSet$app_PayFee(value);
    }

    public String getApp_PayByCC_Last4() {
        return realmGet$app_PayByCC_Last4();
    }

    public void setApp_PayByCC_Last4(String value) {
        realmSet$app_PayByCC_Last4(value);
    }

    public String getApp_PaymentID() {
        return realmGet$app_PaymentID();
    }

    public void setApp_PaymentID(String value) {
        realmSet$app_PaymentID(value);
    }

    public boolean isApp_PayDone() {
        return realmGet$app_PayDone();
    }

    public void setApp_PayDone(boolean value) {
        realmSet$app_PayDone(value);
    }

    public Long getCallNo() {
        return realmGet$callNo();
    }

    public void setCallNo(Long value) {
        realmSet$callNo(value);
    }

    public CreditCard getCreditCard() {
        return realmGet$creditCard();
    }

    public void setCreditCard(CreditCard value) {
        realmSet$creditCard(value);
    }

    public Double getPrice() {
        return realmGet$price();
    }

    public void setPrice(Double value) {
        realmSet$price(value);
    }

    public Double getRate() {
        return realmGet$rate();
    }

    public void setRate(Double value) {
        realmSet$rate(value);
    }

    public Double getPaidAmount() {
        return realmGet$paidAmount();
    }

    public void setPaidAmount(Double value) {
        realmSet$paidAmount(value);
    }

    public Double getEstimatePrice() {
        return realmGet$estimatePrice();
    }

    public void setEstimatePrice(Double value) {
        realmSet$estimatePrice(value);
    }

    public Driver getCurrentDriver() {
        return realmGet$currentDriver();
    }

    public void setCurrentDriver(Driver value) {
        realmSet$currentDriver(value);
    }

    public Driver getPreviousDriver() {
        return realmGet$previousDriver();
    }

    public void setPreviousDriver(Driver value) {
        realmSet$previousDriver(value);
    }

    public String getFromAddress() {
        return realmGet$fromAddress();
    }

    public void setFromAddress(String value) {
        realmSet$fromAddress(value);
    }

    public Double getFromLat() {
        return realmGet$fromLat();
    }

    public void setFromLat(Double value) {
        realmSet$fromLat(value);
    }

    public Double getFromLon() {
        return realmGet$fromLon();
    }

    public void setFromLon(Double value) {
        realmSet$fromLon(value);
    }

    public String getToAddress() {
        return realmGet$toAddress();
    }

    public void setToAddress(String value) {
        realmSet$toAddress(value);
    }

    public Double getToLat() {
        return realmGet$toLat();
    }

    public void setToLat(Double value) {
        realmSet$toLat(value);
    }

    public Double getToLon() {
        return realmGet$toLon();
    }

    public void setToLon(Double value) {
        realmSet$toLon(value);
    }

    /**
     * Setter only: userId is read back through realmGet$userId.
     */
    public void setUserId(long value) {
        realmSet$userId(value);
    }

    public void setApp_PayByCC_ObjectID(Long value) {
        realmSet$app_PayByCC_ObjectID(value);
    }

    /**
     * The current driver, or the previous one when there is no current driver.
     */
    public Driver getCurrentOrPreviousDriver() {
        Driver driver = realmGet$currentDriver();
        // Example: current null and previous D gives D; current C gives C whatever previous is;
        // both null gives null.
        return driver != null ? driver : realmGet$previousDriver();
    }
}
