/*
 * Shows setup tips for iPhone and Android with the app's label inserted into each. Its buttons
 * lead back to MainActivity or on to TecSupportActivity, finishing this screen either way.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hza.dhihz.R;

public class UserTipsActivity extends Activity implements View.OnClickListener {
    Button backButton;
    Button supportButton;
    TextView iphoneTextView;
    TextView androidTextView;

    /**
     * Reads the label from this package's ApplicationInfo; it returns null if the package lookup
     * fails.
     */
    public String getAppName() {
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            return (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.usertips_back:
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;
            case R.id.usertips_tosupport:
                startActivity(new Intent(this, TecSupportActivity.class));
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.usertips);
        String appName = "";
        backButton = findViewById(R.id.usertips_back);
        backButton.setOnClickListener(this);
        supportButton = findViewById(R.id.usertips_tosupport);
        supportButton.setOnClickListener(this);

        String applicationName = getAppName();
        // The label is wrapped in parentheses only when it is present, so a missing label puts an
        // empty string in place of the placeholder.
        if (applicationName != null && !"".equals(applicationName))
            appName = "(" + applicationName + ")";

        String iphoneText = this.getString(R.string.usertip_item_iphone);
        // Every occurrence of {0} is replaced, and the result is parsed as HTML, so markup in both
        // the string resource and the label is rendered.
        iphoneText = iphoneText.replace("{0}", appName);
        iphoneTextView = findViewById(R.id.tv_usertips_iphone);
        iphoneTextView.setText(Html.fromHtml(iphoneText));

        String androidString = this.getString(R.string.usertip_item_android);
        androidString = androidString.replace("{0}", appName);
        androidTextView = findViewById(R.id.tv_usertips_android);
        androidTextView.setText(Html.fromHtml(androidString));

    }
}
