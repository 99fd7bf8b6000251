package com.calbedor.game.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.calbedor.game.R;

/**
 * Right side menu, shown when sliding past the last tab.
 */
public class RightFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so any layout_width or layout_height on the layout's root view
        // is ignored.
        return inflater.inflate(R.layout.right, null);
    }
}
