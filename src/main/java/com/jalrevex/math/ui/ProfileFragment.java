/*
 * Shows the signed-in user's profile as a list of rows and lets the user edit each field. Every
 * value is read from and written back through the hosting activity's Callback, so the activity
 * owns the user data and the fragment only renders it. Row clicks open inline edit dialogs
 * (nickname, school, gender), hand off to other fragments (grade, textbook, phone binding), or
 * start the camera or a content picker for a new avatar. Those picker results come back through
 * onActivityResult and go to the avatar fragment. Logout deletes the stored user row on a
 * background task, clears this fragment's preferences, and returns to login.
 */
package com.jalrevex.math.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.jalrevex.math.R;
import com.jalrevex.math.analysis.DailyReporter;
import com.jalrevex.math.content.JYContract;
import com.jalrevex.math.module.User;
import com.jalrevex.math.util.FileUtils;
import com.jalrevex.math.widget.EditableMessageBox;
import com.jalrevex.math.widget.HeaderSearchView;
import com.jalrevex.math.widget.JYToast;
import com.jalrevex.math.widget.MessageBox;
import com.jalrevex.math.widget.PreferenceItem;
import com.umeng.analytics.MobclickAgent;
import com.zyt.common.BaseFragment;
import com.zyt.common.content.TrackAsyncTask;
import com.zyt.common.util.Strings;

import java.io.File;

public class ProfileFragment extends BaseFragment implements View.OnClickListener{
	
	public static final String TAG = ProfileFragment.class.getSimpleName();
	
	/**
	 * Host contract checked in onAttach: getters supply the current profile values shown by
	 * reloadContent, setters persist edits, and the show*Fragment methods navigate, where withAnim
	 * and addOnBack are passed straight through.
	 */
	public interface Callback {
		
		public String getNickName();
		
		public String getAvatar();
		
		public String getMobile();
		
		public String getSchool();
		
		public String getGrade();
		
		public String getBirthday();
		
		public String getGender();
		
		public void showTextBookFragment(boolean withAnim, boolean addOnBack);
		
		public void showGradeFragment(boolean withAnim, boolean addOnBack);
		
		public void showSchoolFragment(boolean withAnim, boolean addOnBack);
		
		public void showAvatarFragment(boolean withAnim, boolean addOnBack);
		
		public void showLoginFragment(boolean withAnim, boolean addOnBack);
		
		public void setUser(User user);
		
		public void setNickName(String nickName);
		
		public void setSchool(String school);
		
		public void setBirthday(String birthday);
		
		public void setGender(String gender);
		
		public void setAvatar(String avatar);
		
	}
	
	/**
	 * Request code for the camera capture; the gallery picker uses the literal 1, so both values
	 * must stay distinct for onActivityResult to tell them apart.
	 */
	public static final int OPEN_CAMERA_REQUEST_CODE = 2;

	public static ProfileFragment newInstance() {
		return new ProfileFragment();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails fast at attach time because mCallback is dereferenced by every handler and by
		// reloadContent with no null checks.
		if(!(activity instanceof Callback)) {
			throw new IllegalArgumentException("Activity use ProfileFragment" +
					"should implements ProfileFragment#Callback");
		}
		mCallback = (Callback) activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(
				R.layout.fragment_profile, container, false);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mHeaderView = (HeaderSearchView)
				findView(R.id.profile_header);
		mHeaderView.setListener(new HeaderSearchView.SimpleHeadViewListener() {
			@Override
			public void onLeftViewClick(TextView leftView, boolean enable) {
				getActivity().onBackPressed();
			}
		});
		mAvatarView = findView(R.id.avatar);
		mNickNameView = findView(R.id.nick_name);
		mSchoolView = findView(R.id.school);
		mGradeView = findView(R.id.grade);
		mTextbookView = findView(R.id.teaching_material);
		mGenderView = findView(R.id.sex);
		mBirthdayView = findView(R.id.birth);
		mMobileView = findView(R.id.change_binding_number);
		mLoginOffView = findView(R.id.logout);
		mAvatarView.setOnClickListener(this);
		mNickNameView.setOnClickListener(this);
		mSchoolView.setOnClickListener(this);
		mGradeView.setOnClickListener(this);
		mGenderView.setOnClickListener(this);
		mMobileView.setOnClickListener(this);
		mLoginOffView.setOnClickListener(this);
		mTextbookView.setOnClickListener(this);
		mBirthdayView.setOnClickListener(this);
		View tempView = findView(R.id.temp);
		tempView.setVisibility(View.GONE);
		MobclickAgent.onEvent(getActivityContext(), "account_center");
		// Fills the rows once the views exist; onFragmentResume repeats this so edits made in
		// other fragments, such as grade or avatar, show when the user returns.
		reloadContent();
	}
	
	@Override
	public void onFragmentResume() {
		super.onFragmentResume();
		reloadContent();
	}
	
	/**
	 * Pushes the Callback values into the rows, falling back to placeholder strings for grade,
	 * gender and school. An empty nickname or mobile leaves whatever text the row already had.
	 */
	public void reloadContent() {
		// Any exception partway through ends the refresh silently, leaving the rows after the
		// failing one unchanged.
		try {
			if(!Strings.isEmpty(mCallback.getNickName())) {
				mNickNameView.setRightText(mCallback.getNickName());
			}
			if(!Strings.isEmpty(mCallback.getGrade())) {
				mGradeView.setRightText(mCallback.getGrade());
			} else {
				mGradeView.setRightText(getString(R.string.no_choose));
			}
			
			boolean avatarSetToDb = false; // if user set it , there is no necessary to make a default img
			// A stored avatar wins; otherwise the gender branch below picks a default drawable.
			// With no gender set, neither branch sets an icon, so the row keeps its layout
			// default.
			if(!Strings.isNull(mCallback.getAvatar())) {
				mAvatarView.setRightIcon(mCallback.getAvatar());
				avatarSetToDb = true;
			}
			if(!Strings.isEmpty(mCallback.getGender())) {
				String sex = mCallback.getGender();
				// Gender is stored as a string code: "1" female, "2" male; any other non-empty
				// value is shown as not chosen.
				if (sex.equals("1")) { // female
					mGenderView.setRightText(getString(R.string.female));
					if (!avatarSetToDb) {
						mAvatarView.setRightIcon(R.drawable.female_avatar);
					}
				} else if(sex.equals("2")) { // male
					mGenderView.setRightText(getString(R.string.male));
					if (!avatarSetToDb) {
						mAvatarView.setRightIcon(R.drawable.male_avatar);
					}
				} else {
					mGenderView.setRightText(getString(R.string.no_choose));
					if (!avatarSetToDb) {
						mAvatarView.setRightIcon(R.drawable.avatar);
					}
				}
				
			} else {
				mGenderView.setRightText(getString(R.string.no_choose));
			}
			if(!Strings.isEmpty(mCallback.getMobile())) {
				String mobile = mCallback.getMobile();
				StringBuilder sb = new StringBuilder();
				// Masks the characters at indices 3 to 6, so "12345678901" becomes "123****8901";
				// a string of 3 characters or fewer is shown unmasked.
				for(int i = 0; i < mobile.length(); i++) {
					if(i > 2 && i < 7) {
						sb.append('*');
					} else {
						sb.append(mobile.charAt(i));
					}
				}
				mMobileView.setRightText(sb.toString());
			}
			if(!Strings.isEmpty(mCallback.getSchool())) {
				mSchoolView.setRightText(mCallback.getSchool());
			} else {
				mSchoolView.setRightText(getString(R.string.no_fill_in));
			}
		} catch (Exception e) {
				
		}
	}
	/**
	 * View references looked up in onViewCreated; onClick identifies the clicked row by comparing
	 * against these exact instances.
	 */
	private HeaderSearchView mHeaderView;
	
	// default profile views
	private PreferenceItem mAvatarView;
	private PreferenceItem mNickNameView;
	private PreferenceItem mSchoolView;
	private PreferenceItem mGradeView;
	private PreferenceItem mTextbookView;
	private PreferenceItem mGenderView;
	private PreferenceItem mBirthdayView;
	private PreferenceItem mMobileView;
	
	private View mLoginOffView;

    /**
     * Replaced with a new window on each avatar click; the anonymous listeners read this field, so
     * they act on the most recently created popup.
     */
    private PopupWindow mPopupWindow;

	@Override
	public void onClick(View v) {
		// Builds a fresh full-screen popup with camera, gallery and two cancel targets on every
		// avatar tap.
		if(v == mAvatarView) {
            View popupView = LayoutInflater.from(getActivityContext()).inflate(
                    R.layout.avatar_popup_window, null);
            // MATCH_PARENT for both dimensions, so the popup covers the whole screen. The
            // third argument makes it focusable, which is what lets the key listener below receive
            // Back.
            mPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, true);
            // the popupwindow includes four part to click
            View takePhotoBtn = popupView.findViewById(R.id.take_photo);
            View fromGalleryBtn = popupView.findViewById(R.id.from_galary);
            View cancelBtn = popupView.findViewById(R.id.btn_cancel);
            View cancelView = popupView.findViewById(R.id.other_area);
            mPopupWindow.setTouchable(true);
            mPopupWindow.setOutsideTouchable(true);
            // Anchored at the bottom of the fragment's root view; the content view is then made
            // focusable so the key listener can receive Back.
            mPopupWindow.showAtLocation((View) findView(R.id.root), Gravity.BOTTOM, 0, 0);
            mPopupWindow.getContentView().setFocusableInTouchMode(true);
            mPopupWindow.getContentView().setFocusable(true);
            mPopupWindow.getContentView().setOnKeyListener(
                    new View.OnKeyListener() {
						
						@Override
						public boolean onKey(View v, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
								if (mPopupWindow != null && mPopupWindow.isShowing()) {
					                mPopupWindow.dismiss();
					            }
								// Back is consumed on key-down even if the popup is already gone,
								// so the activity does not also handle it.
								return true;
							}
							return false;
						}
					});
            takePhotoBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Deletes any earlier capture first, so the file onActivityResult later reads
					// can only come from this capture.
					File photoFile = new File(FileUtils.getCacheDir() + "/avatar.jpg");
					if(photoFile.exists()) {
						photoFile.delete();
					}
					Uri uri = Uri.fromFile(photoFile);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
					startActivityForResult(intent, OPEN_CAMERA_REQUEST_CODE);
					mPopupWindow.dismiss();
				}
			});
            fromGalleryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 从系统相册里面获取照片
					Intent intent = new Intent();
					intent.addCategory(Intent.CATEGORY_OPENABLE);
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// The literal 1 is the gallery request code handled by the first case in
					// onActivityResult.
					startActivityForResult(intent, 1);
					mPopupWindow.dismiss();
				}
			});
            cancelBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
            cancelView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mPopupWindow.dismiss();
				}
			});
		} else if(v == mNickNameView) {
            DailyReporter.getInstance().getUserReport().onNickNameClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "昵称");
			// Created once and reused; the listener reads mEMBox's edit text, so it depends on
			// this same instance.
			if (mEMBox == null) {
				mEMBox = new EditableMessageBox(getActivityContext(), MessageBox.ButtonStyle.CANCEL_OK,
						getResources().getString(R.string.modify) + mNickNameView.getLeftText(),
						mNickNameView.getRightText(), new EditableMessageBox.OnEditableMessageBoxListener() {

					@Override
					public void negativeClicked() {
					}

					@Override
					public boolean positiveClicked() {
						String nickName = mEMBox.getEditText();
						// Empty or longer than 8 chars (String.length, so UTF-16 units) shows a
						// toast and returns false before anything is stored.
						if(Strings.isEmpty(nickName)) {
							JYToast.makeText(getActivityContext(), "昵称不能为空", Toast.LENGTH_SHORT).show();
							return false;
						} else if(nickName.length() > 8) {
							JYToast.makeText(getActivityContext(), "字数过多", Toast.LENGTH_SHORT).show();
							return false;
						}
						// Saved through the callback first, then mirrored in the row, so the row
						// shows the new name without waiting for reloadContent.
						mCallback.setNickName(nickName);
						mNickNameView.setRightText(nickName);
						return true;
					}

					@Override
					public void editorClicked() {
						// do nothing
					}
				});
			}
            // Re-seeded on every show, because the reused box would otherwise keep text from a
            // cancelled earlier edit.
            mEMBox.setEditText(mNickNameView.getRightText());
            mEMBox.setNegative(R.string.btn_cancel);
            mEMBox.setPositive(R.string.btn_ok);
            mEMBox.show();
		} else if(v == mSchoolView) {
            DailyReporter.getInstance().getUserReport().onSchoolClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "学校");
			if (mEbSchool == null) {
				mEbSchool = new EditableMessageBox(getActivityContext(), MessageBox.ButtonStyle.CANCEL_OK,
						getResources().getString(R.string.modify) + mSchoolView.getLeftText(),
						mSchoolView.getRightText(), new EditableMessageBox.OnEditableMessageBoxListener() {

					@Override
					public void negativeClicked() {

					}

					@Override
					public boolean positiveClicked() {
						String schoolName = mEbSchool.getEditText();
						if (Strings.isEmpty(schoolName)) {
							JYToast.makeText(getActivityContext(), "学校不能为空", Toast.LENGTH_SHORT).show();
							return false;
						} else if (schoolName.length() > 16) {
							JYToast.makeText(getActivityContext(), "字数过多", Toast.LENGTH_SHORT).show();
							return false;
						}
						mCallback.setSchool(schoolName);
						mSchoolView.setRightText(schoolName);
						return true;
					}

					@Override
					public void editorClicked() {
						// do nothing
					}
				});
			}
            mEbSchool.setEditText(mSchoolView.getRightText());
			// Overrides the title built at construction with a fixed prompt string each time.
			mEbSchool.setTitleName(getActivity().getResources().getString(R.string.input_school_name));
            mEbSchool.setNegative(R.string.btn_cancel);
            mEbSchool.setPositive(R.string.btn_ok);
            mEbSchool.show();
		} else if(v == mGradeView) {
            DailyReporter.getInstance().getUserReport().onGradeClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "年级");
			// The grade is stored by the grade fragment; it reaches this row through reloadContent
			// on resume.
			mCallback.showGradeFragment(true, true);
		} else if(v == mGenderView) {
            DailyReporter.getInstance().getUserReport().onGenderClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "性别");
			// this part is design as a message box
			final Dialog d = new Dialog(getActivityContext(), R.style.Theme_MessageBox);
			d.setContentView(R.layout.choose_message_box);
			
			View first = d.findViewById(R.id.rl_first);
			View second = d.findViewById(R.id.rl_second);
			final RadioButton firstRb = d.findViewById(R.id.rb_first);
			final RadioButton secondRb = d.findViewById(R.id.rb_second);
			
			if (!Strings.isEmpty(mCallback.getGender())) {
				// Pre-checks the radio that matches the stored code; a non-numeric gender string
				// throws NumberFormatException here and no dialog is shown.
				switch (Integer.parseInt(mCallback.getGender())) {
				case 1: // female
					secondRb.setChecked(true);
					break;
				case 2: // male
					firstRb.setChecked(true);
					break;
				default:
					break;
				}
			}
			/*
			 * 1: female
			 * 2: male
			 */
			first.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					firstRb.setChecked(true);
					secondRb.setChecked(false);
					mCallback.setGender("2");
					mGenderView.setRightText(getString(R.string.male));
					// set the right icon of view
					if(Strings.isNull(mCallback.getAvatar())) {
						mAvatarView.setRightIcon(R.drawable.male_avatar);
						mCallback.setAvatar("");
					} 
					d.dismiss();
				}
			});
			second.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					secondRb.setChecked(true);
					firstRb.setChecked(false);
					mCallback.setGender("1");
					if(Strings.isNull(mCallback.getAvatar())) {
						mAvatarView.setRightIcon(R.drawable.female_avatar);
						mCallback.setAvatar("");
					} 
					mGenderView.setRightText(getString(R.string.female));
					d.dismiss();
				}
			});
			d.show();
		} else if(v == mTextbookView) {
			mCallback.showTextBookFragment(true, true);
		} else if(v == mMobileView) {
            DailyReporter.getInstance().getUserReport().onMobileChangeClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "更改手机绑定");
            mCallback.showLoginFragment(true, true);
		} else if(v == mLoginOffView) {
            DailyReporter.getInstance().getUserReport().onLogoutClick();
            MobclickAgent.onEvent(getActivityContext(), "account_center_button_all", "退出登录");
			// The confirm box deliberately uses swapped labels: setPositive gets the cancel text
			// and setNegative the ok text, so logout runs from negativeClicked.
			MessageBox msg =
					new MessageBox(getActivityContext(), MessageBox.ButtonStyle.CANCEL_OK, getResources().getString(R.string.tips),
							getResources().getString(R.string.sure_log_off_current_accout), new MessageBox.OnButtonClickListener() {
								@Override
								public void negativeClicked() {
									// Starts the database delete, then clears the preferences
									// right away without waiting for the task's result.
									new ExitTask().executeParallel();
									SharedPreferences sharedPreferences = getPreferences();
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.clear().apply();
								}

								@Override
								public void positiveClicked() {
								}
							});
			msg.setPositive(R.string.btn_cancel);
			msg.setNegative(R.string.btn_ok);
			msg.show();
		}
	}
	
	/**
	 * Deletes user row "0" from the users content provider off the main thread, then navigates to
	 * login on success.
	 */
	class ExitTask extends TrackAsyncTask<Void, Void, Boolean> {
		
		@Override
		protected void onSuccess(Boolean result) {
			super.onSuccess(result);
			if(result) { // delete exist user record in database
				mCallback.setUser(null);
				// addOnBack is false here, unlike the other show* calls.
				mCallback.showLoginFragment(true, false);
			}
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// Success means at least one row was deleted; a provider exception is reported as
				// false, and then onSuccess does nothing.
				return getActivityContext().getContentResolver().delete(
						Uri.withAppendedPath(JYContract.Users.CONTENT_URI, "0"), "_id =? ", new String[]{"0"}) > 0;
			} catch (Exception e) {
				return false;
			}
		}
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only case 1 checks for null data, and only the camera case checks resultCode; each hands
		// the new path to the callback before opening the avatar fragment.
		switch(requestCode) {
		case 1:
			if(data == null) {
				return;
			}
			Uri selectedImage = data.getData();
			// Turns the content URI from the picker into a file path for the avatar fragment.
			String imgPath = FileUtils.getFilePathFromUri(selectedImage, getActivityContext());
			mCallback.setAvatar(imgPath);
			mCallback.showAvatarFragment(true, true);
			break;
		case OPEN_CAMERA_REQUEST_CODE:
			if(resultCode == Activity.RESULT_CANCELED) {
				return;
			}
			// The same cache path the capture intent was given through EXTRA_OUTPUT, since the
			// camera writes the image there.
			String filePath = FileUtils.getCacheDir() + "/avatar.jpg";
			mCallback.setAvatar(filePath);
			mCallback.showAvatarFragment(true, true);
			break;
		default:
			break;
		}
	}

    /**
     * Lazily built edit dialogs kept for the fragment's lifetime; mCallback is set in onAttach
     * before any view code runs.
     */
    private EditableMessageBox mEMBox;
    private EditableMessageBox mEbSchool;
	private Callback mCallback;
}
