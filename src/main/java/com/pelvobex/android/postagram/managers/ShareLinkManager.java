/*
 * Supplies the user's share link, either from AppManager's in-memory copy or, when that is null,
 * from a ShareLinkModel request signed with the stored uid and verification. A reply whose result
 * is "ok" and whose link is non-empty is saved both to AppManager.shareLink and to the
 * "postagram_prefs_all" preferences under "share_link", then passed to the listener. Every other
 * outcome calls onShareLinkManagerError with a null reason.
 */
package com.pelvobex.android.postagram.managers;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelvobex.android.postagram.models.ShareLinkModel;
import com.pelvobex.android.postagram.util.SharedPrefsCompat;

public class ShareLinkManager implements ShareLinkModel.ShareModelCompleteListener {

    public interface ShareLinkManagerListener {
        public void onShareLinkManagerSuccess(String link);
        public void onShareLinkManagerError(String reason);
    }

    private Context mCtx;
    private AppManager mAppManager;
    private ShareLinkManagerListener mListener;

    public ShareLinkManager(Context ctx) {
        mCtx = ctx;
        mAppManager = AppManager.getAppManager(mCtx);
    }

    public void unregisterListener() {
        mListener = null;
    }

    /**
     * The listener is stored before either branch runs. A cached link is therefore delivered
     * synchronously inside this call, while a new request answers later through
     * onShareModelSuccess or onShareModelFailure. A null listener still triggers the request and
     * the caching.
     */
    public void getLink(ShareLinkManagerListener mListener) {
        this.mListener = mListener;
        if(mAppManager.shareLink != null) {
            if(this.mListener != null) {
                this.mListener.onShareLinkManagerSuccess(mAppManager.shareLink);
            }

        } else {
            ShareLinkModel slm = new ShareLinkModel(this);
            slm.uid = mAppManager.uid;
            slm.verification = mAppManager.verification;
            slm.makeRequest();
        }

    }

    @Override
    public void onShareModelSuccess(ShareLinkModel shareLinkModel) {
        if(shareLinkModel.result != null) {
            // The comparison ignores case, so "OK" also counts as success.
            if(shareLinkModel.result.result != null && shareLinkModel.result.result.equalsIgnoreCase("ok")) {
                if(shareLinkModel.result.link != null && !shareLinkModel.result.link.equalsIgnoreCase("")) {
                    SharedPreferences sp = mCtx.getSharedPreferences("postagram_prefs_all", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    mAppManager.shareLink = shareLinkModel.result.link;
                    editor.putString("share_link", shareLinkModel.result.link);
                    SharedPrefsCompat.apply(editor);

                    if(this.mListener != null) {
                        this.mListener.onShareLinkManagerSuccess(mAppManager.shareLink);
                    }
                } else {
                    if(this.mListener != null) {
                        this.mListener.onShareLinkManagerError(null);
                    }
                }
            } else {
                if(this.mListener != null) {
                    this.mListener.onShareLinkManagerError(null);
                }
            }
        } else {
            if(this.mListener != null) {
                this.mListener.onShareLinkManagerError(null);
            }
        }
    }

    @Override
    public void onShareModelFailure(Exception mException) {
        mException.printStackTrace();

        if(this.mListener != null) {
            this.mListener.onShareLinkManagerError(null);
        }
    }

}
