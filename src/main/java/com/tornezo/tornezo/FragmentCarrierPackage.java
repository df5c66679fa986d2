/*
 * Loads the packages of one cellular provider from a server and lists them, then moves on to
 * FragmentCarrierProvider when a package is chosen. The provider id comes from the static
 * providerCellId, set through setProviderId before the view is created. It drives both the request
 * and the provider logo in the action bar. The parsed list is kept in the instance and reused when
 * the view is rebuilt after a back press. Two extra choices with negative ids are appended to
 * server packages unless the first package's dial code is "016". The chosen id is saved in shared
 * preferences under "packegeId", and "0" is saved when the provider has no packages.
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
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentCarrierPackage extends Fragment implements ListView.OnItemClickListener{
    /**
     * Kept across view rebuilds of the same instance; onCreateView uses it as a cache to avoid a
     * second request.
     */
    List<Package> items = new ArrayList<>();
    ProgressBar progressBar;
    ListView lvProviders;
    private Resources res;
    private Context context;
    /**
     * Static and read in onCreateView, both for the request and through Integer.valueOf for the
     * logo, so it must be set to a numeric string before this fragment is shown.
     */
    static String providerCellId;
    /**
     * Set only by switchFragment, so a true value means the view is being rebuilt after returning
     * from the next screen.
     */
    boolean fromBackPress =false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_carrier, container, false);
        context = getActivity();
        res = context.getApplicationContext().getResources();
        imageOnActionBar(true);
        lvProviders =(ListView)rootView.findViewById(R.id.lvProviders);
        lvProviders.setOnItemClickListener(this);
        progressBar =(ProgressBar)rootView.findViewById(R.id.progressBar);
        getActivity().getActionBar().setTitle(getResources().getString(R.string.stats_provider_plan));
        // Three cases: a first display with no data fetches the packages. A return with an empty
        // list, after the no-packages dialog, pops this entry too, so the user lands back on the
        // provider list. A return with data rebuilds the list from the cached items.
        if (items.size()==0&&!fromBackPress){
            getPackages();
        }else if (items.size()==0&&fromBackPress){
            getActivity().getFragmentManager().popBackStack();
        }else {
            initListView();
        }
        return rootView;
    }

    private void initListView() {
        PackageAdapter adapter = new PackageAdapter(getActivity(), items);
        lvProviders.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * On a failed status or no reply only a toast is shown, and the progress bar stays visible. On
     * unparseable JSON nothing is shown. A reply that comes after the user left this screen is
     * dropped.
     */
    private void getPackages() {
        // The query is the given prefix plus the provider id; for id "7" it is
        // "4&CellProviderID=7".
        new HttpMethodHelper.Get() {
            @Override
            protected void onPostExecute(String result) {
                if (!isAdded()) {
                    return;
                }
                if (result == null) {
                    Toast.makeText(getActivity(), "Connection Problem", Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The reply must hold Status.IsSucceed and, on failure, Status.ErrorMessage;
                    // the packages themselves are read by parsePackage.
                    if (jsonObject.getJSONObject("Status").getBoolean("IsSucceed")) {
                        parsePackage(jsonObject);
                    } else {
                        Toast.makeText(getActivity(), jsonObject.getJSONObject("Status").getString("ErrorMessage"), Toast.LENGTH_LONG).show();
                    }
                    // Reached only when the reply parsed, since a JSONException jumps straight to
                    // the catch.
                    Log.i("result", jsonObject.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                super.onPostExecute(result);
            }
        }.execute("4&CellProviderID=" + providerCellId);
    }

    /**
     * true shows the current provider's logo at the right of the action bar. false clears it with
     * resource 0, which is done when leaving for FragmentCarrierProvider.
     */
    private void imageOnActionBar(boolean act) {
        final ActionBar actionBar = getActivity().getActionBar();
        actionBar.setDisplayOptions(actionBar.getDisplayOptions()
                | ActionBar.DISPLAY_SHOW_CUSTOM);
        ImageView imageView = new ImageView(actionBar.getThemedContext());
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        if (act) {
            imageView.setImageResource(SystemHelper.getProviderCellImage(getActivity(), Integer.valueOf(providerCellId)));
        }else{
            imageView.setImageResource(0);
        }
        ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        layoutParams.rightMargin = 10;
        imageView.setLayoutParams(layoutParams);
        actionBar.setCustomView(imageView);
    }

    public static void setProviderId(String providerId) {
        FragmentCarrierPackage.providerCellId = providerId;
    }

    /**
     * Clears and refills items from Data.list through SystemHelper.parsePackage; packages parsed
     * before a JSONException are kept.
     */
    private void parsePackage(JSONObject json){
        items.clear();
        try {
            for (int i = 0; i < json.getJSONObject("Data").getJSONArray("list").length(); i++) {
                items.add(SystemHelper.parsePackage(json.getJSONObject("Data").getJSONArray("list").getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // With no packages, no list is built, so the progress bar stays visible behind the dialog.
        // "0" is stored under the same "packegeId" key the list and click handler use.
        if (items.size()==0){
            showDialog(getString(R.string.NoPackages), getString(R.string.MessageTitleProviderClarification), getActivity());
            SharedPreferencesHelper.getInstance(getActivity()).setString("packegeId","0");
        }else {
            // Append the "None" and "Other Package" choices
            if (!items.get(0).getDialCode().equals("016")) {
                Package pack = new Package();
                pack.setId(-1);
                pack.setName("ללא");
                pack.setEnglishName("None");
                pack.setDisplayName(getString(R.string.NoSupplier));
                Package pack2 = new Package();
                pack2.setId(-2);
                pack2.setName("חבילה אחרת");
                pack2.setEnglishName("Other Package");
                pack2.setDisplayName("Other Package");
                items.add(pack);
                items.add(pack2);
            }

            initListView();
        }
    }

    /**
     * Flag is set before replacing, so when the user comes back, onCreateView takes the cache or
     * pop branch instead of fetching again.
     */
    public void switchFragment(Fragment fragment) {
        fromBackPress =true;
        FragmentManager fm = getFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.addToBackStack(fragment.getClass().getName());
        fragmentTransaction.replace(R.id.tab_frag, fragment);
        fragmentTransaction.commit();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Header position 0 is ignored; position p selects items.get(p - 1).
        if (i !=0) {
            int index = i - 1;
            // Stored as a string, including -1 or -2 for the appended choices; PackageAdapter
            // ticks the row whose String.valueOf(id) matches.
            SharedPreferencesHelper.getInstance(getActivity()).setString("packegeId", String.valueOf(items.get(index).getId()));
            if (SharedPreferencesHelper.getInstance(getActivity()).getString("language", "en").equals("en")) {
                items.get(index).getEnglishAlert();
            } else {
                items.get(index).getHebrewAlert();
            }
            FragmentCarrierPlan fragmentCarrierPlan = new FragmentCarrierPlan();
            fragmentCarrierPlan.setPackage(SharedPreferencesHelper.getInstance(getActivity()).getString("language", "en").equals("en") ? items.get(index).getEnglishName() : items.get(index).getName());
            FragmentCarrierProvider fragmentCarrierProvider = new FragmentCarrierProvider();
            // Moves on to FragmentCarrierProvider, then clears the provider logo from the action
            // bar.
            switchFragment(fragmentCarrierProvider);
            imageOnActionBar(false);
        }
    }

    /**
     * Both list fields refer to the fragment's items list, so the appended choices and any refill
     * show up here.
     */
    class PackageAdapter extends BaseAdapter {
        List<Package> filteredItems;
        List<Package> originalItems;
        LayoutInflater inflater;
        Context mContext;

        public PackageAdapter(Activity activity, List<Package> items) {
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
            if (i == 0) {
                itemView = inflater.inflate(R.layout.list_cell_select_carrier_header, null);
            }else{
                itemView = inflater.inflate(R.layout.item_package, null);
            }
            if(i==0){
            TextView header=(TextView)itemView.findViewById(R.id.tvHeaderTitle);
            header.setText(res.getString(R.string.Mode1Header));
            itemView.setOnClickListener(null);
            }
            else{
            int index=i-1;
            Package currentPackage = filteredItems.get(index);
            TextView tv_plan = (TextView) itemView.findViewById(R.id.tv_plan);
            TextView tvDescription = (TextView) itemView.findViewById(R.id.tvDescription);
            // The description appears only when the English alert is non-empty, and then shows the
            // alert in the chosen language. Otherwise tvDescription is removed from its parent,
            // which the layout must make a RelativeLayout. Because each row is freshly inflated,
            // the removal affects only this row.
            if (currentPackage.getEnglishAlert()!=null&&currentPackage.getEnglishAlert().length()>0) {
                if (SharedPreferencesHelper.getInstance(getActivity()).getString("language", "en").equals("en")) {
                    tvDescription.setText(currentPackage.getEnglishAlert());
                } else {
                    tvDescription.setText(currentPackage.getHebrewAlert());
                }
            } else {
                RelativeLayout rlParent =(RelativeLayout) tvDescription.getParent();
                rlParent.removeView(tvDescription);
            }
            CheckedTextView ctv = (CheckedTextView) itemView.findViewById(R.id.ctv_plan);
            tv_plan.setText(currentPackage.getName());
            if (SharedPreferencesHelper.getInstance(getActivity()).getString("language", "en").equals("en")) {
                tv_plan.setText(currentPackage.getEnglishName());
            }
            ctv.setChecked(false);
            // Reset, then ticked when the stored "packegeId" matches this package's id in string
            // form.
            if (SharedPreferencesHelper.getInstance(getActivity()).getString("packegeId", "").equals(String.valueOf(currentPackage.getId()))) {
                ctv.setChecked(true);
            }
        }
            return itemView;
        }
    }

    /**
     * Has only an OK button, which does what choosing a package does: moves on to
     * FragmentCarrierProvider and clears the logo.
     */
    private void showDialog(String message, String title, final Activity context) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context).setMessage(message).setTitle(title);
        alertDialog.setPositiveButton(context.getResources().getString(R.string.btn_ok_picker), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FragmentCarrierProvider fragmentCarrierProvider = new FragmentCarrierProvider();
                // switchFragment sets fromBackPress while items is empty, so a later back press
                // returning here pops straight on to the provider list.
                switchFragment(fragmentCarrierProvider);
                imageOnActionBar(false);
            }
        });
        AlertDialog alert = alertDialog.create();
        // The ColorDrawable is fully transparent, so the dialog window draws no background of
        // its own.
        Drawable dw = new ColorDrawable(Color.TRANSPARENT);
        alert.getWindow().setBackgroundDrawable(dw);
        alert.show();
    }
}
