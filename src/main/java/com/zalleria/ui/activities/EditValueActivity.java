/*
 * Generic single-field editor. The caller passes the current value, a hint, an optional theme
 * color and whether empty input is forbidden as extras, and gets the trimmed text back under
 * NEW_VALUE with RESULT_OK when continue is tapped. When empty input is forbidden, each text
 * change invalidates the options menu so onPrepareOptionsMenu can dim and disable continue.
 */
package com.zalleria.ui.activities;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.EditText;

import com.zalleria.R;
import com.zalleria.ui.utils.BaseProximityActionBarActivity;
import com.zalleria.ui.utils.TeamsHelper;

public class EditValueActivity extends BaseProximityActionBarActivity {
	  
    /**
     * Intent extra keys shared with callers; NEW_VALUE is the key of the result extra.
     */
    public final static String THEME_COLOR = "theme_color";
    public final static String CURRENT_VALUE = "current_value";
    public final static String HINT = "hint";
    public final static String IS_EMPTY_VALUE_NOT_ALLOWED = "is_empty_value_not_allowed";
    public final static String NEW_VALUE = "new_value";
 
    private EditText value;
    private String currentValue;
    private String hint;
    private boolean isEmptyValueNotAllowed;    
    private String themeColor;    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	      
	setContentView(R.layout.editvalue);	
	value = (EditText)findViewById(R.id.value);
    
	currentValue = getIntent().getStringExtra(CURRENT_VALUE);
	hint = getIntent().getStringExtra(HINT);
	isEmptyValueNotAllowed = getIntent().getBooleanExtra(IS_EMPTY_VALUE_NOT_ALLOWED, false);	
	
	value.setText(currentValue);
	value.setHint(hint);
	// Places the cursor after the existing text.
	value.setSelection(value.length());
	if (isEmptyValueNotAllowed) {
	    value.addTextChangedListener(new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		    // Invalidating the menu makes onPrepareOptionsMenu run again, which re-checks whether
		    // continue is allowed.
		    invalidateOptionsMenu();
		}
		@Override
		public void afterTextChanged(Editable s) {}
		
	    });
	}	

	removeToolbarElevation();
	if (getSupportActionBar() != null) {
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    getSupportActionBar().setDisplayShowTitleEnabled(true);
	    getSupportActionBar().setTitle(getResources().getString(R.string.edit_name_title));    		
	}	
	
	// theme this activity if theme color has been supplied
	themeColor = getIntent().getStringExtra(THEME_COLOR);
	if (themeColor != null) {
	    // Color.parseColor expects a string such as "#RRGGBB" and throws IllegalArgumentException
	    // on anything it cannot parse.
	    TeamsHelper.initChannelTheme(this, Color.parseColor(themeColor));
	}
    }

    @Override
    public String getScreenName() {
	return "Edit Value Page";
    }    

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.okmenu, menu);    
    	return super.onCreateOptionsMenu(menu);
        }    
      
    @Override
	public boolean onPrepareOptionsMenu(Menu menu) {
    	MenuItem doneMenuItem = menu.findItem(R.id.action_continue);
    	refreshContinueMenuItem(doneMenuItem);	
    	return true;
        }    
 
    private void refreshContinueMenuItem(MenuItem doneMenuItem) {
    	if (doneMenuItem != null && value != null) {
    		final String currentValue = value.getText().toString().trim();
    		// Whitespace-only input counts as empty after trimming, e.g. "   " disables continue
    		// and dims its icon to about half opacity (127 of 255).
    		if (isEmptyValueNotAllowed && "".equals(currentValue)) {	   
    			doneMenuItem.getIcon().setAlpha(127);
        		doneMenuItem.setEnabled(false);    	   		
    		} else {    	  
        		doneMenuItem.getIcon().setAlpha(255);
        		doneMenuItem.setEnabled(true);
    	   	}	
        }
    } 
       
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {	
        boolean handled = true;        
        switch (item.getItemId()) {
	    case android.R.id.home: // hit back arrow
	    	// Leaving by the back arrow sets no result, so the caller receives RESULT_CANCELED.
	    	finish();
	    	break;	    			    			    
    		case R.id.action_continue:
 	    	// When empty values are allowed, an empty string is returned as well.
 	    	final String newValue = value.getText().toString().trim();
	    	Intent data = new Intent();
	    	data.putExtra(NEW_VALUE, newValue);
         	setResult(RESULT_OK, data);
     		finish();
    		break;    	
    	default:
    		handled = super.onOptionsItemSelected(item);
    		break;
    	}
        return handled;    	        
    }        
}
