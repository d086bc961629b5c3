/*
 * Runs a server check for registration, password reset, username reset or an existing user and
 * password, then picks a callback from the first line of the returned file and the task type set
 * by the constructor. A first line of exactly "0" and any other value lead to opposite branches,
 * and some cases show a dialog instead of calling back. Subclasses must implement
 * continueAfterPositiveResult and may override userAndPassNotExist and existingUserWithSameEmail.
 * registerUser builds a save-person URL through DatiPersonali and runs a connection task that
 * first dismisses a given dialog.
 */
package com.pellaTia.apptc20.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.dialogs.DatiPersonali;
import com.pellaTia.apptc20.interfaces.DopoLoginInterface;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public abstract class UserRegistrationTask extends FileFinder {

    /**
     * These values must match the string case labels in onPostExecute, since the switches compare
     * taskType against those literals.
     */
    public static String REGISTRATION = "REGISTRATION";
    public static String RESET_PASSWORD = "RESET_PASSWORD";
    public static String RESET_USERNAME = "RESET_USERNAME";
    public static String CHECK_USER_PASS_EXIST = "CHECK_USER_PASS_EXIST";

    /**
     * Holds one of the four constants; a value matching no case label makes onPostExecute do
     * nothing.
     */
    private String taskType;

    public UserRegistrationTask(Context context, String url, Boolean usePostMethod, String taskType) {
        super(context, url, usePostMethod);
        this.taskType = taskType;
    }

    /**
     * true maps to REGISTRATION and false to RESET_PASSWORD; a null Boolean would throw
     * NullPointerException when unboxed.
     */
    public UserRegistrationTask(Context context, String url, Boolean usePostMethod, Boolean isRegistration) {
        super(context, url, usePostMethod);
        this.taskType = isRegistration ? REGISTRATION : RESET_PASSWORD;
    }

    public UserRegistrationTask(Context context, String url, String password, Boolean usePostMethod) {
        // The url must already carry a query string because the parameter is added with "&"; a
        // password "a b&c" is sent as "a+b%26c", and a null password becomes the text "null"
        // through string concatenation.
        super(context, url + "&_PASSWORD=" + encodeParam(password), usePostMethod);
        this.taskType = CHECK_USER_PASS_EXIST;
    }

    /**
     * Returns null for null input and falls back to the raw value if UTF-8 encoding is reported
     * unsupported.
     */
    private static String encodeParam(String value) {
        if (value == null) {
            return null;
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    @Override
    protected void onPostExecute(File file) {
        super.onPostExecute(file);
        // A null file skips all callbacks and dialogs.
        if (file != null) {
            try {
                String result = StringUtils.readFirstLineFromFile(file);
                // Only the exact string "0" counts as a problem; "1", "ok" or any other line takes
                // the first branch.
                boolean userOrPassProblem = "0".equals(result);
                if (!userOrPassProblem) {
                    // Here CHECK_USER_PASS_EXIST and RESET_PASSWORD continue, REGISTRATION warns
                    // that the email exists, and RESET_USERNAME reports the existing user.
                    switch (taskType) {
                        case "CHECK_USER_PASS_EXIST": continueAfterPositiveResult(); break;
                        case "REGISTRATION": {
                            Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.registration_dialog_theme);
                            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                            builder.setTitle(context.getString(R.string.existing_email_title));
                            builder.setMessage(context.getString(R.string.existing_email_message));
                            // OK calls existingUserWithSameEmail before closing; cancel only
                            // closes, so no callback runs.
                            builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    existingUserWithSameEmail();
                                    dialog.cancel();
                                }
                            });
                            builder.setNegativeButton(context.getString(R.string.annulla), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            // Touches outside the dialog are ignored, so the user must press one
                            // of the buttons.
                            alert.setCanceledOnTouchOutside(false);
                            AlertDialogUtils.show(context, alert);
                            break;
                        }
                        case "RESET_PASSWORD": continueAfterPositiveResult(); break;
                        case "RESET_USERNAME": existingUserWithSameEmail(); break;
                    }
                } else {
                    // With "0", CHECK_USER_PASS_EXIST reports the failed check, REGISTRATION and
                    // RESET_USERNAME continue, and RESET_PASSWORD shows a dialog.
                    switch (taskType) {
                        case "CHECK_USER_PASS_EXIST": userAndPassNotExist(); break;
                        case "REGISTRATION": continueAfterPositiveResult(); break;
                        case "RESET_PASSWORD": {
                            // The email has no account, so only an informational dialog is shown
                            // and no callback runs.
                            Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.registration_dialog_theme);
                            AlertDialog.Builder builder = new AlertDialog.Builder(contextThemeWrapper);
                            builder.setTitle(context.getString(R.string.no_existing_email_title));
                            builder.setMessage(context.getString(R.string.no_existing_email_message));
                            builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,int id) {
                                    dialog.cancel();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(false);
                            AlertDialogUtils.show(context, alert);
                            break;
                        }
                        case "RESET_USERNAME": continueAfterPositiveResult(); break;
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the file or showing a dialog is printed and swallowed,
                // and no callback follows; a null taskType also ends here, since switching on a
                // null String throws.
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void processException(Exception e) {
        super.processException(e);
        // Only this exact exception message produces the toast; every other exception is handled
        // by the superclass alone.
        if ("Network is unreachable".equals(e.getMessage())) {
            AlertDialogUtils.createToastAndShow(context, context.getResources().getString(R.string.events_warning));
        }
    }

    /**
     * Called only for CHECK_USER_PASS_EXIST when the server line is "0".
     */
    public void userAndPassNotExist() {
        //DA OVERRIDDARE SE SERVE, ANDRA' ESEGUITA SE L'UTENTE AVRA' GIA' INSERITO L'EMAIL
        //MA SBAGLIATO LA PASSWORD, IN TUTTI GLI ALTRI CASI VIENE ESEGUITO IL CODICE
        //NEL METODO continueAfterPositiveResult
    }

    /**
     * Called for RESET_USERNAME with a non-"0" line and for REGISTRATION after the user presses
     * OK.
     */
    public void existingUserWithSameEmail() {
        //DA OVERRIDDARE SE SERVE, VIENE CHIAMATA SE L'UTENTE HA GIA' INSERITO UN EMAIL UGUALE A QUELLA DI UN UTENTE PRESENTE NEL SERVER
    }

    /**
     * Required path for every successful outcome listed in the two switches.
     */
    public abstract void continueAfterPositiveResult();

    public static void registerUser(String nome, String cognome, String email, String password, String accesscode, DatiPersonali datiPersonali, Context context, Boolean usePostMethod, Boolean useBackUpUrl, final DopoLoginInterface dopoLoginInterface, final AlertDialog dialog) {
        String url = datiPersonali.createUrlSavePerson(nome, cognome, email, password, accesscode);
        // The connection task gets the password and email separately from the URL, which carries
        // all five fields.
        DatiPersonali.DatiPersonaliConnectionTask task = new DatiPersonali.DatiPersonaliConnectionTask(context, password, email, usePostMethod, useBackUpUrl, dopoLoginInterface) {

            @Override
            protected void primaDelLogin() {
                // The dialog may be null, in which case nothing is dismissed before login.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        };
        task.execute(url);
    }
}
