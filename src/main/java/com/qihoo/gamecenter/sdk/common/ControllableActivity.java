package com.qihoo.gamecenter.sdk.common;

/**
 * A host activity that forwards its lifecycle to one control and answers its caller once.
 */
public interface ControllableActivity {
	/**
	 * A later call replaces the control; ContainerActivity keeps only one.
	 */
	void setActivityControl(ActivityHost control);

	void execCallback(String result);
}
