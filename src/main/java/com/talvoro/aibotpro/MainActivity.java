/*
 * Settings screen for auto-reply. It loads the app list, server address, key and enabled flag from
 * SharedPreferences into its views, writes them back on every switch change and on pause, and
 * starts AutoReplyService with the app list whenever the feature is or becomes enabled. The button
 * opens the system notification-listener access settings. initViews must run first, because
 * onPause, saveSettings and startReplyService all read the fields it assigns.
 */
package com.talvoro.aibotpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Arrays;

import unnamed.StringDecoder;

public class MainActivity extends AppCompatActivity {
	private static final String APPS = "apps";
	private Switch replySwitch;
	private EditText appsField,
	serverField,
	keyField;
	private Button accessButton;
	private SharedPreferences prefs;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		initViews();
		// Reads the switch state just restored from prefs, so reopening the screen with the
		// feature on tells the service its apps again.
		if (replySwitch.isChecked()) {
			startReplyService();
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Saving on pause keeps edits to the text fields even when the switch is never touched.
		saveSettings(replySwitch.isChecked());
	}
	private void initViews() {
		replySwitch = findViewById(R.id.switch1);
		appsField = findViewById(R.id.edittext1);
		serverField = findViewById(R.id.edittext2);
		keyField = findViewById(R.id.edittext3);
		accessButton = findViewById(R.id.button1);
		prefs = getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
		appsField.setText(prefs.getString(APPS, ""));
		serverField.setText(prefs.getString(ReplyBot.SERVER, ""));
		keyField.setText(prefs.getString(ReplyBot.KEY, ""));
		replySwitch.setChecked(prefs.getBoolean(StringDecoder.decode(""), false));
		replySwitch.setOnCheckedChangeListener((button, checked) -> {
			saveSettings(checked);
			// Switching off only stores the flag; no request goes to the service here.
			if (checked) {
				startReplyService();
			}
		});
		accessButton.setOnClickListener(view -> startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)));
	}
	private void saveSettings(boolean enabled) {
		// commit writes synchronously, so the values are stored before this returns. Server and
		// key are trimmed, but the app list is stored as typed.
		prefs.edit().putBoolean(StringDecoder.decode(""), enabled)
				.putString(APPS, appsField.getText().toString())
				.putString(ReplyBot.SERVER, serverField.getText().toString().trim())
				.putString(ReplyBot.KEY, keyField.getText().toString().trim()).commit();
	}
	// The service keeps its list of apps only while it lives, so it is told again at each start.
	private void startReplyService() {
		// Trims, then splits on runs of whitespace, so "a\nb\n" gives [a, b]. A blank field gives
		// a one-element list holding an empty name.
		ArrayList<String> apps = new ArrayList<>(Arrays.asList(appsField.getText().toString().trim().split("\\s+")));
		Intent intent = new Intent(this, AutoReplyService.class).setAction(AutoReplyService.configAction);
		intent.putExtra(StringDecoder.decode(""), apps);
		startService(intent);
	}
}
