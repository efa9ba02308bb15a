/*
 * Base class for request models that POST a multipart form to an HTTPS endpoint and parse a JSON
 * reply. Callers set uid and verification, add fields with addParameter or addFile, then call
 * makeRequest, which appends the common fields and runs the request on a new thread. JSON bodies
 * go to handleJson, and the outcome is posted to mHandler, which calls onApiSuccess or
 * onApiFailure. Subclasses override these three hooks, and mException carries the cause of any
 * failure.
 */
package com.pelvobex.android.postagram.models;

import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.pelvobex.android.postagram.models.exceptions.CredentialsIncompleteException;
import com.pelvobex.android.postagram.models.exceptions.DataFormatNotSupportedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class APIModel {

    /**
     * Sent as form fields on every request; both constructors set them.
     */
    public String type, app, appVersion;

    private HttpResponse mResponse;
    private static final String TAG = "Postagram/ApiModel";

    protected Exception mException;

    /**
     * Static, so it holds the endpoint of the most recently constructed or re-pointed model across
     * all instances. Requests themselves use the per-instance mUrl.
     */
    protected static String API_URL;
    protected String mUrl;

    public String uid;
    public String verification;


    private final String PARAM_KEY_APP_VERSION = "appversion";
    private final String PARAM_KEY_UID = "uid";
    private final String PARAM_KEY_TYPE = "type";
    private final String PARAM_KEY_APP = "app";
    private final String PARAM_KEY_VERIFICATION = "verification";
    private final String PARAM_KEY_OUTPUT = "output";
    private final String PARAM_KEY_OS_VER = "osversion";

    /**
     * Codes posted from the worker thread to mHandler.
     */
    protected final int OPERATION_SUCCESS = 900;
    protected final int OPERATION_FAILURE = 901;

    public APIModel() {
        app = "postagram_android";
        type = "android";
        appVersion = "1.6";
    }

    /**
     * Only this constructor creates the multipart body. Calling makeRequest twice on the same
     * model would append the common fields to that body a second time.
     */
    public APIModel(String endPoint) {
        app = "postagram_android";
        type = "android";
        appVersion = "1.6";
        mUrl = endPoint;
        API_URL = mUrl;
        mMpe = new MultipartEntity();
    }

    protected MultipartEntity mMpe;

    /**
     * Encoding and invalid-argument errors are printed and the field is left out, so the request
     * still goes ahead without it.
     */
    public void addParameter(String key, String value) {
        try {
            mMpe.addPart(key, new StringBody(value, Charset.forName("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void addFile(String key, File value) {
        mMpe.addPart(key, new FileBody(value));
    }

    protected void changeEndpoint(String endpoint) {
        mUrl = endpoint;
        API_URL = endpoint;
    }

    /**
     * Requires both uid and verification to be non-null. Otherwise no thread is started, and
     * onApiFailure runs synchronously on the caller's thread with a CredentialsIncompleteException
     * in mException.
     */
    public void makeRequest() {
        if(this.verification != null && this.uid != null) {
            addParameter(PARAM_KEY_APP_VERSION, appVersion);
            addParameter(PARAM_KEY_UID, uid);
            addParameter(PARAM_KEY_APP, app);
            addParameter(PARAM_KEY_TYPE, type);
            addParameter(PARAM_KEY_VERIFICATION, verification);
            addParameter(PARAM_KEY_OS_VER, Build.VERSION.RELEASE);
            // Asks the server for JSON, the only content type processResponse parses.
            addParameter(PARAM_KEY_OUTPUT, "JSON");

            new Thread() {
                public void run() {
                    HttpClient client = null;
                    try {
                        HttpPost postData = new HttpPost(mUrl);

                        postData.setEntity(mMpe);

                        HttpParams httpParameters = new BasicHttpParams();
                        // Connection and read timeouts are both 120000 ms, which is two minutes.
                        int timeoutConnection = 120000;
                        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
                        int timeoutSocket = 120000;
                        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                        client = new DefaultHttpClient(getClientConnManager(postData), httpParameters);
                        mResponse = client.execute(postData);

                        // processResponse posts the success or failure message itself, so nothing
                        // more is sent here.
                        processResponse(mResponse);

                    } catch (ClientProtocolException cpe) {
                        mException = cpe;

                        mHandler.sendEmptyMessage(OPERATION_FAILURE);
                    } catch (IOException ioe) {
                        mException = ioe;

                        mHandler.sendEmptyMessage(OPERATION_FAILURE);
                    } catch (Exception e) {
                        // Any other exception, including errors from building the connection
                        // manager or a missing content type, is stored and reported the same way.
                        mException = e;

                        mHandler.sendEmptyMessage(OPERATION_FAILURE);
                    } finally {
                        // Each request has its own connection manager; this closes its sockets.
                        if (client != null) client.getConnectionManager().shutdown();
                    }
                }
            }.start();

        } else {
            mException = new CredentialsIncompleteException("verification or uid is null.");

            onApiFailure();
        }
    }

    public class TrustAllSSLSocketFactory extends SSLSocketFactory {
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TrustAllSSLSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            TrustManager tm = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {

                }
                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType)
                        throws CertificateException {

                }
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };

            sslContext.init(null, new TrustManager[] { tm }, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host, port,
                    autoClose);
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Keeps only the media type before any ';' parameters, so "application/json; charset=utf-8"
     * becomes "application/json". Only that type is parsed; any other type fails with a
     * DataFormatNotSupportedException naming it.
     */
    private void processResponse(HttpResponse response) {

        String contentType = response.getEntity().getContentType().getValue().split(";")[0];

        InputStream is = null;

        if(contentType.equalsIgnoreCase("application/json")) {
            try {
                is = response.getEntity().getContent();

                // handleJson runs on the worker thread before the success message is queued, so
                // subclass fields are filled before onApiSuccess runs.
                parseJsonResults(is);
                mHandler.sendEmptyMessage(OPERATION_SUCCESS);
            } catch (JSONException e) {
                mException = e;
                mHandler.sendEmptyMessage(OPERATION_FAILURE);

            } catch (IOException e) {
                mException = e;
                mHandler.sendEmptyMessage(OPERATION_FAILURE);
            } finally {
                try {
                    if(is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            mException = new DataFormatNotSupportedException(contentType);
            mHandler.sendEmptyMessage(OPERATION_FAILURE);
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the model, so both hooks run on that
     * thread.
     */
    protected Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch(msg.what) {
                case OPERATION_SUCCESS:
                    onApiSuccess();
                    break;

                case OPERATION_FAILURE:
                    onApiFailure();
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * No-op hooks for subclasses; both run on the handler's thread.
     */
    protected void onApiSuccess() {

    }

    protected void onApiFailure() {

    }

    private void parseJsonResults(InputStream is) throws JSONException, IOException {
        // A String built without a charset decodes the body with the platform default charset.
        String json = new String(IOUtils.toByteArray(is));
        JSONObject j = new JSONObject(json);
        handleJson(j);
    }

    protected void handleJson(JSONObject j) {

    }

    /**
     * Registers only the https scheme on port 443, so mUrl must be an https URL. The connection
     * manager takes its settings from the request's params.
     */
    private ThreadSafeClientConnManager getClientConnManager(HttpPost request) throws KeyStoreException, KeyManagementException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, IOException {
        // Platform trust store and hostname checks
        SSLSocketFactory sslf = SSLSocketFactory.getSocketFactory();
        sslf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        Scheme https = new Scheme("https", sslf, 443);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(https);
        return new ThreadSafeClientConnManager(request.getParams(), registry);
    }

}
