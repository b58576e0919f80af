/*
 * Runs the login screen. doLogin checks the email and password fields, posts them to the login
 * service, and on a known user passes the response to compareUserToCardUser. That method fetches
 * the details of the card code stored on the device and picks one of three outcomes: finish the
 * login, associate the card first (associaCard), or wipe the stored user and card data.
 * letsCompleteLogin saves the login response through Helper and navigates according to the
 * "finish" and "go_to" extras read in onCreate. The screen also hosts the drawer menu and a
 * credential-recovery dialog that posts an email and the current language. onCreate must run
 * before any handler, because helper, translator, context and mDrawerLayout are all set there.
 */
package com.evvitia.guestcard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonObject;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WJsonResult;

import java.util.HashMap;

public class ActLogin extends PortraitActivity {

    /**
     * Created in onCreate; online checks, the stored card code and every saved user field go
     * through it.
     */
    Helper helper;
    /**
     * Static and set to the application context in onCreate. goToSignUp and goToMap start
     * activities from it, which is why they add FLAG_ACTIVITY_NEW_TASK. The recovery dialog also
     * builds its views and colours from it.
     */
    static Context context;
    private Translator translator = null;
    /**
     * Copied from the "finish" extra. When true, letsCompleteLogin simply closes this screen
     * instead of navigating, and goToSignUp forwards the value to registration.
     */
    private boolean has_to_finish = false;
    /**
     * Copied from the "go_to" extra. Only "profile" is recognised; any other value, including the
     * empty default, leads to ActMainCardLogin after login.
     */
    private String go_to = "";

    @Override
    protected void onResume() {

        super.onResume();
    }

    /**
     * Assigned in onCreate; onBackPressed and showMenu dereference it, so they rely on onCreate
     * having run.
     */
    private DrawerLayout mDrawerLayout;

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (mDrawerLayout.isDrawerOpen(Gravity.START))
            mDrawerLayout.closeDrawer(Gravity.START);
        else
            super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).getDefaultTracker();

        context = getApplicationContext();

        // Both fields are reset on every create, so an intent without the extras falls back to
        // false and "" instead of keeping earlier values.
        has_to_finish = false;
        if(getIntent().hasExtra("finish"))
            has_to_finish = getIntent().getBooleanExtra("finish", false);

        go_to = "";
        if(getIntent().hasExtra("go_to"))
            go_to = getIntent().getStringExtra("go_to");

        helper = new Helper(this);

        setContentView(R.layout.activity_act_login);

        Button btn = (Button) findViewById(R.id.btn_accedi);
        // Requesting focus on the button keeps the initial focus off the email and password
        // fields.
        btn.requestFocus();

        ImageView img_right = (ImageView) findViewById(R.id.btn_right);
        img_right.setVisibility(View.GONE);

        /* begin translations */
        translator = new Translator(this);
        // Each view is bound to a translation key; the same translator later supplies dialog
        // titles and messages.
        translator.set(findViewById(R.id.txt_login_utente), "login_utente", true);
        translator.set(findViewById(R.id.txt_email), "email", true);
        translator.set(findViewById(R.id.txt_password), "password", true);
        translator.set(findViewById(R.id.btn_accedi), "accedi", true);
        translator.set(findViewById(R.id.btn_registrati), "registrati", true);
        translator.set(findViewById(R.id.txt_login_desc), "registrati_contenuti_aggiuntivi", true);
        translator.set(findViewById(R.id.txt_recupera_credenziali), "recupero_credenziali", true);

        TextView txt_recupera_credenziali = (TextView) findViewById(R.id.txt_recupera_credenziali);
        // OR-ing in the underline flag keeps whatever paint flags the view already had.
        txt_recupera_credenziali.setPaintFlags(txt_recupera_credenziali.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        TextView action_title = (TextView) findViewById(R.id.txt_action_title);
        action_title.setText("Trentino Guest Card");
        helper.applyFontSoho(action_title, this);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        LinearLayout linear_drawer = (LinearLayout) findViewById(R.id.linear_drawer);
        MainLeftDrawerMenu drawerMenu = new MainLeftDrawerMenu(this, linear_drawer, translator);
        /* end translations */

    }

    /**
     * Checks run in a fixed order: connectivity, then an empty email, then an empty password, then
     * the email format. The first check that fails shows a dialog and stops, so the request is
     * sent only when all four pass.
     */
    public void doLogin(final View view){
        final EditText edt_email = (EditText) findViewById(R.id.edt_email);
        final EditText edt_password = (EditText) findViewById(R.id.edt_password);

        if(!helper.isOnline(view.getContext())){
            helper.showNoIntenetDialog(false);
        }
        else{
            // The text is trimmed first, so an email made only of spaces counts as empty.
            if(edt_email.getText().toString().trim().equals("")){
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_email", false))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            if(edt_password.getText().toString().trim().equals("")){
                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setIcon(R.drawable.warning);
                builder.setMessage(translator.get("inserisci_password", false))
                        .setCancelable(false)
                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                return;
            }

            // Format validation runs on the trimmed email. An invalid address gets a warning with
            // no icon, and nothing is sent.
            if(!edt_email.getText().toString().equals("") && !helper.isEmailValid(edt_email.getText().toString().trim())){

                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                builder.setTitle(translator.get("avviso", false));
                builder.setMessage(translator.get("correttezza_mail", false))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            else{

                // Both values are trimmed before posting, under the form keys "usern" and "psw".
                HashMap<String, String> data = new HashMap<String, String>();
                data.put("usern", edt_email.getText().toString().trim());
                data.put("psw", edt_password.getText().toString().trim());

                new WRequest(ActLogin.this)
                        .setUrl(Constants.WS.LOGIN_URL)
                        .setMethod(Request.Method.POST)
                        .setParams(data)
                        .execute(new WJsonResult() {
                            @Override public void onSuccess(JsonObject result) {
                                // An idUtente of 0 means the credentials were rejected. Any other
                                // id goes on to the card check, carrying the whole login response.
                                if(result.get("idUtente").getAsInt() == 0) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                                    builder.setTitle(translator.get("avviso", false));
                                    builder.setIcon(R.drawable.warning);
                                    builder.setMessage(translator.get("credenziali_errate", false))
                                            .setCancelable(false)
                                            .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                                public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                                    dialog.cancel();
                                                }
                                            });
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                }
                                else{
                                    // The password is read again from the field without trim, so
                                    // it can differ from the trimmed value posted to the server.
                                    compareUserToCardUser(result, edt_password.getText().toString());
                                }
                            }
                            // Transport or server errors only log and show the generic
                            // server-error message; the user stays on the form.
                            @Override public void onFailure(String message) {
                                Log.i(Constants.LOG_TAG, "failed login");
                                Helper.showAlertDialog(ActLogin.this, translator.get("errore_server", false));
                            }
                        });
            }

        }
    }

    /**
     * Appends the stored card code to the card-detail URL. An idLogin of "0" means no account owns
     * the card, so associaCard is tried. An idLogin equal to the login idUtente completes the
     * login. Any other idLogin means another account owns the card.
     */
    public void compareUserToCardUser(final JsonObject json_result, final String password){
        String cardCode = helper.getCardCode(this);
        new WRequest(ActLogin.this)
                .setUrl(Constants.WS.DETAIL_CARD + cardCode)
                .execute(new WJsonResult() {
                    @Override public void onSuccess(JsonObject result) {
                        if(!result.get("idLogin").getAsString().equals("0")){
                            // Both ids are compared as strings. For example, idLogin "57" and
                            // idUtente 57 both give "57" and match, while idLogin "12" falls to
                            // the else branch.
                            if(result.get("idLogin").getAsString().equals(json_result.get("idUtente").getAsString())){
                                letsCompleteLogin(json_result, password);
                            }
                            else{
                                // The card belongs to another account, so every saved user field
                                // and the card code itself are blanked, leaving the device with no
                                // user and no card.
                                helper.saveIdUtente("", ActLogin.this);
                                helper.saveNomeUtente("", ActLogin.this);
                                helper.saveCognomeUtente("", ActLogin.this);
                                helper.saveEmailUtente("", ActLogin.this);
                                helper.saveTelefonoUtente("", ActLogin.this);
                                helper.saveTrattamentoUtente(false, ActLogin.this);
                                helper.savePasswordUtente("", ActLogin.this);
                                helper.saveCardCode("", ActLogin.this);

                                AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                                builder.setTitle(translator.get("avviso", false));
                                builder.setIcon(R.drawable.warning);
                                builder.setMessage(translator.get("account_non_corrispondente", false))
                                        .setCancelable(false)
                                        .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                                dialog.cancel();
                                                Intent intent = new Intent(ActLogin.this, ActMain.class);
                                                // NEW_TASK together with CLEAR_TASK makes ActMain
                                                // the only activity left in the task, so back cannot
                                                // return to this screen.
                                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                startActivity(intent);
                                                finish();
                                            }
                                        });
                                final AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }
                        else{
                            associaCard(json_result, password);
                        }
                    }
                    @Override public void onFailure(String message) {
                        Log.i(Constants.LOG_TAG, "failed");
                        Helper.showAlertDialog(ActLogin.this, translator.get("errore_server", false));
                    }
                });
    }

    /**
     * Posts the stored card code as "QrCode" and the login idUtente as "idLoginRicettivo". The
     * login only continues if the service does not answer "false".
     */
    public void associaCard(final JsonObject json_result, final String password){

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("QrCode", helper.getCardCode(this));
        data.put("idLoginRicettivo", json_result.get("idUtente").getAsString());

        new WRequest(ActLogin.this)
                .setUrl(Constants.WS.ASSOCIAZIONE_CARD_URL)
                .setMethod(Request.Method.POST)
                .setParams(data)
                .execute(new WJsonResult() {
                    @Override public void onSuccess(JsonObject result) {
                        // The result is compared as the string "false". Any other value, including
                        // "true", is treated as a successful association.
                        if(result.get("result").getAsString().equals("false")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                            builder.setTitle(translator.get("avviso", false));
                            builder.setIcon(R.drawable.warning);
                            builder.setMessage(translator.get("associazione_fallita", false))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                            dialog.cancel();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            // After a failed association the user stays on the login form, and
                            // nothing has been saved yet.
                            alert.show();
                        }
                        else{
                            letsCompleteLogin(json_result, password);
                        }
                    }
                    @Override public void onFailure(String message) {
                        Log.i(Constants.LOG_TAG, "failed");
                        Helper.showAlertDialog(ActLogin.this, translator.get("errore_server", false));
                    }
                });
    }

    /**
     * Takes its fields from the login response, not from the card details, and saves each one
     * through helper.
     */
    public void letsCompleteLogin(JsonObject user_data, String password){

        String idUtente = user_data.get("idUtente").getAsString();
        String nome = user_data.get("Nome").getAsString();
        String cognome = user_data.get("Cognome").getAsString();
        String email = user_data.get("Email").getAsString();
        String telefono = user_data.get("Ncell").getAsString();
        // "Ch2" is read as a JSON boolean and saved as the treatment flag.
        boolean trattamento = user_data.get("Ch2").getAsBoolean();

        helper.saveIdUtente(idUtente, ActLogin.this);
        helper.saveNomeUtente(nome, ActLogin.this);
        helper.saveCognomeUtente(cognome, ActLogin.this);
        helper.saveEmailUtente(email, ActLogin.this);
        helper.saveTelefonoUtente(telefono, ActLogin.this);
        helper.saveTrattamentoUtente(trattamento, ActLogin.this);

        // The password is stored last among the user fields. saveProfile, getCardImage and
        // updateRemoteTokenInfo are called only after every field has been saved.
        helper.savePasswordUtente(password, ActLogin.this);
        helper.saveProfile();
        helper.getCardImage(null);
        helper.updateRemoteTokenInfo();

        // The "finish" extra takes precedence: when it is set, go_to is ignored and the calling
        // screen resumes.
        if(has_to_finish){
            finish();
        }
        else{

            // A switch on a String needs a non-null value; onCreate defaults go_to to "" for that
            // reason.
            switch(go_to) {
                case "profile":
                    Intent intent_profilo = new Intent(ActLogin.this, ActProfilo.class);
                    startActivity(intent_profilo);
                    // The profile branch finishes this screen explicitly. The default branch does
                    // not call finish, but its CLEAR_TASK flag removes this screen from the task.
                    finish();
                    break;
                default:
                    Intent intent = new Intent(ActLogin.this, ActMainCardLogin.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
            }
        }
    }

    /**
     * Forwards has_to_finish so the registration screen receives the same "finish" behaviour this
     * screen was opened with.
     */
    public void goToSignUp(View view){
        Intent intent = new Intent(view.getContext(), ActRegistrazione.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        intent.putExtra("finish", has_to_finish);
        // Started from the static application context, so the NEW_TASK flag set above is required.
        context.startActivity(intent);
    }

    public void goToMap(View view){
        Intent intent = new Intent(view.getContext(), ActMappaServizi.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * With CLEAR_TOP, if ActMain is already in the back stack, this screen and everything above
     * ActMain are removed instead of adding a second copy.
     */
    public void goToMain(View view){
        Intent intent = new Intent(ActLogin.this, ActMain.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Shows a dialog with one email field. OK with blank text shows the email-format warning; any
     * non-blank text is trimmed and passed to sendCredentials without a format check. Cancel only
     * closes the dialog.
     */
    public void recuperoCredenziali(final View v) {

        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(v.getContext());
        alert.setTitle(translator.get("email", false));

        // Converts 20dp to pixels for the field margins. For example, at a density of 2.0 this
        // gives 40.0, which is cast to 40 px on each side.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());

        final EditText input = new EditText(context);
        input.setTextColor(ContextCompat.getColor(context, R.color.darkBlu));
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // The field is wrapped in a FrameLayout because margins only take effect through a
        // parent's LayoutParams, and the dialog view would otherwise sit flush with its edges.
        FrameLayout container = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)px, (int)px, (int)px, (int)px);
        input.setLayoutParams(params);
        container.addView(input);
        alert.setView(container);

        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if(input.getText().toString().trim().equals("")){

                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                    builder.setTitle(translator.get("avviso", false));
                    builder.setIcon(R.drawable.warning);
                    builder.setMessage(translator.get("correttezza_mail", false))
                            .setCancelable(false)
                            .setPositiveButton(context.getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                    dialog.cancel();
                                }
                            });
                    final AlertDialog alert = builder.create();
                    alert.show();
                }
                else{
                    sendCredentials(input.getText().toString().trim());
                }
            }
        });

        alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        android.support.v7.app.AlertDialog al = alert.create();
        // The soft-input mode is set on the window before show(), so the keyboard opens together
        // with the dialog.
        al.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        al.show();
    }

    /**
     * Posts the email and the translator's current language. A true "result" shows a confirmation,
     * and a false one shows the server error. In both cases, pressing OK closes this screen.
     */
    public void sendCredentials(final String email){

        HashMap<String, String> data = new HashMap<String, String>();
        data.put("email", email);
        data.put("lingua", translator.getLanguage());

        new WRequest(ActLogin.this)
                .setUrl(Constants.WS.RECUPERO_CREDENZIALI)
                .setMethod(Request.Method.POST)
                .setParams(data)
                .execute(new WJsonResult() {
                    @Override public void onSuccess(JsonObject result) {
                        if(result.get("result").getAsBoolean()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                            builder.setTitle(translator.get("avviso", false));
                            builder.setIcon(R.drawable.ic_check_32dp);
                            // Every literal "$1" in the translated message is replaced with the
                            // submitted email.
                            builder.setMessage(translator.get("recupero_ok_message", false).replace("$1", email))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                        else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                            builder.setTitle(translator.get("avviso", false));
                            builder.setIcon(R.drawable.warning);
                            builder.setMessage(translator.get("errore_server", false))
                                    .setCancelable(false)
                                    .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                        public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                            final AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                    // On a request failure the service's message is shown as it is, and the screen
                    // stays open, unlike the two onSuccess branches.
                    @Override public void onFailure(String message) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(ActLogin.this);
                        builder.setTitle(translator.get("avviso", false));
                        builder.setIcon(R.drawable.warning);
                        builder.setMessage(message)
                                .setCancelable(false)
                                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                                        dialog.cancel();
                                    }
                                });
                        final AlertDialog alert = builder.create();
                        alert.show();
                    }
                });

    }

    /**
     * Uses Gravity.LEFT; in left-to-right layouts this is the same edge that onBackPressed checks
     * with START.
     */
    public void showMenu(View view) {
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }
}
