/*
 * Binds a DeviceInfo to a device row in the preparation list. The background and alias color come
 * from cacheState, the check image from the online flag, and the text shows state, model and
 * free/total space. When the item allows it, tapping the check image flips online in place and
 * posts a SelectState with the new value. Tapping the row posts an AddressHolder carrying the
 * device address; both events go on the default EventBus. Because the model object holds the
 * selection, rebinding a recycled row redraws it from the item.
 */
package com.valletix.student.ui.assist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.bean.AddressHolder;
import com.valletix.student.bean.SelectState;
import com.valletix.student.device.DeviceInfo;
import com.jalrorix.tools.ViewUtil;
import com.jalrorix.util.Utils;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class AssistDevicePrepareViewBinder extends ItemViewBinder<DeviceInfo, AssistDevicePrepareViewBinder.DevicePrepareViewHolder> {
    @NonNull
    @Override
    protected DevicePrepareViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_assist_device_prepare, parent, false);
        return new DevicePrepareViewHolder(rootView);
    }

    @Override
    protected void onBindViewHolder(@NonNull DevicePrepareViewHolder holder, @NonNull DeviceInfo item) {
        Context context = holder.itemView.getContext();

        // cacheState 0 gives a colorLightGray background with colorLightBlack text; 1, 2 and 3
        // give colorLightGreen, colorLightYellow and colorLightRed backgrounds, each with
        // colorWhite text.
        switch (item.cacheState) {
            case 0:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightGray));
                holder.aliasText.setTextColor(context.getResources().getColor(R.color.colorLightBlack));
                break;

            case 1:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightGreen));
                holder.aliasText.setTextColor(context.getResources().getColor(R.color.colorWhite));
                break;

            case 2:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightYellow));
                holder.aliasText.setTextColor(context.getResources().getColor(R.color.colorWhite));
                break;

            case 3:
                holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightRed));
                holder.aliasText.setTextColor(context.getResources().getColor(R.color.colorWhite));
                break;

            default:
                break;
        }

        // online serves as the selection flag here: the selected image is shown when it is true,
        // the unselected one otherwise.
        holder.selectView.setImageResource(item.online ? R.drawable.assist_device_select : R.drawable.assist_device_un_select);

        // Click listeners are attached only when isAvailable() returns false (not the own pad,
        // device 0). Otherwise they are cleared, so a recycled row keeps no earlier device's.
        if (!item.isAvailable()) {

            // The lambdas capture this bind's item and holder, so a later bind replaces them with
            // listeners for the new item.
            holder.selectView.setOnClickListener(view -> toggleSelect(item, holder, view));

            ViewUtil.expandTouchArea(holder.selectView, 20);
            holder.itemView.setOnClickListener(view -> onDeviceClick(item, view));

        } else {
            holder.selectView.setOnClickListener(null);
            holder.itemView.setOnClickListener(null);
        }


        holder.aliasText.setText(item.state);
        holder.modelText.setText(item.model);
        // Sizes are printed as given, with no unit conversion; for example, freeSpace 12 and
        // totalSpace 32 show as "12/32".
        holder.romText.setText(Utils.format("%s/%s", item.freeSpace, item.totalSpace));
    }

    /**
     * 切换设备选择
     *
     * @param item 设备信息
     * @param holder holder
     * @param view view
     */
    private static void toggleSelect(@NonNull DeviceInfo item, @NonNull DevicePrepareViewHolder holder, View view) {
        // The model is flipped first and the image is then redrawn from it, so the view and the
        // item stay in step and a rebind shows the same state.
        item.online = !item.online;
        holder.selectView.setImageResource(item.online ? R.drawable.assist_device_select : R.drawable.assist_device_un_select);

        // SelectState carries only the new boolean, not the device, so subscribers learn just the
        // direction of the toggle.
        EventBus.getDefault().post(new SelectState(item.online));
    }

    /**
     * 设备点击响应
     *
     * @param item item
     * @param view view
     */
    private static void onDeviceClick(@NonNull DeviceInfo item, View view) {
        // Only the address leaves the row; the subscriber has to identify the device from it.
        EventBus.getDefault().post(new AddressHolder(item.address));
    }

    static class DevicePrepareViewHolder extends RecyclerView.ViewHolder {

        View backgroundView;
        ImageView selectView;
        TextView aliasText;
        TextView modelText;
        TextView romText;

        DevicePrepareViewHolder(View rootView) {
            super(rootView);

            backgroundView = rootView.findViewById(R.id.assist_view_device_background);
            selectView = rootView.findViewById(R.id.assist_device_select);
            aliasText = rootView.findViewById(R.id.assist_device_alias);

            modelText = rootView.findViewById(R.id.assist_device_model);
            romText = rootView.findViewById(R.id.assist_device_rom);
        }
    }
}
