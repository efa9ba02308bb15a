package com.pelvobex.android.postagram.operations;

/**
 * A NetworkOperation that carries the index and section its caller files the result under.
 */
public class IndexedNetworkOperation extends NetworkOperation {

	private static final String TAG = "Postagram/IndexedNetworkOperation";

	public int index;
	public int section;

	public IndexedNetworkOperation(String url, NetworkOperationCompleteListener listener) {
		this(url, listener, 0, 0);
	}

	public IndexedNetworkOperation(String url, NetworkOperationCompleteListener listener,
			int index, int section) {
		super(url, listener);
		this.index = index;
		this.section = section;
	}
}
