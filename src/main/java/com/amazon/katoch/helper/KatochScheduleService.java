/*
 * Turns scheduled jobs into intents for the StateHandler. onStartJob rebuilds an intent from the
 * job's extras, attaches the JobParameters and enqueues it with this service as handler, and
 * handleIntent later calls jobFinished.
 */
package com.amazon.katoch.helper;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.os.PersistableBundle;

import com.amazon.katoch.KatochApplication;
import com.amazon.katoch.KatochLog;
import com.amazon.katoch.inject.AppModule.IntentFactory;
import com.amazon.katoch.service.IntentHandler;
import com.amazon.katoch.states.StateHandler;
import com.google.inject.Injector;

public class KatochScheduleService extends JobService implements IntentHandler {

	@Override
	public boolean onStartJob(JobParameters params) {
		Injector injector = getInjector();
		IntentFactory intentFactory = injector.getInstance(IntentFactory.class);
		StateHandler stateHandler = injector.getInstance(StateHandler.class);
		Intent sourceIntent = intentFactory
				.newActionIntent(params.getExtras().getString("sourceIntent"));
		PersistableBundle pb = params.getExtras();
		for (String key : pb.keySet()) {
			sourceIntent.putExtra(key, pb.getString(key));
		}
		sourceIntent.putExtra("jobParam", params);
		stateHandler.enqueue(sourceIntent,this);
		KatochLog.log("24", "24.1 "+params.getJobId());
		// true tells the scheduler the job keeps running until jobFinished is called.
		return true;
	}

	@Override
	public boolean onStopJob(JobParameters params) {
		return true;
	}

	@Override
	public void handleIntent(Intent intent) {
		KatochLog.log("24", "24.2 ");
		JobParameters param = intent.getParcelableExtra("jobParam");
		if(param!=null) {
			// false asks the scheduler not to reschedule the finished job.
			jobFinished(param, false);
		}
	}

	public Injector getInjector() {
		return KatochApplication.getInstance().getInjector();
	}
}
