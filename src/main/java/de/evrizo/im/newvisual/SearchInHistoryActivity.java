/*
 * Searches the message history of one chat dialog, named by the DIALOG_ID extra, and shows the
 * hits in two panes. Typing, debounced by one second, or pressing Enter runs
 * mUpdateHistoryListTask, which clears the date list and asks HistoryDownloader to search all
 * history for the phrase. historyListener gets the list of dates with hits: one date loads its
 * messages at once, and several are sorted and shown so the user can pick one. Loading a date's
 * messages fills the message pane and scrolls it near the last hit. The occurances and messages
 * lists mirror the two adapters and are passed through a HistoryCache across configuration
 * changes, while phraze goes through the saved instance state.
 */
package de.evrizo.im.newvisual;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.evrizo.im.base.IMplusApp;
import de.evrizo.im.history.HistoryCache;
import de.evrizo.im.history.HistoryDate;
import de.evrizo.im.history.HistoryDownloadListener;
import de.evrizo.im.history.HistoryDownloader;
import de.evrizo.im.history.HistorySearchDateAdapter;
import de.evrizo.im.model.ContactListElement;
import de.evrizo.im.model.Message;
import de.evrizo.im.newvisual.components.SafeProgressDialog;
import de.evrizo.im.newvisual.model.ChatMessageAdapter;
import de.evrizo.im.newvisual.model.DialogContent;
import de.evrizo.im.util.Informer;
import de.evrizo.im.util.Logger;
import de.evrizo.im.util.ThemeUtils;
import de.evrizo.im.util.managers.DialogManager;
import de.evrizo.sicher.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class SearchInHistoryActivity extends IMplusActivity{
    private EditText historySearchBox;
    private ContactListElement cle;
    private DialogContent dialog;
    private ListView datesView;
    private ChatMessageAdapter mlAdapter;
    private HistorySearchDateAdapter mDateAdapter;
    private ListView chatView;
    /**
     * Phrase of the last search; afterTextChanged compares against it, so text equal to the last
     * search does not search again.
     */
    private String phraze;
    /**
     * Copies of what the two adapters hold, kept so onRetainNonConfigurationInstance can hand them
     * to the next instance.
     */
    private ArrayList<Message> messages = new ArrayList<Message>();
    private LinkedList<HistoryDate> occurances = new LinkedList<HistoryDate>();

    /**
     * Toast returned by the last Informer call, passed back on the next call.
     */
    private Toast shownToast = null;
    
    private SafeProgressDialog progressDialog;
    final private static String SEARCH_FIELD_SHOWN = "SearchFieldShown";
    final private static String SEARCH_STRING = "SearchString";

    
    /**
     * Each callback does its UI work inside a Runnable posted to IMplusApp.mHandler.
     */
    private HistoryDownloadListener historyListener = new HistoryDownloadListener() {
                @Override
                public void historySearchDatesReceivedSuccessful(char trID, String login, String dialogID, final List<HistoryDate> occurancesFromSearch) {
                	// Dates for any dialog other than the current one are only logged and change
                	// nothing.
                	if(dialog!=null && StringUtils.equals(dialog.getDialogID(),dialogID) ){
                        Logger.d("Dates for " + dialogID + " transport" + trID + " for " + login + " were loaded");     
                        IMplusApp.mHandler.post(new Runnable() {	
							@Override
							public void run() {
								try{progressDialog.cancel();
                                progressDialog.dismiss();} catch (Throwable e) {}   
								
	                            // Only the mirror list is cleared here; mUpdateHistoryListTask
	                            // already cleared mDateAdapter before the request.
	                            occurances.clear();
	                           
	                            if(occurancesFromSearch.isEmpty())
	                            	actualiseVisibilityBySearchResults(true);                             
	                            else{
	                            	actualiseVisibilityBySearchResults(false);	
	                            	
	                            	// With exactly one hit date the date list is skipped and its
	                            	// messages load at once; occurances stays empty in that case.
	                            	if(occurancesFromSearch.size()==1){
		                            	HistoryDate selectedDate = occurancesFromSearch.get(0);
		                            	loadHistoryForDate(selectedDate.getStartTime(), selectedDate.getEndTime(), selectedDate.getPhrase());
	                            	}else{
	                            		// Ascending by start time, with null entries treated as
	                            		// equal. Example: start times 300, 100 and 200 become 100,
	                            		// 200 and 300.
	                            		Collections.sort(occurancesFromSearch,new Comparator<HistoryDate>(){  
											@Override
											public int compare(HistoryDate o1,HistoryDate o2) {
												 if (o1 == null || o2 == null) return 0;
												 if (o1.getStartTime() > o2.getStartTime())
												        return 1;
												 return o1.getStartTime() < o2.getStartTime() ? -1 : 0;
											}
                                    	});
		                            	for(int i=0;i<=occurancesFromSearch.size()-1;i++){
		                            		HistoryDate tmp = occurancesFromSearch.get(i);
		                            		occurances.add(tmp);
		                            		mDateAdapter.add(tmp);	
		                            	}
		                            	mDateAdapter.notifyDataSetChanged();
	                            	}                       
	                            }
	                            // The dates pane is shown even in the one-date case; the message
	                            // callback switches to the messages pane when that load returns.
	                            showDates();	                           
							}
						});                
               		}else
                		Logger.d("Loaded history for " + dialogID +  " current dialog is " + (dialog!=null?dialog.getDialogID():"null"));
            }

            @Override
            public void historySearchMessagesWithPhraseLoadSuccessful(char trID, String login, String dialogID, final List<Message> messagesFromSearch,final String phrase) { 
	                    Logger.d("Dialog history " + dialogID + " transport " + trID + " for " + login + " for search were loaded");     
	                    IMplusApp.mHandler.post(new Runnable() {	
							@Override
							public void run() {
                                // Ends as the index of the last message containing the phrase,
                                // ignoring case; it stays 0 when nothing matches.
                                int lastPhrazeOccurance = 0;
                                // loadHistoryForDate cleared mlAdapter before the request, so
                                // these adds replace the old list.
                                mlAdapter.setSearchPhraze(phrase);
                                messages.clear();
	                          
	                            if(messagesFromSearch!=null && mlAdapter!=null)
	                            	for(int i=0;i<=messagesFromSearch.size()-1;i++){
	                            		Message tmp = messagesFromSearch.get(i);
	                            		if(tmp.getText().toLowerCase().contains(phrase.toLowerCase()))
	                            			lastPhrazeOccurance = i;
	                            		messages.add(tmp);
	                            		mlAdapter.add(tmp);
	                            	}
	
	                            mlAdapter.notifyDataSetChanged();
	                            
	                            try{progressDialog.cancel();
	                                progressDialog.dismiss();
	                            }catch (Throwable e) {}
	                            
	                            synchronized(SearchInHistoryActivity.this){
	                            	if(messagesFromSearch!=null && !messagesFromSearch.isEmpty()){            	
		                            	int id = (mlAdapter.getCount()-1);
		                            	// Selects the row before the last hit so one message of
		                            	// context shows above it. Example: hits at 2 and 5 select
		                            	// row 4; with no hit, or a hit only at 0, the last row is
		                            	// selected.
		                            	chatView.setSelection(lastPhrazeOccurance!=0?(lastPhrazeOccurance-1):id);
		                            	chatView.requestFocus(id);
		                            	// Focus goes back to the search box after the list is
		                            	// positioned.
		                            	historySearchBox.requestFocus();
	                            	}               
	                            }                      
	                            showMessages();
							}
						});
 
                }

            @Override
            public void historyLoadFailed(char trID, String login, String dialogID) {
                Logger.d("Dialog history " + dialogID + " transport" + trID + " for " + login + " failed to load");    
                IMplusApp.mHandler.post(new Runnable() {	
					@Override
					public void run() {
                        // On failure the wait dialog is closed and a short toast reports that the
                        // history could not load.
                        try{progressDialog.cancel();
                        progressDialog.dismiss();} catch (Throwable e) {}
                        
                        shownToast = Informer.showNormalToast(SearchInHistoryActivity.this, shownToast, getString(R.string.history_load_failed),Toast.LENGTH_SHORT, Gravity.BOTTOM, 0, 0);                        
					}
				});
     
               

            }
    };                

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        ThemeUtils.onActivityCreateSetTheme(this);
        Bundle extras = null;
        if (getIntent() != null)
            extras = getIntent().getExtras();
        String name = "";
        // Without the extra or a known dialog, dialog stays null and the title has no name after
        // it.
        if (extras != null && extras.containsKey("DIALOG_ID")) {
        	dialog = DialogManager.getDialogByKey(extras.getString("DIALOG_ID"));
        	
            if(dialog!=null){
            	String ownerKey = dialog.getCleOwnerDialog();
            		if (ownerKey != null && IMplusApp.getContactList().containsKey(ownerKey)){
                		cle = IMplusApp.getContactList().get(ownerKey);

            		}
                    if (cle != null){
                    	// The name is set only when the owner contact is found: a conference shows
                    	// its topic, otherwise the contact's name.
                    	if(dialog.isConference())
                    		name = dialog.getTopic();
                    	else
                    		name = cle.getName();
                    }
            }
        }

        setContentView(R.layout.history);
        setTitle(getString(R.string._message_history) + " " +  name);
        
        historySearchBox = (EditText)findViewById(R.id.history_filter);
        historySearchBox.requestFocus();
        
        mDateAdapter = new HistorySearchDateAdapter(this, 0, new ArrayList<HistoryDate>());
        datesView = (ListView) findViewById(R.id.dates_view);
        datesView.setAdapter(mDateAdapter);
        datesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {  
            @Override  
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {  
                HistoryDate selectedDate = mDateAdapter.getItem(position);  
            	loadHistoryForDate(selectedDate.getStartTime(), selectedDate.getEndTime(), selectedDate.getPhrase());
            }  
        });  
        
        mlAdapter = new ChatMessageAdapter(this, 0, new ArrayList<Message>());
        mlAdapter.updateCle(cle);
        chatView = (ListView) findViewById(R.id.chat_view);
        chatView.setAdapter(mlAdapter);
        
        // Starts with the messages pane visible and the dates pane hidden.
        findViewById(R.id.empty_history_notyf).setVisibility(View.GONE);
        findViewById(R.id.load_history).setVisibility(View.GONE);
        
        findViewById(R.id.chat_layout).setVisibility(View.VISIBLE);
    
        findViewById(R.id.dates_layout).setVisibility(View.GONE);       
        findViewById(R.id.messages_layout).setVisibility(View.VISIBLE);    
        
        // Returns the HistoryCache built by onRetainNonConfigurationInstance before a
        // configuration change, or null on a fresh start.
        HistoryCache cache = (HistoryCache)getLastNonConfigurationInstance();
        
        if(cache!=null){
            occurances = cache.getDates();
            messages = cache.getMessages();
	        if(mDateAdapter!=null)
	            IMplusApp.mHandler.post(new Runnable() {
					@Override
					public void run() {
			            for(int i=0;i<=occurances.size()-1;i++){
			           	 mDateAdapter.add(occurances.get(i));
			            }
			            mDateAdapter.notifyDataSetChanged();
			            actualiseVisibilityBySearchResults(occurances.isEmpty());
					}
				});

	    
        if(mlAdapter!=null)
	        IMplusApp.mHandler.post(new Runnable() {
				@Override
				public void run() {
					  for(int i=0;i<=messages.size()-1;i++){
				            mlAdapter.add(messages.get(i));
				        }
				        mlAdapter.notifyDataSetChanged();
				}
			});
	   
	    // isDatesObject holds whether the dates pane was showing when the cache was built, so the
	    // same pane is shown again.
	    if(cache.isDatesObject())
	    	showDates();
	    else
	    	showMessages();
        }   
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
        historySearchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {	
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {			
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // Only text of three or more characters that differs from the last searched phrase
                // schedules a search. Each change cancels the pending run and reschedules it 1000
                // ms later, so the search fires one second after typing stops. Example: hel then
                // hell typed within a second gives one search for hell.
                if(!StringUtils.equals(phraze, s.toString()) && s.length()>=3){
                    IMplusApp.mHandler.removeCallbacks(mUpdateHistoryListTask);
                    IMplusApp.mHandler.postDelayed(mUpdateHistoryListTask, 1000);                  
                }
            }
        });
        
        historySearchBox.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
	            boolean result = false;
	        	boolean systemKey = false;
	        	// On the tablet UI, Shift or Ctrl held with Enter does not run the search.
	        	if (IMplusApp.isTabletUI()){
	        		if(event.isShiftPressed() || safeCheckIsCtrlPressedAPI11(event))
	        			systemKey = true;
	            }
	        	
	            // Enter on key-down cancels any pending debounced run and searches at once;
	            // returning true consumes the key.
	            if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) && !systemKey){ 
                    IMplusApp.mHandler.removeCallbacks(mUpdateHistoryListTask);
					IMplusApp.mHandler.post(mUpdateHistoryListTask);
					result = true;
	            }
	            return result;
		}
		

		@TargetApi(11)
		private boolean safeCheckIsCtrlPressedAPI11(KeyEvent event){
			boolean result = false;
			try{
			  result = event.isCtrlPressed();
			}catch (Exception e){
				//just for API lower 11 :(
			}
			return result;
		}
       });
    }
    
    @Override
    public Object onRetainNonConfigurationInstance(){
    	// Also records whether the dates pane is showing, which onCreate uses to pick the pane to
    	// show.
    	return (new HistoryCache(occurances,messages, findViewById(R.id.dates_layout).isShown()));
    }
    
    @Override  
    protected void onRestoreInstanceState(Bundle savedInstanceState) {  
        super.onRestoreInstanceState(savedInstanceState);  
        
        // The phrase is restored into the adapter so that messages are highlighted again after
        // recreation.
        if(savedInstanceState != null && savedInstanceState.getBoolean(SEARCH_FIELD_SHOWN)){	
        	historySearchBox.setSelection(historySearchBox.length());
            historySearchBox.requestFocus();
            phraze = savedInstanceState.getString(SEARCH_STRING);
            mlAdapter.setSearchPhraze(phraze);
            mlAdapter.notifyDataSetChanged();
    	}
    }
    

    @Override  
    protected void onSaveInstanceState(Bundle outState) {  		
 		// Saves whether the search box is showing and the last searched phrase, which
 		// onRestoreInstanceState reads back.
 		outState.putBoolean(SEARCH_FIELD_SHOWN, historySearchBox.isShown());       
        outState.putString(SEARCH_STRING, phraze); 
        super.onSaveInstanceState(outState);  
    }     
    
    private Runnable mUpdateHistoryListTask = new Runnable() {		
		@Override
		public void run() {
            try{
                // phraze is updated even when the text is empty; empty text only clears the date
                // list, and any exception here is caught and ignored.
                phraze = historySearchBox.getText().toString();  
                if(StringUtils.isNotEmpty(phraze))
                {             
                    showWaitDialog();
                    mDateAdapter.clear();
                    // The reply comes back through historySearchDatesReceivedSuccessful or
                    // historyLoadFailed.
                    HistoryDownloader.searchInDialogHistory(dialog, HistoryDownloader.ALL_HISTORY, phraze, historyListener);
                }else
    	            mDateAdapter.clear();
                    
            	}catch(Exception e){
            		
            	}
		}
    };
    
    /**
     * true hides the date list and shows the empty view; false does the reverse.
     */
    private void actualiseVisibilityBySearchResults(boolean searchIsEmpty){
        if(searchIsEmpty){
            datesView.setVisibility(View.GONE);          
            findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
        }
        else{
        	datesView.setVisibility(View.VISIBLE);	
            findViewById(R.id.empty_view).setVisibility(View.GONE);
        }
    }
    

    private void loadHistoryForDate(long startTime,long endTime,String phrase){
        showWaitDialog();
        mlAdapter.clear();
        // The reply comes back through historySearchMessagesWithPhraseLoadSuccessful, which
        // refills mlAdapter.
        HistoryDownloader.loadHistoryForDateAndSearchString(dialog, startTime, endTime, phrase, historyListener);
        
    }
    
    public void showKeyboard(final View afield){
    	// Waits 100 ms, then focuses the field and forces the soft keyboard open.
    	IMplusApp.mHandler.postDelayed(new Runnable() {			
			@Override
			public void run() {
                afield.requestFocus();
                InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(mgr != null)
                             mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);	
			}
		}, 100); 
    }
    
    private void hideKeyboard(){
	        View currentFocus = getCurrentFocus();
	        if(currentFocus != null){
		            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	        }
    }
    
    private void showWaitDialog(){
        // A new dialog is made on each call; the callbacks close whichever one the field holds at
        // that time.
        progressDialog = new SafeProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_message_history));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.show();

    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = false;
        // Back while the messages pane shows returns to the dates pane and consumes the key;
        // otherwise it is handled as usual.
        if (keyCode == KeyEvent.KEYCODE_BACK && findViewById(R.id.messages_layout).isShown()) {
            showDates();
            result = true;
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }
    
    private void showDates(){
    	  findViewById(R.id.dates_layout).setVisibility(View.VISIBLE);             
          findViewById(R.id.messages_layout).setVisibility(View.GONE);
    }
    
    private void showMessages(){
    	findViewById(R.id.dates_layout).setVisibility(View.GONE);             
    	findViewById(R.id.messages_layout).setVisibility(View.VISIBLE);
        // The keyboard is hidden so the loaded messages are not covered.
        hideKeyboard();
    }
}
