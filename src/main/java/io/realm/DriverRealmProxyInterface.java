/*
 * Declares paired realmGet$ and realmSet$ accessors for a stored driver record. The record holds
 * string ids, name, avatar, phone, vehicle and company details, and the latitude and longitude as
 * boxed Double values that may be null. It also links back to a Trip through the owner accessors,
 * so a driver can be reached from a trip and the trip from the driver.
 */
package io.realm;

import lct.vdispatch.appBase.dtos.Trip;

public interface DriverRealmProxyInterface {
    public String realmGet$id();
    public void realmSet$id(String value);
    public String realmGet$localId();
    public void realmSet$localId(String value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$avatar();
    public void realmSet$avatar(String value);
    public String realmGet$phone();
    public void realmSet$phone(String value);
    public String realmGet$vehicleName();
    public void realmSet$vehicleName(String value);
    public String realmGet$vehicleThumbnail();
    public void realmSet$vehicleThumbnail(String value);
    public String realmGet$vehiclePlate();
    public void realmSet$vehiclePlate(String value);
    public String realmGet$companyName();
    public void realmSet$companyName(String value);
    public String realmGet$companyBaseLic();
    public void realmSet$companyBaseLic(String value);
    /**
     * The owning trip is a direct object link rather than a stored id.
     */
    public Trip realmGet$owner();
    public void realmSet$owner(Trip value);
    public Double realmGet$lat();
    public void realmSet$lat(Double value);
    public Double realmGet$lon();
    public void realmSet$lon(Double value);
}
