/*
 * Lists the services the user has used, with their diary comments, and lets the user add, delete
 * or publish those comments. onCreate sets up the translated title and the side drawer, then calls
 * getServizi. getServizi fetches a JSON array for the current user, or reads the cached copy when
 * offline, and showServizi builds one row per entry. Adding or deleting a comment POSTs to the web
 * service and then reloads the whole list through getServizi; toggling the public switch POSTs
 * without reloading. The shared loading dialog is replaced on each load, hidden when rows are
 * built or the request fails, and dismissed with the activity.
 */
package com.evvitia.guestcard;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.volley.Request;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ActDiarioCommenti extends PortraitActivity {

    /**
     * These are looked up again on each getServizi call, before showServizi uses them.
     */
    protected LinearLayout linear_servizi_commenti, linear_diario;
    protected TextView txt_no_comments_servizi, txt_no_comments_diario;
    private Translator translator = null;
    private Dialog loading;
    private DrawerLayout mDrawerLayout;
    private String link;
    Context context;
    private Helper helper;

    String code;
    private ArrayList<String> links;
    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first; only with the drawer closed does it leave the screen.
        if (mDrawerLayout.isDrawerOpen(Gravity.START)) { // DRAWER aperto-->CHIUDO
            mDrawerLayout.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the loading dialog goes with the screen
        if (this.loading != null) this.loading.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((App) getApplication()).getDefaultTracker();

        // The application context is used for inflating rows and in goToMap, where starting an
        // activity needs FLAG_ACTIVITY_NEW_TASK.
        context = getApplicationContext();
        helper = new Helper(this);

        setContentView(R.layout.activity_act_diario_commenti);

        translator = new Translator(this);

        translator.set(findViewById(R.id.txt_titolo_servizi), "servizi_utilizzati", false);

        TextView txt_title=(TextView)findViewById(R.id.txt_action_title);
        txt_title.setText(translator.get("diario", false));
        helper.applyFontSoho(txt_title, this);
        // Menu
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Navigation Draweer

        LinearLayout linear_drawer=(LinearLayout) findViewById(R.id.linear_drawer);
        // No reference to the menu object is kept.
        new MainLeftDrawerMenu(this, linear_drawer, translator);

        // This is the first load; add and delete trigger later loads.
        getServizi();
    }

    public void getServizi(){
        // the dialog of the previous load goes, so they do not pile up
        if (this.loading != null) this.loading.dismiss();
        // A new dialog is built for every load.
        this.loading = Helper.loading(this, this.translator.get("caricamento", false), this.translator.get("caricamento_corso", false));
        this.linear_servizi_commenti = (LinearLayout) findViewById(R.id.linear_servizi_commenti);
        // Clearing the rows first keeps a reload from appending duplicates after the old ones.
        linear_servizi_commenti.removeAllViews();
        this.txt_no_comments_servizi = (TextView) findViewById(R.id.txt_no_comments_servizi);
        // This is the default empty message; the offline path replaces it with the no-connection
        // text.
        this.txt_no_comments_servizi.setText(this.translator.get("nessun_servizio", false));

        // The URL is the service base followed by the user id. It is also the cache key, so the
        // online write and the offline read must use this same string.
        String link = Constants.WS.SERVIZIO_COMMENTI+helper.getIdUtente(this);

        if(Helper.isOnline(this)){
            loading.show();
            new WRequest(this).setUrl(link).execute(new WStringResult() {
                @Override
                public void onSuccess(String jsa) {
                    Log.i("diario_commenti", "diario_commenti "+jsa);

                    // The raw response is stored under the URL before rendering, so a later
                    // offline visit shows the last successful list.
                    helper.cacheJsonString(link, jsa);
                    showServizi(jsa);
                }

                @Override
                public void onFailure(String txt) {
                    // On failure only the dialog is hidden; the list stays empty because it was
                    // cleared above.
                    loading.hide();
                }
            });
        }else{
            String cached_jsa=helper.getCachedJsonString(link);
            Log.i("cached_jsa", cached_jsa);
            // A blank cache means there is nothing to show offline, so the no-connection message
            // replaces the list.
            if(cached_jsa.trim().equals("")){
                txt_no_comments_servizi.setText(translator.get("nessuna_connessione", true));
                txt_no_comments_servizi.setVisibility(View.VISIBLE);
                linear_servizi_commenti.setVisibility(View.GONE);
                loading.hide();
            }
            else{
                showServizi(cached_jsa);
            }

        }

    }

    public void showServizi(String response){
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // The response must be a JSON array of service objects; each field read below is expected
        // on every object.
        JsonArray jsa = new JsonParser().parse(response).getAsJsonArray();
        // With an empty array the loop adds nothing, and only the message is shown.
        if(jsa.size()==0){
            txt_no_comments_servizi.setVisibility(View.VISIBLE);
            linear_servizi_commenti.setVisibility(View.GONE);
        }
        for(int i = 0; i<jsa.size(); i++){
            final JsonObject servizio = jsa.get(i).getAsJsonObject();

            // idDiario identifies the comment for the switch and trash actions. idServizio picks
            // the image and is used when a new comment is written.
            final int idDiario=servizio.get("idDiario").getAsInt();
            final int idServizio = servizio.get("idServizio").getAsInt();
            // Helper picks one of the three language variants of the service name.
            final String nome_servizio = helper.getAvailableServiceName(servizio.get("NomeServizio").getAsString(), servizio.get("NomeServizioEn").getAsString(), servizio.get("NomeServizioDe").getAsString());

            View item_servizio_commento = inflater.inflate(R.layout.item_servizio_commento, null);
            item_servizio_commento.setTag(servizio);

            TextView txt_titolo=(TextView)item_servizio_commento.findViewById(R.id.title);
            TextView txt_data=(TextView)item_servizio_commento.findViewById(R.id.date);
            TextView txt_commento=(TextView)item_servizio_commento.findViewById(R.id.text);
            TextView txt_card= (TextView)item_servizio_commento.findViewById(R.id.card);
            ImageView img_servizio=(ImageView) item_servizio_commento.findViewById(R.id.img_servizio);
            RelativeLayout blue_layout = (RelativeLayout) item_servizio_commento.findViewById(R.id.rel_top_blue);
            TextView txt_blue_n = (TextView) item_servizio_commento.findViewById(R.id.txt_top_blue_n);
            ImageView img_check = (ImageView) item_servizio_commento.findViewById(R.id.img_top_blue_check);

            // ArDateFruizione may also be a single number, which is one date.
            JsonArray ArDateFruizione = new JsonArray();
            if (servizio.get("ArDateFruizione").isJsonArray()) ArDateFruizione = servizio.get("ArDateFruizione").getAsJsonArray();
            else ArDateFruizione.add(servizio.get("ArDateFruizione"));
            // The badge depends on how many dates were found. With none it is hidden, with one it
            // shows a check icon, and with more it shows the count; three dates show "3".
            if(ArDateFruizione.size()==0){
                blue_layout.setVisibility(View.GONE);
            }
            else{
                if(ArDateFruizione.size()==1){
                    blue_layout.setVisibility(View.VISIBLE);
                    txt_blue_n.setVisibility(View.GONE);
                    img_check.setVisibility(View.VISIBLE);
                }
                else{
                    blue_layout.setVisibility(View.VISIBLE);
                    txt_blue_n.setVisibility(View.VISIBLE);
                    img_check.setVisibility(View.GONE);
                    txt_blue_n.setText(ArDateFruizione.size()+"");
                }
            }

            // The image URL is the template with {id} replaced, so idServizio 42 yields the
            // template with "42" in place. A placeholder shows until it loads.
            Picasso.with(this).load(Constants.WS.IMAGE_SERVIZIO.replace("{id}", idServizio+"")).placeholder(R.drawable.no_image_servizi).into(img_servizio);

            ((TextView) item_servizio_commento.findViewById(R.id.txt_pubblico)).setText(translator.get("pubblico", false));
            Switch switch_public = (Switch) item_servizio_commento.findViewById(R.id.switch_public);
            // The saved state is applied before the listener is attached, so filling the row does
            // not fire updateComment.
            switch_public.setChecked(servizio.get("Pubblico").getAsBoolean());
            // The tag carries idDiario to the listener, which parses it back to an int.
            switch_public.setTag(idDiario);
            switch_public.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Offline, the switch is set back and nothing is sent; online, the new state
                    // is POSTed.
                    if(!Helper.isOnline(ActDiarioCommenti.this)){
                        helper.showNoIntenetDialog(false);
                        buttonView.setChecked(!isChecked);
                    }
                    else{
                        int id = Integer.parseInt(buttonView.getTag().toString());
                        updateComment(isChecked, id);
                    }

                }
            });

            LinearLayout lin_actions = (LinearLayout) item_servizio_commento.findViewById(R.id.lin_actions);

            ImageView btn_trash = (ImageView) item_servizio_commento.findViewById(R.id.btn_trash);
            // The trash button also carries idDiario, and deleting waits for the confirmation
            // dialog.
            btn_trash.setTag(idDiario);
            btn_trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int id_diario_comment = Integer.parseInt(v.getTag().toString());
                    showDeleteConfirmWindow(id_diario_comment);
                }
            });

            Button btn_comment =  (Button) item_servizio_commento.findViewById(R.id.btn_comment);
            // The comment button carries the whole service object; its click reads idServizio and
            // QrCode back from it.
            btn_comment.setTag(servizio);
            btn_comment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonObject json_servizio = (JsonObject) v.getTag();
                    showAddCommentWindow(json_servizio.get("idServizio").getAsInt(), json_servizio.get("QrCode").getAsString(), nome_servizio);
                }
            });

            // By default a row shows the comment and its actions and hides the write button.
            // NonCommentato reverses this, so an uncommented service offers only the write button.
            lin_actions.setVisibility(View.VISIBLE);
            txt_commento.setVisibility(View.VISIBLE);
            btn_comment.setVisibility(View.GONE);
            btn_comment.setText(this.translator.get("scrivi_commento", false));

            if(servizio.get("NonCommentato").getAsBoolean()){
                lin_actions.setVisibility(View.GONE);
                txt_commento.setVisibility(View.GONE);
                btn_comment.setVisibility(View.VISIBLE);
            }

            String language=this.translator.getLanguage();
            // The day comes first by default, and en-US switches to month first.
            SimpleDateFormat df = new SimpleDateFormat("dd MMM yyyy", Locale.forLanguageTag(language));
            if(language.equals("en-US")){
                df = new SimpleDateFormat("MMM dd, yyyy", Locale.forLanguageTag(language));
            }
            // GMT makes the date come out the same on any device time zone.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));

            // The analytics event carries only the first 99 characters of the service JSON.
            Answers.getInstance().logCustom(new CustomEvent("ServiziFruiti_test")
                    .putCustomAttribute("JsonServizioFruito", servizio.toString().substring(0,99)));


            Log.i("aaaakk", servizio.toString());
            // 0 stands for "no date" and yields an empty date text below.
            Long data_fruizione=Long.valueOf(0);

            // ArDateFruizione may be an array, in which case its first element is the date shown,
            // or a single number. An empty array has no date to show.
            if(servizio.get("ArDateFruizione").toString().startsWith("[")){
                if(ArDateFruizione.size() > 0)
                    data_fruizione=ArDateFruizione.get(0).getAsLong();
            }
            else{
                data_fruizione=servizio.get("ArDateFruizione").getAsLong();
            }

            // format receives epoch milliseconds as a Long, which SimpleDateFormat accepts as a
            // Number.
            txt_data.setText(data_fruizione == 0 ? "" : df.format(data_fruizione));


            String qrcode = servizio.get("QrCode").getAsString();
            // The card-code line appears only when QrCode is not blank.
            if (!qrcode.trim().equals("")) {
                txt_card.setVisibility(View.VISIBLE);
                txt_card.setText(translator.get("cod_card", false) + ": " + qrcode);
            }

            txt_titolo.setText(nome_servizio);
            txt_commento.setText(servizio.get("Commento").getAsString());
            linear_servizi_commenti.addView(item_servizio_commento);
        }
        // The dialog is hidden only after every row has been added.
        this.loading.hide();
    }

    public void showMenu(View v){
        mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * The dialog cannot be dismissed by tapping outside; OK checks connectivity before deleting.
     */
    public void showDeleteConfirmWindow(final int id_diario){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.translator.get("avviso", false));

        builder.setMessage(this.translator.get("conferma_cancella_commento", false))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(!Helper.isOnline(ActDiarioCommenti.this)){
                            helper.showNoIntenetDialog(false);
                        }
                        else{
                            dialog.cancel();
                            deleteComment(id_diario);
                        }
                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * POSTs the comment's idDiario and the user id. Success reloads the list, so the deleted row
     * disappears; failure shows a server-error alert and leaves the list as it was.
     */
    public void deleteComment(int id_diario_comment) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("idDiario", id_diario_comment+"");
        params.put("idLogin", helper.getIdUtente(getApplicationContext())+"");
        new WRequest(this).setUrl(Constants.WS.SERVIZIO_COMMENTO_DELETE).setMethod(Request.Method.POST).setParams(params).execute(new WStringResult() {
            @Override
            public void onSuccess(String txt) {
                getServizi();
            }

            @Override
            public void onFailure(String txt) {

                Helper.showAlertDialog(ActDiarioCommenti.this, ActDiarioCommenti.this.translator.get("errore_server", false));
            }
        });
    }


    /**
     * A service id of 0 hides the public switch, and the OK handler then always sends pubblico as
     * false.
     */
    public void showAddCommentWindow(final int id_servizio, final String qrcode, String nome_servizio){
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.item_window_comment,null);
        final EditText edt_text=(EditText) view.findViewById(R.id.edt_text);
        final Switch switch_public=(Switch) view.findViewById(R.id.switch_public);
        TextView txt_pubblico = (TextView) view.findViewById(R.id.txt_pubblico);

        if(id_servizio == 0){
            switch_public.setVisibility(View.GONE);
            txt_pubblico.setVisibility(View.GONE);
        }

        edt_text.setHint(this.translator.get("scrivi_commento", false));
        txt_pubblico.setText(this.translator.get("pubblico", false));
        switch_public.setChecked(true);

        builder.setTitle(nome_servizio);
        builder.setView(view);
        builder.setCancelable(false)
                .setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(!Helper.isOnline(ActDiarioCommenti.this)){
                            helper.showNoIntenetDialog(false);
                        }
                        else{
                            // The text is trimmed, so a comment of only spaces counts as empty and
                            // is rejected with the fill-fields alert.
                            String t = edt_text.getText().toString().trim();
                            if(t.equals("")){
                                Helper.showAlertDialog(ActDiarioCommenti.this, ActDiarioCommenti.this.translator.get("compilare_campi", false));
                            }
                            else{
                                dialog.cancel();
                                addComment(id_servizio, t, qrcode, (id_servizio == 0 ? false : switch_public.isChecked()));
                            }
                        }

                    }
                })
                .setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends the service id, text, public flag, card code and user id as POST form parameters;
     * success reloads the list so the new comment shows.
     */
    public void addComment(final int id_servizio, String t, String qrcode, boolean pubblico) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("idServizio", id_servizio+"");
        params.put("Commento", t+"");
        params.put("Pubblico", pubblico+"");
        params.put("QrCode", qrcode);
        params.put("idLogin", helper.getIdUtente(getApplicationContext())+"");
        new WRequest(this).setUrl(Constants.WS.SERVIZIO_COMMENTO_ADD).setMethod(Request.Method.POST).setParams(params).execute(new WStringResult() {
            @Override
            public void onSuccess(String txt) {
                getServizi();
            }

            @Override
            public void onFailure(String txt) {

                Helper.showAlertDialog(ActDiarioCommenti.this, ActDiarioCommenti.this.translator.get("errore_server", false));
            }
        });
    }

    /**
     * Sends only the id, user id and new public flag. Success needs no action because the switch
     * already shows the new state; on failure an alert is shown and the switch keeps the user's
     * setting.
     */
    public void updateComment(boolean public_status, int id_diario_comment) {

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("idDiario", id_diario_comment+"");
        params.put("idLogin", helper.getIdUtente(getApplicationContext())+"");
        params.put("Pubblico", public_status+"");

        new WRequest(this).setUrl(Constants.WS.SERVIZIO_COMMENTO_EDIT).setMethod(Request.Method.POST).setParams(params).execute(new WStringResult() {

            @Override
            public void onSuccess(String txt) {
            }

            @Override
            public void onFailure(String txt) {

                Helper.showAlertDialog(ActDiarioCommenti.this, ActDiarioCommenti.this.translator.get("errore_server", false));
            }
        });
    }

    public void goToMap(View v){
        Intent i = new Intent(v.getContext(), ActMappaServizi.class);
        // The extra tells ActMappaServizi to open on services that have comments.
        i.putExtra("servizi_con_commenti", true);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.context.startActivity(i);
    }
}
