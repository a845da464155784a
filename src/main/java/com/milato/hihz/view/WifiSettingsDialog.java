/*
 * Collects a name and a password, checks them locally, then sends both as one action=set request
 * through BaseCommandTask. The outcome is reported in a toast. The dialog closes only when the
 * camera's reply contains OK, so after a failed attempt the fields stay filled for a retry.
 */
package com.milato.hihz.view;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.hza.dhihz.R;
import com.milato.hihz.network.CameraApi;

import java.net.URL;

/** Sets the camera's Wi-Fi name and password (8 characters or more) in one request. */
public class WifiSettingsDialog extends Dialog {
    private final EditText nameEdit, passwordEdit;

    public WifiSettingsDialog(Context context) {
        super(context);
        setTitle(R.string.menu_set_ssid);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        nameEdit = new EditText(context);
        nameEdit.setHint(R.string.wifi_name);
        nameEdit.setSingleLine();
        passwordEdit = new EditText(context);
        passwordEdit.setHint(R.string.wifi_password);
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        layout.addView(nameEdit);
        layout.addView(passwordEdit);
        layout.addView(ok);
        setContentView(layout);
    }

    private void send() {
        String name = nameEdit.getText().toString(), password = passwordEdit.getText().toString();
        // These checks run before any request, so invalid input never reaches the camera. A
        // 7-character password is rejected here.
        if (name.isEmpty()) {
            toast(R.string.wifi_name_empty);
            return;
        }
        if (password.length() < 8) {
            toast(R.string.wifi_password_short);
            return;
        }
        // Uri.encode escapes characters such as '&' and '=' that would otherwise split the query.
        // The two params follow action=set in the order name, then key.
        URL url = CameraApi.buildUrl(CameraApi.HOST, CameraApi.PATH, CameraApi.joinParams(new String[]{
                CameraApi.buildParam("Net.WIFI_AP.SSID", Uri.encode(name)), CameraApi.buildParam("Net.WIFI_AP.CryptoKey", Uri.encode(password))}));
        // Null from buildUrl ends here with the failure toast, and no request is sent.
        if (url == null) {
            toast(R.string.command_failed);
            return;
        }
        new CameraApi.BaseCommandTask() {
            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread. A null result means the request failed and counts as
                // failure, the same as a reply without OK.
                boolean ok = result != null && result.contains("OK");
                toast(ok ? R.string.command_succeeded : R.string.command_failed);
                if (ok)
                    dismiss();
            }
        }.execute(url);
    }

    private void toast(int res) {
        Toast.makeText(getContext(), res, Toast.LENGTH_SHORT).show();
    }
}
