/*
 * Draws each FigureOption as a grid tile with its head image and name, styled by its selected
 * flag, and forwards taps as list positions. It keeps the list object given to setOptions rather
 * than a copy, so the owner can change an option's selected flag and call notifyItemChanged to
 * redraw that tile.
 */
package com.valletix.student.ui.invite;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valletix.student.R;
import com.valletix.student.model.FigureOption;
import com.valletix.wangxiao_base.LabelView;
import com.jalrorix.tools.GlideUtil;

import java.util.List;

public class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {

    private List<FigureOption> options;
    private OnOptionClickListener listener;

    /**
     * Stores the reference and redraws all rows; passing null leaves the grid empty because
     * getItemCount treats null as zero items.
     */
    void setOptions(List<FigureOption> optionList) {
        options = optionList;
        notifyDataSetChanged();
    }

    void setListener(OnOptionClickListener l) {
        listener = l;
    }

    @NonNull
    @Override
    public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_option_user, parent, false);
        return new OptionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
        FigureOption option = options.get(position);
        Context context = holder.avatarImage.getContext();
        String header = option.getHead_img();
        GlideUtil.loadImage(context, header, R.drawable.default_icon, R.drawable.default_icon, false, 1, holder.avatarImage);
        holder.nameLabel.setText(option.getName());
        // Every bind sets the background, both stroke colors and the label text in either branch,
        // so a recycled holder never keeps the look of the tile it showed before.
        if (option.isSelected()) {
            holder.backgroundImage.setImageResource(R.drawable.stu_login_bg);
            holder.nameLabel.setStrokeColor(0xffd5a000);
            holder.loginLabel.setStrokeColor(0xffd5a000);
            holder.loginLabel.setText("已选中");
        } else {
            holder.backgroundImage.setImageResource(R.drawable.stu_not_login_bg);
            holder.nameLabel.setStrokeColor(0xff0085ff);
            holder.loginLabel.setStrokeColor(0xff0085ff);
            holder.loginLabel.setText("请选择");
        }
        // The listener is attached on each bind; it reads the position at tap time, so the
        // reported index follows the item even after rows shift.
        holder.itemView.setOnClickListener(v -> handleItemClick(holder, v));
    }

    private void handleItemClick(@NonNull OptionViewHolder holder, View v) {
        // Taps before setListener is called are ignored.
        if (listener != null) {
            listener.onOptionClick(holder.getAdapterPosition());
        }
    }

    @Override
    public int getItemCount() {
        return options == null ? 0 : options.size();
    }

    /**
     * Looks up the tile's views once per inflated row so binding does not repeat findViewById.
     */
    static class OptionViewHolder extends RecyclerView.ViewHolder {

        ImageView backgroundImage;
        ImageView avatarImage;
        ImageView lockImage;
        LabelView nameLabel;
        LabelView loginLabel;

        OptionViewHolder(View itemView) {
            super(itemView);
            backgroundImage = itemView.findViewById(R.id.ivUserBg);
            avatarImage = itemView.findViewById(R.id.header);
            lockImage = itemView.findViewById(R.id.ivLock);
            nameLabel = itemView.findViewById(R.id.tvName);
            loginLabel = itemView.findViewById(R.id.tvLogin);
        }
    }

    /**
     * Implemented by the screen owning the grid; position indexes the same list passed to
     * setOptions.
     */
    interface OnOptionClickListener {
        void onOptionClick(int position);
    }
}
