/*
 * Gives fragments one place to read their parameters. onCreate passes the saved state to
 * restoreParameters when the fragment is recreated and its arguments otherwise, and
 * onSaveInstanceState lets saveParameters write them back.
 */
package de.evrizo.im.newvisual;

import android.os.Bundle;
import android.support.v4.app.Fragment;

public class IMPlusBaseFragment extends Fragment {
    
    private boolean mRecreated;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {    	    	
    	super.onCreate(savedInstanceState);

    	this.mRecreated = (savedInstanceState != null);

    	if (this.mRecreated)
    		restoreParameters(savedInstanceState);
    	else
    		restoreParameters(getArguments());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	saveParameters(outState);
    }

    /**
     * Both hooks do nothing here, and b is null when no arguments were set.
     */
    protected void restoreParameters(Bundle b) {
    	
    }
    
    protected void saveParameters(Bundle b) {
    	
    }        
}
