/*
 * Runs an e-mail token check. Construction immediately requests a token for the given mail, the
 * reply's first five characters become the expected token, and a dialog asks the user to type it.
 * A match, ignoring case, triggers the abstract tokenVerifiedWithSuccess hook; a mismatch opens an
 * error dialog offering retry, a fresh token or cancel, and cancel runs the overridable
 * tokenOnCancelPressed. Context, mail, idEvento and tipo are fixed at construction and reused by
 * every resend.
 */
package com.pellaTia.apptc20.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.pellaTia.androidAppUtils.FileFinder;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.utils.AlertDialogUtils;
import com.pellaTia.utils.StringUtils;

import java.io.File;

public abstract class CheckTokenManager
{
    public static String TOKEN_USERNAME = "TOKEN_USERNAME";
    public static String TOKEN_PASSWORD = "TOKEN_PASSWORD";
    public static String TOKEN_REGISTRAZIONE = "TOKEN_REGISTRAZIONE";
    private final String URL_TOKEN = "CHECK_TOKEN_APP";
    private final String URL_TOKEN_EVENTO = "CHECK_TOKEN_EVENTO";
    private Context context;
    private String idEvento;
    private String mail;
    private String tipo;
    /**
     * Subclass constructor bodies run only after this call returns, so the request has already
     * started by then; the hooks fire later, once the reply arrives.
     */
    public CheckTokenManager(Context context, String mail, String idEvento, String tipo){
        this.context=context;
        this.mail=mail;
        this.idEvento=idEvento;
        this.tipo = tipo;
        sendToken();
    }

    private void sendToken()
    {
        AlertDialogUtils.createToastAndShow(context, context.getString(R.string.email_sent) + " " + mail);
        String url = URL_TOKEN;
        // An idEvento of "0" selects the CHECK_TOKEN_APP key and any other value, null included,
        // selects CHECK_TOKEN_EVENTO. The key goes to FileFinder's execute, while the encoded mail
        // plus the &Tipo= parameter go to its constructor.
        if("0".equals(idEvento)){
            url = URL_TOKEN;
        }else{
            url = URL_TOKEN_EVENTO;
        }
        // Uri.encode escapes characters such as @ in the mail so it fits inside the query string.
        new FileFinder(context, android.net.Uri.encode(mail) + "&Tipo=" + tipo, true) {
            @Override
            protected void onPostExecute(File result) {
                super.onPostExecute(result);
                if (result != null) {
                    try {
                        String firstLineFromFile = StringUtils.readFirstLineFromFile(result);
                        // Only the first five characters are the expected token; a shorter or
                        // missing first line throws inside the try, is printed, and no dialog is
                        // shown.
                        firstLineFromFile = firstLineFromFile.substring(0, 5);
                        createCheckDialog(firstLineFromFile);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.execute(url);
    }

    /**
     * Called once per successful check, after a matching token has been entered.
     */
    public abstract void tokenVerifiedWithSuccess();

    /**
     * Does nothing by default; override it to react when either dialog is cancelled.
     */
    public void tokenOnCancelPressed(){

    }

    private void notifyError(String correctToken)
    {
        createErrorDialog(correctToken);
    }

    private void notifyWithResult(String correctToken,String token)
    {
        // Empty or null input counts as wrong; the comparison ignores case, so an expected "Ab3xY"
        // accepts "ab3xy".
        if(token!=null && !token.equals("") && correctToken.equalsIgnoreCase(token))
        {
            AlertDialogUtils.createToastAndShow(context,context.getResources().getString(R.string.correct_token));
            tokenVerifiedWithSuccess();
        }
        else
        {
            notifyError(correctToken);
        }
    }

    private void createCheckDialog(final String correctToken)
    {
        ContextThemeWrapper context1 = new ContextThemeWrapper(context, R.style.registration_dialog_theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context1);

        builder.setTitle(context.getString(R.string.check_token_title));
        builder.setMessage(context.getString(R.string.check_token_message));

        // The input field is built on the unthemed context and passed to AlertDialogUtils.show
        // together with the dialog.
        final EditText input = new EditText(context);

        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        builder.setView(input);
        builder.setPositiveButton(context.getString(R.string.verifica), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                final String token = input.getText().toString();
                notifyWithResult(correctToken,token);
                dialog.cancel();
            }
        });
        builder.setNeutralButton(context.getString(R.string.ask_new_token), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Requests a new token, which opens a new check dialog when the reply arrives;
                // this dialog closes and its expected token is discarded.
                sendToken();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(context.getString(R.string.annulla), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                tokenOnCancelPressed();
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        // An outside tap cannot dismiss the dialog and skip the button choice.
        dialog.setCanceledOnTouchOutside(false);

        AlertDialogUtils.show(context,dialog,input);
    }


    private void createErrorDialog(final String correctToken)
    {
        ContextThemeWrapper context1 = new ContextThemeWrapper(context, R.style.registration_dialog_theme);
        AlertDialog.Builder builder = new AlertDialog.Builder(context1);

        builder.setTitle(context.getString(R.string.error_token_title));
        builder.setMessage(context.getString(R.string.error_token_message));

        builder.setPositiveButton(context.getString(R.string.riprova), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Reopens the input dialog with the same expected token, without sending a new
                // request.
                createCheckDialog(correctToken);
                dialog.cancel();
            }
        });
        builder.setNeutralButton(context.getString(R.string.ask_new_token), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                sendToken();
                dialog.cancel();
            }
        });
        builder.setNegativeButton(context.getString(R.string.annulla), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                tokenOnCancelPressed();
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        AlertDialogUtils.show(context,dialog);
    }
}
