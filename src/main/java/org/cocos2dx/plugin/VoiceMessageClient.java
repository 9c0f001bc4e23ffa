/*
 * Uploads and downloads voice-message files over HTTP, with zlib compression and HMAC-SHA256
 * hashes sent as request parameters. uploadVoiceHttp posts work to the main looper, where
 * doClientUploadHttp reads the recording, deflates it into tmp_record.zip beside it, signs the
 * compressed bytes and posts them; the server's "name" field comes back through onUploadDone.
 * downloadVoiceHttp signs the file name with the user id, and like downloadVoiceFromURL it goes
 * through doClientDownloadVoice, which inflates the response and writes it under savePath before
 * calling onDownloadDone. isUploading, lastFileUp and fileNameServer are shared instance state, so
 * each instance handles one upload at a time.
 */
package org.cocos2dx.plugin;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class VoiceMessageClient {

	/**
	 * Default timeouts in milliseconds (10 * 1000 = 10 seconds), passed to
	 * AsyncHttpClient.setTimeout. The setters change them for requests made afterwards.
	 */
	public static final int MAX_TIME_UPLOAD = 10 * 1000;
	public static final int MAX_TIME_DOWNLOAD = 10 * 1000;
	public static final String HMAC_SHA256 = "HmacSHA256";

	private String fileNameServer;
	private int upTimeout = MAX_TIME_UPLOAD;
	private int downTimeout = MAX_TIME_DOWNLOAD;
	private String lastFileUp;
	/**
	 * True from just before the POST until one of the upload callbacks runs. While it is set,
	 * uploadVoiceHttp returns without doing anything.
	 */
	private boolean isUploading = false;

	public void setUploadTimeout(int upTimeout) {
		this.upTimeout = upTimeout;
	}

	public void setDownloadTimeout(int downTimeout) {
		this.downTimeout = downTimeout;
	}

	/**
	 * params is null when called from downloadVoiceFromURL, so the URL is requested as given.
	 */
	private void doClientDownloadVoice(final String serverCallUrl,
									   final String savePath, final String fileName,
									   final CustomMediaRecorder playMsgCb, final boolean needCallback,
									   RequestParams params) {

		final AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(downTimeout);

		final long startTime = System.currentTimeMillis();

		// The response body is accepted as binary for the two content types listed.
		BinaryHttpResponseHandler handler = new BinaryHttpResponseHandler(
				new String[] { "application/octet-stream", "text/html" }) {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  byte[] binaryData) {
				// The file name is joined to savePath, and an existing file of that name is
				// overwritten by the FileOutputStream.
				String dnFilePath = savePath + File.separator + fileName;
				File file = new File(dnFilePath);
				// An IOException here, or an inflate failure thrown as IOException, is logged and
				// reported to the player as a failed download.
				try {
					// unzip first
					byte[] plain = CustomCompress.zlibInflate(binaryData);
					try (FileOutputStream out = new FileOutputStream(file)) {
						out.write(plain);
					}
					long endTime = System.currentTimeMillis();
					Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE, "download time(ms): "
							+ (endTime - startTime));
					// Only this success path passes needCallback through; every failure path
					// passes an empty path and false for both flags.
					playMsgCb.onDownloadDone(dnFilePath, needCallback, true);
				} catch (IOException e) {
					e.printStackTrace();
					playMsgCb.onDownloadDone("", false, false);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  byte[] binaryData, Throwable error) {
				playMsgCb.onDownloadDone("", false, false);
				Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,
						"download failed: " + error.getMessage());

			}

		};

		// An exception thrown by get itself is only printed.
		try {
			client.get(serverCallUrl, params, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * hash_key is the lowercase hex of HMAC-SHA256 keyed with the userId bytes over the fileName
	 * bytes. The 32-byte MAC becomes 64 hex characters, sent with name, gameId, os and location.
	 */
	public void downloadVoiceHttp(final String serverCallUrl,
								  final String savePath, final String fileName, final String userId,
								  final CustomMediaRecorder playMsgCb, final boolean needCallback,final String gameId,final String os,final String location) {

		// The hash, the client and the request are all set up inside a runnable on the main
		// thread, so the caller returns at once.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				byte[] hashKeyGen = calculateDownloadHash(fileName, userId);
				if (hashKeyGen == null) {
					playMsgCb.onDownloadDone("", false, false);
					return;
				}
				String hash = toHex(hashKeyGen);

				RequestParams params = new RequestParams();
				params.put("name", fileName);
				params.put("hash_key", hash);
				params.put("gameId", gameId);
				params.put("os", os);
				params.put("location", location);
				doClientDownloadVoice(serverCallUrl, savePath, fileName,
						playMsgCb, needCallback, params);
			}
		});

	}

	/**
	 * Sends no parameters and no hash, so any URL that serves the compressed voice data works.
	 */
	public void downloadVoiceFromURL(final String url, final String savedPath,
									 final String voiceName, final CustomMediaRecorder playMsgCb,
									 final boolean needCallback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				doClientDownloadVoice(url, savedPath, voiceName, playMsgCb,
						needCallback, null);
			}
		});
	}

	private void doClientUploadHttp(final String serverCallUrl,
									final String fileName, final String userId, final String key,
									final String appId, final CustomMediaRecorder playMsgCb,final String gameId,final String os,final String location) {

		RequestParams params = new RequestParams();
		File file = new File(fileName);

		// The buffer is sized from file.length() cast to int and filled by a single read call.
		byte[] binaryData = new byte[(int) file.length()];

		try {
			FileInputStream fileInputStream = new FileInputStream(file);
			fileInputStream.read(binaryData);
			fileInputStream.close();
		} catch (Exception e) {
			Log.e(CustomMediaRecorder.TAG_VOICE_MESSAGE, "doClientUploadHttp error:" + e.toString());
			e.printStackTrace();
			return;
		}

		// compress file firstly

		byte[] compressedFile = CustomCompress.zlibDeflate(binaryData);

		byte[] hashKeyGen = calculateUploadHash(compressedFile, userId, key,
				appId);
		File tmpFile = null;
		// The temporary file always has the same name, in the recording's directory. Its path is
		// kept in lastFileUp so the callbacks can delete it.
		lastFileUp = file.getParent() + File.separator + "tmp_record.zip";
		tmpFile = new File(lastFileUp);

		try (FileOutputStream writeFile = new FileOutputStream(tmpFile)) {
			writeFile.write(compressedFile);
			writeFile.flush();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		// Reset here, so a failure callback reports an empty name unless the server's "name" was
		// read.
		fileNameServer = "";

		// Returns after the temporary file is written, without posting and without calling
		// onUploadDone.
		if (hashKeyGen == null) {
			return;
		}

		String hash = toHex(hashKeyGen);

		try {
			// Sent as a multipart file part; a FileNotFoundException is only printed, and the
			// request is still posted.
			params.put("userfile", tmpFile);
			params.put("user_id", userId);
			params.put("hash_key", hash);
			params.put("gameId", gameId);
			params.put("os", os);
			params.put("location", location);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		final long startTime = System.currentTimeMillis();

		AsyncHttpClient client = new AsyncHttpClient();
		client.setTimeout(upTimeout);

		// Set only once all early returns are behind, just before the POST.
		isUploading = true;

		// Every callback deletes the temporary file and clears isUploading before reporting to the
		// recorder.
		JsonHttpResponseHandler handler = new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
								  JSONObject response) {
				long endTime = System.currentTimeMillis();
				isUploading = false;
				File deleteTmpFile = new File(lastFileUp);
				deleteTmpFile.delete();
				try {
					// If the response has no "name", the upload is reported as failed.
					fileNameServer = response.getString("name");

					Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE, "upload time: "
							+ (endTime - startTime));
					playMsgCb.onUploadDone(fileNameServer, true);
				} catch (JSONException e) {
					e.printStackTrace();
					playMsgCb.onUploadDone(fileNameServer, false);
				}
			}

			// This overload handles an error response whose body parses as JSON; the next one
			// handles a plain-text body.
			@Override
			public void onFailure(int statusCode, Header[] headers,
								  Throwable e, JSONObject errorResponse) {
				File deleteTmpFile = new File(lastFileUp);
				deleteTmpFile.delete();
				isUploading = false;
				playMsgCb.onUploadDone(fileNameServer, false);
				Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,
						"Failure: time - " + (System.currentTimeMillis() - startTime)
								+ " message: " + e.getMessage());
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
								  String errorResponse, Throwable e) {
				File deleteTmpFile = new File(lastFileUp);
				deleteTmpFile.delete();
				isUploading = false;
				playMsgCb.onUploadDone(fileNameServer, false);
				Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE,
						"Failure: " + (System.currentTimeMillis() - startTime)
								+ " message: " + errorResponse);
			}

		};

		try {
			client.post(serverCallUrl, params, handler);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public boolean checkIsUploading() {
		return isUploading;
	}

	/**
	 * A call made while an upload is in flight returns without any callback, so the recorder
	 * receives no onUploadDone for it.
	 */
	public void uploadVoiceHttp(final String serverCallUrl,
								final String fileName, final String userId, final String key,
								final String appId, final CustomMediaRecorder playMsgCb,final String gameId,final String os,final String location) {
		if (isUploading)
			return;
		Log.d(CustomMediaRecorder.TAG_VOICE_MESSAGE, "uploadVoiceHttp: " + serverCallUrl
				+ "," + fileName);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				doClientUploadHttp(serverCallUrl, fileName, userId, key, appId,
						playMsgCb,gameId,os,location);
			}
		});

	}

	/**
	 * Two-stage hash: first = HMAC(key, data), then final = HMAC(appId, hex(first) + userId). For
	 * userId "42" the second message is the 64 hex characters followed by "42", 66 bytes in all.
	 * Returns null if the algorithm or a key is rejected.
	 */
	private byte[] calculateUploadHash(byte[] data, String userId, String key,
									   String appId) {
		try {

			Key keyAdjust = new SecretKeySpec(key.getBytes(), HMAC_SHA256);
			Mac mac = Mac.getInstance(keyAdjust.getAlgorithm());
			mac.init(keyAdjust);

			byte[] firstHash = mac.doFinal(data);

			keyAdjust = new SecretKeySpec(appId.getBytes(), HMAC_SHA256);
			mac = Mac.getInstance(keyAdjust.getAlgorithm());
			mac.init(keyAdjust);

			String strHashPre = toHex(firstHash);
			byte[] finalHash = mac.doFinal((strHashPre + userId).getBytes());

			return finalHash;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns null on failure, and the download then reports failure. An empty userId gives an
	 * empty key, which SecretKeySpec rejects.
	 */
	private byte[] calculateDownloadHash(String fileName, String userId) {
		try {
			// key
			Key key = new SecretKeySpec(userId.getBytes(), HMAC_SHA256);
			Mac mac = Mac.getInstance(key.getAlgorithm());

			mac.init(key);
			// getBytes uses the platform default charset, which is UTF-8 on Android, for both the
			// key and the name.
			byte[] finalHash = mac.doFinal(fileName.getBytes());
			return finalHash;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (InvalidKeyException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;

	}

	// lowercase hex encoding of the bytes
	private static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			// A byte argument is formatted as unsigned, so -1 becomes "ff" and 10 becomes "0a";
			// each byte gives exactly two characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
