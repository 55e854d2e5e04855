package com.melvirex.webdatadomo;

import android.app.Application;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.melvirex.webdatadomo.Custom_Controls.ZoneLayout;
import com.melvirex.webdatadomo.IMO.AutomateIMO;
import com.melvirex.webdatadomo.IMO.Serveur;
import com.melvirex.webdatadomo.Variables.Automates.Chauffage;
import com.melvirex.webdatadomo.Variables.Automates.E_Analog;
import com.melvirex.webdatadomo.Variables.Automates.E_TOR;
import com.melvirex.webdatadomo.Variables.Automates.Lumiere;
import com.melvirex.webdatadomo.Variables.Automates.Temperature;
import com.melvirex.webdatadomo.Variables.Automates.VMC;
import com.melvirex.webdatadomo.Variables.Automates.Volet;
import com.melvirex.webdatadomo.Variables.Serveur.Verrouillage;

import java.util.List;

public class myApp extends Application implements IsAppInFront.IsAppInFrontListener {
	
	// Serveur IMO class
	private Serveur serveur;
	
	// Automate IMO class
	private List<AutomateIMO> automates;
	
	// List of Layouts
	private List<ZoneLayout> zones;
	
	// screen width in pixels
	private int width;
	
	// IHM Context
	private Context ihm;
	
	// true if the screen is a tablet's
	private boolean isTablet;
	
	// thread runnable to read server informations
	private ServeurRunnable mRunnable;
	
	// width ratio
	private final double PHONE_COMPONENT_WIDTH_RATIO = 0.32;
	private final double TABLET_COMPONENT_WIDTH_RATIO = 0.237;
	
	// margin component ratio
	private final double COMPONENT_MARGIN_RATIO = 0.007;	
	
	// component value padding
	private final double PHONE_COMPONENT_VALUE_PADDING_RATIO = 0.035;
	private final double TABLET_COMPONENT_VALUE_PADDING_RATIO = 0.03;
	
	// font size of the component's name
	private final int PHONE_COMPONENT_NAME_FONT_SIZE = 14;
	private final int TABLET_COMPONENT_NAME_FONT_SIZE = 17;
		
	// font size of the component's value
	private final int PHONE_COMPONENT_VALUE_FONT_SIZE = 16;
	private final int TABLET_COMPONENT_VALUE_FONT_SIZE = 20;
	
	// font size of the zone's name
	private final int PHONE_ZONE_FONT_SIZE = 20;
	private final int TABLET_ZONE_FONT_SIZE = 25;

	// number of components per line
	private final int PHONE_NUMBER_OF_COMPONENTS_PER_LINE = 3;
	private final int TABLET_NUMBER_OF_COMPONENTS_PER_LINE = 4;
	
	// whether the thread reads values from the serveur; volatile, as the paused loop spins on it
	private volatile Boolean update = true;
	
	/* Getters & Setters */
	public Serveur getServeur() {
		return serveur;
	}

	public void setServeur(Serveur serveur) {
		this.serveur = serveur;
	}
	
	// return true if we have a serveur
	public boolean withServeur() {
		return (serveur != null);
	}

	public List<AutomateIMO> getAutomates() {
		return automates;
	}

	public void setAutomates(List<AutomateIMO> automates) {
		this.automates = automates;
	}

	public List<ZoneLayout> getZones() {
		return zones;
	}

	public void setZones(List<ZoneLayout> zones) {
		this.zones = zones;
	}

	// Screen width
	public int screen_width() {
		return width;
	}
	
	// set IHM Context
	public void setIHMContext(Context c) {
		this.ihm = c;
	}
	
	// get IHM Context
	public Context getIHMContext() {
		return this.ihm;
	}
	
	// get component width in pixel
	public int getComponentWidth() {
		// Ratios are of the screen width in pixels; on a 1080 px phone a component is (int)(0.32 ×
		// 1080) = 345 px, and 3 per line take 1035 px.
		return (isTablet) ? (int)(TABLET_COMPONENT_WIDTH_RATIO * width) : (int)(PHONE_COMPONENT_WIDTH_RATIO * width);
	}
	
	// get margin component in pixel
	public int getComponentMargin() {
		// On 1080 px this gives (int)(0.007 × 1080) = 7 px.
		return (int)(COMPONENT_MARGIN_RATIO * width);
	}
	
	// get component value padding
	public int getComponentValuePadding() {
		return (isTablet) ? (int)(TABLET_COMPONENT_VALUE_PADDING_RATIO * width) : (int)(PHONE_COMPONENT_VALUE_PADDING_RATIO * width);
	}
	
	// get component name font size
	public int getComponentNameFontSize() {
		return (isTablet) ? TABLET_COMPONENT_NAME_FONT_SIZE : PHONE_COMPONENT_NAME_FONT_SIZE;
	}
	
	// get component value font size
	public int getComponentValueFontSize() {
		return (isTablet) ? TABLET_COMPONENT_VALUE_FONT_SIZE : PHONE_COMPONENT_VALUE_FONT_SIZE;
	}
	
	// get zone font size
	public int getZoneFontSize() {
		return (isTablet) ? TABLET_ZONE_FONT_SIZE : PHONE_ZONE_FONT_SIZE;
	}
	
	// get number of components per line
	public int getNumberOfComponentsPerLine() {
		return (isTablet) ? TABLET_NUMBER_OF_COMPONENTS_PER_LINE : PHONE_NUMBER_OF_COMPONENTS_PER_LINE;
	}
	
	// to manage resume and stop actions
	private IsAppInFront isAppInFront = new IsAppInFront();
	
	// to be called by activities when they resume
	public void ActivityOnResume() { 
		isAppInFront.ActivityOnResume();
	}

	// to be called by activities when they pause
	public void ActivityOnPause() { 
		isAppInFront.ActivityOnPause();
	}
	
	@Override
	public void onCreate() {
		
	    // this application listens to foreground / background changes
		isAppInFront.setListener(this);

		// get screen width
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		width = metrics.widthPixels;
        
        // get screen diagonal to determine if it's a tablet or not
        double screenInches = Math.hypot(metrics.widthPixels/metrics.xdpi, metrics.heightPixels/metrics.ydpi);
	    // set tablet mode
        isTablet = (screenInches >= 6.7);
	}
	
    /**
     * A server, when set, takes priority and the automates are then not connected directly.
     */
    @Override
    public void onComingToTheForeground() { // when we come to foreground check if we were already connected
    	
    	// check if we have a serveur setup
    	if (withServeur()) { // if we have one
    	
    		// kill the thread first if there was one
    		StopThread();
        	
        	// start a new thread and set our thread variable to this thread
        	if (StartThread()) { // if we are connected
            	Toast.makeText(myApp.this, "Serveur connecté", Toast.LENGTH_SHORT).show();
        	}
        	else { // display error
        		Toast.makeText(myApp.this, "Erreur de connexion au serveur", Toast.LENGTH_SHORT).show();
        	}
    	}
    	else if (automates != null && !(automates.isEmpty())){ // if we have at least one automate
    		
    		String erreur_txt = "";
    		// Starts true and is cleared by any failed automate, so true means every automate
    		// connected.
    		boolean erreur = true;
    		
    		for (AutomateIMO autom : automates) {
    			
    			// kill the thread first if there was one
    			autom.StopThread();
    			
        		if (!autom.StartThread()) {
        			erreur_txt += autom.getName() + "\n";
        			erreur = false;
        		}
    		}
            
    		// if every automate is connected
    		if (erreur) {
    			Toast.makeText(myApp.this, "Automates connectés", Toast.LENGTH_SHORT).show();
    		}
    		else { // display error
    			Toast.makeText(myApp.this, "Erreur de connexion : \n" + erreur_txt, Toast.LENGTH_SHORT).show();
    		}
    		
    	}
    	
    }

    @Override
    public void onGoingToTheBackground() { // when we go to background stop the thread first if there was one and disconnect
    	
    	// if we have a serveur
    	if (withServeur()) {
    		
    		// kill the thread
    		StopThread();
    		
    	}
    	else if (automates != null && !(automates.isEmpty())){ // if we have at least one automate
    		
    		// Same priority as on coming to the foreground: automates are stopped only when there
    		// is no server.
    		for (AutomateIMO a : automates) {
        		// kill the thread
        		a.StopThread();
    		}
    		
    	}
    	
    }
	
	// thread class implementing runnable
	public class ServeurRunnable implements Runnable {
		
		/**
		 * Set from the UI thread and read by the loop thread; volatile, so the loop sees the change
		 * at once.
		 */
		private volatile boolean mFinished = false;
		
		// to finish run
		public void Finish() {
			mFinished = true;
		}
		
		@Override
		public void run() {
			
			// The body of the thread
			
			while (!mFinished) {
				
				// check the connection
				if (serveur.isConnected()) { // if we are connected
					
					// check if we need to read
					if (update) {
						
						// read values from the serveur
						ReadAndApplyValues(serveur.AskForUpdate());
						
						// check if we need to write
						CheckWriting();
					}
				}
				else { // not connected
					
					// check if we are trying to connect
					if (!serveur.isConnecting()) { // if not connecting
					 	
						// wait 2 seconds to not overload the processor 
						try {Thread.sleep(2000);} catch (Exception e) {}
						
						// connect
						serveur.Connect();
					}
				}
				
            }
			
			// we finished the run so disconnect
			serveur.Disconnect();
			
		}		
		
		/* FUNCTIONS */
		
		// read values from the given array and apply them to Serveur variables
		public void ReadAndApplyValues(String[] values) {
			
			try {
				int i = 0;
				String[] splitedValues;
				for (AutomateIMO autom : automates) {
					
					// Each automate's block starts with one extra value that is skipped. Values
					// then follow in a fixed order: ETOR, EAnalog, Temperature, Chauffage,
					// Lumiere, Volet, VMC; the server response must use the same order.
					i++;
					
					// update ETOR
					for (E_TOR obj : autom.getListETOR()) {
						obj.ApplyServerReadValue("1".equals(values[i]));
						i++;
					}
					
					// update EAnalog
					for (E_Analog obj : autom.getListEAnalog()) {
						obj.ApplyServerReadValue(values[i]);
						i++;
					}
					
					// update Temperature
					for (Temperature obj : autom.getListTemperature()) {
						obj.ApplyServerReadValue(values[i]);
						i++;
					}
					
					// update Chauffage
					for (Chauffage obj : autom.getListChauffage()) {   
					
						// Each Chauffage uses two slots: the current value, then a '-'-separated
						// setpoint string.
						obj.ApplyServerReadValue(values[i]);
						i++;
						
						// split the given value on '-'
						splitedValues = values[i].split("-");
						// apply values
						obj.ApplyServerReadValueConsigne(splitedValues);
						i++;
					}
					
					// update Lumiere
					for (Lumiere obj : autom.getListLumiere()) {
						obj.ApplyServerReadValue("1".equals(values[i]));
						i++;
					}
					
					// update Volet
					for (Volet obj : autom.getListVolet()) {
						obj.ApplyServerReadValue("1".equals(values[i]));
						i++;
					}
					
					// update VMC
					for (VMC obj : autom.getListVMC()) {
						obj.ApplyServerReadValue("1".equals(values[i]));
						i++;
					}
					
					// The lock values follow only the first automate's block, each taking two
					// slots of which only the first is read.
					if (automates.get(0).equals(autom)) { // if we are in the automate 1, we also need to read the verrous
						
						for (Verrouillage obj : serveur.getVerrous()) {
							obj.ApplyServerReadValue("1".equals(values[i]));
							i+=2;
						}
					}
				}
			}
			catch (Exception e) {
				// Any index or parse error stops the rest of this read; values applied before it
				// are kept.
				Log.e("test", e.toString());
			}
		}
		
		// check if we need to write
		private void CheckWriting() {
			
			// per automate
			for (AutomateIMO autom : automates) {
				
				// chauffage
				try {
					for (Chauffage ch : autom.getListChauffage()) {
						// Each pending flag is cleared only after its send returns; an exception
						// leaves it set so it is retried next pass.
						if (ch.get_aForcer()) {
							serveur.SendWriteConsigneChauffage(autom.getName(), ch.getName(), "valAForcer", ch.getValForcage(), "aForcer");
							ch.set_aForcer(false);
						}
						if (ch.get_aChangerScn1()) {
							serveur.SendWriteConsigneChauffage(autom.getName(), ch.getName(), "valAChangerScn1", ch.getValScn1(), "aChangerScn1");
							ch.set_aChangerScn1(false);
						}
						if (ch.get_aChangerScn2()) {
							serveur.SendWriteConsigneChauffage(autom.getName(), ch.getName(), "valAChangerScn2", ch.getValScn2(), "aChangerScn2");
							ch.set_aChangerScn2(false);
						}
						if (ch.get_aChangerScn3()) {
							serveur.SendWriteConsigneChauffage(autom.getName(), ch.getName(), "valAChangerScn3", ch.getValScn3(), "aChangerScn3");
							ch.set_aChangerScn3(false);
						}
					}
				}
				catch (Exception e) {}
				
				// lights
				try {
					for (Lumiere l : autom.getListLumiere()) {
						if (l.get_aEcrire()) {
							serveur.SendWriteCommand(autom.getName(),  l.getType(), l.getName(), l.getVoie());
							l.set_aEcrire(false);     				
						}
					}
				}
				catch (Exception e) {Log.e("test", "l : " + e.getMessage());}
				
				// volets
				try {
					for (Volet v : autom.getListVolet()) {
						if (v.get_aEcrire()) {
							serveur.SendWriteCommand(autom.getName(),  v.getType(), v.getName(), v.getVoie());
							v.set_aEcrire(false);     				
						}
					}
				}
				catch (Exception e) {Log.e("test", "v : " + e.getMessage());}
				
				// vmc
				try {
					for (VMC v : autom.getListVMC()) {
						if (v.get_aEcrire()) {
							serveur.SendWriteCommand(autom.getName(),  v.getType(), v.getName(), v.getVoie());
							v.set_aEcrire(false);     				
						}
					}
				}
				catch (Exception e) {Log.e("test", "vmc : " + e.getMessage());}				
			}
		}
	}

	public boolean StartThread() {
		
		// check if we are connected
		if (serveur.Connect()) {
			
			// create runnable content
			mRunnable = new ServeurRunnable();
			
			// start a new thread to check server's informations
			Thread thread = new Thread(mRunnable);
			
			// start it
			thread.start();
			
			return true;
			
		}
		else {
			return false;
		}
	}
	
	public void StopThread() {
		try { // finish the run loop of the thread
			// Before the first start mRunnable is null; the resulting exception is swallowed so
			// stopping is a no-op.
			mRunnable.Finish();
		}
		catch (Exception e) { // thread doesn't exist
		}
	}
	
	public void StartUpdating() {
		// Only pauses reading and writing in the loop; the connection and loop keep running.
		update = true;
	}
	
	public void StopUpdating() {
		update = false;
	}
	
}
