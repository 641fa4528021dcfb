/*
 * Binds one Thermostat to a list row from R.layout.item_thermostat, showing its name, current and
 * wanted temperature, heating status and a heating icon. The increase and decrease buttons call
 * straight into the thermostat with the controller's context, while the background and next button
 * store the device in BocaStatic.deviceInFocus and open ActivityThermostat. An offline device gets
 * a placeholder temperature, an inactive background and hidden adjustment buttons.
 */
package ba.bsmart.mbs.Controllers;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import ba.bsmart.mbs.Activity.Thermostat.ActivityThermostat;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.R;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

public class ThermostatController {
    Thermostat thermostat;
    Context context;

    public ThermostatController(Thermostat thermostat, Context context) {
        this.thermostat = thermostat;
        this.context = context;
    }

    /**
     * Recycles convertView only when its tag is a ThermostatViewHolder. A row inflated for another
     * device type carries a different holder, so such a row gets a fresh layout.
     */
    public View populateConvertView(View convertView, LayoutInflater mInflater) {

        ThermostatViewHolder holder;
        View v = convertView;
        if (v == null || !(v.getTag() instanceof ThermostatViewHolder)) {
            v = mInflater.inflate(R.layout.item_thermostat, null);
            holder = new ThermostatViewHolder();
            holder.txtNaziv = (TextView) v.findViewById(R.id.textViewThermostatName);
            holder.txtStatus = (TextView) v.findViewById(R.id.textViewThermostatStatus);
            holder.txtCurrentTemp = (TextView) v.findViewById(R.id.textViewThermostatCurrentTemperature);
            holder.txtWantedTemp = (TextView) v.findViewById(R.id.textViewThermostatWantedTemperature);
            holder.imgHeating = (ImageView) v.findViewById(R.id.imgHeating);
            holder.increaseButton = (ImageButton) v.findViewById(R.id.btnThermIncTemp);
            holder.decreaseButton = (ImageButton) v.findViewById(R.id.btnThermDecTemp);
            holder.pozadina = (ImageView) v.findViewById(R.id.imagepozadina);
            holder.nextButton = (ImageButton) v.findViewById(R.id.imageButtonNext);
            v.setTag(holder);
        } else {
            holder = (ThermostatViewHolder) v.getTag();
        }
        // Restored on each bind because the offline branch hides them and a recycled row may last
        // have shown an offline thermostat.
        holder.decreaseButton.setVisibility(View.VISIBLE);
        holder.increaseButton.setVisibility(View.VISIBLE);


        holder.txtNaziv.setText(thermostat.getName());
        // Listeners are replaced on every bind so a recycled row acts on the thermostat it now
        // shows, not the one bound before.
        holder.nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedOnThermostat(thermostat);
            }
        });
        holder.pozadina.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickedOnThermostat(thermostat);
            }
        });
        holder.increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the context given to the constructor, not the clicked view's context.
                thermostat.increaseTemperature(context);
            }
        });
        holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                thermostat.decreaseTemperature(context);
            }
        });

        if (thermostat.isOnline()) {
            holder.pozadina.setImageResource(R.drawable.device_red);
            // One decimal in the default locale, e.g. 22.46 becomes "22.5 °C".
            holder.txtCurrentTemp.setText(String.format("%3.1f °C", thermostat.getCurrentTemperature()));
            // A disabled thermostat shows "OFF" instead of a target and a fixed status text.
            if (thermostat.isEnabled()) {
                holder.txtWantedTemp.setText(String.format("%3.1f °C", thermostat.getWantedTemperature()));
                holder.txtStatus.setText(thermostat.isGrijanjeOnOff() ? "Grijanje ON" : "Grijanje OFF");
            } else {
                holder.txtWantedTemp.setText("OFF");
                holder.txtStatus.setText("Termostat OFF");
            }
            // The heating icon follows isGrijanjeOnOff alone, independent of isEnabled.
            if (thermostat.isGrijanjeOnOff()) {
                holder.imgHeating.setVisibility(View.VISIBLE);
            } else {
                holder.imgHeating.setVisibility(View.INVISIBLE);
            }
        } else {
            holder.pozadina.setImageResource(R.drawable.device_b_0);
            holder.imgHeating.setVisibility(View.INVISIBLE);
            holder.decreaseButton.setVisibility(View.INVISIBLE);
            holder.increaseButton.setVisibility(View.INVISIBLE);
            // Fixed placeholder with a '.' separator whatever the locale.
            holder.txtCurrentTemp.setText("--.- °C");
            holder.txtWantedTemp.setText("OFF");
            holder.txtStatus.setText("Nema WiFi konekcije");
        }
        return v;
    }

    /**
     * Opens ActivityThermostat without any online check; the device is passed only through the
     * static BocaStatic.deviceInFocus, and the Intent carries no extras.
     */
    private void clickedOnThermostat(Thermostat deviceInFocus) {
        BocaStatic.deviceInFocus = deviceInFocus;
        Intent intent = new Intent(context, ActivityThermostat.class);
        context.startActivity(intent);
    }

    /**
     * Row tag holding the looked-up views; populateConvertView treats a row as reusable only when
     * its tag has this type.
     */
    public class ThermostatViewHolder {
        public TextView txtNaziv;
        public TextView txtStatus;
        public TextView txtCurrentTemp;
        public TextView txtWantedTemp;
        public ImageView imgHeating;
        ImageButton increaseButton;
        ImageButton decreaseButton;
        ImageView pozadina;
        ImageButton nextButton;
    }
}
