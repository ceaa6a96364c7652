/*
 * Sign-up screen. The button handler copies the typed email and password into AppState.systemInfo
 * and, when both password fields match, hands them to LoginPrefs with a PasswordLoginCallback. If
 * that succeeds, loginWithEmail passes the same AppState credentials to LoginPrefs with an
 * EmailLoginCallback. Its success opens AccessLoginSuccess and closes this screen. Each callback
 * moves its dialog work to the UI thread and dismisses the progress dialog it was given. A
 * Facebook LoginButton is also registered; onActivityResult forwards results to its
 * CallbackManager, and its three callbacks do nothing.
 */
package app.landenor.landenor_denki_air_con;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

@SuppressLint("NewApi")
public class AccessSignUpAccount extends Activity {

    // 입력 폼
    private EditText emailInput;
    private EditText passwordInput;
    private EditText confirmPasswordInput;

    private Button signUpButton;

    // FB 사용
    private LoginButton facebookLoginButton;
    /**
     * Created in onCreate before the Facebook button is registered. onActivityResult forwards
     * every result to it.
     */
    private CallbackManager callbackManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 타이틀바와 상태바 삭제
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Initialised before setContentView, so the SDK is ready when the layout's LoginButton is
        // inflated.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.access_sign_up_account);

        facebookLoginButton = (LoginButton) findViewById(R.id.btnSignUpWithFacebook);

        // 회원가입 버튼 설정
        signUpButton = (Button) findViewById(R.id.btnSignUpAccount);

        // Email, 비밀번호, 비밀번호 확인 입력 폼 설정
        emailInput = (EditText) findViewById(R.id.editTxtSignUpEmail);
        passwordInput = (EditText) findViewById(R.id.editTxtSignUpPassword);
        confirmPasswordInput = (EditText) findViewById(R.id.editTxtSignUpConfirmPassword);

        // StrictMode exists from API 9, so this check applies the policy from API 10 on. permitAll
        // lifts the thread policy, so network and disk work on the main thread draws no StrictMode
        // penalty.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll()
                    .build();
            StrictMode.setThreadPolicy(policy);
        }

        // All three outcomes are empty, so a Facebook login from this screen stores no state and
        // opens no screen.
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {

            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException error) {

            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                String password = passwordInput.getText().toString();
                String passwordConfirm = confirmPasswordInput.getText().toString();
                // Stored before the comparison, so AppState.systemInfo holds the entered email and password
                // even when the confirmation does not match.
                AppState.systemInfo.email = emailInput.getText().toString();
                AppState.systemInfo.password = passwordInput.getText().toString();

                // An exact, case-sensitive comparison: "abc" against "ABC" fails, while two empty
                // fields pass and send empty credentials on.
                if (password.equals(passwordConfirm)) {
                    final ProgressDialog progress;
                    // Indeterminate. Only the two callbacks below dismiss it.
                    progress = ProgressDialog.show(AccessSignUpAccount.this, null, "Please wait...", true);
                    // The constructor takes the credentials and the callback. The outcome arrives
                    // only through onSuccess or onFailure, and the local reference is not used
                    // again.
                    LoginPrefs loginPrefs = new LoginPrefs(getApplicationContext(), AppState.systemInfo.email, AppState.systemInfo.password, new LoginPrefs.PasswordLoginCallback() {
                        @Override
                        public void onSuccess() {
                            // runOnUiThread keeps the dismiss and any later dialog on the main
                            // thread, whichever thread delivers the callback.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    // Chains into the login, which reads the credentials back from
                                    // AppState.systemInfo rather than from the form.
                                    loginWithEmail();
                                }
                            });
                        }

                        @Override
                        public void onFailure() {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progress.dismiss();
                                    // The form keeps its text, so the user can correct it and
                                    // press the button again.
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccessSignUpAccount.this);
                                    alertDialogBuilder.setTitle("Sign Up failed.");
                                    alertDialogBuilder.setMessage("Please sign up again.");
                                    alertDialogBuilder.setNeutralButton(getString(R.string.text_ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface arg0, int arg1) {
                                                }
                                            });

                                    alertDialogBuilder.create();
                                    alertDialogBuilder.show();
                                }
                            });
                        }
                    });
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccessSignUpAccount.this);
                    // A mismatch makes no LoginPrefs call and only shows this message, though the
                    // email and password are already in AppState.
                    alertDialogBuilder.setMessage(R.string.text_sign_up_not_match);
                    alertDialogBuilder.setNeutralButton(getString(R.string.text_ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });

                    alertDialogBuilder.create();
                    alertDialogBuilder.show();
                }

            }
        });



    }

    /**
     * Logs in with the credentials stored in AppState.systemInfo by the sign-up click.
     */
    private void loginWithEmail() {
        final ProgressDialog progress;
        // A second progress dialog, opened after the sign-up dialog was dismissed, with a title
        // saying that sign-up worked.
        progress = ProgressDialog.show(this, "Sign up is success.", "Please wait...", true);

        LoginPrefs loginPrefs = new LoginPrefs(
                getApplicationContext(),
                AppState.systemInfo.email,
                AppState.systemInfo.password,
                new LoginPrefs.EmailLoginCallback() {
                    @Override
                    public void onSuccess() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                Log.d("Login with E-mail", "Login Success");
                                // 화면전환 : 로그인 성공 후
                                goToLoginSuccess();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onFailure() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progress.dismiss();
                                Log.d("Login with E-mail", "Login Failed");
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AccessSignUpAccount.this);
                                alertDialogBuilder.setTitle("Login failed.");
                                // This screen stays open on failure, so the account exists but the
                                // user is left on the sign-up form.
                                alertDialogBuilder.setMessage("Sign up is success, but login failed.\nPlease login again.");
                                alertDialogBuilder.setNeutralButton(getString(R.string.text_ok),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface arg0, int arg1) {
                                            }
                                        });

                                alertDialogBuilder.create();
                                alertDialogBuilder.show();
                            }
                        });
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook login result comes back through this method and reaches the registered
        // callbacks only through the CallbackManager.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    private void goToLoginSuccess() {
        Intent loginSuccessIntent = new Intent(getApplicationContext(), AccessLoginSuccess.class);
        startActivity(loginSuccessIntent);
    }
}
