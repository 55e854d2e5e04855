/*
 * Keeps the component lists of one controller in step with it over a TCP socket and a checksummed
 * text protocol. StartThread connects, then runs AutomateRunnable on its own thread: while
 * connected, it reads each group with one bulk request, gives each component its value by voie,
 * and after every group sends the writes that components have flagged. Each request goes through
 * Send, which frames it, waits for the reply and returns its data or throws. The connected flag,
 * set by Connect, Disconnect and by Send on a lost link, decides whether the loop polls or
 * reconnects; StopThread ends the loop after the current pass.
 */
package com.melvirex.webdatadomo.IMO;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import com.melvirex.webdatadomo.Custom_Controls.ListComposants;
import com.melvirex.webdatadomo.Variables.Automates.Chauffage;
import com.melvirex.webdatadomo.Variables.Automates.E_Analog;
import com.melvirex.webdatadomo.Variables.Automates.E_TOR;
import com.melvirex.webdatadomo.Variables.Automates.Lumiere;
import com.melvirex.webdatadomo.Variables.Automates.Temperature;
import com.melvirex.webdatadomo.Variables.Automates.VMC;
import com.melvirex.webdatadomo.Variables.Automates.Volet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class AutomateIMO {

    // Threading
    public class AutomateRunnable implements Runnable {

        /**
         * Volatile, so the polling thread sees Finish() at once.
         */
        public volatile boolean mFinished = false;

        /**
         * Only sets the flag: the loop sees it at its next check, after the pass under way, and
         * then calls Disconnect.
         */
        public void Finish() {
        	mFinished = true;
        }

        /**
         * Each group has its own try, so a failed or short reply skips only that group, and
         * CheckWriting after every group sends a pending command within one read rather than one
         * full pass. When not connected, the loop calls Connect, which blocks until the attempt
         * ends.
         */
        @Override
        public void run() {
        	// consulter les infos de l'API
            while (!mFinished) {
            	if ( isConnected() ) {
            		if (! getListETOR().isEmpty()) {
            			try {
		            		boolean[] rep = ReadAllI();
		            		for (E_TOR e : getListETOR() ) {
		            			// Voie is 1-based: voie "1" takes rep[0]. A voie of 0 or above nbI
		            			// throws, and the catch then skips the components after it in this
		            			// group.
		            			e.ApplyReadValue(rep[Integer.parseInt(e.getVoie()) - 1]);
		                    }
            			}
            			catch (Exception e) {}
            		}
            		CheckWriting();
            		try {
	            		if (! getListEAnalog().isEmpty()) {
	                		String[] rep = ReadAllAnalog();
	                		for (E_Analog ea : getListEAnalog() ) {
	                			ea.ApplyReadValue(rep[Integer.parseInt(ea.getVoie()) - 1]);
	                        }
	                    }
            		}
            		catch (Exception e) {}
            		CheckWriting();
            		try {
	            		if ((! getListTemperature().isEmpty()) || (! getListChauffage().isEmpty())) {
	                		String[] rep = ReadAllTemp();
	                		String[] rep_consigne = null;
	                		if ( ! getListChauffage().isEmpty() ) {
	                			// Setpoints are read only when heaters exist; "13" is hex for 19
	                			// registers, which ReadAllDR fetches in two requests of 16 and 3.
	                			rep_consigne = ReadAllDR("13");
	                		}
	                		for (Temperature pt : getListTemperature() ) {
	                			pt.ApplyReadValue(rep[Integer.parseInt(pt.getVoie()) - 1]);
	                        }
	                		for (Chauffage ch : getListChauffage() ) {
	                			ch.ApplyReadValue(rep[Integer.parseInt(ch.getVoie()) - 1]);
	                			// Each heater is handed the whole setpoint array, not one entry
	                			// picked by voie.
	                			ch.ApplyReadValueConsigne(rep_consigne);
	                        }
	                    }
            		}
            		catch (Exception e) {}
            		CheckWriting();
            		try {
	            		if (! getListLumiere().isEmpty()) {
	                		boolean[] rep = ReadAllQ();
	                		for (Lumiere l: getListLumiere()) {
	                			l.ApplyReadValue(rep[Integer.parseInt(l.getVoie()) - 1]);
	                        }
	                    }
            		}
            		catch (Exception e) {}
            		CheckWriting();
            		try {
	            		if (! getListVolet().isEmpty()) {
	                		boolean[] rep = ReadAllM();
	                		for (Volet v: getListVolet()) {
	                			// Shutter voies are parsed as hex, unlike the others: voie "0A"
	                			// reads rep[9]. rep holds nbM = 63 entries, so voies 01 to 3F fit.
	                			v.ApplyReadValue(rep[Integer.parseInt(v.getVoie(),16) - 1]);
	                        }
	                    }
            		}
            		catch (Exception e) {}
            		CheckWriting();
            		try {
	            		if (! getListVMC().isEmpty()) {
	                		// Ventilation units read the same output bits as the lights, so this
	                		// is a second CRQ request in the same pass.
	                		boolean[] rep = ReadAllQ();
	                		for (VMC v: getListVMC()) {
	                			v.ApplyReadValue(rep[Integer.parseInt(v.getVoie()) - 1]);
	                        }
	            		}
            		}
            		catch (Exception e) {}
            		CheckWriting();
            		
            	}
            	else {
            		// connecting is static, so while any controller's attempt is under way this
            		// loop skips the pause and Connect and checks again at once.
            		if (! connecting) {
            			try
            			{
            				Thread.sleep(2000);
            			}
            			catch(Exception ex) {
            				
            			}
            			Connect();
            		}
            	}
            }
            Disconnect();
        }
        
        /**
         * A flag is cleared only when the controller acknowledges with '#' as the second character
         * of its reply, so a refused or failed write is sent again at the next call.
         */
        private void CheckWriting() {
//    		ECRITURE
    		for ( Chauffage ch : getListChauffage() ) {
    			if ( ch.get_aForcer() ) {
    				try {
    					// ecrire la valeur forcee
    					if (WriteDR(ch.getNumForcage(), ch.getValForcage()) && WriteN("25", true)) {
    						ch.set_aForcer(false);
    					}
    				}
    				catch(Exception ex) {
    					
    				}
    			}
    			// Each scenario value is written and cleared on its own, so one refused write does
    			// not hold back the others.
    			if ( ch.get_aChangerScn1() ) {
    				try {
    					if (WriteDR(ch.getNumScn1(), ch.getValScn1())) {
    						ch.set_aChangerScn1(false);
    					}
    				}
    				catch(Exception ex) {
    					
    				}
    			}
    			if ( ch.get_aChangerScn2() ) {
    				try {
    					if (WriteDR(ch.getNumScn2(), ch.getValScn2())) {
    						ch.set_aChangerScn2(false);
    					}
    				}
    				catch(Exception ex) {
    					
    				}
    			}
    			if ( ch.get_aChangerScn3() ) {
    				try {
    					if (WriteDR(ch.getNumScn3(), ch.getValScn3())) {
    						ch.set_aChangerScn3(false);
    					}
    				}
    				catch(Exception ex) {
    					
    				}
    			}
    		}
    		
    		for ( Lumiere l : getListLumiere() ) {
    			if ( l.get_aEcrire() ) {
    				try {
    					// Toggles the light: reads bit N at its voie, writes the inverse, then
    					// rereads output Q so the state shown is what the controller now reports.
    					// Ventilation units below use the same toggle.
    					if (WriteN(l.getVoie(), ! ReadN(l.getVoie())) ) {
    						l.ApplyReadValue(ReadQ(l.getVoie()));
    						l.set_aEcrire(false);
    					}
    				}
    				catch(Exception ex) {
    					
    				}
    			}
    		}
    		
    		for ( Volet v : getListVolet() ) {
    			if ( v.get_aEcrire() ) {
    				try {
    					// An open shutter goes down, a closed one up; the state is reread
    					// whatever the outcome.
    					if (v.get_value()) {
    						if ( WriteN(v.get_down(), true) ) {
    							v.set_aEcrire(false);
    						}
    					}
    					else if (WriteN(v.get_up(), true)) {
    						v.set_aEcrire(false);
    					}
    					v.ApplyReadValue(ReadM(v.getVoie()));
    				}
    				catch(Exception ex) {
    					
    				}
    			}
    		}
    		
    		for ( VMC v : getListVMC() ) {
    			if ( v.get_aEcrire() ) {
    				try {
    					if (WriteN(v.getVoie(), ! ReadN(v.getVoie())) ) {
    						v.ApplyReadValue(ReadQ(v.getVoie()));
    						v.set_aEcrire(false);
    					}
    				}
    				catch(Exception ex) {
    					
    				}
    			}
    		}			
			
        }
    }

    // Connection
    private static boolean connecting = false;

    
    // Attributes Xml	
    private String name, ip, port;
    public String getName() {return name;}
    public String getIP() {return ip;}
    public String getPort() {return port;}

    // Zones
    private List<String> zones = new ArrayList<String>();

    public void addZone(String zone) {
             this.zones.add(zone);
    }

    public List<String> getZones() {
             return zones;
    }

    // Composants    
    private ListComposants<E_TOR> listETOR = new ListComposants<E_TOR>();
    /**
     * Kept sorted by decimal voie through ListComposants.add; the getters return these lists
     * themselves, and the polling thread walks them on every pass.
     */
    private ListComposants<E_Analog> listEAnalog = new ListComposants<E_Analog>();    
    private ListComposants<Temperature> listTemperature = new ListComposants<Temperature>();
    private ListComposants<Chauffage> listChauffage = new ListComposants<Chauffage>();    
    private ListComposants<Lumiere> listLumiere = new ListComposants<Lumiere>();
    private ListComposants<Volet> listVolet = new ListComposants<Volet>();
    private ListComposants<VMC> listVMC = new ListComposants<VMC>();

    public ListComposants<E_TOR> getListETOR() {
             return listETOR;
    }
    
    public ListComposants<E_Analog> getListEAnalog() {
             return listEAnalog;
    }

    public ListComposants<Temperature> getListTemperature()
    {
             return listTemperature;
    }
    
    public ListComposants<Chauffage> getListChauffage() {
           return listChauffage;
    }
    
    public ListComposants<Lumiere> getListLumiere() {
           return listLumiere;
    }

    public ListComposants<Volet> getListVolet() {
           return listVolet;
    }

    public ListComposants<VMC> getListVMC() {
           return listVMC;
    }

    /**
     * Each controller's own sizes, from its attributes in config.xml.
     */
    private int nbI, nbAnalog, nbTemp, nbQ;
    /**
     * Reply lengths in characters: one per binary input or output, 8 per analog value and 6 per
     * temperature. The constructor replaces the input and output defaults.
     */
    private int lgTrameI = 8, lgAnalog = 0x08, lgTemp = 0x06, lgTrameAnalog, lgTrameTemp, lgTrameQ = 8;    
    /**
     * Static, so every controller uses 63 bits for M and N, and ReadAllM and ReadAllN expect
     * exactly that many characters.
     */
    private static int nbM = 63 , lgTrameM = 63;
    private static int nbN = 63 , lgTrameN = 63;

    /**
     * A data register takes 6 characters, and ReadAllDR asks for at most 16 registers per request.
     */
    private static int lgDR = 6, nbDRMaxParTrame = 16;

    // Connection
    private volatile boolean connected = false;
    public boolean isConnected() {		return connected; }
    
    // Attributes Runtime
    private Socket socket = new Socket();
    private BufferedReader in = null;
    private BufferedWriter out = null;
    private AutomateRunnable mRunnable;
    
    private static final String debutTrame = Character.toString((char)2), finTrame = Character.toString((char)3);

    /**
     * Counts arrive as decimal strings and throw NumberFormatException on other text. Reply
     * lengths follow from them: 4 analog inputs give lgTrameAnalog 32, and 3 probes give
     * lgTrameTemp 18.
     */
    public AutomateIMO(String name, String ip, String port, String nbE, String nbEA, String nbPT, String nbS) {
             this.name = name;
             this.ip = ip;
             this.port = port;

             this.nbI = Integer.parseInt(nbE);
             this.nbAnalog = Integer.parseInt(nbEA);
             this.nbTemp = Integer.parseInt(nbPT);
             this.nbQ = Integer.parseInt(nbS);
             
             this.lgTrameI = nbI;
             this.lgTrameAnalog = nbAnalog * lgAnalog;
             this.lgTrameTemp = nbTemp * lgTemp;
             this.lgTrameQ = nbQ;
    }

    /**
     * Blocks the caller through task.get() until the attempt, with its 2 s connect timeout, ends,
     * and returns its outcome. connecting is reset only later, in onPostExecute on the main
     * thread, so the polling loop starts no second attempt meanwhile.
     */
    public boolean Connect() {
    	
    	connecting = true;
    	
    	AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
    	    @Override
    	    protected Boolean doInBackground(Void... arg0) {
                boolean b;
    	        try {
                	// A new socket for each attempt, because a closed or failed Socket cannot be
                	// connected again.
                	socket = new Socket();
                	socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)),2000);      
        		    in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        		    out = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
        		    b= true;
                }
    	        catch (Exception e) {
                    socket = null;
        			b = false;
                }
    	        return b;
    	    }

    	    protected void onPostExecute(Boolean success) {
    	    	connecting = false;
    	    	connected = success;
    	    }
    	}.execute();
    	
    	try {
    		// the outcome of this attempt, before onPostExecute runs on the main thread
    		connected = task.get();
    	}
    	catch (Exception e) {}
    	return connected;
    }
    
    /**
     * Returns at once: the shutdown and close run in the background, and connected turns false
     * only when onPostExecute runs. Any error, as on a socket left null by a failed Connect, is
     * ignored.
     */
    public void Disconnect() {
           	
    	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
    	    @Override
    	    protected Void doInBackground(Void... arg0) {
    	        try {
                	socket.shutdownInput();
                	socket.shutdownOutput();
                	socket.close();
                }
    	        catch (Exception e) { }
    	        return null;
    	    }

    	    protected void onPostExecute(Void success) {
    	    	connected = false;
    	    }
    	}.execute();
    }

    /**
     * Polling starts only if this first connection succeeds; otherwise no thread exists, and a
     * later StartThread call is needed to try again.
     */
    public boolean StartThread() {
        if (Connect()) {
            mRunnable = new AutomateRunnable();
            new Thread(mRunnable).start();
            return true;
        }
        return false;
    }

    /**
     * If no thread was ever started, mRunnable is null and the exception is ignored, so this does
     * nothing.
     */
    public void StopThread() {
        try {
            mRunnable.Finish();
        } catch (Exception e) {
        }
    }


    /**
     * The checksum is the sum of the character codes modulo 256, as two uppercase hex digits: "AB"
     * gives 65 + 66 = 131, so "83".
     */
    @SuppressLint("DefaultLocale")
	public String ComputeCRC(String cmd) {
           int crc = 0;
           for (int i = 0; i < cmd.length(); i++) {
               crc += cmd.charAt(i);
           }          
           return String.format("%02X", (crc % 256));
    }


    /**
     * The frame is STX, "?011", the command, the voie and, for writes, "1" or "0", followed by the
     * checksum of all that and then ETX. With lgData it returns the lgData characters just before
     * the reply's checksum; without it, it returns the whole reply. A bad checksum, a reply too
     * short or any other failure ends in Exception("Error").
     */
    public String Send(String cmde, String voie, Boolean donnee, Integer lgData) throws Exception
    {
           String _trame = debutTrame;
          
           _trame += "?011" + cmde + voie + (donnee != null ? (donnee ? "1" : "0") : "");

           _trame += ComputeCRC(_trame) + finTrame;
           final char[] rep = new char[4096];
           String rep_string = new String() ;
           String data = new String();

           try {
                out.write(_trame);
                out.flush();
                // Fixed 250 ms wait, then reads until ETX, as a reply may come in several parts.
                Thread.sleep(250);
                while (!rep_string.contains(finTrame)) {
                    int lus = in.read(rep);
                    if (lus < 0) {
                        throw new IOException("Connexion fermée");
                    }
                    // Copying stops at ETX, so characters after it in the same read are dropped.
                    for (int i = 0; i < lus; i++ ) {
                       rep_string += rep[i];
                       if (rep[i] == finTrame.charAt(0)) {
                    	   break;
                       }
                    }
                }
                
                
                // The reply ends with two checksum characters and ETX; the checksum is computed
                // over everything before them.
                String trame_recue = rep_string.substring(0, rep_string.length() - 3 );
                String CRC = rep_string.substring(rep_string.length() - 3, rep_string.length() - 1 );
                String CRC_calculé = ComputeCRC(trame_recue);

                if (CRC.equals(CRC_calculé) && lgData != null) {
                    final int length = rep_string.length();
                    // Collects backwards from just before the checksum: with lgData 2 and a reply
                    // ending "...10", "4F", ETX, data is "10".
                    for(int i = 0; i < lgData; i++) {
                        data = String.valueOf(rep_string.charAt((length-(i+4)))) + data;
                    }
                }
                else if (CRC.equals(CRC_calculé) && lgData == null) {
                    // Writes get the raw reply, and the Write methods test its second character
                    // for '#'.
                    data = rep_string;
                }
                else data = null;
	  
           }
           catch (IOException e) {
        	   // The link is lost: the loop connects again.
        	   connected = false;
        	   data = null;
           }
           catch( Exception e ) {  data = null; }
           if (data == null) {
        	   throw new Exception("Error");
           }
           
           return data;
          
    }
    
    public boolean[] ReadAllI() throws Exception {
          // One character per input, '1' meaning on; Send returns exactly lgTrameI = nbI
          // characters.
          String rep = Send("CRI","FF",null, lgTrameI);
          boolean[] tab = new boolean[nbI];
          for (int i = 0; i < nbI; i++) {
               tab[i] = rep.charAt(i) == '1';
          }
          return tab;
    }

    public String[] ReadAllAnalog() throws Exception {
          // Splits the reply into nbAnalog fields of 8 characters, returned as raw text;
          // ReadAllTemp does the same with 6-character fields.
          String rep = Send("BRG","0F",null, lgTrameAnalog);
          String[] tab = new String[nbAnalog];
          for (int i = 0; i < nbAnalog; i++) {
               tab[i] = rep.substring(i * lgAnalog, (i + 1) * lgAnalog );
          }
          return tab;
    }

    public String[] ReadAllTemp() throws Exception {
          String rep = Send("HRAT","0104",null, lgTrameTemp);
          String[] tab = new String[nbTemp];
          for (int i = 0; i < nbTemp; i++) {
               tab[i] = rep.substring(i * lgTemp, (i + 1) * lgTemp );
          }
          return tab;
    }

    public boolean[] ReadAllQ() throws Exception
    {
          String rep = Send("CRQ","FF",null, lgTrameQ);
          boolean[] tab = new boolean[nbQ];
          for (int i = 0; i < nbQ; i++) {
               tab[i] = (rep.charAt(i) == '1');
          }
          return tab;
    }

    public boolean ReadQ(String voie) throws Exception {
          // A single bit: the one data character "1" means set. ReadM and ReadN work the same way.
          String rep = Send("CRQ",voie,null, 1);
          return rep.equals("1");
    }

    /**
     * Acknowledged when the reply's second character is '#'; the same test is used for M and N.
     */
    public boolean WriteQ(String voie, boolean valeur) throws Exception {
          String rep = Send("CWQ",voie,valeur,null);
          return rep.charAt(1) == '#';
    }

    public boolean[] ReadAllM() throws Exception
    {
          String rep = Send("CRM","FF",null, lgTrameM);
          boolean[] tab = new boolean[nbM];
          for (int i = 0; i < nbM; i++) {
               tab[i] = (rep.charAt(i) == '1');
          }
          return tab;
    }

    public boolean ReadM(String voie) throws Exception {
          String rep = Send("CRM",voie,null, 1);
          return rep.equals("1");
    }

    public boolean WriteM(String voie, boolean valeur) throws Exception {
          String rep = Send("CWM",voie,valeur,null);
          return rep.charAt(1) == '#';
    }
    
    public boolean[] ReadAllN() throws Exception
    {
          String rep = Send("CRN","FF",null, lgTrameN);
          boolean[] tab = new boolean[nbN];
          for (int i = 0; i < nbN; i++) {
               tab[i] = (rep.charAt(i) == '1');
          }
          return tab;
    }

    public boolean ReadN(String voie) throws Exception {
          String rep = Send("CRN",voie,null, 1);
          return rep.equals("1");
    }

    public boolean WriteN(String voie, boolean valeur) throws Exception {
          String rep = Send("CWN",voie,valeur,null);
          return rep.charAt(1) == '#';
    }
    
    /**
     * Reads registers 1 to dernierDR (hex) in requests of at most 16. For "13", which is 19, it
     * sends "HRDR01" with count "10" (96 characters) and "HRDR11" with count "03" (18 characters).
     * Each 6-digit field is divided by 10, so "000215" becomes "21.5".
     */
    public String[] ReadAllDR(String dernierDR) throws Exception {
    	
		String nbDRHex = String.format("%02X", nbDRMaxParTrame);
        int nbDR = Integer.parseInt(dernierDR,16);
        int nbTrameAvecMaxDR = nbDR / nbDRMaxParTrame;
        String rep=new String();
        for(int i=0; i<nbTrameAvecMaxDR; i++) {
        	String premierDRHex = String.format("%02X", (nbDRMaxParTrame * i + 1));
        	rep += Send("HRDR"+premierDRHex, nbDRHex, null, nbDRMaxParTrame * lgDR);
        }
        // When nbDR is a multiple of 16, this is 0, and a final request with count "00" still goes
        // out, expecting no data.
        int nbDRRestant = nbDR - nbDRMaxParTrame * nbTrameAvecMaxDR;
        String nbDRRestantHex = String.format("%02X", nbDRRestant);
        String premierDRHex = String.format("%02X", nbDR - nbDRRestant + 1);
        rep += Send("HRDR"+premierDRHex, nbDRRestantHex, null, lgDR * nbDRRestant);
        String [] tab = new String[nbDR];
        for (int i = 0; i < nbDR; i++) {
        	tab[i] = Double.toString(Double.parseDouble(rep.substring(i * lgDR, (i + 1) * lgDR ))/10);
        }
        return tab;
    }

    public String ReadDR(String voie) throws Exception {
          // Reads one register: the voie is followed by count "01", and 6 characters come back.
          return Send("HRDR",voie+"01",null,lgDR);
    }

    public boolean WriteDR(String voie, String valeur) throws Exception {
          // Stores tenths as an integer padded to 6 digits: "21.5" gives 215, sent as "000215".
          // Further decimals are truncated, so "21.57" also gives 215.
          String val_s = Integer.toString((int)(Double.parseDouble(valeur)*10));
          for (int i=val_s.length(); i<lgDR; i++)
              val_s="0"+val_s;
          String rep = Send("HWDR",voie+"01"+val_s,null, null);
          return  rep.charAt(1) == '#';
    }

}
