/*
 * Replaces an old username with a new email address, and the first dialog opens from the
 * constructor. The dialog checks the entered email, then runs a UserRegistrationTask in
 * RESET_USERNAME mode. On a positive result it runs a CheckTokenManager for a username token. When
 * the token succeeds, resetUsername sends a CHANGEUSERNAME request, downloads the user data with
 * the new credentials and reports the new email through onResetTaskEndedWithSuccess. Declining
 * stores a flag in shared preferences and calls onResetTaskStopped; cancelling the token step also
 * calls onResetTaskStopped.
 */
package com.pellaTia.apptc20.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.EditText;

import com.pellaTia.androidAppUtils.HttpToFileTask;
import com.pellaTia.androidAppUtils.UrlConnectionTask;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.GenericUtils;

import java.io.File;
import java.io.InputStream;

public abstract class ResetUsernameTask {

	private Context context;
	private String oldUsername;
	private Boolean sonoInMulti;
	private String idEvento;
	private String password;
	
	
	public ResetUsernameTask(Context context_, String email, Boolean multi_, String idEvento_, String password_){
		
		context=context_;
		oldUsername=email;
		sonoInMulti=multi_;
		idEvento=idEvento_;
		password=password_;
		beginResetUsername(false);
	}

	/**
	 * Called again with true when another user already has the entered email, and with false after
	 * an invalid email. With true, the title becomes user_with_same_email and no message is set.
	 * With false, the reset_username title stays and the explanation message is shown.
	 */
	protected void beginResetUsername(boolean userWithSameEmail) {

		android.view.ContextThemeWrapper cw = new android.view.ContextThemeWrapper(
				context, R.style.registration_dialog_theme);
		AlertDialog.Builder builder = new AlertDialog.Builder(cw);

		builder.setTitle(context.getString(R.string.reset_username_title));
		
		if(userWithSameEmail)
			builder.setTitle(context.getString(R.string.user_with_same_email));
		else
			builder.setMessage(context.getString(R.string.reset_username_message));

		final EditText input = new EditText(context);
		input.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setImeOptions(6);
		builder.setView(input);

		builder.setPositiveButton(
				context.getString(R.string.conferma_sostituzione_username),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
						final String email=input.getText().toString().trim();
						// An invalid email opens a fresh dialog before cancelling the current one,
						// so the user is asked again and stays in the flow.
						if(DatiPersonali.checkEmail(context, email)==null) {
							//Email not ok, deny username change
							beginResetUsername(false);
							dialog.cancel();
						}
						else {
							String countMethod = sonoInMulti ? "COUNT_USER" : "COUNT_USER_EVENTO";

							new UserRegistrationTask(context, android.net.Uri.encode(email), true, UserRegistrationTask.RESET_USERNAME) {
								@Override
								public void continueAfterPositiveResult() {
									new CheckTokenManager(
											context, email, idEvento,
											CheckTokenManager.TOKEN_USERNAME) {
										@Override
										public void tokenVerifiedWithSuccess() {
											resetUsername(email);
										}

										@Override
										public void tokenOnCancelPressed() {
											super.tokenOnCancelPressed();
											onResetTaskStopped();
										}
									};
								}

								// A clash with an existing user shows a toast and reopens the
								// dialog in its same-email form, so a different address can be
								// entered.
								@Override
								public void existingUserWithSameEmail() {
									
									super.existingUserWithSameEmail();
									AlertDialogUtils.createToastAndShow(context,context.getString(R.string.user_with_same_email));
									beginResetUsername(true);
								}
							}.execute(countMethod);
						}
					}
				});
		builder.setNegativeButton(
				context.getString(R.string.no_sostituzione_username),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// The preference key joins the event id and the old username. For example,
						// event "12" and username "u" give
						// "com.pellaTia.apptc20.USER_EMAIL_DENIED12_u". commit writes the value
						// before onResetTaskStopped runs.
						SharedPreferences.Editor editor = context
								.getSharedPreferences(
										"com.pellaTia.apptc20",
										context.MODE_PRIVATE).edit();

						editor.putBoolean(
								"com.pellaTia.apptc20.USER_EMAIL_DENIED" + idEvento
										+ "_" + oldUsername, true)
								.commit();

						onResetTaskStopped();
						dialog.cancel();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		AlertDialogUtils.show(context, dialog);
	}
	
	private void resetUsername(final String newUsername) {

		// The new username is URL encoded before being appended.
		String getParams = "&sprq=CHANGEUSERNAME"
				+ "&_NUOVO_USERNAME=" + android.net.Uri.encode(newUsername);

		// The request targets the package name when sonoInMulti is set and the event id otherwise.
		// The login URL below makes the same choice.
		String registraUtenteUrl = UtentiUrlGetter.getRegistraUtenteUrl(
				context, sonoInMulti, "", "", oldUsername,
				"", "", sonoInMulti ? context.getPackageName() : idEvento,
				getParams);

		new UrlConnectionTask<String>(context) {

			@Override
			protected String processResponse(InputStream response) {

				// Any parse failure becomes "error", which is the only value onPostExecute treats
				// as a failure. Any action type that parses counts as success.
				String utenteRegistrato = "";

				try {
					WauXMLDomParser parser = new WauXMLDomParser(response);

					utenteRegistrato = parser
							.getDirectChildAttribute("action", "type")
							.getTextContent();

				} catch (Exception e) {
					e.printStackTrace();
					utenteRegistrato = "error";
				}
				return utenteRegistrato;
			}

			@Override
			protected void onPostExecute(String result) {

				if (!result.equals("error")) {
					Log.i("USERNAME", "messa mail nelle prefs (reset_username) = " + newUsername);

					// scarica i dati utente con le nuove credenziali
							new HttpToFileTask(
							context.getFilesDir().getAbsolutePath() + File.separator
									+ (GenericUtils.propagaUtenti ? "0" : idEvento),
							"dati_utente.xml", context,
							false) {
						// The download goes to folder "0" under the files directory when
						// GenericUtils.propagaUtenti is set, and to the event's folder otherwise.
						// doWithFile is empty, so this call is used only to save the file.
						@Override
						protected void doWithFile(File file) throws Exception {
						}
					}.execute(UtentiUrlGetter.getLoginUrl(
							context, sonoInMulti, newUsername,
							password, sonoInMulti ? context
									.getPackageName() : idEvento));

					// This success callback runs right after the download is started, without
					// waiting for it to finish.
					onResetTaskEndedWithSuccess(newUsername);

				} else {
					AlertDialogUtils
							.createToastAndShow(context,
									"Errore nel programma, impossibile modificare l'utente");
				}

				super.onPostExecute(result);
			}
		}
		.execute(registraUtenteUrl);
	}
	
	public abstract void onResetTaskEndedWithSuccess(String newEmail);
	
	public abstract void onResetTaskStopped();
}
