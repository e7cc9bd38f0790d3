/*
 * Binds a list of searchable users to rows that show a name and a student or teacher role label,
 * and reports row taps to an optional listener. The list is kept by reference, so a caller that
 * changes it must notify the adapter itself.
 */
package com.jalrorix.wangxiao.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.bean.Room;
import com.tencent.qcloud.timchat.utils.TimHelper;

import java.util.List;

/**
 * The classroom's users by name and role; a tap is reported with the row's position.
 */
public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserHolder> {
    private final List<TimHelper.SearchableUser<Room.User>> users;
    private final Context context;
    private OnItemClickListener onItemClickListener;

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public UserAdapter(List<TimHelper.SearchableUser<Room.User>> users, Context context) {
        this.users = users;
        this.context = context;
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public UserHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new UserHolder(LayoutInflater.from(context).inflate(R.layout.item_wx_user, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull final UserHolder holder, int position) {
        Room.User user = users.get(position).getUser();
        holder.name.setText(user.name);
        // Any role other than student is labelled as teacher.
        holder.role.setText(user.isStudent() ? R.string.wx_role_student : R.string.wx_role_teacher);
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                // The position is read at tap time, so it stays correct after rows move; it is
                // RecyclerView.NO_POSITION (-1) while the row is being removed.
                onItemClickListener.onItemClick(v, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    static class UserHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView role;

        UserHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tv_user_name);
            role = itemView.findViewById(R.id.tv_user_role);
        }
    }
}
