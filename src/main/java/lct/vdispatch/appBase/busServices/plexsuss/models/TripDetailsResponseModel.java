/*
 * Answer to trip/details: the trip and a list of drivers, each null when the JSON lacks it.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TripDetailsResponseModel extends ResponseModel {
	@SerializedName("trip")
	public TripResponse trip;
	@SerializedName("drivers")
	public ArrayList<DriverResponse> drivers;
}
