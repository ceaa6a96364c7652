/*
 * Confirmation screen shown after a reset-email request succeeds. Its only action is the done
 * button, which finishes the activity and returns to the screen below it in the back stack.
 */
package app.landenor.landenor_denki_air_con;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AccessForgotPassSendMail extends Activity
{
    private Button doneButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.access_forgot_pass_send_mail);
        doneButton = (Button)findViewById(R.id.btnForgotDone);
        doneButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}
