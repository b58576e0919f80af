/*
 * Drives a collapsible filter panel of tappable tags, laid out in a FlowLayout, plus an optional
 * search field, inside an Activity. addItems inflates one view per FilterItem and tags the view
 * with that item. Tapping a view toggles its background, and the background itself is the
 * selection state that getSelectedItems reads back. selectedItems holds the last snapshot of that
 * read, which cancel restores, resetFilters empties and updateInfoView counts in the collapsed
 * info line. expand and collapse animate the height of filter_box, swapping the tag list and
 * buttons for the info line, and swipes on those two areas trigger them.
 */
package com.evvitia.guestcard.utils;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evvitia.guestcard.R;

import java.util.ArrayList;

public class FilterTags {
    private  Context context;
    /**
     * Set by addItems; until then it is null, and cancel, resetFilters and getSelectedItems return
     * early or skip their loop.
     */
    ArrayList<FilterItem> items;
    private RelativeLayout filter_buttons;
    private RelativeLayout filter_info;
    private Integer collapsedHeightInPx;

    private View filter_box;

    private View filter_buttons_line;
    private ScrollView filter_items_scroll;
    private EditText edt_search_text;
    private View view_edt_background;
    private FlowLayout filter_items;
    private ImageView filter_box_arrow_down = null;
    private ImageView filter_arrow_scroll_down = null;
    private Translator translator = null;
    /**
     * Snapshot of the applied selection. It is rebuilt only by getSelectedItems (and so by
     * hideSearchText) and emptied by resetFilters, so it can lag behind taps made since.
     */
    private ArrayList<FilterItem> selectedItems;


    /**
     * Replaces the current tags. Each view's tag is its FilterItem, which later lookups match
     * through findViewWithTag.
     */
    public void addItems(ArrayList<FilterItem> items) {

        this.items = items;
        filter_items.removeAllViews();

        // An empty list hides the whole box and its arrow, so the panel never shows an empty tag
        // area.
        if (items.size() > 0) {
            filter_box.setVisibility(View.VISIBLE);
            if (filter_box_arrow_down != null)
                filter_box_arrow_down.setVisibility(View.VISIBLE);
        } else {
            filter_box.setVisibility(View.GONE);
            if (filter_box_arrow_down != null)
                filter_box_arrow_down.setVisibility(View.GONE);
        }

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //riempio il flow layout di items
        for (int i = 0; i < items.size(); i++) {
            final FilterItem item = items.get(i);
            View view = inflater.inflate(R.layout.item_filter_view, null);
            //assegno all'item l'oggetto FilterItem che gli dà il tipo e l'id
            view.setTag(item);
            //aggiungo l'evento click per selezionare/deselezioanre l'item
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    toggleItem(view);
                }
            });

            TextView txt_filter = (TextView) view.findViewById(R.id.txt_filter);
            txt_filter.setText(item.getText());
            // Tags of type SERVIZIO get azzurro text; every other type value gets lightGreen.
            if (item.getType() == TYPE.SERVIZIO)
                txt_filter.setTextColor(ContextCompat.getColor(context, R.color.azzurro));
            else
                txt_filter.setTextColor(ContextCompat.getColor(context, R.color.lightGreen));

            filter_items.addView(view);
        }
    }

    private void deselectItem(View view) {
        TextView txt_filter = (TextView) view.findViewById(R.id.txt_filter);
//ridò il colore originale al testo
        FilterItem item = (FilterItem) view.getTag();
        if (item.getType() == TYPE.SERVIZIO)
            txt_filter.setTextColor(ContextCompat.getColor(context, R.color.azzurro));
        else
            txt_filter.setTextColor(ContextCompat.getColor(context, R.color.lightGreen));
        //rettangolo semplice per indicare che non è selezionato
        view.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle));
    }

    private void selectItem(View view) {
        TextView txt_filter = (TextView) view.findViewById(R.id.txt_filter);
//cambio il colore del testo al bianco
        txt_filter.setTextColor(ContextCompat.getColor(context, R.color.white));
//rettangolo colorato al test per evidenziare che è stato selezionato
        FilterItem item = (FilterItem) view.getTag();
        if (item.getType() == TYPE.SERVIZIO)
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_teal));
        else
            view.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle_green));
    }

    public void toggleItem(View view) {
        FilterItem item = (FilterItem) view.getTag();
        // Selection is not stored in the item; it is read from and written to the view background,
        // so the two helper methods must stay in step with isSelectedView.
        if (isSelectedView(view)) {
            deselectItem(view);
        } else {
            selectItem(view);
        }
    }

    public void cancel() {
        if (items == null)
            return;
        if (items.size() == 0)
            return;

        // Every tag is first cleared and then re-selected only if it was in the last snapshot.
        // This discards taps made since that snapshot was taken, before the panel collapses.
        for (int i = 0; i < items.size(); i++) {
            View view = filter_items.findViewWithTag(items.get(i));
            deselectItem(view);
            if (selectedItems.contains(items.get(i)))
                selectItem(view);
        }

        collapse();

    }

    public void resetFilters() {
        if (items == null)
            return;
        if (items.size() == 0)
            return;

        // The snapshot is emptied before updateInfoView, so the info line shows no count and hides
        // the reset button.
        selectedItems = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {

            View view = filter_items.findViewWithTag(items.get(i));
            deselectItem(view);
        }
        updateInfoView();
    }

    /**
     * The info line is refreshed only while the search field is empty or missing.
     */
    public void update() {

        // The info line is left as is while the user has typed a search, because updateInfoView
        // would call hideSearchText when filters are applied.
        if (edt_search_text == null || edt_search_text.getText().toString().trim().equals(""))
            updateInfoView();
        collapse();
    }

    private boolean isSelectedView(View view) {
        // Drawables loaded from the same resource share a ConstantState, so the plain rectangle
        // means unselected. The teal or green rectangle, or any other background, counts as
        // selected.
        return view.getBackground().getConstantState() != ContextCompat.getDrawable(context, R.drawable.rectangle).getConstantState();
    }

    public ArrayList<FilterItem> getSelectedItems() {
        // This rebuilds the shared snapshot from the current view backgrounds as a side effect,
        // not only returning it.
        selectedItems = new ArrayList<>();
        if(items!=null){

        for (int i = 0; i < items.size(); i++) {
            View view = filter_items.findViewWithTag(items.get(i));

            if (isSelectedView(view))
                selectedItems.add(items.get(i));

        }
        }
        return selectedItems;
    }

    public String getSearchedText() {
        // Needs edt_search_text, which the constructor finds only when the Activity layout has
        // edt_search_text; clearSearchText has the same requirement.
        return edt_search_text.getText().toString();
    }

    public ArrayList<Integer> getSelectedItemsIds() {
        ArrayList<FilterItem> selected = getSelectedItems();
        ArrayList<Integer> ids = new ArrayList<>();

        for (int i = 0; i < selected.size(); i++)
            ids.add(selected.get(i).getId());

        return ids;
    }

    public ArrayList<Integer> getAllItemsIds() {
        // Expects items to have been set by addItems.
        ArrayList<Integer> ids = new ArrayList<>();

        for (int i = 0; i < items.size(); i++)
            ids.add(items.get(i).getId());

        return ids;
    }

    public static class TYPE {
        /**
         * Type codes that FilterItem.type is compared against; getType unboxes for the == checks
         * against them.
         */
        public static int SERVIZIO = 1;
        public static int PRODOTTO = 2;
    }

    public static class FilterItem {
        private int id;
        private String text;
        private int type;


        public FilterItem(Integer id, String text, Integer type) {
            this.id = id;
            this.text = text;
            this.type = type;
        }

        public Integer getId() {
            return id;
        }

        public String getText() {

            return text;
        }

        public Integer getType() {

            return type;
        }

        public boolean isProdotto() {
            return type == TYPE.PRODOTTO;
        }

        public boolean isServizio() {
            return type == TYPE.SERVIZIO;
        }
    }

    public void updateInfoView() {

        TextView infoText = (TextView) filter_info.findViewById(R.id.filter_item_txt_info);
        ImageView resetButton = (ImageView) filter_info.findViewById(R.id.filter_btn_reset_filters);

        // For example, with 3 items in the snapshot, the text becomes the translated
        // filtri_applicati label followed by ": 3". The search field is also hidden so the count
        // is visible.
        if (selectedItems.size() > 0) {
            infoText.setText(translator.get("filtri_applicati", false) + ": " + selectedItems.size());
            infoText.setVisibility(View.VISIBLE);
            resetButton.setVisibility(View.VISIBLE);
            hideSearchText();
        } else {
            infoText.setText("");
            infoText.setVisibility(View.GONE);
            resetButton.setVisibility(View.GONE);

        }

    }

    //constructor
    public FilterTags(Context context, View filter_box, Integer collapsedHeightDp) {

        // The context is cast to Activity below, so it must be one; the arrow and search views are
        // optional and stay null when the Activity lacks them.
        this.context = context;
        this.filter_box = filter_box;
        // The collapsed height is converted to pixels once here and reused by every collapse.
        this.collapsedHeightInPx = Helper.dpToPx(collapsedHeightDp, context);


        Activity activity = (Activity) context;

        if (activity.findViewById(R.id.filter_box_arrow_down) != null)
            filter_box_arrow_down = (ImageView) activity.findViewById(R.id.filter_box_arrow_down);

        if (activity.findViewById(R.id.filter_arrow_scroll_down) != null)
            filter_arrow_scroll_down = (ImageView) activity.findViewById(R.id.filter_arrow_scroll_down);

        if (activity.findViewById(R.id.edt_search_text) != null){
            edt_search_text = (EditText) activity.findViewById(R.id.edt_search_text);
            view_edt_background = activity.findViewById(R.id.view_edt_background);
        }

        translator = new Translator(context);

        filter_items_scroll = (ScrollView) filter_box.findViewById(R.id.filter_items_scroll);
        filter_items = (FlowLayout) filter_box.findViewById(R.id.filter_items);
        filter_buttons_line = filter_box.findViewById(R.id.filter_buttons_line);
        filter_buttons = (RelativeLayout) filter_box.findViewById(R.id.filter_buttons);
        filter_info = (RelativeLayout) filter_box.findViewById(R.id.filter_info);


        // Starts empty so updateInfoView and cancel work before any selection is read.
        selectedItems = new ArrayList<>();
        setSwipeEvents();


    }

    private void setSwipeEvents() {
        new SwipeDetector(filter_info).setOnSwipeListener(new SwipeDetector.onSwipeEvent() {
            @Override
            public void SwipeEventDetected(View v, SwipeDetector.SwipeTypeEnum swipeType) {

                // Only a downward swipe on the info line expands the panel, and only an upward
                // swipe on the buttons collapses it.
                if (swipeType == SwipeDetector.SwipeTypeEnum.TOP_TO_BOTTOM)
                    expand();
            }
        });

        new SwipeDetector(filter_buttons).setOnSwipeListener(new SwipeDetector.onSwipeEvent() {
            @Override
            public void SwipeEventDetected(View v, SwipeDetector.SwipeTypeEnum swipeType) {

                if (swipeType == SwipeDetector.SwipeTypeEnum.BOTTOM_TO_TOP)
                    collapse();
            }
        });
    }

    public void scrollToLastItem() {
        // Posting defers the scroll until after pending layout passes, so newly added tags are
        // included in the scroll range.
        filter_items_scroll.post(new Runnable() {
            @Override
            public void run() {
                filter_items_scroll.fullScroll(View.FOCUS_DOWN);
            }
        });
    }

    public void expand() {

        final View v = filter_box;

//mostro il contenuto e nascondo la riga informativa

        filter_info.setVisibility(View.GONE);
        filter_items_scroll.setVisibility(View.VISIBLE);
        filter_buttons_line.setVisibility(View.VISIBLE);
        filter_buttons.setVisibility(View.VISIBLE);


        // The box is measured with its content already made visible, so the measured height
        // includes the tag list and buttons.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final int targetHeight = v.getMeasuredHeight();

//mettiamo l'altezza ad 1 prima dell'animazione
        v.getLayoutParams().height = 1;
//rendo visibile la vista
        v.setVisibility(View.VISIBLE);
        final Animation a = new Animation() {

            @Override
//variare il layout
//flottante dell'animazione lento variabile
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                //nel momento in cui l'animazione deve essere finita mettiamo l'altezza fisica espansa a -1 ossia macht partent
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (targetHeight * interpolatedTime);
                //risetto il layout per stamparmi il nuovo cambiamento
                v.requestLayout();
            }

            @Override
//ritorno true perchè l'animazione cambia le dimensioni della vista
            public boolean willChangeBounds() {
                return true;
            }
        };
//ms-durata dell'animazione
        a.setDuration(500);

        a.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }
            @Override
            public void onAnimationRepeat(Animation animation) {

            }
            @Override
            public void onAnimationEnd(Animation animation) {

                if (filter_arrow_scroll_down != null) {
                    Log.i("filter_arrow", "not null");

                    // canScrollVertically(1) is true only when more tags lie below the visible
                    // area, so the down arrow appears only then.
                    if (filter_items_scroll.canScrollVertically(1)) {
                        Log.i("filter_arrow", filter_items_scroll.canScrollVertically(1) + "");
                        filter_arrow_scroll_down.setVisibility(View.VISIBLE);

                    }
                }
            }

        });

        v.startAnimation(a);
    }

    public void collapse() {

        Log.i("lkfdklmfd", "collapse ");

        final View v = filter_box;
        final int initialHeight = collapsedHeightInPx;
        if (filter_arrow_scroll_down != null)
            filter_arrow_scroll_down.setVisibility(View.GONE);

//nascondo il contenuto durante l'animazione

        filter_items_scroll.setVisibility(View.GONE);

        filter_buttons_line.setVisibility(View.GONE);
        filter_buttons.setVisibility(View.GONE);
        filter_info.setVisibility(View.VISIBLE);

        final Animation a = new Animation() {

            @Override
//variare il layout
//flottante dell'animazione lento variabile
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Every frame but the last sets the same collapsed height, so the box snaps to it
                // on the first frame. The value stays in the layout params after the 2800 ms
                // animation ends.
                if (interpolatedTime != 1) {
                    //setto l'altezza reale della view
                    v.getLayoutParams().height = initialHeight;
                    //l'altezza reale è initial height
                   v.requestLayout();
                }
            }

            @Override
//ritorno true perchè l'animazione cambia le dimensioni della vista
            public boolean willChangeBounds() {
                return true;
            }
        };
//ms-durata dell'animazione
        a.setDuration(2800);
        //lancio l'animazione su élemento v
        v.startAnimation(a);
    }

    public void showSearchText() {
        Log.i("augrt", "showSearchText");
        // Without a search field in the Activity both search methods do nothing.
        if (edt_search_text == null) return;

        ImageView btn_clear_search_text = (ImageView) filter_info.findViewById(R.id.btn_clear_search_text);
        ImageView btn_show_search_text = (ImageView) filter_info.findViewById(R.id.btn_show_search_text);
        ImageView btn_search_tune = (ImageView) filter_info.findViewById(R.id.btn_search_tune);

        TextView infoText = (TextView) filter_info.findViewById(R.id.filter_item_txt_info);
        ImageView resetButton = (ImageView) filter_info.findViewById(R.id.filter_btn_reset_filters);


        // The tune button is swapped for the clear button, and the filter count and reset button
        // are hidden so the search field takes their place.
        btn_search_tune.setVisibility(View.GONE);
        btn_clear_search_text.setVisibility(View.VISIBLE);
        Helper.showKeyboard((Activity) context);

        infoText.setVisibility(View.GONE);
        resetButton.setVisibility(View.GONE);
        edt_search_text.setVisibility(View.VISIBLE);
        view_edt_background.setVisibility(View.VISIBLE);

        edt_search_text.requestFocus();
    }

    public void hideSearchText() {
        Log.i("augrt", "hideSearchText");

        if (edt_search_text == null) return;
        ImageView btn_clear_search_text = (ImageView) filter_info.findViewById(R.id.btn_clear_search_text);
        ImageView btn_show_search_text = (ImageView) filter_info.findViewById(R.id.btn_show_search_text);
        ImageView btn_search_tune = (ImageView) filter_info.findViewById(R.id.btn_search_tune);

        TextView infoText = (TextView) filter_info.findViewById(R.id.filter_item_txt_info);
        ImageView resetButton = (ImageView) filter_info.findViewById(R.id.filter_btn_reset_filters);

        btn_clear_search_text.setVisibility(View.GONE);
        btn_search_tune.setVisibility(View.VISIBLE);
        infoText.setVisibility(View.VISIBLE);

        // Calling getSelectedItems here also overwrites the snapshot that cancel restores with the
        // current view state.
        if (getSelectedItems().size() > 0)
            resetButton.setVisibility(View.VISIBLE);
        else
            resetButton.setVisibility(View.GONE);


        // Focus is cleared before hiding the field and the keyboard, so a hidden field does not
        // keep input focus.
        edt_search_text.clearFocus();
        edt_search_text.setVisibility(View.GONE);
        view_edt_background.setVisibility(View.GONE);
        Helper.hideKeyboard((Activity) context);
    }

    public void clearSearchText() {
        edt_search_text.setText("");
    }

}
