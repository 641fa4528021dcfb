/*
 * Shows a modal dialog for adjusting one numeric setting with minus and plus buttons. The Tip
 * passed to the constructor fixes the bounds, the step and the title. It also fixes how the value
 * is formatted, for example as degrees with one decimal, as minutes, or as an "off" label. Each
 * button press clamps the value to the Tip range and redraws the text. The caller reads the result
 * through getValue from its own Save or Cancel listener.
 */
package ba.bsmart.mbs.CustomDialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import ba.bsmart.mbs.R;

public class EcoComDialog extends Dialog implements View.OnClickListener {

	private Activity activity;
	Button btnSave, btnCancel;
	private View.OnClickListener btnSaveClickListener;
	private View.OnClickListener btnCancelClickListener;

	private TextView txtTitle, txtValue;

	private ImageButton btnMinus, btnPlus;

	/**
	 * Working value for the current setting: it starts from the constructor argument, and each
	 * plus or minus press moves it by the Tip step.
	 */
	private float value;

	public Tip tip;

	/**
	 * Each constant gives the lower bound, upper bound and step of the value, plus the string
	 * resource for the title; for example, HISTERESYS runs from 0.2 to 5 in steps of 0.1.
	 */
	public enum Tip {
		ECO(5, 35, 0.5f, R.string.set_eco),
		COM(5, 35, 0.5f, R.string.set_com),
		ADAPTIVE(0, 60, 1f, R.string.ad),
		HIDDEN_OVERHEAT(70, 120, 1f, R.string.set_overheat_temp),
		HISTERESYS(0.2f, 5f, 0.1f, R.string.podesi_histerezu),
		KALIBRACIJA(-5, 5, 0.5f, R.string.kalib_senz),
		HOLIDAY_TEMP_5(5f, 35f, 0.5f, R.string.set_hol_temp),
		HOLIDAY_TEMP_7(7f, 35f, 0.5f, R.string.set_hol_temp),
		ECO_IRWIFI(7f, 35f, 0.5f, R.string.set_eco),
		COM_IRWIFI(7f, 35f, 0.5f, R.string.set_com),
		ANTIFROST_TEMP(0f, 17f, 0.5f, R.string.set_antiftost_temp);

		float lower;
		float upper;
		float step;


		private int message;

		public String getMessage(Context context) {
			return context.getString(message);
		}

		Tip(float lower, float upper, float step, int message) {
			this.lower = lower;
			this.upper = upper;
			this.step = step;
			this.message = message;
		}
	}


	public EcoComDialog(Activity a, float value, Tip tip) {
		super(a);
		this.activity = a;
		this.value = value;
		this.tip = tip;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.eco_com_dialog);

		txtTitle = (TextView) findViewById(R.id.txtThEcoTitle);
		txtValue = (TextView) findViewById(R.id.txtThEcoValue);

		btnMinus = (ImageButton) findViewById(R.id.btnThEcoMinus);
		btnPlus = (ImageButton) findViewById(R.id.btnThEcoPlus);
		btnSave = (Button) findViewById(R.id.btnThEcoSave);
		btnCancel = (Button) findViewById(R.id.btnThEcoCancel);

		// Attaches the Save and Cancel listeners that were stored before the views existed; if
		// none was stored, null is passed and the button has no click handler.
		btnSave.setOnClickListener(btnSaveClickListener);
		btnCancel.setOnClickListener(btnCancelClickListener);

		btnMinus.setOnClickListener(this);
		btnPlus.setOnClickListener(this);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		// Back presses and outside touches cannot close the dialog, so it stays open until code
		// dismisses it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);

		setTitle(tip.getMessage(activity));
		refreshTxtValue();
	}

	private void setTitle(String title) {
		txtTitle.setText(title);
	}

	private void setTxtValue(String text) {
		txtValue.setText(text);
	}

	/**
	 * Picks the display format from the Tip; for example, 21.5 shows as "21.5 °" and a
	 * HIDDEN_OVERHEAT value of 85 shows as " 85 °".
	 */
	private void refreshTxtValue() {
		switch (tip) {
			case ECO:
			case COM:
			case HISTERESYS:
			case KALIBRACIJA:
			case COM_IRWIFI:

			case ECO_IRWIFI:
			case HOLIDAY_TEMP_5:
			case HOLIDAY_TEMP_7:
			case ANTIFROST_TEMP:
				setTxtValue(String.format("%3.1f °", value));
				break;
			case ADAPTIVE:
				// For ADAPTIVE, zero is shown as the "off" string; any other value is shown as
				// whole minutes, so 15 becomes " 15 min".
				if (value == 0) {
					setTxtValue(getContext().getString(R.string.off));
				} else {
					setTxtValue(String.format("%3.0f min", value));
				}
				break;
			case HIDDEN_OVERHEAT:
				setTxtValue(String.format("%3.0f °", value));
				break;
			default:
				setTxtValue(String.format("%3.1f °", value));
				break;
		}
	}

	/**
	 * Clamps at the upper bound instead of overshooting it; for ECO, 34.8 + 0.5 = 35.3 is above
	 * 35, so the value becomes 35.
	 */
	private void increase() {
		if (value + tip.step > tip.upper) {
			value = tip.upper;
		} else {
			value += tip.step;
		}

		refreshTxtValue();
	}

	/**
	 * Clamps at the lower bound; for KALIBRACIJA, -4.8 - 0.5 = -5.3 is below -5, so the value
	 * becomes -5.
	 */
	private void decrease() {
		if (value - tip.step < tip.lower) {
			value = tip.lower;
		} else {
			value -= tip.step;
		}

		refreshTxtValue();
	}

	public float getValue() {
		return value;
	}

	public void setOnSaveListener(View.OnClickListener listener) {
		btnSaveClickListener = listener;
		btnSave.setOnClickListener(btnSaveClickListener);
	}

	public void setBtnCancelClickListener(View.OnClickListener listener) {
		btnCancelClickListener = listener;
		btnCancel.setOnClickListener(btnCancelClickListener);
	}

	@Override
	public void onClick(View v) {
		// Only minus and plus are routed here; Save and Cancel use their own listeners.
		switch (v.getId()) {
			case R.id.btnThEcoMinus:
				decrease();
				break;
			case R.id.btnThEcoPlus:
				increase();
				break;
		}
	}
}
