package es.zenravia.calvira.user.utils;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import es.zenravia.calvira.user.R;
import es.zenravia.calvira.user.ui.STDialog;

/**
 *	Centralized common animation for App loading pages	
 */
public class LoadingIconUtil {

	/**
	 * Shows the loading animation on the loading page
	 * @param activity Loading screen activity.
	 */
	public static void startLoading(Activity activity) {
		Animation rotation = AnimationUtils.loadAnimation(activity, R.anim.rotate);

		View v = activity.findViewById(R.id.loading); 
		if(v.getAnimation() == null) {
			v.startAnimation(rotation);
		}
		v.setVisibility(View.VISIBLE);
		
		View imgLogo = activity.findViewById(R.id.imgLogo);
		if(imgLogo!= null) {
			imgLogo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts a loading animation.
	 * @param v View where the animation will be rendered.
	 */
	public static void startLoading(View v) {
		Animation rotation = AnimationUtils.loadAnimation(v.getContext(), R.anim.rotate);

		if(v.getAnimation() == null) {
			v.startAnimation(rotation);
		}
		v.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the loading animation on a Dialog
	 * @param dialog Loading screen Dialog.
	 */
	public static void startLoading(STDialog dialog) {
		Animation rotation = AnimationUtils.loadAnimation(dialog.getContext(), R.anim.rotate);

		View v = dialog.findViewById(R.id.progress); 
		if(v != null) {
			if(v.getAnimation() == null) {
				v.startAnimation(rotation);
			}
			v.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stops loading animation on a Dialog. 
	 * @param dialog Loading screen Dialog.
	 */
	public static void stopLoading(STDialog dialog) {
		View v = dialog.findViewById(R.id.progress); 
		if(v!= null) {
			v.clearAnimation();
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stops loading animation on the loading page. 
	 * @param activity Loading screen activity.
	 */
	public static void stopLoading(Activity activity) {
		View v = activity.findViewById(R.id.loading); 
		v.clearAnimation();
		v.setVisibility(View.GONE);
		
		
		View imgLogo = activity.findViewById(R.id.imgLogo);
		if(imgLogo!= null) {
			imgLogo.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Stops a loading animation.
	 * @param v View where the animation is in place.
	 */
	public static void stopLoading(View v) {
		v.clearAnimation();
		v.setVisibility(View.GONE);
	}

	public static void stopLoadingInvisible(Activity activity) {
		View v = activity.findViewById(R.id.loading); 
		v.clearAnimation();
		v.setVisibility(View.INVISIBLE);
		
	}
	
	
}
