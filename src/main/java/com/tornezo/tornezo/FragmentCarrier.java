/*
 * Shows the list of cellular providers read from a locally stored JSON file and turns a tap on a
 * provider into navigation to FragmentCarrierPackage. On the first view creation of an instance,
 * it reads the SIM operator code and looks it up in a fixed table of network codes. If the code
 * matches, a dialog offers to continue with that carrier by simulating a tap on its row. If there
 * is no SIM, a notice is shown instead. A chosen provider's id is saved in shared preferences and
 * also passed through FragmentCarrierPackage's static setter. The static fromLogin flag is copied
 * to FragmentCarrierPlan on every view creation.
 */
package com.tornezo.tornezo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCarrier extends Fragment implements ListView.OnItemClickListener{
    /**
     * Row at list position p shows items.get(p - 1), because position 0 is the header row added by
     * the adapter.
     */
    List<Provider> items = new ArrayList<>();
    ProgressBar progressBar;
    ListView lvProviders;
    JSONObject jsonObject;
    Context context;
    /**
     * Instance field, so it survives when this fragment comes back from the back stack and its
     * view is rebuilt; the SIM prompt runs once per instance, not once per view.
     */
    boolean isInit;
    private String carrierName;
    private Resources res;
    /**
     * Static, so the value set through setFromLogin applies to every instance; it is handed on to
     * FragmentCarrierPlan each time the view is created.
     */
    static boolean fromLogin;

    public static void setFromLogin(boolean fromLogin) {
        FragmentCarrier.fromLogin = fromLogin;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carrier, container, false);
        context=getActivity();
        // Copied at view creation, so a setFromLogin call made after this point reaches
        // FragmentCarrierPlan only when this view is created again.
        FragmentCarrierPlan.setFromLogin(fromLogin);
        lvProviders=(ListView)rootView.findViewById(R.id.lvProviders);
        lvProviders.setOnItemClickListener(this);
        progressBar =(ProgressBar)rootView.findViewById(R.id.progressBar);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.stats_provider));
        imageOnActionBar();
        // The list comes from a file named "cell_provider", not from the network; parseProvider
        // builds the adapter and hides the progress bar, so lvProviders and progressBar must be
        // looked up before this call.
        jsonObject= FileHelper.getFile(getActivity(), "cell_provider");
        parseProvider(jsonObject);
        res= context.getApplicationContext().getResources();

        if(!isInit) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // getSimOperator returns the operator digits of the SIM; an empty or null value, as
            // with no SIM, takes the notice branch below.
            if (tm.getSimOperator() != null && tm.getSimOperator().length() != 0) {
                // Network code: the SIM operator code without its 3-digit country code
                String networkCode = tm.getSimOperator().substring(3, tm.getSimOperator().length());
                // Parallel arrays: networkCodes[k] belongs to carriersNames[k]. Matching is an
                // exact string compare, so for an operator string "12302" the code "02" matches
                // index 1, while "2" would match nothing.
                String[] networkCodes = {"03", "02", "01", "012", "07", "08", "14", "16"};
                String[] carriersNames = {"Pelephone", "Cellcom", "Orange", "012 Mobile", "Hot Mobile", "Golan Telecom", "Uphone", "Rami Levy"};
                int i;
                for (i = 0; i < networkCodes.length; i++) {
                    if (networkCodes[i].equals(networkCode)) {
                        carrierName = carriersNames[i];
                        break;
                    }
                }
                // i is the matched index, or networkCodes.length (8) when nothing matched (another
                // operator, a roaming SIM): then no prompt is shown and the user picks from the list.
                // It is also used as the position in items, so these arrays must list carriers in
                // the same order as the provider list.
                final int indexCarrier = i;
                String packageMsg = String.format(res.getString(R.string.Mode0MsgPopUp), carrierName);
                String popupMessage = packageMsg + "\n" + res.getString(R.string.Mode0MsgPopUp2);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                        .setTitle(res.getString(R.string.Mode0PopUpHeader)).setMessage(popupMessage).setPositiveButton(res.getString(R.string.ContinuePopUp),
                        new DialogInterface.OnClickListener() {
                            // Reuses the list's own click handler, so accepting the prompt saves
                            // providerId and navigates exactly as a manual tap on that row would.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // List position is shifted by one because of the header row
                                lvProviders.getOnItemClickListener().onItemClick(null, null, indexCarrier + 1, 0);
                            }
                        }).setNegativeButton(res.getString(R.string.InitialChange), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog leaves the list on screen for a manual
                                // choice.
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.ic_launcher);
                if (indexCarrier < networkCodes.length)
                    alertDialog.show();
            } else {
                // Without a SIM nothing is preselected; only this notice with a single close
                // button appears.
                String message = res.getString(R.string.Mode0NoSimHeader);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context)
                        .setTitle(res.getString(R.string.Mode0PopUpHeader)).setMessage(message).setNegativeButton(res.getString(R.string.InitialChange), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setIcon(R.drawable.ic_launcher);
                alertDialog.show();
            }

        }
        // Set after both branches, so neither the carrier prompt nor the no-SIM notice appears
        // again for this instance.
        isInit = true;
        rootView.setFocusableInTouchMode(true);
        // Consume the back key so it does not leave this screen
        rootView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    return true;
                }
                // Other keys return false, so their default handling continues.
                return false;
            }
        } );

        return rootView;
    }

    /**
     * A new adapter is built over the shared items list on each call, and the progress bar is
     * hidden even when parsing failed and only the header row is left.
     */
    private void initListView() {
        CellProviderAdapter adapter = new CellProviderAdapter(getActivity(), items);
        lvProviders.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Resource 0 gives an empty image, so this replaces any provider logo that
     * FragmentCarrierPackage placed in the action bar's custom view.
     */
    private void imageOnActionBar() {
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        ImageView imageView = new ImageView(actionBar.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(0);
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // LayoutParams margins are in pixels, not density-independent units.
        layoutParams.rightMargin = 10;
        imageView.setLayoutParams(layoutParams);
        actionBar.setCustomView(imageView);
    }

    /**
     * Expects {"Data":{"list":[...]}}. The list is cleared first. On a JSONException, the
     * providers parsed so far are kept and the list is still built.
     */
    private void parseProvider(JSONObject json){
        items.clear();
        try {
            // Each array element becomes a Provider through SystemHelper.parseProviderCell, in
            // file order, which is the order the SIM lookup table relies on.
            for (int i = 0; i < json.getJSONObject("Data").getJSONArray("list").length(); i++) {
                items.add(SystemHelper.parseProviderCell(json.getJSONObject("Data").getJSONArray("list").getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        initListView();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position 0 is the header and is ignored. Otherwise tapping position 3 selects
        // items.get(2).
        if(i!=0) {
            int index = i - 1;
            // Saved as a string; CellProviderAdapter compares it with each row's id to tick the
            // selected row.
            SharedPreferencesHelper.getInstance(getActivity()).setString("providerId", String.valueOf(items.get(index).getId()));
            FragmentCarrierPlan fragmentCarrierPlan = new FragmentCarrierPlan();
            // Any language value other than "en" uses the non-English provider name.
            String language = SharedPreferencesHelper.getInstance(getActivity()).getString("language", "en");
            fragmentCarrierPlan.setCellularNetwork(language.equals("en") ? items.get(index).getProviderNameEn() : items.get(index).getProviderName());
            FragmentCarrierPackage fragmentCarrierPackage = new FragmentCarrierPackage();
            // setProviderId is static, so this sets the id that every FragmentCarrierPackage
            // instance reads when its view is created, including the one about to be shown.
            fragmentCarrierPackage.setProviderId(String.valueOf(items.get(index).getId()));
            switchFragment(fragmentCarrierPackage);
        }
    }

    /**
     * Replaces the tab_frag container and adds a back stack entry named after the new fragment's
     * class, so going back restores this list; commit runs asynchronously.
     */
    public void switchFragment(Fragment fragment) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.replace(R.id.tab_frag, fragment);
        fragmentTransaction.commit();
    }

    /**
     * Both list fields refer to the fragment's items list, so refilling items changes what this
     * adapter shows.
     */
    class CellProviderAdapter extends BaseAdapter {
        List<Provider> filteredItems;
        List<Provider> originalItems;
        LayoutInflater inflater;
        Context mContext;

        public CellProviderAdapter(Activity activity, List<Provider> items) {
            originalItems = items;
            filteredItems = items;
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = activity;

        }

        // One extra row for the header
        @Override
        public int getCount() {
            return filteredItems.size()+1;
        }

        @Override
        public Object getItem(int i) {
            return filteredItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            View itemView;
            // The recycled view is ignored and a row is inflated on every call, since the header
            // and provider rows use different layouts.
            if (i == 0) {
                itemView = inflater.inflate(R.layout.list_cell_select_carrier_header, null);
            }else{
                itemView = inflater.inflate(R.layout.item_provider, null);
            }
            if(i==0){
                TextView header=(TextView)itemView.findViewById(R.id.tvHeaderTitle);
                header.setText(res.getString(R.string.Mode0Header));
                itemView.setOnClickListener(null);
                }
                else{
                    int index=i-1;
                    Provider currentProviderCell = filteredItems.get(index);
                TextView name = (TextView) itemView.findViewById(R.id.tv_provider);
                ImageView imgProvider = (ImageView) itemView.findViewById(R.id.img_provider);
                CheckedTextView ctv = (CheckedTextView) itemView.findViewById(R.id.ctv_providers);
                name.setText(currentProviderCell.getProviderName());
                // The localized name is set first and then overwritten with the English name when
                // the stored language is "en".
                if (SharedPreferencesHelper.getInstance(mContext).getString("language", "en").equals("en")) {
                    name.setText(currentProviderCell.getProviderNameEn());
                }
                // The provider id must parse as an integer, since
                // SystemHelper.getProviderCellImage picks the logo by its numeric value.
                imgProvider.setImageResource(SystemHelper.getProviderCellImage(mContext, Integer.valueOf(currentProviderCell.getId())));
                // Reset first because rows are rebuilt each time, then ticked when the row's id
                // equals the stored providerId.
                ctv.setChecked(false);
                if (SharedPreferencesHelper.getInstance(getActivity()).getString("providerId", "").equals(currentProviderCell.getId())) {
                    ctv.setChecked(true);
                }
            }
            return itemView;
        }
    }
}
