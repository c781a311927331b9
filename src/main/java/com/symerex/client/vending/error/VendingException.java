/*
 * Carries a vending failure as an error type plus optional code, detail and message strings. A
 * caller can build it from a type and message, from code, detail and message values already known,
 * or from a Retrofit failure. The Retrofit path sorts the failure by kind and, for HTTP errors,
 * reads the response body as one JSON object to fill the three strings. The getters replace any
 * null string with an empty string.
 */
package com.symerex.client.vending.error;

import com.symerex.client.vending.VendingManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Custom Vending exception class
 *
 */
public class VendingException extends Exception {
    /**
     * Classification read by callers: GENERIC_ERROR unless a constructor picks NETWORK_ERROR or
     * SERVER_ERROR.
     */
    private VendingManager.ErrorType    mErrorType;

    // ERROR_CODE field specifies unique vending service error code
    private String mErrorCode;

    // ERROR_DETAIL field specifies a more detailed error description
    private String mErrorDetail;

    // message for this exception
    private String mErrorMessage;

    // NETWORK_ERROR field signals if the error is a network error
    private Boolean mIsNetworkError = false;

    /**
     * The network flag is derived from the type, so passing NETWORK_ERROR makes isNetworkError()
     * return true; code and detail start empty rather than null.
     */
    public VendingException(VendingManager.ErrorType errorType, String error_message) {
        mErrorType      = errorType;
        mErrorMessage   = error_message;
        mIsNetworkError = (errorType == VendingManager.ErrorType.NETWORK_ERROR);
        mErrorCode      = "";
        mErrorDetail    = "";
    }

    /**
     * For errors the vending service has already described, the type is always GENERIC_ERROR and
     * the network flag is false.
     */
    public VendingException(String error_code, String error_detail, String error_message) {
        mErrorCode      = error_code;
        mErrorDetail    = error_detail;
        mErrorMessage   = error_message;
        mIsNetworkError = false;
        mErrorType      = VendingManager.ErrorType.GENERIC_ERROR;
    }

    /**
     * A null error is classed as a network error. For kinds other than NETWORK and HTTP, the type
     * stays GENERIC_ERROR and all three strings stay null, which the getters report as empty
     * strings.
     */
    public VendingException(RetrofitError e) {
        if (e == null) {
            mErrorType      = VendingManager.ErrorType.NETWORK_ERROR;
        } else if (e.getKind() == RetrofitError.Kind.NETWORK) {
            mIsNetworkError = true;
            mErrorType      = VendingManager.ErrorType.NETWORK_ERROR;
        } else {
            mErrorType = VendingManager.ErrorType.GENERIC_ERROR;
            Response response = e.getResponse();
            if (e.getKind() == RetrofitError.Kind.HTTP) {
                // A server side error
                mErrorType = VendingManager.ErrorType.SERVER_ERROR;
                // The body is read as one JSON object with error_code, error_detail and
                // error_message keys. If reading or parsing throws, the message falls back to the
                // Retrofit message, and any field already assigned keeps its value.
                try {
                    InputStream in = response.getBody().in();
                    JSONObject errorObject = fromStreamToJSONObject(in);
                    if (errorObject != null) {
                        mErrorCode   = (String) errorObject.get("error_code");
                        mErrorDetail = (String) errorObject.get("error_detail");
                        mErrorMessage= (String) errorObject.get("error_message");
                    }
                } catch (IOException ioException) {
                    mErrorMessage = e.getMessage();
                    ioException.printStackTrace();
                } catch (JSONException jsonException) {
                    mErrorMessage = e.getMessage();
                    jsonException.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads every line and joins them with no separator, so a two-line body becomes one string
     * before JSONObject parses it; bad JSON throws rather than returning null.
     */
    private JSONObject fromStreamToJSONObject(InputStream in) throws IOException, JSONException {
        JSONObject jObject = null;
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String temp = "";
        String out = "";
        while (true) {
            out = br.readLine();
            if (out == null)
                break;
            temp += out;
        }
        jObject = new JSONObject(temp);
        return jObject;
    }

    /**
     * Each getter here returns an empty string when its field was never filled, as can happen on
     * the Retrofit path.
     */
    public String getErrorCode() {
        return mErrorCode != null ? mErrorCode : "";
    }

    public String getErrorDetail() {
        return mErrorDetail != null ? mErrorDetail : "";
    }
    public String getErrorMessage() {
        return mErrorMessage != null ? mErrorMessage : "";
    }

    public VendingManager.ErrorType getErrorType() {
        return mErrorType;
    }

    public Boolean isNetworkError() {
        return mIsNetworkError;
    }

    @Override
    public String toString() {
        return "VendingException [ErrorType=" + mErrorType + ", ErrorCode=" + mErrorCode + ", ErrorDetail="
                + mErrorDetail + ", ErrorMessage=" + mErrorMessage + ", NetworkError=" + mIsNetworkError + "]";
    }
}
