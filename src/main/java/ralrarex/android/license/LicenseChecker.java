/*
 * Starts a license check through a c_2 instance and records what its callback reports in fields
 * that callers poll. check resets state to 0 and status to 2 first, and every callback method
 * except a(int) sets state to 1 with status 0, 1 or 2.
 */
package ralrarex.android.license;

import android.app.Activity;

import com.android.vending.licensing.c_2;
import com.android.vending.licensing.f_2;
import com.android.vending.licensing.k;

public class LicenseChecker {
	/** コールバック */
	private f_2 callback = new LicenseCallback();
	/** 確認状況 */
	private int state = 0;
	/** ライセンス状態 */
	private int status = 2;
	/** メッセージ */
	private String message;
	/** リトライ回数 */
	private int retries;
	/** ライセンスチェッカー */
	private c_2 checker;

	/**
	 * コンストラクタ
	 */
	public LicenseChecker(Activity activity) {
		checker = new c_2(activity, new k(), "YOUR_BASE64_PUBLIC_KEY");
	}

	public void check() {
		state = 0;
		status = 2;
		// Integer.MAX_VALUE stays here until the callback's a(int) overwrites it with the reported
		// code.
		retries = 2147483647;
		checker.a(callback);
	}
	/**
	 * コールバック
	 */
	private class LicenseCallback implements f_2 {
		public void a(f_2.a_2 reason) {
			state = 1;
			status = 0;
			message = reason.toString();
		}

		public void a() {
			state = 1;
			status = 1;
		}

		public void a(int errorCode) {
			retries = errorCode;
		}

		public void b() {
			state = 1;
			status = 2;
		}
	}
	/**
	 * 状態取得
	 * @return
	 */
	public int getState() {
		return state;
	}
	/**
	 * ライセンス状態取得
	 * @return
	 */
	public int getStatus() {
		return status;
	}
	/**
	 * メッセージ取得
	 * @return
	 */
	public String getMessage() {
		return message;
	}
	/**
	 * リトライ回数取得
	 * @return
	 */
	public int getRetries() {
		return retries;
	}
}
