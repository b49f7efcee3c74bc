/*
 * Holds one driver of a trip as a Realm object: the driver's identity and contact, vehicle and
 * company details, last known position and the Trip it belongs to. Each realmGet$/realmSet$ method
 * reads or writes its field directly, and every public getter and setter goes through them, so a
 * Realm-managed instance whose accessors are overridden reads and writes the store instead of the
 * field. Trip refers to Driver rows through its drivers list and its current and previous driver
 * links.
 */
package lct.vdispatch.appBase.dtos;

import io.realm.DriverRealmProxyInterface;
import io.realm.RealmObject;

/**
 * A driver of a stored trip (no primary key: the same server driver may appear on several trips).
 */
public class Driver extends RealmObject implements DriverRealmProxyInterface {
    /**
     * Server-side driver id; since no field is a primary key, several stored Driver rows can carry
     * the same id, one per trip.
     */
    private String id;
    /**
     * Kept apart from id and only set and read through the accessors below; nothing in this class
     * derives it from id.
     */
    private String localId;
    private String name;
    private String avatar;
    private String phone;
    private String vehicleName;
    private String vehicleThumbnail;
    private String vehiclePlate;
    private String companyName;
    private String companyBaseLic;
    /**
     * Link back to the trip this row was stored for; settable through setOwner but read only
     * through realmGet$owner.
     */
    private Trip owner;
    /**
     * Boxed, as is lon, so an unknown position stays null rather than reading as 0, 0.
     */
    private Double lat;
    private Double lon;

    @Override
    public String realmGet$id() {
        return id;
    }

    @Override
    public void realmSet$id(String value) {
        id = value;
    }

    @Override
    public String realmGet$localId() {
        return localId;
    }

    @Override
    public void realmSet$localId(String value) {
        localId = value;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public void realmSet$name(String value) {
        name = value;
    }

    @Override
    public String realmGet$avatar() {
        return avatar;
    }

    @Override
    public void realmSet$avatar(String value) {
        avatar = value;
    }

    @Override
    public String realmGet$phone() {
        return phone;
    }

    @Override
    public void realmSet$phone(String value) {
        phone = value;
    }

    @Override
    public String realmGet$vehicleName() {
        return vehicleName;
    }

    @Override
    public void realmSet$vehicleName(String value) {
        vehicleName = value;
    }

    @Override
    public String realmGet$vehicleThumbnail() {
        return vehicleThumbnail;
    }

    @Override
    public void realmSet$vehicleThumbnail(String value) {
        vehicleThumbnail = value;
    }

    @Override
    public String realmGet$vehiclePlate() {
        return vehiclePlate;
    }

    @Override
    public void realmSet$vehiclePlate(String value) {
        vehiclePlate = value;
    }

    @Override
    public String realmGet$companyName() {
        return companyName;
    }

    @Override
    public void realmSet$companyName(String value) {
        companyName = value;
    }

    @Override
    public String realmGet$companyBaseLic() {
        return companyBaseLic;
    }

    @Override
    public void realmSet$companyBaseLic(String value) {
        companyBaseLic = value;
    }

    @Override
    public Trip realmGet$owner() {
        return owner;
    }

    @Override
    public void realmSet$owner(Trip value) {
        owner = value;
    }

    @Override
    public Double realmGet$lat() {
        return lat;
    }

    @Override
    public void realmSet$lat(Double value) {
        lat = value;
    }

    @Override
    public Double realmGet$lon() {
        return lon;
    }

    @Override
    public void realmSet$lon(Double value) {
        lon = value;
    }

    /**
     * May return null on an unmanaged Driver whose id was never set, so code comparing drivers by
     * id must allow for that.
     */
    public String getId() {
        return realmGet$id();
    }

    public void setId(String value) {
        realmSet$id(value);
    }

    public String getLocalId() {
        return realmGet$localId();
    }

    public void setLocalId(String value) {
        realmSet$localId(value);
    }

    public String getName() {
        return realmGet$name();
    }

    public void setName(String value) {
        realmSet$name(value);
    }

    public String getAvatar() {
        return realmGet$avatar();
    }

    public void setAvatar(String value) {
        realmSet$avatar(value);
    }

    public String getPhone() {
        return realmGet$phone();
    }

    public void setPhone(String value) {
        realmSet$phone(value);
    }

    public String getVehicleName() {
        return realmGet$vehicleName();
    }

    public void setVehicleName(String value) {
        realmSet$vehicleName(value);
    }

    public String getVehiclePlate() {
        return realmGet$vehiclePlate();
    }

    public void setVehiclePlate(String value) {
        realmSet$vehiclePlate(value);
    }

    public String getCompanyName() {
        return realmGet$companyName();
    }

    public void setCompanyName(String value) {
        realmSet$companyName(value);
    }

    public String getCompanyBaseLic() {
        return realmGet$companyBaseLic();
    }

    public void setCompanyBaseLic(String value) {
        realmSet$companyBaseLic(value);
    }

    public Double getLat() {
        return realmGet$lat();
    }

    public void setLat(Double value) {
        realmSet$lat(value);
    }

    public Double getLon() {
        return realmGet$lon();
    }

    public void setLon(Double value) {
        realmSet$lon(value);
    }

    /**
     * vehicleThumbnail and owner have no public getter; code that needs them calls
     * realmGet$vehicleThumbnail or realmGet$owner.
     */
    public void setVehicleThumbnail(String value) {
        realmSet$vehicleThumbnail(value);
    }

    public void setOwner(Trip value) {
        realmSet$owner(value);
    }
}
