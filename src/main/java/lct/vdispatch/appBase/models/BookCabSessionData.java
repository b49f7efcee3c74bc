/*
 * Holds the choices made while booking: the from and to places, date, time, notes, vehicle type,
 * payment method, a submitted flag and an estimated price. It is a Serializable value.
 */
package lct.vdispatch.appBase.models;

import java.io.Serializable;

import lct.vdispatch.appBase.busServices.plexsuss.models.VehicleTypeResponse;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class BookCabSessionData implements Serializable
{
    public PlaceInfo fromPlace, toPlace;
    public LocalDate date;
    public LocalTime time;
    public String notes;
    public VehicleTypeResponse vehicleType;
    public PaymentMethodInfo paymentMethod;
    public boolean bookcab_fragment_submitted;
    /**
     * Boxed, so it can stay null, which a primitive double could not.
     */
    public Double estimatePrice;

} // class
