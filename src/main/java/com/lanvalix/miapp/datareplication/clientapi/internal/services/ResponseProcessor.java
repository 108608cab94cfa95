/*
 * Turns the outcome of one HTTP request for a cache into a logged Response. processResponse reads
 * the Date, X-Sync-Date and Last-Modified headers and maps the status code to a ResponseStatus.
 * For a 2xx reply it streams the body into the first updater that accepts the cache and content
 * type, and a 401 carrying X-Auth-Message goes to the first authenticator that accepts the cache.
 * processError does a similar mapping for a request that threw instead of answering. Both end by
 * passing the status, times and details text to the ResponseLogger and return its result.
 */
package com.lanvalix.miapp.datareplication.clientapi.internal.services;

import android.text.TextUtils;

import com.lanvalix.miapp.datareplication.clientapi.enums.ResponseStatus;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.ICacheUpdater;
import com.lanvalix.miapp.datareplication.clientapi.internal.interfaces.IRequestAuthenticator;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Cache;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.Response;
import com.lanvalix.miapp.datareplication.clientapi.internal.models.ResponseException;
import com.lanvalix.miapp.datareplication.clientapi.internal.utils.DateFormats;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.entity.ByteArrayEntity;

/**
 * Contains functionality to transform an http response into a cache object, for a local database
 */
public class ResponseProcessor {

    /**
     * Both headers are parsed with the RFC 2822 format, while X-Sync-Date, read inline below, uses
     * ISO 8601 instead.
     */
    private static final String HEADER_DATE = "Date";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";

    /**
     * Details texts passed to the logger; the unknown-error and no-updater texts get the status
     * code or content type appended.
     */
    private static final String DETAILS_NOTFOUND = "Not found";
    private static final String DETAILS_AUTH_FAILED = "Authentication failed.";
    private static final String DETAILS_AUTH_REQUIRED = "Authentication required.";
    private static final String DETAILS_NOT_MODIFIED = "No change in data.";
    private static final String DETAILS_UNKNOWN_ERROR = "Unknown error.  Request returned code: ";
    private static final String DETAILS_CREATE = "Resource Data plus Schema update.";
    private static final String DETAILS_FULL_UPDATE = "Resource Data full update";
    private static final String DETAILS_INCREMENTAL = "Incremental update";
    private static final String DETAILS_NO_UPDATER = "No updater accepts the content type: ";

    /**
     * Status codes handled by name; the 2xx range uses HttpStatus constants and any other code
     * falls to ErrorOther.
     */
    private static final int CODE_AUTH_FAILED = 403;
    private static final int CODE_AUTH_REQUIRED = 401;
    private static final int CODE_NOT_MODIFIED = 304;
    private static final int CODE_NOT_FOUND = 404;

    private ResponseLogger logger;
    /**
     * Both arrays are searched in order and only the first entry whose canHandle returns true is
     * used, so array order sets priority.
     */
    private ICacheUpdater[] updaters;
    private IRequestAuthenticator[] authenticators;


    /**
     * Provides implementations of family of updaters and authenticators
     */
    public ResponseProcessor(ICacheUpdater[] updaters, ResponseLogger logger, IRequestAuthenticator[] authenticators) {
        this.updaters = updaters;
        this.logger = logger;
        this.authenticators = authenticators;
    }



    /**
     * Transforms an http response for the specified cache into a logged response
     */
    public Response processResponse(HttpResponse response, Cache cache, HttpRequest request) {
        // Header names are matched ignoring case, as HTTP defines them. A header sent more than
        // once keeps its last value.
        Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
        for(Header header : response.getAllHeaders()) {
            headers.put(header.getName(), header.getValue());
        }
        // Each date falls back to the one before it when missing or unparseable: server time to
        // the device clock, sync date to server time, last-modified to sync date. With only a Date
        // header, all three end up equal.
        Date serverTime = null;
        try {
            serverTime = headers.get(HEADER_DATE) == null ? null : DateFormats.RFC2822().parse(headers.get(HEADER_DATE));
        } catch (ParseException e) {
            serverTime = null;
        }

        if (serverTime == null) {
            serverTime = new Date();
        }

        Date lastSync = null;
        try {
            lastSync = headers.get("X-Sync-Date") == null ? null : DateFormats.ISO8601Z().parse(headers.get("X-Sync-Date"));
        } catch (ParseException e) {
            lastSync = null;
        }

        if (lastSync == null) {
            lastSync = serverTime;
        }

        Date lastMod = null;
        try {
            lastMod = headers.get(HEADER_LAST_MODIFIED) == null ? null : DateFormats.RFC2822().parse(headers.get(HEADER_LAST_MODIFIED));
        } catch (ParseException e) {
            lastMod = null;
        }

        if (lastMod == null) {
            lastMod = lastSync;
        }

        ResponseStatus status;
        String details = null;

        // Ranges are checked in order: 200 to 299 applies the body, then 304, 401, 403 and 404
        // each get their own status, and anything else, including other 3xx and 5xx codes, is
        // ErrorOther.
        int statusCode = response.getStatusLine().getStatusCode();
        if (HttpStatus.SC_OK <= statusCode && HttpStatus.SC_MULTIPLE_CHOICES > statusCode) {
            // Stays ErrorBadMessage when no updater accepts the content type, since the loop below
            // never assigns it then.
            status = ResponseStatus.ErrorBadMessage;

            // A 2xx without a body, such as 204, is applied as an empty body.
            HttpEntity entity = response.getEntity() != null ? response.getEntity() : new ByteArrayEntity(new byte[0]);
            // Only the media type before the first semicolon is kept, so "text/csv; charset=utf-8"
            // gives "text/csv"; a missing or blank Content-Type yields "application/json".
            String[] delimited = (entity.getContentType() == null ? "" : entity.getContentType().getValue()).split(";");
            String contentType = delimited.length > 0 && !delimited[0].trim().isEmpty() ? delimited[0].trim() : "application/json";

            boolean gzip = false;
            // A gzip Content-Encoding, matched ignoring case, makes the body be unzipped before
            // the updater reads it.
            if(entity.getContentEncoding() != null) {
                gzip = entity.getContentEncoding().getValue().equalsIgnoreCase("gzip");
            }

            for(ICacheUpdater updater : updaters) {
                if(updater.canHandle(cache, contentType)) {
                    InputStream content = null;
                    try {
                        content = entity.getContent();
                        if(gzip) { content = new GZIPInputStream(content); }

                        // The updater's returned status is kept as is; details stays null here so
                        // its text is chosen after the loop.
                        status = updater.update(cache, contentType, content);
                    } catch (ResponseException e) {
                        // A ResponseException supplies both the status and the details text.
                        status = e.getStatus();
                        details = e.getMessage();
                    } catch (IOException e) {
                        // Raised while opening or reading the stream, including a body marked gzip
                        // whose data is not valid gzip.
                        status = ResponseStatus.ErrorBadMessage;
                        details = "Error fetching message body";
                    } catch (Exception e) {
                        // Any other failure is recorded with its message and full stack trace, one
                        // frame per line, so the loop itself never throws.
                        status = ResponseStatus.ErrorOther;
                        details = "Unexpected exception: " + e.getMessage() + "\n" + TextUtils.join("\n", e.getStackTrace());
                    }
                    finally {
                        // Closing the GZIPInputStream wrapper also closes the underlying entity
                        // stream.
                        if(content != null) {
                            try {
                                content.close();
                            } catch (IOException e) {
                                //should not get here
                            }
                        }
                    }
                    // Only the first accepting updater gets the body; the stream has been consumed
                    // and is not offered to later updaters.
                    break;
                }
            }

            // Default texts apply only when no exception set details; when no updater matched, the
            // status is still ErrorBadMessage and the text names the content type.
            if (details == null) {
                if(status == ResponseStatus.Create) {
                    details = DETAILS_CREATE;
                } else if (status == ResponseStatus.FullUpdate) {
                    details = DETAILS_FULL_UPDATE;
                } else if (status == ResponseStatus.IncrementalUpdate) {
                    details = DETAILS_INCREMENTAL;
                } else {
                    details = DETAILS_NO_UPDATER + contentType;
                }
            }
        } else if (CODE_NOT_MODIFIED == statusCode) {
            status = ResponseStatus.NotModified;
            details = DETAILS_NOT_MODIFIED;
        } else if (CODE_AUTH_REQUIRED == statusCode) {
            // A 401 carrying X-Auth-Message becomes ErrorAuthMethod and is passed, with the
            // original request and response, to the first authenticator accepting the cache; if
            // none accepts, only the status is set.
            if (headers.get("X-Auth-Message") != null) {
                status = ResponseStatus.ErrorAuthMethod;
                for(IRequestAuthenticator authenticator : authenticators) {
                    if(authenticator.canHandle(cache)) {
                        authenticator.handleErrorAuthMethod(request, response, cache);
                        break;
                    }
                }
            } else {
                status = ResponseStatus.ErrorAuthRequired;
            }
            details = DETAILS_AUTH_REQUIRED;
        } else if (CODE_AUTH_FAILED == statusCode) {
            status = ResponseStatus.ErrorAuthFailed;
            details = DETAILS_AUTH_FAILED;
        } else if (CODE_NOT_FOUND == statusCode) {
            status = ResponseStatus.ErrorNotFound;
            details = DETAILS_NOTFOUND;
        } else {
            status = ResponseStatus.ErrorOther;
            details = DETAILS_UNKNOWN_ERROR + statusCode;
        }

        // All three dates are non-null at this point because of the fallbacks above.
        return logger.logResponseForCache(cache, status, serverTime, lastSync, lastMod, details);
    }

    /**
     * Maps an exception thrown while sending the request to a status and logs it with the current
     * device time; sync and last-modified dates are passed as null because no response headers
     * exist.
     */
    public Response processError(Exception exception, Cache cache) {
        ResponseStatus status;
        Date requestTime = new Date();

        // HttpResponseException extends ClientProtocolException, which is an IOException, and so is
        // UnknownHostException. They must be tested first, or they would land in ErrorRequestFailed.
        if (exception instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) exception).getStatusCode();
            status = (statusCode == CODE_NOT_FOUND) ? ResponseStatus.ErrorNotFound : ResponseStatus.ErrorRequestFailed;
        } else if (exception instanceof UnknownHostException) {
            // A host that cannot be resolved is reported as not found, the same as a 404.
            status = ResponseStatus.ErrorNotFound;
        } else if (exception instanceof IOException || exception instanceof ClientProtocolException) {
            status = ResponseStatus.ErrorRequestFailed;
        } else if (exception instanceof URISyntaxException) {
            // A malformed request URI is also reported as ErrorNotFound.
            status = ResponseStatus.ErrorNotFound;
        } else if (exception instanceof IllegalStateException) {
            // IllegalStateException maps to ErrorInternal; anything not matched above is
            // ErrorOther.
            status = ResponseStatus.ErrorInternal;
        } else {
            status = ResponseStatus.ErrorOther;
        }

        // The message, which shows as the text null when absent, is followed by the stack trace
        // with one frame per line.
        String details = exception.getMessage() + "\n" + TextUtils.join("\n", exception.getStackTrace());

        return logger.logResponseForCache(cache, status, requestTime, null, null, details);
    }

}
