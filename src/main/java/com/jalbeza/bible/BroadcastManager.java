/*
 * Routes local broadcasts from the audio player, download task, speech service and menus to
 * handler methods that update the reading and audio UI. onReceive handles the "note" and
 * "com.jalbeza.billing" actions directly. For any other action it passes the "status" extra as a
 * method name to Util.invokeDeclaredMethod, together with the (Context, Intent) arguments. The
 * handlers share state kept elsewhere: AudioPlayer.paramMap holds the playing bookId, chapterId
 * and bibleCode, and VerseManager's static fields hold the selection. Each translation's controls
 * are found under R.id.audioLayout by the tag "audio_view_" plus its bibleCode, and most view
 * changes are posted through runOnUiThread.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioButton;
import com.jalbeza.audio.AudioPlayer;
import com.jalbeza.audio.AudioView;
import com.jalbeza.audio.DownloadButton;
import com.jalbeza.audio.DownloadTask;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.util.Util;

/** 
 * 广播接收器,按status把消息分发到对应的处理方法.
 */
public class BroadcastManager extends BroadcastReceiver {

	/**
	 * Activity used for view lookups, toasts, shared preferences, starting services and posting
	 * work to the UI thread.
	 */
	private MainNewActivity mainActivity;
	/**
	 * Instance used for saving notes and for audio progress; the other VerseManager calls go
	 * through static members.
	 */
	private VerseManager verseManager;

	public BroadcastManager(MainNewActivity mainActivity,VerseManager verseManager) {
		this.mainActivity = mainActivity;
		this.verseManager=verseManager;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (action.equals("note")) {
			verseManager.afterSaveNote(intent);
			return;
		}
		if (action.equals("com.jalbeza.billing")) {
			onBilling(context, intent);
			return;
		}
		final String status = intent.getStringExtra("status");
		// Every status-dispatched handler below is declared with exactly this (Context, Intent)
		// signature, so it can be matched by name and parameter types.
		Class<?>[] parameterTypes = new Class[] { Context.class, Intent.class };
		try {
			// Any exception raised while invoking the handler, including from inside it, is logged
			// and shown as a short toast with the status and exception class.
			Util.invokeDeclaredMethod(this, status, parameterTypes, new Object[] { context, intent });
		} catch (Exception e) {
			Log.e("jalbeza", status + ":" + e.getMessage(), e);
			Toast.makeText(mainActivity, "Error:" + status + " " + e.getClass().getName() + ":" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Removes the fragment tagged "adFragmentTag" when a billing broadcast arrives; nothing
	 * happens if that fragment is not attached.
	 */
	void onBilling(Context context, Intent intent) {
		FragmentManager fragmentManager = mainActivity.getFragmentManager();
		Fragment fragment = fragmentManager.findFragmentByTag("adFragmentTag");
		if (fragment != null) {
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.remove(fragment);
			transaction.commit();
		}
	}

	// ====== common ==============================================

	void onError(Context context, final Intent intent) {
		String errorMessage = intent.getStringExtra("errorMessage");
		// The toast is posted through runOnUiThread, so it is shown on the main thread whichever
		// thread ran the handler.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_SHORT).show();
			}
		});

	}

	void onScrollToVerse(Context context, Intent intent) {
		// A missing extra defaults to 0, so only a positive verse id triggers a scroll.
		int verseId = intent.getIntExtra("verseId", 0);
		if (verseId > 0) {
			String bibleCode = intent.getStringExtra("bibleCode");
			VerseManager.scrollToVerse(context, bibleCode, verseId);
		}
	}

	// ------ 目录点击章节 ------------------------

	void onSelectChapter(Context context, Intent intent) {
		int bookId = intent.getIntExtra("bookId", 0);
		int chapterId = intent.getIntExtra("chapterId", 0);
		// If either id is missing, both ids are replaced. For example, bookId 5 with no chapterId
		// uses VerseManager's stored book and chapter if both are set. Otherwise it falls back to
		// book 1, chapter 1.
		if (bookId == 0 || chapterId == 0) {
			if (VerseManager.bookId != 0 && VerseManager.chapterId != 0) {
				bookId = VerseManager.bookId;
				chapterId = VerseManager.chapterId;
			} else {
				bookId = 1;
				chapterId = 1;
			}
		}
		// close left menu
		DrawerLayout drawerLayout = mainActivity.findViewById(R.id.drawer);
		// The left drawer is closed before the chapter loads, so a selection made from the menu
		// leaves the text visible.
		drawerLayout.closeDrawer(GravityCompat.START);

		VerseManager.selectChapter(context, bookId, chapterId);
	}

	// ================== 章节声音下载 ==========================================

	/** 下载状态改变 */
	public void onDownloadStatus(final Context context, final Intent intent) {

		// The "param" extra is an Object array. Element 0 is the DownloadTask action code. Element
		// 1 is an Integer percent for DOWNLOAD_PROGRESS and a Throwable for DOWNLOAD_ERROR.
		Object[] params = (Object[]) intent.getSerializableExtra("param");
		int action = (Integer) params[0];
		int bookId = intent.getIntExtra("bookId", 0);
		int chapterId = intent.getIntExtra("chapterId", 0);
		String bibleCode = intent.getStringExtra("bibleCode");
		// 处理函数
		AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
		// Download events for a translation whose audio view is not on screen are dropped.
		if (audioView == null)
			return;

		DownloadButton downloadButton = audioView.findViewById(R.id.audioDownload);
		if (downloadButton == null)
			return;

		switch (action) {
		case DownloadTask.DOWNLOAD_START:
			// 下载开始
			if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
				downloadButton.startDownload();
			}
			downloadButton.startSpin();
			break;
		case DownloadTask.DOWNLOAD_PROGRESS:
			// 下载进度
			if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
				// For DOWNLOAD_PROGRESS the second element is an Integer percent.
				Integer percent = (Integer) params[1];
				downloadButton.setDownloadProgress(percent);
			} else {
				// Progress for a chapter other than the one displayed only keeps the spinner
				// going.
				downloadButton.startSpin();
			}
			break;
		case DownloadTask.DOWNLOAD_ERROR:
			// 下载失败
			Throwable e = (Throwable) params[1];
			// msg is declared in this case and reused by DOWNLOAD_SUCCESS, because all cases of a
			// switch share one scope.
			String msg = "Download Error:" + e.getMessage();
			Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
			downloadButton.reset();
			break;
		case DownloadTask.DOWNLOAD_SUCCESS:
			// 下载完成
			if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
				downloadButton.setDownloadSuccess();
			}
			// The book name comes from mainActivity.bookNameMap, keyed by bookId, and the toast
			// fires even when another chapter is displayed.
			msg = mainActivity.bookNameMap.get(bookId) + " " + chapterId + " download success!";
			Toast.makeText(mainActivity, msg, Toast.LENGTH_SHORT).show();
			break;
		case DownloadTask.DOWNLOAD_FILE_EXIST:
			// 本地已存在该音频
			downloadButton.stopSpin();
			Toast.makeText(mainActivity, "This chapter audio has been downloaded.", Toast.LENGTH_SHORT).show();
			break;
		case DownloadTask.DOWNLOAD_FINISH:
			// 批量下载完成
			downloadButton.stopSpin();
			// The batch-complete toast appears only once DownloadTask.downloadIndex has reached 0
			// or below.
			if (DownloadTask.downloadIndex <= 0) {
				Toast.makeText(mainActivity, "Batch download complete!", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	// ================== 章节声音播放 ==========================================

	/** 当播放完成 */
	public void onAudioCompletion(final Context context, final Intent intent) {

		// speak button show play
		audioButtonShow(true,false);

		// show ad
		SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("BIBLE", Context.MODE_PRIVATE);
		// The "billing" flag is read from the private "BIBLE" preferences. Users who have not paid
		// get an interstitial through a static call whose class is named only as a string, so this
		// class has no compile-time reference to the ads module.
		boolean isBilled = sharedPreferences.getBoolean("billing", false);
		if (!isBilled) {
			Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment", new Class[] { Activity.class, Boolean.class }, new Object[] { mainActivity, Boolean.valueOf(false) });
		}

		// to next verse
		boolean audioRepeat= sharedPreferences.getBoolean("audio_repeat", false);
		// Playback advances to the next chapter only when the verse web view exists and
		// "audio_repeat" is off.
		if (mainActivity.findViewById(R.id.verse_web_view) != null && !audioRepeat) {
			VerseManager.goNext(context);
		}
	}

	/** 当音频开始播放 */
	public void onAudioStart(final Context context, final Intent intent) {

		// reset current audio verse indexes
		try {
			// Both audio verse indexes are cleared to -1 at each start of playback, before the
			// button shows pause with its spinner.
			VerseManager.lastAudioIndex = -1;
			VerseManager.lastAudioSecondIndex = -1;
			// speak button show pause
			audioButtonShow(false,true);
		} catch (Throwable e) {
			Log.e("jalbeza", "onAudioStart error:" + e.getMessage(), e);
		}
	}

	/** 当音频暂停播放 */
	public void onAudioPause(final Context context, final Intent intent) {

		audioButtonShow(true,false);
	}

	/** 当音频重新开始播放 */
	public void onAudioStartPlay(Context context, Intent intent) {

		// Shows pause without the spinner.
		audioButtonShow(false,false);
	}

	/** 当音频缓冲下载进度 */
	public void onBufferProgress(final Context context, final Intent intent) {

		// The chapter is read from AudioPlayer.paramMap rather than the intent. The buffer bar is
		// updated only when the view shows that same book and chapter, and a missing percent
		// counts as 0.
		int bookId = (Integer) AudioPlayer.paramMap.get("bookId");
		int chapterId = (Integer) AudioPlayer.paramMap.get("chapterId");
		String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
		int percent = intent.getIntExtra("percent", 0);

		AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
		if (audioView != null && bookId == audioView.bookId && chapterId == audioView.chapterId) {
			SeekBar musicProgress = audioView.findViewById(R.id.music_progress);
			musicProgress.setSecondaryProgress(percent);
		}
	}

	/** 显示播放按钮 */
	void audioButtonShow(final boolean isPlayNotPause, final boolean spinOrNot) {
		// isPlayNotPause picks the play icon when true and the pause icon when false, and
		// spinOrNot starts or stops the spinner. Callers pass (true,false) on completion, pause
		// and error, (false,true) on start, and (false,false) on play.
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AudioPlayer.getInstance();
					String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");
					AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
					if (audioView != null) {
						AudioButton playButton = audioView.findViewById(R.id.audioPlay);
						if (isPlayNotPause) {
							playButton.showPlay();
						} else {
							playButton.showPause();
						}
						if (spinOrNot) {
							playButton.startSpin();
						} else {
							playButton.stopSpin();
						}

					}
				} catch (Throwable e) {
					Log.e("jalbeza", "audioButtonShow:" + e.getMessage(), e);
				}
			}
		});
	}

	/** 当流播放异常 */
	public void onAudioError(final Context context, final Intent intent) {
		final String errorMessage = intent.getStringExtra("errorMessage");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// 把停止按钮变成播放按钮
				audioButtonShow(true,false);
				// Stream errors use a long toast, after the button has been reset to play.
				Toast.makeText(mainActivity, errorMessage, Toast.LENGTH_LONG).show();
			}
		});
	}

	void onDestroyApp(Context context, Intent intent) {
		// Closes the main activity when another component broadcasts "onDestroyApp".
		mainActivity.finish();
	}

	// ================== 章节声音播放调度 ==========================================

	/** 停止播放 */
	public void onAudioStop(final Context context, final Intent intent) {
		// The view is chosen by the bibleCode in the intent, so the sender decides which
		// translation's button is reset. onClickSpeakPlay sends the code of the player it paused.
		final String code = intent.getStringExtra("bibleCode");
		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + code);
					if (audioView != null) {
						AudioButton playButton = audioView.findViewById(R.id.audioPlay);
						playButton.showPlay();
					}
				} catch (Throwable e) {
					Log.e("jalbeza", "onAudioStop:" + e.getMessage(), e);
				}
			}
		});
	}

	/** 播放进度 */
	public void onAudioProgress(final Context context, final Intent intent) {

		mainActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					opAudioProgress();
				} catch (Exception e) {
					Log.e("jalbeza", "Audio progress:" + e.getMessage(), e);
				}
			}
		});
	}

	void opAudioProgress() {
		// Runs on the UI thread for every progress broadcast; it returns at once when nothing is
		// playing.
		AudioPlayer audioPlayer = AudioPlayer.getInstance();

		// 如果已停止
		if (!audioPlayer.isPlaying()) {
			return;
		}

		// The playing chapter comes from AudioPlayer.paramMap and is compared with the chapter the
		// audio view displays.
		int bookId = (Integer) AudioPlayer.paramMap.get("bookId");
		int chapterId = (Integer) AudioPlayer.paramMap.get("chapterId");
		String bibleCode = (String) AudioPlayer.paramMap.get("bibleCode");

		AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
		if (audioView == null)
			return;

		AudioButton audioPause = audioView.findViewById(R.id.audioPlay);
		// The pause icon is reasserted on every tick while playback continues.
		audioPause.showPause();

		SeekBar musicProgress = audioView.findViewById(R.id.music_progress);
		TextView musicDuration = audioView.findViewById(R.id.music_duration);
		if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
			// 未按下进度条时才变化
			if (!musicProgress.isPressed() && musicProgress.getMax() > 0) {
				int currentPosition = audioPlayer.mediaPlayer.getCurrentPosition();
				int totalDuration = audioPlayer.mediaPlayer.getDuration();
				// A zero duration is skipped to avoid division by zero. For example, max 100,
				// position 90000 ms and duration 300000 ms give progress 30 and the text
				// "1:30/5:0". Seconds are not zero-padded, and minutes wrap at 60.
				if (totalDuration > 0) {
					musicProgress.setProgress(musicProgress.getMax() * currentPosition / totalDuration);

					int totalDurationM = totalDuration / 1000 / 60 % 60;
					int totalDurationS = totalDuration / 1000 % 60;
					int currentM = currentPosition / 1000 / 60 % 60;
					int currentS = currentPosition / 1000 % 60;
					musicDuration.setText(currentM + ":" + currentS + "/" + totalDurationM + ":" + totalDurationS);
				}
			}
		} else {
			// 未按下进度条时才变化
			if (!musicProgress.isPressed() && musicProgress.getMax() > 0) {
				// When another chapter is displayed, its bar goes to 0 and its time text is
				// cleared, unless the user is dragging the bar.
				musicProgress.setProgress(0);
			}
			musicDuration.setText("");
		}

		if (bookId == audioView.bookId && chapterId == audioView.chapterId) {
			// auto scroll
			int currentPosition = audioPlayer.mediaPlayer.getCurrentPosition();
			// Auto-scroll is driven only for the displayed chapter, using the player's current
			// position in milliseconds.
			verseManager.processAudioProgress(currentPosition, bibleCode);
		}
	}

	void onClickSpeakPlay(Context context, Intent intent) {
		String bibleCode = intent.getStringExtra("bibleCode");
		AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
		AudioButton audioPlay = audioView.findViewById(R.id.audioPlay);

		// The speak button toggles on SpeakPlayService.isSpeaking.
		if (SpeakPlayService.isSpeaking) {
			// 停止朗读服务
			Intent stopIntent = new Intent(mainActivity, SpeakPlayService.class);
			stopIntent.setAction("stop");
			// Sends the "stop" action to the service. After that, VerseManager.selectedIndex is
			// stepped back by one when it is above 0, and the button shows play.
			mainActivity.startService(stopIntent);
			// speeking verse remove 1
			if (VerseManager.selectedIndex > 0)
				VerseManager.selectedIndex--;
		    // show play
			audioPlay.showPlay();
		} else {
			// stop audio player
			AudioPlayer audioPlayer = AudioPlayer.getInstance();
			// Preparing is also treated as active, so the recorded player is paused before speech
			// starts to avoid two sources at once.
			if (audioPlayer.isPlaying() || audioPlayer.playerStatus == AudioPlayer.STATUS_PREPARING) {
				audioPlayer.pause();
				String code= (String) AudioPlayer.paramMap.get("bibleCode");
				Intent audioStopIntent = new Intent();
				audioStopIntent.setAction("com.jalbeza.audio");
				audioStopIntent.putExtra("status", "onAudioStop");
				audioStopIntent.putExtra("bibleCode", code);
				// The stop broadcast carries the player's own bibleCode, so that translation's
				// button returns to play even if it differs from the one being spoken.
				LocalBroadcastManager.getInstance(context).sendBroadcast(audioStopIntent);
			}
			
			// show stop
			audioPlay.showPause();
			// start speak service
			speakVerse(context,bibleCode);
		}
	}

	void onClickPaidVersion(Context context, Intent intent) {
		// Delegates the paid-version click to the activity's clickAdFree.
		mainActivity.clickAdFree();
	}

	void onClickSpeakStop(Context context, Intent intent) {
		// 停止朗读服务
		Intent stopIntent = new Intent(mainActivity, SpeakPlayService.class);
		stopIntent.setAction("stop");
		// Stops speech first, then resets the button of the translation named in the intent.
		mainActivity.startService(stopIntent);

		String bibleCode = intent.getStringExtra("bibleCode");
		AudioView audioView = mainActivity.findViewById(R.id.audioLayout).findViewWithTag("audio_view_" + bibleCode);
		AudioButton audioPlay = audioView.findViewById(R.id.audioPlay);
		audioPlay.showPlay();
	}

	/** 当一节经文朗读完成后的处理 */
	public void onSpeakVerseFinished(final Context context, final Intent intent) {
		String bibleCode = intent.getStringExtra("bibleCode");
		// Each finished verse immediately asks for the next one, so speech continues verse by
		// verse until a stop action arrives.
		speakVerse(context, bibleCode);
	}

	/** 用服务中朗读 */
	public void speakVerse(Context context,String bibleCode) {
		// The verse text comes from VerseManager.getCurrentSpeakVerse. It is sent to the service
		// with the "speak" action, the bibleCode, and the package name as the utterance id.
		String verse = VerseManager.getCurrentSpeakVerse(context,bibleCode);
		Intent intent = new Intent(context, SpeakPlayService.class);
		intent.setAction("speak");
		intent.putExtra("verse", verse);
		intent.putExtra("bibleCode", bibleCode);
		intent.putExtra("utteranceId", context.getPackageName());
		context.startService(intent); // 后台服务的启动方法
	}

}
