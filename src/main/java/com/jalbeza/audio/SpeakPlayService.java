/*
 * Reads Bible verses aloud through one static TextToSpeech engine shared by the service and its
 * static methods. Commands arrive as start intents with the actions "init", "stop", "close" and
 * "speak", and each also stores its "bibleCode" extra, which picks the speech locale from
 * AudioLink.bibleMap. A speak call sets isSpeaking and speaks the verse; when the engine reports
 * the utterance done, onSpeakVerseFinished asks VerseManager for the next verse and speaks it with
 * the same utterance id, chaining until isSpeaking is cleared or no verse comes back. Engine
 * access is held under the class lock, through the static synchronized methods and the
 * synchronized blocks in stop and close.
 */
package com.jalbeza.audio;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.bible.VerseManager;
import com.jalbeza.dto.BookItem;
import com.jalbeza.util.Util;

import java.util.HashMap;
import java.util.Locale;

public class SpeakPlayService extends Service {
	static TextToSpeech textToSpeech;
	public static boolean isSpeaking = false;
	/**
	 * Overwritten by every start command, becoming null when the extra is absent.
	 */
	public static String bibleCode;

	public SpeakPlayService() {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		close();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();
			// Stored before the switch, so even stop and close replace the current bibleCode.
			SpeakPlayService.bibleCode = intent.getStringExtra("bibleCode");
			switch(action) {
				case "init":
					setSpeedAndPitch(this);
					break;
				case "stop":
					stop();
					break;
				case "close":
					close();
					break;
				case "speak":
					String utteranceId = intent.getStringExtra("utteranceId");
					String text = intent.getStringExtra("verse");
					speak(this, text, utteranceId, true);
					break;
			}			
		}
		// START_NOT_STICKY means the system does not recreate the service after killing it.
		return Service.START_NOT_STICKY;
	}

	public synchronized void setLocale(Locale locale) {
		if (textToSpeech != null && locale != null) {
			textToSpeech.setLanguage(locale);
		}
	}

	public static synchronized void initTTS(final Context context) {
		// Also rebuilt when no default engine is reported, so installing an engine later can
		// recover; the engine it replaces is shut down.
		if (textToSpeech == null || textToSpeech.getDefaultEngine() == null) {
			if (textToSpeech != null) {
				textToSpeech.shutdown();
			}
			// The engine is usable only after onInit reports SUCCESS; the progress listener and
			// the language are set inside that callback.
			textToSpeech = new TextToSpeech(context,
					new TextToSpeech.OnInitListener() {
						@Override
						public void onInit(int status) {
							if (status == TextToSpeech.SUCCESS) {
								textToSpeech
								.setOnUtteranceProgressListener(new UtteranceProgressListener() {

											@Override
											public void onStart(
													String utteranceId) {
											}

											@Override
											public void onError(
													String utteranceId) {
											}

											@Override
											public void onDone(
													String utteranceId) {
												// onDone drives the verse chain; onStart and onError
												// do nothing.
												onSpeakVerseFinished(context,
														utteranceId);
											}

										});
								BookItem audio = AudioLink.bibleMap.get(bibleCode);
								String localeStr = audio.getLocale();
								Locale locale = null;
								if(localeStr != null && localeStr.length() != 0) {
									// Only the first two parts are used, so "pt-BR" becomes
									// Locale("pt", "BR") and a bare "de" becomes Locale("de").
									String[] strs = localeStr.split("-");
									if(strs.length < 2) {
										locale = new Locale(localeStr);
									} else {
										locale = new Locale(strs[0], strs[1]);
									}
								} else {
									// With no locale on the book, the build config LOCALE value is
									// parsed the same way, and English is used when there is none.
									Object defaultLocale = Util.getBuildConfigValue("LOCALE");
									if(defaultLocale == null) {
										locale = Locale.ENGLISH;
									} else {
										localeStr = defaultLocale.toString();
										String[] strs = localeStr.split("-");
										if (strs.length < 2) {
											locale = new Locale(localeStr);
										} else {
											locale = new Locale(strs[0], strs[1]);
										}
									}
								}
								final Locale finalLocale = locale;
								(new Thread(new Runnable() {
									@Override
									public void run() {
										int result = textToSpeech
												.setLanguage(finalLocale);
										// Only LANG_AVAILABLE and LANG_COUNTRY_AVAILABLE are
										// accepted; any other result sends an onAudioError
										// broadcast.
										if (result != TextToSpeech.LANG_AVAILABLE
												&& result != TextToSpeech.LANG_COUNTRY_AVAILABLE) {
											Intent errorIntent = new Intent();
											errorIntent
													.setAction("com.jalbeza.audio");
											errorIntent
													.putExtra(
															"status",
															"onAudioError");
											errorIntent
													.putExtra(
															"errorMessage",
															"TextToSpeech not available!");											
											LocalBroadcastManager.getInstance(
													context)
													.sendBroadcast(errorIntent);
										}
									}
								})).start();
							} else {
								// Init failure is reported through the same local
								// "com.jalbeza.audio" broadcast, with onAudioError as the status.
								Intent errorIntent = new Intent();
								errorIntent.setAction("com.jalbeza.audio");
								errorIntent.putExtra("status",
										"onAudioError");
								errorIntent
										.putExtra("errorMessage",
												"TextToSpeech not available! Please install Text To Speech engine.");
								LocalBroadcastManager.getInstance(context)
										.sendBroadcast(errorIntent);
							}
						}
					});
		}
	}

	/**
	 * Speed 1 to 49 maps to speed/50 (25 gives 0.5) and 51 to 100 to (speed-25)/25 (75 gives 2.0,
	 * 100 gives 3.0); 0, 50 and anything else give 1.0. Pitch 1 to 100 maps to pitch/50 (100 gives
	 * 2.0), otherwise 1.0.
	 */
	public static synchronized void setSpeedAndPitch(Context context) {
		if (textToSpeech == null
				|| textToSpeech.getDefaultEngine() == null) {
			// Ensures textToSpeech is not null before setPitch and setSpeechRate below.
			initTTS(context);
		}
		SharedPreferences prefs = context.getSharedPreferences("BIBLE",
				Context.MODE_PRIVATE);
		int speed = prefs.getInt("tts_speed", 0);
		float scale = 1.0F;
		if (speed > 0 && speed < 50) {
			scale = speed * 1.0F / 50;
		} else if (speed > 50 && speed <= 100) {
			scale = (speed - 25) * 1.0F / 25;
		}
		int pitch = prefs.getInt("tts_pitch", 0);
		float level = 1.0F;
		if (pitch > 0 && pitch <= 100) {
			level = pitch * 1.0F / 50;
		}
		textToSpeech.setPitch(level);
		textToSpeech.setSpeechRate(scale);
	}

	static void onSpeakVerseFinished(final Context context, String utteranceId) {
		// Checked first so that a stop or close prevents fetching and speaking the next verse.
		if (!isSpeaking) {
			return;
		}
		final String verse = VerseManager.getCurrentSpeakVerse(context,
				bibleCode);
		if (verse != null) {
			speak(context, verse, utteranceId, false);
		}
	}

	/**
	 * With sync set, the engine is created or its locale realigned with the current Bible, and
	 * speed and pitch are reapplied. The follow-on calls from onSpeakVerseFinished skip this step,
	 * and end the chain when stop() or close() came first.
	 */
	public static synchronized void speak(Context context, String verse, String utteranceId, boolean sync) {
		if (!sync && !isSpeaking) {
			return;
		}
		if(sync) {
			if (textToSpeech == null) {
				initTTS(context);
			} else {
				Locale locale = textToSpeech.getLanguage();
				BookItem audio = AudioLink.bibleMap.get(bibleCode);
				String localeStr = audio.getLocale();
				// The engine locale changes only when both sides are known and the language or
				// country differs, ignoring case; an engine in en_US with a book locale "en-GB"
				// switches on the country.
				if (localeStr != null && localeStr.length() != 0 && locale != null) {
					String[] strs = localeStr.split("-");
					Locale audioLocale;
					if (strs.length < 2) {
						audioLocale = new Locale(localeStr);
					} else {
						audioLocale = new Locale(strs[0], strs[1]);
					}
					if (!audioLocale.getLanguage().equalsIgnoreCase(
							locale.getLanguage())
							|| !audioLocale.getCountry().equalsIgnoreCase(
									locale.getCountry())) {
						textToSpeech.setLanguage(audioLocale);
					}
				}
			}
			SpeakPlayService.setSpeedAndPitch(context);			
		}
		// Set before speaking so that the onDone chain keeps going after this utterance.
		SpeakPlayService.isSpeaking = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bundle speakBundle = null;
			if (utteranceId != null) {
				speakBundle = new Bundle();
				speakBundle.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						utteranceId);
			}
			// QUEUE_FLUSH drops anything still queued, so each call replaces the current utterance
			// instead of following it.
			textToSpeech.speak(verse, TextToSpeech.QUEUE_FLUSH, speakBundle,
					utteranceId);
		} else {
			HashMap<String, String> speakParams = null;
			if(utteranceId != null) {
				speakParams = new HashMap<String, String>();
				speakParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
						utteranceId);
			}
			textToSpeech.speak(verse, TextToSpeech.QUEUE_FLUSH,
				speakParams);
		}
	}

	/**
	 * Keeps the engine for reuse, whereas close shuts it down and nulls it so the next sync speak
	 * creates a new one.
	 */
	public void stop() {
		synchronized (SpeakPlayService.class) {
			SpeakPlayService.isSpeaking = false;
			if(textToSpeech != null) {
				textToSpeech.stop();
			}
		}
	}

	public void close() {
		synchronized (SpeakPlayService.class) {
			SpeakPlayService.isSpeaking = false;
			if (textToSpeech != null) {
				textToSpeech.stop();
				textToSpeech.shutdown();
				textToSpeech = null;
			}
		}
	}	
}
