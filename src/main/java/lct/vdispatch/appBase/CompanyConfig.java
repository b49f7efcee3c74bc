/*
 * Holds the company server base URL as a mutable public static string.
 */
package lct.vdispatch.appBase;

public class CompanyConfig {
    public static String BASE_URL_COMPANY = "https://dispatch.example:4443";
}
