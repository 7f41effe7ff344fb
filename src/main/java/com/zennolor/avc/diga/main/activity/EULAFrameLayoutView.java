/*
 * A FrameLayout that inflates the licence layout into itself and fills it with the licence text
 * from a raw resource, the app version, a developer build string and the app name. Long-pressing
 * the app icon fills in a display device id and makes both the developer string and that id
 * visible.
 */
package com.zennolor.avc.diga.main.activity;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.device.DeviceInfo2;
import app.ui.AppUtils;
import app.config.AppConfig;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class EULAFrameLayoutView extends FrameLayout implements View.OnClickListener {

	/** バージョン番号 */
	private TextView versionText;
	/** デバイスＩＤ */
	private TextView deviceIdText;

	public EULAFrameLayoutView(Context context, AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = LayoutInflater.from(context);
		// Passing this as the root attaches the inflated views directly to this layout, so the
		// findViewById calls below resolve.
		inflater.inflate(R.layout.eula_framelayout, this);
		final InputStream inputStream = getResources()
				.openRawResource(R.raw.eula_jp);

		final TextView eula = (TextView) findViewById(R.id.eula_text);
		final BufferedReader reader = new BufferedReader(
				new InputStreamReader(inputStream));
		final StringBuilder stringBuilder = new StringBuilder();

		String temp = "";

		try {
			while ((temp = reader.readLine()) != null) {
				// readLine strips line terminators, so each line gets a newline appended to keep
				// the original line breaks.
				stringBuilder.append(temp + "\n");
			}
			// The text is set only after the whole file has been read. On an IOException the view
			// keeps its layout text.
			eula.setText(stringBuilder.toString());
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The reader is closed in finally, whether or not reading succeeded.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		ImageView returnBack = (ImageView) findViewById(R.id.eula_return_back);
		returnBack.setOnClickListener(this);

		PackageInfo packageInfo = null;
		PackageManager manager = context.getPackageManager();
		try {
			packageInfo = manager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// アプリケーションのバージョン
		TextView product = (TextView) findViewById(R.id.product_version);
		// The user-visible version is "Ver " followed by versionName.
		product.setText("Ver "+ packageInfo.versionName);

		//　開発者用表示
		String versionName = "Dev "+ packageInfo.versionCode;
		// For a versionCode of 120 on STAGING with DeviceInfo2.isProduction() true, the string
		// becomes "Dev 120 SP". PRODUCT adds nothing, and DEVELOP adds " D".
		if (AppConfig.getStage().equals("PRODUCT")) {// 本番モード
			versionName = versionName +  "";
		}
		if (AppConfig.getStage().equals("STAGING")) {// ステージング
            versionName = versionName  + " S";
			versionName = versionName + (DeviceInfo2.isProduction() ? "P" : "S");
		}
		if (AppConfig.getStage().equals("DEVELOP")) {// 開発デバッグモード
			versionName = versionName + " D";
		}
		// The primary ABI from AppUtils goes on a second line.
		versionName = versionName + "\n" + AppUtils.getPrimaryAbi();

		versionText = (TextView) findViewById(R.id.develop_version);
		versionText.setText(versionName);

		deviceIdText = (TextView) findViewById(R.id.displayed_device_id);

		final ImageView eulaAppIcon = (ImageView) findViewById(R.id.app_icon);
		eulaAppIcon.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_app));

		// 長押しで開発者情報とデバイスIDを表示
		eulaAppIcon.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(final View v) {
				String macAddress = ((MOJApplication) context.getApplicationContext())
						.getDispDeviceId();
				// A null id clears the text instead of showing stale content.
				if (macAddress != null) {
					// The id is passed through AppUtils.insertSeparatorEvery with "-" and 4 before
					// display.
					macAddress = AppUtils.insertSeparatorEvery(macAddress, "-", 4);
					deviceIdText.setText(macAddress);
				} else {
					deviceIdText.setText("");
				}
				versionText.setVisibility(View.VISIBLE);
				deviceIdText.setVisibility(View.VISIBLE);

				// Returning true consumes the long press.
				return true;
			}
		});
		// APPLICATIONの名前を追記する
		final TextView eula_app_name = (TextView) findViewById(R.id.eula_app_name);
		final String temp_app_name = getResources().getString(R.string.eula_app_name_MA);
		// A leading space separates the app name from the preceding text.
		eula_app_name.setText(" " + temp_app_name);
	}

	@Override
	public void onClick(View view) {
	}
}
