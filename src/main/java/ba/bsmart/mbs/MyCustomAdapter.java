/*
 * Supplies device rows to a list view from a List of Device. The list starts as the copy returned
 * by the logged-in account's getDeviceList and is replaced through setmData. For every row,
 * getView creates a controller matching the device's type, Thermostat or FTWIFI, and lets it fill
 * or reuse convertView. A device of any other type gets convertView back unchanged. Item ids are
 * simply list positions.
 */
package ba.bsmart.mbs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import ba.bsmart.mbs.Controllers.FTWIFIController;
import ba.bsmart.mbs.Controllers.ThermostatController;
import ba.bsmart.mbs.Devices.Device;
import ba.bsmart.mbs.Devices.FTWIFI.FTWIFI;
import ba.bsmart.mbs.Devices.Thermostat.Thermostat;
import ba.bsmart.mbs.api_acces_layer.BocaStatic;

import java.util.List;

public class MyCustomAdapter extends BaseAdapter {

    Context mContext;
    private List<Device> mData;
    private LayoutInflater mInflater;

    public void setmData(List<Device> mData) {
        this.mData = mData;
    }

    /**
     * BocaStatic.userAccount must already be set, because the initial rows are read from it.
     */
    public MyCustomAdapter(Context context) {
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mData = BocaStatic.userAccount.getDeviceList();
    }

    /**
     * The item goes into the adapter's own list; when that list came from getDeviceList, which
     * builds a new list, the account's device map is not changed.
     */
    public void addItem(final Device item) {
        mData.add(item);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Device getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(getItem(position) instanceof Thermostat){
            ThermostatController thermostatController = new ThermostatController((Thermostat)getItem(position),parent.getContext());
            convertView = thermostatController.populateConvertView(convertView,mInflater);
        }
        else if(getItem(position) instanceof FTWIFI){
            FTWIFIController ftwifiController = new FTWIFIController((FTWIFI)getItem(position),parent.getContext());
            convertView = ftwifiController.populateConvertView(convertView,mInflater);
        }

        return convertView;
    }

}
