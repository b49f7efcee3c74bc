/*
 * Integer codes for trip status from 0 to 13, with two checks that group them.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class TripStatus {
	public final static int Unknown = 0;
	public final static int Scheduling = 	1;
	public final static int Dispatching = 	2;
	public final static int Assigning = 	3;
	public final static int Assigned = 		4;
	public final static int At_Passenger_location = 5;
	public final static int Not_Found_Passenger = 6;
	public final static int Pickup_Passenger = 	7;
	public final static int Completed_By_Driver = 	8;
	public final static int Completed_By_Passenger = 9;
	public final static int Completed = 10;
	public final static int Cancelled_By_System = 11;
	public final static int Cancelled_By_Passenger = 12;
	public final static int Dispatch_Stopped = 13;
	/**
	 * True for codes 4 to 10, from Assigned through Completed. Unknown, codes 1 to 3, both cancel
	 * codes and Dispatch_Stopped all give false.
	 */
	public static boolean isAssigned(final int status) {
		switch (status) {
			case Assigned:
			case At_Passenger_location:
			case Not_Found_Passenger:
			case Pickup_Passenger:
			case Completed_By_Driver:
			case Completed_By_Passenger:
			case Completed:
				return true;
		}
		return false;
	}

	/**
	 * Only codes 11 and 12 count here. Dispatch_Stopped (13) is neither cancelled nor assigned by
	 * these checks.
	 */
	public static boolean isCancelled(final int status) {
		switch (status) {
			case Cancelled_By_Passenger:
			case Cancelled_By_System:
				return true;
		}
		return false;
	}
}
