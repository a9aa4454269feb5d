/*
 * Named, versioned features of the SMS retriever service. Each entry pairs a name with a version,
 * and features lists all four. SmsRetrieverService advertises that array, while startSmsRetriever
 * requires only retrieveFeature at version 1.
 */
package smsretriever;

public final class SmsRetrieverFeatures {

    public static final com.google.android.gms.common.Feature autofillFeature =
            new com.google.android.gms.common.Feature("sms_code_autofill", 2L);

    public static final com.google.android.gms.common.Feature browserFeature =
            new com.google.android.gms.common.Feature("sms_code_browser", 2L);

    public static final com.google.android.gms.common.Feature retrieveFeature =
            new com.google.android.gms.common.Feature("sms_retrieve", 1L);

    public static final com.google.android.gms.common.Feature consentFeature =
            new com.google.android.gms.common.Feature("user_consent", 3L);

    public static final com.google.android.gms.common.Feature[] features =
            new com.google.android.gms.common.Feature[] {autofillFeature, browserFeature, retrieveFeature, consentFeature};

}
