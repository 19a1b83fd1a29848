/*
 * Turns integer result codes into short labels for logs and results. Codes 0 to 8 are the billing
 * service's responses, while codes from -1001 down belong to the manager's own failures, so both
 * kinds share one int without overlap. getResponseDesc is static and needs no instance.
 */
package de.galtevel.module.iap;

/**
 * Response codes of the store's billing service (API 3) and the manager's own error codes, with a text for each.
 */
public abstract class AbstractPurchaseManager {

    // Billing response codes
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    // Errors of the manager itself
    public static final int MANAGER_ERROR_REMOTE_EXCEPTION = -1001;
    public static final int MANAGER_ERROR_BAD_RESPONSE = -1002;
    public static final int MANAGER_ERROR_VERIFICATION_FAILED = -1003;
    public static final int MANAGER_ERROR_SEND_INTENT_FAILED = -1004;

    /**
     * Each label starts with its own code and a colon, so a logged text still shows the number
     * even when the label is vague.
     */
    public static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                return "2:Service Unavailable";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                return "5:Developer Error";
            case BILLING_RESPONSE_RESULT_ERROR:
                return "6:Error";
            case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                return "7:Item Already Owned";
            case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
                return "8:Item not owned";
            case MANAGER_ERROR_REMOTE_EXCEPTION:
                return "-1001:Remote exception";
            case MANAGER_ERROR_BAD_RESPONSE:
                return "-1002:Bad response received";
            case MANAGER_ERROR_VERIFICATION_FAILED:
                return "-1003:Purchase signature verification failed";
            case MANAGER_ERROR_SEND_INTENT_FAILED:
                return "-1004:Send intent failed";
            // Any code not listed falls through here, so 9 gives "9:Unknown" and an unexpected
            // service code still appears with its number.
            default:
                return code + ":Unknown";
        }
    }
}
