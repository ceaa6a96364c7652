/*
 * Collects a new account's name, last name, email, telephone and password, checks each field as it
 * is typed, and submits them to the server before logging the user in. onCreate binds the views,
 * reads the OLD_CUS extra and the Firebase token, and calls refreshFieldStates to load the check
 * icons. It then attaches one text watcher per field. Each watcher shows a valid or invalid icon
 * and sets or clears one bit of validationFlags, which the sign-up button passes to
 * validateFields. When every bit is set, submitSignUp posts the form, and its success callback
 * stores the credentials in AppState.systemInfo and runs loginAfterSignUp, which opens the login
 * success screen or shows a failure dialog.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.google.firebase.iid.FirebaseInstanceId;

import app.landenor.libs.ApiParams;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * LongLogTag is suppressed because the tag string used in onCreate's log call is 27 characters
 * long, above lint's 23-character limit.
 */
@SuppressLint({ "NewApi", "LongLogTag" })
public class Core2019AccessSignUpAccount extends Activity {
	// SDK basis variables
	private com.facebook.CallbackManager callbackManager;

	// UI
	private ImageButton exitButton;
	private Button signUpButton;
	// Hidden together with the password inputs when an old customer signs up.
	private TextView passwordLabel;
	private TextView confirmPasswordLabel;
	private EditText nameInput;
	private EditText lastNameInput;
	private EditText emailInput;
	private EditText telephoneInput;
	private EditText passwordInput;
	private EditText confirmPasswordInput;
	
	// Drawn at the right end of each input; both icons are created in refreshFieldStates, which
	// runs before any watcher can use them.
	private Drawable invalidIcon;
	private Drawable validIcon;

	// Sign up process vars
	private short validationFlags = 0; // bit0:name, bit1:lastname, bit2:email, bit3:telephone, bit4:pass, bit5:confirm
	// Firebase token read in onCreate and sent as device_id; it is null when Firebase has no token
	// yet.
	private String deviceId = null;
	// Value of the OLD_CUS extra; only the exact string "true" switches refreshFieldStates into
	// old customer mode, and it is null when the extra is absent.
	private String oldCusFlag = null;
	private final String tag = "Core2019AccessSignUpAccount";

	// Services
	private ApiClient signUpRequester;

	// Reached only from the login success path, which finishes this activity right after, so the
	// form is not left on the back stack.
	private void openLoginSuccess() {
		Intent intent = new Intent(getApplicationContext(), AccessLoginSuccess.class);
		startActivity(intent);
	}

	// Shows server error text in a non-cancelable dialog titled Sign up; the work is posted with
	// runOnUiThread so it can be called from the ApiClient error callback on any thread.
	private void showSignUpMessage(final String msg) {
		runOnUiThread(new Runnable(){
			public void run() {
				AlertDialog.Builder builderErrorEmail = null;
				TextView title = null;
				TextView message = null;

				// Show error dialog
				builderErrorEmail = new AlertDialog.Builder(Core2019AccessSignUpAccount.this);

				// Allocate new views
				title = new TextView(Core2019AccessSignUpAccount.this);
				message = new TextView(Core2019AccessSignUpAccount.this);

				// Set texts
				title.setText("Sign up");
				message.setText(msg);

				// Set title
				title.setTypeface(null, Typeface.BOLD);
				title.setGravity(Gravity.CENTER);
				title.setTextSize(18);
				title.setPadding(20, 20, 20, 20);
				builderErrorEmail.setCustomTitle(title);

				// Set message
				message.setGravity(Gravity.CENTER);
				message.setTextSize(14);
				message.setPadding(20, 20, 20, 20);
				builderErrorEmail.setView(message);

				// Set negative button
				builderErrorEmail.setNegativeButton("Done",
						new DialogInterface.OnClickListener() {
							// Dismissing is the only action, leaving the form as it was for
							// correction.
							public void onClick(DialogInterface dialog, int which) {

							}
						});

				// Show dialog
				builderErrorEmail.setCancelable(false);
				builderErrorEmail.create();
				builderErrorEmail.show();
			}
		});
	}

	// Finds the lowest clear bit, checked in field order from bit 0 (first name) to bit 5
	// (confirm), focuses that input and shows a dialog with a head line plus a detail line where
	// one exists. Returns true only for 0x3F; e.g. flags 0x2F leaves only bit 4 clear, so the
	// password message is shown and false is returned.
	private boolean validateFields(short flags) {
		String detail = "";
		String head = "";
		EditText focusedView = null;

		// Checks are passed if all flags are set 1
		if(flags == 0x3F)
			return true;

		AlertDialog.Builder builderErrorEmail = new AlertDialog.Builder(this);
		TextView title = new TextView(this);

		// Only one field is reported per tap, even when several bits are clear.
		if((flags & 0x01) == 0) {
			head = "Please enter first name.";
			focusedView = nameInput;
			focusedView.requestFocus();
		}
		else if(((flags >> 0x01) & 0x01) == 0) {
			head = "Please enter last name.";
			focusedView = lastNameInput;
			focusedView.requestFocus();
		}
		else if(((flags >> 0x02) & 0x01) == 0) {
			head = "Please enter email.";
			detail = "Email address in the format\nsomeone@example.com";
			focusedView = emailInput;
			focusedView.requestFocus();
		}
		else if(((flags >> 0x03) & 0x01) == 0) {
			head = "Please enter telephone.";
			detail = "Invalid telephone number.";
			focusedView = telephoneInput;
			focusedView.requestFocus();
		}
		else if(((flags >> 0x04) & 0x01) == 0) {
			head = "Please enter password.";
			detail = "Minimum length is 6 characters.";
			focusedView = passwordInput;
			focusedView.requestFocus();
		}
		else if(((flags >> 0x05) & 0x01) == 0) {
			head = "Please enter confirm password.";
			detail= "Unmatched confirm password.";
			focusedView = confirmPasswordInput;
			focusedView.requestFocus();
		}

		title.setText(head);
		title.setTypeface(null, Typeface.BOLD);
		title.setGravity(Gravity.CENTER);
		title.setTextSize(20);
		title.setPadding(20, 20, 20, 20);
		builderErrorEmail.setCustomTitle(title);

		// First and last name set no detail, so their dialog shows a title only.
		if (!detail.equals("")) {
			TextView message = new TextView(this);
			message.setText(detail);
			message.setGravity(Gravity.CENTER);
			message.setTextSize(16);
			message.setPadding(20, 20, 20, 20);
			builderErrorEmail.setView(message);
		}

		builderErrorEmail.setPositiveButton("Done",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		// Not cancelable, so the user must press Done to return to the form.
		builderErrorEmail.setCancelable(false);
		builderErrorEmail.create();
		builderErrorEmail.show();

		return false;
	}

	// Must run after the views are bound and before the watchers are attached. It creates the
	// icons the watchers use, sets each field's first icon, and sets the email, password and
	// confirm bits directly, because the setText calls here happen before any watcher exists and
	// so fire none.
	private void refreshFieldStates() {
		// Initiates the variables
		this.invalidIcon = (Drawable)getResources().getDrawable(R.drawable.ic_edittext_false);
		// Scales the icon to one fifth of its intrinsic size and shifts it 10 px left; e.g. a
		// 100x100 drawable gets bounds (-10, 0, 10, 20), a 20x20 icon.
		this.invalidIcon.setBounds(-10, 0, this.invalidIcon.getIntrinsicWidth() / 5 - 10, this.invalidIcon.getIntrinsicHeight() / 5);

		this.validIcon = (Drawable)getResources().getDrawable(R.drawable.ic_edittext_true);
		this.validIcon.setBounds(-10, 0, this.validIcon.getIntrinsicWidth() / 5 - 10, this.validIcon.getIntrinsicHeight() / 5);

		// Process old customer sign up
		if(oldCusFlag != null && oldCusFlag.equals("true")){
			emailInput.setText(AppState.systemInfo.email);
			passwordInput.setText(AppState.systemInfo.password);			
			confirmPasswordInput.setText(AppState.systemInfo.password);
			emailInput.setEnabled(false);
			passwordInput.setEnabled(false);		
			confirmPasswordInput.setEnabled(false);
			passwordLabel.setVisibility(View.GONE);
			passwordInput.setVisibility(View.GONE);
			confirmPasswordLabel.setVisibility(View.GONE);
			confirmPasswordInput.setVisibility(View.GONE);
		}

		// Refresh state
		if(!this.isNotEmpty(nameInput.getText().toString()))
			nameInput.setCompoundDrawables(null, null, invalidIcon, null);
		else
			nameInput.setCompoundDrawables(null, null, validIcon, null);
		
		// Name, last name and telephone checks here change only the icon; their bits 0, 1 and 3
		// are set once the user types in those fields.
		if(!this.isNotEmpty(lastNameInput.getText().toString()))
			lastNameInput.setCompoundDrawables(null, null, invalidIcon, null);
		else
			lastNameInput.setCompoundDrawables(null, null, validIcon, null);
		
		if(!this.isValidEmail(emailInput.getText().toString())) {
			emailInput.setCompoundDrawables(null, null, invalidIcon, null);			
			this.validationFlags &= ~0x04;
		}
		else {
			emailInput.setCompoundDrawables(null, null, validIcon, null);
			this.validationFlags |= 0x04;
		}
		
		if(!this.isValidTelephone(telephoneInput.getText().toString()))
			telephoneInput.setCompoundDrawables(null, null, invalidIcon, null);
		else
			telephoneInput.setCompoundDrawables(null, null, validIcon, null);
		
		if(!this.isValidPassword(passwordInput.getText().toString())) {
			passwordInput.setCompoundDrawables(null, null, invalidIcon, null);			
			this.validationFlags &= ~0x10;
		}
		else {
			passwordInput.setCompoundDrawables(null, null, validIcon, null);			
			this.validationFlags |= 0x10;
		}
		
		if(!this.isConfirmPasswordMatch(confirmPasswordInput.getText().toString())) {
			confirmPasswordInput.setCompoundDrawables(null, null, invalidIcon, null);			
			this.validationFlags &= ~0x20;
		}
		else {
			confirmPasswordInput.setCompoundDrawables(null, null, validIcon, null);			
			this.validationFlags |= 0x20;
		}
	}
	
	// Only null and "" count as empty, so whitespace such as " " returns true.
	private boolean isNotEmpty(String str) {
		return str != null && !str.equals("") ? true : false;
	}

	// Called only after validateFields returned true. Shows an indeterminate progress dialog,
	// sends trimmed form values plus device_id and old_cus through ApiClient, then either stores
	// the credentials and logs in, or shows the server's error text.
	private void submitSignUp() {
		final ProgressDialog progress = ProgressDialog.show(this, null, "Please wait...", true);
		Map<String, String> params = new HashMap<String, String>();

		// Setups parameters
		params.put("name", nameInput.getText().toString().trim());
		params.put("lastname", lastNameInput.getText().toString().trim());
		params.put("email", emailInput.getText().toString().trim());
		params.put("telephone", telephoneInput.getText().toString().trim());
		params.put("password", passwordInput.getText().toString().trim());
		params.put("name", nameInput.getText().toString().trim());
		ApiParams apiParams = AppUtil.apiParams;
		// device_id and old_cus are sent as null when there was no token or no OLD_CUS extra.
		params.put("device_id", deviceId);
		params.put("old_cus", oldCusFlag);

		// --------------------------------------------------
		// Start Service
		// --------------------------------------------------
		signUpRequester.submitParams(params, new ApiClient.ParamsCallback() {
			@Override
			public void onSuccess() {
				progress.dismiss();

				// Credentials go into AppState.systemInfo before loginAfterSignUp, which reads
				// them from there.
				AppState.systemInfo.email = emailInput.getText().toString();
				AppState.systemInfo.password = passwordInput.getText().toString().trim();

				loginAfterSignUp();
			}

			@Override
			public void onError(String errorMessage) {
				progress.dismiss();
				// Both callbacks dismiss the progress dialog first, so it never stays open after a
				// reply.
				showSignUpMessage(errorMessage);
			}
		});
	}

	private boolean isValidEmail(String email) {
		Pattern pattern = null;
		Matcher matcher = null;
		String emailPattern = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*"			// name@
							  + "@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*"             // domain.domain.
							  + "(\\.[A-Za-z]{2,})$";
		pattern = Pattern.compile(emailPattern);
		matcher = pattern.matcher(email);

		return matcher.matches();
	}

	// Passes the credentials just stored in AppState.systemInfo to LoginPrefs with a callback.
	// Both outcomes switch to the UI thread before touching the progress dialog or views. Success
	// opens the login success screen and finishes; failure shows a dialog and keeps this form
	// open, although the account already exists.
	private void loginAfterSignUp() {
		final ProgressDialog progress = ProgressDialog.show(this,
				"Sign up is success.", "Please wait...", true);

		// -------------------------------------------------------
		// Login to the server
		// -------------------------------------------------------
		new LoginPrefs(getApplicationContext(), AppState.systemInfo.email, AppState.systemInfo.password, new LoginPrefs.EmailLoginCallback() {
			@Override
			public void onSuccess() {
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();
						
						Log.d("Login with E-mail", "Login Success");
						openLoginSuccess();
						finish();
					}
				});
			}

			@Override
			public void onFailure() {
				runOnUiThread(new Runnable() {
					public void run() {
						progress.dismiss();

						Log.d("Login with E-mail", "Login Failed");

						AlertDialog.Builder builderErrorLoginEmail = new AlertDialog.Builder(
								Core2019AccessSignUpAccount.this);
						builderErrorLoginEmail.setTitle("Login failed.");
						builderErrorLoginEmail.setMessage(
								"Sign up is success, but login failed." +
								"\nPlease login again." );
						builderErrorLoginEmail.setNeutralButton(
								getString(R.string.text_ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
									}
								});
						builderErrorLoginEmail.create();
						builderErrorLoginEmail.show();
					}
				});
				
			}
		}
		);
	}

	// Accepts lengths 9 to 12 unless the whole text is letters; e.g. "0812345678" (10 chars)
	// passes, "12345678" (8) fails on length, and "abcdefghij" fails the letters check.
	private boolean isValidTelephone(String phone) {
		return (Pattern.matches("[a-zA-Z]+", phone))
				|| phone.length() <= 8    // minimum telephone length
				|| phone.length() > 12  // maximum telephone length
				? false
				: true;
	}

	// Length above 5 means at least 6 characters, which matches the detail text in validateFields;
	// null is rejected.
	private boolean isValidPassword(String password) {
		// Checks for the password
		if (password != null && password.length() > 5)
			return true;
		else
			return false;
	}

	// Compares with the current, untrimmed password text, so it must be run again whenever the
	// password changes; empty confirm text never matches.
	private boolean isConfirmPasswordMatch(String confirmPassword) {
		// Checks for the password
		if (confirmPassword != null
				&& !confirmPassword.equals("")
				&& confirmPassword.equals(passwordInput.getText().toString()))
			return true;
		else
			return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Forwards every activity result to the Facebook callback manager.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature is requested before setContentView, as Android requires.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The Facebook SDK is initialized before its callback manager is created.
		FacebookSdk.sdkInitialize(getApplicationContext());

		callbackManager = CallbackManager.Factory.create();

		setContentView(R.layout.core_2019_access_sign_up_account);
		
		Bundle bundle = getIntent().getExtras();

		if (bundle != null) {
			oldCusFlag = bundle.getString("OLD_CUS");
		} else {
			oldCusFlag = null;
		}
		
		Log.e("Core2019AccessSignUpAccount", "strOldCus = " + oldCusFlag);

		// The token is copied into AppUtil.settings.fcmToken, or an empty string is stored when
		// Firebase has none.
		deviceId = FirebaseInstanceId.getInstance().getToken();

		if (deviceId != null)
			AppUtil.settings.fcmToken = new String(deviceId);
		else
			AppUtil.settings.fcmToken = new String("");

		signUpRequester = new ApiClient();

		exitButton = (ImageButton) findViewById(R.id.imgBtnExit);
		signUpButton = (Button) findViewById(R.id.btnSignUpAccount);
		passwordLabel = (TextView) findViewById(R.id.txtPass);
		confirmPasswordLabel = (TextView) findViewById(R.id.txtConfirmPass);
		nameInput = (EditText) findViewById(R.id.editTxtName);
		lastNameInput = (EditText) findViewById(R.id.editTxtLast);
		emailInput = (EditText) findViewById(R.id.editTxtEmail);
		telephoneInput = (EditText) findViewById(R.id.editTxtTelephone);
		passwordInput = (EditText) findViewById(R.id.editTxtPassword);
		confirmPasswordInput = (EditText) findViewById(R.id.editTxtConfirmPassword);

		if (Build.VERSION.SDK_INT > 9) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		
		// 左上ボタン押下
        exitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
			    finish();
            }
        });

		// 新規会員登録ボタン押下
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				// Uses the flags kept current by the watchers below; nothing is sent unless all
				// six bits are set.
				if(validateFields(validationFlags)) {
					submitSignUp();
				}
            }
        });

		// Initiate icons for fields
		refreshFieldStates();

		// Each watcher rechecks the full field text on every change and keeps its icon and its bit
		// in validationFlags in step; only onTextChanged does work.
		nameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = nameInput.getText().toString();

				if (!isNotEmpty(str)) {
					nameInput.setCompoundDrawables(null, null, invalidIcon, null);
					validationFlags &= ~0x01;
				}
				else {
					nameInput.setCompoundDrawables(null, null, validIcon, null);
					validationFlags |= 0x01;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		lastNameInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = lastNameInput.getText().toString();
				if (!isNotEmpty(str)){
					lastNameInput.setCompoundDrawables(null, null, invalidIcon, null);
					validationFlags &= ~0x02;
				}
				else {
					lastNameInput.setCompoundDrawables(null, null, validIcon, null);
					validationFlags |= 0x02;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});		
		emailInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = emailInput.getText().toString();
				if (!isValidEmail(str)) {
					emailInput.setCompoundDrawables(null, null, invalidIcon, null);
					validationFlags &= ~0x04;
				}
				else {
					emailInput.setCompoundDrawables(null, null, validIcon, null);
					validationFlags |= 0x04;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		telephoneInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = telephoneInput.getText().toString();
				// Sets or clears bit 3 only here, so the telephone stays invalid until something
				// is typed in it.
				if (!isValidTelephone(str)) {
					telephoneInput.setCompoundDrawables(null, null, invalidIcon, null);
					validationFlags &= ~0x08;
				}
				else {
					telephoneInput.setCompoundDrawables(null, null, validIcon, null);
					validationFlags |= 0x08;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		passwordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = passwordInput.getText().toString();
				if (!isValidPassword(str)) {
					passwordInput.setCompoundDrawables(null, null, invalidIcon, null);
					validationFlags &= ~0x10;
				}
				else {
					passwordInput.setCompoundDrawables(null, null, validIcon, null);
					validationFlags |= 0x10;
				}
				// Rechecks the confirm field because its match depends on the password; without
				// this, editing the password after the confirm would leave bit 5 out of date.
				boolean match = isConfirmPasswordMatch(confirmPasswordInput.getText().toString());
				confirmPasswordInput.setCompoundDrawables(null, null, match ? validIcon : invalidIcon, null);
				if (match) validationFlags |= 0x20; else validationFlags &= ~0x20;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
		confirmPasswordInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String str = confirmPasswordInput.getText().toString();
				// Bit 5 reflects whichever of the two password fields changed last.
				if (!isConfirmPasswordMatch(str)) {
					confirmPasswordInput.setCompoundDrawables(null, null, invalidIcon, null);
					validationFlags &= ~0x20;
				}
				else {
					confirmPasswordInput.setCompoundDrawables(null, null, validIcon, null);
					validationFlags |= 0x20;
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});
	}
}
