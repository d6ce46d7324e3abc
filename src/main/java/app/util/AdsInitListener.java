package app.util;

import android.util.Log;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

/** Notes in the debug log that the ad service is set up; the ads were asked for already. */
public class AdsInitListener implements OnInitializationCompleteListener
{
	public final AdManager ads;

	public AdsInitListener(AdManager ads)
	{
		this.ads = ads;
	}

	@Override
	public void onInitializationComplete(InitializationStatus status)
	{
		if(ads.debug) Log.d("AdManager", "Ads initialized");
	}
}
