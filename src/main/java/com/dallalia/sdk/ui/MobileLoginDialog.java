/*
 * Runs a phone sign-in or phone binding flow through three dialogs: one for the phone number, one
 * for the SMS code, and one for an image code. A single shared instance keeps all widgets and
 * state, so init with an Activity context and mode, plus setCallback, must come before show.
 * Continue on the phone dialog builds the SMS dialog, and building it posts the SMS request. A
 * status that RequestHelper flags as needing an image code switches to the image code dialog, and
 * continuing there rebuilds the SMS dialog and resends with that code. The login button hands
 * control to the callback, and the caller answers with reenterOTP or close.
 */
package com.dallalia.sdk.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannedString;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dallalia.sdk.DallaliaSDKManager;
import com.dallalia.sdk.R;
import com.dallalia.sdk.core.RequestHelper;
import com.dallalia.sdk.plugin.DallaliaListenerWrapper;
import com.dallalia.sdk.plugin.callback.DallaliaSDKListener;
import com.dallalia.sdk.plugin.callback.MCallBack;
import com.cymevo.m.cthttp.listener.BaseListener;
import com.cymevo.m.cthttp.response.BaseResponse;

import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Every caller shares the one instance below, so its fields carry over between flows until init,
 * close or the next dialog creation replaces them.
 */
public class MobileLoginDialog implements View.OnClickListener {
	private Context mContext = null;
	private static MobileLoginDialog instance = new MobileLoginDialog();
    private static String TAG = "MobileLoginDialog";

	/**
	 * Set only from Data.IsOpenMobileLogin of a successful SMS response, and stays false until one
	 * arrives.
	 */
	private boolean isMobileLogin = false;
	/**
	 * Picks the login or bind SMS endpoint, whether verifyCodeType is sent, and the label of the
	 * confirm button.
	 */
	private boolean isLogin = true;
	private Dialog mPhoneNumDialog;
	private Dialog mVerifyPhoneDialog;
	private Dialog mVerifyCodeDialog;
	private EditText mPhoneNum;
	private EditText mVerifyPhone;
	private EditText mVerifyCode;
	private TextView mPhoneWarning;
	private TextView mVerifyWarning;
	private TextView mVerifyHint;
	private TextView mVerifyCodeTitle;
	/**
	 * Read only when the image code dialog is created, so a dialog that already exists keeps its
	 * earlier title.
	 */
	private int mVerifyCodeTitleId;
	private CountDownTextView mCountDownTextView;
	private Spinner mInternationalCode;
	private Button mLoginOrBind;
	private MCallBack mCallback;
	private ImageView mVerifyImage;
	/**
	 * CodeID from the last image response; it goes back to the server with the typed image code.
	 */
	private String verifyCodeID;

	public static MobileLoginDialog getInstance() {
		return instance;
	}

	public void init(Context context, boolean isLogin) {
		mContext = context;
		this.isLogin = isLogin;
	}

	public void setCallback(MCallBack callback) {
		mCallback = callback ;
	}

	/**
	 * Builds the phone dialog on first use or after close has nulled it. A second call while it is
	 * showing does nothing, and the old warning is cleared before display.
	 */
	public void show() {
		if (mPhoneNumDialog == null) {
			createPhoneNumDialog();
		}

		if (mPhoneNumDialog.isShowing()) {
			return;
		}

		mPhoneWarning.setText("");

		mPhoneNumDialog.show();
		setDialogSize(mPhoneNumDialog);
	}

	/**
	 * The SMS dialog is created before the image code dialog is dismissed and nulled, because
	 * creation checks mVerifyCodeDialog to decide whether to attach the image code. The old
	 * dialogs are nulled so a later step builds fresh ones, while their widget fields stay set and
	 * still hold the typed text.
	 */
	private void switchToVerifyDialog() {
		if (mVerifyPhoneDialog == null) {
			createVerifyPhoneDialog();
		}

		if (mVerifyPhoneDialog.isShowing()) {
			return;
		}

		mVerifyPhoneDialog.show();
		setDialogSize(mVerifyPhoneDialog);

		if (mPhoneNumDialog != null) {
			mPhoneNumDialog.dismiss();
			mPhoneNumDialog = null;
		}

		if (mVerifyCodeDialog != null) {
            mVerifyCodeDialog.dismiss();
            mVerifyCodeDialog = null;
        }
	}

	/**
	 * Any other code, such as the first status that asks for an image code, gets title_1; for
	 * example, LOGIN_VERIFYCODE_ERROR gets title_3.
	 */
	static int getTitleIdByStatusCode(int code) {
		switch (code) {
			case RequestHelper.LOGIN_VERIFYCODE_EXPIRED:
			case RequestHelper.REGISTER_VERIFYCODE_EXPIRED:
				return R.string.dallalia_verify_title_2;
			case RequestHelper.LOGIN_VERIFYCODE_ERROR:
			case RequestHelper.REGISTER_VERIFYCODE_ERROR:
				return R.string.dallalia_verify_title_3;
			default:
				return R.string.dallalia_verify_title_1;
		}
	}

	private void switchToVerifyCodeDialog(final int code) {
		// Worked out before createVerifyCodeDialog, which reads it for the title.
		mVerifyCodeTitleId = getTitleIdByStatusCode(code);

		if (mVerifyCodeDialog == null) {
			createVerifyCodeDialog();
		}

		if (mVerifyCodeDialog.isShowing()) {
			return;
		}

		mVerifyCodeDialog.show();
		setDialogSize(mVerifyCodeDialog);

		// Each display fetches a new image, which also replaces verifyCodeID.
		getVerifyImage();

		if (mPhoneNumDialog != null) {
			mPhoneNumDialog.dismiss();
			mPhoneNumDialog = null;
		}

		// Nulling the SMS dialog means continuing from the image dialog builds it again and sends
		// a new SMS request.
		if (mVerifyPhoneDialog != null) {
			mVerifyPhoneDialog.dismiss();
			mVerifyPhoneDialog = null;
		}
	}

	/**
	 * Landscape uses 62.5% of the display width, so 1920 gives 1200 wide by 696 high (1200/1.722).
	 * Portrait uses 90%, so 1080 gives 972 by 648. Any exception, such as a Context that is not an
	 * Activity, is printed and the default size stays.
	 */
	private void setDialogSize(Dialog dialog) {
		try {
			Window window = dialog.getWindow();
			if (window == null) {
				return;
			}
			Display display = ((Activity) mContext).getWindowManager().getDefaultDisplay();
			WindowManager.LayoutParams lp = window.getAttributes();
			if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				lp.width = (int)(display.getWidth() * 0.625);
				lp.height = (int)(lp.width / 1.722);
			} else {
				lp.width = (int)(display.getWidth() * 0.9);
				lp.height = (int)(lp.width / 1.5);
			}
			window.setAttributes(lp);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void createPhoneNumDialog() {
		mPhoneNumDialog = new Dialog(mContext, R.style.dallalia_customdialog_2);
		mPhoneNumDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mPhoneNumDialog.setContentView(R.layout.comfunsdk_phonenum_dialog);
		// Not cancelable, so Back does not dismiss it; only the close button ends the flow, and it
		// reports a cancel.
		mPhoneNumDialog.setCancelable(false);

		mPhoneNum = (EditText) mPhoneNumDialog.findViewById(R.id.phonenum_editText);
		setEditTextHintSize(mPhoneNum, mContext.getResources().getString(R.string.dallalia_phonenum_edit_hint), 12);
		mPhoneNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Strips a leading copy of the selected prefix, drops every non-digit and keeps
				// the first 10 digits, so "12-345 678 901" becomes "1234567890".
				// mInternationalCode is assigned further down but exists before any text can be
				// typed.
				String editable = mPhoneNum.getText().toString();
				String internationalCode = mInternationalCode.getSelectedItem().toString();
				if (editable.startsWith(internationalCode)) {
					editable = editable.substring(internationalCode.length(), editable.length());
				}

				//过滤多余的字符
				String str = "[^0-9]";
				Pattern p = Pattern.compile(str);
				Matcher m = p.matcher(editable);
				String filtered = m.replaceAll("").trim();

				if (filtered.length() > 10) {
					filtered = filtered.substring(0, 10);
				}

				// Rewriting the text calls this watcher again, but the second pass finds nothing
				// to change, so the loop stops; the cursor then goes to the end.
				if (!editable.equals(filtered)) {
					mPhoneNum.setText(filtered);
					//新字符串的长度
					int newLen = filtered.length();
					mPhoneNum.setSelection(newLen);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		mInternationalCode = (Spinner) mPhoneNumDialog.findViewById(R.id.phonenum_spinner);
		// The selected entry of this array is the prefix that getPhoneNum and the masked hint put
		// before the number.
		ArrayAdapter adapter = ArrayAdapter.createFromResource(mContext, R.array.phonenum_spingarr, R.layout.comfunsdk_phonenum_spinner);
		adapter.setDropDownViewResource(R.layout.comfunsdk_phonenum_spinner_dropdown);
		mInternationalCode.setAdapter(adapter);
		mPhoneWarning = (TextView) mPhoneNumDialog.findViewById(R.id.phonenum_warning);

		// Tapping an input field clears its warning, as handled in onClick.
		mPhoneNum.setOnClickListener(this);
		mPhoneNumDialog.findViewById(R.id.phonenum_close).setOnClickListener(this);
		mPhoneNumDialog.findViewById(R.id.phonenum_continue).setOnClickListener(this);
	}

	private void createVerifyPhoneDialog() {
		mVerifyPhoneDialog = new Dialog(mContext, R.style.dallalia_customdialog_2);
		mVerifyPhoneDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mVerifyPhoneDialog.setContentView(R.layout.comfunsdk_verifyphone_dialog);
		mVerifyPhoneDialog.setCancelable(false);

		mVerifyPhone = (EditText) mVerifyPhoneDialog.findViewById(R.id.verifyphone_editText);
		setEditTextHintSize(mVerifyPhone, mContext.getResources().getString(R.string.dallalia_verifyphone_edit_hint), 12);
		mVerifyPhone.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Same filter as the phone field, but capped at 6 digits to match checkSmsCode.
				String editable = mVerifyPhone.getText().toString();
				//过滤多余的字符
				String str = "[^0-9]";
				Pattern p = Pattern.compile(str);
				Matcher m = p.matcher(editable);
				String filtered = m.replaceAll("").trim();

				if (filtered.length() > 6) {
					filtered = filtered.substring(0, 6);
				}

				if (!editable.equals(filtered)) {
					mVerifyPhone.setText(filtered);
					//新字符串的长度
					int newLen = filtered.length();
					mVerifyPhone.setSelection(newLen);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Both views must be found before the request below runs, because requestVerifyPhone
		// writes to them at once.
		mVerifyWarning = (TextView) mVerifyPhoneDialog.findViewById(R.id.verifyphone_warning);
		mVerifyHint = (TextView) mVerifyPhoneDialog.findViewById(R.id.verifyphone_hint);
		mCountDownTextView = (CountDownTextView)mVerifyPhoneDialog.findViewById(R.id.verifyphone_countdown);
		mCountDownTextView
				.setNormalText(mContext.getResources().getString(R.string.dallalia_verifyphone_countdown_normal))
				.setCountDownText(mContext.getResources().getString(R.string.dallalia_verifyphone_countdown), ")")
				.setCloseKeepCountDown(false)
				.setCountDownClickable(false)
				.setShowFormatTime(false)
				.setOnCountDownFinishListener(new CountDownTextView.OnCountDownFinishListener() {
					@Override
					public void onFinish() {
					}
				})
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A resend passes no image code, even when the flow came through the image
						// code dialog.
						requestVerifyPhone(null);
						mCountDownTextView.startCountDown(60L);
					}
				});
		// Opening this dialog sends the first SMS request at once, with the image code when it
		// comes from the image code dialog, and starts a 60 second countdown; tapping the
		// countdown later sends again and restarts it.
		requestVerifyPhone(mVerifyCodeDialog != null ? getVerifyCodeInfo() : null);
		mCountDownTextView.startCountDown(60L);
		mLoginOrBind = (Button) mVerifyPhoneDialog.findViewById(R.id.verifyphone_login);
		// Only the label changes here; the button always calls the same callback in onClick.
		if (isLogin) {
			mLoginOrBind.setText(R.string.dallalia_verifyphone_login);
		} else {
			mLoginOrBind.setText(R.string.dallalia_verifyphone_bind);
		}

		mVerifyPhone.setOnClickListener(this);
		mVerifyPhoneDialog.findViewById(R.id.verifyphone_close).setOnClickListener(this);
		mVerifyPhoneDialog.findViewById(R.id.verifyphone_login).setOnClickListener(this);
	}

	private void createVerifyCodeDialog() {
		mVerifyCodeDialog = new Dialog(mContext, R.style.dallalia_customdialog_2);
		mVerifyCodeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mVerifyCodeDialog.setContentView(R.layout.comfunsdk_verifycode2_dialog);
		mVerifyCodeDialog.setCancelable(false);

		mVerifyCodeTitle = (TextView)mVerifyCodeDialog.findViewById(R.id.verifycode_title);
		// Uses the id set by switchToVerifyCodeDialog just before this dialog is built.
		mVerifyCodeTitle.setText(mVerifyCodeTitleId);

		mVerifyCode = (EditText) mVerifyCodeDialog.findViewById(R.id.verifycode_editText);
		// Same digit filter, capped at 4; the continue button checks only that the text is not
		// empty.
		mVerifyCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String editable = mVerifyCode.getText().toString();
				//过滤多余的字符
				String str = "[^0-9]";
				Pattern p = Pattern.compile(str);
				Matcher m = p.matcher(editable);
				String filtered = m.replaceAll("").trim();

				if (filtered.length() > 4) {
					filtered = filtered.substring(0, 4);
				}

				if (!editable.equals(filtered)) {
					mVerifyCode.setText(filtered);
					//新字符串的长度
					int newLen = filtered.length();
					mVerifyCode.setSelection(newLen);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		//获取验证码图片
		mVerifyImage = (ImageView)mVerifyCodeDialog.findViewById(R.id.acquire_verifycode_image);

		// Tapping the image or the refresh button fetches a new image and CodeID.
		mVerifyImage.setOnClickListener(this);
		mVerifyCodeDialog.findViewById(R.id.verifycode_close).setOnClickListener(this);
		mVerifyCodeDialog.findViewById(R.id.verifycode_refresh).setOnClickListener(this);
		mVerifyCodeDialog.findViewById(R.id.verifycode_continue).setOnClickListener(this);
	}

	private void setEditTextHintSize(EditText editText, String hint, int size) {
		SpannableString ss = new SpannableString(hint);
		// The true flag makes the size count in density-independent pixels, so 12 means 12dip
		// whatever the screen density.
		AbsoluteSizeSpan ass = new AbsoluteSizeSpan(size, true);
		ss.setSpan(ass, 0, ss.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		editText.setHint(new SpannedString(ss));
	}

	/**
	 * The body carries the prefixed number, regFrom parsed from the game app id and, in bind mode,
	 * verifyCodeType 16. A parse failure or missing image code key reports LOGIN_FAILED and sends
	 * nothing.
	 */
	private void requestVerifyPhone(final JSONObject verifyCodeInfo) {
		String apiPath = RequestHelper.getInstance().getSendLoginSmsCodeHost();
		if (!isLogin) {
			apiPath = RequestHelper.getInstance().getSendBindSmsCodeHost();
		}

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("mobile", getPhoneNum());
			jsonObject.put("regFrom", Integer.parseInt(DallaliaSDKManager.getInstance().getAppInfo().getGameAppID()));
			if (!isLogin) {
				jsonObject.put("verifyCodeType", 16);
			}

			if (verifyCodeInfo != null) {
				jsonObject.put("CodeID", verifyCodeInfo.getString("CodeID"));
				jsonObject.put("VerifyCode", verifyCodeInfo.getString("VerifyCode"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_FAILED,"unknown error",null);
			return;
		}

		mVerifyWarning.setText("");
		// The hint shows the masked number built from the phone field, which still holds its text
		// after the phone dialog is gone.
		mVerifyHint.setText(getVerifyPhoneHint());

		RequestHelper.getInstance().sendUserPostJsonRequest(jsonObject, apiPath, new BaseListener.Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject object, BaseResponse response) {
				try {
					// There are three outcomes: an image code is needed, so switch dialogs; any
					// other nonzero status shows a toast and clears the hint and warning; zero
					// reads IsOpenMobileLogin. Missing JSON keys are only printed.
					if (RequestHelper.getInstance().isNeedVerifyCode(object.getInt("StatusCode"))) {
						switchToVerifyCodeDialog(object.getInt("StatusCode"));
					} else {
						if (object.getInt("StatusCode") != 0) {
							showWarningText(object.getInt("StatusCode"));
							mVerifyWarning.setText("");
							mVerifyHint.setText("");
						} else {
							JSONObject jData = object.getJSONObject("Data");
							isMobileLogin = jData.getBoolean("IsOpenMobileLogin");
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(int code, Exception error, BaseResponse response) {
				Log.d(TAG, "onError: requestVerifyPhone");

				Hashtable<String, Object> dict = new Hashtable<>();
				dict.put("StatusCode", code);
				if (error != null) {
					dict.put("Message", error.toString());
				}
				DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_TIMEOUT,"network error",dict);
				close();
			}
		});
	}

	/**
	 * Each status listed gets its own toast. Any other code leaves resId at 0, so no toast
	 * appears.
	 */
	private void showWarningText(int statusCode) {
		int resId = 0;
		switch (statusCode) {
			case 30100: {
				resId = R.string.dallalia_verifyphone_warning30100;
			} break;
			case 30101: {
				resId = R.string.dallalia_verifyphone_warning30101;
			} break;
			case 30102: {
				resId = R.string.dallalia_verifyphone_warning30102;
			} break;
			case 30103: {
				resId = R.string.dallalia_verifyphone_warning30103;
			} break;
			case 30104: {
				resId = R.string.dallalia_verifyphone_warning30104;
			} break;
			case 30105: {
				resId = R.string.dallalia_verifyphone_warning30105;
			} break;
			case 30106: {
				resId = R.string.dallalia_verifyphone_warning30106;
			} break;
			case 30107: {
				resId = R.string.dallalia_verifyphone_warning30107;
			} break;
			case 30108: {
				resId = R.string.dallalia_verifyphone_warning30108;
			} break;
			case 30109: {
				resId = R.string.dallalia_verifyphone_warning30109;
			} break;
			case 30110: {
				resId = R.string.dallalia_verifyphone_warning30110;
			} break;
			case 20123: {
				resId = R.string.dallalia_verifyphone_warning;
			} break;
			case 31900: {
				resId = R.string.dallalia_verifyphone_warning31900;
			} break;
			case 31901: {
				resId = R.string.dallalia_verifyphone_warning31901;
			} break;
			case 31902: {
				resId = R.string.dallalia_verifyphone_warning31902;
			} break;
			case 31903: {
				resId = R.string.dallalia_verifyphone_warning31903;
			} break;
			case 31904: {
				resId = R.string.dallalia_verifyphone_warning31904;
			} break;
		}
		if (resId != 0) {
			Toast.makeText(mContext, resId, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Data.VerifyCodeImage is Base64 decoded into a bitmap for the image view, and Data.CodeID is
	 * kept for the next SMS request. If the bytes do not decode, decodeStream returns null and the
	 * image view is cleared.
	 */
	private void getVerifyImage() {
		String apiPath = RequestHelper.getInstance().getGetVerifyCodeHost();
		RequestHelper.getInstance().sendUserGetJsonRequest(apiPath, new BaseListener.Listener<JSONObject>() {
			@Override
			public void onSuccess(JSONObject object, BaseResponse response) {
				try {
					JSONObject data = object.getJSONObject("Data");
					String verifyCodeImage = data.getString("VerifyCodeImage");
					verifyCodeID = data.getString("CodeID");
					byte[] verifyCodeByte = Base64.decode(verifyCodeImage, Base64.DEFAULT);
					BitmapFactory.Options opts=new BitmapFactory.Options();
					ByteArrayInputStream byteStream = new ByteArrayInputStream(verifyCodeByte);
					SoftReference<Bitmap> sr = new SoftReference<Bitmap>(BitmapFactory.decodeStream(byteStream,null,opts));
					Bitmap bitmap = sr.get();
					mVerifyImage.setImageBitmap(bitmap);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onError(int code, Exception error, BaseResponse response) {
				Log.d(TAG, "onError: getVerifyImage");

				Hashtable<String, Object> dict = new Hashtable<>();
				dict.put("StatusCode", code);
				if (error != null) {
					dict.put("Message", error.toString());
				}
				// As with the SMS request, a failure here ends the whole flow and reports
				// LOGIN_TIMEOUT.
				DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_TIMEOUT,"network error",dict);
				close();
			}
		});
	}

	/**
	 * If mContext is null or not an Activity, nothing is dismissed or nulled.
	 */
	public void close() {
		// Dialogs are dismissed only while the Activity is not finishing; each reference is
		// nulled either way, so the next show() builds a new dialog on the Activity of its init.
		if (mContext != null && mContext instanceof Activity) {
			boolean finishing = ((Activity)mContext).isFinishing();
			if (mPhoneNumDialog != null) {
				if (!finishing) mPhoneNumDialog.dismiss();
				mPhoneNumDialog = null;
			}

			if (mVerifyPhoneDialog != null) {
				if (!finishing) mVerifyPhoneDialog.dismiss();
				mVerifyPhoneDialog = null;
			}

			if (mVerifyCodeDialog != null) {
				if (!finishing) mVerifyCodeDialog.dismiss();
				mVerifyCodeDialog = null;
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.phonenum_continue) {
			if (!checkPhoneNum()) {
				return;
			}

			switchToVerifyDialog();
		} else if (id == R.id.phonenum_close || id == R.id.verifyphone_close || id == R.id.verifycode_close) {
			DallaliaListenerWrapper.getInstance().onCallback(DallaliaSDKListener.LOGIN_CANCALED,"user cancel",null);
			close();
		} else if (id == R.id.verifyphone_login) {
			if (!checkSmsCode()) {
				return;
			}

			// The result is handed to the callback, which reads getSmsCode and getPhoneNum itself.
			// The button stays disabled to block repeat taps until reenterOTP enables it again.
			mCallback.onCompleted(0,"",null);
			mLoginOrBind.setEnabled(false);

		} else if (id == R.id.phonenum_editText) {
			mPhoneWarning.setText("");
		} else if (id == R.id.verifyphone_editText) {
			mVerifyWarning.setText("");
		} else if (id == R.id.verifycode_continue) {
			String verifyCode = getVerifyCodeString();
			// Only emptiness is checked; any 1 to 4 digits go on to the server.
			if (verifyCode.equals("")) {
				//verifycode 错误
				Toast.makeText(mContext, R.string.dallalia_verify_title_1, Toast.LENGTH_SHORT).show();
				return;
			}
			// Continuing goes back to the SMS dialog, which is created again and sends a new SMS
			// request with the image code.
			switchToVerifyDialog();
		} else if (id == R.id.verifycode_refresh || id == R.id.acquire_verifycode_image) {
			getVerifyImage();
		}
	}

	/**
	 * The pattern also matches an empty string, so callers add their own length check.
	 */
	private boolean isNumeric(String str) {
		Pattern pattern = Pattern.compile("[0-9]*");
		Matcher isNum = pattern.matcher(str);
		if (!isNum.matches()) {
			return false;
		} else {
			return true;
		}
	}

	private boolean checkPhoneNum() {
		String phoneNum = mPhoneNum.getText().toString();
		// Needs exactly 10 digits; the watcher already caps input at 10, so only shorter input
		// fails here.
		if (phoneNum.length() != 10 || !isNumeric(phoneNum)) {
			mPhoneWarning.setText(R.string.dallalia_phonenum_warning);
			return false;
		}

		return true;
	}

	private boolean checkSmsCode() {
		String smsCode = getSmsCode();
		// Needs exactly 6 digits, matching the cap of the SMS code watcher.
		if (smsCode.length() != 6 || !isNumeric(smsCode)) {
			mVerifyWarning.setText(R.string.dallalia_verifyphone_warning);
			return false;
		}

		return true;
	}

	public String getPhoneNum() {
		try {
			// The prefix and number are joined with no separator. Before the phone dialog is ever
			// built, both fields are null and the caught exception yields "".
			return mInternationalCode.getSelectedItem().toString() + mPhoneNum.getText().toString();
		} catch (Exception e) {
			return "";
		}
	}

	public String getSmsCode() {
		try {
			// Returns "" if the SMS dialog has never been built.
			return mVerifyPhone.getText().toString();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Masks all but the first two and last two characters, so 0123456789 shows "01******89".
	 * checkPhoneNum has already required exactly 10 digits before this runs.
	 */
	private String getVerifyPhoneHint() {
		String phoneNum = mPhoneNum.getText().toString();
		return mContext.getResources().getString(R.string.dallalia_verifyphone_hint)
				+  mInternationalCode.getSelectedItem().toString() + " " + phoneNum.substring(0, 2)
                + "******" + phoneNum.substring(8, phoneNum.length());
	}

	/**
	 * Returns "" when the image code dialog has never been built.
	 */
	private String getVerifyCodeString() {
		if (mVerifyCode != null) {
			return mVerifyCode.getText().toString();
		}
		return "";
	}

	private String getVerifyCodeID() {
		return verifyCodeID;
	}

	/**
	 * If no image has loaded, verifyCodeID is null and put drops the CodeID key, so the getString
	 * in requestVerifyPhone throws and ends in LOGIN_FAILED.
	 */
	private JSONObject getVerifyCodeInfo() {
		JSONObject verifyCodeJO = new JSONObject();
		try {
			verifyCodeJO.put("CodeID", getVerifyCodeID());
			verifyCodeJO.put("VerifyCode", getVerifyCodeString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return verifyCodeJO;
	}

	public boolean isMobileLogin() {
		return isMobileLogin;
	}

	/**
	 * Clears the SMS field, shows the warning chosen by getWarningText and re-enables the confirm
	 * button. Nothing happens if the SMS dialog was never created.
	 */
	public void reenterOTP(int code) {
		try {
			if (mVerifyPhone != null) {
				mVerifyPhone.setText("");
				mVerifyWarning.setText(getWarningText(code));
				mLoginOrBind.setEnabled(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 0 when there is no context or the code is not listed. The listed codes fall into two
	 * groups, each sharing one message.
	 */
	public int getWarningText(int code) {
		if (mContext == null) {
			return 0;
		}
		switch (code) {
			case 20123:
			case 20226:
			case 31413: {
				return R.string.dallalia_verifyphone_warning;
			}
			case 20117:
			case 20118:
			case 20119:
			case 20213:
			case 20214:
			case 20215:
			case 20216:
			case 20217: {
				return R.string.dallalia_verifyphone_warning2;
			}
			default:
				return 0;
		}
	}

	/**
	 * Closes every dialog without reporting anything to the listener, and always returns false.
	 */
	public boolean networkWarning() {
		close();
		return false;
	}

	//check network
	private boolean isNetworkConnected() {
		try {
			ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo innerInfo = cm.getActiveNetworkInfo();
				if (innerInfo == null) {
					return false;
				} else {
					if (!innerInfo.isConnected()) {
						return false;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

}
