/*
 * Shows a ticket that is ready for purchase: its header and parameters, price, validity, favourite
 * toggle, chosen payment method and a buy button whose label and action change with its state. The
 * host fills the view through setter calls and receives user actions as int codes on a
 * ProduktReadyListener. The buy button carries its code in its view tag, which setBuyButtonState
 * sets and onClick reads back. showTicketParams turns the ticket's display map into rows and falls
 * back to the ticket's raw text if parsing throws. The buy and favourite buttons stay inert until
 * setValidity enables them.
 */
package de.norlalin.htd.android.lib.ui.view.produktreadyview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.norlalin.htd.android.lib.R;
import de.norlalin.htd.android.lib.config.AppConfig2;
import de.norlalin.htd.android.lib.logpay.settings.model.DirectPaymentMethod;
import de.norlalin.htd.android.lib.pauswahl.obj.Ticket;
import de.norlalin.htd.android.lib.pauswahl.produktready.ProductReadyRules;
import de.norlalin.htd.android.lib.ui.span.LinkSpan;
import de.norlalin.htd.android.lib.ui.view.base.ButtonWithProgress;
import de.norlalin.htd.android.lib.ui.view.base.InflatedFrameLayout;
import de.norlalin.htd.android.lib.ui.view.branded.BrandedTextView;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.htd.android.lib.util.ColorUtils;
import de.norlalin.htd.android.lib.util.PaymentMethodComparator;
import de.norlalin.htd.android.lib.util.StringUtils;
import de.norlalin.htd.android.lib.util.param.SpanParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class ProduktReadyView extends InflatedFrameLayout implements View.OnClickListener, ButtonWithProgress.ProgressClickListener {
    /**
     * Receives every user action as an int code. It is null until setClickListener runs, and
     * clicks are dropped in the meantime.
     */
    private ProduktReadyListener clickListener = null;
    private TextView ticketHeader;
    private TextView ticketParams;
    private NestedScrollView scrollView;
    private ImageView favoritButton;
    private TextView price;
    private TextView validFrom;
    private TextView tariffNote;
    private RecyclerView directPaymentList;
    private TextView feeExplanation;
    private TextView identText;

    private View selectedPmContainer;
    private TextView selectedPmName;
    private ButtonWithProgress buyButton;
    private View alterRegistrationContainer;
    private BrandedTextView alterRegistrationButton;
    private BrandedTextView alterPaymentButton;

    public ProduktReadyView(@NonNull Context context) {
        super(context);
    }

    public ProduktReadyView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public ProduktReadyView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_produkt_ready;
    }

    @Override
    public void initViews(View view, @Nullable AttributeSet attributeSet) {
        ticketHeader = view.findViewById(R.id.tvTicketHeader);
        ticketParams = view.findViewById(R.id.tvTicketParams);
        scrollView = view.findViewById(R.id.sv_product_ready_screen);
        selectedPmContainer = view.findViewById(R.id.selected_pm_container);
        view.findViewById(R.id.btn_edit_pm).setOnClickListener(this);
        selectedPmName = view.findViewById(R.id.selected_pm_name);
        buyButton = view.findViewById(R.id.btn_Kaufen);
        // Stays disabled until setValidity enables it and registers its click listener.
        buyButton.setEnabled(false);
        favoritButton = view.findViewById(R.id.btn_als_favorit);
        price = view.findViewById(R.id.preis);
        identText = view.findViewById(R.id.tv_ident);
        validFrom = view.findViewById(R.id.gueltigAb);
        feeExplanation = view.findViewById(R.id.fee_expl);
        tariffNote = view.findViewById(R.id.tarifhinweis);
        TextView paramsHeader = view.findViewById(R.id.ticket_params_header);
        AppConfig2.applyParamsHeaderStyle(getContext(), paramsHeader);
        LinearLayout ticketHeaderContainer = view.findViewById(R.id.ticket_header_container);
        AppConfig2.applyTicketHeaderStyle(getContext(), ticketHeaderContainer);
        // list of the direct payment methods
        directPaymentList = findViewById(R.id.direct_payment_list);
        directPaymentList.setLayoutManager(new LinearLayoutManager(getContext(),
                LinearLayoutManager.VERTICAL, false));
        alterRegistrationContainer = view.findViewById(R.id.alter_registration_ui);
        alterRegistrationButton = view.findViewById(R.id.btn_alter_registration);
        alterRegistrationButton.setOnClickListener(this);
        // Gets no click listener here; setBuyButtonState in state 4 turns its text into a link
        // that reports code 8.
        alterPaymentButton = view.findViewById(R.id.btn_alter_payment_methods_and_text);
    }

    /**
     * Maps each view to an action code: favourite gives 1, edit payment method gives 2 and alter
     * registration gives 7. For the buy button the code is whatever its tag holds.
     * setBuyButtonState tags state 1 as 0, state 0 as 3, state 2 as 4, state 3 as 5 and state 4 as
     * 6, so the one button yields five different actions.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            if (v.getId() == R.id.btn_Kaufen) {
                // setBuyButtonState must already have set the tag; the cast unboxes it as an
                // Integer.
                clickListener.onAction((Integer) v.getTag());
            } else if (v.getId() == R.id.btn_als_favorit) {
                clickListener.onAction(1);
            } else if (v.getId() == R.id.btn_edit_pm) {
                clickListener.onAction(2 /* Zahlverfahren ändern */);
            } else if (v.getId() == R.id.btn_alter_registration) {
                clickListener.onAction(7);
            }
        }
    }

    /**
     * Can only hide the favourite button; it never shows it again.
     */
    public void setVisibilityFavoritBtn(Activity act, ProductReadyRules objProduktReadyRules) {
        if (objProduktReadyRules.isFavoritHidden(act)) {
            favoritButton.setVisibility(View.GONE);
        }
    }

    /**
     * Attaches the listener to the scroll view rather than to this view, so touches inside the
     * scrolling content reach it.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setOnTouchListener(OnTouchListener touchListener) {
        scrollView.setOnTouchListener(touchListener);
    }

    /**
     * Status 1 paints the price in the alert colour and shows the fee explanation. Any other
     * status uses the default colour and hides the explanation.
     */
    public void setPriceStatus(int status, String priceLabel, String feeExplanationMessage) {
        switch (status) {
            case 1:
                price.setText(priceLabel);
                price.setTextColor(getResources().getColor(R.color.ticketCounterAlertColor));
                feeExplanation.setText(feeExplanationMessage);
                feeExplanation.setVisibility(View.VISIBLE);
                break;
            default:
                price.setTextColor(getResources().getColor(R.color.ticketCounterDefaultColor));
                price.setText(priceLabel);
                feeExplanation.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Passes no explanation; with any status other than 1 the explanation is hidden anyway.
     */
    public void setPriceStatus(int status, String priceLabel) {
        setPriceStatus(status, priceLabel, null);
    }

    /**
     * State -1 hides the button, and 0 and 1 pick the outline or the selected icon. Any other
     * value changes only the tag. The tag always records the state, which isFavorit reads back.
     */
    public void setFavoritState(int state) {
        switch (state) {
            case -1:
                favoritButton.setVisibility(View.GONE);
                break;
            case 0:
                favoritButton.setImageResource(R.drawable.ic_fav_light);
                break;
            case 1:
                favoritButton.setImageResource(R.drawable.ic_fav_selected_light);
                break;
        }
        favoritButton.setTag(state);
    }

    public boolean isFavorit() {
        Object state = favoritButton.getTag();
        // True only when the stored state is 1. Before setFavoritState runs the tag is null, and
        // the result is false.
        return state != null && ((Integer) state) == 1;
    }

    /**
     * The shorter overloads fill in no payment method name and -1 for the brand colour.
     */
    public void setBuyButtonState(int buyButtonState) {
        setBuyButtonState(buyButtonState, null, -1);
    }

    public void setBuyButtonState(int buyButtonState, @ColorInt int brandColor) {
        setBuyButtonState(buyButtonState, null, brandColor);
    }

    public void setBuyButtonState(int buyButtonState, String paymentMethodName) {
        setBuyButtonState(buyButtonState, paymentMethodName, -1);
    }

    /**
     * Each state sets the button text, a tag code for onClick and the progress spinner. States 0
     * and 4 let a non-empty paymentMethodName replace the label, while state 1 shows the name as
     * the selected payment method instead. States 0 and 2 hide the selected-method row. State 3
     * leaves that row as it was and only shows progress. State 4 also reveals the alternative
     * registration block, coloured with brandColor. Values outside 0 to 4 change nothing.
     */
    public void setBuyButtonState(int buyButtonState, String paymentMethodName, @ColorInt int brandColor) {
        switch (buyButtonState) {
            case 0:
                this.buyButton.setTag(3);
                this.buyButton.setText(R.string.lbl_ticket_purchase_with_registration);
                showConfiguredText(paymentMethodName);
                this.buyButton.hideProgress();
                selectedPmContainer.setVisibility(View.GONE);
                selectedPmName.setVisibility(View.GONE);
                break;
            case 1:
                this.buyButton.setText(R.string.htd_command_buy);
                this.buyButton.setTag(0);
                this.buyButton.hideProgress();
                // An empty name leaves the selected-method row as the previous state left it.
                if (!StringUtils.isEmpty(paymentMethodName)) {
                    selectedPmName.setVisibility(View.VISIBLE);
                    selectedPmName.setText(paymentMethodName);
                    selectedPmContainer.setVisibility(View.VISIBLE);
                }
                break;
            case 2:
                this.buyButton.setTag(4);
                this.buyButton.setText(R.string.lbl_to_buy_add_payment_method);
                this.buyButton.hideProgress();
                selectedPmContainer.setVisibility(View.GONE);
                selectedPmName.setVisibility(View.GONE);
                break;
            case 3:
                this.buyButton.setTag(5); // Show progress
                // Text is cleared so the spinner shows alone.
                this.buyButton.setText("");
                this.buyButton.showProgress();
                break;
            case 4:
                this.buyButton.setTag(6);
                this.buyButton.setText(R.string.btn_login);
                showConfiguredText(paymentMethodName);
                this.buyButton.hideProgress();
                alterRegistrationContainer.setVisibility(View.VISIBLE);
                alterRegistrationButton.setBrandedTextColor(brandColor);
                // The payment methods hint becomes a link in the brand colour; tapping it reports
                // code 8.
                ColorUtils.setSpannedText(alterPaymentButton, new SpanParams.Builder()
                        .setText(getContext().getString(R.string.lbl_zahlverfahren))
                        .setHint(getContext().getString(R.string.lbl_alter_payment_methods_and_text))
                        .setColor(brandColor)
                        .setSpan(new LinkSpan.LinkClickListener() {
                            @Override
                            public void onLinkClicked(String data) {
                                if (clickListener != null) {
                                    clickListener.onAction(8);
                                }
                            }
                        })
                        .build());
                break;
        }
    }

    /**
     * In the states without a payment method the name slot carries the configured button text.
     */
    private void showConfiguredText(String text) {
        if (!StringUtils.isEmpty(text)) {
            this.buyButton.setText(text);
        }
    }

    /**
     * Besides filling in the validity and the tariff note, this is the only place where the buy
     * and favourite buttons get click listeners. Call it before expecting any clicks from them.
     */
    public void setValidity(String vonBis, String tarifHinweis) {
        this.validFrom.setText(vonBis);
        this.tariffNote.setText(tarifHinweis);
        this.tariffNote.setVisibility(View.VISIBLE);
        this.buyButton.setEnabled(true);
        this.buyButton.setClickListener(this);
        this.favoritButton.setOnClickListener(this);
    }

    /**
     * Hides the note; a later setValidity shows it again.
     */
    public void clearTariffNote() {
        this.tariffNote.setText("");
        this.tariffNote.setVisibility(View.GONE);
    }

    public void setTicketHeader(String header) {
        this.ticketHeader.setText(header);
    }


    /**
     * Fills the parameter rows from ticket.toDisplayMap, where each key maps to a title at index 0
     * and a value at index 1. Key 2 is the header and the return value; keys 5 and 1 form the
     * area; key 7, or else key 9, gives the start row. Key 8 fills ziel, 11 the route, 4 the komf
     * row, 10 the ident and 3 the user rows. Rows without data are hidden. Any exception switches
     * to a plain-text fallback.
     */
    public String showTicketParams(Ticket ticket) {
        String value = null;
        try {
            HashMap<Integer, String[]> hmParams = ticket.toDisplayMap();
            // debugging only:
            for (int i = 0; i < 12; i++) {
                if (hmParams.containsKey(i)) {
                    AppLog.debug("ProduktReady", hmParams.get(i)[0] + ": " + hmParams.get(i)[1] + " (param " + i + ")");
                }
            }
            // If key 2 is missing this throws, and the method ends in the fallback and returns
            // null.
            value = hmParams.get(2)[1];
            setTicketHeader(value);

            TextView tvParamArea = findViewById(R.id.tv_param_area);
            String strZonencode = "";
            if (hasParam(hmParams, 5)) {
                // Trimmed and followed by a space so it joins the key 1 text; for example, key 5
                // 'AB' and key 1 'Zone 1' give 'AB Zone 1'.
                strZonencode = hmParams.get(5)[1].trim() + " ";
                // image data and the normal tariff are not shown as zone code
                if (strZonencode.contains("images") || strZonencode.contains("normal")) {
                    strZonencode = "";
                }
            }

            String strZonen = "";
            // Key 1 may be absent, in which case the area shows only the zone code.
            strZonen = hmParams.get(1) == null ? "" : hmParams.get(1)[1];

            tvParamArea.setText(strZonencode + strZonen);

            TextView tvParamStart = findViewById(R.id.tv_param_start);


            // Key 9 is used for the start row only when key 7 has no value.
            if (hasParam(hmParams, 7 /*Startpunkt*/)) {
                TextView tvParamStartTitle = findViewById(R.id.tv_param_start_title);
                tvParamStartTitle.setText(hmParams.get(7 /*Startpunkt*/)[0] + ":");
                tvParamStart.setText(hmParams.get(7 /*Startpunkt*/)[1]);
            } else if (hasParam(hmParams, 9)) {
                TextView tvParamStartTitle = findViewById(R.id.tv_param_start_title);
                tvParamStartTitle.setText(hmParams.get(9)[0] + ":");
                tvParamStart.setText(hmParams.get(9)[1]);
            } else {
                findViewById(R.id.ll_param_start).setVisibility(View.GONE);
            }

            TextView tvParamZiel = findViewById(R.id.tv_param_ziel);
            if (hasParam(hmParams, 8 /*Zielpunkt*/)) {
                TextView tvParamZielTitle = findViewById(R.id.tv_param_ziel_title);
                tvParamZielTitle.setText(hmParams.get(8 /*Zielpunkt*/)[0] + ":");
                tvParamZiel.setText(hmParams.get(8 /*Zielpunkt*/)[1]);
            } else {
                findViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            }

            //Route
            TextView tvParamRoute = findViewById(R.id.tv_param_route);
            if (hasParam(hmParams, 11 /*Route*/)) {
                TextView tvParamRouteTitle = findViewById(R.id.tv_param_route_title);
                tvParamRouteTitle.setText(hmParams.get(11 /*Route*/)[0] + ":");
                tvParamRoute.setText(hmParams.get(11 /*Route*/)[1]);
            } else {
                findViewById(R.id.ll_param_route).setVisibility(View.GONE);
            }


            if (hasParam(hmParams, 4)) {
                TextView tvParamKomf = findViewById(R.id.tv_param_komf);
                tvParamKomf.setText(hmParams.get(4)[1]);
            } else {
                findViewById(R.id.tv_param_komf).setVisibility(View.GONE);
            }

            // Ident
            if (hmParams.containsKey(10 /*Ident*/)) {
                String[] presult = hmParams.get(10 /*Ident*/);

                // Key 10 is checked without hasParam, so an empty value is still shown. An array
                // shorter than two leaves identText unchanged.
                if (presult != null && presult.length > 1) {
                    identText.setText(presult[1]);
                    identText.setVisibility(View.VISIBLE);
                }
            }

            // User
            // Doppelte Semikola entfernen
            // Auch doppelte Semikola in der Mitte zu einem machen
            // und Semikola am Anfang und Ende weg
            String param3val = hmParams.get(3)[1];
            // If key 3 is missing, the read above throws into the fallback. The replace repeats
            // until the text stops changing, and then one semicolon is stripped from each end. For
            // example, ';;Erw#1;;;Kind#2;' becomes ';Erw#1;;Kind#2;', then ';Erw#1;Kind#2;', then
            // 'Erw#1;Kind#2'.
            String param3valNew = param3val.replace(";;", ";");
            while (param3valNew.compareTo(param3val) != 0) {
                param3val = param3valNew;
                param3valNew = param3val.replace(";;", ";");
            }
            if (param3val.startsWith(";")) param3val = param3val.substring(1);
            if (param3val.endsWith(";")) param3val = param3val.substring(0, param3val.length() - 1);

            // User Parameter abprüfen
            if (param3val.contains(";")) { // mindestens 2 Strings zum Anzeigen vorhanden
                findViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
                String[] arrValues = param3val.split(";"); // mindestens 2 einträge
                // Each 'title#value' pair fills the next of six numbered rows. For example,
                // 'Erw#1;Kind#2' fills row 1 with 'Erw:' and '1', and row 2 with 'Kind:' and '2'.
                int row = 1;
                for (String strValuePair : arrValues) {
                    if (strValuePair.length() == 0) continue;
                    String[] paramValue = strValuePair.split("#");
                    row = fillUserParamRow(paramValue, row);
                }
            } else { // nur eine String zum Anzeigen
                findViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
                // A single 'title#value' fills the one-line row, without the colon that the
                // multi-row layout adds.
                if (param3val.contains("#")) {
                    // nur ein String vorhanden, also nur eine Zeile.
                    String[] arrValues = param3val.split("#");
                    TextView tvParamUser1Title = findViewById(R.id.tv_param_1_user_title);
                    tvParamUser1Title.setText(arrValues[0]);
                    TextView tvParamUser1 = findViewById(R.id.tv_param_1_user);
                    tvParamUser1.setText(arrValues[1]);
                } else {
                    // A bare 'Anzahl' hides the title, and any other bare text becomes the title.
                    // The value view is hidden in both cases.
                    if (param3val.compareTo("Anzahl") == 0) {
                        findViewById(R.id.tv_param_1_user_title).setVisibility(View.GONE);
                    } else {
                        TextView tvParamUser1Title = findViewById(R.id.tv_param_1_user_title);
                        tvParamUser1Title.setText(param3val);
                    }
                    findViewById(R.id.tv_param_1_user).setVisibility(View.GONE);
                }
            }

        } catch (Exception ex) {
            // Fallback: shows the ticket's own text from its first line break onward, with a space
            // after each comma. The second replace removes the extra space where one already
            // followed the comma, so 'a,b, c' becomes 'a, b,  c' and then 'a, b, c'. Without a
            // line break the whole text is shown unchanged.
            String strToShowParams = ticket.toString();
            int idxStart = strToShowParams.indexOf('\n');
            if (idxStart >= 0) {
                strToShowParams = strToShowParams.substring(idxStart);
                strToShowParams = strToShowParams.trim();
                strToShowParams = strToShowParams.replaceAll(",", ", ");
                strToShowParams = strToShowParams.replaceAll(",[ ]{2}", ", ");
            }
            ticketParams.setVisibility(View.VISIBLE);
            ticketParams.setText(strToShowParams);

            // Hides every structured row so only the raw text remains. The header may already be
            // set if key 2 was read before the failure.
            findViewById(R.id.tv_param_area).setVisibility(View.GONE);
            findViewById(R.id.ll_param_1_usertyp).setVisibility(View.GONE);
            findViewById(R.id.ll_param_multi_user_vert).setVisibility(View.GONE);
            findViewById(R.id.tv_param_komf).setVisibility(View.GONE);
            findViewById(R.id.ll_param_start).setVisibility(View.GONE);
            findViewById(R.id.ll_param_ziel).setVisibility(View.GONE);
            findViewById(R.id.ll_param_route).setVisibility(View.GONE);
        }
        // Null when key 2 could not be read.
        return value;
    }


    /**
     * True only when the key exists, maps to a non-null array and the value at index 1 is
     * non-empty.
     */
    private boolean hasParam(HashMap<Integer, String[]> hmParams, int paramNr) {
        return hmParams.containsKey(paramNr)
                && hmParams.get(paramNr) != null
                && !TextUtils.isEmpty(hmParams.get(paramNr)[1]);
    }

    /**
     * Rows 1 to 6 map to fixed layout ids. A pair with an empty title leaves its row untouched but
     * still uses up the row number, so later pairs move down one row. A pair without '#' has no
     * index 1 and throws, which sends showTicketParams into its fallback.
     */
    private int fillUserParamRow(String[] paramValue, int row) {
        int llParamId = 0;
        int tvParamTitleId = 0;
        int tvParamValId = 0;
        switch (row) {
            case 1:
                llParamId = R.id.ll_param_user1;
                tvParamTitleId = R.id.tv_param_user_1_title;
                tvParamValId = R.id.tv_param_user_1;
                break;
            case 2:
                llParamId = R.id.ll_param_user2;
                tvParamTitleId = R.id.tv_param_user_2_title;
                tvParamValId = R.id.tv_param_user_2;
                break;
            case 3:
                llParamId = R.id.ll_param_user3;
                tvParamTitleId = R.id.tv_param_user_3_title;
                tvParamValId = R.id.tv_param_user_3;
                break;
            case 4:
                llParamId = R.id.ll_param_user4;
                tvParamTitleId = R.id.tv_param_user_4_title;
                tvParamValId = R.id.tv_param_user_4;
                break;
            case 5:
                llParamId = R.id.ll_param_user5;
                tvParamTitleId = R.id.tv_param_user_5_title;
                tvParamValId = R.id.tv_param_user_5;
                break;
            case 6:
                llParamId = R.id.ll_param_user6;
                tvParamTitleId = R.id.tv_param_user_6_title;
                tvParamValId = R.id.tv_param_user_6;
                break;
        }

        if (paramValue != null && paramValue[0].length() != 0) {
            findViewById(llParamId).setVisibility(View.VISIBLE);
            TextView tvParamUser1Title = (TextView) findViewById(tvParamTitleId);
            tvParamUser1Title.setText(paramValue[0] + ":");
            TextView tvParamUser1Val = (TextView) findViewById(tvParamValId);
            tvParamUser1Val.setText(paramValue[1]);
        }
        row++;
        return row;
    }

    /**
     * Sorts the given list in place, so the caller's list order changes too. It then installs a
     * new adapter, which replaces any earlier one.
     */
    public void setDirectPaymentMethodsList(ArrayList<DirectPaymentMethod> directPaymentMethods, ProduktReadyAdapter.ProduktReadyClickListener listener) {
        Collections.sort(directPaymentMethods, new PaymentMethodComparator());
        directPaymentList.setAdapter(new ProduktReadyAdapter(directPaymentMethods, listener));
    }

    public void setClickListener(ProduktReadyListener clkLsnr) {
        clickListener = clkLsnr;
    }

}
