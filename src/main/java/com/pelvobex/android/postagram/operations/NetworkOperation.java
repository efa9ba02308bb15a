package com.pelvobex.android.postagram.operations;

import android.os.Handler;
import android.os.Message;

import org.apache.commons.io.IOUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An HTTP GET of mUrl on a worker thread. The body lands in responseData, or the cause of a
 * failure in responseError, and the listener is called on the thread that created the operation.
 */
public class NetworkOperation {

	private static final String TAG = "Postagram/NetworkOperation";

	private static final int OPERATION_SUCCESS = 1100;
	private static final int OPERATION_FAILURE = 1101;

	private static final int TIMEOUT = 30000;

	public interface NetworkOperationCompleteListener {
		public void onNetworkOperationComplete(NetworkOperation operation);
		public void onNetworkOperationCompleteWithError(NetworkOperation operation);
	}

	public byte[] responseData;
	public Exception responseError;

	private String mUrl;
	private NetworkOperationCompleteListener mListener;

	protected NetworkOperation(String url, NetworkOperationCompleteListener listener) {
		mUrl = url;
		mListener = listener;
	}

	public void beginOperation() {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(mUrl).openConnection();
					connection.setConnectTimeout(TIMEOUT);
					connection.setReadTimeout(TIMEOUT);
					InputStream is = connection.getInputStream();
					try {
						responseData = IOUtils.toByteArray(is);
					} finally {
						is.close();
						connection.disconnect();
					}
					mHandler.sendEmptyMessage(OPERATION_SUCCESS);
				} catch (Exception e) {
					responseError = e;
					mHandler.sendEmptyMessage(OPERATION_FAILURE);
				}
			}
		}.start();
	}

	/**
	 * Bound to the looper of the thread that constructs the operation, and callbacks run there.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
				case OPERATION_SUCCESS:
					if (mListener != null) {
						mListener.onNetworkOperationComplete(NetworkOperation.this);
					}
					break;
				case OPERATION_FAILURE:
					if (mListener != null) {
						mListener.onNetworkOperationCompleteWithError(NetworkOperation.this);
					}
					break;
			}
		}
	};
}
