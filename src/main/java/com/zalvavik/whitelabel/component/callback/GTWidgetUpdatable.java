package com.zalvavik.whitelabel.component.callback;

/**
 * A screen part that shows the user's widget: points, name and photo.
 */
public interface GTWidgetUpdatable {

	void setPoints(int points);

	void setPointsRemaining(int pointsRemaining);

	void setName(String name);

	void setProfilePicture(String url);
}
