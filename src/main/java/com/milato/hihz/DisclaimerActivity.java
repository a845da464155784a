/*
 * Shows a disclaimer the user must accept once; acceptance is stored as "isAgreeIn", and later
 * launches skip straight to MainActivity. Declining stores false and ends the process.
 */
package com.milato.hihz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.milato.hihz.util.Prefs;
import com.hza.dhihz.R;

public class DisclaimerActivity extends Activity {
	
	Button agreeButton;
	Button disagreeButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.disclaimer_layout);
		
		agreeButton = findViewById(R.id.agree);
		disagreeButton = findViewById(R.id.disagree);
		
		agreeButton.setOnClickListener(new Button.OnClickListener(){

			@Override
			public void onClick(View v) {
                agreeButton.setTextColor(0xff43cd80);
				// Blocks a second tap from starting MainActivity twice.
				agreeButton.setClickable(false);
				Prefs.put(DisclaimerActivity.this, "isAgreeIn", true);
				Intent intent = new Intent(DisclaimerActivity.this,
                        MainActivity.class);
				startActivity(intent);
				DisclaimerActivity.this.finish();
			}
		});
		disagreeButton.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
                Prefs.put(DisclaimerActivity.this, "isAgreeIn", false);
                DisclaimerActivity.this.finish();
				// Exits the process after finishing, so no other screen of the app stays running.
				System.exit(0);
			}
		});
        // Read with false as the default, so a first launch shows the disclaimer; this check runs
        // after the layout and listeners are set up.
        if ((Boolean) Prefs.get(this, "isAgreeIn", false)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }

	}
}
