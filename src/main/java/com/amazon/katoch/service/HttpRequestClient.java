/*
 * Sends one HTTPS request through an authenticated connection factory and turns the reply into a
 * Response. The String overload encodes the body and forwards to the byte[] overload. That
 * overload sets headers and timeouts, installs the injected SSL socket factory when configured,
 * and writes any body. It then reads the success body, each part of a multipart reply, or the
 * error stream. Known network failures are recorded in metrics and logged, then rethrown
 * unchecked, and each stream still held is closed in the finally block.
 */
package com.amazon.katoch.service;

import com.amazon.identity.auth.device.api.AuthenticatedURLConnection;
import com.amazon.katoch.KatochLog;
import com.amazon.katoch.auth.AuthenticatedConnector;
import com.amazon.katoch.exception.WrappedException;
import com.amazon.katoch.metrics.KatochMetrics;
import com.amazon.katoch.helper.DrmStateManager;
import com.amazon.katoch.helper.HttpStatus;
import com.amazon.katoch.helper.StreamUtils;
import com.google.inject.Inject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.apache.james.mime4j.message.BinaryBody;
import org.apache.james.mime4j.message.BodyPart;
import org.apache.james.mime4j.message.Message;
import org.apache.james.mime4j.message.Multipart;

public class HttpRequestClient {
    private final AuthenticatedConnector connectionFactory;
    private final SSLContext sslContext;
    private final DrmStateManager config;
    private final KatochMetrics failureReporter;

    @Inject
    public HttpRequestClient(AuthenticatedConnector connectionFactory, SSLContext sslContext, DrmStateManager config, KatochMetrics failureReporter) {
        this.connectionFactory = connectionFactory;
        this.sslContext = sslContext;
        this.config = config;
        this.failureReporter = failureReporter;
    }

    /**
     * A non-null body is encoded as UTF-8, and a null body stays null so no request body is
     * written; the cast makes the null call resolve to the byte[] overload instead of being
     * ambiguous.
     */
    public Response execute(String url, String method, String body) {
        return null != body ? this.execute(url, method, body.getBytes(StandardCharsets.UTF_8)) : this.execute(url, method, (byte[])null);
    }

    /**
     * Returns a Response for every HTTP status, and only transport failures throw. A success
     * status fills body or parts, any other status fills errorBody, and Retry-After is read in
     * every case.
     */
    public Response execute(String url, String method, byte[] body) {
        OutputStream output = null;
        InputStream input = null;
        InputStream error = null;
        InputStream part = null;
        HttpsURLConnection connection = null;

        try {
            String userAgent = System.getProperty("http.agent", "katoch");
            // The cast requires the factory to return an HTTPS connection; otherwise
            // ClassCastException escapes, since no catch clause handles it.
            connection = (HttpsURLConnection)this.connectionFactory.openConnection(new URL(url));
            // With http.agent unset the header becomes "katoch katoch"; with it set, " katoch" is
            // appended to that value.
            connection.setRequestProperty("user-agent", userAgent + " katoch");
            connection.setRequestMethod(method);
            // Both limits are 15000 ms, so a stalled connect or read fails after 15 seconds with
            // SocketTimeoutException.
            connection.setReadTimeout(15000);
            connection.setConnectTimeout(15000);
            // The injected socket factory is used only when a context exists and the config asks for it.
            // Otherwise the platform default applies.
            if (null != this.sslContext && this.config.isCustomSslContext()) {
                connection.setSSLSocketFactory(this.sslContext.getSocketFactory());
            }

            // setDoOutput must come before getOutputStream, and the body is written before
            // getResponseCode so it goes out with the request; a null body writes nothing, as for
            // a GET.
            if (null != body) {
                connection.setDoOutput(true);
                output = connection.getOutputStream();
                output.write(body);
            }

            int responseCode = connection.getResponseCode();
            Response.Builder builder = new Response.Builder(responseCode);
            if (HttpStatus.isSuccessStatus(responseCode)) {
                if (this.isMultipart(connection)) {
                    String type = connection.getContentType();
                    input = connection.getInputStream();
                    String inputString = StreamUtils.readStreamToString(input);
                    // Prepend the content type header so the body can be parsed as a MIME message
                    String contentType = "Content-Type: " + type + System.lineSeparator();
                    // For type "multipart/mixed; boundary=b" the parsed text is that header line,
                    // a line separator, an empty line, then the raw body, so mime4j finds the
                    // boundary it needs.
                    inputString = contentType + System.lineSeparator() + inputString;
                    ByteArrayInputStream fis = new ByteArrayInputStream(inputString.getBytes("UTF-8"));
                    Message message = new Message(fis);
                    Multipart multipart = (Multipart)message.getBody();
                    List bodyParts = multipart.getBodyParts();
                    KatochLog.log("5", "5.1 " + bodyParts.size(), true);

                    // Parts are added in reply order, and a part not parsed as a BinaryBody aborts
                    // the request with a RuntimeException that the catch clauses below do not
                    // handle.
                    Iterator iterator = bodyParts.iterator();
                    while (iterator.hasNext()) {
                        BodyPart bodyPart = (BodyPart)iterator.next();
                        if (!(bodyPart.getBody() instanceof BinaryBody)) {
                            throw new RuntimeException("5.2");
                        }

                        BinaryBody bb = (BinaryBody)bodyPart.getBody();
                        part = bb.getInputStream();
                        builder.addPart(StreamUtils.readStreamToString(part));
                        // Each part stream is closed once read; if reading fails, the finally
                        // block closes the last one instead.
                        part.close();
                    }
                } else {
                    input = connection.getInputStream();
                    builder.setBody(StreamUtils.readStreamToString(input));
                }
            } else {
                error = connection.getErrorStream();
                builder.setErrorBody(StreamUtils.readStreamToString(error));
            }

            // getHeaderFieldInt yields 0 when the header is absent or not an integer, so
            // "Retry-After: 120" gives 120 but an HTTP-date value gives 0.
            builder.setRetryAfter(connection.getHeaderFieldInt("Retry-After", 0));
            return builder.build();
        } catch (SocketTimeoutException e) {
            this.failureReporter.recordConnectionError("SocketTimeoutException", e.toString());
            KatochLog.logError("5", "5.8 " + e.toString(), true);
            throw new WrappedException("Failed due to Socket time out.", e);
        } catch (SSLHandshakeException e) {
            this.failureReporter.recordConnectionError("SSLHandshakeException", e.toString());
            KatochLog.logError("5", "5.9 " + e.toString(), true);
            throw new WrappedException("Failed due to SSL Hand shake fail.", e);
        } catch (AuthenticatedURLConnection.NoCredentialsException e) {
            this.failureReporter.recordConnectionError("NoCredentialsException", e.toString());
            KatochLog.logError("5", "5.10 " + e.toString(), true);
            throw new WrappedException("Failed to connect to MapClientLib", e);
        } catch (UnknownHostException e) {
            this.failureReporter.recordConnectionError("UnknownHostException", e.toString());
            KatochLog.logError("5", "5.11 " + e.toString(), true);
            throw new WrappedException("Unknown host exception", e);
        } catch (IOException e) {
            this.failureReporter.recordConnectionError("ConnectionFailure", e.toString());
            KatochLog.logError("5", "5.3 " + e.toString(), true);
            throw new RuntimeException(e);
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException closeError) {
                    KatochLog.logException("5", "5.4 " + closeError.toString(), closeError, true);
                }
            }

            if (input != null) {
                try {
                    input.close();
                } catch (IOException closeError) {
                    KatochLog.logException("5", "5.5 " + closeError.toString(), closeError, true);
                }
            }

            if (error != null) {
                try {
                    error.close();
                } catch (IOException closeError) {
                    KatochLog.logException("5", "5.6 " + closeError.toString(), closeError, true);
                }
            }

            if (part != null) {
                try {
                    part.close();
                } catch (IOException closeError) {
                    KatochLog.logException("5", "5.7 " + closeError.toString(), closeError, true);
                }
            }

        }
    }

    /**
     * The check is a case-sensitive substring match: "multipart/related" matches, while a null
     * content type or "Multipart/mixed" does not.
     */
    private boolean isMultipart(URLConnection connection) {
        return connection.getContentType() != null && connection.getContentType().contains("multipart");
    }
}
