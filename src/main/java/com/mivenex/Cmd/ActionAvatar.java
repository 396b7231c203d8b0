/*
 * Shows a bottom popup with capture, photo and cancel buttons, and is run through the IAction
 * interface. execute stores the slot, shows the popup, then calls CmdHelper.sendMessage on that
 * slot. That message therefore goes out before the user picks anything. The photo button checks
 * storage read permission on the main activity, and either requests it or opens the gallery
 * chooser. Each of the three buttons dismisses the popup.
 */
package com.mivenex.Cmd;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.core.R;

/**
 * 选择图片
 */
public class ActionAvatar implements IAction {
	protected TreeNode	_cfg;///< 配置
	/**
	 * Slot given to execute and reused for the completion message; each call to execute overwrites
	 * it.
	 */
	protected int		_slot;///< 消息句柄
	
	@Override
	public String type() {
		return "fldcmp";
	}
	
	@Override
	public int execute(TreeNode root, TreeNode config, TreeNode data, int slot, int tag) {
		_slot = slot;

		uploadHeadImage();

		// Runs as soon as the popup is shown, because showAtLocation returns without waiting for a
		// button press; it sends result 0 with no data.
		CmdHelper.sendMessage(_slot, 0, null, true);
		return 0;
	}

	@Override
	public void finish(TreeNode root, TreeNode config) {
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////////
	//----------------------------------选择头像--------------------------------------------
	//////////////////////////////////////////////////////////////////////////////////////////////////
	private void uploadHeadImage() {
		// The popup is inflated and shown on the top activity, while the permission check and the
		// gallery launch go through ConfigActivity._mainAct.
		final Activity	activity = ConfigActivity.topActivity();
		LayoutInflater inflater = LayoutInflater.from(activity);
		View view = 			inflater.inflate(R.layout.layout_popupwindow, null);
		final TextView		camera_btn = view.findViewById(R.id.btn_camera);
		final TextView		photo_btn = view.findViewById(R.id.btn_photo);
		final TextView		cancel_btn = view.findViewById(R.id.btn_cancel);
		final PopupWindow	popupWindow = new PopupWindow(view,
														 ViewGroup.LayoutParams.MATCH_PARENT,
														 ViewGroup.LayoutParams.WRAP_CONTENT);

		popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(android.R.color.transparent));
		// Setting a background drawable together with outside-touchable lets a tap outside the
		// popup dismiss it.
		popupWindow.setOutsideTouchable(true);
		popupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
		    @Override
			public void onDismiss() {
		    }
		});

		camera_btn.setText(Lang.get("lang.common.camera.capture"));
		photo_btn.setText(Lang.get("lang.common.camera.photo"));
		cancel_btn.setText(Lang.get("lang.common.keys.cancel"));
		camera_btn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	if (Utils.canCamera(true))	gotoCamera();
		    	popupWindow.dismiss();
		    }
		});
		photo_btn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
				// When the permission is missing, this click only requests it under code 203, and
				// the answer goes to the main activity's permission callback. This class does not
				// open the gallery after the permission is granted.
				if (ContextCompat.checkSelfPermission(ConfigActivity._mainAct, Manifest.permission.READ_EXTERNAL_STORAGE)
				        != PackageManager.PERMISSION_GRANTED) {
				    ActivityCompat.requestPermissions(ConfigActivity._mainAct, new String[]{Manifest.permission
							    .READ_EXTERNAL_STORAGE},
							    203);
				} else {
					gotoPhoto();
				}
		    	popupWindow.dismiss();
		    }
		});
		cancel_btn.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	popupWindow.dismiss();
		    }
		});
	}

	////图库
	private void gotoPhoto() {
		Log.d("dbgtag","*****************打开图库********************");
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// The picked image is returned to ConfigActivity._mainAct's onActivityResult under request
		// code 201, not to this class.
		ConfigActivity._mainAct.startActivityForResult(Intent.createChooser(intent, "请选择图片"), 201);
	}
	////拍照
	private void gotoCamera() {
		Log.d("dbgtag","*****************打开相机********************");
	}
}
