/*
 * Merges a trip-details server response into the matching stored Trip inside one Realm
 * transaction. The merge is skipped when the response's server time is not newer than the stored
 * one. Null response fields keep their stored values, except status, which is always overwritten.
 * When the new status counts as assigned, the response's first driver becomes a new Driver row in
 * the current slot and the former current driver moves to the previous slot. Any other status
 * copies the current driver into the previous slot without a replacement.
 */
package lct.vdispatch.appBase.busServices;

import io.realm.Realm;

import java.util.ArrayList;

import lct.vdispatch.appBase.busServices.plexsuss.models.DriverResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripDetailsResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.TripStatus;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.DateTimeHelper;

public class AppDataHelper {

  /**
   * Does nothing when the model or its trip is null. It also does nothing when no stored Trip has
   * the response's id, so responses never create trips.
   */
  public static void saveTripDetailsResponseModel(TripDetailsResponseModel model) {
    if (model == null || model.trip == null) {
      return;
    }

    final TripResponse tripResponse = model.trip;

    // The instance is closed in finally even if the transaction throws. Realm's executeTransaction
    // cancels the transaction and rethrows on an exception, so no partial merge is committed.
    Realm realm = Realm.getDefaultInstance();
    try {
      realm.executeTransaction(new Realm.Transaction() {
        @Override
        public void execute(Realm realm) {
          // findFirst returns null when no row matches, which turns the whole update into a no-op.
          Trip trip = realm.where(Trip.class).equalTo("id", tripResponse.id).findFirst();
          // The comparison is strict, so equal times are skipped: with a stored time of 1000, a
          // response at 1000 is ignored and one at 1001 is applied. If either time is null, the
          // update is applied.
          if (trip != null) {
            // Only apply the update when it is not older than the stored one
            if (model.server_time == null || trip.getServerTime() == null ||
                DateTimeHelper.toMillisUtc(model.server_time) > trip.getServerTime()) {

              if (tripResponse.estimate_price != null) {
                trip.setEstimatePrice(tripResponse.estimate_price);
              }
              // Unlike the guarded fields around it, status is written even when the response
              // carries null.
              trip.setStatus(tripResponse.status);

              if (tripResponse.rate != null) {
                trip.setRate(tripResponse.rate);
              }
              if (tripResponse.comment != null) {
                trip.setComment(tripResponse.comment);
              }
              if (tripResponse.price != null) {
                trip.setPrice(tripResponse.price);
              }
              if (tripResponse.paid_amount != null) {
                trip.setPaidAmount(tripResponse.paid_amount);
              }

              // A response without a server time leaves the old timestamp in place, so the next
              // timed response is still compared against it.
              if (model.server_time != null) {
                trip.setServerTime(DateTimeHelper.toMillisUtc(model.server_time));
              }

              // This tests the status just written from the response, not the one stored before.
              if (TripStatus.isAssigned(trip.getStatus())) {
                ArrayList<DriverResponse> drivers = model.drivers;
                if (drivers != null && !drivers.isEmpty()) {
                  // A new managed Driver row is created on every assigned response, even for the
                  // same driver. Old rows leave the database only by being pushed out of the
                  // previous slot below.
                  Driver newDriver = toDriverDTO(realm, trip, drivers.get(0));
                  if (newDriver != null) {
                    // Example: with current A, previous P and new N, P is deleted, previous
                    // becomes A and current becomes N.
                    Driver currentDriver = trip.getCurrentDriver();
                    Driver previousDriver = trip.getPreviousDriver();

                    // At most one previous driver is kept. The older one is deleted before the
                    // current driver moves into its slot. The row check (equals, not identity) stops
                    // the row that is about to become previous from being deleted.
                    if (currentDriver != null) {
                      if (previousDriver != null && !currentDriver.equals(previousDriver)) {
                        previousDriver.deleteFromRealm();
                      }

                      trip.setPreviousDriver(currentDriver);
                    }

                    trip.setCurrentDriver(newDriver);
                  }
                }
              } else {
                // The current slot is left unchanged, so both slots end up referring to the same
                // row. The equals check at the next rotation then keeps that row from being
                // deleted.
                Driver currentDriver = trip.getCurrentDriver();
                Driver previousDriver = trip.getPreviousDriver();

                if (currentDriver != null) {
                  if (previousDriver != null && !currentDriver.equals(previousDriver)) {
                    previousDriver.deleteFromRealm();
                  }

                  trip.setPreviousDriver(currentDriver);
                }
              }
            }
          }
        }
      });
    } finally {
      realm.close();
    }
  }

  /**
   * Returns null only for a null response. Otherwise it creates a managed row, so it must run
   * inside an open transaction, as the caller does. Fields are copied verbatim, including nulls.
   */
  private static Driver toDriverDTO(Realm realm, Trip trip, DriverResponse driverResponse) {
    if (driverResponse == null)
      return null;

    Driver driver = realm.createObject(Driver.class);
    driver.setOwner(trip);

    driver.setId(driverResponse.id);
    driver.setLocalId(driverResponse.local_id);

    driver.setCompanyName(driverResponse.company_name);
    driver.setCompanyBaseLic(driverResponse.company_baseLic);

    driver.setName(driverResponse.name);

    driver.setAvatar(driverResponse.avatar);
    driver.setPhone(driverResponse.phone);

    driver.setVehiclePlate(driverResponse.vehicle_plate);
    driver.setVehicleName(driverResponse.vehicle_name);
    driver.setVehicleThumbnail(driverResponse.vehicle_thumbnail);

    driver.setLat(driverResponse.lat);
    driver.setLon(driverResponse.lon);

    return driver;
  }
}
