/*
 * Binds a DeviceInfo to a minimal scan-result row that shows only the state text. Tapping the row
 * posts an AddressHolder with the item's address on the default EventBus, the same event the other
 * device rows post, so an AddressHolder subscriber receives taps from any of these lists.
 */
package com.valletix.student.ui.assist;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.bean.AddressHolder;
import com.valletix.student.device.DeviceInfo;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class AssistDeviceScanViewBinder extends ItemViewBinder<DeviceInfo, AssistDeviceScanViewBinder.DeviceScanViewHolder> {
    @NonNull
    @Override
    protected DeviceScanViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_assist_device_scan, parent, false);
        return new DeviceScanViewHolder(rootView);
    }

    @Override
    protected void onBindViewHolder(@NonNull DeviceScanViewHolder holder, @NonNull DeviceInfo item) {
        holder.aliasText.setText(item.state);

        // The listener is set on every bind, so the captured item matches the row's current
        // content after recycling.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new AddressHolder(item.address));
            }
        });
    }

    static class DeviceScanViewHolder extends RecyclerView.ViewHolder {

        TextView aliasText;

        DeviceScanViewHolder(View rootView) {
            super(rootView);

            aliasText = rootView.findViewById(R.id.assist_device_alias);
        }
    }
}
