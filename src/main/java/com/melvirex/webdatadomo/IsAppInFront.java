package com.melvirex.webdatadomo;

/**
 * Tracks how many activities are resumed: each resume adds one and each pause removes one, so the
 * count returns to 0 only when no activity is visible.
 */
public class IsAppInFront {

	private int oldValue = 0;
	private int currentValue = 0;
	
	// Interface definition for a callback to be invoked when the app is coming to the foreground or going to background
	public interface IsAppInFrontListener { 
		void onComingToTheForeground();
		void onGoingToTheBackground();
	}
	
	private IsAppInFrontListener mListener;
	
	/* Register an IsAppInFrontListener */
	public void setListener(IsAppInFrontListener cb) {
		mListener = cb;
	}
	
	// get oldValue
	public int getOldValue() {
		return oldValue;
	}
	
	// when we initialize the activity it becomes the current active
	public void ActivityOnResume () {
		
		this.oldValue = this.currentValue;
		this.currentValue += 1;
		 		
		if (mListener != null) {
			// Foreground fires only on the 0 to 1 transition; switching between two activities
			// goes 1 to 0 to 1 only if the old one pauses before the new one resumes.
			if (currentValue == 1) {
				if (oldValue == 0) { // the first activity created
					mListener.onComingToTheForeground();
				}
			}
		}
		 
	}
	
	// when we finish the activity 
	public void ActivityOnPause() {
		
		this.oldValue = this.currentValue;
		this.currentValue -= 1;
		
		if (mListener != null) {
			// Background fires every time the count reaches 0, including between activities if the
			// pause comes first.
			if (currentValue == 0) { // the last activity finished
				mListener.onGoingToTheBackground();
			}
		}
		
	}
	
}
