/*
 * Fills one account row in a RecyclerView with the saved profile's email and phone, and lets the
 * user open an editor for the password or the phone. The constructor looks up every child view
 * first, then binds the two button listeners, which also copies the contact values into the row.
 * Each button opens the same edit screen and passes it a different type string.
 */
package app.landenor.landenor_denki_air_con.Account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import app.landenor.landenor_denki_air_con.R;
import app.landenor.landenor_denki_air_con.AppUtil;

public class  AccountViewHolder extends RecyclerView.ViewHolder {

    protected TextView titleView, emailView, phoneView;
    protected ImageButton passButton, phoneButton;
    protected Context context;
    protected int position;
    public final int viewType = 1;
    public AccountViewHolder(View view, int position) {
        super(view);
        // The context comes from the row view and is later cast to Activity to start the editor,
        // so the row must be inflated within an Activity.
        context = view.getContext();
        this.position = position;
        titleView = (TextView) view.findViewById(R.id.txtTitle);
        emailView = (TextView) view.findViewById(R.id.txtMail);
        phoneView = (TextView) view.findViewById(R.id.txtPhone);
        passButton = (ImageButton) view.findViewById(R.id.imgBtnEditPass);
        phoneButton = (ImageButton) view.findViewById(R.id.imgBtnEditPhone);
        this.bindListeners();
    }

    // Start UserInfo Edit activity
    private void startEdit(final String type) {
        // The "EXTRA_TXT_EDIT_POS" extra is "PASS" or "PHONE", depending on which button was
        // pressed, so UserInfo_Edit_Text can tell which value to edit.
        Intent edtIntent = new Intent(this.context, UserInfo_Edit_Text.class);
        edtIntent.putExtra("EXTRA_TXT_EDIT_POS", type);
        ((Activity) this.context).startActivity(edtIntent);
    }
    private void bindListeners() {

        passButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEdit("PASS");
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEdit("PHONE");
            }
        });
        // Contact text is filled once, from the constructor, so it reflects the profile as it was
        // when the holder was created.
        populateContact();
    }
    /**
     * Nothing is read when profileJson is null. A null or empty email or phone leaves that
     * TextView with whatever text the layout gave it rather than blanking it.
     */
    private void populateContact() {
        if (AppUtil.settings.profileJson != null) {
            String mail = AppUtil.settings.getValue("email");
            String phone = AppUtil.settings.getValue("telephone");
            if (mail != null && !mail.equals("")) {
                emailView.setText(mail);
            }
            if (phone != null && !phone.equals("")) {
                phoneView.setText(phone);
            }
        }
    }
}
