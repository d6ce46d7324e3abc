package app.util;

import android.content.Context;
import android.os.Vibrator;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Haptic feedback for controls that change in steps: start() buzzes shortly after a step, so a
 * fast drag gives one buzz per pause rather than one per step. Cancelling timer drops a pending
 * buzz.
 */
public class DelayedTask
{
	public static final int DELAY_MS = 30;
	public static final int VIBRATE_MS = 20;

	public final Context context;
	public Timer timer;
	/** True from start() until the buzz has run. */
	public boolean running = false;

	public DelayedTask(Context context)
	{
		this.context = context;
	}

	/** Drops a pending buzz and schedules a new one DELAY_MS from now. */
	public void start()
	{
		if(timer != null) timer.cancel();
		running = true;
		final Timer t = new Timer(true);
		timer = t;
		t.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				vibrate();
				running = false;
				// ends the timer's thread
				t.cancel();
			}
		}, DELAY_MS);
	}

	/** Buzzes now. */
	@SuppressWarnings("deprecation")
	public void vibrate()
	{
		Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		if(vibrator != null) vibrator.vibrate(VIBRATE_MS);
	}
}
