package app.landenor.landenor_denki_air_con.Account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.io.FileOutputStream;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.standin.BackendAccounts;

import static app.landenor.landenor_denki_air_con.ScreenRig.click;
import static app.landenor.landenor_denki_air_con.ScreenRig.idle;
import static app.landenor.landenor_denki_air_con.ScreenRig.next;
import static app.landenor.landenor_denki_air_con.ScreenRig.openPage;
import static app.landenor.landenor_denki_air_con.ScreenRig.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Drawer page 2: the profile, its editors, the map and photo pickers, and log-out (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {
    @Rule
    public BackendRule backend = new BackendRule();
    private BackendAccounts.Account account;

    @Before
    public void setUp() throws Exception {
        Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION);
        signUp("ploy@example.com");
        account = backend.server.accounts.account("ploy@example.com");
        account.profile.put("name", "Ploy");
        account.profile.put("lastname", "Suk");
        account.profile.put("telephone", "0811111111");
        account.profile.put("address", "9 Soi 3");
        account.profile.put("district", "Bang Rak");
        account.profile.put("province", "Bangkok");
        account.profile.put("postal_code", "10500");
    }

    @Test
    public void profilePageShowsNameContactAndAddress() {
        DeviceManagement shell = openPage(2);
        assertEquals("Ploy Suk", ((TextView) shell.findViewById(R.id.txtName)).getText().toString());
        assertEquals("ploy@example.com", ((TextView) shell.findViewById(R.id.txtMail)).getText().toString());
        assertEquals("0811111111", ((TextView) shell.findViewById(R.id.txtPhone)).getText().toString());
        assertEquals("9 Soi 3\nBang Rak Bangkok 10500", ((TextView) shell.findViewById(R.id.txtAddress)).getText().toString());
    }

    @Test
    public void editorsSaveToTheServerAndALongPostalCodeIsCut() {
        DeviceManagement shell = openPage(2);
        click(shell.getWindow().getDecorView(), R.id.imgBtnEditPhone);
        UserInfo_Edit_Text phone = next(shell, UserInfo_Edit_Text.class);
        ((EditText) phone.findViewById(R.id.editTxtArg_1)).setText("0822222222");
        click(phone.getWindow().getDecorView(), R.id.btnConfirm);
        assertEquals("0822222222", account.profile.get("telephone"));
        assertTrue(phone.isFinishing());

        click(shell.getWindow().getDecorView(), R.id.imgBtnEditAddr);
        UserInfo_Edit_Text address = next(shell, UserInfo_Edit_Text.class);
        EditText postal = address.findViewById(R.id.editTxtArg_3);
        postal.setText("105001");
        assertEquals("10500", postal.getText().toString());
        ((EditText) address.findViewById(R.id.editTxtArg_0)).setText("12 Soi 5");
        click(address.getWindow().getDecorView(), R.id.btnConfirm);
        assertEquals("12 Soi 5", account.profile.get("address"));

        click(shell.getWindow().getDecorView(), R.id.imgBtnEditPass);
        UserInfo_Edit_Text pass = next(shell, UserInfo_Edit_Text.class);
        ((EditText) pass.findViewById(R.id.editTxtArg_1)).setText("newpass1");
        ((EditText) pass.findViewById(R.id.editTxtArg_2)).setText("newpass1");
        click(pass.getWindow().getDecorView(), R.id.btnConfirm);
        assertEquals("newpass1", account.password);
    }

    @Test
    public void mapPickerSavesTheCentreOfTheMap() {
        DeviceManagement shell = openPage(2);
        click(shell.getWindow().getDecorView(), R.id.imgBtnEditMap);
        UserInfo_AddressMark picker = next(shell, UserInfo_AddressMark.class);
        idle();
        picker.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(13.75, 100.5), 16));
        idle();
        click(picker.getWindow().getDecorView(), R.id.btnConfirm);
        assertEquals("13.75", account.profile.get("latitude"));
        assertEquals("100.5", account.profile.get("longitude"));
    }

    @Test
    public void photoPickerUploadsProfileImgAndShowsIt() throws Exception {
        DeviceManagement shell = openPage(2);
        click(shell.getWindow().getDecorView(), R.id.imgViewEdit);
        UserInfo_Edit_PictSelect select = next(shell, UserInfo_Edit_PictSelect.class);
        File png = new File(select.getCacheDir(), "picked.png");
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(png));
        Intent pick = Shadows.shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Shadows.shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        assertFalse(account.profile.get("profile").isEmpty());
        assertNotNull(AppState.settings.profileBitmap);
        assertTrue(select.isFinishing());
    }

    @Test
    public void logoutUnregistersThePushTokenAndLeaves() {
        assertTrue(account.pushTokens.contains("fcm-services"));
        DeviceManagement shell = openPage(2);
        click(shell.getWindow().getDecorView(), R.id.btnLogout);
        assertFalse(account.pushTokens.contains("fcm-services"));
        assertTrue(shell.isFinishing());
    }
}
