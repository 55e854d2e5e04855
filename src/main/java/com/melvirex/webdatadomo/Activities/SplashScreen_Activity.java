/*
 * Loads the user's home automation setup and then opens the main screen. After a Google Play
 * services check, a background task gets or obtains a GCM registration ID, checks the stored login
 * and password against a MySQL clients table, downloads the user's config.xml over FTP to external
 * storage and parses it with JDOM into a server, locks, controllers and their input/output
 * variables. If the phone's ID is missing from the file it is appended and the file is uploaded
 * again, then one ZoneLayout is built per distinct zone. The lists are fields filled by the worker
 * thread and read in onPostExecute, which hands them to the application and starts IHM_Activity,
 * or shows an error dialog offering to change credentials or quit.
 */
package com.melvirex.webdatadomo.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.melvirex.webdatadomo.Custom_Controls.ZoneLayout;
import com.melvirex.webdatadomo.IMO.AutomateIMO;
import com.melvirex.webdatadomo.IMO.Serveur;
import com.melvirex.webdatadomo.R;
import com.melvirex.webdatadomo.Variables.Automates.Chauffage;
import com.melvirex.webdatadomo.Variables.Automates.E_Analog;
import com.melvirex.webdatadomo.Variables.Automates.E_TOR;
import com.melvirex.webdatadomo.Variables.Automates.Lumiere;
import com.melvirex.webdatadomo.Variables.Automates.Temperature;
import com.melvirex.webdatadomo.Variables.Automates.VMC;
import com.melvirex.webdatadomo.Variables.Automates.Volet;
import com.melvirex.webdatadomo.Variables.Serveur.Verrouillage;
import com.melvirex.webdatadomo.myApp;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.apache.commons.net.ftp.FTPClient;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class SplashScreen_Activity extends Activity {

    /**
     * Static so the static getAppVersion can use it; it is set in onCreate before the task starts,
     * and the task relies on that.
     */
    private static Context context;
    private myApp app;
    private SharedPreferences prefs;

    /**
     * Request code given to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Keys in the default SharedPreferences holding the GCM ID and the versionCode it was obtained
     * under.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Sender identifier passed to GoogleCloudMessaging.register.
     */
    private static final String SENDER_ID = "<GCM_SENDER_ID>";

    private String registeredID;

    private Serveur serveur;
    /**
     * Filled by the background task; the locks are only attached to the server if a Serveur
     * element exists.
     */
    private List<Verrouillage> verrous= new ArrayList<Verrouillage>();
    private List<AutomateIMO> automates = new ArrayList<AutomateIMO>();
    private List<ZoneLayout> zones_lay = new ArrayList<ZoneLayout>();
    /**
     * Every non-empty zone name in discovery order, duplicates included; zones_lay ends up with
     * one layout per distinct name.
     */
    private List<String> zones= new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_activity);

        // When this returns false, nothing else runs: the activity has either shown a resolution
        // dialog or finished.
        if(CheckPlayServices()) {
            app = (myApp) getApplication();
            context = getApplicationContext();
            this.prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Connexion au site et extraction des infos à partir du fichier config.xml
            AsyncTask<Void, Void, Exception> tache = new AsyncTask<Void, Void, Exception>() {
                // Every failure is returned rather than thrown, so onPostExecute on the UI thread
                // can show its message; null means success.
                @Override protected Exception doInBackground(Void... params) {
                    try {
                        Connection con;
                        PreparedStatement stmt;
                        ResultSet rs;

                        // Récupère l'identifiant Google du téléphone
                        registeredID = getRegistrationID();
                        // An empty string means no ID is stored or the app version changed, so a
                        // new ID is requested over the network and saved.
                        if(registeredID.isEmpty()) {
                            registeredID = RegisterID();
                        }

                        // Récupère les identifiants utilisateur
                        String login = prefs.getString("Login", null);
                        // Both are null until the user fills them in the preferences.
                        String pwd = prefs.getString("Password", null);
                        // Adresse de la base clients et du serveur FTP
                        String adresse = prefs.getString("Adresse", "203.0.113.10");

                        // Without both credentials the task goes straight to the message asking
                        // the user to fill them in.
                        if (login != null && pwd != null) {
                            // Vérifie la validité des identifiants
                            try {
                                // Any failure while loading the driver, connecting or querying is
                                // replaced by one generic connection message.
                                Class.forName("com.mysql.jdbc.Driver");
                                con= DriverManager.getConnection("jdbc:mysql://" + adresse + ":3306/webdatasystem_clients", "mysql", "<PASSWORD>");
                                stmt=con.prepareStatement("SELECT * FROM clients WHERE login = ? AND password = ?");
                                stmt.setString(1, login);
                                stmt.setString(2, pwd);
                                rs=stmt.executeQuery();
                            }
                            catch (Exception e) {
                                throw new Exception("Problème de connexion Internet");
                            }

                            // Only the first matching row is read: bloque equal to 1 means
                            // blocked, no row means wrong credentials, and the connection is
                            // closed before either exception.
                            if(rs.next()) {
                                if(rs.getInt("bloque") == 1) { // si client bloqué
                                    con.close();
                                    throw new Exception("Client bloqué");
                                }
                            }
                            else {  // si l'identifiant ou le mot de passe n'est pas le bon
                                con.close();
                                throw new Exception("Identifiants incorrects");
                            }
                            stmt.close();
                            con.close();


                            // Téléchargement du fichier config.xml
                            FTPClient ftp = new FTPClient();
                            FileOutputStream fileOutputStream;

                            // The FTP server lives on the same host as the client database.
                            ftp.connect(adresse);
                            ftp.login("User", "<PASSWORD>");
                            ftp.setFileType(FTPClient.BINARY_FILE_TYPE);
                            // Passive mode makes the client open the data connections.
                            ftp.enterLocalPassiveMode();

                            // Télécharge le fichier config.xml sur la carte SD
                            File path = new File(Environment.getExternalStorageDirectory() + "/webdatasystem/");
                            path.mkdirs();
                            // The false flag truncates any earlier copy; the remote path is the
                            // login followed by /config.xml, so each account has its own folder.
                            fileOutputStream = new FileOutputStream(path+ "/config.xml",false);
                            ftp.retrieveFile(login + "/config.xml", fileOutputStream);
                            fileOutputStream.close();

                            // Récupère le fichier XML depuis la carte SD
                            SAXBuilder builder;
                            Document document;
                            Element racine = null;

                            try {
                                builder = new SAXBuilder();
                                // Parses the local copy just downloaded; parser errors are wrapped
                                // with their own message for the dialog.
                                document = builder.build(new File(Environment.getExternalStorageDirectory(), "/webdatasystem/config.xml"));

                                // On initialise un nouvel élément racine avec l'élément racine du document.
                                racine = document.getRootElement();
                            }
                            catch (Exception e) {
                                throw new Exception("Problème avec le fichier de configuration : \n" + e.getMessage());
                            }
                            // On crée une List contenant tous les enfants de l'élément racine
                            List<Element> list_elements = racine.getChildren();

                            List<String> telephones = new ArrayList<String>();

                            // Variable elements attach to the most recent cPeriphIMO, so each
                            // controller must come before its variables; any other element before
                            // the first controller makes automates.get(-1) throw, and that
                            // exception ends up in the dialog.
                            for (int i = 0; i < list_elements.size(); i++) {
                                Element e = list_elements.get(i);

                                if(e.getName().equals("Serveur")) {
                                    // A later Serveur element replaces an earlier one.
                                    serveur = new Serveur(e.getAttributeValue("IP"), e.getAttributeValue("Port"));
                                }
                                else if(e.getName().equals("Verrouillage")) {
                                    // Locks are collected even without a server element, but are
                                    // only used when one exists.
                                    verrous.add( new Verrouillage(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Verrouillage"), e.getAttributeValue("Deverouillage")));
                                }
                                else if(e.getName().equals("cPeriphIMO")) {
                                    AutomateIMO autom = new AutomateIMO(e.getAttributeValue("Nom"), e.getAttributeValue("IP"), e.getAttributeValue("Port"), e.getAttributeValue("NombreEntrees"), e.getAttributeValue("NombreEntreesAnalogiques"), e.getAttributeValue("NombreTemperatures"), e.getAttributeValue("NombreSorties"));
                                    String zone1 = e.getAttributeValue("Zone1");
                                    String zone2 = e.getAttributeValue("Zone2");
                                    String zone3 = e.getAttributeValue("Zone3");

                                    // Ajoute les zones existantes à la liste de toutes les zones et à la liste de zones de l'automate
                                    if(!zone1.equals("")) {
                                        zones.add(zone1);
                                        autom.addZone(zone1);
                                    }
                                    if(!zone2.equals("")) {
                                        zones.add(zone2);
                                        autom.addZone(zone2);
                                    }
                                    if(!zone3.equals("")) {
                                        zones.add(zone3);
                                        autom.addZone(zone3);
                                    }

                                    automates.add(autom);
                                }
                                else if(e.getName().equals("Telephone")) {
                                    // IDs of the phones already authorised in the configuration.
                                    telephones.add(e.getAttributeValue("ID"));
                                }
                                else {
                                    // Element names matching none of the branches below still
                                    // fetch the last controller but add nothing to it.
                                    AutomateIMO autom = automates.get(automates.size()-1); // Le dernier automate est l'automate actuellement utilisé
                                    if(e.getName().equals("E_TOR")) {
                                        autom.getListETOR().add(new E_TOR(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Zone"),e.getAttributeValue("Visible")));
                                    }
                                    else if(e.getName().equals("E_Analog")) {
                                        autom.getListEAnalog().add(new E_Analog(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Zone"),e.getAttributeValue("Visible")));
                                    }
                                    else if(e.getName().equals("Temperature")) {
                                        autom.getListTemperature().add(new Temperature(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Zone"),e.getAttributeValue("Visible")));
                                    }
                                    else if(e.getName().equals("Chauffage")) {
                                        // Heating variables also receive their controller.
                                        autom.getListChauffage().add(new Chauffage(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Zone"),e.getAttributeValue("Visible"), autom));
                                    }
                                    else if(e.getName().equals("Lumiere")) {
                                        autom.getListLumiere().add(new Lumiere(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Zone"),e.getAttributeValue("Visible")));
                                    }
                                    else if(e.getName().equals("Volet")) {
                                        // Shutters also take their Montee and Descente attributes.
                                        autom.getListVolet().add(new Volet(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Zone"),e.getAttributeValue("Visible"), e.getAttributeValue("Montee"), e.getAttributeValue("Descente")));
                                    }
                                    else if(e.getName().equals("VMC")) {
                                        autom.getListVMC().add(new VMC(SplashScreen_Activity.this, e.getAttributeValue("Nom"), e.getAttributeValue("Voie"), e.getAttributeValue("Zone"),e.getAttributeValue("Visible")));
                                    }
                                }
                            }

                            // Associe la liste des verrous à l'objet serveur s'il y a une IP de serveur
                            if(serveur != null) {
                                serveur.setVerrous(verrous);
                            }

                            // Vérifie si l'identifiant du téléphone est enregistré dans le fichier de configuration
                            if(!telephones.contains(registeredID)) {
                                StringBuilder sb = new StringBuilder();

                                // Ajoute le numéro à la liste des téléphone autorisés dans le fichier config.xml
                                String config_file_path = (Environment.getExternalStorageDirectory() +"/webdatasystem/config.xml");
                                // The "\\A" delimiter makes next() return the whole file as one
                                // token, which is then split on CRLF, so the file must use CRLF
                                // line endings.
                                Scanner s = new Scanner(new FileInputStream(config_file_path)).useDelimiter("\\A");
                                List<String> config = new ArrayList<String>(Arrays.asList(s.next().split("\r\n")));
                                s.close();
                                // Inserted before the last line, which is expected to be the
                                // closing root tag. Example: lines [declaration, <Root>, ...,
                                // </Root>] become [declaration, <Root>, ..., Telephone, </Root>].
                                config.add(config.size()-1, "  <Telephone ID=\"" + registeredID + "\" />");

                                for(String line:config) {
                                    // Every line is written back with CRLF, including the last
                                    // one.
                                    sb.append(line+"\r\n");
                                }

                                // Overwrites the local file using the platform default charset.
                                BufferedWriter bw = new BufferedWriter (new OutputStreamWriter(new FileOutputStream(config_file_path)));
                                bw.write(sb.toString());
                                bw.flush();
                                bw.close();

                                // Upload le fichier config modifié sur le serveur
                                FileInputStream config_in = new FileInputStream(config_file_path);
                                // Replaces the remote copy at the same path; it needs the FTP
                                // session still open, which is why disconnect comes after.
                                ftp.storeFile(login + "/config.xml", config_in);
                                config_in.close();
                            }

                            ftp.disconnect();


                            // Construction des vues des zones
                            for(String zone : zones) {
                                boolean ajouter = true;
                                //L'ajout ne se fait pas si la zone a déjà été enregistrée
                                for(ZoneLayout layout : zones_lay) {
                                    if(zone.equals(layout.getZone())) {
                                        ajouter = false;
                                        break;
                                    }
                                }

                                if(ajouter) {
                                    ZoneLayout zone_lay = new ZoneLayout(SplashScreen_Activity.this, zone);
                                    zones_lay.add(zone_lay);

                                    // Each new layout scans every controller; its visible
                                    // variables in this zone are added in a fixed order of kinds:
                                    // TOR inputs, analog inputs, temperatures, heating, lights,
                                    // shutters, VMC.
                                    for(AutomateIMO autom : automates) {
                                        for(E_TOR item : autom.getListETOR()) {
                                            if(item.getZone().equals(zone_lay.getZone()) && item.isVisible()) {
                                                zone_lay.addVariable(item.getView());
                                            }
                                        }

                                        for(E_Analog item : autom.getListEAnalog()) {
                                            if(item.getZone().equals(zone_lay.getZone()) && item.isVisible()) {
                                                zone_lay.addVariable(item.getView());
                                            }
                                        }

                                        for(Temperature item : autom.getListTemperature()) {
                                            if(item.getZone().equals(zone_lay.getZone()) && item.isVisible()) {
                                                zone_lay.addVariable(item.getView());
                                            }
                                        }

                                        for(Chauffage item : autom.getListChauffage()) {
                                            if(item.getZone().equals(zone_lay.getZone()) && item.isVisible()) {
                                                zone_lay.addVariable(item.getView());
                                            }
                                        }

                                        for(Lumiere item : autom.getListLumiere()) {
                                            if(item.getZone().equals(zone_lay.getZone()) && item.isVisible()) {
                                                zone_lay.addVariable(item.getView());
                                            }
                                        }

                                        for(Volet item : autom.getListVolet()) {
                                            if(item.getZone().equals(zone_lay.getZone()) && item.isVisible()) {
                                                zone_lay.addVariable(item.getView());
                                            }
                                        }

                                        for(VMC item : autom.getListVMC()) {
                                            if(item.getZone().equals(zone_lay.getZone()) && item.isVisible()) {
                                                zone_lay.addVariable(item.getView());
                                            }
                                        }

                                        // Ajoute les verrous à la première zone du premier automate
                                        if(serveur != null) {
                                            for(Verrouillage item : serveur.getVerrous()) {
                                                // Locks go only into the first zone of the first
                                                // controller. Example: if the first controller has
                                                // zones [Salon, Cuisine], every lock view goes into
                                                // the Salon layout and into no other layout.
                                                if(automates.get(0).equals(autom) && autom.getZones().get(0).equals(zone_lay.getZone())) {
                                                    zone_lay.addVariable(item.getView());
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {  // Si les identifiants utilisateur sont vides
                            // Caught below and shown to the user as the dialog message.
                            throw new Exception("Veuillez renseigner votre identifiant et votre mot de passe.");
                        }
                    } catch (Exception e) {
                        // Covers the user-facing messages thrown above as well as any I/O or
                        // parsing error.
                        return e;
                    }
                    return null;
                }

                @Override protected void onPostExecute(Exception e) {
                    if(e==null) {
                        // Must be set before IHM_Activity starts, since its onCreate reads the
                        // zones and server from the application.
                        app.setZones(zones_lay);
                        app.setAutomates(automates);
                        app.setServeur(serveur);

                        // Finishing first keeps the splash screen out of the back stack.
                        finish();
                        overridePendingTransition(0,0);
                        startActivity(new Intent(SplashScreen_Activity.this, IHM_Activity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                    }
                    else {  // Construction de la boite de dialogue si une erreur a été remontée
                        AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreen_Activity.this);
                        // Not cancelable, so the user must pick one of the two buttons.
                        builder.setCancelable(false);
                        builder.setTitle("Erreur");
                        builder.setMessage(e.getMessage());
                        // Si l'utilisateur choisit de modifier ses identifiants:
                        builder.setPositiveButton("Changer", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                                // The "SplashScreen" extra makes Preferences_Activity come back
                                // here on validation, whether or not the credentials changed.
                                startActivity(new Intent(SplashScreen_Activity.this, Preferences_Activity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("from", "SplashScreen"));
                            }
                        });
                        // Ou si il choisit de quitter:
                        builder.setNegativeButton("Quitter", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                }
            };

            // Execute la tache Async uniquement si le téléphone supporte les services Google Play
            tache.execute();
        }
    }

    /**
     * Returns true only when the services report SUCCESS; otherwise it shows the platform's
     * resolution dialog if the error can be fixed by the user, or finishes the activity, and
     * returns false in both cases.
     */
    private boolean CheckPlayServices() {
        // Lancement du check des services Google Play
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(resultCode != ConnectionResult.SUCCESS) {
            // Si les services Google Play sont incompatibles: problème de version de Google Play par ex.
            if(GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {  // Le téléphone n'est pas compatible
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * The stored ID is reused only when it was saved under the current versionCode. Example: saved
     * under 3 while running 4 returns "", which forces a new registration; the MIN_VALUE default
     * makes a first launch mismatch in the same way.
     */
    private String getRegistrationID() throws PackageManager.NameNotFoundException {
        // Vérifie si une version précédente a déjà été enregistrée
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion();
        if (registeredVersion != currentVersion) {
            return "";
        }
        else {
            return prefs.getString(PROPERTY_REG_ID, "");
        }
    }

    private static int getAppVersion() throws PackageManager.NameNotFoundException {
        // Relies on the static context set in onCreate.
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Registration blocks on the network, so it is only called from doInBackground; commit writes
     * the ID and version together before returning.
     */
    private String RegisterID() throws IOException, PackageManager.NameNotFoundException {
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
        String regID = gcm.register(SENDER_ID);
        prefs.edit().putString(PROPERTY_REG_ID, regID).putInt(PROPERTY_APP_VERSION, getAppVersion()).commit();
        return regID;
    }

}
