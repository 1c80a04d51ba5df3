package uk.ac.mitedor.merseysisters;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages and only logs them; nothing is shown to the user.
 */
public class GCMMessageService extends FirebaseMessagingService {

	// Called by the GCM client with a payload held in the remote message, which can hold a
	// "data payload" and a "notification payload".
	@Override
	public void onMessageReceived(RemoteMessage message) {

		// Log non-null payload contents
		Log.d("GCM", "From: " + message.getFrom());
		// Every data key and value is written to the debug log.
		for (String key : message.getData().keySet()) {
			Log.d("GCM", "Data[" + key + "]:" + message.getData().get(key));
		}
		// A message may carry only data, so the notification part is checked for null before its
		// body is read.
		if (message.getNotification() != null) {
			Log.d("GCM", "Notification Message Body: " + message.getNotification().getBody());
		}
	}
}
