/*
 * Sets up Realm once per process: it initializes Realm with the context, installs a default
 * configuration, and registers objectId as the field PrimaryKeyFactory manages for CreditCard and
 * Trip.
 */
package lct.vdispatch.appBase.busServices;

import android.content.Context;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.utils.PrimaryKeyFactory;

public class DataManager {

  private static boolean sInitialized;

  /**
   * The static flag is checked under the class lock, so repeated or concurrent calls run setup
   * once. This must run before any Realm.getDefaultInstance call.
   */
  public synchronized static void init(Context context) {
    if (!sInitialized) {
      Realm.init(context);

      // setup the realm database
      RealmConfiguration realmConfiguration = new RealmConfiguration.Builder()
          .build();

      // Tell Realm to use this new configuration object for the default Realm
      Realm.setDefaultConfiguration(realmConfiguration);

      PrimaryKeyFactory
          .getInstance()
          .manage(CreditCard.class, "objectId")
          .manage(Trip.class, "objectId");

      sInitialized = true;
    }
  }
}
