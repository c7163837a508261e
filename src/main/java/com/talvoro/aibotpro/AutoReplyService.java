/*
 * Listens to posted notifications and answers those from an allow-listed set of packages through
 * their inline reply action. onStartCommand fills the allow-list from a config intent.
 * onNotificationPosted checks an enable preference and the notification, takes the last message
 * segment and a title from its extras, and hands them to a ReplyBot on a worker thread. The bot
 * answers through ReplyCallback, which is bound to sendReplies; that fills the notification's
 * remote inputs and fires its reply PendingIntent once per reply.
 */
package com.talvoro.aibotpro;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.StringDecoder;

public class AutoReplyService extends NotificationListenerService {

	public static final String configAction = StringDecoder.decode("");
	/**
	 * Starts empty in onCreate, so nothing is answered until onStartCommand receives configAction;
	 * each config intent replaces the whole list rather than adding to it.
	 */
	private List<String> allowedPackages;
	private SharedPreferences prefs;

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = getSharedPreferences(StringDecoder.decode(""), Context.MODE_PRIVATE);
		allowedPackages = new ArrayList<>();
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		// Ongoing notifications are skipped, and so is every notification while the enable
		// preference is false or unset.
		if (this.isEnabled() && sbn != null && !sbn.isOngoing() && allowedPackages != null
				&& allowedPackages.contains(sbn.getPackageName())) {
			try {
				Notification notif = sbn.getNotification();
				if (notif == null) {
					return;
				}
				Bundle extras = notif.extras;
				// Only notifications whose wearable-extender actions carry remote inputs go
				// further; getReplyInputs returns an empty list rather than null when there are
				// none.
				List<RemoteInput> inputs = getReplyInputs(notif);
				if (inputs != null && inputs.size() > 0) {
					// The extra is passed through splitAndJoin and only the last element of the
					// result is treated as the incoming message.
					String[] msg = splitAndJoin(String.valueOf(extras.getString(StringDecoder.decode(""))));
					final String msgStr = msg[msg.length - 1];
					final String grpTitle = extras.getString(StringDecoder.decode(""));
					// Notifications without this second extra are dropped without a reply.
					if (grpTitle != null) {
						ReplyCallback callback = replies -> sendReplies(notif, replies);
						final ReplyBot bot = new ReplyBot(this, callback);
						// A new single-thread executor is made per notification; calling shutdown
						// right after execute still lets the queued task run, then lets the thread
						// end.
						ExecutorService worker = Executors.newSingleThreadExecutor();
						worker.execute(() -> dispatchReply(bot, grpTitle, msgStr, notif, sbn));
						worker.shutdown();
					}
				}
			} catch (Exception err) {
				// Any exception while reading the notification is shown as a long toast instead of
				// escaping the listener callback.
				Toast.makeText(this, err.toString(), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents with any other action leave the allow-list unchanged and go straight to the
		// superclass.
		if (intent != null && intent.getAction().equals(configAction)) {
			allowedPackages = (ArrayList<String>) intent.getSerializableExtra(StringDecoder.decode(""));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void dispatchReply(ReplyBot bot, String grpTitle, String msgStr, Notification notif, StatusBarNotification sbn) {
		// The reply-allowed flag is read from the notification extras on the worker thread, at the
		// moment the bot is called.
		bot.handleMessage(grpTitle, msgStr, isReplyAllowed(notif), sbn.getPackageName());
	}

	private boolean isEnabled() {
		return prefs.getBoolean(StringDecoder.decode(""), false);
	}

	/**
	 * Collects remote inputs only from wearable-extender actions, not from the notification's
	 * standard actions list.
	 */
	private ArrayList<RemoteInput> getReplyInputs(Notification notification) {
		ArrayList<RemoteInput> remoteInputs = new ArrayList<>();
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
		List<NotificationCompat.Action> actions = wearableExtender.getActions();
		for (NotificationCompat.Action action : actions) {
			if (action != null && action.getRemoteInputs() != null) {
				remoteInputs.addAll(Arrays.asList(action.getRemoteInputs()));
			}
		}
		return remoteInputs;
	}

	/**
	 * True as soon as any remote input of the action accepts free-form text; false for an action
	 * with no remote inputs.
	 */
	private boolean hasFreeFormInput(NotificationCompat.Action action) {
		if (action.getRemoteInputs() == null) {
			return false;
		}
		RemoteInput[] remoteInputs = action.getRemoteInputs();
		for (RemoteInput remoteInput : remoteInputs) {
			if (remoteInput.getAllowFreeFormInput()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wearable-extender actions are searched before the standard actions; null comes back when
	 * neither has a free-form input.
	 */
	private NotificationCompat.Action findReplyAction(Notification notification) {
		NotificationCompat.WearableExtender wearableExtender = new NotificationCompat.WearableExtender(notification);
		List<NotificationCompat.Action> actions = wearableExtender.getActions();
		for (NotificationCompat.Action action : actions) {
			if (hasFreeFormInput(action)) {
				return action;
			}
		}
		if (notification != null && notification.actions != null) {
			for (int i = 0; i < NotificationCompat.getActionCount(notification); i++) {
				NotificationCompat.Action action = NotificationCompat.getAction(notification, i);
				if (hasFreeFormInput(action)) {
					return action;
				}
			}
		}
		return null;
	}

	private boolean isReplyAllowed(Notification notification) {
		Bundle extras = notification.extras;
		return extras.getBoolean(StringDecoder.decode(""), false);
	}

	// Fills every remote input with the reply text and fires the notification's reply action.
	private void sendReply(Notification notification, String replyText) {
		// The array is sized from one call and filled from a second call over the same
		// notification, so the two lists are expected to have equal length.
		RemoteInput[] remoteInputs = new RemoteInput[getReplyInputs(notification).size()];
		Intent replyIntent = new Intent();
		Bundle extras = notification.extras;
		replyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int idx = 0;
		for (RemoteInput input : getReplyInputs(notification)) {
			remoteInputs[idx] = input;
			// Every result key gets the same reply text, written into the notification's own
			// extras bundle, which then serves as the results bundle.
			extras.putCharSequence(remoteInputs[idx].getResultKey(), replyText);
			idx++;
		}
		RemoteInput.addResultsToIntent(remoteInputs, replyIntent, extras);
		try {
			// A missing reply action makes requireNonNull throw NullPointerException; a cancelled
			// PendingIntent is caught and ignored.
			Objects.requireNonNull(findReplyAction(notification)).actionIntent.send(this, 0, replyIntent);
		} catch (PendingIntent.CanceledException e) {
		}
	}

	/**
	 * Replies are sent in list order, each as a separate firing of the reply action.
	 */
	private void sendReplies(Notification notification, List<String> replies) {
		for (String reply : replies) {
			sendReply(notification, reply);
		}
	}

	/**
	 * Splits on one decoded delimiter, rejoins the parts with a decoded separator, then splits the
	 * joined text on a third decoded string; for parts a and b the join gives a, separator, b
	 * before the final split.
	 */
	private String[] splitAndJoin(String input) {
		String delimiter = StringDecoder.decode("");
		String[] parts = input.split(delimiter);
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				joined.append(StringDecoder.decode(""));
			}
			joined.append(parts[i]);
		}
		return joined.toString().split(StringDecoder.decode(""));
	}

	@FunctionalInterface
	public interface ReplyCallback {
		void sendMessages(List<String> replies);
	}
}
