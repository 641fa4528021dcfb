/*
 * Binds one FTWIFI device to a list row built from R.layout.item_ftwifi, reusing a recycled row
 * when its tag already holds an FTWIFIViewHolder. populateConvertView reads the device's online,
 * room-sensor, enabled, holiday and antifrost state and sets texts, text colors, tint filters,
 * visibility and a blinking warning icon to match. Taps on the background image and on the next
 * button both go to clickedOnDevice, which stores the device in BocaStatic.deviceInFocus and opens
 * ActivityFTWIFI. The two color filters and the animation are built once per controller and shared
 * by every bind it performs.
 */
package ba.bsmart.mbs.Controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ba.bsmart.mbs.Activity.DevicesFragment;
import ba.bsmart.mbs.Activity.FTWIFI.ActivityFTWIFI;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.FTWIFI.enums.ANTIFROST_STATE;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.text.DecimalFormatSymbols;

public class FTWIFIController {
    FTWIFI ftwifi;
    Context context;
    /**
     * Grey SRC_ATOP tint for offline or disabled rows; SRC_ATOP recolors the drawable's opaque
     * pixels and keeps its transparency.
     */
    PorterDuffColorFilter filter;
    /**
     * White counterpart, applied to the house icon and the next button only when the device is
     * online and enabled.
     */
    PorterDuffColorFilter filterWhite;
    /**
     * Fades alpha from 0 to 1; populateConvertView sets its timing and repeat mode, and this one
     * instance drives the no-thermostat icon blink for every bind of this controller.
     */
    Animation anim = new AlphaAnimation(0.0f, 1.0f);

    public FTWIFIController(FTWIFI ftwifi, Context context) {
        this.ftwifi = ftwifi;
        this.context = context;
        filter = new PorterDuffColorFilter(context.getResources().getColor(R.color.inactive_grey), PorterDuff.Mode.SRC_ATOP);
        filterWhite = new PorterDuffColorFilter(context.getResources().getColor(R.color.colorPrimaryWhite), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Returns v when its tag is an FTWIFIViewHolder; otherwise it returns a newly inflated row
     * whose views are looked up once and cached in the tag.
     */
    public View populateConvertView(View v, LayoutInflater mInflater) {
        FTWIFIViewHolder holder;
        // instanceof is also false for a null tag, so an untagged row or a row from another device
        // type gets a fresh layout.
        if (v == null || !(v.getTag() instanceof FTWIFIViewHolder)) {
            v = mInflater.inflate(R.layout.item_ftwifi, null);
            holder = new FTWIFIViewHolder();
            holder.txtNaziv = (TextView) v.findViewById(R.id.textViewFTWIFIName);
            holder.txtStatus = (TextView) v.findViewById(R.id.textViewFTWIFIStatus);
            holder.txtCurrentTemp = (TextView) v.findViewById(R.id.textViewFTWIFICurrentTemperature);
            holder.txtWantedTemp = (TextView) v.findViewById(R.id.textViewFTWIFIWantedTemperature);
            holder.txtDecimala = (TextView) v.findViewById(R.id.textViewFTWIFIDecimala);
            holder.txtStepen = (TextView) v.findViewById(R.id.textViewStepen);
            holder.pozadina = (ImageView) v.findViewById(R.id.imagepozadinaFTWIFI);
            holder.nextButton = (ImageButton) v.findViewById(R.id.imageButtonNextFTWIFI);
            holder.radijator = (ImageView) v.findViewById(R.id.imageViewFTWIFIRadijator);
            holder.kuca = (ImageView) v.findViewById(R.id.imageViewHouseFTWIFI);
            holder.layoutCurrent = v.findViewById(R.id.layourFtwifiCardCurrentTemp);
            holder.imgNoThermostat = (ImageView) v.findViewById(R.id.ftwfiCardNoThermostat);

            v.setTag(holder);
        } else {
            holder = (FTWIFIViewHolder) v.getTag();
        }

        // Reapplied on every bind: each fade takes 1000 ms after a 100 ms offset and then
        // reverses, repeating forever, so the icon pulses until its animation is cancelled.
        anim.setDuration(1000); //You can manage the blinking time with this parameter
        anim.setStartOffset(100);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(Animation.INFINITE);

        holder.txtNaziv.setText(ftwifi.getName());
        holder.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedOnDevice(ftwifi, context);
            }
        });
        holder.pozadina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedOnDevice(ftwifi, context);
            }
        });
        // Taken from the default format locale, the same one String.format uses, so the
        // placeholder and the half-degree suffix use the separator seen in formatted temperatures.
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        if (ftwifi.isOnline()) {
            holder.pozadina.setImageResource(R.drawable.device_red);
            // With a room sensor the measured value is shown, e.g. 22.46 becomes "22.5 °", and any
            // blink left on the icon from an earlier bind is cancelled.
            if (ftwifi.isSensorRoomTemperature()) {
                holder.imgNoThermostat.setVisibility(View.INVISIBLE);
                holder.txtCurrentTemp.setText(String.format("%3.1f °", ftwifi.getCurrentTemperature()));
                holder.layoutCurrent.setVisibility(View.VISIBLE);
                if(holder.imgNoThermostat.getAnimation() != null)
                    holder.imgNoThermostat.getAnimation().cancel();
            } else {
                holder.layoutCurrent.setVisibility(View.INVISIBLE);
                holder.txtCurrentTemp.setText("--" + decimalSeparator + "- °");
                // Starts the blink only when no animation is attached or the last one has ended,
                // so repeated binds do not restart a pulse already running.
                if (holder.imgNoThermostat.getAnimation() == null || holder.imgNoThermostat.getAnimation().hasEnded())
                    holder.imgNoThermostat.startAnimation(anim);
                holder.imgNoThermostat.setVisibility(View.VISIBLE);
            }
            if (ftwifi.isEnabled()) {
                // Whole degrees and the decimal are shown in separate views: 21.5 floors to 21 and
                // prints "21", and its fraction 0.5 > 0 selects separator plus "5"; 21.0 gives
                // "21" and separator plus "0".
                holder.txtWantedTemp.setText(String.format("%2.0f", Math.floor(ftwifi.getWantedTemperature())));
                // The null check avoids unboxing a null Boolean; active holiday mode takes
                // precedence over the heating-on and target-reached texts.
                if (ftwifi.getHolidayEnabled() != null && ftwifi.getHolidayEnabled())
                    holder.txtStatus.setText(context.getString(R.string.holiday_mod_active));
                else
                    holder.txtStatus.setText(ftwifi.isGrijanjeOnOff() ? context.getString(R.string.heat_con_on) : context.getString(R.string.wanted_temp_achieved));
                holder.txtStepen.setVisibility(View.VISIBLE);
                if (ftwifi.getWantedTemperature() - (int) ftwifi.getWantedTemperature() > 0) {
                    holder.txtDecimala.setVisibility(View.VISIBLE);
                    holder.txtDecimala.setText(decimalSeparator + "5");
                } else {
                    holder.txtDecimala.setVisibility(View.VISIBLE);
                    holder.txtDecimala.setText(decimalSeparator + "0");
                }
                holder.txtStatus.setTextColor(context.getResources().getColor(R.color.colorPrimaryWhite));
                holder.txtWantedTemp.setTextColor(context.getResources().getColor(R.color.colorPrimaryWhite));
                holder.txtNaziv.setTextColor(context.getResources().getColor(R.color.colorPrimaryWhite));
                holder.txtCurrentTemp.setTextColor(context.getResources().getColor(R.color.colorPrimaryWhite));
                holder.txtDecimala.setTextColor(context.getResources().getColor(R.color.colorPrimaryWhite));
                holder.txtStepen.setTextColor(context.getResources().getColor(R.color.colorPrimaryWhite));
                holder.kuca.setColorFilter(filterWhite);
                // Clears the radiator tint so its own drawable colors show, while the other
                // branches tint it grey.
                holder.radijator.setColorFilter(null);
                holder.nextButton.setColorFilter(filterWhite);
            } else {
                // Online but disabled: replaces the red background set above with the inactive
                // one.
                holder.pozadina.setImageResource(R.drawable.device_b_0);
                holder.txtWantedTemp.setText(context.getString(R.string.off));
                holder.txtDecimala.setVisibility(View.GONE);
                holder.txtStepen.setVisibility(View.INVISIBLE);
                holder.txtStatus.setTextColor(context.getResources().getColor(R.color.inactive_grey));
                holder.txtWantedTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));
                holder.txtNaziv.setTextColor(context.getResources().getColor(R.color.inactive_grey));
                holder.txtCurrentTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));
                holder.kuca.setColorFilter(filter);
                holder.radijator.setColorFilter(filter);
                holder.nextButton.setColorFilter(filter);
                // Status stays empty when antifrost is DISABLED; any other state shows the
                // frost-protection text.
                if(ftwifi.getAntifrostState() == ANTIFROST_STATE.DISABLED )
                    holder.txtStatus.setText("");
                else
                    holder.txtStatus.setText(context.getString(R.string.freez_prot));
            }
        } else {
            // Offline: placeholder temperature, offline status and grey tint; the blink is stopped
            // and the icon hidden while the current-temperature layout stays visible.
            holder.pozadina.setImageResource(R.drawable.device_b_0);
            holder.txtDecimala.setVisibility(View.GONE);
            holder.txtStepen.setVisibility(View.INVISIBLE);
            holder.txtCurrentTemp.setText("--" + decimalSeparator + "- °");
            holder.txtWantedTemp.setText(context.getString(R.string.off));
            holder.txtStatus.setText(context.getString(R.string.offline));
            holder.txtStatus.setTextColor(context.getResources().getColor(R.color.inactive_grey));
            holder.txtWantedTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));
            holder.txtNaziv.setTextColor(context.getResources().getColor(R.color.inactive_grey));
            holder.txtCurrentTemp.setTextColor(context.getResources().getColor(R.color.inactive_grey));
            holder.kuca.setColorFilter(filter);
            holder.radijator.setColorFilter(filter);
            holder.nextButton.setColorFilter(filter);
            if(holder.imgNoThermostat.getAnimation() != null)
                holder.imgNoThermostat.getAnimation().cancel();
            holder.imgNoThermostat.setVisibility(View.INVISIBLE);
            holder.layoutCurrent.setVisibility(View.VISIBLE);
        }
        return v;
    }

    /**
     * Does nothing when DevicesFragment.checkIfOnlinePopup returns false; otherwise stores the
     * device in the static BocaStatic.deviceInFocus field and starts ActivityFTWIFI with an Intent
     * that carries no extras.
     */
    private void clickedOnDevice(FTWIFI deviceInFocus, Context context) {

        if (!DevicesFragment.checkIfOnlinePopup(true, context))
            return;

        BocaStatic.deviceInFocus = deviceInFocus;
        Intent intent = new Intent(context, ActivityFTWIFI.class);
        context.startActivity(intent);

    }

    /**
     * Kept in the row tag so a recycled row skips the findViewById calls; as a non-static inner
     * class each instance holds a reference to the controller that created it.
     */
    public class FTWIFIViewHolder {
        public TextView txtNaziv;
        public TextView txtStatus;
        public TextView txtCurrentTemp;
        public TextView txtWantedTemp;
        public TextView txtDecimala;
        public TextView txtStepen;
        ImageView pozadina;
        ImageButton nextButton;
        public ImageView radijator;
        public ImageView kuca;
        public ImageView imgNoThermostat;
        public View layoutCurrent;
    }
}
