package com.pelrilix.sdk.controller;

import android.app.Activity;

import com.pelrilix.utils.network.Response;

/**
 * Receives the Response of a ServiceRequest from HttpClientConnection.
 */
public abstract class OmgBaseController {

    public abstract void parseResponse(Response res);

    public abstract Activity getActivity();
}
