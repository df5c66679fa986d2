/*
 * Runs a four-tab screen whose tabs all share one container, tab_frag, into which onTabChanged
 * swaps a fragment while the action bar title follows the tab tag. The contacts list is loaded in
 * a background task into the static contactList, which ContactFragment narrows to international
 * contacts, shows whole, or replaces with favorites read from a database. On resume after a
 * recorded call, stored preferences are turned into call details and may produce an end-of-call
 * dialog offering a Facebook share. onCreate must run first, because initTabs assigns the static
 * tabHost that onResume, onBackPressed and switchTab read.
 */
package com.tornezo.tornezo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Registered as the TabHost listener in initTabs, so every tab change, including the setCurrentTab
 * calls in onBackPressed and switchTab, reaches onTabChanged.
 */
public class MainActivity extends Activity implements TabHost.OnTabChangeListener {
          FragmentSettings settingsFragment;
          /**
           * While false, the next tab change leaves the action bar title alone and resets this
           * flag to true, so the skip lasts for only one change.
           */
          private boolean changeTitle = true;
           FragmentLastCall lastCallFragment;
           ContactFragment contactFragment;
           FragmentCall generalFragment;
           ActionBar actionBar;
           private UiLifecycleHelper uiHelper;
           private boolean dontShowDialogAgain=true;
           /**
            * Assigned in onCreate so that ContactFragment can call reloadContacts and
            * runOnUiThread on the activity; it stays null until the first onCreate.
            */
           public static MainActivity mainActivity = null;
           /**
            * Set to true whenever a contact row is clicked in ContactFragment.
            */
           public static boolean stopRefresh = false;
           public static boolean endRefresh = false;
           /**
            * Set to true when a reload starts; while it is true, viewDidLoad starts no second
            * reload and updateAdapterData leaves the search box locked.
            */
           public static boolean isUpdatingContacts = false;

           @Override
           protected void onCreate(Bundle savedInstanceState) {
           super.onCreate(savedInstanceState);
           // Runs on every activity creation, so a recreated activity sends tracking again.
           AppsFlyerLib.sendTracking(getApplicationContext());

           mainActivity=this;
           setContentView(R.layout.activity_main);
           // The helper gets no session callback; the lifecycle overrides below forward to it so
           // that it can follow share dialog calls.
           uiHelper = new UiLifecycleHelper(this, null);
           uiHelper.onCreate(savedInstanceState);
           // Assigns the static tabHost, which must exist before onResume tests
           // tabHost.getCurrentTab().
           initTabs();
           // Clears any leftover flag so that the post-call flow in onResume does not run on a
           // fresh start.
           SharedPreferencesHelper.getInstance(this).setBoolean("callMade", false);

           // The tag "FragmentCall" is the one onActivityResult looks up for request code 1.
           FragmentCall fragment = new FragmentCall();
           switchFragment(fragment,"FragmentCall");
           actionBar = getActionBar();
           // The colour is parsed once here and covers the bar for every tab.
           actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#922E3C")));
           setActionBar("1");

           }
           /**
            * Loads contacts in a background task built on ReloadContactsHelper and marks the load
            * as running. The result is published only if the contacts tab (index 1) is current
            * when the task ends; otherwise it is dropped and contactList keeps its old value,
            * although finishLoadContact is still set.
            */
           public void reloadContacts() 
           {
                   isUpdatingContacts = true;
		final ContentResolver _contentResolver = getContentResolver();
		// The helper gets its context before the task is created and run.
		ReloadContactsHelper.setContext(this);
		(new ReloadContactsHelper.ReloadContacts() {
			@Override
			protected void onPostExecute(List<Contact> result) 
                        {
				// Lets the helper's own post-processing run before the result is handed on.
				super.onPostExecute(result);
				final List<Contact> res = result;
                                MainActivity.finishLoadContact=true;
				// Index 1 is the tab tagged "2", the contacts tab.
				if (tabHost.getCurrentTab()==1) {
					// onPostExecute already runs on the UI thread, so runOnUiThread executes this
					// runnable immediately rather than queueing it.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Replaces the shared list reference; an adapter built earlier still
							// holds the list it was given at construction.
							contactList = res;
							if (contactFragment!=null)
							{
								// updateAdapterData rebuilds the international list and unlocks
								// search; changeAdapter then appends the current state's list to
								// the adapter.
								contactFragment.updateAdapterData();
								contactFragment.changeAdapter();
							}
							// The spinner is static and is dismissed only if some caller has shown
							// it.
							if(spinnerDialog != null){
								spinnerDialog.dismiss();
							}
						}
					});
	
				}
			}
		}).execute(_contentResolver);
	}

           @Override
           public void onPause(){
                  super.onPause();
                  // Pairs with activateApp in onResume so that app event logging sees the app
                  // become inactive.
                  AppEventsLogger.deactivateApp(this);
                  uiHelper.onPause();
           }

           @Override
           public void onDestroy() {
                  super.onDestroy();
                  uiHelper.onDestroy();
           }

           @Override
           public void onSaveInstanceState(Bundle outState) {
                  super.onSaveInstanceState(outState);
                  uiHelper.onSaveInstanceState(outState);
           }

           /**
            * Static so that it outlives a single activity instance and is read directly by
            * ContactFragment and its adapter.
            */
           static List<Contact> contactList = new ArrayList<Contact>();
           static TabHost tabHost;
           static ProgressDialog spinnerDialog;
           static List<Contact> tempContactList = new ArrayList<Contact>();
           /**
            * Set to true by reloadContacts when its task finishes, whichever tab is current.
            */
           static boolean finishLoadContact = false;
           /**
            * Cleared by onBackPressed whenever back is handled inside a tab.
            */
           static boolean isOnLastCall;
           static boolean isOnSettings;

           @Override
           protected void onNewIntent(Intent intent)
           {
                   super.onNewIntent(intent);
                   Log.i("MainActivity","Back From Other Activity");

           }

           @Override
           protected void onResume() {
                   super.onResume();
                  // The null test comes first, so size() is reached only for a real list; an empty
                  // list triggers a reload only while the contacts tab is shown.
                  if (contactList==null || (contactList.size()==0 && tabHost.getCurrentTab()==1)){
                      reloadContacts();
                  }
                  AppEventsLogger.activateApp(this);
                  // The flag is read on the UI thread; when it is set, the task below clears it
                  // and records the call before any dialog is shown.
                  final boolean madeCall = SharedPreferencesHelper.getInstance(this).getBoolean("callMade", false);
                  if(madeCall)
                  {
                          final Activity activity = this;
                          new AsyncTask<Void, Void, Void>(){
                              @Override
                              protected Void doInBackground(Void... params) {
                                  // AsyncTask pool threads are reused and Looper.prepare throws if
                                  // the thread already has a Looper, so it is prepared only when
                                  // missing, for code reached from here that needs one.
                                  if (Looper.myLooper()==null)
                                      Looper.prepare();

                                  // Cleared at the start of the task so that a later resume does
                                  // not record the same call again.
                                  SharedPreferencesHelper.getInstance(activity).setBoolean("callMade", false);

                                  // A stored value of 0 (also the default) routes the details to
                                  // FragmentCall; any other value routes them to FragmentCompare.
                                  int from = SharedPreferencesHelper.getInstance(activity).getInt("callFrom", 0);
                                  String strStartDateTime = SharedPreferencesHelper.getInstance(activity).getString("callstartDateTime", null);
                                  // The quoted T and Z are literals, so no time zone is parsed and
                                  // the text is read in the device's default zone.
                                  SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
                                  Date startDateTime = null;
                                  try {
                                      // On a ParseException the trace is printed and startDateTime
                                      // stays null, which is passed on unchanged.
                                      startDateTime = format.parse(strStartDateTime);
                                  } catch (ParseException e) {
                                      e.printStackTrace();
                                  }
                                  // Both setCallDetails calls run on this background thread.
                                  if(from==0)
                                      FragmentCall.setCallDetails(activity, startDateTime);
                                  else
                                      FragmentCompare.setCallDetails(activity, startDateTime);

                                  return null;
                              }

                              @Override
                              protected void onPostExecute(Void aVoid) {
                                  // The dialog appears only when FragmentCompare has raised this
                                  // flag; it is lowered at once, so a single raise gives at most
                                  // one dialog.
                                  if(FragmentCompare.isPassed16Seconds){
                                  super.onPostExecute(aVoid);
                                  FragmentCompare.isPassed16Seconds = false;
                                  // An empty or null call length means nothing is shown, though
                                  // the flag has already been cleared.
                                  if (FragmentCompare.callLengthTotal!=null&&!FragmentCompare.callLengthTotal.isEmpty()) {
                                      final Dialog dialog = new Dialog(activity, R.style.DialogTheme);
                                      dialog.setContentView(R.layout.dialog_end_call);
                                      TextView tvCallLength = (TextView) dialog.findViewById(R.id.tvCallLength);
                                      TextView tvProvider = (TextView) dialog.findViewById(R.id.tvProviderDialog);
                                      TextView tvCallCost = (TextView) dialog.findViewById(R.id.tvCallCost);
                                      tvCallLength.setText(FragmentCompare.callLengthTotal);
                                      // The provider text comes from preferences, falling back to
                                      // the literal default given here.
                                      tvProvider.setText(SharedPreferencesHelper.getInstance(activity).getString("currentNumberPrefix", "016"));
                                      tvCallCost.setText(FragmentCompare.callCost);
                                      Button btnApprove = (Button) dialog.findViewById(R.id.btnApprove);
                                      btnApprove.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              dialog.dismiss();
                                          }
                                      });

                                      // Sharing leaves the dialog open; only Approve dismisses it
                                      // from inside.
                                      Button btnFacebookShare = (Button) dialog.findViewById(R.id.btnFacebookShare);
                                      btnFacebookShare.setOnClickListener(new View.OnClickListener() {
                                          @Override
                                          public void onClick(View v) {
                                              MainActivity.this.shareOnFb();
                                          }
                                      });

                                      // Display the custom alert dialog on interface
                                      dialog.setCanceledOnTouchOutside(false);
                                      // Because touches outside are ignored, the dialog closes
                                      // through Approve or the back key.
                                      dialog.show();
                                  }
                              }
                              }
                          }.execute();
                   }



           }

           /**
            * Maps tab tags "1" to "4" to their titles; each test is separate, at most one matches,
            * and any other tag leaves the title unchanged.
            */
           private void setActionBar(String tabNumber) {
                   if(tabNumber.equals("1"))
                   {

                           getActionBar().setTitle(getResources().getString(R.string.action_bar_call));
                   }
                   if(tabNumber.equals("2"))
                   {
                           getActionBar().setTitle(getResources().getString(R.string.action_bar_contact));
                   }
                   if(tabNumber.equals("3"))
                   {
                           getActionBar().setTitle(getResources().getString(R.string.action_bar_lastCall));

                   }
                   if(tabNumber.equals("4"))
                   {
                           getActionBar().setTitle(getResources().getString(R.string.action_bar_more));

                   }
           }

           /**
            * Builds four icon-only tabs tagged "1" to "4" that all point at tab_frag; the TabHost
            * only tracks the selection, while onTabChanged supplies the content. The tag strings
            * are what onTabChanged and setActionBar compare, and tab index equals tag minus one.
            */
           public void initTabs()
           {
                   tabHost = (TabHost)findViewById(R.id.tabHost);

                   // A TabHost found by id must be set up before tabs are added.
                   tabHost.setup();
                   tabHost.setOnTabChangedListener(this);
                   // These tag strings are the tagId values onTabChanged receives.
                   TabHost.TabSpec shtab1 = tabHost.newTabSpec("1");
                   TabHost.TabSpec shtab2 = tabHost.newTabSpec("2");
                   TabHost.TabSpec shtab3 = tabHost.newTabSpec("3");
                   TabHost.TabSpec shtab4 = tabHost.newTabSpec("4");
                   shtab1.setIndicator("", getResources().getDrawable(R.drawable.keypadtab1));
                   shtab1.setContent(R.id.tab_frag);
                   shtab2.setIndicator("", getResources().getDrawable(R.drawable.user_90));
                   shtab2.setContent(R.id.tab_frag);
                   shtab3.setIndicator("", getResources().getDrawable(R.drawable.phone_90));
                   shtab3.setContent(R.id.tab_frag);
                   shtab4.setIndicator("", getResources().getDrawable(R.drawable.more_90));
                   shtab4.setContent(R.id.tab_frag);
                   tabHost.addTab(shtab1);
                   tabHost.addTab(shtab2);
                   tabHost.addTab(shtab3);
                   tabHost.addTab(shtab4);
                   // Selects the call tab, index 0, tag "1".
                   tabHost.setCurrentTab(0);

           }

           /**
            * Back on the call tab, or when none of the listed fragments is visible, gets the
            * default behaviour; back on any other tab returns to the call tab instead. For
            * example, on the last-call tab lastCallFragment is visible, the current tab is 2, so
            * tab 0 is selected and onTabChanged("1") shows FragmentCall.
            */
           @Override
           public void onBackPressed() 
           {
                Boolean isEmpty= true;
                FragmentManager fm = getFragmentManager();
                // The settings fragment is checked both through its field and through the tag used
                // by switchFragment, and null entries are skipped.
                Fragment[] fragments = new Fragment[]{contactFragment,settingsFragment,lastCallFragment,fm.findFragmentByTag("FragmentSettings")};
                for (Fragment fr :fragments)
                {
                        if (fr!=null && fr.isVisible())
                        {
                                isEmpty=false;
                                break;
                        }

                }
                // FragmentCall is not in the array, so on the call tab this normally takes the
                // default path.
                if (isEmpty)
                        super.onBackPressed();
                else
                {
                        ((Application)getApplication()).endApp = true;
                        if(isOnLastCall){
                                isOnLastCall = false;
                        }
                        // On the call tab itself, back still falls through to the default
                        // behaviour.
                        if(tabHost.getCurrentTab()==0)
                                super.onBackPressed();
                        else {
                                // Leaving the contacts tab sets stop so its pending refresh does
                                // not reselect Tornezo.
                                if (tabHost.getCurrentTab()==1)
                                        contactFragment.stop = true;
                                // This fires onTabChanged("1"), which swaps FragmentCall back into
                                // the container.
                                tabHost.setCurrentTab(0);
                        }

                }
           }

           /**
            * Updates the title unless changeTitle skips it once, then swaps in the tab's fragment.
            * The call, contacts and settings fragments are created once per activity instance and
            * reused, while the last-call tab gets a new fragment on every visit.
            */
           @Override
           public void onTabChanged(String tagId) 
           {
                   if (changeTitle)
                           setActionBar(tagId);
                   else
                           changeTitle = true;
                   // Each tag is tested separately; a tag outside "1" to "4" changes no fragment.
                   if(tagId.equals("1"))
                   {
                           if(generalFragment==null)
                                   generalFragment = new FragmentCall();
                           switchFragment(generalFragment,"FragmentCall");
                   }

                   if(tagId.equals("2")){
                           if (contactFragment == null)
                           {
                                  contactFragment  = new ContactFragment();
                           }
                           switchFragment(contactFragment,"contactFragment");
                   }


                   // Replaced on every visit, so the last-call screen starts fresh each time.
                   if(tagId.equals("3"))
                   {
                           lastCallFragment = new FragmentLastCall();
                           switchFragment(lastCallFragment,"FragmentLastCall");
                   }

                   if(tagId.equals("4"))
                   {
                           if (settingsFragment == null)
                           {
                                   settingsFragment = new FragmentSettings();
                           }
                           switchFragment(settingsFragment,"FragmentSettings");

                   }

           }

           /**
            * Replaces whatever occupies tab_frag and records the tag that onActivityResult and
            * onBackPressed later look up.
            */
           public void switchFragment(Fragment fragment, String tag)
           {
                  FragmentManager fm = this.getFragmentManager();
                  FragmentTransaction ft = fm.beginTransaction();
                  ft.replace(R.id.tab_frag, fragment,tag);
                  // commit schedules the transaction rather than running it at once, and like any
                  // commit it throws if called after the activity's state is saved.
                  ft.commit();
           }
           /**
            * Lets other classes return to the call tab; tabHost must already be set by initTabs.
            */
           public static void switchTab()
           {
                   tabHost.setCurrentTab(0);
           }

           /**
            * Only non-OK results, or the Facebook authorize request, get past the first test, so
            * an OK result for any other request code is ignored here. Request 1 goes to
            * FragmentCall; the authorize request goes to the active session; other codes reach
            * FragmentSettings only with a result code that is neither OK nor CANCELED. For
            * example, code 5 with RESULT_CANCELED is dropped, while code 5 with RESULT_FIRST_USER
            * is forwarded.
            */
           @Override
           protected void onActivityResult(int requestCode, int resultCode, Intent data) 
           {
                   if (resultCode != Activity.RESULT_OK || requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE)
                   {
                           // The fragment is found by the tag from switchFragment, so FragmentCall
                           // has to be the one attached at that moment.
                           if(requestCode==1)
                           {
                                   Fragment fragment = getFragmentManager().findFragmentByTag("FragmentCall");
                                   fragment.onActivityResult(requestCode, resultCode, data);
                           }
                           else if (requestCode == Session.DEFAULT_AUTHORIZE_ACTIVITY_CODE) {
                                   Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
                           }
                           else if (requestCode != 64207 && requestCode != 2 && resultCode != Activity.RESULT_CANCELED)
                           {
                                   // Same tag lookup: this expects FragmentSettings to be attached
                                   // when the result arrives.
                                   Fragment fragment = getFragmentManager().findFragmentByTag("FragmentSettings");
                                   fragment.onActivityResult(requestCode, resultCode, data);
                           }
                   }
           }

           /**
            * Uses the native share dialog when the installed app supports it and otherwise falls
            * back to the web feed dialog. callCost must hold at least four characters, since its
            * last four are cut off: a nine-character cost keeps its first five.
            */
           public void shareOnFb() {
                  if (FacebookDialog.canPresentShareDialog(this, FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
                         // Publish the post using the Share Dialog

                      String callCostWithoutS = String.copyValueOf(FragmentCompare.callCost.toCharArray(), 0, FragmentCompare.callCost.length() - 4);
                      // The name text takes the destination country, or an empty string when it is
                      // null; the description takes the provider and the trimmed cost.
                      FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(this)
                              .setLink("https://www.sharelink.example")
                              .setName(String.format(MainActivity.this.getResources().getString(R.string.ShareFeedMessage0), (FragmentCompare.CallCountryDestination == null ? "" : FragmentCompare.CallCountryDestination)))
                              .setDescription(String.format(MainActivity.this.getResources().getString(R.string.ShareFeedMessage1), FragmentCompare.callProvider, callCostWithoutS))
                              .setPlace(String.format(MainActivity.this.getResources().getString(R.string.ShareFeedMessage2)))
                              .build();

                      // Hands the presented call to the lifecycle helper, which this activity
                      // keeps informed through its forwarded lifecycle methods.
                      uiHelper.trackPendingDialogCall(shareDialog.present());

                  } else {
                         // Fallback: publish the post using the Feed Dialog
                         publishFeedDialog();
                  }

           }

           /**
            * Reuses the active session when it is opened or closed; otherwise it opens one, with
            * the login UI allowed, and waits for the callback. Either way, posting happens only
            * once the state is opened.
            */
           private void publishFeedDialog() {
                  Session session = Session.getActiveSession();
                  // The state is checked through onSessionStateChange, which publishes only for an
                  // opened session; a closed one is only logged.
                  if (session != null && ((session.isOpened()) || session.isClosed())){
                         onSessionStateChange(session, session.getState(), null);
                  }else{

                         // The callback can fire more than once as the session changes state, and
                         // each opened state leads to a new feed dialog.
                         Session.openActiveSession(this, true, new Session.StatusCallback() {

                                // callback when session changes state
                                @Override
                                public void call(Session session, SessionState state, Exception exception) {
                                       if (session != null && (session.isOpened() || session.isClosed())) onSessionStateChange(session,
                                              session.getState(), null);
                                }

                         });

                  }
                  // Runs on every call, after the session request has been made.
                  uiHelper.onResume();
           }

           /**
            * Only an opened state publishes; a closed state is logged and any other state is
            * ignored.
            */
           private void onSessionStateChange(Session session, SessionState state,Exception exception) {
                  // when the session is opened
                  if (state.isOpened()) {
                         publishAfterSession();
                         Log.i("","Logged in...");
                  }
                  // when the session is closed
                  else if (state.isClosed()) {
                         Log.i("","Logged out...");
                  }
           }

           /**
            * Builds the feed post from the same FragmentCompare values as shareOnFb and shows it
            * through the active session. The completion listener turns each outcome into a toast.
            */
           private void publishAfterSession(){

                  Bundle params = new Bundle();
                  params.putString("name", String.format(MainActivity.this.getResources().getString(R.string.ShareFeedMessage0), (FragmentCompare.CallCountryDestination == null ? "" : FragmentCompare.CallCountryDestination)));
                  params.putString("caption", "WWW.SHARELINK.EXAMPLE");
                  // Same trimming as in shareOnFb: the last four characters of callCost are
                  // dropped, so it must be at least four long.
                  String callCostWithoutS = String.copyValueOf(FragmentCompare.callCost.toCharArray(), 0, FragmentCompare.callCost.length() - 4);
                  params.putString("description", String.format(MainActivity.this.getResources().getString(R.string.ShareFeedMessage1), FragmentCompare.callProvider, callCostWithoutS));
                  params.putString("link", "http://sharelink.example/");

                  // Session.getActiveSession() is read again here, so the session opened by
                  // publishFeedDialog is the one used.
                  WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(this,
                         Session.getActiveSession(),
                         params))
                         .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values,
                                       FacebookException error) {
                                       // With no error, a post id means the story was posted and a
                                       // missing id means the user cancelled; a cancel exception
                                       // also counts as cancelled, and any other error gives a
                                       // generic failure toast.
                                       if (error == null) {
                                              // When the story is posted, echo the success
                                              final String postId = values.getString("post_id");
                                              if (postId != null) {
                                                    Toast.makeText(getApplicationContext(),
                                                            "Posted On Facebook",
                                                            Toast.LENGTH_SHORT).show();
                                              } else {
                                                    // User clicked the Cancel button
                                                    Toast.makeText(getApplicationContext(),
                                                            "Publish cancelled",
                                                            Toast.LENGTH_SHORT).show();
                                              }
                                       } else if (error instanceof FacebookOperationCanceledException) {
                                              // User clicked the "x" button
                                              Toast.makeText(getApplicationContext(),
                                                     "Publish cancelled",
                                                     Toast.LENGTH_SHORT).show();
                                       } else {
                                              // Generic, ex: network error
                                              Toast.makeText(getApplicationContext(),
                                                     "Error posting story",
                                                     Toast.LENGTH_SHORT).show();
                                       }
                                }

                         })
                         .build();
                  feedDialog.show();

           }




           /**
            * Shows one of three lists in a single adapter: international contacts from
            * MainActivity.contactList, the whole contactList, or favorites from the database. Each
            * button click empties the adapter and appends the chosen list, with letter header
            * rows, through changeAdapter.
            */
           public static class ContactFragment extends Fragment implements View.OnClickListener
           {
                  /**
                   * Static and created only while null, so later fragment instances reuse the same
                   * adapter and its lists.
                   */
                  public static volatile ContactAdapter adapter;
                  List<Contact> tornezoList 	  = new ArrayList<Contact>();
                  List<Contact> favoritesList 	  = new ArrayList<Contact>();
                  EditText 	etSearch;
                  Button  	btnContacts,btnTornezo,btnFavorites;
                  /**
                   * Static, and reassigned each time a view is inflated, so it always points at
                   * the newest list view.
                   */
                  public static ListView lvContacts;
                  public static Timer timer;
                  /**
                   * Records the last chosen button: 0 Tornezo, 1 contacts, 2 favorites.
                   */
                  public int 	btnInsideContact;
                  /**
                   * Chooses which list changeAdapter feeds to the adapter.
                   */
                  State state	 			      = null;
                  /**
                   * While true, updateAdapterData rebuilds the Tornezo list without reselecting
                   * the Tornezo button; onResume clears it.
                   */
                  public boolean stop						= false;

                  public ContactFragment()
                  {
                          state = State.torneZoState;
                  }

                  // Activity life cycle
                  @Override
                  public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// initialization variable
	        View rootView 	= inflater.inflate(R.layout.fragment_contacts, container,false);
		// Each new view starts on the Tornezo list.
		state			= State.torneZoState;
		setHasOptionsMenu(true);
		viewDidLoad(rootView);

		return rootView;
                  }

                  /**
                   * Starts a reload when no contacts are loaded and none is running, then wires
                   * the views. The search box starts locked through its tag, which
                   * updateAdapterData clears only when no update is running.
                   */
                  private void viewDidLoad(View rootView)
                  {
		// Fill default contact list in listview if it is not null
		if((MainActivity.contactList == null ||MainActivity. contactList.size() == 0) && !MainActivity.isUpdatingContacts)
		    if (MainActivity.mainActivity!=null)
		        MainActivity.mainActivity.reloadContacts();

		// Initialize Action List and set adapter
		btnContacts = (Button)  rootView.findViewById(R.id.btnContacts);
		btnTornezo  = (Button)  rootView.findViewById(R.id.btnTornezo);
		btnFavorites= (Button)  rootView.findViewById(R.id.btnFavorites);
		lvContacts  = (ListView)rootView.findViewById(R.id.lv_Contacts);
                      // The adapter is first given MainActivity.contactList itself, not a copy,
                      // and is created only once.
                      if (adapter==null) {
                          adapter = new ContactAdapter(getActivity(), contactList);
                          updateAdapterData();
                      }
		etSearch    = (EditText)rootView.findViewById(R.id.et_InputSearch);
                          // The Boolean tag is the lock read by the touch listener and the text
                          // watcher; false means contacts are still updating.
                          etSearch.getText().clear();
                          etSearch.setTag(false);

                          // While locked, every touch is consumed, so the field cannot take focus,
                          // and a toast appears at most once in each two-second window. For
                          // example, taps at 0 ms, 500 ms and 2500 ms: the first shows the toast,
                          // the second is silent because show is false, and the timer from the
                          // first tap resets show at 2000 ms, so the third shows it again.
                          etSearch.setOnTouchListener(new View.OnTouchListener() {
                                  private boolean show =  true;
                                  @Override
                                  public boolean onTouch(View v, MotionEvent event) {
                                        boolean result = false;
                                        if (!(Boolean) etSearch.getTag()) {
                                              if(show) {
                                                     getActivity().runOnUiThread(new Runnable()
                                                     {
                                                           @Override
                                                           public void run ()
                                                           {
                                                                  Toast.makeText(getActivity(), "Search will be available when finished updating contacts", Toast.LENGTH_SHORT).show();
                                                                  show = false;
                                                           }
                                                     });
                                              }
                                              // Every touch event, not only the first, creates its
                                              // own timer thread.
                                              Timer timer = new Timer();
                                              timer.schedule(new TimerTask() {
                                                     public void run() {

                                                           show = true;
                                                           timer.cancel();
                                                     }
                                              },2000);

                                              // Consume the touch while contacts are still updating
                                              result = true;
                                        }
                                        return result;
                                  }
                          });
		// Edits filter the adapter only once the lock is released.
		etSearch.addTextChangedListener(new TextWatcher()
		{
		        @Override
		        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		        @Override
		        public void onTextChanged(CharSequence s, int start, int before, int count){ }

                              // Clearing the field sends an empty constraint, which restores the
                              // adapter's full original list.
                              @Override
                              public void afterTextChanged(Editable s)
                              {
                                     if ((Boolean) etSearch.getTag())
                                            adapter.getFilter().filter(s);
                              }
                  });
			           etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() 
			           {
					@Override
					public boolean onEditorAction(TextView textView,int actionId, KeyEvent keyEvent) 
					{
						return false;
					}
				});

				// A click sets stopRefresh, ignores header rows, and otherwise opens
				// ContactActivity for the row at that position in filteredItems, the same list
				// getView draws. The contact needs at least one phone, because the first phone is
				// passed as contactPhone.
				lvContacts.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view,final int i, long l) {
					    // Set even when the clicked row turns out to be a header.
					    stopRefresh = true;
					    if(adapter.filteredItems.get(i).isSection()){
					        return;
                                          }else{
					        getActivity().runOnUiThread(new Runnable() {
					            @Override
					            public void run() {
					                Intent intent = new Intent(getActivity(), ContactActivity.class);
					                intent.putExtra("contactId",adapter.filteredItems.get(i).getId());
					                intent.putExtra("contactName",adapter.filteredItems.get(i).getName());
					                // The full phone list is handed over through a static setter,
					                // besides the first phone in the intent.
					                intent.putExtra("contactPhone",adapter.filteredItems.get(i).getListPhones().get(0));
					                ContactActivity.setPhone(adapter.filteredItems.get(i).getListPhones());
					                startActivity(intent);
                                                   }
                                           });
                                     }
				   }
			});
		
		btnContacts .setOnClickListener(this);
		btnTornezo  .setOnClickListener(this);
		btnFavorites.setOnClickListener(this);
		
		// Tornezo must be marked pressed before the style calls below, so it starts highlighted.
		btnTornezo  .setPressed(true);


		// Each style method reads its button's pressed state, so the pressed flag set just above
		// decides the highlight.
		setTorneZoButton();
		setContactsButton();
		setFavoriteButton();
	}


	/**
	 * Because this runs on the UI thread, the runOnUiThread calls inside updateAdapterData,
	 * changeAdapter and initListViewWithState run immediately, so the steps finish in the order
	 * written.
	 */
	@Override
	public void onResume() {
		super.onResume();
              // Order matters here: the tornezo list is rebuilt, then selected, then the adapter
              // is bound to the list view.
              stop = false;
                      etSearch.getText().clear();
                      updateAdapterData();
                      btnTornezo.setPressed(true);
                      // Empties the adapter and appends the Tornezo list rebuilt just above.
                      onClick(btnTornezo);
                      initListViewWithState(); // initial lisview with current state
                      lvContacts.invalidate();

		
	}

              /**
               * Clearing the text on stop also clears any filter once the search box is unlocked.
               */
              @Override
              public void onStop() {
                      super.onStop();
                      etSearch.getText().clear();
              }

              /**
               * Clears the adapter and sets state before changeAdapter runs, because addItems only
               * appends entries beyond the adapter's current size. Favorites are first read from
               * the database, which calls changeAdapter itself.
               */
              @Override
              public void onClick(View v)
              {
	// At construction both adapter lists are the very list object that was passed in, so clearing
	// them clears that list too.
	adapter.deleteItems();
	adapter.index					= 0;
	// Switch the state for fetch the relevant contact list
	switch (v.getId()) {
	case R.id.btnTornezo:
	{
                                      setTorneZoButton();
			setContactsButton();
			setFavoriteButton();
			state = State.torneZoState;
			changeAdapter();
			btnInsideContact = 0;
			break;
	}
	case R.id.btnContacts:
	{
		// The Tornezo button is unpressed first so that its style switches to the unselected look.
		btnTornezo.setPressed(false);
		setTorneZoButton();
		setContactsButton();
		setFavoriteButton();
		state = State.ContactsState;
                          changeAdapter();
                          btnInsideContact = 1;
		break;}
	case R.id.btnFavorites:
	{
		btnTornezo.setPressed(false);
		setTorneZoButton();
		setContactsButton();
		setFavoriteButton();
		state = State.FavoritesState;
                          // No changeAdapter call follows here, because getFavoritesContacts makes
                          // it.
                          getFavoritesContacts();
                          btnInsideContact = 2;
		break;}
	}
}

              /**
               * Rebuilds favoritesList from the database, then pushes it into the adapter. Each
               * row becomes one contact with one phone; an empty cursor leaves the list empty, and
               * the cursor and database are closed before the adapter is updated.
               */
              private void getFavoritesContacts() {
                      favoritesList.clear();
                      // The query runs on the calling thread, which is the UI thread when it comes
                      // from onClick.
                      AssetDatabaseOpenHelper db = new AssetDatabaseOpenHelper(getActivity());
                      Cursor c = db.getFavoriteContact();
                      if (c.moveToFirst()) {
                          do {
                              Contact contact = new Contact();
                              // Column 0 holds the id, column 1 the phone and column 2 the name.
                              contact.setId(c.getString(0));
                              contact.setName(c.getString(2));
                              List<String> phoneList = new ArrayList<String>();
                              phoneList.add(c.getString(1));
                              contact.setListPhones(phoneList);
                              favoritesList.add(contact);
                          } while (c.moveToNext());
                      }
                      c.close();
                      db.close();
                      // changeAdapter already notifies the adapter inside its runnable; this
                      // second call repeats it.
                      changeAdapter();
                      adapter.notifyDataSetChanged();
              }

              /**
               * Appends the list for the current state to the adapter on the UI thread. Because
               * addItems appends only entries past its current size, this replaces the shown list
               * only after deleteItems has emptied the adapter; for example, an empty adapter and
               * a three-entry Tornezo list give those three rows plus their letter headers.
               */
              public synchronized void changeAdapter()
              {
                         getActivity().runOnUiThread(new Runnable()
                         {
                                @Override
                                public void run ()
                                {
                                       // Any state other than the first two, which means only the
                                       // favorites state, uses favoritesList.
                                       if (state==State.torneZoState)
                                              adapter.addItems(tornezoList);
                                       else if(state==State.ContactsState)
                                              adapter.addItems(MainActivity.contactList);
                                       else
                                              adapter.addItems(favoritesList);
                                       Log.d("changeAdapter()",state.name());
                                       // Called after every append so the list view redraws with
                                       // the new rows and headers.
                                       adapter.notifyDataSetChanged();
                                }
                         });
              }

              /**
               * Unlocks search when no reload is running, then rebuilds the Tornezo list, but only
               * in the Tornezo state. It keeps the non-header international contacts: from a
               * header "A", an international contact and a local contact, only the international
               * one stays. Unless stop is set, it then reselects Tornezo.
               * MainActivity.mainActivity must be set.
               */
              public void updateAdapterData()
              {
                  // While contacts are still updating, the search tag stays false and the box
                  // stays locked.
                  if (!MainActivity.isUpdatingContacts)
                      etSearch.setTag(true);
                  // Runs at once when called on the UI thread, as from onResume and
                  // reloadContacts.
                  MainActivity.mainActivity.runOnUiThread(new Runnable()
                   {
                          @Override
                          public void run ()
                          {

                                      // Only the Tornezo list is rebuilt. It keeps non-header
                                      // contacts flagged international.
                                      if (state ==State.torneZoState)
                                      {
                                          tornezoList.clear();
                                          // An empty contactList leaves tornezoList empty but
                                          // still reaches the reselect below.
                                          if (MainActivity.contactList.size() > 0) {
                                              for (int i = 0; i < MainActivity.contactList.size(); i++) {
                                                  if (!MainActivity.contactList.get(i).isSection()) {
                                                      if (MainActivity.contactList.get(i).isInternational())
                                                          tornezoList.add(MainActivity.contactList.get(i));
                                                  }
                                              }

                                              Log.d("updateAdapterData()", Arrays.toString(tornezoList.toArray()));

                                          }
                                          // When stop is set, as when leaving the contacts tab
                                          // with back, rebuilding the list does not reselect the
                                          // Tornezo button.
                                          if (!stop)
                                              onClick(btnTornezo);
                                          // The Tornezo button is styled as selected directly,
                                          // whatever its pressed state.
                                          btnTornezo.setBackgroundResource(R.drawable.btn_segument_shape_white_left);
                                          btnTornezo.setTextColor(getResources().getColor(R.color.app_color));
                                      }


                            }
                    });
              }

              /**
               * Binds the shared adapter to the current list view; this is needed on each resume
               * because lvContacts points at the newest inflated view. Fast scroll takes its
               * letters from the adapter's SectionIndexer.
               */
              public void initListViewWithState()
              {
                      getActivity().runOnUiThread(new Runnable()
                      {
                             @Override
                             public void run ()
                             {

                                   // Rebinding resets the list view to the adapter's current rows.
                                   lvContacts.setAdapter(adapter);
                                   adapter.notifyDataSetChanged();
                                   lvContacts.setFastScrollEnabled(true);
                             }
                      });
              }

              /**
               * Appends contacts whose first phone is non-empty and judged international;
               * tornezoList is not cleared here, so each call adds to what is already there. Every
               * contact needs at least one phone.
               */
              private void filterContactsTornezo()
              {
		for (int i=0;i<MainActivity.contactList.size();i++)
		{
			if (MainActivity.contactList.get(i).getListPhones().get(0).length()>0 && SystemHelper.isInternationalNumber(getActivity(), MainActivity.contactList.get(i).getListPhones().get(0)))
					tornezoList.add(MainActivity.contactList.get(i));
		}
	}

	/**
	 * Pressed gives the white left segment with app-coloured text; not pressed gives the coloured
	 * segment with white text.
	 */
	public void setTorneZoButton(){
	        
		if(btnTornezo.isPressed())
		{
		        btnTornezo.setBackgroundResource(R.drawable.btn_segument_shape_white_left);
		        btnTornezo.setTextColor(getResources().getColor(R.color.app_color));
		}
		else
		{
			btnTornezo.setBackgroundResource(R.drawable.btn_segumet_shape_left);
			btnTornezo.setTextColor(getResources().getColor(R.color.White));
		}
	}

	/**
	 * The middle segment uses the same pressed and unpressed styles.
	 */
	public void setContactsButton(){
		if(btnContacts.isPressed())
		{
		        btnContacts.setBackgroundResource(R.drawable.btn_segument_shape_white_middle);
		        btnContacts.setTextColor(getResources().getColor(R.color.app_color));
		}
		else
		{
			btnContacts.setBackgroundResource(R.drawable.btn_segumet_shape_middle);
			btnContacts.setTextColor(getResources().getColor(R.color.White));
		}
	}

	/**
	 * The right segment uses the same pressed and unpressed styles.
	 */
	public void setFavoriteButton(){
		if(btnFavorites.isPressed())
		{
                      btnFavorites.setBackgroundResource(R.drawable.btn_segument_shape_white_right);
                      btnFavorites.setTextColor(getResources().getColor(R.color.app_color));
		}
		else
		{
                      btnFavorites.setBackgroundResource(R.drawable.btn_segumet_shape_right);
                      btnFavorites.setTextColor(getResources().getColor(R.color.White));
		}
	}
		
	/**
	 * Each value selects one source list in changeAdapter.
	 */
	public enum State {
		torneZoState,ContactsState,FavoritesState
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
	    inflater.inflate(R.menu.menu_contacts, menu);
	}

	/**
	 * Opens the system screen for inserting a new contact, with request code 0.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	        if (item.getItemId() == R.id.action_add_contact) {
	                Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
	                startActivityForResult(intent, 0);
	                return true;
	        }
	        return super.onOptionsItemSelected(item);
	}

	/**
	 * Holds an original list and a filtered list, inserts letter header rows, and answers
	 * fast-scroll queries from a letter index. It is an inner class, so it can reach the
	 * fragment's fields.
	 */
	class ContactAdapter extends BaseAdapter implements Filterable, SectionIndexer
	{
	  public int index = 0;
	  /**
	   * Volatile because the filter replaces filteredItems from publishResults and addItems reads
	   * both fields.
	   */
	  volatile List<Contact> originalItems;
	  volatile	List<Contact> filteredItems;
	  LayoutInflater inflater;
	  Context mContext;
                      /**
                       * Maps each uppercase first letter to the position in originalItems where
                       * that letter first appears.
                       */
                      HashMap<String, Integer> alphaIndexer;
                      /**
                       * The sorted keys of alphaIndexer; null until addItems has run once with new
                       * items.
                       */
                      String[] sections;


	  /**
	   * Both fields start as the same list object, so changes through one show through the other
	   * until a filter publishes a new list.
	   */
	  public ContactAdapter(Activity ctx, List<Contact> items) {
	    originalItems = items;
	    filteredItems = items;
	    inflater = (LayoutInflater)ctx.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
	    mContext = ctx;
	  }
	  /**
	   * Empties both lists, which may be a single object; alphaIndexer and sections keep their old
	   * values until the next addItems.
	   */
	  public void deleteItems()
	  {
	      originalItems.clear();
	      filteredItems.clear();
	  }
	  /**
	   * Appends only the tail of items beyond each list's current size, so nothing happens when
	   * items is no longer than filteredItems. It then rebuilds the letter index and inserts a
	   * header row where each letter first appears. When both fields are one list, Anna, Al and
	   * Bob become A, Anna, Al, B, Bob, with A at 0 and B at 3.
	   */
	  public synchronized void addItems(List<Contact> items)
	  {
	      // A null or non-longer list skips the index rebuild as well.
	      if (items!=null && items.size() > filteredItems.size()) {
              try {
                  // If the append throws ConcurrentModificationException it is dropped without
                  // notice, and the index is still rebuilt from whatever was added.
                  filteredItems.addAll(filteredItems.size(), items.subList(filteredItems.size(), items.size()));
                  originalItems.addAll(originalItems.size(), items.subList(originalItems.size(), items.size()));
              }catch (ConcurrentModificationException e){}

              // The loop rereads the size on every pass, so headers inserted into a shared list
              // are walked over as ordinary rows.
              alphaIndexer = new HashMap<String, Integer>();
                  for (int x = 0; x < originalItems.size(); x++) {
                      // Every name must be non-empty, or substring fails.
                      String ch = originalItems.get(x).getName().substring(0, 1);
                      ch = ch.toUpperCase();
                      if (!alphaIndexer.containsKey(ch)) {
                          alphaIndexer.put(ch, x);
                          // A header is skipped when the row there already is that letter's
                          // header, or is any header.
                          if (!filteredItems.get(x).getName().equals(ch) && !filteredItems.get(x).isSection()) {
                              Contact c = new Contact();
                              c.setSection(true);
                              c.setName(ch);
                              filteredItems.add(x, c);
                          }
                      }
                  }

                  // Only letters that have positions become sections.
                  Set<String> sectionLetters = alphaIndexer.keySet();
                                // create a list from the set to sort
                  ArrayList<String> sectionList = new ArrayList<String>(
                         sectionLetters);

                  // Sections are sorted alphabetically, while alphaIndexer positions follow list
                  // order.
                  Collections.sort(sectionList);
                  sections = new String[sectionList.size()];
                  sectionList.toArray(sections);
          }
	  }

	  @Override
	  public int getCount() {
	    // A null filtered list reports zero rows.
	    return filteredItems == null ? 0 : filteredItems.size();
	  }

	  @Override
	  public Object getItem(int position) {
	    return filteredItems.get(position);
	  }
	  @Override
	  public long getItemId(int position) {
	    // The row position doubles as the id, so ids change when headers or filters shift rows.
	    return position;
	  }

	  /**
	   * Recycles views; a position beyond the filtered list returns the recycled view unchanged.
	   * Header rows are gray and bold with no icon. Contact rows are white, with the empty icon by
	   * default, switched to the full icon as soon as any phone is judged international.
	   */
	  @Override
	  public View getView(int position, View convertView, ViewGroup parent) 
	  {
	    // The row is inflated without a parent, so parent layout parameters are not applied.
	    if (convertView == null) 
	    {
	      convertView = inflater.inflate(R.layout.item_contact, null);
	
	    }
	    // Guards against a filtered list that has shrunk since the count was reported.
	    if (position < filteredItems.size()) 
	    {
	      Contact currentContact = filteredItems.get(position);
	      TextView name = (TextView)convertView.findViewById(R.id.tvContact_name);
                                // Every bound row resets its colour, typeface and icon, so a
                                // recycled view keeps nothing from its last use.
                                if (!currentContact.isSection())
                                { 
                                        name.setBackgroundColor(Color.WHITE);
                                        name.setTypeface(null, Typeface.NORMAL);
                                        List<String> listPhones = currentContact.getListPhones();
                                        name.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.wizcallz_more_icon_empty,0);
                                        // The loop stops at the first international phone; for
                                        // phones local then international, the full icon is set on
                                        // the second pass.
                                        for(int i=0; i< listPhones.size(); i++) 
                                        {
                                               String phone1 = currentContact.getListPhones().get(i);
                                               if (SystemHelper.isInternationalNumber(mContext,phone1))
                                              {
                                                      name.setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.wizcallz_more_icon,0);
                                                      break;
                                               }
                                         }
                                }
                                else
                                {
                                        // Header rows are styled apart from contacts so that they
                                        // read as letter dividers.
                                        name.setBackgroundColor(Color.parseColor("#E8E8E8"));
                                        name.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                                        name.setTypeface(null, Typeface.BOLD);
                                }
                                  name.setText(currentContact.getName());
	    }
	    return convertView;
	  }

	  /**
	   * A new Filter is made on each call. Filtering matches the constraint as a case-insensitive
	   * substring of each name in originalItems, header rows included, so "a" also keeps the
	   * header "A".
	   */
	  @Override
	  public Filter getFilter() 
	  {
	    return new Filter()
	    {
	        @Override
	        protected void publishResults(CharSequence constraint, FilterResults results) 
	        {
	            // The result replaces filteredItems; the empty-constraint case hands back
	            // originalItems itself, so both fields become one list again.
	            filteredItems = (ArrayList<Contact>) results.values;
	            notifyDataSetChanged();
	        }
	        @Override
	        protected FilterResults performFiltering(CharSequence constraint) 
	        {

	          FilterResults results = new FilterResults();
	          // An empty or null constraint returns the full original list with its count.
	          if (constraint == null || constraint.length() == 0)
	          {
	            results.values = originalItems;
	            results.count = originalItems.size();
	          }
	          else
	          {
	            List<Contact> filterResultsData = new ArrayList<Contact>();
	
	            for (Contact p : originalItems) 
	            {
	            	Log.i("TAG", p.getName());
	              // Both sides are uppercased, so "ann" matches "Anna".
	              if (p.getName().toUpperCase().contains(constraint.toString().toUpperCase()))
	                filterResultsData.add(p);
	            }
	            results.values = filterResultsData;
	            results.count = filterResultsData.size();
	          }
	          return results;
	        }
	      };
	  }
	/**
	 * Gives the position recorded for the section's letter, or 0 when there are no sections or the
	 * index is past the end. With sections A and B and B at 3, section 1 gives 3.
	 */
	@Override
	public int getPositionForSection(int section) {
		return	 sections != null && section<=sections.length-1? alphaIndexer.get(sections[section]):0;
	}

	@Override
	public int getSectionForPosition(int position) {
		// The section of the row's first letter, as addItems indexes them: with rows "A", "Anna",
		// "B", "Bob" and sections {"A","B"}, position 3 gives 1. Unknown letters give 0.
		return sections != null && position<filteredItems.size()? Math.max(0, Arrays.asList(sections).indexOf(filteredItems.get(position).getName().substring(0, 1).toUpperCase())):0;
	}

	/**
	 * Returns the sorted letters, or null before any items have been indexed.
	 */
	@Override
	public Object[] getSections() {
		return sections;
	}
	}
    }
}
