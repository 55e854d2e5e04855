package com.melvirex.webdatadomo.Custom_Controls;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * While the view stays pressed, adds offset to the number shown in the TextView every REPEAT_DELAY
 * milliseconds.
 */
public abstract class OnContinuousTouchListener implements View.OnTouchListener {
    private Thread t;
    private TextView mTextView;
    private double offset;
    private Activity ui;
    private final int REPEAT_DELAY = 200; //repeat every 0.2 sec
    
    public OnContinuousTouchListener(Activity activity, TextView tv, double offsetValue) {
    	ui = activity;
    	mTextView=tv;
    	offset = offsetValue;
    }
    
    @Override
    public boolean onTouch(final View v, MotionEvent event) {
    	
    	
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // A new press while the previous loop is still running starts no second thread.
            if (t == null || !t.isAlive()) { //check null here so we have at most one thread in t at a time
            	// pressed before the thread first polls it, which the view would do only after this listener
            	v.setPressed(true);
            	t = new Thread(new Runnable() {
					@Override
					public void run() {
						// Polled from the worker thread; the loop ends on the first check after
						// the view is released.
						while (v.isPressed()){
							ui.runOnUiThread(new Runnable() {
						        @Override
						        public void run() {
						        	// For example "20.0" with offset 0.5 becomes "20.5"; a text that is
						        	// no number, as before the first reading, stays as it is.
						        	try {
						        		mTextView.setText(Double.toString(Double.parseDouble(mTextView.getText().toString()) + offset));
						        	}
						        	catch (NumberFormatException ignored) {
						        	}
						        }
						    });
							
							
							  try{
				                    Thread.sleep(REPEAT_DELAY);
				                }catch (Exception ignored){
				                	
				                }
		                }	
					}
            	});
                            
                t.start();
            }
        }
        // Returning false leaves the event to the view, which is what sets and clears its pressed
        // state polled above.
        return false;
    }
}
