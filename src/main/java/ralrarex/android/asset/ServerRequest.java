/*
 * Sends one HTTP request at a time and splits the reply into byte chunks, recording the outcome in
 * static fields that callers read afterwards. request is synchronized, so two requests never share
 * errorCode, errorMessage, lastUrl or connection at once. Score lookups and registration URLs get
 * fixed replies, and registration first runs a license check; other URLs go out as GET or POST.
 * Failures leave as unchecked IOException after the error fields are set, and the getters and take
 * methods read or clear them.
 */
package ralrarex.android.asset;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ralrarex.android.license.LicenseChecker;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.ObjectList;
import ralrarex.android.util.Streams;
import ralrarex.android.util.TextUtil;

/**
 * サーバーリクエスト用クラスです。
 *
 */
public class ServerRequest {
	/**
	 * サーバーリクエストを発行し、結果を取得する。
	 *
	 * @param url the server url
	 * @param sendData the data for request
	 * @param headerFlag flag for data header
	 * @param allPacket falg for split mode
	 * @return result
	 */
	public static synchronized byte[][] request(String url,byte[] sendData,boolean headerFlag,boolean allPacket) {
		// スコア取得はダミーの応答を返す
		if (url.indexOf("get_score.php")>=0) {
			// Score lookups skip the network and return one chunk holding an OK header and a zero
			// pair.
			return new byte[][] { "OK\n0,0".getBytes() };
		}
		//errorCode,errorMessage,lastUrl初期化
		errorCode=0;
		errorMessage=null;
		lastUrl=null;
		if (url.indexOf("regist.php")<0) {
			// NULLGWDOCOMOを"android_id"に置き換え
			int p;
			// Every occurrence is replaced in turn; 12 is the length of the placeholder being cut
			// out.
			while ((p=url.indexOf("NULLGWDOCOMO"))!=-1) {
				url=url.substring(0, p)+"android_id"+url.substring(p+12);
			}
		}
		else {
			// 登録時はライセンスチェックのみおこなう
			LicenseChecker checker = new LicenseChecker(IApplication.getCurrentApp());
			checker.check();
			// チェック完了まで待つ
			while(true){
				// The loop ends only when getState returns 1, and the class lock stays held while
				// it waits.
				if(checker.getState() == 1)break;
				try{ Thread.sleep(50);} catch(Exception e){}
			}
			int status = checker.getStatus();
			int retries = checker.getRetries();
			// Any status other than 1 fails, and the retries value picks the code and message;
			// only the default case appends the checker's own message.
			if(status != 1){
				switch(retries){
				case 5:
				case 257:
					errorCode=-99;
					errorMessage=LocaleStrings.convertStringDefault("通信を許可し電波状態を確認して下さい。");
					errorMessage+="\n";
					errorMessage+=LocaleStrings.convertStringDefault("認証に失敗しました。購入時のアカウントを設定し、電波状態を確認してください。");
					break;
				case 4:
					errorCode=-98;
					errorMessage=LocaleStrings.convertStringDefault("サーバーエラーが発生しました。");
					errorMessage+="\n";
					errorMessage+=LocaleStrings.convertStringDefault("認証に失敗しました。購入時のアカウントを設定し、電波状態を確認してください。");
					break;
				default:
					errorCode=-1;
					errorMessage=LocaleStrings.convertStringDefault("認証に失敗しました。");
					errorMessage+="\n";
					errorMessage+=LocaleStrings.convertStringDefault("購入時のアカウントを設定し、電波状態を確認してください。");
					String msg = checker.getMessage();
					if (msg!=null) errorMessage+="\n"+msg;
					break;
				}
				if (errorMessage!=null) {
					if (LocaleStrings.isJapanese()) {
						errorMessage += "\thttp://developer.example/android/faq.html#licence";
					}
					else {
						errorMessage += "\thttp://developer.example/android/en/faq.html#licence";
					}
				}
				// This throw happens outside the main try, so lastUrl stays null while errorCode
				// and errorMessage stay set.
				throw throwUnchecked(new IOException());
			}
			return new byte[][] { "1\n100".getBytes() };
		}

		connection=null;
		DataOutputStream out=null;
		DataInputStream in=null;
		InputStream inputStream=null;
		byte[][] ret = null;
		try {
			URL serverUrl=null;
			serverUrl=new URL(url);
			if (sendData==null) {
				//postなし
				connection=(HttpURLConnection)serverUrl.openConnection();
				connection.setDoInput(true);
				connection.setRequestMethod("GET");
			}
			else {
				//postあり
				connection=(HttpURLConnection)serverUrl.openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setConnectTimeout(20*1000); //20s
				connection.setReadTimeout(20*1000); //20s

				out=new DataOutputStream(connection.getOutputStream());
				// The POST body is sendData followed by a fixed int. out is set to null after
				// closing so the finally block skips it.
				Streams.writeBytes(out,sendData);
				Streams.writeInt(out, 1234567890);
				out.flush();
				out.close();
				out=null;
			}

			if (connection==null) throw new IOException();
			//タイムアウト設定
			connection.setConnectTimeout(20*1000); //20s
			connection.setReadTimeout(20*1000); //20s

			//接続実行
			connection.connect();

			//Returnされたデータ取得
			if (connection.getResponseCode()!=HttpURLConnection.HTTP_OK) {
				//エラー
				throw new IOException();
			}

			try {
				inputStream = null;
				inputStream = connection.getInputStream();
				byte[] res=Streams.readAll(inputStream);
				int res_length = res.length;
				// An empty body fails only when no content length was given either; otherwise it
				// goes on and yields empty results.
				if (res_length <=0 && connection.getContentLength()<0) {
					throw new IOException();

				}
				in=new DataInputStream(new ByteArrayInputStream(res));
				//エラーコードを記憶
				byte[] data;
				int res_p=0;
				// With headerFlag the first two bytes must be 'O' and 'K', and a third byte, if
				// present, is skipped, so a 10-byte reply "OK\n" plus 7 bytes leaves res_p at 3
				// and 7 data bytes.
				if (headerFlag && 2<=res_length) {
					byte c1=Streams.readByte(in);
					byte c2=Streams.readByte(in);
					res_p=2;
					if (3<=res_length) {
						Streams.readByte(in);
						res_p=3;
					}
					if (c1!='O' || c2!='K') {
						// The text after the header is read as "code\nmessage" with '|' turned
						// into line breaks; for example, "NG\n12\nBad|input" gives code 12 and the
						// message "Bad\ninput".
						data = Streams.readFully(in,res_length-res_p);
						String em=new String(data,"UTF-8");
						String[] temp=TextUtil.split(em,"\n");
						try {
							if (temp.length>0) errorCode=Integer.parseInt(temp[0]);
							if (1<temp.length) errorMessage=temp[1].replace('|','\n');
						}
						catch (Exception e) {
							// A code that is not a number makes the whole text the message, with
							// angle brackets turned into parentheses and newlines into spaces.
							errorCode=-98;
							errorMessage=em;
							errorMessage=TextUtil.replaceAll(errorMessage,"<","(");
							errorMessage=TextUtil.replaceAll(errorMessage,">",")");
							errorMessage=TextUtil.replaceAll(errorMessage,"\n"," ");
						}
						throw new IOException();
					}
				}
				//データ取得
				ObjectList<byte[]> dataList=new ObjectList<byte[]>();
				int size;
				while (res_p<res_length) {
					size=res_length-res_p;
					// Without allPacket the rest of the reply is one chunk; with it, each chunk is
					// preceded by a size counted as 4 bytes, so a size of 2 followed by 2 bytes
					// yields one 2-byte chunk and moves res_p on by 6.
					if (allPacket) {
						//パケットごとのサイズを取得
						size=Streams.readInt(in);
						res_p+=4;
					}
					data = Streams.readFully(in,size);
					dataList.add(data);
					res_p+=data.length;
				}

				// No chunks gives an empty array in packet mode but one empty chunk otherwise, so
				// requestSingle can always index [0].
				if (dataList.count()==0) {
					if (allPacket) {
						ret = new byte[0][0];
					}
					else {
						ret = new byte[1][0];
					}
				}
				else {
					ret = new byte[dataList.count()][];
				}
				for (int i=0;i<dataList.count();i++) {
					ret[i]=dataList.get(i);
				}
			}
			finally {
				if (inputStream!=null) inputStream.close();
			}
		}
		catch (IOException e) {
			// A code the server reported above is kept; otherwise -98 marks a connection or read
			// failure.
			lastUrl = url;
			if (errorCode==0) errorCode=-98;
			//connectionエラー
			throw throwUnchecked(e);
		}
		catch (Exception e) {
			lastUrl = url;
			errorCode=-99;
			throw e;
		} finally {
			try { if (out!=null) out.close(); } catch (Exception e){}
			try {
				if (in!=null) in.close();
			}
			catch(Exception e) {}
			try {
				if (connection!=null) connection.disconnect();
			}
			catch(Exception e) {}
			// The shared field is cleared after disconnect, so no later call sees this connection.
			connection = null;
		}
		return ret;
	}
	
	/**
	 * サーバーリクエストを発行し、結果を取得する。
	 *
	 * @param url the server url
	 * @param sendData the data for request
	 * @param headerFlag flag for header
	 * @return result
	 */
	public static byte[] requestSingle(String url,byte[] sendData,boolean headerFlag) {
		// In non-packet mode the first chunk is the whole body after any header, or an empty array
		// if the body was empty.
		return request(url,sendData,headerFlag,false)[0];
	}
	
	/**
	 * 最後に発行したサーバーリクエストでエラーが発生した場合のエラーメッセージを取得する。
	 *
	 * @return error message text
	 */
	public static String getErrorMessage() {
		if (errorMessage==null) {
			// With no stored message a localized network-check hint is returned, so the result is
			// never null.
			return LocaleStrings.isJapanese() ? LocaleStrings.convertStringDefault("通信を許可し電波状況<br>を確認して下さい") : "Make sure to allow connection to network and<br>check your signal quality.";
		}
		return errorMessage;
	}
	
	/**
	 * 最後に発行したサーバーリクエストでエラーが発生した場合のエラーコードを取得する。
	 *
	 * @return server error code
	 */
	public static int getErrorCode() {
		return errorCode;
	}
	
	/**
	 * 最後に発行したサーバーリクエストでエラーが発生した場合のエラーメッセージを取得したあと、リセットする。
	 *
	 * @return error message text
	 */
	public static String takeErrorMessage() {
		String str=getErrorMessage();
		errorMessage=null;
		return str;
	}
	
	/**
	 * 最後に発行したサーバーリクエストでエラーが発生した場合のエラーコードを取得したあと、リセットする。
	 *
	 * @return server error code
	 */
	public static int takeErrorCode() {
		int error=getErrorCode();
		errorCode=0;
		return error;
	}
	
	/**
	 * 最後にリクエストの失敗したURLを取得する。
	 *
	 */
	public static String getLastUrl() {
		return lastUrl;
	}

	// 検査例外を宣言せずに送出する
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// The cast to T is unchecked because of erasure, so a checked exception leaves without a
		// throws clause; the return type only lets callers write throw.
		throw (T) thrown;
	}

	protected static String lastUrl;

	protected static int errorCode;
	protected static String errorMessage;

//************************************** サーバーリクエスト処理用の処理群 **************************************
	protected static HttpURLConnection connection;

}
