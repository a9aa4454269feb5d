/*
 * Base of a Play services GoogleApi client for SMS retrieval. The static key and Api tie the API
 * name to SmsRetrieverClientBuilder, which builds the SmsRetrieverService client when it connects.
 * Subclasses implement startSmsRetriever.
 */
package smsapi;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;
import com.google.android.gms.tasks.Task;

import smsretriever.SmsRetrieverClientBuilder;
import smsretriever.SmsRetrieverService;

/**
 * Base of the SMS retriever client: the API that connects SmsRetrieverService.
 */
public abstract class SmsRetrieverBaseClient extends GoogleApi<Api.ApiOptions.NoOptions> {

    private static final Api.ClientKey<SmsRetrieverService> CLIENT_KEY = new Api.ClientKey<>();

    private static final Api<Api.ApiOptions.NoOptions> API =
            new Api<>("SmsRetriever.API", new SmsRetrieverClientBuilder(), CLIENT_KEY);

    public SmsRetrieverBaseClient(Context context) {
        // Uses no options and the default settings; all instances share the static API and key.
        super(context, API, Api.ApiOptions.NO_OPTIONS, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    public abstract Task<Void> startSmsRetriever();
}
