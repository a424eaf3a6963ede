/*
 * A fragment whose whole view is the loading_fragment layout, with no state, arguments or
 * callbacks of its own.
 */
package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalvavik.whitelabel.R;

/**
 * The screen MainActivity shows while the session is being checked.
 */
public class LoadingFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.loading_fragment, container, false);
    }
}
