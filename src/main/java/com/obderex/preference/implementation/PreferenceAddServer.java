/*
 * Edits one IRC server entry on a preference screen: onCreate binds the preferences by key and
 * fills them either from the Server.Data at index "id" in Database.sServers or from defaults for a
 * new server. save copies every value back into that same object, or into a new one that it
 * appends to sServers, then persists it through Database.insertOrUpdateServer. The NickServ or
 * SASL fields are built at runtime inside "pref_auth_category" by addAuthViewsToCategory and
 * swapped when "auth_service" changes; save later reads them by key. onCreate must run before
 * save, because save relies on the fields it binds and on mId.
 */
package com.obderex.preference.implementation;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.obderex.R;
import com.obderex.db.Database;
import com.obderex.irc.Server;
import com.obderex.irc.User;
import com.obderex.listener.NotEmptyListener;
import com.obderex.preference.IntegerEditTextPreference;
import com.obderex.preference.gingerbread.PrefAddServer;
import com.obderex.utils.Utilities;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedMap;

/**
 * The screen's state lives in the preference widgets; the fields below are just handles that
 * onCreate binds.
 */
public class PreferenceAddServer extends Preferences {
	private EditTextPreference mName;
	private EditTextPreference mHost;
	private IntegerEditTextPreference mPort;
	private EditTextPreference PasswordServeur;
	private CheckBoxPreference serveurSSL;
	private CheckBoxPreference autoConnectServeur;
	private CheckBoxPreference autojoin;
	private ListPreference charsetServeur;
	private ListPreference channelCorrection;
	private EditTextPreference nick;
	private EditTextPreference altNick;
	private EditTextPreference customCommand;
	/**
	 * -1 marks a new server. Otherwise onCreate sets it to the index in Database.sServers that is
	 * being edited.
	 */
	private int mId = -1;

	@Override
	public void update() {
	}

	@Override
	public void save() {
		// Nothing is written unless both name and host hold text; otherwise the else branch shows
		// a toast.
		if (!mHost.getText().equals("") && !mName.getText().equals("")) {
			Log.i("ObdeRex", "Saving new server ...");
			Server.Data newServ;
			// When editing, the shared object in Database.sServers is changed in place, so any
			// other holder of it sees the new values at once.
			if (mId == -1) {
				newServ = new Server.Data();
			} else {
				newServ = Database.sServers.get(mId);
			}
			newServ.setAutoConnect(autoConnectServeur.isChecked());
			newServ.setSecuredConnection(serveurSSL.isChecked());
			newServ.setName(mName.getText());
			newServ.setPassword(PasswordServeur.getText());
			newServ.setAddress(mHost.getText());
			newServ.setPort(mPort.getInteger());
			newServ.setCharset(Charset.forName(charsetServeur.getValue()));
			// The nick is cleaned before it is stored, and the SASL fallback below reuses this
			// cleaned value.
			newServ.setNick(User.cleanNick(nick.getText()));
			newServ.setAlternativeNick(altNick.getText());
			newServ.setIdent(((EditTextPreference) findPreference("ajout_serveur_ident")).getText());
			newServ.setUsingAuthenticationService(((CheckBoxPreference) findPreference("enable_auth")).isChecked());
			// Any value other than "NickServ" maps to 1, the SASL branch.
			newServ.setAuthenticationService(((ListPreference) findPreference("auth_service")).getValue().equals("NickServ") ? 0 : 1);
			// The "enable_auth" checkbox is overridden here: NickServ auth is switched off if the
			// cleaned service nick or the password is empty, even when the box is ticked.
			if (newServ.getAuthenticationService() == 0) {
				newServ.setNickservNick(User.cleanNick(((EditTextPreference) findPreference("nickserv_nick")).getText()));
				if (newServ.getNickservNick().length() == 0) {
					newServ.setUsingAuthenticationService(false);
				}
				newServ.setNickservPassword(((EditTextPreference) findPreference("nickserv_pwd")).getText());
				if (newServ.getNickservPassword().length() == 0) {
					newServ.setUsingAuthenticationService(false);
				}
			} else {
				// "PLAIN" maps to 0 and any other entry, here only "DH-BLOWFISH", maps to 1.
				newServ.setSASLAuthenticationType(((ListPreference) findPreference("sasl_auth_type")).getValue().equals("PLAIN") ? 0 : 1);
				newServ.setSASLUsername(((EditTextPreference) findPreference("sasl_username")).getText());
				// An empty SASL username falls back to the nick, for example "bob". An empty
				// password, by contrast, disables auth below.
				if (newServ.getSASLUsername().length() == 0) {
					newServ.setSASLUsername(newServ.getNick());
				}
				newServ.setSASLPassword(((EditTextPreference) findPreference("sasl_pwd")).getText());
				if (newServ.getSASLPassword().length() == 0) {
					newServ.setUsingAuthenticationService(false);
				}
			}
			newServ.setAutoJoiningChannels(autojoin.isChecked());
			// The "none" entry stores "", which becomes char 0; "#" becomes '#'. onCreate reverses
			// this mapping when it fills the list.
			newServ.setChannelCorrectionChar(channelCorrection.getValue().length() == 0 ? (char) 0 : channelCorrection.getValue().charAt(0));
			newServ.setUsingSSLCertificate(((CheckBoxPreference) findPreference("use_ssl_certificate")).isChecked());
			newServ.setSSLCertificateFile(((EditTextPreference) findPreference("ssl_certificate")).getText());
			newServ.setSSLCertificatePassword(((EditTextPreference) findPreference("ssl_certificate_password")).getText());
			// Both helpers reset their list to null before refilling it, so cleared text removes
			// earlier entries.
			fillCustomCommand(newServ);
			fillHLList(newServ);
			// A new server is appended only after every field is filled. mId stays -1 afterwards.
			if (mId == -1) {
				Database.sServers.add(newServ);
			}
			Database dh = new Database(getContext());
			dh.insertOrUpdateServer(newServ);
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append("New server not saved because:");
			if (TextUtils.isEmpty(mName.getText()))
				sb.append("\n\t - Server name is empty");
			if (TextUtils.isEmpty(mHost.getText()))
				sb.append("\n\t - Server address is empty");
			// TextUtils.isEmpty also counts null as empty, so each missing field gets its own line
			// in the toast.
			Toast.makeText(getContext(), sb, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container) {
		return null;
	}

	@Override
	public void onCreate() {
		// A bundle means edit mode. Bundle.getInt returns 0 when the "id" key is absent, so a
		// bundle without it edits index 0.
		Bundle extras = mPlatformImplementation.getArguments();
		final Server.Data serv;
		String selectedValue = "";
		if (extras != null) {
			mId = extras.getInt("id");
			serv = Database.sServers.get(mId);
		} else {
			serv = null;
		}
		mName = (EditTextPreference) findPreference("ajout_serveur_NomServeurIRC");
		mHost = (EditTextPreference) findPreference("ajout_serveur_AdresseServeurIRC");
		nick = (EditTextPreference) findPreference("ajout_serveur_nick");
		altNick = (EditTextPreference) findPreference("ajout_serveur_altnick");
		mPort = (IntegerEditTextPreference) findPreference("ajout_serveur_PortServeurIRC");
		PasswordServeur = (EditTextPreference) findPreference("ajout_serveur_MotDePasseIRC");
		autoConnectServeur = (CheckBoxPreference) findPreference("ajout_serveur_ConnexionAuto");
		serveurSSL = (CheckBoxPreference) findPreference("ajout_serveur_SSL");
		charsetServeur = (ListPreference) findPreference("ajout_serveur_charset");
		channelCorrection = (ListPreference) findPreference("preference_channelcorrection");
		// The labels and values line up by index: the first, localized "none" label stores "", and
		// each other label stores its own character.
		CharSequence[] entries = { getContext().getString(R.string.preference_channelcorrection_none), "#", "&", "+", "!" };
		CharSequence[] values = { "", "#", "&", "+", "!" };
		channelCorrection.setEntries(entries);
		channelCorrection.setEntryValues(values);
		// Both labels and values are charset names, sorted because availableCharsets returns a
		// SortedMap. save passes the chosen value to Charset.forName.
		SortedMap<String, Charset> charsets = Charset.availableCharsets();
		String strings[] = charsets.keySet().toArray(new String[charsets.size()]);
		charsetServeur.setEntries(strings);
		charsetServeur.setEntryValues(strings);
		autojoin = (CheckBoxPreference) findPreference("ajout_serveur_autojoin");
		customCommand = (EditTextPreference) findPreference("preference_custom_command");
		findPreference("ssl_certificate").setSummary(
				mPlatformImplementation.getContext().getString(R.string.pref_ssl_certif_sum, Utilities.getCertificateFolderRoot()));
        // Defaults for a new server: port 6667, auto-join on, '#' channel correction, NickServ as
        // the auth choice, and every text field blanked.
        if (serv == null) {
            mName.setText("");
            mHost.setText("");
            PasswordServeur.setText("");
            serveurSSL.setChecked(false);
            mPort.setInteger(6667);
            autoConnectServeur.setChecked(false);
            charsetServeur.setValue(Charset.defaultCharset().displayName());
            nick.setText("");
            altNick.setText("");
            autojoin.setChecked(true);
            channelCorrection.setValue("#");
            customCommand.setText("");
            ((EditTextPreference) findPreference("ajout_serveur_ident")).setText("");
            ((EditTextPreference) findPreference("ajout_serveur_hl_text")).setText("");
            ((CheckBoxPreference) findPreference("use_ssl_certificate")).setChecked(false);
            ((EditTextPreference) findPreference("ssl_certificate")).setText("");
            ((EditTextPreference) findPreference("ssl_certificate_password")).setText("");
            selectedValue = "NickServ";
        } else {
            mName.setText(serv.getName());
            mHost.setText(serv.getAddress());
            PasswordServeur.setText(serv.getPassword());
            serveurSSL.setChecked(serv.isSecuredConnection());
            mPort.setInteger(serv.getPort());
            autoConnectServeur.setChecked(serv.isAutoConnect());
            charsetServeur.setValue(serv.getCharset().displayName());
            // Char 0 maps back to the "" value, so the "none" label is selected.
            channelCorrection.setValue(serv.getChannelCorrectionChar() == 0 ? "" : String.valueOf(serv.getChannelCorrectionChar()));
            nick.setText(serv.getNick());
            altNick.setText(serv.getAlternativeNick());
            autojoin.setChecked(serv.isAutoJoiningChannels());
            ((EditTextPreference) findPreference("ajout_serveur_ident")).setText(serv.getIdent());
            ((CheckBoxPreference) findPreference("use_ssl_certificate")).setChecked(serv.isUsingSSLCertificate());
            ((EditTextPreference) findPreference("ssl_certificate")).setText(serv.getSSLCertificateFile());
            ((EditTextPreference) findPreference("ssl_certificate_password")).setText(serv.getSSLCertificatePassword());
            fillHLListUI(serv);
            fillCustomCommandUI(serv);
            // This string decides which auth field set addAuthViewsToCategory builds first.
            selectedValue = serv.getAuthenticationService() == 0 ? "NickServ" : "SASL";
        }
        // This only changes the in-memory Data, and the auth views built below follow it.
        if (serv != null && serv.getSASLAuthenticationType() == 1 && !Utilities.isGingerbreadOrAbove()) {
            // Type 1 is the DH-BLOWFISH choice, which the SASL type list refuses below
            // Gingerbread, so such a setup is shown as NickServ instead.
            serv.setAuthenticationService(0);
            selectedValue = "NickServ";
        }
        // A new server starts with auth off, so the service list and the generated fields start
        // disabled.
        boolean isServerAuthenticationEnabled = serv == null ? false : serv.isUsingAuthenticationService();
        ((CheckBoxPreference) findPreference("enable_auth")).setChecked(isServerAuthenticationEnabled);
        findPreference("auth_service").setEnabled(isServerAuthenticationEnabled);
        // The current list value tells enableAuthGroup which of the two field sets is on screen,
        // so it can toggle those fields together with the list.
        findPreference("enable_auth").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object obj) {
                Boolean value = (Boolean) obj;
				String currentMode = ((ListPreference) findPreference("auth_service")).getValue();
                enableAuthGroup(currentMode, value);
                return true;
            }
        });
        // removeOlds is false because no auth fields exist yet on first build.
        addAuthViewsToCategory(serv, selectedValue, false, isServerAuthenticationEnabled);
        ((ListPreference) findPreference("auth_service")).setValue(serv == null ? "NickServ" : (serv.getAuthenticationService() == 0 ? "NickServ" : "SASL"));
        // Each change of service swaps the field set. enabled is passed as true because the list
        // can only be changed while the auth checkbox is ticked.
        findPreference("auth_service").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference pref, Object obj) {
                String value = obj.toString();
                addAuthViewsToCategory(serv, value, true, true);
                return true;
            }
        });
	}

	@Override
	public void onCreateOptionsMenu(Menu menu) {
		mPlatformImplementation.inflate(R.menu.preferences_menu, menu);
	}

	@Override
	public boolean onOptionsItemSelected(int itemId) {
		boolean ret = false;
		switch (itemId) {
		case R.id.Menu_config:
			// No arguments are passed, so the opened panel reaches onCreate with a null bundle and
			// starts as a new server.
			mPlatformImplementation.startPreferencePanel("com.obderex.preference.honeycomb.PreferenceAddServerFragment", PrefAddServer.class, null, R.string.PrefAjouterServeur, null);
			ret = true;
			break;
		}
		return ret;
	}

	/**
	 * Joins the notify list one entry per line and drops the last newline, so ["al","bob"] becomes
	 * "al\nbob". The field is cleared first, so a null list leaves it blank.
	 */
	private void fillHLListUI(Server.Data servData) {
		((EditTextPreference) findPreference("ajout_serveur_hl_text")).setText("");
		if (servData.getNotifyList() != null) {
			StringBuilder sb = new StringBuilder();
			for (String hl : servData.getNotifyListAsText()) {
				sb.append(hl);
				sb.append("\n");
			}
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 1);
			}
			((EditTextPreference) findPreference("ajout_serveur_hl_text")).setText(sb.toString());
		}
	}

	/**
	 * Same pattern as fillHLListUI for custom commands. The customCommand null checks let this run
	 * even if the preference was never bound.
	 */
	private void fillCustomCommandUI(Server.Data servData) {
		if (customCommand != null)
			customCommand.setText("");
		if (servData != null && customCommand != null && servData.getCustomCommands() != null && servData.getCustomCommands().size() != 0) {
			StringBuilder sb = new StringBuilder();
			for (String cmd : servData.getCustomCommands()) {
				sb.append(cmd).append("\n");
			}
			String s = sb.toString();
			if (s.lastIndexOf('\n') >= 0) {
				s = s.substring(0, s.length() - 1);
			}
			customCommand.setText(s);
		}
	}

	/**
	 * Splits on newline, space, comma or semicolon. "al, bob" gives ["al","","bob"], because
	 * adjacent separators leave an empty entry; String.split drops only the trailing empty
	 * entries.
	 */
	private void fillHLList(Server.Data servData) {
		servData.setNotifyList(null);
		String s = ((EditTextPreference) findPreference("ajout_serveur_hl_text")).getText();
		if (s.length() != 0) {
			String[] split = s.split("[\n ,;]");
			servData.setNotifyList(new ArrayList<String>(Arrays.asList(split)));
		}
	}

	/**
	 * One command per line, and blank lines are skipped: "a\n\nb" stores ["a","b"]. Text made only
	 * of newlines splits to an empty array, so the list stays null.
	 */
	private void fillCustomCommand(Server.Data servData) {
		if (servData != null) {
			servData.setCustomCommands(null);
			String s = customCommand.getText();
			if (s.length() != 0) {
				String[] split = s.split("\n");
				if (split.length > 0) {
					servData.setCustomCommands(new ArrayList<String>(split.length));
				}
				for (String cmd : split) {
					if (cmd.length() > 0) {
						servData.getCustomCommands().add(cmd);
					}
				}
			}
		}
	}

	/**
	 * Only the fields of the named service are touched, since only that set is present in the
	 * category at a time.
	 */
	final void enableAuthGroup(final String authService, final Boolean value) {
	    findPreference("auth_service").setEnabled(value);
	    if (authService.equals("NickServ")) {
	        findPreference("nickserv_nick").setEnabled(value);
	        findPreference("nickserv_pwd").setEnabled(value);
	    }
	    else {
	        findPreference("sasl_username").setEnabled(value);
	        findPreference("sasl_pwd").setEnabled(value);
	        findPreference("sasl_auth_type").setEnabled(value);
	    }
	}

	@SuppressWarnings("deprecation")
    final void addAuthViewsToCategory(Server.Data servData, String authService, boolean removeOlds, boolean enabled) {
	    PreferenceCategory mcat = (PreferenceCategory) findPreference("pref_auth_category");
	    NotEmptyListener notEmptyListener = new NotEmptyListener(); // people should not enter empty usernames and so
	    // The summary is updated even when the early returns below leave the fields unchanged.
	    findPreference("auth_service").setSummary(String.format(getContext().getString(R.string.pref_auth_service_sum), authService));
	    if (authService.equals("NickServ")) {
	        if (removeOlds) {
	            // If the SASL fields are already gone, NickServ is already shown. Returning here
	            // keeps a re-selection of the same value from adding a second copy of each field.
	            if (findPreference("sasl_username") == null) { // if we already changed the view :)
	                return;
	            }
	            mcat.removePreference((EditTextPreference) findPreference("sasl_username"));
	            mcat.removePreference((EditTextPreference) findPreference("sasl_pwd"));
	            mcat.removePreference((ListPreference) findPreference("sasl_auth_type"));
	        }
	        EditTextPreference nicknameServicePref = new EditTextPreference(getContext());
	        nicknameServicePref.setPersistent(false);
	        nicknameServicePref.setTitle(getContext().getString(R.string.pref_nickserv_nick));
	        nicknameServicePref.setDialogTitle(getContext().getString(R.string.pref_nickserv_nick));
	        nicknameServicePref.setKey("nickserv_nick");
	        nicknameServicePref.setEnabled(enabled);
	        // A new server gets "NickServ" as the default service nick.
	        nicknameServicePref.setText(servData == null ? "NickServ" : servData.getNickservNick());
	        nicknameServicePref.setOnPreferenceChangeListener(notEmptyListener);
	        mcat.addPreference(nicknameServicePref);
	        EditTextPreference nicknameServicePwdPref = new EditTextPreference(getContext());
	        nicknameServicePwdPref.getEditText().setInputType(
	                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        nicknameServicePwdPref.setPersistent(false);
	        nicknameServicePwdPref.setTitle(getContext().getString(R.string.pref_ajout_serveur_MotDePasseIRC));
	        nicknameServicePwdPref.setDialogTitle(getContext().getString(R.string.pref_ajout_serveur_MotDePasseIRC));
	        nicknameServicePwdPref.setKey("nickserv_pwd");
	        nicknameServicePwdPref.setEnabled(enabled);
	        nicknameServicePwdPref.setText(servData == null ? "" : servData.getNickservPassword());
	        nicknameServicePwdPref.setOnPreferenceChangeListener(notEmptyListener);
	        mcat.addPreference(nicknameServicePwdPref);
	    }
	    else if (authService.equals("SASL")) {
	        if (removeOlds) {
	            // Same guard for the SASL case: if there is no NickServ field, the SASL set is
	            // already present.
	            if (findPreference("nickserv_pwd") == null) { // already changed the view
	                return;
	            }
	            mcat.removePreference((EditTextPreference) findPreference("nickserv_pwd"));
	            mcat.removePreference((EditTextPreference) findPreference("nickserv_nick"));
	        }
	        ListPreference saslAuthType = new ListPreference(getContext());
	        saslAuthType.setPersistent(false);
	        saslAuthType.setTitle(getContext().getString(R.string.pref_sasl_auth_type));
	        saslAuthType.setDialogTitle(getContext().getString(R.string.pref_sasl_auth_type));
	        CharSequence[] entries = { "PLAIN", "DH-BLOWFISH" };
	        CharSequence[] values = { "PLAIN", "DH-BLOWFISH" };
	        saslAuthType.setEntries(entries);
	        saslAuthType.setEntryValues(values);
	        saslAuthType.setKey("sasl_auth_type");
	        saslAuthType.setEnabled(enabled);
	        // Type 0 maps to "PLAIN" and 1 to "DH-BLOWFISH", the inverse of the mapping in save.
	        // The summary below shows the same label.
	        saslAuthType.setDefaultValue(servData == null ? "PLAIN" : (servData.getSASLAuthenticationType() == 0) ? "PLAIN" : "DH-BLOWFISH");
	        saslAuthType.setSummary(String.format(getContext().getString(R.string.pref_auth_service_sum),
	                servData == null ? "PLAIN" : (servData.getSASLAuthenticationType() == 0) ? "PLAIN" : "DH-BLOWFISH"));
	        saslAuthType.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
	            @Override
	            public boolean onPreferenceChange(Preference pref, Object obj) {
	                boolean ret = true;
	                // Returning false rejects the change, so the list keeps its previous value and
	                // a toast explains why.
	                if (obj.equals("DH-BLOWFISH") && !Utilities.isGingerbreadOrAbove()) {
	                    Toast.makeText(getContext(), R.string.dh_blowfish_from_gingerbread_on, Toast.LENGTH_LONG).show();
	                    ret = false;
	                }
	                else {
	                    pref.setSummary(String.format(getContext().getString(R.string.pref_auth_service_sum), obj.toString()));
	                }
	                return ret;
	            }
	        });
	        mcat.addPreference(saslAuthType);
	        EditTextPreference usernamePref = new EditTextPreference(getContext());
	        usernamePref.setPersistent(false);
	        usernamePref.setTitle(getContext().getString(R.string.pref_username));
	        usernamePref.setDialogTitle(getContext().getString(R.string.pref_username));
	        usernamePref.setKey("sasl_username");
	        usernamePref.setEnabled(enabled);
	        usernamePref.setText(servData == null ? "" : servData.getSASLUsername());
	        mcat.addPreference(usernamePref);
	        EditTextPreference passwordPref = new EditTextPreference(getContext());
	        passwordPref.setPersistent(false);
	        passwordPref.getEditText().setInputType(
	                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
	        passwordPref.setTitle(getContext().getString(R.string.pref_ajout_serveur_MotDePasseIRC));
	        passwordPref.setDialogTitle(getContext().getString(R.string.pref_ajout_serveur_MotDePasseIRC));
	        passwordPref.setKey("sasl_pwd");
	        passwordPref.setEnabled(enabled);
	        passwordPref.setText(servData == null ? "" : servData.getSASLPassword());
	        passwordPref.setOnPreferenceChangeListener(notEmptyListener);
	        mcat.addPreference(passwordPref);
	    }
        
	}
}
