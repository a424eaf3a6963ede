package com.zalvavik.whitelabel.component.callback;

import android.os.Message;

import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.constant.C;

/**
 * Handles the reply of an action whose outcome only needs tracking: the analytics event is sent
 * when the action succeeded.
 */
public class EventTrackingHandler extends PauseHandler {

	private final int analyticsEventActionResId;

	public EventTrackingHandler(int analyticsEventActionResId) {
		this.analyticsEventActionResId = analyticsEventActionResId;
	}

	@Override
	protected boolean storeMessage(Message message) {
		return true;
	}

	@Override
	protected void processMessage(Message message) {
		MultiMap result = (MultiMap) message.getData().getSerializable(C.connection.result.resultKey);
		if (result != null && result.getInt(C.api.keyName.code) == C.api.resultCode.success) {
			App.sendAnalyticsEventActionHit(analyticsEventActionResId);
		}
	}
}
