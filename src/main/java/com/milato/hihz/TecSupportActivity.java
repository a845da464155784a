/*
 * Shows a support screen with an image sized to the screen width and three phone-number text views
 * that open the dialer when tapped. Its back button starts UserTipsActivity and finishes this
 * activity.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.hza.dhihz.R;

public class TecSupportActivity extends Activity implements View.OnClickListener{
    Button backButton;
    TextView teachPhone1View;
    TextView teachPhone2View;
    TextView hotlineView;
    ImageView imageView;

    /**
     * Decodes only the bitmap's bounds, not its pixels, and sets the view height so the image
     * keeps its proportions at full display width. For example, a 1000x500 image on a
     * 1080-pixel-wide display gives a ratio of 2.0 and a height of 540.
     */
    private void adjustImageHeight() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.mipmap.tec_support, options);

        float aspectRatio = options.outWidth / (float) options.outHeight;
        int width = getWindowManager().getDefaultDisplay().getWidth();
        int height = (int) (width / aspectRatio);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = height;
        imageView.setLayoutParams(params);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.support);

        backButton = findViewById(R.id.support_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TecSupportActivity.this,UserTipsActivity.class);
                startActivity(intent);
                finish();
            }
        });

        teachPhone1View = findViewById(R.id.tv_teach_phone_1);
        teachPhone1View.setOnClickListener(this);
        teachPhone2View = findViewById(R.id.tv_teach_phone_2);
        teachPhone2View.setOnClickListener(this);
        hotlineView = findViewById(R.id.tv_hotline_1);
        hotlineView.setOnClickListener(this);

        imageView = findViewById(R.id.imageView1);
        adjustImageHeight();
    }

    /**
     * Opens the dialer with the number filled in rather than placing the call; blank numbers are
     * ignored.
     */
    private void dialNumber(String number) {
        if ("".equals(number.trim())) return;
        Intent intentCall = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
        intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intentCall);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_teach_phone_1:
            case R.id.tv_teach_phone_2:
            case R.id.tv_hotline_1:
                // The number dialed is the view's visible text, so changing a label's text changes
                // what gets dialed.
                dialNumber(((TextView)v).getText().toString().trim());
                break;
        }

    }
}
