package es.zenravia.android.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

public class AudioUtils {

	/**
	 * Creates a MediaPlayer for the raw resource resId, already prepared. Returns null when the
	 * player cannot be created.
	 */
	public static MediaPlayer mediaPlayerCreate(Context context, int resId) {
		try {
			return MediaPlayer.create(context, resId);
		} catch (Exception e) {
			Log.e("AudioUtils", "mediaPlayerCreate: " + e.getMessage());
			return null;
		}
	}
}
