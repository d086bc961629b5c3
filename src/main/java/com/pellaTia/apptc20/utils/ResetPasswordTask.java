/*
 * Runs a password reset in two dialogs, and the first one opens as soon as the object is built.
 * The first dialog takes an email and checks it with DatiPersonali.checkEmail. It then runs a
 * UserRegistrationTask with a count method. On a positive result it runs a CheckTokenManager for a
 * password token, and when that succeeds it opens the second dialog through resetPassword. The
 * second dialog takes the new password twice and looks up the user file through FileFinder. It
 * reads name and surname from that file and passes them, with the password and email, to the
 * subclass's onResetTaskEndedWithSuccess. emailValue carries the address from the first dialog to
 * the second.
 */
package com.pellaTia.apptc20.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.xml.WauXMLDomParser;
import com.pellaTia.utils.AlertDialogUtils;

import java.io.File;
import java.io.FileInputStream;

public abstract class ResetPasswordTask {

	private String idEvento;
	private Boolean sonoInMulti;
	private android.content.Context context;
	private String emailValue;

	/**
	 * An idEvento of "0" sets sonoInMulti. That flag later picks the user-wide server methods
	 * (COUNT_USER, GET_USER_BY_EMAIL) over the per-event ones. The dialog opens from inside the
	 * constructor, so the context must be able to show dialogs when the object is created.
	 */
	public ResetPasswordTask(Context context_, String idEvento_) {
		context = context_;
		idEvento = idEvento_;
		if ("0".equals(idEvento))
			sonoInMulti = true;
		else
			sonoInMulti = false;
		beginResetPassword();
	}

	private void beginResetPassword() {

		android.view.ContextThemeWrapper cw = new android.view.ContextThemeWrapper(
				context, R.style.registration_dialog_theme);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				cw);

		builder.setTitle(context.getString(R.string.reset_mail_title));
		builder.setMessage(context.getString(R.string.reset_mail_message));

		final EditText input = new EditText(context);
		input.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
				| android.text.InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		input.setImeOptions(6);
		builder.setView(input);

		// The builder's positive handler does nothing, because the handler that matters is
		// attached to the button in onShow. A click routed through the builder would close the
		// dialog on every press, even when the email is invalid.
		builder.setPositiveButton(context.getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

		builder.setNegativeButton(context.getString(R.string.annulla),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});

		final android.app.AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				// getButton returns the button only once the dialog is shown, so the real click
				// listener is installed here and not right after create.
				Button b = dialog
						.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {

						// The trimmed address is saved in the field before it is checked, so that
						// the nested callbacks and resetPassword can read it later.
						setEmailValue(input);
						android.view.inputmethod.InputMethodManager imm = (android.view.inputmethod.InputMethodManager) context
								.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
						imm.toggleSoftInput(android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT, 0);

						String email = DatiPersonali.checkEmail(context,
								emailValue);
						// When checkEmail returns null, the dialog stays open so the address can
						// be corrected. Only a valid address starts the server checks and closes
						// this dialog.
						if (email != null) {

							String countMethod = sonoInMulti ? "COUNT_USER"
									: "COUNT_USER_EVENTO";

							// The email is URL-encoded for this request, while CheckTokenManager
							// gets the plain emailValue. The dialog closes as soon as execute is
							// called, without waiting for the task's result.
							new UserRegistrationTask(
									context,
									android.net.Uri.encode(emailValue),
									true,
									false) {
								@Override
								public void continueAfterPositiveResult() {
									new CheckTokenManager(context, emailValue,
											idEvento,
											CheckTokenManager.TOKEN_PASSWORD) {
										@Override
										public void tokenVerifiedWithSuccess() {
											resetPassword();
										}
									};
								}
							}.execute(countMethod);
							dialog.cancel();
						}
					}
				});
			}

		});
		dialog.setCanceledOnTouchOutside(false);
		AlertDialogUtils.show(context, dialog, input);
	}

	public void resetPassword() {
		android.view.ContextThemeWrapper cw = new android.view.ContextThemeWrapper(
				context, R.style.registration_dialog_theme);
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(
				cw);

		builder.setTitle(context.getString(R.string.new_password_title));
		builder.setMessage(context.getString(R.string.new_password_message));

		android.widget.LinearLayout containerLayout = new android.widget.LinearLayout(
				context);
		LinearLayout.LayoutParams linearLayoutProperties = new LinearLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
				android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		linearLayoutProperties.gravity = android.view.Gravity.CENTER;
		linearLayoutProperties.setMargins(10, 20, 10, 10);
		containerLayout.setLayoutParams(linearLayoutProperties);
		containerLayout
				.setOrientation(android.widget.LinearLayout.VERTICAL);

		final EditText firstPassword = new EditText(context);
		final EditText secondPassword = new EditText(context);

		firstPassword.setGravity(Gravity.CENTER_HORIZONTAL);
		secondPassword.setGravity(Gravity.CENTER_HORIZONTAL);

		firstPassword
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		secondPassword
				.setInputType(InputType.TYPE_CLASS_TEXT
						| InputType.TYPE_TEXT_VARIATION_PASSWORD);

		firstPassword.setHint(context.getString(R.string.nuova_password));
		secondPassword.setHint(context
				.getString(R.string.nuova_password_repeat));

		firstPassword.setImeOptions(5);
		secondPassword.setImeOptions(6);

		containerLayout.addView(firstPassword);
		containerLayout.addView(secondPassword);

		builder.setView(containerLayout);

		builder.setPositiveButton(context.getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}

				});

		builder.setNegativeButton(context.getString(R.string.annulla),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}

				});

		final android.app.AlertDialog dialog = builder.create();

		dialog.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				Button b = dialog
						.getButton(android.app.AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						final String firstPasswordString = firstPassword.getText()
								.toString();

						// The password must be non-empty and the same in both fields. For example,
						// "abc" and "abd" show the psw_diff toast and leave the dialog open for
						// another try.
						if (firstPasswordString == null
								|| "".equals(firstPasswordString)
								|| !firstPasswordString
								.equals(secondPassword.getText()
										.toString())) {
							AlertDialogUtils
									.createToastAndShow(
											context,
											context.getString(R.string.psw_diff));
						} else {
							String getUserMethod = sonoInMulti ? "GET_USER_BY_EMAIL"
									: "GET_USER_EVENTO_BY_EMAIL";

							// FileFinder gets the email and a method name chosen by sonoInMulti. A
							// null file does nothing here, and the dialog stays open.
							new FileFinder(context, emailValue, true) {

								@Override
								protected void onPostExecute(File file) {
									super.onPostExecute(file);
									if (file != null) {

										try {
											WauXMLDomParser parser = new WauXMLDomParser(
													new FileInputStream(
															file));
											// Only the first _COGNOME and _NOME entries are read.
											// An exception while parsing or looking them up goes
											// to the catch below. That catch shows the generic
											// error toast and passes the exception to
											// ContainerActivity.handleException.
											String surname = parser
													.getDirectChildChildNodes(
															"_COGNOME")
													.item(0)
													.getTextContent();
											String name = parser
													.getDirectChildChildNodes(
															"_NOME")
													.item(0)
													.getTextContent();

											// An empty name or surname counts as a failure.
											// onResetTaskEndedWithSuccess runs only when both are
											// present, and only then does the dialog close.
											if ("".equals(name)
													|| "".equals(surname)) {
												AlertDialogUtils
														.createToastAndShow(
																context,
																context.getString(R.string.error));
											} else {
												onResetTaskEndedWithSuccess(
														name,
														surname,
														firstPasswordString,
														emailValue);
												dialog.cancel();
											}
										} catch (Exception e) {
											AlertDialogUtils
													.createToastAndShow(
															context,
															context.getString(R.string.error));
											ContainerActivity
													.handleException(e);
										}
									}
								}
							}.execute(getUserMethod);
						}
					}
				});
			}
		});

		dialog.setCanceledOnTouchOutside(false);
		AlertDialogUtils.show(context, dialog, firstPassword, secondPassword);
	}

	private void setEmailValue(EditText input) {
		emailValue = input.getText().toString().trim();
	}

	public abstract void onResetTaskEndedWithSuccess(String name,
			String surname, String password, String email);
}
