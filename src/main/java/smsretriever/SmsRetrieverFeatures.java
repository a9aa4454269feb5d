package smsretriever;

public final class SmsRetrieverFeatures {

    /**
     * Each entry pairs a feature name with a version number.
     */
    public static final com.google.android.gms.common.d_2 autofillFeature =
            new com.google.android.gms.common.d_2("sms_code_autofill", 2L);

    public static final com.google.android.gms.common.d_2 browserFeature =
            new com.google.android.gms.common.d_2("sms_code_browser", 2L);

    public static final com.google.android.gms.common.d_2 retrieveFeature =
            new com.google.android.gms.common.d_2("sms_retrieve", 1L);

    public static final com.google.android.gms.common.d_2 consentFeature =
            new com.google.android.gms.common.d_2("user_consent", 3L);

    /**
     * The service client returns this array from getApiFeatures, so a feature left out here is not
     * listed.
     */
    public static final com.google.android.gms.common.d_2[] features =
            new com.google.android.gms.common.d_2[] {autofillFeature, browserFeature, retrieveFeature, consentFeature};

}
