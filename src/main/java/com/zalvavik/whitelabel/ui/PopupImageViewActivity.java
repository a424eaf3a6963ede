package com.zalvavik.whitelabel.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;

/**
 * The popup of a server alert: its title, its image, and a tap on the image opens its link. While
 * it is shown no other alert popup opens.
 */
public class PopupImageViewActivity extends MediaPreviewActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.setPopupVisible(true);
        ((TextView) findViewById(R.id.txtPopupTitle)).setText(getTitleText());
        findViewById(R.id.btnPopupClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void setupFragments(FragmentManager fm) {
        setContentView(R.layout.popup_image_view);
    }

    @Override
    public void onDestroy() {
        App.setPopupVisible(false);
        super.onDestroy();
    }
}
