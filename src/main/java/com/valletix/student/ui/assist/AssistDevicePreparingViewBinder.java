/*
 * Binds a DeviceInfo to a row in the in-progress list and picks one of three looks from errorCode.
 * The error look shows a warning icon and message, the waiting look a fixed wait text, and the
 * progress look a round bar and percentage. Model, free/total space and state text are shown in
 * every case. Tapping the row posts an AddressHolder with the device address on the default
 * EventBus, the same event the preparation list posts.
 */
package com.valletix.student.ui.assist;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.constraint.Group;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletix.student.R;
import com.valletix.student.bean.AddressHolder;
import com.valletix.student.device.DeviceInfo;
import com.valletix.student.view.RoundProgressBar;
import com.jalrorix.util.Utils;

import me.drakeet.multitype.ItemViewBinder;

import org.greenrobot.eventbus.EventBus;

class AssistDevicePreparingViewBinder extends ItemViewBinder<DeviceInfo, AssistDevicePreparingViewBinder.DevicePreparingViewHolder> {
    @NonNull
    @Override
    protected DevicePreparingViewHolder onCreateViewHolder(@NonNull LayoutInflater inflater, @NonNull ViewGroup parent) {
        View rootView = inflater.inflate(R.layout.item_assist_device_preparing, parent, false);
        return new DevicePreparingViewHolder(rootView);
    }

    @Override
    protected void onBindViewHolder(@NonNull DevicePreparingViewHolder holder, @NonNull DeviceInfo item) {

        Context context = holder.itemView.getContext();

        // All optional parts are hidden first, and each branch turns on only its own, so a
        // recycled holder shows nothing left over from a row in another state.
        holder.progressGroup.setVisibility(View.GONE);
        holder.warnView.setVisibility(View.GONE);
        holder.tipText.setVisibility(View.GONE);

        // Any errorCode above 1 counts as an error: the row gets a red background and shows the
        // item's errorMessage.
        if (item.errorCode > 1) {

            holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightRed));
            holder.warnView.setVisibility(View.VISIBLE);
            holder.tipText.setVisibility(View.VISIBLE);
            holder.tipText.setText(item.errorMessage);

        } else if (item.errorCode == -1) {

            // The value -1 gets a blue background and the assist_wait string, with no progress
            // shown.
            holder.backgroundView.setBackgroundColor(context.getResources().getColor(R.color.colorLightBlue));
            holder.tipText.setVisibility(View.VISIBLE);
            holder.tipText.setText(context.getResources().getString(R.string.assist_wait));

        } else {

            // Every remaining value (0, 1, or anything below -1) shows progress; 0 picks yellow
            // and every other value picks green.
            holder.backgroundView.setBackgroundColor(
                    context.getResources().getColor(item.errorCode == 0 ? R.color.colorLightYellow : R.color.colorLightGreen));
            holder.progressGroup.setVisibility(View.VISIBLE);
            holder.progressBar.setProgress(item.progress);
            // %% prints a literal percent sign, so a progress of 45 reads "45%".
            holder.progressText.setText(Utils.format("%d%%", item.progress));
        }

        holder.modelText.setText(item.model);
        holder.romText.setText(Utils.format("%s/%s", item.freeSpace, item.totalSpace));
        holder.aliasText.setText(item.state);

        // The listener is set again on every bind, so the captured item is always the device this
        // row currently shows.
        holder.itemView.setOnClickListener((v) -> onDeviceClick(item, v));
    }

    /**
     * 设备点击响应
     *
     * @param item item
     * @param view view
     */
    private static void onDeviceClick(@NonNull DeviceInfo item, View view) {
        EventBus.getDefault().post(new AddressHolder(item.address));
    }

    static class DevicePreparingViewHolder extends RecyclerView.ViewHolder {

        View backgroundView;
        Group progressGroup;
        RoundProgressBar progressBar;
        TextView progressText;
        ImageView warnView;
        TextView tipText;
        TextView aliasText;
        TextView modelText;
        TextView romText;

        DevicePreparingViewHolder(View rootView) {
            super(rootView);

            backgroundView = rootView.findViewById(R.id.assist_view_device_background);
            progressGroup = rootView.findViewById(R.id.assist_device_group_progress);
            progressBar = rootView.findViewById(R.id.assist_device_item_progress);
            progressText = rootView.findViewById(R.id.assist_device_text_progress);
            warnView = rootView.findViewById(R.id.assist_device_item_warn);
            tipText = rootView.findViewById(R.id.assist_device_item_tip);
            aliasText = rootView.findViewById(R.id.assist_device_alias);
            modelText = rootView.findViewById(R.id.assist_device_model);
            romText = rootView.findViewById(R.id.assist_device_rom);
        }
    }
}
