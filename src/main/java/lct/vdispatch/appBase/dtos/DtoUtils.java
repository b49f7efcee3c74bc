package lct.vdispatch.appBase.dtos;

import lct.vdispatch.appBase.busServices.plexsuss.models.TripCreateRequestModel;
import lct.vdispatch.appBase.utils.DateTimeHelper;

public class DtoUtils {
    /**
     * Copies the request's places, notes, payment method, vehicle type, estimate and departure
     * onto an unmanaged trip. A null departure stays null ("now").
     */
    public static void copyFromRequestModel(Trip trip, TripCreateRequestModel m) {
        if (m.from != null) {
            trip.setFromAddress(m.from.location);
            trip.setFromLat(m.from.lat);
            trip.setFromLon(m.from.lon);
        }
        if (m.to != null) {
            trip.setToAddress(m.to.location);
            trip.setToLat(m.to.lat);
            trip.setToLon(m.to.lon);
        }
        trip.setComment(m.notes);
        trip.setPaymentMethod(m.payment_method);
        trip.setVehicleTypeId(m.vehicle_type_id);
        trip.setEstimatePrice(m.estimate_price);
        trip.setDepartureAt(m.departure_at == null ? null : DateTimeHelper.toMillisUtc(m.departure_at));
    }
}
