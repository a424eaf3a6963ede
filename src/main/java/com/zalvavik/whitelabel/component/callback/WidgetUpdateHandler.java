/*
 * PauseHandler that fills a GTWidgetUpdatable from a successful widget reply. The static block
 * loads the projection from a string-array resource and picks out four result keys from it.
 * processMessage reads those keys from the MultiMap and sets points, points remaining, name and
 * photo.
 */
package com.zalvavik.whitelabel.component.callback;

import android.os.Message;

import com.zalvavik.whitelabel.R;
import com.zalvavik.whitelabel.component.App;
import com.zalvavik.whitelabel.component.model.MultiMap;
import com.zalvavik.whitelabel.component.model.ProjectionList;
import com.zalvavik.whitelabel.constant.C;

/**
 * Hands the user's widget (points, name, photo, points remaining) to its target.
 */
public class WidgetUpdateHandler extends PauseHandler {

	/**
	 * Loaded once per process from R.array.projection_get_widget.
	 */
	public static final String[] PROJECTION;
	private static final String POINTS, NAME, PHOTO, POINTS_REMAINING;

	static {
		// Runs at class load, so App.getContext() must already return a context before this class
		// is first touched.
		PROJECTION = App.getContext().getResources().getStringArray(R.array.projection_get_widget);
		ProjectionList fields = new ProjectionList(PROJECTION, 0);
		// Each key is taken in turn through getNext, so the order of entries in the resource
		// decides which field reads which key.
		POINTS = fields.getNext();
		NAME = fields.getNext();
		PHOTO = fields.getNext();
		POINTS_REMAINING = fields.getNext();
	}

	private final GTWidgetUpdatable target;

	public WidgetUpdateHandler(GTWidgetUpdatable target) {
		this.target = target;
	}

	@Override
	protected boolean storeMessage(Message message) {
		return true;
	}

	@Override
	protected void processMessage(Message message) {
		MultiMap result = (MultiMap) message.getData().getSerializable(C.connection.result.resultKey);
		// Errors, failure codes and replies without a MultiMap are dropped silently; the target
		// hears only successes.
		if (result == null || result.getInt(C.api.keyName.code) != C.api.resultCode.success) {
			return;
		}
		// A missing number reaches the target as 0, and a missing name or photo as null.
		target.setPoints(result.getInt(POINTS));
		target.setPointsRemaining(result.getInt(POINTS_REMAINING));
		target.setName(result.getString(NAME));
		target.setProfilePicture(result.getString(PHOTO));
	}
}
