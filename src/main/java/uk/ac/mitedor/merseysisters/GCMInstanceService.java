package uk.ac.mitedor.merseysisters;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/*
Called when a GCM token is generated or refreshed
 */
public class GCMInstanceService extends FirebaseInstanceIdService {

	/**
	 * The token returned here is not kept or sent anywhere; the call only fetches it, and the
	 * refresh is logged.
	 */
	@Override
	public void onTokenRefresh() {
		FirebaseInstanceId.getInstance().getToken();

		Log.d("GCM", "Refreshed token");
	}
}
