package app.landenor.landenor_denki_air_con.Account;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

import app.landenor.landenor_denki_air_con.AppState;
import app.landenor.landenor_denki_air_con.BackendRule;
import app.landenor.landenor_denki_air_con.DeviceManagement;
import app.landenor.landenor_denki_air_con.LoginPrefs;
import app.landenor.landenor_denki_air_con.R;
import app.landenor.standin.BackendAccounts;

import static app.landenor.landenor_denki_air_con.BackendRule.await;
import static app.landenor.landenor_denki_air_con.DrawerRig.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer page 2: the profile, its editors, the map and photo pickers, and log-out. */
@RunWith(RobolectricTestRunner.class)
public class AccountPageTest {
    @Rule
    public BackendRule backend = new BackendRule();
    /**
     * The server-side record of the signed-in user; tests read its profile map, password and push
     * tokens to see what the page and editors saved.
     */
    private BackendAccounts.Account account;

    @Before
    public void setUp() throws Exception {
        signIn("ploy@example.com");
        // The account is looked up by the same address that was signed in. The entries below are
        // what the page should show; for example, name and lastname together make "Ploy Suk".
        account = backend.server.accounts.account("ploy@example.com");
        account.profile.put("name", "Ploy");
        account.profile.put("lastname", "Suk");
        account.profile.put("telephone", "0811111111");
        account.profile.put("address", "9 Soi 3");
        account.profile.put("district", "Bang Rak");
        account.profile.put("province", "Bangkok");
        account.profile.put("postal_code", "10500");
        account.profile.put("latitude", "13.7");
        account.profile.put("longitude", "100.6");
        // The photo is 40 px wide so that the first test can tell it apart from the 64-px image
        // that the photo-picker test uploads.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        backend.server.images.put("ploy.png", png.toByteArray());
        // The profile's "profile" field holds the key under which the PNG bytes were stored in the
        // server's image map.
        account.profile.put("profile", "ploy.png");
        // AppState is static, so clearing the cached bitmap makes the page load this photo from
        // the server instead of reusing one left by an earlier test.
        AppState.settings.profileBitmap = null;
        DeviceManagement shell = openShell();
        // The page reads the profile that the shell fetched as it opened, so the user opens it once that is in.
        await(() -> "Ploy".equals(AppState.settings.getValue("name")));
        openPage(shell, 2);
    }

    /**
     * Reads a view's text as a String; the id must belong to a TextView or an EditText, or the
     * cast fails.
     */
    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The screen the profile page (or a card on it) opened, shown as the system does. */
    private <T extends Activity> T opened(Class<T> type) {
        // Each call takes the next recorded start, so calls must follow the order in which the
        // page started screens; the class-name check fails if another screen was started.
        Intent intent = shadowOf(shell()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() drives the screen through create, start and resume, so its views exist before
        // the test touches them.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Back on the profile page: it reloads the profile from the server and rebuilds. */
    private void backToProfile() throws Exception {
        // The old shell is kept so the wait can tell when going back has produced a new instance;
        // the idle afterwards lets the rebuilt page settle before views are read.
        DeviceManagement before = shell();
        backToShell();
        await(() -> shell() != before);
        idle(50);
    }

    private static void assertAt(double latitude, double longitude, LatLng at) {
        // A tolerance of 1e-9 lets the map camera's double coordinates match the decimal values
        // stored as strings.
        assertEquals(latitude, at.latitude, 1e-9);
        assertEquals(longitude, at.longitude, 1e-9);
    }

    @Test
    public void profilePageShowsNamePhotoContactAndAddressWithItsMap() throws Exception {
        assertEquals("Ploy Suk", text(shell(), R.id.txtName));
        assertEquals("ploy@example.com", text(shell(), R.id.txtMail));
        assertEquals("0811111111", text(shell(), R.id.txtPhone));
        // The address view puts the street line first, then district, province and postal code
        // joined by spaces on a second line.
        assertEquals("9 Soi 3\nBang Rak Bangkok 10500", text(shell(), R.id.txtAddress));
        ImageView image = shell().findViewById(R.id.imViewPro);
        // The photo arrives after the page is built, so the test waits for a BitmapDrawable before
        // checking its 40-px width.
        await(() -> image.getDrawable() instanceof BitmapDrawable);
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        RecyclerView cards = shell().findViewById(R.id.recyclerList);
        // Position 1 of the card list holds the address card, whose map is centred on the saved
        // latitude and longitude.
        AddressCard_ViewHolder address = (AddressCard_ViewHolder) cards.findViewHolderForAdapterPosition(1);
        assertAt(13.7, 100.6, address.map.getCameraPosition().target);
    }

    @Test
    public void editorsSaveNamePhoneAddressCertificationAndPassword() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.imgBtnEdit);
        UserInfo_Edit_Text name = opened(UserInfo_Edit_Text.class);
        // In the name editor, editTxtArg_1 holds the first name and editTxtArg_2 the last name;
        // only the last name is changed.
        assertEquals("Ploy", text(name, R.id.editTxtArg_1));
        ((EditText) name.findViewById(R.id.editTxtArg_2)).setText("Sukjai");
        click(name.getWindow().getDecorView(), R.id.btnConfirm);
        // After a successful save the editor closes itself, so the wait on isFinishing marks the
        // point at which the server value can be checked.
        await(name::isFinishing);
        assertEquals("Sukjai", account.profile.get("lastname"));
        backToProfile();
        assertEquals("Ploy Sukjai", text(shell(), R.id.txtName));

        click(shell().getWindow().getDecorView(), R.id.imgBtnEditPhone);
        UserInfo_Edit_Text phone = opened(UserInfo_Edit_Text.class);
        ((EditText) phone.findViewById(R.id.editTxtArg_1)).setText("0822222222");
        click(phone.getWindow().getDecorView(), R.id.btnConfirm);
        await(phone::isFinishing);
        assertEquals("0822222222", account.profile.get("telephone"));
        backToProfile();
        assertEquals("0822222222", text(shell(), R.id.txtPhone));

        click(shell().getWindow().getDecorView(), R.id.imgBtnEditAddr);
        UserInfo_Edit_Text address = opened(UserInfo_Edit_Text.class);
        // The address editor opens with the saved postal code in editTxtArg_3.
        assertEquals("10500", text(address, R.id.editTxtArg_3));
        ((EditText) address.findViewById(R.id.editTxtArg_0)).setText("12 Soi 5");
        ((EditText) address.findViewById(R.id.editTxtArg_3)).setText("105001");
        // Setting six digits, "105001", leaves "10500" in the field, so the saved postal code
        // below stays at five digits.
        assertEquals("10500", text(address, R.id.editTxtArg_3));
        click(address.getWindow().getDecorView(), R.id.btnConfirm);
        await(address::isFinishing);
        assertEquals("12 Soi 5", account.profile.get("address"));
        assertEquals("10500", account.profile.get("postal_code"));

        // Nothing in the app opens the certification editor; it is started as the cards start the others.
        UserInfo_Edit_Text cert = Robolectric.buildActivity(UserInfo_Edit_Text.class,
                new Intent(shell(), UserInfo_Edit_Text.class).putExtra("EXTRA_TXT_EDIT_POS", "LANDENOR")).setup().get();
        ((EditText) cert.findViewById(R.id.editTxtArg_1)).setText("SJ-123-456");
        click(cert.getWindow().getDecorView(), R.id.btnConfirm);
        await(cert::isFinishing);
        assertEquals("SJ-123-456", account.profile.get("landenor_certification"));

        // The password editor takes the new password twice, in editTxtArg_1 and editTxtArg_2;
        // matching entries are saved as the account's password.
        click(shell().getWindow().getDecorView(), R.id.imgBtnEditPass);
        UserInfo_Edit_Text pass = opened(UserInfo_Edit_Text.class);
        ((EditText) pass.findViewById(R.id.editTxtArg_1)).setText("newpass1");
        ((EditText) pass.findViewById(R.id.editTxtArg_2)).setText("newpass1");
        click(pass.getWindow().getDecorView(), R.id.btnConfirm);
        await(pass::isFinishing);
        assertEquals("newpass1", account.password);
    }

    @Test
    public void anEditorWithAFieldLeftEmptyOrPasswordsThatDifferSendsNothing() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.imgBtnEditPass);
        UserInfo_Edit_Text pass = opened(UserInfo_Edit_Text.class);
        ((EditText) pass.findViewById(R.id.editTxtArg_1)).setText("newpass1");
        ((EditText) pass.findViewById(R.id.editTxtArg_2)).setText("newpass2");
        click(pass.getWindow().getDecorView(), R.id.btnConfirm);
        // Entries that differ bring up an alert instead of a request; after the negative button is
        // pressed the editor is still open and the password is still "secret1".
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(pass.isFinishing());
        assertEquals("secret1", account.password);

        click(shell().getWindow().getDecorView(), R.id.imgBtnEditAddr);
        UserInfo_Edit_Text address = opened(UserInfo_Edit_Text.class);
        ((EditText) address.findViewById(R.id.editTxtArg_1)).setText(" ");
        click(address.getWindow().getDecorView(), R.id.btnConfirm);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertFalse(address.isFinishing());
        assertEquals("Bang Rak", account.profile.get("district"));
    }

    @Test
    public void mapPickerSavesTheCentreOfTheMap() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.imgBtnEditMap);
        UserInfo_AddressMark picker = opened(UserInfo_AddressMark.class);
        idle(50);
        // The picker opens centred on the saved point, 13.7, 100.6.
        assertAt(13.7, 100.6, picker.googleMap.getCameraPosition().target);
        // The user drags the map: its centre comes to rest on another place.
        picker.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(13.75, 100.5), 16));
        idle(50);
        click(picker.getWindow().getDecorView(), R.id.btnConfirm);
        await(picker::isFinishing);
        // Confirm saves the map's centre as strings, so moving to 13.75, 100.5 stores "13.75" and
        // "100.5".
        assertEquals("13.75", account.profile.get("latitude"));
        assertEquals("100.5", account.profile.get("longitude"));
        backToProfile();
        RecyclerView cards = shell().findViewById(R.id.recyclerList);
        // The looper is run before the card is read so that the rebuilt address card's map has
        // moved to the new point.
        idle(50);
        AddressCard_ViewHolder address = (AddressCard_ViewHolder) cards.findViewHolderForAdapterPosition(1);
        assertAt(13.75, 100.5, address.map.getCameraPosition().target);
    }

    @Test
    public void mapPickerWithoutLocationPermissionKeepsTheSavedPoint() throws Exception {
        // With both location permissions denied, the picker stays on the saved point, so
        // confirming straight away stores 13.7, 100.6 unchanged.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        click(shell().getWindow().getDecorView(), R.id.imgBtnEditMap);
        UserInfo_AddressMark picker = opened(UserInfo_AddressMark.class);
        idle(50);
        click(picker.getWindow().getDecorView(), R.id.btnConfirm);
        await(picker::isFinishing);
        assertEquals("13.7", account.profile.get("latitude"));
        assertEquals("100.6", account.profile.get("longitude"));
    }

    @Test
    public void mapPickerSaveThatFailsSaysSoAndKeepsThePickerOpen() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.imgBtnEditMap);
        UserInfo_AddressMark picker = opened(UserInfo_AddressMark.class);
        idle(50);
        confirmWhileOffline(picker);
    }

    @Test
    public void photoPickerUploadsProfileImgAndShowsIt() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.imgViewEdit);
        UserInfo_Edit_PictSelect select = opened(UserInfo_Edit_PictSelect.class);
        // The picker asks for content as an activity result; the test answers with a file URI for
        // a 64×48 PNG that it writes to the cache directory.
        Intent pick = shadowOf(select).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(select).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        await(select::isFinishing);
        String stored = account.profile.get("profile");
        // The test does not fix the key under which the upload is stored; it only checks that the
        // server's image map holds an image under the key saved in the profile.
        assertTrue(stored, backend.server.images.containsKey(stored));
        backToProfile();
        ImageView image = shell().findViewById(R.id.imViewPro);
        // The page shows the same Bitmap object held in AppState, and its width of 64 shows that
        // it is the uploaded image, not the 40-px original.
        assertSame(AppState.settings.profileBitmap, ((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(64, AppState.settings.profileBitmap.getWidth());
    }

    @Test
    public void logoutUnregistersThePushTokenLogsOutOfFacebookAndLeaves() throws Exception {
        // A Facebook token that expires an hour from now (3,600,000 ms) gives log-out a current
        // token to clear.
        AccessToken.setCurrentAccessToken(new AccessToken("EAAtoken", "landenor", "fb1", null, null,
                AccessTokenSource.WEB_VIEW, new Date(System.currentTimeMillis() + 3600000), new Date()));
        // The push token is registered by the time the page is open; log-out must remove it from
        // the account.
        assertTrue(account.pushTokens.contains("fcm-ploy@example.com"));
        click(shell().getWindow().getDecorView(), R.id.btnLogout);
        await(shell()::isFinishing);
        assertFalse(account.pushTokens.contains("fcm-ploy@example.com"));
        assertNull(AccessToken.getCurrentAccessToken());
        // The shell's finishing marks the end of log-out; the stored auth token and the login flag
        // are cleared by then.
        assertNull(AppState.jobLists.authToken);
        // Logged out: the login screen underneath, on its restart, stays instead of closing.
        assertFalse(new LoginPrefs(shell()).isLoggedIn());
    }

    @Test
    public void aPasswordChangeThatFailsSaysSoAndKeepsTheEditorOpen() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.imgBtnEditPass);
        UserInfo_Edit_Text pass = opened(UserInfo_Edit_Text.class);
        ((EditText) pass.findViewById(R.id.editTxtArg_1)).setText("newpass1");
        ((EditText) pass.findViewById(R.id.editTxtArg_2)).setText("newpass1");
        confirmWhileOffline(pass);
    }

    @Test
    public void aPhoneSaveThatFailsSaysSoAndKeepsTheEditorOpen() throws Exception {
        click(shell().getWindow().getDecorView(), R.id.imgBtnEditPhone);
        UserInfo_Edit_Text phone = opened(UserInfo_Edit_Text.class);
        ((EditText) phone.findViewById(R.id.editTxtArg_1)).setText("0822222222");
        confirmWhileOffline(phone);
    }

    /** With the account server gone, Confirm says "Error" and the editor stays open for another try. */
    private void confirmWhileOffline(Activity editor) throws Exception {
        // Once stopped, the server stays down for the rest of the test, so the editor must already
        // be filled and this must be the test's last step.
        backend.server.stop();
        click(editor.getWindow().getDecorView(), R.id.btnConfirm);
        await(() -> ShadowToast.getLatestToast() != null);
        // The toast text must match the app's text_error string, and the editor must still be open
        // so the user can confirm again.
        assertEquals(editor.getString(R.string.text_error), ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
    }
}
