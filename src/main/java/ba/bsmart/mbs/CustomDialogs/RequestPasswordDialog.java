/*
 * Asks for the password of the named Wi-Fi network in a modal dialog that has a show/hide password
 * toggle. The soft keyboard is forced open when the dialog appears and is toggled off on Cancel or
 * Connect. Cancel dismisses the dialog. Connect only hides the keyboard and forwards the click to
 * the caller's listener, which can then read getPassword.
 */
package ba.bsmart.mbs.CustomDialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ba.bsmart.mbs.R;

public class RequestPasswordDialog extends Dialog implements android.view.View.OnClickListener, DialogInterface.OnShowListener {

	TextView txtTitle;

	private View.OnClickListener btnConnectClickListener;
	EditText editText;
	String wifiName = "";

	Activity activity;

	/**
	 * Starts as true; ShowPasswordClick flips it, and its value decides whether the next toggle
	 * masks or reveals the text.
	 */
	Boolean passwordHidden = true;

	public RequestPasswordDialog(Activity activity, String wifiName) {
		super(activity);
		this.wifiName = wifiName;
		this.activity = activity;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_req_password);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		setCancelable(false);
		setCanceledOnTouchOutside(false);

		txtTitle = (TextView) findViewById(R.id.textViewReqTitle);
		editText = (EditText) findViewById(R.id.editTextReqPassword);

		((TextView) findViewById(R.id.txtReqShowPsw)).setOnClickListener(this);
		((Button) findViewById(R.id.btnReqCancel)).setOnClickListener(this);
		((Button) findViewById(R.id.btnReqConnect)).setOnClickListener(this);
		// The title puts the prompt on the first line and the network name, in quotes, on the
		// second line.
		txtTitle.setText(activity.getString(R.string.please_enter_password) + "\n\"" + wifiName + "\"");
		// The listener is registered here so that onShow can focus the field and open the keyboard
		// once the window is visible.
		this.setOnShowListener(this);
	}

	/**
	 * Stored only; onClick calls it after hiding the keyboard, and the dialog is not dismissed
	 * automatically.
	 */
	public void setBtnConnectClickListener(android.view.View.OnClickListener listener) {
		btnConnectClickListener = listener;
	}

	public String getPassword() {
		return editText.getText().toString();
	}


	public void ShowPasswordClick(View v) {
		// The cursor position is saved first and restored at the end, because changing the
		// transformation method can move the cursor.
		int cursorPosition = editText.getSelectionStart();
		if (!passwordHidden) {
			editText.setTransformationMethod(new PasswordTransformationMethod());
			passwordHidden = true;
			((TextView) v).setText(activity.getResources().getString(R.string.show_password));
		} else {
			// A null transformation shows the characters as plain text; the label then offers to
			// hide them again.
			editText.setTransformationMethod(null);
			((TextView) v).setText(activity.getResources().getString(R.string.hide_password));
			passwordHidden = false;
		}
		editText.setSelection(cursorPosition);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnReqCancel) {
			hideKeyboard(activity);
			dismiss();
		} else if (v.getId() == R.id.btnReqConnect) {

			// Connect passes the clicked view on to the caller's listener, if one is set.
			hideKeyboard(activity);
			if (btnConnectClickListener != null) {
				btnConnectClickListener.onClick(v);
			}
		} else if (v.getId() == R.id.txtReqShowPsw) {
			ShowPasswordClick(v);
		}
	}

	@Override
	public void onShow(DialogInterface dialog) {
		editText.requestFocus();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED keeps the keyboard open even though the user did not tap the field.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static void hideKeyboard(Activity mActivity) {
		InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// HIDE_IMPLICIT_ONLY is used for this toggle, so it acts only on a keyboard that was shown
		// implicitly.
		imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
	}

}
