/*
 * Shows one drawable as a slide. newInstance stores the drawable id in the arguments, onCreate
 * reads it into imageRes, and onCreateView inflates the layout, binds the image view and sets its
 * picture. onDestroyView releases the binding.
 */
package com.jalrorix.hfx.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.jalrorix.hfx.R;
import com.jalrorix.hfx.R2;

public class IntroFragment extends Fragment {

    private int imageRes;
    Unbinder unbinder;
    @BindView(R2.id.image)
    ImageView image;

    public static IntroFragment newInstance(int drawable) {
        IntroFragment frag = new IntroFragment();

        Bundle args = new Bundle();
        // The key "drawable" must match the key that onCreate reads back.
        args.putInt("drawable", drawable);
        frag.setArguments(args);

        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the arguments are missing or empty, imageRes keeps its default of 0.
        if (getArguments() != null && getArguments().size() != 0) {
            imageRes = getArguments().getInt("drawable");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.hfx_fragment_intro_img, container, false);

        // Binding must come before the next line, because image stays null until bind fills it.
        unbinder = ButterKnife.bind(this,view);

        image.setImageResource(imageRes);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unbinder is set in onCreateView, and unbinding nulls image so the fragment holds no view
        // after its view is gone.
        unbinder.unbind();
    }
}
