/*
 * Converts dips to physical pixels using the context's display metrics.
 */
package es.zenravia.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public class DimensionUtils {
	
	public static int pixelsAcorddingDimensions(Context ctx, int dips){
		Resources r = ctx.getResources();
		float px = TypedValue.applyDimension( 
				TypedValue.COMPLEX_UNIT_DIP, 
				dips, 
				r.getDisplayMetrics() );
		// The cast truncates, so 3 dips at density 1.5 give 4.5, returned as 4.
		return (int) px;
		
	}

}
