/*
 * Runs the login screen: it connects to the game daemon through the shared application object,
 * authenticates, creates accounts, requests password recovery and offers client updates. A Handler
 * registered in onResume and removed in onPause receives queued messages and routes them by type
 * to the parse and status methods. Link-status changes decide which buttons are enabled, and
 * reaching the authenticated state opens Lobby. Version data from the daemon sets update flags on
 * the application object; displayUpdates and the update dialog read these flags. AsyncUpdate then
 * downloads a package, checks that its signer matches the installed one, and starts the installer.
 */
package net.melrilor.scrabblet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.melrilor.scrablib.Scrablib;
import net.melrilor.scrablib.XMLEvent;

/**
 * Login activity; its button states are driven by both user clicks and daemon replies, so every
 * action that disables buttons relies on a later reply or status change to enable them again.
 */
public class Auth extends Activity {
	/**
	 * Application object cast in onCreate; it holds credentials, config flags, link status and
	 * update flags, which outlive this activity.
	 */
	private Scrabblet base;
	
	/**
	 * Only receives messages while registered with base, which happens between onResume and
	 * onPause.
	 */
	private Handler authHandler;
	
    private AutoCompleteTextView authLogin;
    private EditText authPassword,createAccountPlayername,createAccountPasswordConfirm;
    private TextView textAuthVersionClient,textAuthBuildDate,
    		textAuthVersionDaemon,textAuthVersionInfo, textAuthMessage,
		    textAuthWordCompareSize;
    private CheckBox configAuthAuto,configAuthReco;
    private RelativeLayout blocConfig;
    private ImageView networkIcon,logo=null;
    private Button buttonConnect, buttonCreateAccount,buttonQuickUpdate,buttonUpdate,
    		buttonCreateAccountCancel,buttonRetreive;
    
    /**
     * Stays 0 if package info cannot be read, and parseXMLDaemon then skips every update
     * comparison.
     */
    private int versionCode=0;
    private String valueBuildDate,valueWordCompare;
    /**
     * False shows the normal login layout; true means the account-creation fields are visible, so
     * the next press of the create button submits the form.
     */
    private boolean statusCreateAccount=false;
    
    /**
     * updateAPK is written by the download task's background step and read by its completion step;
     * both URLs stay null until a version message arrives.
     */
    private String updateAPK, updateDownloadURL, updateQuickDownloadURL;
    /**
     * Null until the update dialog is first opened; onResume refreshes it only while it is
     * showing.
     */
    private Dialog dialogUpdate=null;
    /**
     * Rebuilt by updateDownload for each download; it must exist before AsyncUpdate.onPreExecute
     * shows it.
     */
    private ProgressDialog mProgressDialog;

    private Button dialogUpdateButtonMarket,dialogUpdateButtonDL,dialogUpdateButtonOption;
    private TextView dialogUpdateText,dialogUpdateTextNonApp;
    
    
    /**
     * Inflates the layout, fills the fields from stored values, wires the button listeners and
     * reports the client version and screen size to base.
     */
    @SuppressLint("HandlerLeak")
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        base = (Scrabblet) getApplicationContext();
        
		// Each message type maps to one method; a message without a payload or with an unknown
		// type is ignored.
		authHandler = new Handler() {
			public void handleMessage(Message msg) {
				QueueMessage qm = (QueueMessage) msg.obj;
				if(qm!=null) {
					switch(qm.getType()) {
					    case Scrabblet.HANDLER_TYPE_ERROR:
						    parseXMLError(qm);
						break;
					    case Scrabblet.HANDLER_TYPE_XMLDAEMON:
						    parseXMLDaemon(qm);
						break;
					    case Scrabblet.HANDLER_TYPE_LINKSTATUS:
						    updateLinkStatus(qm.getValue());
						break;
					    // The icon becomes visible on outgoing traffic and hidden on incoming
					    // traffic, so it stays visible from a send until the next receipt.
					    case Scrabblet.HANDLER_TYPE_NETWORK_TRAFFIC:
						    if(networkIcon!=null) {
							    if(qm.getValue()==Scrabblet.NETWORK_TRAFFIC_IN) {
								    networkIcon.setVisibility(android.view.View.GONE);
							    }
							    if(qm.getValue()==Scrabblet.NETWORK_TRAFFIC_OUT) {
								    networkIcon.setVisibility(android.view.View.VISIBLE);
							    }
						    }
						break;
					    case Scrabblet.HANDLER_TYPE_LOADING_WORDCOMPARE:
						    updateLoadingWordCompare(qm.getValue());
						break;
					    case Scrabblet.HANDLER_TYPE_LOADING_WORDCOMPARE_DONE:
						    updateLoadingWordCompareDone(qm.getValue());
						break;
					}	
				}
			}
		};
		
		setContentView(R.layout.activity_auth);
		
		logo = (ImageView) findViewById(R.id.logo);
        networkIcon = (ImageView) findViewById(R.id.network);

        authLogin = (AutoCompleteTextView) findViewById(R.id.authLogin);
        authLogin.setText(base.getAuthLogin());
		// Suggests previously used logins from base as the user types.
		ArrayAdapter<String> aaStr = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,base.getOldEmail());
		authLogin.setAdapter(aaStr);

        authPassword = (EditText) findViewById(R.id.authPassword);
        authPassword.setText(base.getAuthPassword());
        createAccountPasswordConfirm = (EditText) findViewById(R.id.createAccountPasswordConfirm);
        createAccountPlayername = (EditText) findViewById(R.id.createAccountPlayername);
        blocConfig = (RelativeLayout) findViewById(R.id.blocConfig);
    	
		configAuthAuto = (CheckBox) findViewById(R.id.configAuthAuto);
		configAuthReco = (CheckBox) findViewById(R.id.configAuthReco);
		configAuthAuto.setChecked(base.getConfigBoolean(Scrabblet.CONFIG_AUTH_AUTO));
		configAuthReco.setChecked(base.getConfigBoolean(Scrabblet.CONFIG_AUTH_RECO));
		
        buttonConnect = (Button) findViewById(R.id.authButtonConnect);
        buttonCreateAccount = (Button) findViewById(R.id.authButtonCreateAccount);
        buttonRetreive = (Button) findViewById(R.id.authButtonRetreive);
        buttonCreateAccountCancel = (Button) findViewById(R.id.authButtonCreateAccountCancel);
        buttonUpdate = (Button) findViewById(R.id.authButtonUpdate);
        buttonQuickUpdate = (Button) findViewById(R.id.authButtonQuickUpdate);
		
		// textAuthMessage is bound later in onCreate; this is fine because the listeners only run
		// after onCreate returns.
		buttonConnect.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				textAuthMessage.setText("");
				// The auto-auth choice is saved first so that the cancel branch can override it
				// with false.
				base.setConfig(Scrabblet.CONFIG_AUTH_AUTO,configAuthAuto.isChecked());
				// While an attempt is running the button reads "Annuler", so this press cancels
				// the attempt and turns off auto-auth instead of retrying.
				if(base.getLinkStatus()==Link.LINK_STATUS_AUTHTRY) {
					configAuthAuto.setChecked(false);
					base.setConfig(Scrabblet.CONFIG_AUTH_AUTO,false);
					base.disconnect("cancel");
				} else {
					base.setConfig(Scrabblet.CONFIG_AUTH_RECO,configAuthReco.isChecked());
					base.setAuthLogin(authLogin.getText().toString());
					base.setAuthPassword(authPassword.getText().toString());
					// Credentials are stored even when the version is deprecated, but
					// authentication starts only for a supported version.
					if(!base.versionDeprecated) base.authIt(true);		
				}
			}
		});
		
		
		// Works in two steps: the first press swaps in the account fields, and the second press
		// validates and submits them.
		buttonCreateAccount.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!base.versionDeprecated) {
					textAuthMessage.setText("");
					// Si je n'etais pas encore en mode "nouvelle demande de compte"
					if(statusCreateAccount!=true) {
						statusCreateAccount=true;
						
						buttonCreateAccount.setText(getResources().getString(R.string.textCreateAccountSubmit));
						buttonConnect.setVisibility(android.view.View.GONE);
						buttonRetreive.setVisibility(android.view.View.GONE);
						buttonCreateAccountCancel.setVisibility(android.view.View.VISIBLE);
						
						createAccountPasswordConfirm.setVisibility(android.view.View.VISIBLE);
						createAccountPlayername.setVisibility(android.view.View.VISIBLE);
						logo.setVisibility(android.view.View.GONE);
						blocConfig.setVisibility(android.view.View.GONE);
					} else {
						String username=createAccountPlayername.getText().toString(); 
						// Player name must be 3 to 18 characters and password 5 to 31, and the
						// confirmation must match; for example, a two-letter name stops at the
						// first message and nothing is sent.
						if(username==null || username.length()<3 || username.length()>18) {
							textAuthMessage.setText("Le nom de votre Avatar doit faire entre 3 et 18 caracteres de long.");
						} else {
							String pwd=authPassword.getText().toString();
							if(pwd==null || pwd.length()<5 || pwd.length()>31) {
								textAuthMessage.setText("Votre mot de passe doit faire entre 5 et 31 caracteres de long.");
							} else {
								if(!pwd.equals(createAccountPasswordConfirm.getText().toString())) {
									textAuthMessage.setText("Veuillez verifier la confirmation de votre mot de passe.");
								} else {
									
									// Nests the login, password and username elements inside one
									// newaccount element for the daemon.
									StringBuilder sb = new StringBuilder();
									sb.append(XMLEvent.generate("login",authLogin.getText().toString(),true));
									sb.append(XMLEvent.generate("password",authPassword.getText().toString(),true));
									sb.append(XMLEvent.generate("username",createAccountPlayername.getText().toString(),true));
									base.sendXml(XMLEvent.XML_TYPE_DAEMON,XMLEvent.generate("newaccount",sb.toString(),false));
									// Both buttons stay disabled until a newaccount "done" reply
									// or a new-account error enables them again.
									buttonCreateAccount.setEnabled(false);
									buttonCreateAccountCancel.setEnabled(false);
									statusCreateAccount=true;
								}
							}
						}
					}
				}
			}
		});
		
		// Disables the buttons while the request is pending; a retreivepassword "done" reply, a
		// retrieve-password error or a later enabling link status turns them back on.
		buttonRetreive.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				buttonConnect.setEnabled(false);
				buttonCreateAccount.setEnabled(false);
				buttonRetreive.setEnabled(false);
				textAuthMessage.setText("");
				base.sendXml(XMLEvent.XML_TYPE_DAEMON,
						XMLEvent.generate("retreivepassword",authLogin.getText().toString(),true));
			}
		});
		
		// Restores the plain login layout, undoing the first step of the create-account button.
		buttonCreateAccountCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusCreateAccount=false;
				buttonCreateAccount.setText(getResources().getString(R.string.textAuthButtonCreateAccount));
				buttonConnect.setVisibility(android.view.View.VISIBLE);
				buttonRetreive.setVisibility(android.view.View.VISIBLE);
				buttonCreateAccountCancel.setVisibility(android.view.View.GONE);
				createAccountPasswordConfirm.setVisibility(android.view.View.GONE);
				createAccountPlayername.setVisibility(android.view.View.GONE);
				blocConfig.setVisibility(android.view.View.VISIBLE);
				textAuthMessage.setText("");
				logo.setVisibility(android.view.View.VISIBLE);
			}
		});
		
		
		buttonUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialogUpdate();
			}
		});
		// Downloads the small sub-version package directly; the URL is only set once the daemon
		// has sent its version data.
		buttonQuickUpdate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateDownload(updateQuickDownloadURL);
			}
		});

        textAuthMessage = (TextView) findViewById(R.id.textAuthMessage);
        textAuthVersionClient = (TextView) findViewById(R.id.textAuthVersionClient);
        textAuthBuildDate = (TextView) findViewById(R.id.textAuthBuildDate);
        textAuthVersionDaemon = (TextView) findViewById(R.id.textAuthVersionDaemon);
        textAuthVersionInfo = (TextView) findViewById(R.id.textAuthVersionInfo);
        textAuthWordCompareSize = (TextView) findViewById(R.id.textAuthWordCompareSize);
        
		// Stays empty if package info is missing, so an empty version string is reported to base.
		String version = ""; 

		try {
			PackageInfo pinfo = base.getPackageManager().getPackageInfo(base.getPackageName(),0);
			String ver = pinfo.versionName;
			// For example, versionName "1.2" with sub-version 3 gives "Scrabblet 1.2.3 (…)",
			// followed by the version-code constant in parentheses.
			version = String.format("Scrabblet %s.%d (%s)", ver, Scrablib.SCRABBLET_SUBVERSION, Scrabblet.SCRABBLET_VERSION_CODE);
			versionCode = pinfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {}
		
		// Uses the timestamp of the classes.dex entry inside the installed package as the build
		// date; on any failure the build-date text is left as it is.
		try{
			ZipFile zf = new ZipFile(base.getPackageManager().getApplicationInfo(base.getPackageName(), 0).sourceDir);
			ZipEntry ze = zf.getEntry("classes.dex");
			long time = ze.getTime();
			valueBuildDate=SimpleDateFormat.getInstance().format(new Date(time));
			zf.close();
			textAuthBuildDate.setText("BuildDate " + valueBuildDate);
		}catch(Exception e){}

		Point size=base.getScreenSize();		
		// Sends the version with the screen size as width x height, for example "720x1280".
		base.setInfos(version, size.x+"x"+size.y);

        textAuthVersionClient.setText(version);
        
    }

    /**
     * Replays the current link status after registering the handler, so the buttons reflect
     * changes that happened while the activity was paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        Scrabblet.log("Auth.resume");
        base.setHandler(Scrabblet.HANDLER_AUTH,authHandler);
		updateLinkStatus(base.getLinkStatus());
		// Re-checks the install setting, since the user may be returning from the security
		// settings opened by the dialog.
		if(dialogUpdate!=null && dialogUpdate.isShowing()) {
			dialogUpdateRefresh();
		}
		base.isAFK(false);
    }
    
    /**
     * Unregisters before super.onPause so that no handler messages reach a paused screen.
     */
    @Override
    public void onPause() {
        Scrabblet.log("Auth.pause");
        base.unsetHandler(Scrabblet.HANDLER_AUTH);
		base.isAFK(true);
		super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.scrabblet_exitonly, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.quit:
			// Tells the daemon the client is quitting before the process ends.
			base.sendXml(XMLEvent.XML_TYPE_DAEMON,XMLEvent.generate("disc","quit", false));
			exit();
			return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
    /**
     * Finishes the activity and then kills the whole process, which ends every activity and the
     * connection held by base.
     */
    public void exit() {
    	finish();
    	android.os.Process.killProcess(android.os.Process.myPid());
    }
    
	/**
	 * Sets the message text and button states for each link status, then runs displayUpdates so
	 * that a deprecated version disables connect and create again even after a status has enabled
	 * them. A status of -1 changes nothing.
	 */
	protected void updateLinkStatus(int status) {
		if(status==-1) {
			return;
		}
		switch(status) {
		case Link.LINK_STATUS_INIT:
		case Link.LINK_STATUS_DISCONNECTED:
			buttonConnect.setEnabled(false);
			buttonCreateAccount.setEnabled(false);
			buttonRetreive.setEnabled(false);
			textAuthMessage.setText("Tentative de connexion au serveur.");
			break;
		case Link.LINK_STATUS_CONNECTED:
			textAuthMessage.setText("Recuperation d'une clef challenge.");
			break;
		case Link.LINK_STATUS_GOTCHALLENGE:
			textAuthMessage.setText("");
			buttonConnect.setEnabled(true);
			buttonCreateAccount.setEnabled(true);
			buttonRetreive.setEnabled(true);
			break;
		// The connect button becomes a cancel button; its listener detects this same status.
		case Link.LINK_STATUS_AUTHTRY:
			textAuthMessage.setText("Identification en cours.");
			buttonConnect.setText("Annuler");
			buttonCreateAccount.setEnabled(false);
			buttonRetreive.setEnabled(false);
			break;
		case Link.LINK_STATUS_AUTHNEEDED:
			buttonConnect.setText("Se connecter");
			buttonConnect.setEnabled(true);
			buttonCreateAccount.setEnabled(true);
			buttonRetreive.setEnabled(true);
			break;
		case Link.LINK_STATUS_AUTHFAILED:
			buttonConnect.setText("Se connecter");
			buttonCreateAccount.setEnabled(true);
			textAuthMessage.setText("Login ou mot de passe incorrect.");
			buttonRetreive.setEnabled(true);
			// A failed login turns off the stored auto-reconnect flag.
			base.setConfig(Scrabblet.CONFIG_AUTH_RECO,false);
			break;
		// Saves the login to the history used for suggestions, opens Lobby over any activities
		// above it, and closes this screen.
		case Link.LINK_STATUS_AUTHED:
			textAuthMessage.setText("Vous etes maintenant identifie.");
			base.setOldLogin(base.getAuthLogin());
			
			Intent intent = new Intent(this, Lobby.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
			break;
		}
		displayUpdates();		
	}
	
	/**
	 * A full update takes priority: it shows the update button, and if the version is deprecated
	 * it also blocks connect and create. The quick sub-version update is offered only when
	 * installs from outside the store are allowed.
	 */
	private void displayUpdates() {
		if(base.updateAvailable) {
			buttonUpdate.setVisibility(android.view.View.VISIBLE);
			textAuthVersionInfo.setVisibility(android.view.View.VISIBLE);
			
			if(base.versionDeprecated) {
				buttonConnect.setEnabled(false);
				buttonCreateAccount.setEnabled(false);
				textAuthVersionInfo.setText("Cette version de Scrabblet n'est plus valide, merci de telecharger une version plus recente.");
			} else {
				textAuthVersionInfo.setText("Une nouvelle version est disponible");
				buttonUpdate.setText(getResources().getString(R.string.textAuthButtonUpdateOption));
			}
		} else if(base.subVersionAvailable && isNonPlayAppAllowed()) {
			textAuthVersionInfo.setVisibility(android.view.View.VISIBLE);
			textAuthVersionInfo.setText("Une mise a jour minime est disponible en telechargement rapide.");
			buttonQuickUpdate.setVisibility(android.view.View.VISIBLE);
		}
	}

	private void displayBottomLine() {
		if(textAuthWordCompareSize!=null) {
			textAuthWordCompareSize.setText(valueWordCompare);
		}
	}

	/**
	 * For example, a value of 42 shows "Mise en memoire des mots valides : 42%".
	 */
	private void updateLoadingWordCompare(int value) {
		valueWordCompare = "Mise en memoire des mots valides : " + value + "%";
		displayBottomLine();
	}

	/**
	 * After loading finishes, the value is shown as a count of words, not a percentage.
	 */
	private void updateLoadingWordCompareDone(int value) {
		valueWordCompare = "Mots valides : " + value;
		displayBottomLine();
	}

	
	/**
	 * Handles version, newaccount, retreivepassword and disc replies from the daemon.
	 */
	public void parseXMLDaemon(QueueMessage qm) {
		XMLEvent xml = qm.getXML();
		if(xml.isNode("version")) {
			textAuthVersionDaemon.setText("Scrabd v" + xml.node("version").node("scrabd").getString() );
			// With versionCode 20, client 22 and min 21, both the update and deprecated flags are
			// set; with min 19 the update is optional. These flags are only ever set here, never
			// cleared.
			if(versionCode!=0) {
				updateDownloadURL = xml.node("version").node("dl").getString();
				updateQuickDownloadURL = xml.node("version").node("subdl").getString();
				
				if(versionCode<xml.node("version").node("client").getInt()) {
					base.updateAvailable=true;
					if(versionCode<xml.node("version").node("min").getInt()) {
						base.versionDeprecated=true;
					}
				} else {
					// The sub-version is compared only when no full update is needed.
					if(Scrablib.SCRABBLET_SUBVERSION<xml.node("version").node("subversion").getInt()) {
						base.subVersionAvailable=true;
					}
				}
				displayUpdates();
			}
		}
		else if(xml.isNode("newaccount")) {
			// After the account is created, the login layout is restored and authentication starts
			// right away with the entered login and password.
			if(xml.node("newaccount").getString().equalsIgnoreCase("done")) {
				statusCreateAccount=false;
				buttonCreateAccount.setEnabled(true);
				buttonCreateAccountCancel.setEnabled(true);
				
				buttonCreateAccount.setText(getResources().getString(R.string.textAuthButtonCreateAccount));
				createAccountPasswordConfirm.setVisibility(android.view.View.GONE);
				createAccountPlayername.setVisibility(android.view.View.GONE);
				buttonCreateAccountCancel.setVisibility(android.view.View.GONE);
				buttonConnect.setVisibility(android.view.View.VISIBLE);
				buttonRetreive.setVisibility(android.view.View.VISIBLE);
				blocConfig.setVisibility(android.view.View.VISIBLE);
				logo.setVisibility(android.view.View.VISIBLE);
				
				base.setAuthLogin(authLogin.getText().toString());
				base.setAuthPassword(authPassword.getText().toString());
				base.authIt(true);
			}
		}
		else {
			// Both checks below are independent, so each matching node is handled.
			if(xml.isNode("retreivepassword") && xml.node("retreivepassword").getString().equalsIgnoreCase("done")) {
				buttonConnect.setEnabled(true);
				buttonCreateAccount.setEnabled(true);
				buttonRetreive.setEnabled(true);
				textAuthMessage.setText("Votre mot de passe a ete envoye par email");
			}
			if(xml.isNode("disc") && xml.node("disc").getString().equalsIgnoreCase("ghost")) {
				textAuthMessage.setText("Deconnecte par le serveur: GHOST");
			}
		}
	}
            
    /**
     * Re-enables buttons according to the error's category, which may match both checks, then
     * shows the message built from the error code and its four arguments.
     */
    protected void parseXMLError(QueueMessage qm) {
    	XMLEvent xml = qm.getXML();
    	int errcode = xml.node("errcode").getInt();
    	Errors errors = new Errors();
    	if(errors.isNewAccountError(errcode)) {
    		buttonCreateAccount.setEnabled(true);
			buttonCreateAccountCancel.setEnabled(true);
			buttonRetreive.setEnabled(true);
    	}
    	if(errors.isRetreivePwdError(errcode)) {
    		buttonConnect.setEnabled(true);
    		buttonCreateAccount.setEnabled(true);
			buttonCreateAccountCancel.setEnabled(true);
			buttonRetreive.setEnabled(true);
    	}
		textAuthMessage.setText(Errors.getErrorLine(getResources(),errcode,xml.node("arg1").getString(),xml.node("arg2").getString(),xml.node("arg3").getString(),xml.node("arg4").getString()));
    }

    /**
     * Hashes password followed by challenge with MD5 and returns 32 lowercase hex digits, or null
     * when the challenge is null or MD5 is unavailable. BigInteger drops leading zero digits, so
     * the loop pads them back; a digest starting with byte 0x0a gives 31 digits and gets one
     * leading "0". getBytes uses the platform's default charset.
     */
    public static String hashIt(String password, String chal) {
        String result=null;
		if (chal == null) {
            result=null;
		} else {
			try {
				String chalit = String.format("%s%s", password, chal);
				MessageDigest m = MessageDigest.getInstance("MD5");
				m.reset();
				m.update(chalit.getBytes());
				byte[] d = m.digest();
				result = new BigInteger(1, d).toString(16);
				while (result.length() < 32) {
					result = "0" + result;
				}
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				result = null;
			}
		}
        return result;
    }

	/**
	 * Downloads an update package. onPreExecute holds a wake lock and shows the progress dialog,
	 * doInBackground saves and verifies the file, and onPostExecute releases the lock and either
	 * reports an error or starts the installer. A null result means success; any other result is
	 * an error message.
	 */
	private class AsyncUpdate extends AsyncTask<String, Integer, String> {
		private Context context;
		private PowerManager.WakeLock mWakeLock;

		public AsyncUpdate(Context context) {
			this.context = context;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// A partial wake lock keeps the CPU running if the screen turns off during the
			// download.
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass()	.getName());
			mWakeLock.acquire();
			mProgressDialog.show();
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
			// The first progress value switches the dialog from indeterminate mode to a 0–100 bar.
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMax(100);
			mProgressDialog.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			mWakeLock.release();
			mProgressDialog.dismiss();
			if (result != null) {
				Toast.makeText(context, "Download error: " + result,
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();

				// Passes the saved file to the system package installer; the activity needs
				// NEW_TASK because it is started with the task's context.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(updateAPK)),
						"application/vnd.android.package-archive");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}

		@Override
		protected String doInBackground(String... sUrl) {
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				URL url = new URL(sUrl[0]);
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				//If the response is not OK -> return
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
					return "Server returned HTTP " + connection.getResponseCode()
							+ " " + connection.getResponseMessage();

				// The value is -1 when the server sends no length; progress is then never
				// published and the dialog stays indeterminate.
				int fileLength = connection.getContentLength();

				input = connection.getInputStream();

				updateAPK = Environment.getExternalStorageDirectory() + "/download/Scrabblet.apk";
				output = new FileOutputStream(updateAPK);

				byte data[] = new byte[4096];
				// total is a long so that total*100 cannot overflow: 30,000,000 bytes times 100 is
				// above the int limit. With a length of 2,000,000 and 500,000 bytes read, the
				// progress is 25.
				long total = 0;
				int count;
				//Download the file
				while ((count = input.read(data)) != -1) {
					total += count;
					if (fileLength > 0)
						publishProgress((int) (total * 100 / fileLength));
					output.write(data, 0, count);
				}
				// Closing and clearing the stream before the check ensures the file is fully
				// written and stops the finally block from closing it twice.
				output.close();
				output = null;

				// A package that is not signed by the same certificates as this app is deleted and
				// reported as unrecognized.
				if (!hasSameSigner(updateAPK)) {
					new File(updateAPK).delete();
					return "Paquet non reconnu";
				}
				
			} catch (Exception e) {
				// Any failure, including a bad URL or a storage error, is returned as text for the
				// error toast.
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
				} catch (IOException ignored) {
				}
				if (connection != null)
					connection.disconnect();
			}
			return null;
		}
	}

	/**
	 * Returns false if the archive cannot be read, has no signatures or declares another package
	 * name. Otherwise the archive's signatures and the installed app's signatures are compared as
	 * sets, so their order does not matter but both sets must be equal.
	 */
	private boolean hasSameSigner(String apkPath) {
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null || archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (installed.signatures == null || installed.signatures.length == 0) {
				return false;
			}
			return new HashSet<android.content.pm.Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<android.content.pm.Signature>(Arrays.asList(archive.signatures)));
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Builds a fresh, non-cancelable progress dialog that is indeterminate until the first
	 * progress value, then starts the download task with the given URL.
	 */
	private void updateDownload(String url) {
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Telechargement d'une mise a jour");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mProgressDialog.setCancelable(false);
		
		// execute this when the downloader must be fired
		AsyncUpdate downloadUpdate = new AsyncUpdate(this);
		downloadUpdate.execute(url);
	}
	
	/**
	 * Builds a new dialog on each press, titled according to the deprecated flag. It offers the
	 * store page, a direct download of the full package, or the security settings;
	 * dialogUpdateRefresh picks which of these to show and then displays the dialog.
	 */
	protected void dialogUpdate() {
		dialogUpdate = new Dialog(this);
		if(base.versionDeprecated) {
			dialogUpdate.setTitle("Version obsolete, mise a jour necessaire.");
		} else {
			dialogUpdate.setTitle("Mise a jour optionnelle disponible.");
		}
		dialogUpdate.setContentView(R.layout.dialog_update);
		dialogUpdateText=(TextView) dialogUpdate.findViewById(R.id.textUpdate);
		dialogUpdateTextNonApp=(TextView) dialogUpdate.findViewById(R.id.textUpdateNonPlay);
		dialogUpdateButtonMarket=(Button) dialogUpdate.findViewById(R.id.updateMarket);
		dialogUpdateButtonDL=(Button) dialogUpdate.findViewById(R.id.updateDL);
		dialogUpdateButtonOption=(Button) dialogUpdate.findViewById(R.id.editOption);
		dialogUpdateText.setText(Html.fromHtml(getResources().getString(R.string.textUpdate)));

		dialogUpdateButtonMarket.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=net.melrilor.scrabblet")));
	        }
	    });
		
		dialogUpdateButtonDL.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	updateDownload(updateDownloadURL);
	        }
	    });
		
		dialogUpdateButtonOption.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
				Intent settingsIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
				// On return, onResume sees the dialog still showing and re-evaluates the setting
				// through dialogUpdateRefresh.
				startActivityForResult(settingsIntent, 1);
	        }
	    });
		
		dialogUpdateRefresh();
	}
	
	/**
	 * From API 17 the setting is read from the global table, and on older versions from the secure
	 * table. A missing setting counts as 0, meaning not allowed.
	 */
	private boolean isNonPlayAppAllowed() {
		boolean isNonPlayAppAllowed=false;
		if(base.compatibleApi(android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)) {
			isNonPlayAppAllowed = isNonPlayAppAllowed17();
		} else {
			if (Settings.Secure.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1) {
				isNonPlayAppAllowed = true;
			}
		}
		return isNonPlayAppAllowed;
	}
	
	@TargetApi(17)
	private boolean isNonPlayAppAllowed17() {
		return (Settings.Global.getInt(getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 0) == 1);
	}
	
	/**
	 * Requires dialogUpdate() to have run first, because it uses the dialog's views. When outside
	 * installs are blocked, it shows the explanation and the settings button and hides direct
	 * download; otherwise it does the reverse.
	 */
	public void dialogUpdateRefresh() {
		if ( !isNonPlayAppAllowed() ) {
			dialogUpdateTextNonApp.setVisibility(View.VISIBLE);
			dialogUpdateTextNonApp.setText(Html.fromHtml(getResources().getString(R.string.textUpdateNonPlay)));
			dialogUpdateButtonOption.setVisibility(View.VISIBLE);
			dialogUpdateButtonDL.setVisibility(View.GONE);
		} else {
			dialogUpdateTextNonApp.setVisibility(View.GONE);
			dialogUpdateButtonOption.setVisibility(View.GONE);
			dialogUpdateButtonDL.setVisibility(View.VISIBLE);
		}
		dialogUpdate.show();
	}

	
}
