/*
 * Body of app/start, adding nothing to the RequestModel fields.
 */
package lct.vdispatch.appBase.busServices.plexsuss.models;

public class AppStartRequestModel extends RequestModel {
}
