/*
 * Shows the stored card holder's card details and a list of messages from a web service, falling
 * back to the last cached response when offline or when the request fails. onCreate checks that a
 * card code and user id are stored, fills labels and profile fields, and then calls getMessages.
 * getMessages builds the request URL and passes the JSON text, fresh or cached, to showMessages.
 * showMessages adds one row per message and, for each unread one while online, calls
 * setMessaggioLetto to post a read mark. The remaining public methods are click handlers that open
 * the drawer, the card screen, the map screen or an external link.
 */
package com.evvitia.guestcard;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.evvitia.guestcard.utils.Helper;
import com.evvitia.guestcard.utils.MainLeftDrawerMenu;
import com.evvitia.guestcard.utils.PortraitActivity;
import com.evvitia.guestcard.utils.Translator;
import com.evvitia.guestcard.web.WRequest;
import com.evvitia.guestcard.web.interfaces.WStringResult;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class ActMessaggi extends PortraitActivity {
	
	private Translator translator = null;
    Context context;
	String code;
	private Helper helper;
	private DrawerLayout mDrawerLayout;
	protected LinearLayout linear_messaggi;
	protected TextView txt_no_messages;
	
	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
	   super.onStop();
	}

	/**
	 * Back first closes the left drawer if it is open, and only leaves the screen when the drawer
	 * is already closed.
	 */
	@Override
	public void onBackPressed(){
		if (mDrawerLayout.isDrawerOpen(Gravity.START))
			mDrawerLayout.closeDrawer(Gravity.START);
		else
			super.onBackPressed();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		App application = (App) getApplication();
		// Called only for its effect; the returned tracker is not kept.
		application.getDefaultTracker();
		
		context = getApplicationContext();
		helper = new Helper(this);
		translator = new Translator(this);
		
		// without a card code and a user id there is no profile to show messages for
        if(helper.getCardCode(this).equals("") || helper.getIdUtente(this).equals("")) {
			// On this path setContentView is never called, so none of the views used below exist
			// and getMessages is not reached.
			Helper.showAlertDialog(this, translator.get("no_messages", false)+"\n\n"+translator.get("no_profilo",false), true);
		}
		else{
		
			setContentView(R.layout.activity_act_messaggi);

			TextView t;
			
			// translate labels
			t = (TextView) findViewById(R.id.txt_label_codice);
			translator.set(t, "cod_card", true, ":");
			
			t = (TextView) findViewById(R.id.txt_my_trentino_guest_card);
			translator.set(t, "tua_tgc", true, ":");

			t = (TextView) findViewById(R.id.txt_tua_card);
			translator.set(t, "tua_tgc", true, ":");

			t = (TextView) findViewById(R.id.txt_scadenza);
			translator.set(t, "scadenza", true, ":");

			t = (TextView) findViewById(R.id.txt_tipo);
			translator.set(t, "tipo", true, ":");

			t = (TextView) findViewById(R.id.txt_label_adulti);
			translator.set(t, "adulti", true, ":");

			t = (TextView) findViewById(R.id.txt_label_minori);
			translator.set(t, "minori", true, ":");
			
			t = (TextView) findViewById(R.id.txt_label_condizioni);
			translator.set(t, "condizioni", true, ":");
			
			
			// Kept in a field because onBackPressed and showMenu both need it.
			mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
			LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.linear_drawer);
			// The menu object is not stored; it is given the drawer's container and the translator
			// when it is built.
			MainLeftDrawerMenu mainDrawerMenu = new MainLeftDrawerMenu(this,mLinearLayout,translator);
		    
		      ImageView btn_right = (ImageView) findViewById(R.id.btn_right);
		      // The right-hand action button has no use on this screen, so it is hidden.
		      btn_right.setVisibility(View.GONE);

		      TextView txt_action_title = (TextView) findViewById(R.id.txt_action_title);
		      txt_action_title.setText(translator.get("msg_tgc", false));
		      helper.applyFontSoho(txt_action_title, this);

		      
		      TextView txt_nome_utente = (TextView) findViewById(R.id.txt_nome_utente);
		      txt_nome_utente.setText(helper.getNomeUtente(context)+" "+helper.getCognomeUtente(context));
		      
		      
		      JsonObject profile = helper.getProfile(this);
		      TextView txt_qrcode = (TextView) findViewById(R.id.txt_qrcode);
		      txt_qrcode.setText(profile.get("QrCode").getAsString());
		      
		      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		      // The timestamp is formatted in GMT, so the text does not shift with the device's
		      // time zone.
		      sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		      // subtract one minute in milliseconds from the expiry timestamp
		      String formatted = sdf.format(profile.get("DataFineValidita").getAsLong()-60000L);
		      TextView txt_data_scadenza = (TextView) findViewById(R.id.txt_data_scadenza);
		      txt_data_scadenza.setText(formatted); 
		      
		      TextView txt_adulti = (TextView) findViewById(R.id.txt_adulti);
		      // The counts get an "N. " prefix, so a value of 2 displays as "N. 2".
		      txt_adulti.setText("N. "+profile.get("UtentiGruppo").getAsInt());
		      
		      TextView txt_minori = (TextView) findViewById(R.id.txt_minori);
		      txt_minori.setText("N. "+profile.get("Nfigli").getAsInt());
		      
		      TextView txt_tipo_card = (TextView) findViewById(R.id.txt_tipo_card);
		      txt_tipo_card.setText(profile.get("TipologiaCard").getAsString());
		      
		      TextView txt_condizioni = (TextView) findViewById(R.id.txt_condizioni);
		      helper.applyFontSoho(txt_condizioni, this);
		      
		      getMessages();
		}
	}
	
	
	/**
	 * Removes any rows already shown and resets the empty-state text, so calling it again rebuilds
	 * the list from scratch.
	 */
	public void getMessages(){
		linear_messaggi = (LinearLayout) findViewById(R.id.linear_messaggi);
		linear_messaggi.removeAllViews(); // get rid of the messages we have already
		txt_no_messages = (TextView) findViewById(R.id.txt_no_messages);
		txt_no_messages.setText(translator.get("no_messages", false));
		
		// The full URL, query included, also serves as the cache key, so each card code and user
		// id pair has its own cached list.
		final String link = Constants.WS.MESSAGGI+"?QrCode="+helper.getCardCode(this)+"&idUt="+helper.getIdUtente(this);
		Log.i("prenotaz",""+helper.getIdUtente(this));
		if(Helper.isOnline(this)){
			new WRequest(this).setUrl(link)
			.execute(new WStringResult() {
				
				@Override
				public void onSuccess(String response) {
					Log.i("prenotaz",response);
					// The response is cached before it is shown, so a later offline visit replays
					// exactly this list.
					helper.cacheJsonString(link, response); 
					showMessages(response);
				}
				
				@Override
				public void onFailure(String error) {
					Log.i("auiioo", "failed");
					// the last list fetched, or the error in place of the list
					String cached_response = helper.getCachedJsonString(link);
					// An empty or whitespace-only cache means nothing was ever stored for this
					// URL, so the server error text replaces the list.
					if(cached_response.trim().equals("")){
						txt_no_messages.setText(translator.get("errore_server", false));
						txt_no_messages.setVisibility(View.VISIBLE);
						linear_messaggi.setVisibility(View.GONE);
					}
					else
						showMessages(cached_response);
				}
			});
		}
		else{ // try cached results
			String cached_response = helper.getCachedJsonString(link);
			if(cached_response.trim().equals("")){
				// nothing cached
				txt_no_messages.setText(translator.get("nessuna_connessione", true));
				txt_no_messages.setVisibility(View.VISIBLE);
				linear_messaggi.setVisibility(View.GONE);
			}
			else
				showMessages(cached_response);
		}
		
	}
	/**
	 * Parses the text as a JSON array, so a body that is not an array throws here.
	 */
	public void showMessages(String response){
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		JsonParser parser = new JsonParser();
		JsonArray messaggi = parser.parse(response).getAsJsonArray();
		
		// With an empty array the loop adds nothing, and only the no-messages text stays visible.
		if(messaggi.size()==0)
		{
			txt_no_messages.setVisibility(View.VISIBLE);
			linear_messaggi.setVisibility(View.GONE);
		}
			
		for(int i=0;i<messaggi.size();i++){
			JsonObject obj_msg = messaggi.get(i).getAsJsonObject();
			
			// mark unread messages as read on the server
			if(obj_msg.get("DaLeggere").getAsBoolean()){
				// The read mark is sent only when online. A list replayed from cache still carries
				// the old unread flags, so a later online replay posts those marks again.
				if(Helper.isOnline(this))
					setMessaggioLetto(obj_msg.get("idMsg").getAsInt());
			}
			
			
			// Each row is inflated without a parent and appended to the list. Its tag holds the
			// message's JSON object.
			View convertView = inflater.inflate(R.layout.item_messaggio, null);
			convertView.setTag(obj_msg);
		    TextView txt_title = (TextView) convertView.findViewById(R.id.title);
		    TextView txt_date = (TextView) convertView.findViewById(R.id.date);
		    TextView txt_text = (TextView) convertView.findViewById(R.id.text);
		    
		    String cur_lang = translator.getLanguage();
		    SimpleDateFormat sdf;
	        // US English gets a month-first pattern such as "Mar 05, 2020"; every other language
	        // gets a day-first pattern such as "05 Mar 2020" in that locale.
	        if(cur_lang.equals("en-US"))
	        	sdf = new SimpleDateFormat("MMM dd, yyyy", Locale.forLanguageTag(cur_lang));
	        else 
	        	sdf = new SimpleDateFormat("dd MMM yyyy", Locale.forLanguageTag(cur_lang));
	        
		    // GMT is used here as for the expiry date, so the same millisecond value shows the
		    // same day on any device.
		    sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		    txt_date.setText(sdf.format(obj_msg.get("DataMsg").getAsLong()));
		    txt_title.setText(obj_msg.get("TitoloMsg").getAsString());
		    txt_text.setText(obj_msg.get("TestoMsg").getAsString());
		  
		    linear_messaggi.addView(convertView);
		}
			
	}
	

/**
 * Posts the message id and user id as form parameters. Both callbacks are empty, so the result is
 * ignored and a failure goes unnoticed.
 */
public void setMessaggioLetto(Integer idMsg){

	HashMap<String, String> params = new HashMap<String, String>();
	params.put("idMsg", idMsg+"");
	params.put("idUt", helper.getIdUtente(getApplicationContext())+"");

	new WRequest(this).setUrl(Constants.WS.MESSAGGIO_LETTO).setMethod(Request.Method.POST).setParams(params)
	.execute(new WStringResult() {
		
		@Override
		public void onSuccess(String response) {
			
		}
		
		@Override
		public void onFailure(String error) {
			
		}
	});
}

/**
 * Click handler that opens the same left drawer that onBackPressed closes.
 */
public void showMenu(View view){
	mDrawerLayout.openDrawer(Gravity.LEFT);
}

public void goToMyCard(View view){
	Intent i = new Intent(view.getContext(), ActCard.class);
	// The new-task flag is needed because the activity is started from the application context
	// rather than from this activity.
	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	context.startActivity(i);
}
public void showOpenMoveCondizioni(View view){
	  // Hands the link to whichever app handles viewing a URI.
	  Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.APP.PRIVACY_OPEN_MOVE));
	  view.getContext().startActivity(i);
}
public void goToMap(View view){
	Intent i = new Intent(view.getContext(), ActMappaServizi.class);
	// Like goToMyCard, this starts from the application context, so it needs the new-task flag.
	i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	context.startActivity(i);
}
}
