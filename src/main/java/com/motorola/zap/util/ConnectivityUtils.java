/*
 * Moves data between the app and its server: string GET and POST requests with retry, streamed
 * multipart media upload, and media download into the received-media folder, plus network and
 * device-id queries. The upload and download loops read their timeouts and estimate windows from
 * S. They report progress through MediaTransferProgressListener and leave failure causes in the
 * BlastTransaction's errorType and error fields, which callers read after a false or null result.
 * Both transfer paths use updateMediaTransferStatus to fill the transaction's MediaTransferStatus,
 * whose pctTransferred fraction gates the 90% timeout exemptions. The class's own static state is
 * just the two lazily filled mobile-capability flags.
 */
package com.motorola.zap.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.motorola.zap.BlastConstants;
import com.motorola.zap.BlastConstants.BlastError;
import com.motorola.zap.BlastConstants.BlastErrorType;
import com.motorola.zap.BlastConstants.StatusCode;
import com.motorola.zap.BlastTransaction;
import com.motorola.zap.NotificationsHandler;
import com.motorola.zap.R;
import com.motorola.zap.S;
import com.motorola.zap.ui.BlastSettings;
import com.motorola.zap.zz.ZzHandler;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectivityUtils {
	private final static String TAG = "MOTGS-ConnectUtils";
	private static final boolean DBG = BlastConstants.IS_DEBUGGABLE;
	/**
	 * Sent as x-api-version 1.3 on every GET, POST, upload and download made here.
	 */
	private final static String API_VERSION_HEADER = "x-api-version";
	private final static String API_VERSION = "1.3";
	/**
	 * getImei treats a stored value equal to this like a missing one and reads the device id
	 * again.
	 */
	public final static String IMEI_NONE = "";
	
	/**
	 * Carries the HTTP status of the final failed attempt, or -1 when the failure was an exception
	 * rather than a non-200 response, such as a timeout or a payload encoding error.
	 */
	public static class ConnectionException extends Exception{
		private static final long serialVersionUID = 1L;
		private int mStatusCode;
		public ConnectionException(String reason, int statusCode) {
			super(reason);
			mStatusCode = statusCode;
		}
		
		public int getStatusCode() {
			return mStatusCode;
		}
	}

	/**
	 * Private constructor: every method is static, so no instance is needed.
	 */
	private ConnectivityUtils() {
	}

	/**
	 * Filled by updateMediaTransferStatus. Times are in milliseconds, byte counts are ints, and
	 * pctTransferred is a fraction from 0 to 1 rather than a percent, which is why the loops
	 * compare it with 0.9f. A fresh instance is attached once per upload call and once per
	 * download attempt.
	 */
	public static class MediaTransferStatus {
		long elapsedTime = 0;
		long estimatedRemainingTime = 0;
		int transferredBytes = 0;
		int remainingBytes = 0;
		float pctTransferred = 0.0f;
	}
	/**
	 * Callbacks run synchronously on the thread doing the transfer, so a slow listener stalls the
	 * byte loop. onProgressUpdate gets a percent from 0 to 100, the estimated remaining
	 * milliseconds and the bytes moved so far. The not-ready callbacks come only from downloads,
	 * and onSenderCancelled only when the server reports the share cancelled.
	 */
	public interface MediaTransferProgressListener {
		void onProgressUpdate(int progress, long remainingTime, int totalBytesReadSoFar);
		void onCancelTransferTakingTooLongNetwork();
		void onCancelTransferTakingTooLongNotReady();
		void onTakingTooLongNotReady();
		void onEstimateLongerThanLimit(long estimatedTime);
		void onSenderCancelled();
	}

	/**
	 * Returns the body of the first 200 response, or null if that body cannot be read. The counter
	 * i budgets attempts against max_retries: a network error adds 1 and an HTTP error adds 5 in
	 * all. With isRetry, i starts at 1, so ten network failures in a row, or two HTTP errors in a
	 * row (1, 5, 6, 10), exhaust it. Without isRetry the first failure throws.
	 * UnknownHostException is rethrown as it is; other failures become ConnectionException.
	 */
	public static String sendGetRequest(String url, String token, String userId, boolean isRetry) throws UnknownHostException, ConnectionException {
		HttpClient httpClient;
		HttpGet getRequest;
		HttpResponse httpResponse;
		int statusCode = 0;
		int max_retries = 10;
		// Without retry the first attempt is already the last one
		int i = isRetry ? 1 : max_retries;
		
		// Each pass builds a new DefaultHttpClient with timeouts read from S at that moment, so
		// changed settings apply from the next attempt.
		while (true) {
			httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(
					httpClient.getParams(),
					S.REQUEST_CONNECTION_TIMEOUT.read().intValue());
			HttpConnectionParams.setSoTimeout(
					httpClient.getParams(),
					S.REQUEST_SOCKET_READ_TIMEOUT.read().intValue());

			getRequest = new HttpGet(url);
			if (token != null) {
				// Authorization is added only when a token is given: OAuth, then the token, two
				// bars and the user id.
				getRequest.addHeader("Authorization", "OAuth " + token + "||" + userId);
			}
			getRequest.addHeader(API_VERSION_HEADER, API_VERSION);


			try {
				
				if (DBG) Log.d(TAG, "Sending GET request to server");
				
				httpResponse = httpClient.execute(getRequest);
				
				if (DBG) Log.d(TAG, "Response received");
				
				statusCode = httpResponse.getStatusLine().getStatusCode();
				
				if (statusCode == HttpURLConnection.HTTP_OK) {
					// The body is read here, inside the try, because the finally block shuts the
					// connection manager down right afterwards; read after that, the response
					// stream would no longer be usable.
					return getRequestResponseStr(httpResponse);
				} else {
					// HTTP errors use up the remaining attempts faster than network errors
					i += 4;
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "Request failed - " + statusCode);
					}
					if (i >= max_retries) {
						if (Log.isLoggable(TAG, Log.ERROR)) {
							Log.e(TAG, "ERROR - All retries failed - Could not execute request.");
						}
						throw new ConnectionException("All retries failed.", statusCode);
					}
				}
			} catch (UnknownHostException e) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "Network connection error - " + e.toString());
				}
				if (i >= max_retries) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "ERROR - All retries failed - " + e.toString());
					}
					throw e;
				}
			} catch (Exception e) {
				// The ConnectionException thrown just above lands in this generic catch.
				// Rethrowing it first keeps its HTTP status instead of wrapping it as -1, and
				// stops it from being retried.
				if (e instanceof ConnectionException) {
					throw (ConnectionException) e;
				}
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "Request failed - " + e.toString());
				}
				if (i >= max_retries) {
					if (Log.isLoggable(TAG,Log.ERROR)) {
						Log.e(TAG, "ERROR - All retries failed - Could not execute request.");
					}
					throw new ConnectionException(e.toString(), -1);
				}
			} finally {
				// Runs on every path, including the return of a 200 body, and releases the
				// connections of this attempt's client.
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}

			i++;
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Retrying in 3 seconds...");
			}
			// A fixed 3 second pause between attempts. The caller's thread is blocked for the
			// whole sequence, up to nine pauses (27 seconds of sleep) for ten network failures.
			SystemClock.sleep(3000);
		}
	}

	/**
	 * Uses the same attempt budget, headers and per-attempt client as sendGetRequest, but sends
	 * postBody as a UTF-8 string entity. The entity is set again on every attempt because each
	 * pass builds a new request object.
	 */
	public static String sendPostRequest(String url, String postBody, String token, String userId, boolean isRetry) throws UnknownHostException, ConnectionException {
		HttpClient httpClient;
		HttpPost postRequest;
		HttpResponse httpResponse;
		int statusCode = 0;
		int max_retries = 10;
		// Without retry the first attempt is already the last one
		int i = isRetry ? 1 : max_retries;

		while (true) {
			httpClient = new DefaultHttpClient();
			HttpConnectionParams.setConnectionTimeout(
					httpClient.getParams(),
					S.REQUEST_CONNECTION_TIMEOUT.read().intValue());
			HttpConnectionParams.setSoTimeout(
					httpClient.getParams(),
					S.REQUEST_SOCKET_READ_TIMEOUT.read().intValue());

			postRequest = new HttpPost(url);
			if (token != null) {
				postRequest.addHeader("Authorization", "OAuth " + token + "||" + userId);
			}
			postRequest.addHeader(API_VERSION_HEADER, API_VERSION);

			try {

				postRequest.setEntity(new StringEntity(postBody, "UTF-8"));
			} catch (UnsupportedCharsetException e) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "ERROR - Unsuported encoding on payload. " + e.toString());
				}
				throw new ConnectionException(e.toString(), -1);
			}

			try {
				if (DBG) Log.d(TAG, "Sending POST request to server...");
				
				httpResponse = httpClient.execute(postRequest);
				
				if (DBG) Log.d(TAG, "Response received");
				
				statusCode = httpResponse.getStatusLine().getStatusCode();

				
				if (statusCode == HttpURLConnection.HTTP_OK) {
					return getRequestResponseStr(httpResponse);
				} else {
					// HTTP errors use up the remaining attempts faster than network errors
					i += 4;
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "Request failed - " + statusCode);
					}
					if (i >= max_retries) {
						if (Log.isLoggable(TAG, Log.ERROR)) {
							Log.e(TAG, "ERROR - All retries failed - Could not execute request.");
						}
						throw new ConnectionException("All retries failed.", statusCode);
					}
				}
			} catch (UnknownHostException e) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "Network connection error - " + e.toString());
				}
				if (i >= max_retries) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "ERROR - All retries failed - " + e.toString());
					}
					throw e;
				}
			} catch (Exception e) {
				// As in sendGetRequest, an HTTP-status ConnectionException passes through
				// unchanged and is not retried.
				if (e instanceof ConnectionException) {
					throw (ConnectionException) e;
				}
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "Request failed - " + e.toString());
				}
				if (i >= max_retries) {
					if (Log.isLoggable(TAG,Log.ERROR)) {
						Log.e(TAG, "ERROR - All retries failed - Could not execute request.");
					}
					throw new ConnectionException(e.toString(), -1);
				}
			} finally {
				if (httpClient != null) {
					httpClient.getConnectionManager().shutdown();
				}
			}

			i++;
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Retrying in 3 seconds...");
			}
			SystemClock.sleep(3000);
		}
	}

	/**
	 * Chooses the file to send and hands it to uploadMediaStreaming. The reduced copy at
	 * mediaTmpPath is used only for JPEG shares that have one, and only when
	 * REDUCE_IMAGE_UPLOAD_SIZE is on, or when it is off while ZzHandler reports an active zone and
	 * ZZ_REDUCED_IMAGE is on. Otherwise mediaPath is sent. Returns true only on a 200 response.
	 */
	public static boolean uploadMediaToServer(BlastTransaction thisBlast, long actionStartTime, boolean cancelNotifIfUploadCanceled, Map<Long, BlastTransaction> photoUploadsInProgress, long uploadProgressInterval, boolean isReportAbuse, MediaTransferProgressListener progressListener, Context context, boolean isRetry) {

		if (Log.isLoggable(TAG, Log.INFO)) {
			boolean isVideo = MediaUtils.isVideo(thisBlast.mediaMimeType);
			Log.i(TAG, "Uploading " + (isVideo ? "video" : "photo") + " ...");
		}
		if (DBG) Log.d(TAG, "Upload " + thisBlast.mediaPath + " => " + thisBlast.mediaUrl);
		
		if (DBG) Log.d(TAG, "Upload started: " + new Date(actionStartTime));

		boolean retVal;
		boolean uploadFromTemp = false;
		String tempFilePath = null;
		
		if (thisBlast.mediaTmpPath != null) {
			if (thisBlast.mediaMimeType.contains("image/jpeg")) {
				boolean shouldReduceImage = S.REDUCE_IMAGE_UPLOAD_SIZE.read();
				if (!shouldReduceImage && ZzHandler.getInstance().isZoneActive()) {
					shouldReduceImage = S.ZZ_REDUCED_IMAGE.read();
				}
				if (shouldReduceImage) {
					if (DBG) Log.d(TAG, "Upload reduced size image: " + thisBlast.mediaTmpPath);
					uploadFromTemp = true;
					tempFilePath = thisBlast.mediaTmpPath;					
				}
			}
		}
		
		
		retVal = uploadMediaStreaming(thisBlast, uploadFromTemp ? tempFilePath : thisBlast.mediaPath, actionStartTime, cancelNotifIfUploadCanceled, photoUploadsInProgress, uploadProgressInterval, isReportAbuse, progressListener, context, isRetry);
		// The reduced copy is deleted after success, failure or cancel alike.
		if (uploadFromTemp) {
			if (DBG) Log.d(TAG, "Deleting temp file: " + tempFilePath);
			MediaUtils.deleteMedia(tempFilePath, context);
		}
		return retVal;
	}

	/**
	 * Streams the file as one multipart/form-data POST to mediaUrl over HttpURLConnection in
	 * chunked mode, with up to 10 attempts when isRetry is set and one otherwise. Each attempt
	 * sends the file chunk by chunk, checking for cancel, the overall timeout and estimate
	 * warnings, and reporting progress. It then closes the multipart body, waits for the reply and
	 * returns true on 200. Failed attempts are swallowed and retried; after the last one, the
	 * cause of the final attempt is stored on thisBlast.
	 */
	private static boolean uploadMediaStreaming(BlastTransaction thisBlast, String pathToUpload , long actionStartTime, boolean cancelNotifIfUploadCanceled, Map<Long, BlastTransaction> photoUploadsInProgress, long uploadProgressInterval, boolean isReportAbuse, MediaTransferProgressListener progressListener, Context context, boolean isRetry) {
		String lineEnd = "\r\n";
		String twoHyphens = "--";
		// The boundary is a run of hyphens plus three base-36 random longs. It is made once per
		// call and shared by all attempts; by multipart rules it must not occur inside the file
		// bytes.
		String boundary = "---------------------------" + randomString() + randomString() + randomString();
		String mimeType = thisBlast.mediaMimeType;
		boolean isVideo = MediaUtils.isVideo(mimeType);
		// Videos use 20K chunks and photos 10K; the same size drives both the file reads and the
		// chunked streaming mode.
		int bufferSize = isVideo ? (20 * 1024) : (10 * 1024);
		if (DBG) Log.d(TAG, "Upload chunk size: " + (bufferSize/1024) + "K");
		byte[] buffer;
		
		File mediaFile = new File(pathToUpload);
		// The file length is held as an int, as are all the byte counters below.
		int fileSize = (int) mediaFile.length();
		if (Log.isLoggable(TAG, Log.INFO)) {
			Log.i(TAG, "Upload file size: " + fileSize);
		}
		buffer = new byte[bufferSize];

		long lastProgressUpdateTime = 0;

		long operationCancelTimeout;
		long operationCancelWarnLimit;
		long statusVerificationInterval;

		long statusCurTimestamp;

		int nPercentDone;

		// Created once per call, before the attempt loop, so its values carry from one attempt
		// into the next.
		thisBlast.mediaTransferStatus = new ConnectivityUtils.MediaTransferStatus();

		operationCancelTimeout = isVideo ? S.MEDIA_TRANSFER_CANCEL_TIMEOUT_VIDEO.read() : S.MEDIA_TRANSFER_CANCEL_TIMEOUT_PHOTO.read();
		operationCancelWarnLimit = isVideo ? S.MEDIA_TRANSFER_ESTIMATE_WARNING_LIMIT_VIDEO.read() : S.MEDIA_TRANSFER_ESTIMATE_WARNING_LIMIT_PHOTO.read();
		statusVerificationInterval = isVideo ? S.MEDIA_TRANSFER_ESTIMATE_WINDOW_SIZE_VIDEO.read() : S.MEDIA_TRANSFER_ESTIMATE_WINDOW_SIZE_PHOTO.read();

		// A zero start time means now. The overall cancel timeout is measured from this action
		// start, not from each attempt, so retries use up the same time budget.
		if (actionStartTime == 0) {
			actionStartTime = System.currentTimeMillis();
		}


		BlastErrorType lastErrorType = BlastErrorType.UNKNOWN;
		BlastError lastError = BlastError.UNKNOWN;
		int lastHttpStatusCode = 0;
		int maxAttempts = (isRetry) ? 10 : 1;

		for (int nTotalAttempts = 0; nTotalAttempts < maxAttempts; nTotalAttempts++) {
			// Error fields are reset before each retry, so only the final attempt's cause is
			// reported. The 3 second pause comes before retries and never before the first
			// attempt.
			if (nTotalAttempts > 0) {
				lastErrorType = BlastErrorType.UNKNOWN;
				lastError = BlastError.UNKNOWN;
				lastHttpStatusCode = 0;
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Retrying in 3 seconds...");
				}
				SystemClock.sleep(3000);
			}

			if (DBG) Log.d(TAG, "Using HTTPS");

			// With WiFi-only set and no WiFi, the attempt is skipped without touching the network.
			// The extra increment plus the loop's own makes it cost two attempts: out of 10, five
			// misses in a row (counts 0, 2, 4, 6, 8) end the loop, and with a single attempt one
			// miss ends it.
			if (BlastSettings.getInstance().isWifiOnlyEnabled() && !ConnectivityUtils.isWifiConnected(context)) {
				if (Log.isLoggable(TAG, Log.WARN)) {
					Log.w(TAG, "WARN - WiFi Only mode selected, but WiFi is not available");
				}
				lastErrorType = BlastErrorType.CLIENT;
				lastError = BlastError.WIFI_ONLY_ALLOWED;
				// A missing WiFi connection uses up two attempts
				nTotalAttempts++;
				continue;
			}

			// "1" for a report-abuse upload and "0" otherwise; sent as the last segment of the
			// form field name.
			String uploadType = isReportAbuse ? "1" : "0";
			if (DBG) Log.d(TAG, ">> uploadType: " + uploadType);

			HttpURLConnection connection = null;
			DataOutputStream outputStream = null;
			FileInputStream fileInputStream = null;
			try {
				long uploadOperationStartTime = System.currentTimeMillis();
				long statusLastVerificationTimestamp = uploadOperationStartTime;
				fileInputStream = new FileInputStream(pathToUpload);

				// Each attempt opens its own connection and asks for it to be closed afterwards.
				// Authorization is sent only when the transaction holds a token.
				connection = (HttpURLConnection) new URL(thisBlast.mediaUrl ).openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setRequestProperty(API_VERSION_HEADER, API_VERSION);
				connection.setRequestProperty("Connection", "close");
				if (thisBlast.userToken != null) {
					connection.addRequestProperty("Authorization", "OAuth " + thisBlast.userToken + "||" + thisBlast.userId);
				}
				connection.setReadTimeout(S.REQUEST_SOCKET_READ_TIMEOUT.read().intValue());
				// Chunked streaming sends the body without a Content-Length, so HttpURLConnection
				// does not buffer the whole file in memory first.
				connection.setChunkedStreamingMode(bufferSize);
				connection.setConnectTimeout(S.REQUEST_CONNECTION_TIMEOUT.read().intValue());
				connection.setRequestMethod("POST");
				connection.addRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				
				// Getting the output stream makes the connection, so a connect timeout surfaces
				// here and falls into the catch below as a failed attempt.
				outputStream = new DataOutputStream( connection.getOutputStream() );

		        outputStream.writeBytes(twoHyphens + boundary + lineEnd);
	            // The field name is userAccount/shareId/uploadType. The file name is the part of
	            // the MIME type before the slash, a dot, and the upload path's extension, so an
	            // image/jpeg share gets a name starting with "image.".
	            outputStream.writeBytes("Content-Disposition: form-data; name=\"" + thisBlast.userAccount + "/" + thisBlast.shareId + "/" + uploadType + "\"; filename=\"" + mimeType.substring(0, mimeType.indexOf("/")) + '.' + MediaUtils.getFileExtensionFromFileName(pathToUpload) + "\"" + lineEnd);
	            outputStream.writeBytes("Content-Type: " + mimeType + lineEnd + lineEnd);

				int nTotalNumOfBytesTransferred = 0;
				int nTotalNumOfBytesTransferredInLastWindow = 0;

	            while ( true) {
					int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

					// End of file ends the chunk loop; the closing boundary is written after it.
					if (bytesRead == -1) {
						break;
					}
							
					// Cancel is checked after each read and before that chunk is written. A
					// cancelled upload returns false at once, with no retry and no error set on
					// thisBlast.
					if (thisBlast.isCanceled) {
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, "Stop uploading - share was canceled: " + thisBlast.shareId);
						}
						if (cancelNotifIfUploadCanceled) {
							NotificationsHandler.getInstance().cancelNotification(thisBlast.notifId);
						}
						return false;
					}
							
						// While any photo upload is listed in photoUploadsInProgress, each video
						// chunk is delayed by 2 seconds, and that delay counts toward the overall
						// cancel timeout.
						if (isVideo && photoUploadsInProgress != null && photoUploadsInProgress.size() > 0) {
							if (DBG) Log.d(TAG, "Photo being uploaded, yield video upload");
							SystemClock.sleep(2000);
						}
		                outputStream.write(buffer, 0, bytesRead);
						nTotalNumOfBytesTransferred += bytesRead;

		                
						// The percent is computed in float and then truncated: 51200 of 204800
						// bytes gives 25.
						nPercentDone = (int) ((float) nTotalNumOfBytesTransferred  / fileSize * 100);
						statusCurTimestamp = System.currentTimeMillis();

						// Ends the whole upload, with no retry, once the time since
						// actionStartTime passes the cancel timeout, unless the status already
						// shows 90% sent. pctTransferred changes only in the window updates below,
						// so until the first one it keeps its earlier value.
						if (statusCurTimestamp - actionStartTime > operationCancelTimeout && thisBlast.mediaTransferStatus.pctTransferred < 0.9f) {
							if (Log.isLoggable(TAG, Log.WARN)) {
								Log.w(TAG, "This media transfer is taking too long - Canceling it");
							}
							if (progressListener != null) {
								progressListener.onCancelTransferTakingTooLongNetwork();
							}
							thisBlast.errorType = BlastErrorType.TRANSPORT;
							thisBlast.error = BlastError.TRANSFER_TIMEOUT;
							return false;
						}
						
						// Every statusVerificationInterval ms, the rate over the bytes sent since
						// the previous window start refreshes the estimate on
						// thisBlast.mediaTransferStatus.
						if ((statusCurTimestamp - statusLastVerificationTimestamp ) > statusVerificationInterval) {
									
							updateMediaTransferStatus(fileSize,
									nTotalNumOfBytesTransferred ,
									nTotalNumOfBytesTransferredInLastWindow ,
									uploadOperationStartTime ,
									statusLastVerificationTimestamp,
									thisBlast.mediaTransferStatus);
										
							if (DBG) Log.d(TAG, "----- Media Transfer Status ------");
							if (DBG) Log.d(TAG, "Total media size: " + fileSize);
							if (DBG) Log.d(TAG, "Transfer started at: " + new Date(uploadOperationStartTime));
							if (DBG) Log.d(TAG, "Bytes transfered so far: " + nTotalNumOfBytesTransferred);
							if (DBG) Log.d(TAG, "Percent transf: " + thisBlast.mediaTransferStatus.pctTransferred);
							if (DBG) Log.d(TAG, "Remaining bytes: " + thisBlast.mediaTransferStatus.remainingBytes);
							if (DBG) Log.d(TAG, "Bytes transferred in last window: " + (nTotalNumOfBytesTransferred - nTotalNumOfBytesTransferredInLastWindow));
							if (DBG) Log.d(TAG, "Last window duration time: " + ((statusCurTimestamp - statusLastVerificationTimestamp)/1000) + " secs");
							if (Log.isLoggable(TAG, Log.INFO)) {
								Log.i(TAG, "Estimated remaining time: " + (thisBlast.mediaTransferStatus.estimatedRemainingTime/1000) + " secs");
							}
							if (DBG) Log.d(TAG, "----------------------------------");
							// The window marks move forward only after the estimate and its logs
							// have used the previous ones.
							nTotalNumOfBytesTransferredInLastWindow = nTotalNumOfBytesTransferred;
							statusLastVerificationTimestamp = statusCurTimestamp;

							// Estimated total time is the time elapsed since this attempt began
							// plus the estimated remaining time. The listener is warned only if
							// that total passes the warning limit, less than 90% is sent, and the
							// remaining estimate itself exceeds
							// MEDIA_TRANSFER_REMAINING_ESTIMATE_ALLOWED. The warning can repeat at
							// every window.
							long estimateUntilCompletionTime = thisBlast.mediaTransferStatus.estimatedRemainingTime + thisBlast.mediaTransferStatus.elapsedTime;
							if (Log.isLoggable(TAG, Log.INFO)) {
								Log.i(TAG, "Estimated total upload time: " + (estimateUntilCompletionTime / 1000) + " secs");
							}
							if (estimateUntilCompletionTime > operationCancelWarnLimit && (thisBlast.mediaTransferStatus.pctTransferred < 0.9f) && (thisBlast.mediaTransferStatus.estimatedRemainingTime > S.MEDIA_TRANSFER_REMAINING_ESTIMATE_ALLOWED.read())) {
								if (Log.isLoggable(TAG, Log.INFO)) {
									Log.i(TAG, "Estimated transfer time exceeds limit. Asking user if user wants to cancel");
								}
								if (progressListener != null) {
									progressListener.onEstimateLongerThanLimit(thisBlast.mediaTransferStatus.estimatedRemainingTime);
								}
							}
						}
							
						// Progress goes out at most once per uploadProgressInterval ms, and 100%
						// is always sent. lastProgressUpdateTime starts at 0, so the first chunk
						// reports at once.
						if ((statusCurTimestamp - lastProgressUpdateTime > uploadProgressInterval) || nPercentDone == 100) {
							lastProgressUpdateTime = statusCurTimestamp;
							if (DBG) Log.d(TAG, "Total bytes uploaded - " + (isVideo ? "Video" : "Photo") + " shareId " + thisBlast.shareId + ": " + nTotalNumOfBytesTransferred + " (" + nPercentDone + "%)");
							if (progressListener != null) {
								progressListener.onProgressUpdate(nPercentDone, thisBlast.mediaTransferStatus.estimatedRemainingTime, nTotalNumOfBytesTransferred);
							}
						}
	            }

            	if (DBG) Log.d(TAG, "File bytes sent");

			    // A CRLF, then the boundary with a trailing double hyphen, closes the multipart
			    // body.
			    outputStream.writeBytes(lineEnd);
				outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

				outputStream.flush();

				// A cancel that arrives after the last chunk is still honoured before waiting for
				// the reply.
				if (thisBlast.isCanceled) {
					if (Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, "Share was canceled: " + thisBlast.shareId);
					}
					if (cancelNotifIfUploadCanceled) {
						NotificationsHandler.getInstance().cancelNotification(thisBlast.notifId);
					}
					return false;
				}

				connection.setReadTimeout(S.REQUEST_SOCKET_READ_TIMEOUT_WAIT_RESPONSE.read().intValue());

				// getResponseCode blocks for the reply under the wait-response read timeout set
				// just above. Any non-200 code is kept in lastHttpStatusCode, and the loop moves
				// to the next attempt.
				int status = connection.getResponseCode();
				lastHttpStatusCode = status;
				if (status == HttpURLConnection.HTTP_OK) {
					if (Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, "Upload DONE");
					}
					if (DBG) Log.d(TAG, "Total upload time: " + ((System.currentTimeMillis() - uploadOperationStartTime) /1000) + " secs");
					
					return true;
				} else {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "ERROR - Could not upload data - Status: " + status);
					}
				}

			} catch (Exception ex) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "ERROR - Could not upload data - " + ex);
				}
			} finally {
				// The connection is disconnected before the streams are closed; errors while
				// closing are ignored.
				if (connection != null) {
					connection.disconnect();
				}

				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
					}
				}
				if (fileInputStream != null) {
					try {
						fileInputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

		if (Log.isLoggable(TAG, Log.ERROR)) {
			Log.e(TAG, "ERROR - All retries failed - Could not upload media to server");
		}

		// UNKNOWN here means the final attempt reached the network and failed; that is reported as
		// TRANSPORT EXCEEDED_MAX_RETRIES. A final WiFi-only skip reports WIFI_ONLY_ALLOWED as a
		// CLIENT error instead. In both cases the final attempt's HTTP status is stored, or 0 if
		// it got none.
		if (lastError == BlastError.UNKNOWN) {
			thisBlast.errorType = BlastErrorType.TRANSPORT;
			thisBlast.error = BlastError.EXCEEDED_MAX_RETRIES;
		} else {
			thisBlast.errorType = lastErrorType;
			thisBlast.error = lastError;
		}
		thisBlast.httpStatusCode = lastHttpStatusCode;

		return false;
	}

	/**
	 * Calls downloadMediaStreamingAndSaveFile again and again until it reports success, a final
	 * state, or the attempt budget runs out. Returns the saved path, also stored in
	 * thisBlast.mediaPath, or null. The counter starts at 1 with isRetry and at 10 without, so
	 * without isRetry the first retryable error ends the call; a missing WiFi costs two attempts.
	 * RETRY_NOT_READY leaves the counter alone and keeps polling, with backoff, until the overall
	 * cancel timeout passes.
	 */
	public static String downloadMediaFromServer(BlastTransaction thisBlast, long actionStartTime , boolean cancelNotifIfDownloadCanceled, long downloadProgressInterval, MediaTransferProgressListener progressListener, Context context, boolean isRetry) {
		int maxAttempts = 10;
		// Without retry the first attempt is already the last one
		int nTotalAttempts = (isRetry) ? 1 : maxAttempts;

		if (DBG) Log.d(TAG, "Download ...  <= " + thisBlast.mediaUrl);
		if (DBG) Log.d(TAG, "Download started: " + new Date(actionStartTime));

		long operationWarnLimit = MediaUtils.isVideo(thisBlast.mediaMimeType) ? S.MEDIA_NOT_READY_WARNING_TIME_VIDEO.read() : S.MEDIA_NOT_READY_WARNING_TIME_PHOTO.read();
		long operationCancelTimeout = MediaUtils.isVideo(thisBlast.mediaMimeType) ? S.MEDIA_TRANSFER_CANCEL_TIMEOUT_VIDEO.read() : S.MEDIA_TRANSFER_CANCEL_TIMEOUT_PHOTO.read();
		long mediaNotReadyInitialRetryInterval = S.MEDIA_NOT_READY_INIT_RETRY_INTERVAL.read();
		long mediaNotReadyWaitingInterval = mediaNotReadyInitialRetryInterval;

		// Start of the not-ready wait, fixed once per call; the backoff phases below are measured
		// from it.
		long mediaNotYetReadyWaitingStartTime = System.currentTimeMillis();
		long curTime;

		while (true) {
			DownloadInfo downInfo = downloadMediaStreamingAndSaveFile(thisBlast, actionStartTime, cancelNotifIfDownloadCanceled, downloadProgressInterval, progressListener, context);
			if (downInfo == null) {
				return null;
			}

			switch (downInfo.status) {
			// CANCELED covers a user cancel, a sender cancel and an unexpected server status.
			// Neither CANCELED nor FAILED is retried, and both leave any error set by the attempt
			// on thisBlast.
			case CANCELED:
			case FAILED:
				return null;
			case RETRY_NO_WIFI:
				// A missing WiFi connection uses up two attempts
				nTotalAttempts++;
				break;
			case RETRY_ERROR:
				break;
			case RETRY_NOT_READY:
				curTime = System.currentTimeMillis();
				// Not-ready polling ends with MEDIA_AVAILABILITY_TIMEOUT once the cancel timeout
				// since actionStartTime has passed. Before that, every poll past the warning limit
				// calls onTakingTooLongNotReady.
				if ((curTime - actionStartTime) > operationCancelTimeout) {
					if (Log.isLoggable(TAG, Log.WARN)) {
						Log.w(TAG, "WARN - Media took too long to be ready - Cancelling download");
					}
					if (progressListener != null) {
						progressListener.onCancelTransferTakingTooLongNotReady();
					}
					thisBlast.errorType = BlastErrorType.TRANSPORT;
					thisBlast.error = BlastError.MEDIA_AVAILABILITY_TIMEOUT;
					return null;
				} else if (progressListener != null && ((curTime - actionStartTime) > operationWarnLimit)) {
					progressListener.onTakingTooLongNotReady();
				}

				// Backoff has three phases, measured from the start of the wait. During
				// MEDIA_NOT_READY_INIT_RETRY_PERIOD the interval stays at its initial value.
				// During the backoff period that follows, each poll multiplies it by the
				// coefficient: 2000 ms with 1.5 gives 3000, 4500, 6750. After that it keeps the
				// last value reached.
				if ((curTime - mediaNotYetReadyWaitingStartTime) > S.MEDIA_NOT_READY_INIT_RETRY_PERIOD.read()) {
					if (((curTime - mediaNotYetReadyWaitingStartTime) - S.MEDIA_NOT_READY_INIT_RETRY_PERIOD.read()) < S.MEDIA_NOT_READY_BACKOFF_RETRY_PERIOD.read()) {
						mediaNotReadyWaitingInterval = (long) ((float)mediaNotReadyWaitingInterval * S.MEDIA_NOT_READY_BACKOF_INTERVAL_COEFF.read());
					}
				} else {
					mediaNotReadyWaitingInterval = mediaNotReadyInitialRetryInterval;
				}

				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Media Not Ready (shareId: " + thisBlast.shareId + ") - Retrying in " + (mediaNotReadyWaitingInterval / 1000) + " seconds...");
				}
				SystemClock.sleep(mediaNotReadyWaitingInterval);
				// continue skips both the attempt budget and the 3 second pause below.
				continue;
			case SUCCESS:
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Download Success - shareId: " + thisBlast.shareId);
				}
				// On success the new file path replaces mediaPath on the transaction.
				thisBlast.mediaPath = downInfo.filePath;
				return thisBlast.mediaPath;
			default:
				throw new IllegalStateException("Unsupported download status");
			}

			if (nTotalAttempts >= maxAttempts) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "ERROR - All retries failed - could not download media");
				}
				// The last status decides the reported error: WIFI_ONLY_ALLOWED after a WiFi-only
				// miss, EXCEEDED_MAX_RETRIES otherwise.
				if (downInfo.status == DownloadStatus.RETRY_NO_WIFI) {
					thisBlast.errorType = BlastErrorType.CLIENT;
					thisBlast.error = BlastError.WIFI_ONLY_ALLOWED;
				} else {
					thisBlast.errorType = BlastErrorType.TRANSPORT;
					thisBlast.error = BlastError.EXCEEDED_MAX_RETRIES;
				}
				return null;
			}

			nTotalAttempts++;
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Retrying in 3 seconds...");
			}
			SystemClock.sleep(3000);
		}
	}

	/**
	 * Makes one download attempt and sorts its outcome into a DownloadStatus for the loop in
	 * downloadMediaFromServer. The server's Content-Type picks the path: none means not ready, and
	 * a text type carries a JSON status. Anything else must equal the expected MIME type and is
	 * streamed into a new temp file in the received-media folder. Partial files are deleted on
	 * cancel, on timeout and on exceptions; a finished file is passed to
	 * MediaUtils.refreshMediaFile and its absolute path returned.
	 */
	private static DownloadInfo downloadMediaStreamingAndSaveFile(BlastTransaction thisBlast, long actionStartTime, boolean cancelNotifIfDownloadCanceled, long downloadProgressInterval, MediaTransferProgressListener progressListener, Context context) {
		URL url;
		HttpURLConnection urlConn = null;
		InputStream inStream = null;
		FileOutputStream tmpOut = null;
		
		if (DBG) Log.d(TAG, "Attempt to download url: " + thisBlast.mediaUrl);
		
		// A share already cancelled stops before any folder or network work.
		if (thisBlast.isCanceled) {
			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Donwload canceled - shareId: " + thisBlast.shareId);
			}
			if (cancelNotifIfDownloadCanceled) {
				NotificationsHandler.getInstance().cancelNotification(thisBlast.notifId);
			}
			return new DownloadInfo(DownloadStatus.CANCELED, null);
		}
		
		String targetFileLocation = MediaUtils.getReceivedMediaFolderPath();
		File targetFileDir = new File(targetFileLocation);
		if (!targetFileDir.exists()) {
			// Failing to create the folder is a CLIENT FILE_IO_ERROR and is not retried.
			if (!targetFileDir.mkdirs()) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "ERROR - Could not create directory to save the image: " + targetFileLocation);
				}
				thisBlast.errorType = BlastErrorType.CLIENT;
				thisBlast.error = BlastError.FILE_IO_ERROR;
				return new DownloadInfo(DownloadStatus.FAILED, null);
            }
		}

		int bufferSize = 10 * 1024;
		byte[] buffer = new byte[bufferSize];

		long lastProgressUpdateTime = 0;

		long operationCancelTimeout;
		long operationCancelWarnLimit;
		long statusVerificationInterval;

		long statusCurTimestamp;

		int nTotalNumOfBytesTransferred = 0;
		int nTotalNumOfBytesTransferredInLastWindow = 0;

		if (DBG) Log.d(TAG, "Using HTTPS");

		String mimeType = thisBlast.mediaMimeType;

		boolean isVideo = MediaUtils.isVideo(mimeType);
		// A new status for each attempt, so pctTransferred starts at 0 and the 90% timeout
		// exemption applies only within the current attempt.
		thisBlast.mediaTransferStatus = new ConnectivityUtils.MediaTransferStatus();

		operationCancelTimeout = isVideo ? S.MEDIA_TRANSFER_CANCEL_TIMEOUT_VIDEO.read() : S.MEDIA_TRANSFER_CANCEL_TIMEOUT_PHOTO.read();
		operationCancelWarnLimit = isVideo ? S.MEDIA_TRANSFER_ESTIMATE_WARNING_LIMIT_VIDEO.read() : S.MEDIA_TRANSFER_ESTIMATE_WARNING_LIMIT_PHOTO.read();
		statusVerificationInterval = isVideo ? S.MEDIA_TRANSFER_ESTIMATE_WINDOW_SIZE_VIDEO.read() : S.MEDIA_TRANSFER_ESTIMATE_WINDOW_SIZE_PHOTO.read();

		// actionStartTime is a parameter copy here, so replacing 0 with now affects only this
		// attempt's timeout checks.
		if (actionStartTime == 0) {
			actionStartTime = System.currentTimeMillis();
		}

		// The WiFi-only check runs after the folder is in place and before any connection is
		// opened.
		if (BlastSettings.getInstance().isWifiOnlyEnabled() && !ConnectivityUtils.isWifiConnected(context)) {
			if (Log.isLoggable(TAG, Log.WARN)) {
				Log.w(TAG, "WARN - WiFi Only mode selected, but WiFi is not available");
			}
			return new DownloadInfo(DownloadStatus.RETRY_NO_WIFI, null);
		}

		File targetFile = null;
		try {
			url = new URL(thisBlast.mediaUrl);
			urlConn = (HttpURLConnection) url.openConnection();

			if (thisBlast.userToken != null) {
				urlConn.addRequestProperty("Authorization", "OAuth " + thisBlast.userToken + "||" + thisBlast.userId);
			}
			urlConn.setConnectTimeout(S.REQUEST_CONNECTION_TIMEOUT.read().intValue()); 
			urlConn.setReadTimeout(S.REQUEST_SOCKET_READ_TIMEOUT.read().intValue());
			urlConn.setDoInput(true);
			urlConn.setRequestProperty(API_VERSION_HEADER, API_VERSION);
			urlConn.setRequestProperty("Connection", "close");
			urlConn.connect();
			
			String contentType = urlConn.getHeaderField("Content-Type");
			
	    	if (DBG) Log.d(TAG, "Content type: " + contentType);
			
			// A missing Content-Type header is read as the media not yet being ready on the
			// server.
			if (contentType == null) {
								
				if (Log.isLoggable(TAG, Log.WARN)) {
					Log.w(TAG, "WARN - Media not ready on server yet - shareId: " + thisBlast.shareId);
				}
				
				return new DownloadInfo(DownloadStatus.RETRY_NOT_READY, null);
			} else if (contentType.contains("text/")) {
				InputStream textInStream = urlConn.getInputStream();
				String responseStr = getStrFromInputStream(textInStream);
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Server Response: " + responseStr);
				}
				StatusCode status = null;
				try {
					JSONObject responseJson = new JSONObject(responseStr);
					status = StatusCode.codeOf(responseJson.getString("status"));
				} catch (JSONException e) {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "ERROR - Response not parsable: " + e);
					}
					thisBlast.errorType = BlastErrorType.SERVER;
					thisBlast.error = BlastError.RESPONSE_NOT_PARSABLE;
					return new DownloadInfo(DownloadStatus.FAILED, null);
				}
				if (status == StatusCode.RETRY) {
					if (Log.isLoggable(TAG, Log.WARN)) {
						Log.w(TAG, "WARN - Media not ready on server yet - shareId: " + thisBlast.shareId);
					}
					return new DownloadInfo(DownloadStatus.RETRY_NOT_READY, null);
				} else if (status == StatusCode.CANCELLED) {
					if (Log.isLoggable(TAG, Log.WARN)) {
						Log.w(TAG, "WARN - Upload was canceled by sender - shareId: " + thisBlast.shareId);
					}
					if (progressListener != null) {
						progressListener.onSenderCancelled();
					}
					thisBlast.errorType = BlastErrorType.SERVER;
					thisBlast.error = BlastError.SHARE_CANCELED;
					return new DownloadInfo(DownloadStatus.CANCELED, null);
				} else {
					if (Log.isLoggable(TAG, Log.ERROR)) {
						Log.e(TAG, "ERROR - Invalid server status: " + status);
					}
					thisBlast.errorType = BlastErrorType.SERVER;
					thisBlast.error = BlastError.INVALID_STATUS;
					thisBlast.errorExtra = status.name();
					return new DownloadInfo(DownloadStatus.CANCELED, null);
				}
			} else if ((System.currentTimeMillis() - actionStartTime > operationCancelTimeout) && (thisBlast.mediaTransferStatus.pctTransferred < 0.9f)) {
				if (Log.isLoggable(TAG, Log.WARN)) {
					Log.w(TAG, "This media transfer is taking too long - Canceling it");
				}
				if (progressListener != null) {
					progressListener.onCancelTransferTakingTooLongNetwork();
				}
				thisBlast.errorType = BlastErrorType.TRANSPORT;
				thisBlast.error = BlastError.TRANSFER_TIMEOUT;
				return new DownloadInfo(DownloadStatus.FAILED, null);
			}
			
			// With no expected MIME type the server's type is taken; otherwise the two must match
			// exactly as strings.
			if (mimeType == null) {
				mimeType = contentType;
			}

			if (!contentType.equals(mimeType)) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "ERROR - Content type does not match mime type (" + mimeType + "). Cannot download");
				}
				thisBlast.errorType = BlastErrorType.SERVER;
				thisBlast.error = BlastError.INVALID_RESPONSE;
				thisBlast.errorExtra = "mime-type mismatch";
				return new DownloadInfo(DownloadStatus.FAILED, null);
			}
			
			// The extension is needed for the temp file name; a MIME type with no known extension
			// is a CLIENT error.
			String extension = MediaUtils.getFileExtensionFromMimeType(mimeType);

			if (extension == null) {
				if (Log.isLoggable(TAG, Log.ERROR)) {
					Log.e(TAG, "ERROR - Invalid content type: " + mimeType);
				}
				thisBlast.errorType = BlastErrorType.CLIENT;
				thisBlast.error = BlastError.MIME_TYPE_UNSUPPORTED;
				return new DownloadInfo(DownloadStatus.FAILED, null);
			}

			// createTempFile puts a generated part between the prefix and the suffix, giving names
			// like media_<millis><digits>.<ext> that do not clash with an existing file.
			targetFile = File.createTempFile(String.format(Locale.ROOT, "media_%d", System.currentTimeMillis()), String.format(".%s", extension), new File(targetFileLocation));
			
			// Content-Length is read only while mediaSize is still 0; without it the download runs
			// but gives no progress or estimates. A non-numeric header throws
			// NumberFormatException, which lands in the catch below.
			if (thisBlast.mediaSize == 0) {
				String contentLength = urlConn.getHeaderField("Content-Length");
				if (contentLength == null) {
					if (Log.isLoggable(TAG, Log.WARN)) {
						Log.w(TAG, "WARN - Media size not specified in metadata. Cannot show download progress");
					}
				} else {
					if (DBG) Log.d(TAG, "Content-Length header: " + contentLength);
					thisBlast.mediaSize = Integer.parseInt(contentLength);
				}
			} else {
				if (Log.isLoggable(TAG, Log.INFO)) {
					Log.i(TAG, "Download Size: " + thisBlast.mediaSize);
				}
			}

			if (Log.isLoggable(TAG, Log.INFO)) {
				Log.i(TAG, "Downloading file (shareId: " + thisBlast.shareId + ") ...");
			}
			
			tmpOut = new FileOutputStream(targetFile);
			inStream = urlConn.getInputStream();
			long storeFileOperationStartTime = System.currentTimeMillis();
	    	
			long statusLastVerificationTimestamp = storeFileOperationStartTime;

			while (true) {
				// read returns -1 at the end of the stream. Only then is the file flushed,
				// registered with MediaUtils and reported as SUCCESS; the output stream is closed
				// in finally.
				int length = inStream.read(buffer);
				if (length == -1) {
					tmpOut.flush();
					if (Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, "Download DONE");
					}
					if (DBG) Log.d(TAG, "Total download time: " + ((System.currentTimeMillis() - storeFileOperationStartTime) /1000) + " secs");

					if (DBG) Log.d(TAG, "Media saved to file: " + targetFile.getAbsolutePath());

					MediaUtils.refreshMediaFile(targetFile.getAbsolutePath(), context);
					
					return new DownloadInfo(DownloadStatus.SUCCESS, targetFile.getAbsolutePath());
				}
				// The chunk is written before the cancel check, so after a cancel it sits in the
				// file until the file is deleted after the loop.
				tmpOut.write(buffer, 0, length);
				nTotalNumOfBytesTransferred += length;
				if (thisBlast.isCanceled) {
					if (Log.isLoggable(TAG, Log.INFO)) {
						Log.i(TAG, "Donwload canceled - shareId: " + thisBlast.shareId);
					}
					// break leaves the loop for the cancel cleanup that follows it.
					break;
				}

				statusCurTimestamp = System.currentTimeMillis();

				// Same overall timeout as before the read, now checked after every chunk; a
				// timeout here deletes the partial file and is not retried.
				if (statusCurTimestamp - actionStartTime > operationCancelTimeout && thisBlast.mediaTransferStatus.pctTransferred < 0.9f) {
					if (Log.isLoggable(TAG, Log.WARN)) {
						Log.w(TAG, "This media transfer is taking too long - Canceling it");
					}
					if (progressListener != null) {
						progressListener.onCancelTransferTakingTooLongNetwork();
					}
					thisBlast.errorType = BlastErrorType.TRANSPORT;
					thisBlast.error = BlastError.TRANSFER_TIMEOUT;
					targetFile.delete(); // the partly written file
					return new DownloadInfo(DownloadStatus.FAILED, null);
				}

				// Estimates and progress need a known size; with mediaSize 0 the loop only copies
				// bytes.
				if (thisBlast.mediaSize > 0) {

					if ((statusCurTimestamp - statusLastVerificationTimestamp) > statusVerificationInterval) {

						updateMediaTransferStatus(thisBlast.mediaSize,
								nTotalNumOfBytesTransferred,
								nTotalNumOfBytesTransferredInLastWindow,
								storeFileOperationStartTime,
								statusLastVerificationTimestamp,
								thisBlast.mediaTransferStatus);

						if (DBG) Log.d(TAG, "----- Media Transfer Status ------");
						if (DBG) Log.d(TAG, "Total media size: " + thisBlast.mediaSize);
						if (DBG) Log.d(TAG, "Transfer started at: " + new Date(storeFileOperationStartTime));
						if (DBG) Log.d(TAG, "Bytes transfered so far: " + nTotalNumOfBytesTransferred);
						if (DBG) Log.d(TAG, "Percent transf: " + thisBlast.mediaTransferStatus.pctTransferred);
						if (DBG) Log.d(TAG, "Remaining bytes: " + thisBlast.mediaTransferStatus.remainingBytes);
						if (DBG) Log.d(TAG, "Bytes transferred in last window: " + (nTotalNumOfBytesTransferred - nTotalNumOfBytesTransferredInLastWindow));
						if (DBG) Log.d(TAG, "Last window duration time: " + ((statusCurTimestamp - statusLastVerificationTimestamp)/1000) + " secs");
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, "Estimated remaining time: " + (thisBlast.mediaTransferStatus.estimatedRemainingTime/1000) + " secs");
						}
						if (DBG) Log.d(TAG, "----------------------------------");
						nTotalNumOfBytesTransferredInLastWindow = nTotalNumOfBytesTransferred;
						statusLastVerificationTimestamp = statusCurTimestamp;

						long estimateUntilCompletionTime = thisBlast.mediaTransferStatus.estimatedRemainingTime + thisBlast.mediaTransferStatus.elapsedTime;
						if (Log.isLoggable(TAG, Log.INFO)) {
							Log.i(TAG, "Estimated total download time: " + (estimateUntilCompletionTime / 1000) + " secs");
						}
						if (estimateUntilCompletionTime > operationCancelWarnLimit && (thisBlast.mediaTransferStatus.pctTransferred < 0.9f) && (thisBlast.mediaTransferStatus.estimatedRemainingTime > S.MEDIA_TRANSFER_REMAINING_ESTIMATE_ALLOWED.read())) {
							if (Log.isLoggable(TAG, Log.WARN)) {
								Log.w(TAG, "Estimated transfer time exceeds limit. Asking user if they want to cancel");
							}
							if (progressListener != null) {
								progressListener.onEstimateLongerThanLimit(thisBlast.mediaTransferStatus.estimatedRemainingTime);											
							}
						}
					}

					// Truncated percent of the known size: 307200 of 1024000 bytes gives 30.
					int nPercentDone = (int) ((float) nTotalNumOfBytesTransferred  / thisBlast.mediaSize * 100);

					if ((statusCurTimestamp - lastProgressUpdateTime > downloadProgressInterval) || nPercentDone == 100) {
						lastProgressUpdateTime = statusCurTimestamp;
						if (DBG) Log.d(TAG, "Total bytes downloaded - " + (isVideo ? "Video" : "Photo") + " (shareId: " + thisBlast.shareId + "): " + nTotalNumOfBytesTransferred + " (" + nPercentDone + "%)");
						if (progressListener != null) {
							// This call passes 0 bytes and the download start as the window start,
							// so the remaining-time estimate uses the average rate since the
							// download began rather than the last window. Example: 300000 of
							// 1000000 bytes after 6000 ms gives 700000 * 6000 / 300000 = 14000 ms.
							updateMediaTransferStatus(thisBlast.mediaSize,
									nTotalNumOfBytesTransferred,
									0,
									storeFileOperationStartTime,
									storeFileOperationStartTime,
									thisBlast.mediaTransferStatus);
							progressListener.onProgressUpdate(nPercentDone, thisBlast.mediaTransferStatus.estimatedRemainingTime, nTotalNumOfBytesTransferred);
						}
					}
				}
			}

			// Download was canceled: drop the partially written file
			try {
				// After a cancel the partial file is removed and, if asked, the notification is
				// cleared. The result is CANCELED, so the caller does not retry.
				targetFile.delete();
				if (DBG) Log.d(TAG, "File deleted: " + targetFile.getAbsolutePath());
			} catch (Exception e) {
			}
			if (cancelNotifIfDownloadCanceled) {
				NotificationsHandler.getInstance().cancelNotification(thisBlast.notifId);
			}
			return new DownloadInfo(DownloadStatus.CANCELED, null);
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "Exception downloading content - shareId: " + thisBlast.shareId + " - " + e.toString());
			}

			// Any exception, network errors included, counts as retryable unless storage is low.
			// In that case a dialog is shown and the attempt ends as FAILED without recording an
			// error on thisBlast.
			boolean isLowStorage = MediaUtils.isLowStorage();
			if (targetFile != null) {
				targetFile.delete();						
			}

			if (isLowStorage) {
				if (Log.isLoggable(TAG, Log.WARN)) {
                    Log.w(TAG, "low storage detected");
				}
				NotificationsHandler.getInstance().showDialogMessage(
						context.getString(R.string.dialog_title_generic),
						context.getString(R.string.dialog_low_memory_error),
						true);
				return new DownloadInfo(DownloadStatus.FAILED, null);
			}

			return new DownloadInfo(DownloadStatus.RETRY_ERROR, null);
		} finally {
			// The connection is disconnected before the streams are closed; errors while closing
			// are ignored.
			if (urlConn != null) {
				urlConn.disconnect();
			}
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
				}
			}
			if (tmpOut != null) {
				try {
					tmpOut.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Reports whether the WiFi network itself is connected, whichever network is active; false
	 * when the device gives no WiFi network info.
	 */
	public static boolean isWifiConnected(Context context) {
		NetworkInfo wifi = ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return (wifi == null) ? false : wifi.isConnected();
	}

	/**
	 * Checks the given NetworkInfo, or the active one when it is null, and requires it to be WiFi
	 * and fully connected, not merely connecting.
	 */
	public static boolean isWifiConnected(Context context, NetworkInfo networkInfo) {
		if (networkInfo == null) {
			networkInfo = getActiveNetworkInfo(context);
		}
		return (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected());
	}
	
	/**
	 * Also true while the active network is still connecting, since getActiveNetworkInfo keeps
	 * such networks.
	 */
	public static boolean hasDataConnection(Context context) {
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
		return activeNetworkInfo != null;
	}
	
	/**
	 * The active network's type name, or null under the same conditions as getActiveNetworkInfo.
	 */
	public static String getActiveNetworkType(Context context) {
		NetworkInfo activeNetworkInfo = getActiveNetworkInfo(context);
		return activeNetworkInfo != null ? activeNetworkInfo.getTypeName() : null;
	}

	public static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// Null when there is no active network or when it is neither connected nor connecting, so
		// callers need only a null check.
		return activeNetworkInfo == null || !activeNetworkInfo.isConnectedOrConnecting() ? null : activeNetworkInfo;
	}

	/**
	 * Fills resultStatus from byte counts and two start times. elapsedTime runs from
	 * storeFileOperationStartTime, and the remaining time extrapolates the rate seen since the
	 * previous window start. The third argument is the byte total at that window start, not a
	 * count since it. Example: 1000000 total, 400000 sent, 300000 at a check 2000 ms ago gives
	 * 600000 * 2000 / 100000 = 12000 ms remaining and pctTransferred 0.4.
	 */
	private static void updateMediaTransferStatus(int totalNumOfBytesToTransfer,
            int nTotalNumOfBytesTransferredSoFar,
            int nNumOfBytesTransferredSinceLastVerification,
            long storeFileOperationStartTime,
            long storeFileOperationStartTimeOfPreviousSession,
            MediaTransferStatus resultStatus) {
	    
	    if (resultStatus == null) throw new IllegalArgumentException("resultStatus must be instantiated");
	
	    long statusCurTimestamp = System.currentTimeMillis();
	    final int remainingBytes = totalNumOfBytesToTransfer -
	    nTotalNumOfBytesTransferredSoFar;
	    final int numOfBytesTransferredInLastWindow =
	    nTotalNumOfBytesTransferredSoFar -
	    nNumOfBytesTransferredSinceLastVerification;
	    // The window is measured up to this method's own clock reading, not the caller's
	    // timestamp.
	    final long lastWindowDurationTime = statusCurTimestamp -
	    storeFileOperationStartTimeOfPreviousSession;
	    
	    resultStatus.transferredBytes = nTotalNumOfBytesTransferredSoFar;
	    resultStatus.elapsedTime = statusCurTimestamp - storeFileOperationStartTime;
	    resultStatus.remainingBytes = totalNumOfBytesToTransfer -
	    nTotalNumOfBytesTransferredSoFar;
	
	
			// remainingBytes is an int, but multiplying it by the long duration makes the product
			// a long before the division.
			resultStatus.estimatedRemainingTime = remainingBytes * lastWindowDurationTime / numOfBytesTransferredInLastWindow;			
			resultStatus.pctTransferred = ((float)nTotalNumOfBytesTransferredSoFar  / totalNumOfBytesToTransfer);
    
	}

	/**
	 * Returns the response body as a string, or null if the entity cannot be read; the stream is
	 * closed whenever it was opened.
	 */
	private static String getRequestResponseStr(HttpResponse httpResponse) {
		InputStream inputStream = null;
		String responseBody = null;
		try {
			inputStream = httpResponse.getEntity().getContent();
			responseBody = getStrFromInputStream(inputStream);
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "Could not extract server response: " + e.toString());
			}
			responseBody = null;
		} finally {
			try {
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
			}
		}
		return responseBody;
	}

	/**
	 * Reads the whole stream as UTF-8 line by line and adds \n after every line, so CRLF endings
	 * become \n and a non-empty result ends with a newline. Returns null on any read error.
	 */
	private static String getStrFromInputStream(InputStream inputStream) {
		BufferedReader reader = null;
		String retStr = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
			StringBuilder stringBuilder = new StringBuilder();
			
			String temp;
			while ((temp = reader.readLine()) != null) {
				stringBuilder.append(temp + "\n");
			}
			retStr = stringBuilder.toString();
		} catch (Exception e) {
			if (Log.isLoggable(TAG, Log.ERROR)) {
				Log.e(TAG, "Could not extract str from input stream: " + e.toString());
			}
			retStr = null;
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
			}
		}
		return retStr;
	}

	/**
	 * How one download attempt ended. RETRY_ERROR and RETRY_NO_WIFI count against the attempt
	 * budget, RETRY_NOT_READY polls with backoff, and CANCELED and FAILED stop at once.
	 */
	private enum DownloadStatus {SUCCESS, CANCELED, RETRY_NOT_READY, RETRY_ERROR, RETRY_NO_WIFI, FAILED};
	
	/**
	 * filePath is set only together with SUCCESS; every other status carries null.
	 */
	private static class DownloadInfo {
		DownloadStatus status;
		String filePath;
		
		public DownloadInfo(DownloadStatus downStatus, String filePath) {
			status = downStatus;
			this.filePath = filePath;
		}
	}
	
	/**
	 * Base-36 text of a random long, with a leading minus sign when the value is negative; a new
	 * Random is made on each call.
	 */
	private static String randomString()
	{
		return Long.toString(new Random().nextLong(), 36);
	}

	/**
	 * Cache for isMobileDataCapable: once the Ready flag is set, the stored result is kept for the
	 * life of the process.
	 */
	private static boolean mMobileDataCapable = false;
	private static boolean mMobileDataCapableReady = false;
	/**
	 * Returns the id stored in S.IMEI and reads TelephonyManager only when nothing is stored or
	 * the stored value equals IMEI_NONE. A device with no mobile network, a null id, or an id
	 * outside 14 to 50 hex characters gives IMEI_NOT_AVAILABLE. The chosen value is written back,
	 * so IMEI_NOT_AVAILABLE is cached too and returned later without a new read.
	 */
	public static String getImei(Context context) {
		String imei = S.IMEI.read();
		if (imei == null || imei.equals(IMEI_NONE)) {
			if (DBG) Log.e(TAG, "getImei(): reading the IMEI now...");
			imei = "IMEI_NOT_AVAILABLE";
			
			if (isMobileDataCapable(context)) {
			        TelephonyManager tManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			        if (tManager != null) {
				        imei = tManager.getDeviceId();
				        // Pattern.matches checks the whole string, so a single non-hex character
				        // rejects the id.
				        if (imei == null) {
				        	imei = "IMEI_NOT_AVAILABLE";
				        } else if (imei.length() < 14 
				        			|| imei.length() > 50
				        			|| !Pattern.matches("^[0-9a-fA-F]*", imei)) {
				        	imei = "IMEI_NOT_AVAILABLE";
				        }
			        }
			}
			S.IMEI.write(imei);
		}
		return imei;

	}
	
	/**
	 * Scans every network info once for a TYPE_MOBILE entry. The result is cached even when
	 * ConnectivityManager or its list is missing, in which case it stays false.
	 */
	private static boolean isMobileDataCapable(Context context) {
		if (!mMobileDataCapableReady) {
			ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm != null) {
				NetworkInfo networksInfo[] = cm.getAllNetworkInfo();
				if (networksInfo != null) {
					boolean foundMobile = false;
					for	(NetworkInfo ni : networksInfo) {
						if (ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE) {
							foundMobile = true;
							break;
						}
					}
					if (foundMobile) {
						mMobileDataCapable = true;
					}
				}
			}
			mMobileDataCapableReady = true;
		}
		return mMobileDataCapable;
	}
}
