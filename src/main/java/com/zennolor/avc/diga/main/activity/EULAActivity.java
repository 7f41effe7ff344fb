/*
 * Shows the licence agreement and, after acceptance, sends the user to the next screen. The agree
 * button stays disabled and greyed until EULAScrollView reports that the text was scrolled to the
 * bottom. onCreate chooses one of three layouts from intent extras: a version-up notice overlay, a
 * read-only view opened from login select with a back button, or the normal agree and disagree
 * view. Agreeing records acceptance and calls routeAfterAgree. The PairingActivity result
 * callbacks also call routeAfterAgree, which picks the destination from MOJApplication state.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.device2.DeviceEntry;
import app.device2.DeviceRecord;
import app.ui.LoadingDialog;
import app.ui.NetworkErrorDialog;
import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.EULAScrollView;
import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 使用許諾画面
 *
 */
public class EULAActivity extends PairingActivity implements View.OnClickListener, NetworkErrorDialog.NetworkErrorListener {

	/** バージョンアップフラグ */
	private boolean appVersionUp = false;
	/** 通信中ループダイアログ3 */
	private LoadingDialog progressDialog = null;
	/** 同意するボタン */
	private TextView agreeButton = null;
	/** 同意しないボタン */
	private TextView disagreeButton = null;
	/** タイトルテストビュー */
	private TextView titleView = null;
	/** 通信失敗ダイアログ */
	private NetworkErrorDialog confirmDialog = null;
	/** PUSHのURL  */
	private String pushUrl;
	/** EULA用スクロールビュー */
	private EULAScrollView scrollView = null;
	/** 通知ビューを内包するFrameLayout */
	private FrameLayout container;
	/** バージョンアップ通知ビュー */
	private View notificationView;
	/** 削除する機器リスト */
	private ArrayList<DeviceRecord> pendingItems = new ArrayList<DeviceRecord>();
	/** 機器名称リスト */
	private ArrayList<String> pendingNames;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_eula);

		boolean isTablet = ((MOJApplication) getApplication()).isTablet();
		// Tablets follow the user's rotation, while phones are locked to portrait.
		setRequestedOrientation(isTablet ? ActivityInfo.SCREEN_ORIENTATION_USER
				: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Intent intent = getIntent();
		pushUrl = intent.getStringExtra("PUSH_URL");

		appVersionUp = intent.getBooleanExtra("APPVERSION_UP", false);

		// ログインセレクト画面から使用許諾確認の場合
		boolean isFromLoginSelect = intent.getBooleanExtra(LoginSelectActivity.EXTRA_FROM_LOGIN_SELECT, false);

		// 戻るボタン
		ImageView returnBack = (ImageView) findViewById(R.id.eula_return_back);
		// 上部ビュー
		View layout = (LinearLayout) findViewById(R.id.eula_top);

		// 同意するボタン
		agreeButton = (TextView) findViewById(R.id.eula_agree);
		// The button is enabled and given the normal colour only by the scroll-to-bottom listener
		// below.
		agreeButton.setEnabled(false);
		agreeButton.setTextColor(ContextCompat.getColor(this, R.color.setting_text_rdonly));
		agreeButton.setOnClickListener(this);

		// 同意しないボタン
		disagreeButton = (TextView) findViewById(R.id.eula_disagree);
		disagreeButton.setOnClickListener(this);

		// タイトルテストビュー
		titleView = (TextView) findViewById(R.id.eula_title);

		// EULA用スクロールビュー
		scrollView = (EULAScrollView) findViewById(R.id.eula_scroll);
		scrollView.setScrollToBottomListener(new EULAScrollView.ScrollToBottomListener() {

			@Override
			public void onScrolledToBottom(EULAScrollView scrollView) {
				agreeButton.setEnabled(true);
				agreeButton.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.default_text_color));
			}
		});

		// 通信中ループダイアログ3
		progressDialog = new LoadingDialog(EULAActivity.this);
		// 通信失敗メッセージダイアログ
		confirmDialog = new NetworkErrorDialog();

		// Version-up takes precedence. The login-select view is used only when APPVERSION_UP is
		// false.
		if (appVersionUp) {
			// アプリバージョンが変化したら通知
			// 上部のボタンビューを隠す
			layout.setVisibility(View.GONE);

			// 次へボタン押下でビューを隠すために取得
			// 初期状態で内包するFrameLayoutを取得
			container = (FrameLayout) findViewById(R.id.eula_activity);

			// バージョンアップ通知ビューを生成
			notificationView = getLayoutInflater().inflate(R.layout.version_up_notification, null);
			// The notice is layered over the licence inside the FrameLayout until the next button
			// removes it in onClick.
			container.addView(notificationView);

			// 通知の次へボタンのタップ領域を実装
			TextView next = (TextView) findViewById(R.id.eula_next);
			// The next button is found only after the notice has been added, because it lives in
			// the inflated notice layout.
			next.setOnClickListener(this);

			returnBack.setVisibility(View.GONE);
			disagreeButton.setVisibility(View.GONE);
		} else if (isFromLoginSelect) {
			// ログインセレクト画面から使用許諾の確認
			// 戻るボタンを表示する
			returnBack.setVisibility(View.VISIBLE);
			returnBack.setOnClickListener(this);

			agreeButton.setVisibility(View.GONE);
			disagreeButton.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);

			// タイトル表示はしない
			titleView.setVisibility(View.GONE);
			// Returning here skips the line below, so this is the only branch that leaves the
			// title hidden.
			return;
		} else {
			// 通常処理
			returnBack.setVisibility(View.GONE);

			agreeButton.setVisibility(View.VISIBLE);
			layout.setVisibility(View.GONE);
		}

		// タイトルテスト
		titleView.setVisibility(View.VISIBLE);

	}

	@Override
	public void onPause() {
		/* --- セッション保持リスナーに登録 --- */
		registerSessionListener();
		super.onPause();
	}

	@Override
	protected void onStatusResult(int connectionResult, final String udn, final String deviceToken) {
		// A result of 1 continues routing. Any other value closes the progress dialog and shows
		// the error dialog, whose acknowledgement opens login.
		if (connectionResult == 1) {
			routeAfterAgree();
		} else {
			progressDialog.dismiss();

			// 通信失敗ダイアログ表示
			FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
			fragmentTransaction.add(confirmDialog, null);
			// Allowing state loss lets the dialog be committed even if the callback arrives after
			// the activity state was saved.
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	private void routeAfterAgree() {
		progressDialog.dismiss();

		((MOJApplication) getApplication()).saveVersionCode();

		final String savedName = ((MOJApplication) getApplication()).getUsername();
		final String keyName = ((MOJApplication) getApplication()).getPassword();

		// 前回使用したデバイス情報を持っているかどうか
		final boolean usedPrevDevice = savedName != null && keyName != null && !"".equals(savedName) && !"".equals(keyName);

		// Checks run in order. The P2P check comes first unless skipped, then migration when a
		// previous device exists, then the browser when web login is set, and login select
		// otherwise.
		if (!((MOJApplication) getApplication()).isP2pCheckSkip()) {
			// 「P2P接続診断実行」へ
			openP2PCheck();
		} else if (usedPrevDevice) {
			// 「同意する」タップ後に、マイグレーションに以降
			openLoginMigration();
		} else if (((MOJApplication) getApplication()).isLoginWeb()) {
			// ネットワーク接続がある場合は最初にブラウザを開く
			openBrowser();
		} else {
			// ネットワーク接続がない場合はログインセレクト画面
			openLoginSelect();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.eula_return_back:
			// 戻るボタンの配置
			// ログインセレクト画面へ遷移
			startActivity(new Intent(this, LoginSelectActivity.class));
			finish();
			break;

		case R.id.eula_next:
			// Removing the notice exposes the licence scroll view underneath.
			container.removeView(notificationView);
			break;

		case R.id.eula_agree:
			// 通信中ダイアログ表示
			progressDialog.show();

			// 同意するボタン
			((MOJApplication) getApplication()).markEulaAccepted();

			// アプリバージョンをクリア
			((MOJApplication) getApplication()).setFirstBoot();

			boolean versionUp = appVersionUp;
			routeAfterAgree();
			break;
		case R.id.eula_disagree:
			// 同意しないボタン
			openTop();
			break;
		default:
			break;
		}
	}

	/**
	 * ログインへ
	 */
	private void openLogin() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * ログインマイグレーションへ
	 */
	private void openLoginMigration() {
		Intent intent = new Intent(this, LoginMigrationActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * ログインセレクトへ
	 */
	private void openLoginSelect() {
		Intent intent = new Intent(this, LoginSelectActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * ブラウザへ
	 */
	private void openBrowser() {
		Intent intent = new Intent(this, MOJBrowserActivity.class);
		// The push URL is forwarded only when one was received. In that case the browser starts a
		// new task that replaces the existing one.
		if (pushUrl != null) {
			intent.putExtra("PUSH_URL", pushUrl);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * トップへ
	 */
	private void openTop() {
		startActivity(new Intent(this, MOJTopActivity.class));
		finish();
	}

	private void openP2PCheck() {
		startActivity(new Intent(this, P2PCheckActivity.class));
		finish();
	}

	@Override
	public void onBackPressed() {
		// After a version-up notice, back only closes this screen. Otherwise the top screen is
		// opened first.
		if (!appVersionUp)
			startActivity(new Intent(this, MOJTopActivity.class));
		finish();
	}

	@Override
	public void onAcknowledge() {
		openLogin();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The connection results arrive in onConnectionListResult, onStatusResult and
		// onStatusUpdate.
		connectAndReport(null);
	}

	@Override
	protected void onConnectionListResult(int connectionResult, final String udn_from_ss, final String token_from_ss,
			final String token_from_sa, final Integer chk_time_sa,
			final ArrayList<DeviceEntry> savedItems, final String udn_from_ds,
			final ArrayList<String> availableUdns, final String token_from_ds) {
		// On result 1, device info is loaded for pendingNames. Otherwise each pending record is
		// removed from the application, and routing continues.
		if (connectionResult == 1) {
			loadDeviceInfo(pendingNames, null);
		} else {
			for (Iterator<DeviceRecord> iter = pendingItems.iterator(); iter.hasNext();) {
				final DeviceRecord deviceElem = iter.next();
				((MOJApplication) getApplication()).removeItem(deviceElem);
			}
			routeAfterAgree();
		}
	}

	@Override
	protected void onStatusUpdate(int connectionResult, final String udn, final String deviceToken) {
		// Unlike the list callback, this removes every pending record whatever the result, then
		// routes.
		for (Iterator<DeviceRecord> iter = pendingItems.iterator(); iter.hasNext();) {
			final DeviceRecord deviceElem = iter.next();
			((MOJApplication) getApplication()).removeItem(deviceElem);
		}
		routeAfterAgree();
	}
}
