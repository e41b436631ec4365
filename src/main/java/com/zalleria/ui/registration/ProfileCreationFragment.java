/*
 * Runs the profile step of registration: the user types a first and last name and can pick an
 * avatar, or imports name, gender and birthday from Facebook instead. On the manual path, each
 * keystroke re-tints the continue icon. processContinue then checks the first name, stores the
 * name and avatar in MyInfo, asks the activity to upload a basic vCard and moves to main. The
 * Facebook path hides the form, registers a login callback and requests permissions; on success it
 * fetches Graph fields into the stored contact's vCard, saves it and moves to main with the token.
 * onActivityResult serves both the Facebook login and the pick-then-crop avatar chain.
 */
package com.zalleria.ui.registration;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.makeramen.roundedimageview.RoundedImageView;
import com.zalleria.R;
import com.zalleria.dal.ContactObj;
import com.zalleria.dal.MyInfo;
import com.zalleria.ui.UIUpdater;
import com.zalleria.ui.utils.BaseProximityFragment;
import com.zalleria.utils.AnalyticsUtils;
import com.zalleria.utils.ImageUtils;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;

import org.jivesoftware.smackx.vcardtemp.packet.VCard;
import org.json.JSONObject;

public class ProfileCreationFragment extends BaseProximityFragment {
	
	/**
	 * Request code for the gallery pick; onActivityResult tells it apart from Crop.REQUEST_CROP by
	 * this value.
	 */
	private static final int RESULT_PICK_PHOTO = 1242;
		
	EditText				mFirstName;
	EditText				mLastName;
	
	RoundedImageView 		mAvatar;
	/**
	 * Decoded from the cropped temp file and null until a crop finishes; setMyInfo hands it to
	 * MyInfo.setAvatar as is, so without a chosen avatar that call gets null.
	 */
	Bitmap 					mAvatarBitmap; 
	FrameLayout			    mAvatarPrompt;
	
	RegistrationActivity	registrationActivity;
	
	private FrameLayout continueButton;
	private ImageView continueIcon;	
	private ScrollView scrollView;
	private LinearLayout facebookButton;
	
	/**
	 * Created in onCreate; onActivityResult forwards every result to it, which is how the login
	 * callback registered in initFacebook gets invoked.
	 */
	private CallbackManager callbackManager;
	ProgressBar importProgress;
		
	/**
	 * Shared between the pick result and the crop result: the crop reads and overwrites this same
	 * file, and the crop branch decodes and then deletes it.
	 */
	private File tmpCropFile = null;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setHasOptionsMenu(true);
        
        // The cast requires the host to be RegistrationActivity; this field carries back handling,
        // navigation, the menu and contact saving for the rest of the class.
        registrationActivity = (RegistrationActivity) getActivity();
        // onStart sets this back to false, so the true value only holds until the fragment starts.
        registrationActivity.setBackAllowed(true);

        // The SDK is initialised before the callback manager is created and before any
        // LoginManager call later in the class.
        FacebookSdk.sdkInitialize(getActivity().getApplicationContext());
        callbackManager = CallbackManager.Factory.create();
        
		// The runnable given to the updater has an empty body, so runs through it change nothing
		// on screen.
		mUIUpdater = new UIUpdater(	updateUIRunnable );
	    
	    AnalyticsUtils.trackImmediately( "ProfileCreationFragment Showed" );
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        
        View 		myFragmentView = inflater.inflate( R.layout.registration_profilecreation, container, false);
        
        scrollView = (ScrollView) myFragmentView.findViewById( R.id.scroll );
        importProgress = (ProgressBar) myFragmentView.findViewById( R.id.import_process );
        
		mFirstName = (EditText) myFragmentView.findViewById( R.id.registrationProfileCreationFirstName);
		mLastName = (EditText) myFragmentView.findViewById( R.id.registrationProfileCreationLastName );		
		
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
				
				// Fires for edits in either field, but refreshContinueButton looks only at the
				// first name.
				refreshContinueButton();
				
			}

			@Override
			public void afterTextChanged(Editable editable) {
				
				
			}
		};
		
		mFirstName.addTextChangedListener(textWatcher);
		mLastName.addTextChangedListener(textWatcher);		
		
		mAvatar = (RoundedImageView) myFragmentView.findViewById( R.id.registrationProfileCreationAvatar);
		mAvatarPrompt = (FrameLayout) myFragmentView.findViewById( R.id.registrationProfileCreationAvatarPromptContainer);		
	    
		mAvatar.setOnClickListener( avatarClickListner );
		mAvatarPrompt.setOnClickListener( avatarClickListner  );

		continueButton = (FrameLayout) myFragmentView.findViewById(R.id.code_continue);
		continueIcon = (ImageView) myFragmentView.findViewById(R.id.code_continue_icon);
		
		continueButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				processContinue();
			}
		});

		// Sets the starting tint, dimmed when the fields open empty.
		refreshContinueButton();
		
		facebookButton = (LinearLayout) myFragmentView.findViewById(R.id.facebook_button);
		initClicks();

        return myFragmentView;
    }
	
	private void initClicks() {

		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The spinner shows at once; it is hidden again on login cancel, login error or a
				// Graph response with no JSON body.
				importProgress.setVisibility(View.VISIBLE);
				importFromFacebook();
			}
		});
	}
	
	View.OnClickListener avatarClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
		    hideKeyboard();
		    
		    // Asks for an image from external media; the chosen URI comes back to onActivityResult
		    // under RESULT_PICK_PHOTO.
		    Intent i = new Intent( Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI );
	        startActivityForResult(i, RESULT_PICK_PHOTO);				
		};
	};
	
    Runnable updateUIRunnable = new Runnable() {
		@Override
		public void run() {
			
		};
	};
	
	protected void importFromFacebook() {

		AnalyticsUtils.trackImmediately("Reg: Pressed Facebook Connect Button");

		// The callback must be registered before login starts, and the form stays hidden with the
		// button disabled until one of its three outcomes runs.
		initFacebook();

		LoginManager.getInstance().logInWithReadPermissions(
				registrationActivity,
				Arrays.asList("public_profile", "user_friends", "user_photos"));
	}
	
	private void initFacebook() {

		facebookButton.setEnabled(false);
		scrollView.setVisibility(View.GONE);

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// The success path leaves the form hidden and the spinner showing, because
				// downloadFacebookProfile finishes by leaving this screen.
				AccessToken accessToken = loginResult.getAccessToken();
				downloadFacebookProfile(accessToken);
			}

			@Override
			public void onCancel() {

				facebookButton.setEnabled(true);
				scrollView.setVisibility(View.VISIBLE);
				importProgress.setVisibility(View.GONE);
			}

			@Override
			public void onError(FacebookException exception) {

				// Restores the form exactly as onCancel does, and also records the exception text
				// as an analytics property.
				AnalyticsUtils.trackImmediately("Reg: User Received Name Entry Warning", "warning", exception.toString());
				facebookButton.setEnabled(true);
				scrollView.setVisibility(View.VISIBLE);
				importProgress.setVisibility(View.GONE);
				exception.printStackTrace();
			}
		});
	}

	private void downloadFacebookProfile(AccessToken accessToken) {

		// Builds a request for the token owner's own profile; onCompleted runs once the
		// asynchronous call from the end of this method returns.
		GraphRequest request = GraphRequest.newMeRequest(accessToken, new GraphRequest.GraphJSONObjectCallback() {
		    @Override
		    public void onCompleted(JSONObject object, GraphResponse response) {

		    	String vFirstName = null;
		    	String vLastName = null;
		    	String vGender = null;
		    	String vBirthday = null;
		        // All four reads share one try, and getString throws on the first missing key, so
		        // later keys stay null: with no gender, the birthday is not read even if it is
		        // present.
		        try {

		        	vFirstName = response.getJSONObject().getString("first_name");
		        	vLastName = response.getJSONObject().getString("last_name");
		        	vGender = response.getJSONObject().getString("gender");
		        	vBirthday = response.getJSONObject().getString("birthday");
		        }
		        catch (Exception e) {

		            e.printStackTrace();

		            // Only a response with no JSON body restores the form and stops; a body
		            // missing some keys goes on with whatever was read before the failure.
		            if (response.getJSONObject() == null) {
		            	facebookButton.setEnabled(true);
		            	scrollView.setVisibility(View.VISIBLE);
		            	importProgress.setVisibility(View.GONE);
		            	return;
		            }
		        }

		        // The name is stored when either part arrived, so one of the two passed to
		        // setMyName may be null.
		        if (vFirstName != null || vLastName != null) {
		        	MyInfo.setMyName(getActivity(), vFirstName, vLastName);
		        }

		        if (vGender != null && vGender.length() > 0) {

		            // Keeps only the uppercased first letter, so "male" becomes "M" and "female"
		            // becomes "F".
		            vGender = (""+vGender.charAt(0)).toUpperCase();

		        	// Gender is written only into a contact that already has a parsed vCard;
		        	// otherwise it is dropped.
		        	if (MyInfo.getMyContact(getActivity()) != null && MyInfo.getMyContact(getActivity()).getParsedVCard() != null) {
		        		MyInfo.getMyContact(getActivity()).getParsedVCard().setField("GENDER", vGender);
		        	}
		        }

		        Log.d(TAG, "### birthday: "+vBirthday);

		        if (vBirthday != null) {

		            // Turning slashes into dashes lets one split handle "MM/DD/YYYY" input.
		            vBirthday = vBirthday.replaceAll("/", "-");

		            // reorder MM-DD-YYYY into YYYY-MM-DD
		            if (vBirthday.split("-").length == 3) {

		            	String []vBits = vBirthday.split("-");

		            	// Example: "07/04/1990" becomes "07-04-1990", giving year 1990, month 7
		            	// and day 4; the padding below rebuilds "1990-07-04". A value that does
		            	// not split into three parts is stored with only the slash replacement.
		            	int vYear = Integer.parseInt(vBits[2]);
		            	int vMonth = Integer.parseInt(vBits[0]);
		            	int vDay = Integer.parseInt(vBits[1]);

		            	vBirthday = ""+vYear;

		                if (vMonth < 10) {
		                    vBirthday += "-0"+vMonth;
		                }
		                else {
		                    vBirthday += "-"+vMonth;
		                }

		                if (vDay < 10) {
		                    vBirthday += "-0" + vDay;
		                }
		                else {
		                    vBirthday += "-" + vDay;
		                }
		            }

		        	if (MyInfo.getMyContact(getActivity()) != null && MyInfo.getMyContact(getActivity()).getParsedVCard() != null) {
		        		MyInfo.getMyContact(getActivity()).getParsedVCard().setField("BDAY", vBirthday);
		        	}
		        }

		        // saveMyContact lays MyInfo's name, avatar and JID on top of the parsed vCard,
		        // which now holds the gender and birthday set above.
		        saveMyContact();

		        AnalyticsUtils.trackImmediately("Reg: Profile Info Uploaded Successfully");
		        AnalyticsUtils.trackImmediately("Reg: Submitted Profile Info");

		        // Unlike the manual path, which passes null, this hands the Facebook token to the
		        // activity.
		        registrationActivity.moveToMain(accessToken);
		    }
		});

		Bundle parameters = new Bundle();
		parameters.putString("fields", "birthday,gender,first_name,last_name");
		request.setParameters(parameters);
		request.executeAsync();
	}
	
	private void saveMyContact() {
		
    	// This starts from the existing parsed vCard when there is one, and sets MyInfo's stored
    	// name, avatar and JID on it.
        ContactObj myContact = MyInfo.getMyContact(getActivity());
    	VCard vcard = (myContact != null && myContact.getParsedVCard() != null) ? myContact.getParsedVCard() : new VCard();
    	
    	vcard.setFirstName(MyInfo.getFirstName());
    	vcard.setLastName(MyInfo.getLastName());
    
    	vcard.setAvatar(MyInfo.getFullAvatar(getActivity()));
		vcard.setJabberId(MyInfo.getMyJID());
    	
        myContact.setVcard(vcard, false);

        // Persists the updated contact through the activity's contacts state manager.
        registrationActivity.getContactsStateManager().save(myContact);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
	    // Items handled here report true; any other item gets super's answer.
	    boolean retVal = true;
	    
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	// The up arrow acts the same as the system back key.
	        	registrationActivity.onBackPressed();
	            break;
	            
	        case R.id.action_continue:
	            // The toolbar action runs the same check and steps as the on-screen continue
	            // button.
	            processContinue();
	            break;
	            
	        default:
	        	retVal = super.onOptionsItemSelected(item);
	    }
	    
	    return retVal;
	}

	public void processContinue() {
		
		String firstName = mFirstName.getText().toString().trim();
		String lastName = mLastName.getText().toString().trim();
		
		// Only the first name is required, and trim makes a name of spaces count as empty; the
		// last name may be blank.
		if (firstName.length() == 0) {
			
			AnalyticsUtils.trackImmediately( "Reg: User Received Name Entry Warning");
			Toast t = Toast.makeText( registrationActivity, R.string.registrationProfileNameIsRequired, Toast.LENGTH_SHORT );			
			t.show();
		}
		else {

			AnalyticsUtils.trackImmediately( "Reg: Profile Info Uploaded Successfully");
			AnalyticsUtils.trackImmediately( "Reg: Submitted Profile Info");

			// The name and avatar are stored and the upload requested before the keyboard is
			// hidden and the screen is left.
			setMyVCard(firstName, lastName);
			hideKeyboard();
			moveToMain();

			AnalyticsUtils.track("Registration complete", // eventName
					"reinstall", Boolean.valueOf(false)); // keys/values
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
	    
	    // The action bar is set up each time the menu is created, before super runs.
	    setupActionBar();	    
	    
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	private void setupActionBar() {
	    if (registrationActivity.getSupportActionBar() != null) {
	        registrationActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        registrationActivity.getSupportActionBar().setDisplayShowTitleEnabled(true);
	        registrationActivity.getSupportActionBar().setTitle(R.string.registration_actionbar_profile);
	    }
	    
	    // Depends on the activity's mMenu already holding action_continue; this is what makes the
	    // toolbar continue item appear.
	    registrationActivity.mMenu.findItem(R.id.action_continue).setVisible(true);
	}	

	public void setMyInfo( String mFirstName, String mLastName ) {
		
		// These parameters shadow the EditText fields of the same names; here they are the trimmed
		// strings from processContinue.
		MyInfo.setMyName(getActivity(), mFirstName, mLastName);
		MyInfo.setAvatar(mAvatarBitmap);
	}
	
	public void moveToMain()
	{		        
        hideKeyboard();
		
		// Passes a null token, which separates manual entry from the Facebook path.
		if (registrationActivity!=null) {
			registrationActivity.moveToMain(null);
		}
		
	}
	
	private void setMyVCard(String firstName, String lastName) {
		setMyInfo( firstName, lastName );
		if (registrationActivity!=null) {
			registrationActivity.uploadBasicVCard();
		}
	}
	
	@Override
	public void onStart() {

		super.onStart();

		mFirstName.requestFocus();
		// Focusing the first name and then clearing focus on the container leaves no field focused
		// when the screen opens.
		getActivity().findViewById(R.id.registrationfragmentcontainer).clearFocus(); // this is a trick to avoid having EditText in focus by default

		// Re-enabled on every start, since initFacebook disables it and only the cancel and error
		// paths restore it.
		facebookButton.setEnabled(true);
		registrationActivity.updateCurrentFragment( this );
		registrationActivity.setBackAllowed(false);
	}
	
	private void refreshContinueButton() {
		
		if ( continueIcon != null && mFirstName != null && mLastName != null ) {

			if ( mFirstName.getText().toString().trim().length() > 0 ) {
				// Full opacity (255) when the trimmed first name is non-empty, else 63 out of 255;
				// the tint is only a hint, since processContinue checks the name again.
				continueIcon.setAlpha(255);				
			}
			else {
				continueIcon.setAlpha(63);				
			}
		}
	}
	
	private void hideKeyboard() {
	    // Check if no view has focus:
	    View view = getActivity().getCurrentFocus();
	    // With no focused view there is no window token to close the keyboard against.
	    if (view != null) {
	        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
	        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    }
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (callbackManager != null) {
			// Forwarded before the request-code checks, so Facebook login results reach their
			// callback whatever else this method does.
			callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        // Cancelled picks or crops fall through and leave the current avatar unchanged.
        if (resultCode == Activity.RESULT_OK) {
	        if (requestCode == RESULT_PICK_PHOTO) {
	        	if (data!=null) {
	            	Uri selectedImageUri = data.getData();

	            	if (selectedImageUri != null) {
		                File cacheDir = getActivity().getCacheDir();
		                // Cleared first so that if creating or copying the file fails, a later
		                // crop result finds null and skips decoding.
		                tmpCropFile = null;

		                try {
		                	tmpCropFile = File.createTempFile("createprofileavatar", null, cacheDir);
		                    InputStream inputStream = null;

		            		inputStream = getActivity().getContentResolver().openInputStream(data.getData());

		                    if (inputStream != null) {
		                        // Copies the picked content into the private cache file, and the
		                        // cropper then works on a file URI; a positive rotation value from
		                        // ImageUtils is applied to the file before cropping.
		                        ImageUtils.copyStreamToFile(inputStream, tmpCropFile);

		                        int rotationValue = ImageUtils.getImageRotation(tmpCropFile);
		                        if (rotationValue>0) {
		                        	ImageUtils.fixRotation(tmpCropFile, rotationValue);
		                        }

		                        // Input and output are the same URI, so the square crop overwrites
		                        // the temp file; its result comes back under Crop.REQUEST_CROP.
		                        Crop.of(Uri.fromFile(tmpCropFile), Uri.fromFile(tmpCropFile)).asSquare().start(getActivity());
		                    }
		                }
		                catch (Exception e) {
		                    e.printStackTrace();
		                }
	            	}
	        	}
	        }
	        else if (requestCode == Crop.REQUEST_CROP) {
				if (tmpCropFile != null) {
					try {
						// If the file is missing, the exception is printed and mAvatarBitmap keeps
						// its earlier value, which the next line still shows.
						mAvatarBitmap = ImageUtils.decodeFileToChatSize(tmpCropFile);
					}
					catch (FileNotFoundException e) {
						e.printStackTrace();
					}

					mAvatar.setImageBitmap(mAvatarBitmap);

					AnalyticsUtils.trackImmediately("Reg: Set Avatar");

					// The first avatar set swaps the prompt container out for the rounded image;
					// later crops only replace the bitmap.
					if (mAvatar.getVisibility() != FrameLayout.VISIBLE) {
						mAvatar.setVisibility(FrameLayout.VISIBLE);
						mAvatarPrompt.setVisibility(FrameLayout.GONE);
					}

					// delete temp file
					try {
						// The file is removed once decoded, and any exception from the delete is
						// ignored.
						tmpCropFile.delete();
					}
					catch (Exception e) {
					}
				}
	        }
        }
	}
	
	@Override
	public String getScreenName() {
		return "Reg: Name Entry View";
	}	
}
