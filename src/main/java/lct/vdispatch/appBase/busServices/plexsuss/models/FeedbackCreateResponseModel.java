/*
 * Answer to feedback/create, carrying only code and server_time.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class FeedbackCreateResponseModel extends ResponseModel {
}
