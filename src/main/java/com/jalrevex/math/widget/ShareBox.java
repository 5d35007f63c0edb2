/*
 * Dialog that shows a grid of share targets and a cancel button. setShareModel builds the social
 * SDK controller from the model, and a grid tap maps its position to a platform, posts the share
 * through that controller with the stored post listener and then dismisses.
 */
package com.jalrevex.math.widget;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.jalrevex.math.R;
import com.jalrevex.math.module.ShareModel;
import com.jalrevex.math.ui.ShareAdapter;
import com.jalrevex.math.util.UMShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

public class ShareBox extends Dialog implements AdapterView.OnItemClickListener, View.OnClickListener {
	private Activity mActivity;
	private GridView mShareGridView;
	private View mBtnCancel;
	private ShareAdapter mShareAdapter;
	private SocializeListeners.SnsPostListener mListener;
	public UMSocialService mController;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up here rather than in the constructor, so the grid and cancel button
		// exist only once the dialog is created.
		setContentView(R.layout.share_box_layout);
		mShareGridView = findViewById(R.id.gv_share);
		mShareAdapter = new ShareAdapter(getContext());
		mShareGridView.setAdapter(mShareAdapter);
		mShareGridView.setOnItemClickListener(this);
		mBtnCancel = findViewById(R.id.btn_cancel);
		mBtnCancel.setOnClickListener(this);
	}
	
	public ShareBox(Activity context) {
		super(context, R.style.Theme_ShareDialog);
		mActivity = context;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Positions 0 to 3 must match the grid order from ShareAdapter; any other position only
		// dismisses.
		switch (position) {
		case 0:
			share(SHARE_MEDIA.QQ);
			break;
		case 1:
			share(SHARE_MEDIA.QZONE);
			break;
		case 2:
			share(SHARE_MEDIA.WEIXIN);
			break;
		case 3:
			share(SHARE_MEDIA.WEIXIN_CIRCLE);
			break;
		default:
			break;
		}
		dismiss();
	}
	
	@Override
	public void onClick(View v) {
		dismiss();
	}
	
	public void setShareModel(ShareModel model) {
		// A null model keeps any controller built earlier.
		if(null != model) {
			mController  = UMShareHelper.getUMController(mActivity, model.getShareName(), model.getTitle(), model.getText(), model.getUrl(), null);
		}
	}
	
	public void share(SHARE_MEDIA target) {
		// Without a prior setShareModel there is no controller and nothing is posted.
		if(null != mController) {
			// The listener may be null if setSnsPostListener was never called.
			mController.postShare(mActivity, target, mListener);
		}
	}

	public SocializeListeners.SnsPostListener getSnsPostListener() {
		return mListener;
	}

	public void setSnsPostListener(SocializeListeners.SnsPostListener listener) {
		this.mListener = listener;
	}
}
