/*
 * Runs a purchase screen for one content bundle: it launches an in-app purchase through
 * PurchaseHelper, downloads the bundle's content file through a bound NetworkService, and asks
 * FileService to parse that file into audio tracks. Three separate State fields track purchase,
 * download and parsing progress. They are saved and restored with the track list, and they decide
 * the status text shown in onSetContent. A finished download starts parsing, and the parse result
 * comes back through onReceiveResult. After a successful purchase, a file that is already
 * downloaded is handed to FileService under the purchase id.
 */
package com.rennenix.app.presenter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.util.Log;

import com.rennenix.app.R;
import com.rennenix.app.model.AudioTrack;
import com.rennenix.app.model.ContentPurchase;
import com.rennenix.app.service.FileService;
import com.rennenix.app.service.NetworkService;
import com.rennenix.app.util.NetworkHelper;
import com.rennenix.app.util.PurchaseHelper;
import com.rennenix.app.util.Utils;
import com.rennenix.app.view.PurchaseView;

import java.util.ArrayList;
import java.util.List;

public class PurchasePresenter extends ActivityPresenter<PurchaseView<AudioTrack, ContentPurchase>>
	implements ServicePresenter {
	/**
	 * One enum serves all three progress fields; each field is only ever set to its own group of
	 * values, such as PURCHASING, PURCHASED and PURCHASE_ERROR for the purchase state.
	 */
	public enum State {
		READY,
		PURCHASING,
		PURCHASED,
		PURCHASE_ERROR,
		DOWNLOADING,
		DOWNLOADED,
		DOWNLOAD_ERROR,
		PARSING,
		PARSED,
		PARSING_ERROR
	}
	
	private static final String TAG = "PurchasePresenter";
	private static final String KEY_PURCHASE_STATE = "purchase_state";
	private static final String KEY_DOWNLOAD_STATE = "download_state";
	private static final String KEY_PARSING_STATE = "parsing_state";
	private static final String KEY_TRACK_LIST = "track_list";
	
	private State mPurchaseState = State.READY;
	private State mDownloadState = State.READY;
	private State mParsingState = State.READY;
	
	private PurchaseHelper mHelper;
	private ContentPurchase mPurchase;
	/**
	 * Computed once in the constructor from the content URL's file name and the purchase's
	 * directory under downloads; it is both the download target and the parse input.
	 */
	private String mDownloadPath;
	/**
	 * Stays null until a parse succeeds or a saved list is restored; onServiceConnected treats
	 * null as "tracks not available yet".
	 */
	private ArrayList<AudioTrack> mTrackList;

	/**
	 * Set as soon as binding is requested, not when the connection arrives; onStart and onDestroy
	 * use it to avoid binding twice or unbinding without a bind.
	 */
	private boolean mServiceBound;
	private NetworkService mService;

	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			NetworkService.NetworkBinder binder = (NetworkService.NetworkBinder) service;
			mService = binder.getService();
			// Progress, pause and resume events are ignored; only errors and completion change
			// state.
			mService.setOnDownloadListener(new NetworkHelper.OnDownloadListener() {
				@Override
				public void onDownloadProgress(String url, int progress) {
				}
				
				@Override
				public void onDownloadPaused(String url) {
				}
				
				@Override
				public void onDownloadError(String url, Exception ex) {
					// The service can report on other URLs, so only events for this purchase's
					// content URL are handled.
					if (mPurchase.getContent().equals(url)) {
						if (getView() != null) {
							getView().setStatusText(mContext.getString(R.string.label_connection_error));
						}
						mDownloadState = State.DOWNLOAD_ERROR;
					}
				}
				
				@Override
				public void onDownloadCompleted(String url) {
					if (mPurchase.getContent().equals(url)) {
						// Parsing starts right away; its result arrives later through
						// onReceiveResult.
						parsePurchases(mDownloadPath);
						mDownloadState = State.DOWNLOADED;
					}
				}
				
				@Override
				public void onDownloadResumed(String url) {
				}
			});
			// With a restored track list nothing restarts; otherwise a file already on disk is
			// parsed directly and a missing file is downloaded.
			if (mTrackList == null) {
				if (Utils.isFileAvailable(mDownloadPath)) {
					parsePurchases(mDownloadPath);
				}
				else {
					startDownload(mPurchase.getContent(), mDownloadPath);
				}
			}
			Log.d(TAG, mService.getClass().getSimpleName() + " connected to "
					+ TAG);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			Log.d(TAG, mService.getClass().getSimpleName() + " disconnected from "
					+ TAG);
			mService = null;
		}
	};
	
	public PurchasePresenter(@NonNull Context context,
			@NonNull PurchaseView<AudioTrack, ContentPurchase> view) {
		super(context, view);
		
		mHelper = new PurchaseHelper(context);
		mHelper.setOnPurchaseListener(new PurchaseHelper.OnPurchaseListener() {
			@Override
			public void onSetupFinished() {
			}
			
			@Override
			public void onSetupError() {
				// A setup failure is reported as a purchase failure with no purchase, so it goes
				// through the same network check.
				onPurchaseFailed(null);
			}

			@Override
			public void onQueryPurchases(List<ContentPurchase> purchases) {
			}

			@Override
			public void onPurchaseSuccessful(ContentPurchase purchase) {
				// The file is only registered if the download has already finished, and the id
				// comes from mPurchase rather than from the callback's argument.
				if (Utils.isFileAvailable(mDownloadPath) && mContext != null) {
					mContext.startService(new Intent(mContext, FileService.class)
						.setAction("com.rennenix.app.intent.action.ADD_FILES")
						.putExtra("file_path", new String[] {mDownloadPath})
						.putExtra("purchase_id", mPurchase.getId()));
				}
				if (getView() != null) {
					getView().onFinishPurchase();
				}
				mPurchaseState = State.PURCHASED;
			}

			@Override
			public void onPurchaseFailed(ContentPurchase purchase) {
				// Without a network connection the failure is recorded as a download error, so
				// onSetContent shows the connection message and the next purchaseSongs call can
				// retry a download that left no file.
				if (!Utils.isNetworkConnected(mContext)) {
					if (getView() != null) {
						getView().setStatusText(mContext.getString(R.string.label_connection_error));
					}
					mDownloadState = State.DOWNLOAD_ERROR;
				}
				else {
					if (getView() != null) {
						getView().setStatusText(mContext.getString(R.string.label_purchase_error));
					}
					mPurchaseState = State.PURCHASE_ERROR;
				}
			}
		});
		// The view must supply the purchase before the download path is built, because the path
		// depends on its content URL and directory.
		mPurchase = view.getPurchase();
		mDownloadPath = Utils.getInternalFilePath(mContext, 
				Utils.getFileName(mPurchase.getContent(), true),
				Utils.getPath("downloads", PurchaseHelper.getDirectory(mPurchase)));
	}
	
	public static PurchasePresenter newInstance(@NonNull Context context,
			@NonNull PurchaseView<AudioTrack, ContentPurchase> view) {
		return new PurchasePresenter(context, view);
	}

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		// Setup only starts here; its outcome arrives through onSetupFinished or onSetupError.
		mHelper.onSetup();
	}
	
	@Override
	public void onSetContent() {
		if (getView() != null) {
			getView().setTitleText(mContext.getString(R.string.title_purchase));
			getView().setDescriptionText(mContext.getString(R.string.description_purchase));
			// Status priority is downloading, then download error, then purchase error, else no
			// songs; for example, a purchase error during a download still shows the download
			// label.
			if (mDownloadState == State.DOWNLOADING) {
				getView().setStatusText(mContext.getString(R.string.label_download));
			}
			else if (mDownloadState == State.DOWNLOAD_ERROR) {
				getView().setStatusText(mContext.getString(R.string.label_connection_error));
			}
			else if (mPurchaseState == State.PURCHASE_ERROR) {
				getView().setStatusText(mContext.getString(R.string.label_purchase_error));
			}
			else {
				getView().setStatusText(mContext.getString(R.string.label_no_songs));
			}
			// A null list is passed while no tracks have been parsed.
			getView().setTrackList(mTrackList);
		}
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedState) {
		if (savedState != null) {
			mPurchaseState = (State) savedState.getSerializable(KEY_PURCHASE_STATE);
			mDownloadState = (State) savedState.getSerializable(KEY_DOWNLOAD_STATE);
			mParsingState = (State) savedState.getSerializable(KEY_PARSING_STATE);
			// The list is only present if it was non-null when the state was saved.
			if (savedState.containsKey(KEY_TRACK_LIST)) {
				mTrackList = savedState.getParcelableArrayList(KEY_TRACK_LIST);
			}
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedState) {
		if (savedState != null) {
			savedState.putSerializable(KEY_PURCHASE_STATE, mPurchaseState);
			savedState.putSerializable(KEY_DOWNLOAD_STATE, mDownloadState);
			savedState.putSerializable(KEY_PARSING_STATE, mParsingState);
			if (mTrackList != null) {
				savedState.putParcelableArrayList(KEY_TRACK_LIST, mTrackList);
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (!mServiceBound) {
			if (mContext != null) {
				// The service is started before binding because the bind below passes flag 0,
				// which does not create the service by itself.
				mContext.startService(new Intent(mContext, NetworkService.class));
			}
			onBindService();
		}
	}
	
	@Override 
	public void onBindService() {
		if (mContext != null) {
			mContext.bindService(new Intent(mContext, NetworkService.class), 
					mConnection, 0);
		}
		mServiceBound = true;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The helper is disposed before unbinding; no further purchase callbacks are expected
		// after this.
		mHelper.onDispose();
		if (mServiceBound) {
			onUnbindService();
		}
	}
	
	@Override
	public void onUnbindService() {
		if (mContext != null) {
			mContext.unbindService(mConnection);
		}
		mServiceBound = false;
	}
	
	public void purchaseSongs() {
		if (mContext != null) {
			if (Utils.isNetworkConnected(mContext)) {
				// The purchase only launches with a network connection; a failed download with no
				// file on disk is retried at the same time.
				mHelper.launchPurchase(mPurchase.getId());
				if (mDownloadState == State.DOWNLOAD_ERROR && !Utils.isFileAvailable(mDownloadPath)) {
					startDownload(mPurchase.getContent(), mDownloadPath);
				}
				mPurchaseState = State.PURCHASING;
			}
			else {
				if (getView() != null) {
					getView().setStatusText(mContext.getString(R.string.label_connection_error));
				}
				mDownloadState = State.DOWNLOAD_ERROR;
			}
		}
	}
	
	public void onActivityResult(int resultCode, Intent data) {
		// The helper reads the result and reports it through the purchase listener set in the
		// constructor.
		mHelper.handleResult(resultCode, data);
	}
	
	public void onReceiveResult(Intent intent) {
		// Replies are only accepted while parsing is in progress, so a duplicate reply after
		// PARSED or PARSING_ERROR is ignored.
		if (intent.getAction().equals("com.rennenix.app.intent.action.PARSE_FILE") && 
				mParsingState == State.PARSING) {
			if (intent.getBooleanExtra("task_completed", false)) {
				mTrackList = intent.getParcelableArrayListExtra("result_list");
				if (getView() != null) {
					getView().setTrackList(mTrackList);
				}
				mParsingState = State.PARSED;
			}
			else {
				if (getView() != null) {
					getView().setStatusText(mContext.getString(R.string.label_no_songs));
				}
				mParsingState = State.PARSING_ERROR;
			}
		}
	}
	
	private void startDownload(String url, String path) {
		// Without a connected service, onServiceConnected starts the download once it connects.
		if (mService != null) {
			mService.downloadFile(url, path);
		}
		if (getView() != null) {
			getView().setStatusText(mContext.getString(R.string.label_download));
		}
		// The state becomes DOWNLOADING even before the service is connected, so onSetContent
		// shows the download label meanwhile.
		mDownloadState = State.DOWNLOADING;
	}
	
	private void parsePurchases(String filePath) {
		if (mContext != null) {
			// Parsing runs in FileService, which replies with the same PARSE_FILE action, and the
			// reply reaches onReceiveResult.
			mContext.startService(new Intent(mContext, FileService.class)
				.setAction("com.rennenix.app.intent.action.PARSE_FILE")
				.putExtra("file_path", filePath));
		}
		// Marking PARSING here is what lets onReceiveResult accept the reply.
		mParsingState = State.PARSING;
	}
}
