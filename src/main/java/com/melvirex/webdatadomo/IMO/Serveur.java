/*
 * Exchanges text frames with a server over one TCP socket. Fields in a frame are separated by
 * semicolons, and each frame ends with a marker character. Connect must succeed first, because
 * every Send and Ask method uses the in and out streams it opens. A request that expects a reply
 * writes its frame, pauses 10 ms, then gathers text with LireReponse until the marker arrives.
 * Every failed exchange goes through GererErreur, which counts failures and starts Disconnect at
 * the tenth.
 */
package com.melvirex.webdatadomo.IMO;

import android.os.AsyncTask;

import com.melvirex.webdatadomo.Variables.Serveur.Verrouillage;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.List;

public class Serveur
{
	private Socket socket = new Socket();
	/**
	 * A single character with code 3 that closes every frame written and marks the end of every
	 * reply read.
	 */
	private static final String finTrame = Character.toString((char) 3);
	private InputStreamReader in = null;
	private OutputStreamWriter out = null;
	/**
	 * Failures counted by GererErreur; reset to zero once a Disconnect finishes.
	 */
	private int erreurs = 0;
	/**
	 * True only while Connect is running its attempt.
	 */
	private boolean connecting = false;
	private boolean connected = false;
	
	private String ip;
	private String port;
	
	/**
	 * Only stored and returned here; this class does not read it.
	 */
	private List<Verrouillage> verrous;
	
	public Serveur(String pIP, String pPort)
	{
		ip = pIP;
		port = pPort;
	}
	
	public boolean isConnecting()
	{
		return connecting;
	}
	
	public boolean isConnected()
	{
		return connected;
	}
	
	public void setVerrous(List<Verrouillage> ver)
	{
		verrous = ver;
	}
	
	public List<Verrouillage> getVerrous()
	{
		return verrous;
	}
	
	public boolean Connect()
	{	
		connecting = true;
		
        // The socket work runs on its own thread, but join makes the caller wait for it, so
        // Connect returns only after the attempt ends, bounded by the 2000 ms connect timeout.
        Thread t = new Thread(new Runnable() 
        {
			@Override
			public void run() 
			{
				try 
				{
					socket = new Socket();
					socket.connect(new InetSocketAddress(ip, Integer.parseInt(port)), 2000);
					in = new InputStreamReader(socket.getInputStream());
					out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
					connected = true;
				} 
				catch (Exception e) 
				{
					// A failed connect, including a port that is no number, leaves socket null and
					// connected false.
					socket = null;
					connected = false;
				} 
			}
		});
        
        t.start();
        
        try { t.join(); } catch (Exception e) {}
        
        connecting = false;
        
        return connected;
	}
	
	public void Disconnect()
	{
        // Shutdown runs in the background. connected and erreurs are reset only in onPostExecute,
        // so isConnected stays true until the close has been tried. Errors such as a null socket
        // after a failed Connect are ignored.
        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... arg0) 
            {
                try 
                {
                	socket.shutdownInput();
    				socket.shutdownOutput();
    				socket.close();
                }
                catch (Exception e) 
                {
                }
                
                return null;
            }

            @Override
            protected void onPostExecute(Void success) 
            {
            	connected = false;
            	erreurs = 0;
            }
        }.execute();
	}
	
	public String getIP()
	{
		return ip;
	}
	
	public String getPort()
	{
		return port;
	}
	
	public String[] AskForUpdate()
	{
		String[] rep_array = null;
		
		try
		{
			out.write(("update" + finTrame).toCharArray());
			out.flush();
			Thread.sleep(10);
			String rep_string = LireReponse();
			// Keeps text up to and including the last marker and drops anything after it. For a
			// reply of "12;34;" plus the marker, split gives "12", "34" and a last element holding
			// the marker alone.
			rep_string = rep_string.substring(0, rep_string.lastIndexOf(finTrame) + 1);
			rep_array = rep_string.split(";");
		}
		catch (Exception e)
		{
			GererErreur();
		}
		
		// Null when writing or reading failed.
		return rep_array;
	}
	
	public void SendWriteCommand(String nomAutomate, String type, String nomComposant, String voie)
	{
		try
		{
			out.write("aEcrireComposantAutomate;" + nomAutomate + ";" + type + ";" + nomComposant + ";" + voie + ";" + finTrame);
			out.flush();
		}
		catch (Exception ex)
		{
			GererErreur();
		}
	}
	
	public Boolean SendLockPasswordVerification(String nomComposant, String code) throws SecurityException
	{
		Boolean code_bon = null;
		
		try
		{
			out.write("verifierCodeVerrou;" + nomComposant + ";" + code + ";" + finTrame);
			out.flush();
			Thread.sleep(10);
			
			String rep_string = LireReponse();
			rep_string = rep_string.substring(0, rep_string.lastIndexOf(finTrame) + 1);
			
			if (rep_string.startsWith("Error"))
			{
				throw new SecurityException("Problème");
			}
			else
			{				
				// Only a first field equal to "true", ignoring case, gives true; any other text
				// gives false.
				code_bon = Boolean.parseBoolean(rep_string.split(";")[0]);
			}
		}
		catch (SecurityException ex)
		{
			throw ex;
		}
		catch (Exception ex)
		{
			// the link's failure is a problem too, not a wrong code
			GererErreur();
			throw new SecurityException("Problème");
		}
		
		return code_bon;
	}
	
	public void SendWriteLockCommand(String nomComposant) throws SecurityException
	{
		try
		{
			out.write("aEcrireVerrou;" + nomComposant + ";" + finTrame);
			out.flush();
		}
		catch (Exception ex)
		{
			GererErreur();
			throw new SecurityException("Problème");
		}
	}
	
	public void SendWriteConsigneChauffage(String nomAutomate, String nomComposant, String nomVariable, String valeurVariable, String nomVariableAEcrire)
	{
		try
		{
			out.write(("aEcrireConsigneChauffage" + 
				";" + nomAutomate + 
				";" + nomComposant + 
				";" + nomVariable + 
				";" + valeurVariable + 
				";" + nomVariableAEcrire + 
				";" + finTrame).toCharArray());
			
			out.flush();
		}
		catch (Exception e)
		{
			GererErreur();
		}
	}
	
	// reads a reply up to its closing character, which may come in several parts
	private String LireReponse() throws IOException
	{
		char[] rep = new char[4096];
		String rep_string = "";
		while (!rep_string.contains(finTrame))
		{
			int lus = in.read(rep);
			// A stream closed before the marker arrives throws, and callers handle it like any
			// other failure.
			if (lus < 0)
			{
				throw new IOException("Connexion fermée");
			}
			rep_string += new String(rep, 0, lus);
		}
		return rep_string;
	}
	
	private void GererErreur()
	{
		erreurs++;
		
		// The tenth failure starts Disconnect, whose onPostExecute then resets the count to zero.
		if (erreurs == 10)
		{
			Disconnect();
		}
	}
}
