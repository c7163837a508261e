/*
 * Shows a report screen that takes a string extra from the launching intent, shows it in the
 * header, and lets the user add text. Submit builds a device description from Build fields and
 * puts it into reportData with the typed text and the extra. It sends that map through
 * AnalyticsTracker, then returns to MainActivity. Close just returns to MainActivity. A toggle
 * shows or hides a details section and stores that state in preferences. All visible text is
 * chosen by device language through getLocalizedText and pickLocalizedText.
 */
package com.talvoro.aibotpro;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Locale;

import unnamed.StringDecoder;

public class DebugActivity extends AppCompatActivity {
	private LinearLayout contentLayout,
	headerLayout,
	deviceLayout,
	buttonLayout,
	actionLayout,
	detailsLayout,
	bottomLayout;
	private TextView headerView,
	titleView,
	subtitleView,
	footerView;
	/**
	 * Sends the report map; constructed in initViews before any click can use it.
	 */
	private AnalyticsTracker tracker;
	private Button closeButton,
	submitButton;
	private EditText inputField;
	private ImageView logoView,
	toggleIcon;
	private SharedPreferences prefs;
	private LinearLayout footerLayout;
	/**
	 * Replaced with a fresh map on each submit, so entries never carry over between submissions.
	 */
	private HashMap<String, Object> reportData = new HashMap<>();
	private ScrollView scrollView;
	/**
	 * One intent is shared by both buttons; each sets its target class before starting the
	 * activity.
	 */
	private Intent navIntent = new Intent();
	private String model,
	device,
	deviceInfo = "";
	/**
	 * Assigned at the end of initViews. The submit listener reads it only when clicked, so by then
	 * it holds the no-op callback.
	 */
	private AnalyticsTracker.AnalyticsCallback trackerCallback;
	private String board,
	bootloader,
	brand,
	display,
	fingerprint,
	host,
	manufacturer;
	/**
	 * resultText is shared by both localization methods; when getLocalizedText gets a key that
	 * matches no branch, it returns whatever the previous call left there.
	 */
	private String buildId,
	sdkVersion,
	hardware,
	product,
	resultText = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initViews looks views up, and setupViews styles those
		// views, so the order of these calls matters.
		setContentView(R.layout.debug);
		initViews(savedInstanceState);
		MobileAds.initialize(this);
		setupViews();
	}
	private void initViews(Bundle _savedInstanceState) {
		scrollView = findViewById(R.id.vscroll1);
		contentLayout = findViewById(R.id.linear1);
		headerLayout = findViewById(R.id.linear2);
		deviceLayout = findViewById(R.id.linear4);
		buttonLayout = findViewById(R.id.linear7);
		actionLayout = findViewById(R.id.linear5);
		detailsLayout = findViewById(R.id.linear3);
		bottomLayout = findViewById(R.id.linear8);
		logoView = findViewById(R.id.imageview1);
		titleView = findViewById(R.id.textview2);
		subtitleView = findViewById(R.id.textview3);
		inputField = findViewById(R.id.edittext1);
		footerView = findViewById(R.id.textview4);
		footerLayout = findViewById(R.id.linear6);
		toggleIcon = findViewById(R.id.imageview2);
		headerView = findViewById(R.id.textview1);
		submitButton = findViewById(R.id.button2);
		closeButton = findViewById(R.id.button1);
		prefs = getSharedPreferences(StringDecoder.decode(""), Activity.MODE_PRIVATE);
		tracker = new AnalyticsTracker(this);
		toggleIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				// The stored string decides which way the toggle goes; each branch writes the
				// opposite state with commit, which saves it synchronously before the icon
				// changes.
				if (prefs.getString(StringDecoder.decode(""), "").equals(StringDecoder.decode(""))) {
					detailsLayout.setVisibility(View.GONE);
					prefs.edit().putString(StringDecoder.decode(""), StringDecoder.decode("")).commit();
					toggleIcon.setImageResource(R.drawable.twotone_keyboard_arrow_down_black_48dp);
				}
				else {
					detailsLayout.setVisibility(View.VISIBLE);
					prefs.edit().putString(StringDecoder.decode(""), StringDecoder.decode("")).commit();
					toggleIcon.setImageResource(R.drawable.baseline_keyboard_arrow_up_black_48dp);
				}
			}
		});
		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				device = Build.DEVICE;
				model = Build.MODEL;
				product = Build.PRODUCT;
				manufacturer = Build.MANUFACTURER;
				brand = Build.BRAND;
				sdkVersion = Build.VERSION.SDK;
				board = Build.BOARD;
				bootloader = Build.BOOTLOADER;
				display = Build.DISPLAY;
				fingerprint = Build.FINGERPRINT;
				hardware = Build.HARDWARE;
				host = Build.HOST;
				buildId = Build.ID;
				// Joins the Build fields in a fixed order, from device through buildId, each
				// preceded by a decoded separator, with one more decoded piece at the end.
				deviceInfo = StringDecoder.decode("").concat(device.concat(StringDecoder.decode("").concat(model.concat(StringDecoder.decode("").concat(product.concat(StringDecoder.decode("").concat(manufacturer.concat(StringDecoder.decode("").concat(brand.concat(StringDecoder.decode("").concat(sdkVersion.concat(StringDecoder.decode("").concat(board.concat(StringDecoder.decode("").concat(bootloader.concat(StringDecoder.decode("").concat(display.concat(StringDecoder.decode("").concat(fingerprint.concat(StringDecoder.decode("").concat(hardware.concat(StringDecoder.decode("").concat(host.concat(StringDecoder.decode("").concat(buildId.concat(StringDecoder.decode("")))))))))))))))))))))))))));
				reportData = new HashMap<>();
				// Keys are trimmed before insertion; two keys equal after trimming would overwrite
				// each other in the map.
				reportData.put(StringDecoder.decode("").trim(), StringDecoder.decode(""));
				reportData.put(StringDecoder.decode("").trim(), StringDecoder.decode(""));
				reportData.put(StringDecoder.decode("").trim(), StringDecoder.decode(""));
				reportData.put(StringDecoder.decode("").trim(), StringDecoder.decode(""));
				// This entry combines the typed text, the launching intent's string extra and
				// deviceInfo into one value.
				reportData.put(StringDecoder.decode("").trim(), StringDecoder.decode("").concat(inputField.getText().toString()).concat(StringDecoder.decode("").concat(getIntent().getStringExtra(StringDecoder.decode(""))).concat(StringDecoder.decode("").concat(deviceInfo))));
				tracker.setParams(reportData, 0);
				// The request is started and the activity finishes at once without waiting;
				// trackerCallback ignores both the response and any error.
				tracker.startRequest(StringDecoder.decode(""), StringDecoder.decode(""), "", trackerCallback);
				MiscUtils.showMessage(getApplicationContext(), getLocalizedText(StringDecoder.decode("")));
				navIntent.setClass(getApplicationContext(), MainActivity.class);
				startActivity(navIntent);
				finish();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View _view) {
				navIntent.setClass(getApplicationContext(), MainActivity.class);
				startActivity(navIntent);
				finish();
			}
		});
		trackerCallback = new AnalyticsTracker.AnalyticsCallback() {
			@Override
			public void onError(String _param1, String _param2) {
				
			}
			
			@Override
			public void onResponse(String _param1, String _param2, HashMap<String, Object> _param3) {
				
			}
		};
	}
	private void setupViews() {
		// Corner radius is 15 for all three views; border widths are 3 for the input, 0 for submit
		// and 2.5 for close, which the int cast in applyRippleStyle turns into 2.
		applyRippleStyle(inputField, StringDecoder.decode(""), StringDecoder.decode(""), 15.0d, 3.0d, StringDecoder.decode(""));
		applyRippleStyle(submitButton, StringDecoder.decode(""), StringDecoder.decode(""), 15.0d, 0.0d, StringDecoder.decode(""));
		headerView.setText(getIntent().getStringExtra(StringDecoder.decode("")));
		// Details start hidden, and the toggle preference is overwritten on every launch, so the
		// shown state does not persist between launches.
		detailsLayout.setVisibility(View.GONE);
		applyRippleStyle(closeButton, StringDecoder.decode(""), StringDecoder.decode(""), 15.0d, 2.5d, StringDecoder.decode(""));
		prefs.edit().putString(StringDecoder.decode(""), StringDecoder.decode("")).commit();
		titleView.setText(getLocalizedText(StringDecoder.decode("")));
		subtitleView.setText(getLocalizedText(StringDecoder.decode("")));
		inputField.setHint(getLocalizedText(StringDecoder.decode("")));
		footerView.setText(getLocalizedText(StringDecoder.decode("")));
		submitButton.setText(getLocalizedText(StringDecoder.decode("")));
		closeButton.setText(getLocalizedText(StringDecoder.decode("")));
	}
	public String getLocalizedText(String key) {
		// Each recognised key maps to one pickLocalizedText call with its own text pair; the
		// remaining six arguments are passed as literal empty strings.
		if (key.equals(StringDecoder.decode(""))) {
			resultText = pickLocalizedText(StringDecoder.decode(""), StringDecoder.decode(""), "", "", "", "", "", "");
		}
		else if (key.equals(StringDecoder.decode(""))) {
			resultText = pickLocalizedText(StringDecoder.decode(""), StringDecoder.decode(""), "", "", "", "", "", "");
		}
		else if (key.equals(StringDecoder.decode(""))) {
			resultText = pickLocalizedText(StringDecoder.decode(""), StringDecoder.decode(""), "", "", "", "", "", "");
		}
		else if (key.equals(StringDecoder.decode(""))) {
			resultText = pickLocalizedText(StringDecoder.decode(""), StringDecoder.decode(""), "", "", "", "", "", "");
		}
		else if (key.equals(StringDecoder.decode(""))) {
			resultText = pickLocalizedText(StringDecoder.decode(""), StringDecoder.decode(""), "", "", "", "", "", "");
		}
		else if (key.equals(StringDecoder.decode(""))) {
			resultText = pickLocalizedText(StringDecoder.decode(""), StringDecoder.decode(""), "", "", "", "", "", "");
		}
		else if (key.equals(StringDecoder.decode(""))) {
			resultText = pickLocalizedText(StringDecoder.decode(""), StringDecoder.decode(""), "", "", "", "", "", "");
		}
		return resultText;
	}
	public String pickLocalizedText(String msg1, String msgTagalog, String msgBisaya, String msgHiligaynon, String msgWaray, String msgCebuano, String msgIlocano, String msgKapampangan) {
		// Locale.getDefault().getLanguage() gives the language code of the default locale, which
		// is compared against each decoded code in turn.
		String language = Locale.getDefault().getLanguage();
		// Only four languages have their own text; every other language falls back to the first one.
		if (language.equals(StringDecoder.decode(""))) {
			resultText = msgTagalog;
		}
		else if (language.equals(StringDecoder.decode(""))) {
			resultText = msgBisaya;
		}
		else if (language.equals(StringDecoder.decode(""))) {
			resultText = msgHiligaynon;
		}
		else if (language.equals(StringDecoder.decode(""))) {
			resultText = msgWaray;
		}
		else {
			resultText = msg1;
		}
		return resultText;
	}
	/**
	 * Builds a rounded, stroked GradientDrawable and wraps it in a RippleDrawable with no mask, so
	 * the ripple is drawn against the shape itself.
	 */
	public void applyRippleStyle(View view, String normalColor, String pressedColor, double radius, double borderWidth, String borderColor) {
		android.graphics.drawable.GradientDrawable shapeDrawable = new android.graphics.drawable.GradientDrawable();
		shapeDrawable.setColor(Color.parseColor(normalColor));
		shapeDrawable.setCornerRadius((float) radius);
		// The border colour is a decoded prefix joined to borderColor after a decoded substring is
		// removed; Color.parseColor throws IllegalArgumentException if the result is not a colour
		// it can read.
		shapeDrawable.setStroke((int) borderWidth, Color.parseColor(StringDecoder.decode("").concat(borderColor.replace(StringDecoder.decode(""), ""))));
		
		// An empty state array matches every view state, so pressedColor is the single ripple
		// colour.
		android.content.res.ColorStateList colorState = new android.content.res.ColorStateList(new int[][]{new int[]{}}, new int[]{Color.parseColor(pressedColor)});
		
		android.graphics.drawable.RippleDrawable rippleDrawable = new android.graphics.drawable.RippleDrawable(colorState, shapeDrawable, null);
		view.setBackground(rippleDrawable);
	}
}
