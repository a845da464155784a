/*
 * Shows one image in a zoomable PhotoView, loaded by Glide from the URL in the "fileurl" extra;
 * the back icon closes the activity.
 */
package com.milato.hihz;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.milato.hihz.vlc.VLCApplication;
import com.hza.dhihz.R;

import uk.co.senab.photoview.PhotoView;

public class ShowImgActivity extends Activity implements View.OnClickListener {
    private ImageView backView = null;
    private PhotoView photoView = null;
    private String imageUrl = "";

    private void initViews() {
        backView = this.findViewById(R.id.iv_show_img_back);
        backView.setOnClickListener(this);
        photoView = this.findViewById(R.id.iv_show_image);
        // Glide is bound to the application context rather than this activity, and animation is
        // turned off for the load.
        DrawableTypeRequest<String> builder  = Glide.with(VLCApplication.getAppContext()).load(imageUrl);
        builder.dontAnimate();
        builder.into(photoView);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_show_img_back:
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_img_layout);
        // Read before initViews, which starts the load; a missing extra leaves imageUrl null.
        imageUrl = getIntent().getStringExtra("fileurl");
        initViews();
    }



}
