/*
 * Shows and edits the signed-in user's profile: name, email, phone with country dial code, and
 * avatar. onCreate fills the fields from the current user and attaches a text watcher to each one.
 * The watchers share a change counter and, together with the Country stored as the country view's
 * tag, decide whether the save button is visible. Saving validates the input, builds an update
 * request and hands it to a dialog fragment, whose callbacks reset the change tracking. An avatar
 * is picked through ImageChooserManager after a storage permission check, previewed, and uploaded
 * through a second dialog fragment. Removing the account wipes local card, trip and driver records
 * and the stored user, then closes the screen.
 */
package lct.vdispatch.appBase.activities.profile;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import io.realm.Realm;
import io.realm.RealmQuery;

import java.io.File;

import lct.vdispatch.appBase.R;
import lct.vdispatch.appBase.activities.core.BaseActivity;
import lct.vdispatch.appBase.activities.countryPicker.CountryPickerActivity;
import lct.vdispatch.appBase.activities.history.RidesFragment;
import lct.vdispatch.appBase.activities.trackingTrip.TrackingTripNavigator;
import lct.vdispatch.appBase.busServices.UserService;
import lct.vdispatch.appBase.busServices.plexsuss.PlexussUtils;
import lct.vdispatch.appBase.busServices.plexsuss.Principal;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateRequestModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.ProfileUpdateResponseModel;
import lct.vdispatch.appBase.busServices.plexsuss.models.SettingsResponse;
import lct.vdispatch.appBase.busServices.plexsuss.models.UserResponse;
import lct.vdispatch.appBase.dtos.CreditCard;
import lct.vdispatch.appBase.dtos.Driver;
import lct.vdispatch.appBase.dtos.Trip;
import lct.vdispatch.appBase.gcm.GcmHelper;
import lct.vdispatch.appBase.utils.Country;
import lct.vdispatch.appBase.utils.KeyboardUtils;
import lct.vdispatch.appBase.utils.Utils;

import ls.imagechooser.api.ChosenImage;
import ls.imagechooser.api.ChosenImages;
import ls.imagechooser.api.ImageChooserListener;
import ls.imagechooser.api.ImageChooserManager;

/**
 * Registers itself as the listener for the image chooser and both dialog fragments, so their
 * results arrive as calls to the methods below.
 */
public class ProfileScreenActivity extends BaseActivity
        implements ImageChooserListener, UpdateProfileDialogFragment.Listener, UploadAvatarFragmentDialog.Listener {

    public ProfileScreenActivity(){

    }
    private RelativeLayout mLyBackButton;
    private EditText mEtName;
    private EditText mEtEmail;
    private EditText mEtPhone;
    private CircleImageView mImgAvatar;
    private TextView mTvCountry;
    private RelativeLayout mLyCountryPicker;
    private TextView mTvRemoveAccount;
    private ProgressBar mPgbAvatar;
    private LinearLayout mLyProfile;
    /**
     * Request code for the country picker result, kept apart from the chooser codes 291 and 294
     * that onActivityResult also switches on.
     */
    private static final int REQUEST_COUNTRY_PICKER = 1001;
    private ImageView mImgCountryFlag;
    private RelativeLayout mLySaveButton;
    /**
     * Country of the saved profile. updateChangesState compares it with the tag on mTvCountry to
     * catch a region change the dial-code watcher misses, e.g. switching between United States and
     * Canada, which both show "+1".
     */
    private Country mOriginCountry;


    /**
     * Each watcher remembers one field's saved value. They are kept as fields so
     * setupMonitorEditTexts can detach the old ones before attaching new ones.
     */
    private MonitorChangeTextWatcher mNameMonitorTextWatcher;
    private MonitorChangeTextWatcher mEmailMonitorTexWatcher;
    private MonitorChangeTextWatcher mPhoneMonitorChangeTextWatcher;
    private MonitorChangeTextWatcher mDialCodeMonitorChangeTextWatcher;

    private ImageButton mBtnUploadAvatar;
    /**
     * Picked image that has not been uploaded yet. It is set in onImageChosen and cleared on
     * upload success, and null means nothing is pending.
     */
    private File mNewAvatarFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserResponse user = UserService.getInstance().getCurrentUser();
        // With no signed-in user the screen closes before the layout is inflated, so none of the
        // view fields are touched.
        if(user == null){
            finish();
            return;
        }
        setContentView(R.layout.activity_profile_screen);

        mLyBackButton           = (RelativeLayout) findViewById(R.id.lyBackButton);
        mEtName                 = (EditText) findViewById(R.id.etPassengerName);
        mEtEmail                = (EditText) findViewById(R.id.email_edt_txt);
        mEtPhone                = (EditText)findViewById(R.id.etPassengerPhone);
        mImgAvatar              = (CircleImageView) findViewById(R.id.profile_image);
        mTvCountry              = (TextView) findViewById(R.id.et_country);
        mLyCountryPicker        = (RelativeLayout) findViewById(R.id.text_country_picker);
        mTvRemoveAccount              = (TextView) findViewById(R.id.btnLogout);
        mPgbAvatar              = (ProgressBar) findViewById(R.id.progressBarAvatarImage);
        mLyProfile              = (LinearLayout) findViewById(R.id.profile_layout);
        mImgCountryFlag         = (ImageView) findViewById(R.id.image);
        mLySaveButton           = (RelativeLayout) findViewById(R.id.btnSave);
        mBtnUploadAvatar        = (ImageButton) findViewById(R.id.btnUploadAvatar);

        // Fields are filled before the watchers are attached below, so this initial setText is not
        // counted as an edit.
        mEtName.setText(user.name);
        mEtEmail.setText(user.email);
        mEtPhone.setText(user.phone_national);

        // Built from the stored region and dial code. The same object becomes mTvCountry's tag,
        // which is where save and change detection read the selected country from.
        mOriginCountry = new Country();
        mOriginCountry.setCode(user.phone_region_code);
        mOriginCountry.setDialCode(user.phone_dial_code);

        mTvCountry.setTag(mOriginCountry);
        mTvCountry.setText(mOriginCountry.getDialCode());
        mImgCountryFlag.setImageResource(mOriginCountry.getDrawableId());

        String avatarUrl = PlexussUtils.getPassengerAvatarUrl(user.avatar, UserService.getInstance().getSettings());
        // An empty URL leaves the image the layout provides.
        if(!TextUtils.isEmpty(avatarUrl)){
            Glide.with(this).load(avatarUrl).into(mImgAvatar);
        }

        // Counter is zeroed before the watchers are attached so each session starts from zero
        // changes.
        mChangeCounter = 0;
        setupMonitorEditTexts(user);

        if(TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(this)){
            //disable remove account button
            mTvRemoveAccount.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(UserService.getInstance().getCurrentUser() == null)
            finish();
    }

    /**
     * Detaches any earlier watchers and, for a non-null user, attaches fresh ones whose baselines
     * are that user's current values. A null user leaves the fields unwatched. This method does
     * not reset mChangeCounter, so callers zero it themselves.
     */
    private void setupMonitorEditTexts(UserResponse user){
        // Guards a call made before the views were looked up.
        if(mEtName == null)
            return;
        if(mNameMonitorTextWatcher != null){
            mEtName.removeTextChangedListener(mNameMonitorTextWatcher);
        }

        if(mEmailMonitorTexWatcher != null){
            mEtEmail.removeTextChangedListener(mEmailMonitorTexWatcher);
        }

        if(mPhoneMonitorChangeTextWatcher != null){
            mEtPhone.removeTextChangedListener(mPhoneMonitorChangeTextWatcher);
        }

        if(mDialCodeMonitorChangeTextWatcher != null){
            mTvCountry.removeTextChangedListener(mDialCodeMonitorChangeTextWatcher);
        }

        if(user == null)
            return;

        mNameMonitorTextWatcher = new MonitorChangeTextWatcher(user.name);
        mEmailMonitorTexWatcher = new MonitorChangeTextWatcher(user.email);
        mPhoneMonitorChangeTextWatcher = new MonitorChangeTextWatcher(user.phone_national);
        mDialCodeMonitorChangeTextWatcher = new MonitorChangeTextWatcher(user.phone_dial_code);

        //register listener
        mEtName.addTextChangedListener(mNameMonitorTextWatcher);
        mEtEmail.addTextChangedListener(mEmailMonitorTexWatcher);
        mEtPhone.addTextChangedListener(mPhoneMonitorChangeTextWatcher);
        mTvCountry.addTextChangedListener(mDialCodeMonitorChangeTextWatcher);
    }

    private ImageChooserManager imageChooserManager;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only successful results are handled, so a cancelled pick or picker leaves the screen
        // unchanged.
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                // image chooser request codes (gallery, camera)
                case 291:
                case 294:
                    try {
                        // The manager is null when this activity instance did not start the pick,
                        // for example after being recreated, so it is rebuilt from the request
                        // code before the result is submitted.
                        if (imageChooserManager == null) {
                            reinitializeImageChooser(requestCode);
                        }
                        imageChooserManager.submit(requestCode, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;


                case REQUEST_COUNTRY_PICKER:
                    Country country = CountryPickerActivity.getCountry(data);
                    if(country != null){
                        try{
                            // setText fires the dial-code watcher while the tag still holds the
                            // old country. updateChangesState is therefore called again after
                            // setTag so the region comparison sees the new country.
                            mImgCountryFlag.setImageResource(country.getDrawableId());
                            mTvCountry.setText(country.getDialCode());
                            mTvCountry.setTag(country);
                            updateChangesState();
                        }catch (Exception ex){
                            ex.printStackTrace();;
                        }

                    }

                    break;
            }
        }


    }

    public void imgAvatar_Clicked(View view){
        // onClick matches the selected label text, so these strings and the case labels below must
        // stay identical.
        final CharSequence[] options = { "Take Photo", "Choose from Gallery","Cancel" };

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Add Photo");
        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                switch (options[item].toString()){
                    case "Take Photo":
                        startTakePicture();
                        break;

                    case "Choose from Gallery":
                        startChoosePictureFromGallery();
                        break;

                    case "Cancel":
                        break;
                }
            }
        });
        builder.show();
    }

    /**
     * If there is no pending file, or it no longer exists on disk, the upload button is hidden and
     * nothing is sent. Otherwise the upload dialog gets a principal built for the current user,
     * and the result comes back through onUploadAvatarSuccess or onUploadAvatarFailedUnauthorized.
     */
    public void btnUploadAvatar_Clicked(View view) {
        UserResponse user = UserService.getInstance().getCurrentUser();
        if (user == null) {
            finish();
            return;
        }

        if(mNewAvatarFile == null || !mNewAvatarFile.exists()){
            if(mBtnUploadAvatar != null){
                mBtnUploadAvatar.setVisibility(View.INVISIBLE);
            }
            return;
        }



        Principal principal = UserService.getInstance().getPrincipal(this, user);
        UploadAvatarFragmentDialog.createAndShow(this, "upload-dialog", principal, mNewAvatarFile);
    }

    /**
     * Validates email first and then the phone against the selected country; the first failure
     * shows a toast and stops. The request then carries the name, email, national phone, dial code
     * and region code.
     */
    public void btnSave_Clicked(View view){
       KeyboardUtils.hideKeyboard(this);

        UserResponse user = UserService.getInstance().getCurrentUser();
        if(user == null){
            finish();
            return;
        }

        String email = mEtEmail.getText().toString();
        if(!Utils.isValidEmail(email)){
            Toast.makeText(this,
                    "Please enter a valid email",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String phone = mEtPhone.getText().toString();
        // The country comes from the tag, not the displayed text, because the request needs the
        // region code as well. onCreate always sets this tag.
        Country country = (Country)mTvCountry.getTag();

        if(!Utils.isValidPhoneNumber(country, phone)){
            Toast.makeText(this, "The phone number is invalid.", Toast.LENGTH_LONG).show();
            return;
        }



        ProfileUpdateRequestModel requestModel = new ProfileUpdateRequestModel();
        // init(this) runs before the fields are assigned, so the assignments below are the values
        // that end up in the request.
        requestModel.init(this);

        requestModel.name = mEtName.getText().toString();
        requestModel.email = mEtEmail.getText().toString();
        requestModel.phone_national = phone;
        requestModel.phone_dial_code = country.getDialCode();
        requestModel.phone_region_code = country.getCode();

        Principal principal = UserService.getInstance().getPrincipal(this, user);

        UpdateProfileDialogFragment.createAndShow(this, "update_dialog", "Saving..", principal, requestModel);
    }

    public void startCountryPicker(View view){
        Intent intent = new Intent(this, CountryPickerActivity.class);
        startActivityForResult(intent, REQUEST_COUNTRY_PICKER);
    }

    /**
     * These request codes tell onRequestPermissionsResult which action to resume once storage
     * access is granted.
     */
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_GALLERY= 10001;
    private final int REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_CAMERA  = 10002;
    /**
     * Walks each permission result. A grant of storage resumes the action matching the request
     * code; a denial shows a toast. Example: request 10001 granted calls
     * startChoosePictureFromGallery, which now passes its check and opens the chooser.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        for(int i = 0; i < permissions.length; i++){
            String permission = permissions[i];
            if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
            {
                switch (permission){
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        switch (requestCode){
                            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_GALLERY:
                                startChoosePictureFromGallery();
                                break;

                            case REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_CAMERA:
                                startTakePicture();
                                break;
                        }

                        break;
                }

            }else{

                switch (permission){
                    case Manifest.permission.READ_EXTERNAL_STORAGE:
                        Toast.makeText(this, "Can not access your photo library", Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        }

    }

    /**
     * Remove-account action. It returns silently while a previous trip needs resuming, and refuses
     * while the rides query counts any trip. After confirmation it deletes every CreditCard, Trip
     * and Driver row in one transaction, resets the push-token flag, clears the stored user and
     * finishes.
     */
    public void btnLogout_Clicked(View view){
        KeyboardUtils.hideKeyboard(this);

        if(TrackingTripNavigator.getInstance().isResumePreviousTripNeeded(this)){
            //disable during tracking trip
            return;
        }

        //check other trips
        long tripCount = getRideTripsCount();
        if (tripCount > 0) {
            Toast.makeText(this,
                    "Can not remove account, you have some scheduled trips",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage("Are you sure you want to remove the account?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // clear credit cards, trips and drivers in db
                        Realm realm = Realm.getDefaultInstance();
                        try {
                            realm.executeTransaction(new Realm.Transaction() {
                                @Override
                                public void execute(Realm localRealm) {
                                    localRealm.delete(CreditCard.class);
                                    localRealm.delete(Trip.class);
                                    localRealm.delete(Driver.class);
                                }
                            });
                        }
                        finally {
                            realm.close();
                        }

                        // Clearing the current user is what makes this screen's onCreate and
                        // onResume close it if it is opened again.
                        GcmHelper.getInstance().markAsNotSentTokenToServer(ProfileScreenActivity.this);
                        UserService.getInstance().saveCurrentUser(null);

                        // close activity

                        finish();
                    }
                })
                .setNegativeButton("No", null)
                .show();
    }

    /**
     * Counts the Trip rows matched by RidesFragment's rides query on the activity's realm. Any
     * count above zero blocks account removal.
     */
    private long getRideTripsCount() {
        Realm realm = getRealmForView();
        RealmQuery<Trip> query = RidesFragment.getRidesQuery(this, realm);
        return query.count();
    }

    /**
     * With storage permission it creates a new manager with code 291, clears old files and opens
     * the chooser. Without it, it requests the permission with code 10001, and
     * onRequestPermissionsResult calls back here once granted. Exceptions are only printed.
     */
    private void startChoosePictureFromGallery() {
        try{
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED){
                imageChooserManager = new ImageChooserManager(this,
                        291, true);
                imageChooserManager.setImageChooserListener(this);
                imageChooserManager.clearOldFiles();
                imageChooserManager.choose();
            }else{
                //request permission first
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_GALLERY);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors the gallery path using chooser code 294 and permission request code 10002.
     */
    private void startTakePicture(){
        try{
            if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED){
                imageChooserManager = new ImageChooserManager(this,
                        294, true);
                imageChooserManager.setImageChooserListener(this);
                imageChooserManager.clearOldFiles();
                imageChooserManager.choose();
            }else{
                //request permission first
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_PERMISSION_READ_EXTERNAL_STORAGE_TO_START_CAMERA);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * The chooser may report errors off the main thread, so the toast is posted to the UI thread.
     */
    @Override
    public void onError(final String reason) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ProfileScreenActivity.this,
                        reason,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Uses the chosen image's thumbnail path, returning quietly if it is missing. On the UI thread
     * it stores the file as the pending avatar, shows it as a preview and reveals the upload
     * button.
     */
    @Override
    public void onImageChosen(final ChosenImage image) {
        if(image == null)
            return;
        String thumb =  image.getFileThumbnail();
        if(thumb == null)
            return;

        final File file = new File(thumb);
        if(!file.exists())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The file is checked again because it can be removed between the check above and
                // this runnable running.
                if(!file.exists())
                    return;

                mNewAvatarFile = file;
                Glide.with(ProfileScreenActivity.this)
                        .load(file)
                        .into(mImgAvatar);

                if(mBtnUploadAvatar != null){
                    mBtnUploadAvatar.setVisibility(View.VISIBLE);
                }

            }
        });

    }

    /**
     * Only the first image is used, so a multi-pick behaves like a single pick.
     */
    @Override
    public void onImagesChosen(final ChosenImages images) {
        if(images == null || images.size() <= 0)
            return;
        onImageChosen(images.getImage(0));
    }

    /**
     * Rebuilds the manager for the given request code, with a listener, so a result can be
     * submitted after the original manager is gone. Multiple selection is turned off on API 18 and
     * later, where that extra exists.
     */
    private void reinitializeImageChooser(int chooserType) {
        imageChooserManager = new ImageChooserManager(this,
                chooserType, true);
        Bundle bundle = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bundle.putBoolean(Intent.EXTRA_ALLOW_MULTIPLE, false);
        }
        imageChooserManager.setExtras(bundle);
        imageChooserManager.setImageChooserListener(this);
        imageChooserManager.reinitialize("");
    }

    /**
     * Resets change tracking: new watcher baselines from whatever UserService now returns, the
     * displayed country becomes the origin, the counter is zeroed and save is hidden. It then
     * either shows a toast or starts the supplied next activity.
     */
    @Override
    public void onUpdateProfileSuccess(UpdateProfileDialogFragment sender, final ProfileUpdateResponseModel responseModel, final Intent nextActivityIntent) {

        try{
            //should reset tracking states
            setupMonitorEditTexts(UserService.getInstance().getCurrentUser());
            mOriginCountry = (Country) mTvCountry.getTag();
            mChangeCounter = 0;
            mLySaveButton.setVisibility(View.INVISIBLE);

            if(nextActivityIntent == null){
                Toast.makeText(ProfileScreenActivity.this, "Save successful !", Toast.LENGTH_SHORT).show();
            }else{
                startActivity(nextActivityIntent);
            }

        }catch (Exception ex){
            ex.printStackTrace();;
        }


    }

    /**
     * A failed authentication closes the profile screen.
     */
    @Override
    public void onUpdateProfileFailedAuthentication(UpdateProfileDialogFragment sender, final ProfileUpdateResponseModel responseModel) {
        finish();
    }


    /**
     * Two separate try blocks are used, so a failure while clearing the pending state does not
     * stop the avatar reload.
     */
    @Override
    public void onUploadAvatarSuccess(UploadAvatarFragmentDialog sender) {
        try{
            mNewAvatarFile = null;

            if(mBtnUploadAvatar != null){
                mBtnUploadAvatar.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(ProfileScreenActivity.this, "Upload successful !", Toast.LENGTH_SHORT).show();
        }catch (Exception ex){
            ex.printStackTrace();;
        }

        try{
            //keep current image in UI.
            UserResponse user = UserService.getInstance().getCurrentUser();
            if(user != null && !TextUtils.isEmpty(user.avatar)){
                SettingsResponse settings = UserService.getInstance().getSettings();
                String avatar = PlexussUtils.getPassengerAvatarUrl(user.avatar, settings);
                if(!TextUtils.isEmpty(avatar)){
                    // The current drawable, which is the local preview, is used as the placeholder
                    // so the image stays visible while the remote avatar loads.
                    Glide.with(this).load(avatar)
                            .placeholder(mImgAvatar.getDrawable())
                            .into(mImgAvatar);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();;
        }

    }



    /**
     * An unauthorized upload closes the screen, the same as a failed profile update.
     */
    @Override
    public void onUploadAvatarFailedUnauthorized(UploadAvatarFragmentDialog sender) {
        finish();
    }

    /**
     * Each watcher adds at most one to mChangeCounter, and its flag records whether it currently
     * has. A null origin is treated as an empty string, so an empty field counts as unchanged.
     */
    class MonitorChangeTextWatcher implements TextWatcher{
        private String mOriginText;
        private boolean mHasIncreaseChangeCounter;
        MonitorChangeTextWatcher(String originText){
            mOriginText = originText == null ? "" : originText;
            mHasIncreaseChangeCounter = false;
        }
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            String newText = editable.toString();
            // Example with origin "Ann": typing "Anna" differs and the flag is false, so the
            // counter goes 0→1 and the flag becomes true. "Annie" still differs, so nothing
            // changes. Back to "Ann" matches with the flag true, so the counter goes 1→0.
            if(TextUtils.equals(mOriginText, newText)){
                if(mHasIncreaseChangeCounter){
                    mChangeCounter--;
                    mHasIncreaseChangeCounter = false;
                }
            }else if(!mHasIncreaseChangeCounter){
                mChangeCounter++;
                mHasIncreaseChangeCounter = true;
            }
            updateChangesState();
        }
    }

    /**
     * Number of watched fields whose text currently differs from its baseline.
     */
    private int mChangeCounter;
    /**
     * Save is shown if any watched field differs or, when none does, if the selected region code
     * differs from the origin country's code. Reading the tag assumes it always holds a Country.
     */
    private void updateChangesState(){
        boolean isDataChanged = false;
        if(mChangeCounter > 0 ){
            isDataChanged = true;
        }else{
            //origin country code & current country code
            if(!TextUtils.equals(mOriginCountry.getCode(), ((Country)mTvCountry.getTag()).getCode())){
                isDataChanged = true;
            }
        }

        if(mLySaveButton != null){
            if(isDataChanged){
                mLySaveButton.setVisibility(View.VISIBLE);
            }else{
                mLySaveButton.setVisibility(View.INVISIBLE);
            }
        }

    }
}
