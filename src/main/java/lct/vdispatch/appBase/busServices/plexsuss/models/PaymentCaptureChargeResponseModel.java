/*
 * Answer to payment/charge/capture, carrying only code and server_time.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class PaymentCaptureChargeResponseModel extends ResponseModel {
}
