/*
 * Runs one screen for a display name, ID, bio and profile image, used both to register a new
 * account and to edit an existing profile; the intent extra "for_register" picks the mode.
 * onCreate reads the User from the intent and snapshots its image fields, setView fills the inputs
 * from it, and addEvent wires the listeners. Each edit, image event or agreement click calls
 * changeSaveButtonStatus, which enables Save only when the fields are valid and, when editing,
 * something differs from the user. Save runs checkEssentialField, then registerUser checks the ID,
 * may upload the image, and hands off to requestUpdateUser, which calls updateUser or login. fUser
 * is the one shared model that event handlers and the save path change.
 */
package com.linecorp.moments.ui.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvivan.avf.util.AsyncProgressListener;
import com.linecorp.moments.R;
import com.linecorp.moments.api.ApiHelper;
import com.linecorp.moments.api.ApiListener;
import com.linecorp.moments.api.ApiResultCode;
import com.linecorp.moments.api.model.ApiResponse;
import com.linecorp.moments.api.model.MyProfileResponse;
import com.linecorp.moments.api.model.ObsUploadResponse;
import com.linecorp.moments.api.upload.ObsUploadHelper;
import com.linecorp.moments.config.MomentsConfig;
import com.linecorp.moments.model.MyProfile;
import com.linecorp.moments.model.User;
import com.linecorp.moments.ui.ActionBar;
import com.linecorp.moments.ui.common.BaseActivity;
import com.linecorp.moments.ui.common.CommonSlideDialog;
import com.linecorp.moments.ui.common.WebViewActivity;
import com.linecorp.moments.ui.common.event.LoginEvent;
import com.linecorp.moments.ui.common.event.ProfileEvent;
import com.linecorp.moments.ui.common.event.ProfileSavingEvent;
import com.linecorp.moments.ui.common.widget.RoundImageView;
import com.linecorp.moments.ui.setting.RecordProfileVideoActivity;
import com.linecorp.moments.ui.setting.TakeProfileImageActivity;
import com.linecorp.moments.util.AccountHelper;
import com.linecorp.moments.util.AnalyticsTrackers;
import com.linecorp.moments.util.ConfirmListener;
import com.linecorp.moments.util.PreferenceHelper;
import com.linecorp.moments.util.StringHelper;
import com.linecorp.moments.util.ThumbnailHelper;
import com.linecorp.moments.util.UIHelper;
import com.linecorp.moments.util.volley.MyException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayOutputStream;
import java.util.regex.Pattern;

import jp.naver.common.android.notice.commons.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Registers a new user, or edits the profile of an existing user.
 */
public class RegisterActivity extends BaseActivity {
    /**
     * Request codes passed to startActivityForResult; onActivityResult acts only on the album
     * code, then sends the pick on to the crop screen under the crop code.
     */
    private final int REQUEST_TAKE_PICTURE = 911;
    private final int REQUEST_TAKE_VIDEO = 912;
    private final int REQUEST_SELECT_IMAGE_FILE = 913;
    private final int REQUEST_CROP_PROFILE_IMAGE = 921;
    /**
     * Maximum bio length in grapheme clusters, not chars, so a multi-char emoji counts once.
     */
    private final int MAX_BIO = 40;
    /**
     * Counter text shown under the name and ID inputs, e.g. "7/20" for seven graphemes typed
     * against the limit.
     */
    private final String TEXT_LENGTH_FORMAT = "%d/%d";
    /**
     * With matcher().matches() the whole ID must be 1 to 25 ASCII letters, digits or underscores:
     * "moon_01" passes, "moon-01" or "문" fails. The text watchers already cap input at MAX_ID
     * graphemes, so the 25 here is never the limit that applies.
     */
    private final static Pattern PATTERN = Pattern
            .compile("^[A-Za-z0-9_]{1,25}");
    /**
     * Grapheme cap shared by the name and ID inputs through getTextWatcher, and shown as the
     * denominator of both counters.
     */
    private final int MAX_ID = 20;
    /**
     * Menu labels for the camera dialog; their order must match the 0 to 3 cases in the camera
     * click handler.
     */
    private final int[] fProfileType = { R.string.profile_take_p,
            R.string.profile_album, R.string.profile_take_v, R.string.com_delete };

    private ActionBar fActionBar;
    private View fBack;
    private View fSaveButton;
    private View fCamera;
    private EditText fName;
    private TextView fNameLength;
    private View fClearName;
    private View fNameTitle;
    private EditText fId;
    private View fClearId;
    private View fIdTitle;
    private TextView fIdLength;
    private EditText fBio;
    private View fClearBio;
    private View fBioTitle;
    private RoundImageView fPhoto;
    private User fUser;
    private View fNameContainer;
    private View fIdContainer;
    private View fBioContainer;
    private CheckBox fAgreeCheckBox;
    private TextView fAgreeText;
    /**
     * True unless the intent carries for_register=true, so a missing extra means edit mode.
     */
    private boolean isEditProfileActivity;
    /**
     * Snapshot of the image URL at start, normalised to "" so changeSaveButtonStatus can compare
     * it with equals without a null check.
     */
    private String fOriginImageUrl;  // original image url
    private String fOriginThumbnailHash; // original thumbnail hash
    /**
     * Set only in registration when the incoming user already has an image URL; registerUser then
     * re-uploads that image. Choosing, deleting or saving another image clears it.
     */
    private boolean fNeedToProfileImageUploadOBS  = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        // Registers for ProfileSavingEvent; onDestroy unregisters so the bus holds no reference to
        // a finished activity.
        EventBus.getDefault().register(this);
        fUser = (User) getIntent().getSerializableExtra("X-Mom-User");
        // Negated so the default, with no extra, is edit mode.
        isEditProfileActivity = !getIntent().getBooleanExtra(
                "for_register", false);
        AnalyticsTrackers.getInstance().trackScreenView(
                isEditProfileActivity ? R.string.screen_registr_profile
                        : R.string.screen_registration);

        overridePendingTransition(R.anim.anim_slide_from_right,
                R.anim.anim_fade_out);

        // Only a new registration that arrives with an image URL needs that image copied to OBS
        // before login; an edit keeps its URL as is.
        fNeedToProfileImageUploadOBS = !isEditProfileActivity && StringUtils.isNotBlank(fUser.getImageUrl());
        // Taken before any image event can change fUser, so later comparisons tell whether the
        // image was replaced or deleted.
        fOriginImageUrl = defaultEmtpy(fUser.getImageUrl());
        fOriginThumbnailHash = defaultEmtpy(fUser.getThumbnailHash());

        setView();
        addEvent();
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEvent(final ProfileSavingEvent event) {
        fNeedToProfileImageUploadOBS = false;
        if (ProfileSavingEvent.ProfileSavingType.obs.equals(event
                .getSavingType())) {
            fUser.setImageUrl(event.getPhotoUri());
            fUser.setThumbnailHash(event.getVideoUri());
            ThumbnailHelper.showUserThumbnail(fUser, fPhoto);
        }
        // Re-evaluated because a new image alone can make an edit differ from the original
        // profile.
        changeSaveButtonStatus();
    }

    protected void setView() {
        fActionBar = (ActionBar) findViewById(R.id.action_bar);
        fBack = fActionBar.getLeftImage();
        fSaveButton = fActionBar.getRightImage();
        // Starts disabled; the text watchers and event handlers enable it once the inputs allow
        // saving.
        fSaveButton.setEnabled(false);

        fPhoto = (RoundImageView) findViewById(R.id.photo);
        fPhoto.bringToFront();
        ThumbnailHelper.showUserThumbnail(fUser, fPhoto);
        fCamera = findViewById(R.id.profile_camera);
        fCamera.bringToFront();

        fNameContainer = findViewById(R.id.profile_name_container);
        fName = (EditText) findViewById(R.id.profile_name);
        fName.setText(fUser.getDisplayName());
        fClearName = findViewById(R.id.delete_name);
        fNameLength = (TextView) findViewById(R.id.profile_name_length);
        // The name counter uses MAX_ID as its limit because getTextWatcher applies the same cap to
        // name and ID.
        fNameLength.setText(String.format(TEXT_LENGTH_FORMAT, StringHelper
                .getGraphemeLength(fName.getText().toString()), MAX_ID));
        fNameTitle = findViewById(R.id.profile_name_title);
        titleShowOrHide(fNameTitle, fUser.getDisplayName());
        fIdContainer = findViewById(R.id.profile_id_container);
        fId = (EditText) findViewById(R.id.profile_id);
        // A new registration starts with an empty ID even when the incoming user has one, so the
        // user must type an ID.
        fId.setText(isEditProfileActivity ? fUser.getId() : "");
        // Asks the keyboard to open in English input, to fit the ASCII-only ID pattern.
        fId.setPrivateImeOptions("defaultInputmode=english;");
        fClearId = findViewById(R.id.delete_id);
        fIdLength = (TextView) findViewById(R.id.profile_id_length);
        fIdLength.setText(String.format(TEXT_LENGTH_FORMAT, StringHelper
                .getGraphemeLength(fId.getText().toString()), MAX_ID));
        fIdTitle = findViewById(R.id.profile_id_title);
        titleShowOrHide(fIdTitle, fUser.getId());
        fBioContainer = findViewById(R.id.profile_comment_container);
        fBio = (EditText) findViewById(R.id.profile_comment_text);
        // The bio is stored encoded; getNewBio encodes the typed text again, so comparisons with
        // fUser happen in the encoded form.
        fBio.setText(StringHelper.decode(isEditProfileActivity ? fUser.getTodayBio() : ""));
        fClearBio = findViewById(R.id.delete_comment);
        fBioTitle = findViewById(R.id.profile_comment_title);
        titleShowOrHide(fBioTitle, fUser.getTodayBio());
        // The agreement row exists only in registration; in edit mode fAgreeCheckBox stays null
        // and every later use is guarded by the mode or a null check.
        if (!isEditProfileActivity) {
            fName.requestFocus();
            fName.setHint("");
            findViewById(R.id.agree_container).setVisibility(View.VISIBLE);
            fAgreeCheckBox = (CheckBox) findViewById(R.id.check);
            fAgreeText = (TextView) findViewById(R.id.agree_terms_and_policy);
            // Puts the two link labels into the message, so addClickablePart can find them in the
            // result.
            final String agreeText = String.format(
                    getString(R.string.agree_msg),
                    getString(R.string.agree_tos),
                    getString(R.string.agree_pp));
            // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
            fAgreeText.setMovementMethod(LinkMovementMethod.getInstance());
            fAgreeText.setText(addClickablePart(agreeText),
                    TextView.BufferType.SPANNABLE);
        }
    }

    private void titleShowOrHide(final View titleView, final String value) {
        // Only shows the title, never hides it; hiding an empty field's title is left to the focus
        // listener.
        if (StringUtils.isNotBlank(value)) {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the first place each link label occurs in str and wraps it in a span that opens the
     * matching web page. Offsets come from indexOf, so the labels must appear in the formatted
     * message exactly as in their own string resources.
     */
    private SpannableStringBuilder addClickablePart(final String str) {
        final SpannableStringBuilder ssb = new SpannableStringBuilder(str);

        final String termOfService = getString(R.string.agree_tos);
        final int termsOfServiceOffset = str.indexOf(termOfService);
        final int termsOfServiceLength = termOfService.length();
        final String privacyPolicy = getString(R.string.agree_pp);
        final int privacyPolicyOffset = str.indexOf(privacyPolicy);
        final int privacyPolicyLength = privacyPolicy.length();

        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                showWebView(MomentsConfig.LAN_PRIVACY_URL, privacyPolicy);
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                // Overrides the default link colour with black30 while keeping the underline.
                ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.black30));
                ds.setUnderlineText(true);
            }
        }, privacyPolicyOffset, privacyPolicyOffset + privacyPolicyLength, 0);

        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(final View widget) {
                showWebView(MomentsConfig.LAN_TERM_URL, termOfService);
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                ds.setColor(ContextCompat.getColor(RegisterActivity.this, R.color.black30));
                ds.setUnderlineText(true);
            }
        }, termsOfServiceOffset, termsOfServiceOffset + termsOfServiceLength, 0);

        return ssb;
    }

    private void addEvent() {
        // Must run after setView, since isNotContainer reads the container views it assigns.
        editTextOutsideClick(findViewById(R.id.register_container));
        fBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                onBackPressed();
            }
        });

        fSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                hideKeyboard(v);
                // Evaluated left to right: the check runs first, and in edit mode the null
                // agreement checkbox is never read because isEditProfileActivity short-circuits.
                if (checkEssentialField()
                        && (isEditProfileActivity || fAgreeCheckBox.isChecked())) {
                    registerUser();
                }
            }
        });

        fCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final CommonSlideDialog dialog = new CommonSlideDialog(
                        RegisterActivity.this, fProfileType);
                dialog.setDialogListener(new CommonSlideDialog.CommonSlideDialogListener() {
                    @Override
                    public void onClick(final int selectedPosition) {
                        // Positions follow fProfileType: take photo, pick from album, record
                        // video, delete.
                        switch (selectedPosition) {
                        case 0: {
                            takePictureActivity();
                            break;
                        }
                        case 1: {
                            openPictureActivity();
                            break;
                        }
                        case 2: {
                            recorodVideoActivity();
                            break;
                        }
                        case 3: {
                            deleteProfileImage();
                            break;
                        }
                        }
                    }
                });
                dialog.show();
            }
        });

        fNameContainer.setOnClickListener(getOnClickListener(fName));
        fName.addTextChangedListener(getTextWatcher(fName, fClearName,
                fNameLength));
        fName.setOnFocusChangeListener(getOnFocusChangeListener(fNameTitle,
                fName, fClearName, getString(R.string.profile_name)));
        fClearName.setOnClickListener(getClearTextListener(fName));

        fIdContainer.setOnClickListener(getOnClickListener(fId));
        fId.addTextChangedListener(getTextWatcher(fId, fClearId, fIdLength));
        fId.setOnFocusChangeListener(getOnFocusChangeListener(fIdTitle, fId,
                fClearId, getString(R.string.profile_id)));
        fClearId.setOnClickListener(getClearTextListener(fId));

        fBioContainer.setOnClickListener(getOnClickListener(fBio));
        // Bio gets its own watcher because it also limits lines and does not show a counter.
        fBio.addTextChangedListener(new TextWatcher() {
            String previousString = "";

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                    final int start, final int count, final int after) {
                // Keeps the text before each change so afterTextChanged can roll back an edit that
                // breaks a limit.
                previousString = s.toString();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                // Reverts when the bio reaches three lines or passes 40 graphemes. setText calls
                // this watcher again, but the restored text is within the limits, so the second
                // pass does not revert again.
                if (fBio.getLineCount() >= 3
                        || StringHelper.getGraphemeLength(s.toString()) > MAX_BIO) {
                    fBio.setText(previousString);
                    // Puts the caret at the end, since setText would otherwise move it to the
                    // start.
                    fBio.setSelection(fBio.length());
                }
                fClearBio.setVisibility(s.length() > 0 ? View.VISIBLE
                        : View.GONE);
                changeSaveButtonStatus();
            }
        });
        fBio.setOnFocusChangeListener(getOnFocusChangeListener(fBioTitle,
                fBio, fClearBio, getString(R.string.profile_bio)));
        fClearBio.setOnClickListener(getClearTextListener(fBio));

        if (!isEditProfileActivity) {
            fAgreeCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    changeSaveButtonStatus();
                }
            });
        }
    }

    /**
     * Decides Save from the current inputs. A blank ID or name always disables it; registration
     * then just follows the agreement checkbox; editing enables it only if the ID, name, encoded
     * bio, image URL or thumbnail hash differs from the start. Example: editing only the bio from
     * "hi" to "hello" makes getNewBio differ from getTodayBio, so Save turns on.
     */
    public void changeSaveButtonStatus() {
        if (StringUtils.isBlank(getNewId())
                || StringUtils.isBlank(getNewName())) {
            fSaveButton.setEnabled(false);
        } else if (!isEditProfileActivity) {
            fSaveButton.setEnabled(fAgreeCheckBox.isChecked());
        } else if (getNewId().equals(fUser.getId())
                && getNewName().equals(fUser.getDisplayName())
                && getNewBio().equals(fUser.getTodayBio())
                && fOriginImageUrl.equals(defaultEmtpy(fUser.getImageUrl()))
                && fOriginThumbnailHash.equals(defaultEmtpy(fUser.getThumbnailHash()))) {
            fSaveButton.setEnabled(false);
        } else {
            fSaveButton.setEnabled(true);
        }
    }

    private void registerUser() {
        // Disabled at once so a second tap cannot start a parallel request; every failure path
        // below turns it back on.
        fSaveButton.setEnabled(false);
        // Sends both the current and the new ID so the server can check whether the new one is
        // free.
        ApiHelper.checkAvailableId(this, fUser.getId(), getNewId(),
            new ApiListener<ApiResponse>() {
                @Override
                public void onSuccess(final ApiResponse result) {
                    // Re-uploads the original image only in registration and only if no newer
                    // image replaced or deleted it.
                    if (!StringUtils.isBlank(fOriginImageUrl) && fNeedToProfileImageUploadOBS) {
                        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        final Bitmap bitmap = ImageLoader.getInstance()
                                .loadImageSync(fOriginImageUrl);
                        // If the image cannot be loaded, the user is alerted and the save stops
                        // without calling requestUpdateUser.
                        if (bitmap == null) {
                            UIHelper.alert(
                                    RegisterActivity.this,
                                    getString(R.string.com_msg_temp));
                            fSaveButton.setEnabled(true);
                        }
                        else {
                            // Re-encodes as JPEG at quality 80 to get the bytes for the upload.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80,
                                    stream);

                            ObsUploadHelper
                                    .uploadProfile(
                                            stream.toByteArray(),
                                            new AsyncProgressListener() {
                                                @Override
                                                public void onProgressUpdate(
                                                        final float progress) {
                                                }

                                                @Override
                                                public void onComplete(
                                                        final Object o) {
                                                    // Counts as success only when the result is an
                                                    // ObsUploadResponse with a non-blank hash; the new
                                                    // image URL is OBS_DOWNLOAD_URL followed by that
                                                    // hash.
                                                    if (ObsUploadResponse.class
                                                            .isInstance(o)
                                                            && StringUtils
                                                                    .isNotBlank(((ObsUploadResponse) o)
                                                                            .getObsHash())) {
                                                        final String obsUrl = MomentsConfig.OBS_DOWNLOAD_URL
                                                                + ((ObsUploadResponse) o)
                                                                        .getObsHash();
                                                        fUser.setImageUrl(obsUrl);
                                                        requestUpdateUser();
                                                    } else {
                                                        UIHelper.toast("Sorry! Fail to upload your profile image!");
                                                        fSaveButton.setEnabled(true);
                                                    }
                                                }

                                                @Override
                                                public void onError(
                                                        final Throwable t) {
                                                    UIHelper.toast(t);
                                                    fSaveButton.setEnabled(true);
                                                }
                                            });
                        }
                    } else {
                        requestUpdateUser();
                    }
                }

                @Override
                public void onError(final Exception e) {
                    // Only the duplicate-ID and bad-name codes give an alert; other MyException
                    // codes just re-enable Save, and non-MyException errors give a toast.
                    fSaveButton.setEnabled(true);
                    if (MyException.class.isInstance(e)) {
                        final ApiResultCode resultCode = ((MyException) e)
                                .getResultCode();

                        if (resultCode != null) switch (resultCode) {
                            case DUPLICATE_USER_ID:
                                UIHelper.alert(
                                        RegisterActivity.this,
                                        getString(R.string.id_dup_msg),
                                        getString(R.string.id_dup_tit));
                                break;
                            case INVALID_USER_DISPLAY_NAME_FORMAT:
                                UIHelper.alert(RegisterActivity.this,
                                        getString(R.string.id_chk_msg), null);
                                break;
                        }
                    } else {
                        UIHelper.toast(e);
                    }
                }
            });
    }

    /**
     * Calls play on the photo view, then posts itself again 30 ms later, for as long as
     * fRunAnimator stays true.
     */
    final private Runnable fAnimator = new Runnable() {
        @Override
        public void run() {
            if (fRunAnimator) {
                if (fPhoto != null) {
                    fPhoto.play();
                }
                UIHelper.HANDLER.postDelayed(fAnimator, 30);
            }
        }
    };

    /**
     * Loop guard set in onResume and cleared in onPause, so the loop only runs while the activity
     * is in the foreground.
     */
    private boolean fRunAnimator = false;

    @Override
    protected void onPause() {
        super.onPause();
        fRunAnimator = false;
        // Also drops any post still queued, so no frame runs after pause.
        UIHelper.HANDLER.removeCallbacks(fAnimator);
    }

    @Override
    protected void onResume() {
        super.onResume();
        fRunAnimator = true;
        UIHelper.HANDLER.post(fAnimator);
    }

    /**
     * Copies the edited values into fUser, with blanks normalised to "", then sends it. Edit mode
     * calls updateUser; registration fills in agreement version, country and language from
     * preferences and calls login with the access token passed in the intent. On success either
     * path stores the returned profile, posts a ProfileEvent, sets RESULT_OK and finishes.
     */
    protected void requestUpdateUser() {
        fUser.setDisplayName(getNewName());
        fUser.setId(getNewId());
        fUser.setTodayBio(defaultEmtpy(getNewBio()));
        fUser.setImageUrl(defaultEmtpy(fUser.getImageUrl()));
        fUser.setThumbnailHash(defaultEmtpy(fUser.getThumbnailHash()));
        if (isEditProfileActivity) {
            ApiHelper.updateUser(this, fUser,
                    new ApiListener<MyProfileResponse>() {
                        @Override
                        public void onSuccess(final MyProfileResponse result) {
                            final MyProfile myProfile = result.getResult();

                            AccountHelper.setCurrentUser(myProfile
                                    .getUserInfo());
                            AccountHelper
                                    .setRelatedAccounts(myProfile
                                            .getRelatedAccounts());
                            EventBus.getDefault().post(
                                    new ProfileEvent(myProfile.getUserInfo()));
                            setResult(RESULT_OK);
                            hideProgressBar();
                            finish();
                        }

                        @Override
                        public void onError(final Exception e) {
                            hideProgressBar();
                            UIHelper.toast(e);
                            fSaveButton.setEnabled(true);
                        }
                    });
        } else {
            fUser.setAgreementVersion(PreferenceHelper.getVersion());
            fUser.setCountryCode(PreferenceHelper.getCountryCode());
            fUser.setLanguageCode(PreferenceHelper.getLanguageCode());
            // Needs the "X-AC-AccessToken" extra; it is also saved as the account access token
            // once login succeeds.
            final String accessToken = getIntent().getExtras().getString(
                    "X-AC-AccessToken");
            ApiHelper.login(this, accessToken, fUser,
                    new ApiListener<MyProfileResponse>() {
                        @Override
                        public void onSuccess(final MyProfileResponse result) {
                            final MyProfile myProfile = result.getResult();
                            AccountHelper.setCurrentUser(myProfile
                                    .getUserInfo());
                            AccountHelper
                                    .setRelatedAccounts(myProfile
                                            .getRelatedAccounts());
                            // After login the temporary auth key is cleared, and the account
                            // provider, access token and its update time are stored.
                            AccountHelper.setTempAuthKey(null);
                            AccountHelper.setAccountProvider(fUser
                                    .getAccountProvider());
                            AccountHelper.setAccountAccessToken(accessToken);
                            AccountHelper.setAccountAccessTokenUpdateTimeToNow();

                            EventBus.getDefault().post(
                                    new ProfileEvent(myProfile.getUserInfo()));
                            // Only registration posts a LoginEvent as well as the ProfileEvent.
                            EventBus.getDefault().post(
                                    new LoginEvent(myProfile.getUserInfo()));
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void onError(final Exception e) {
                            fSaveButton.setEnabled(true);
                            if (!MyException.class.isInstance(e)) {
                                UIHelper.toast(e);
                            } else {
                                final ApiResultCode resultCode = ((MyException) e)
                                        .getResultCode();
                                if (resultCode != null) {
                                    String errorMessage = null;
                                    // Maps known result codes to messages; the account-in-use
                                    // message gets the service name put into it. Codes not listed
                                    // here leave errorMessage null when the alert is shown.
                                    final int code = resultCode.getCode();
                                    if (code == ApiResultCode.DUPLICATE_USER_ID
                                            .getCode()) {
                                        errorMessage = getString(R.string.id_dup_msg);
                                    } else if (code == ApiResultCode.ALREADY_REGISTERED_ACCOUNT
                                            .getCode()) {
                                        errorMessage = String.format(
                                                getString(R.string.acc_dup_msg),
                                                getString(R.string.svc_name));
                                    } else if (code == ApiResultCode.ACCOUNT_PROVIDER_VALID_FAIL
                                            .getCode()) {
                                        errorMessage = getString(R.string.acc_fail_msg);
                                    }
                                    UIHelper.alert(RegisterActivity.this,
                                            errorMessage);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Watcher shared by the name and ID inputs: shows the clear button when there is text, rolls
     * back any change that goes past MAX_ID graphemes, refreshes the counter and re-checks Save.
     * Example: typing a 21st character reverts to the 20-character text and the counter stays
     * "20/20".
     */
    private TextWatcher getTextWatcher(final EditText content,
            final View clear, final TextView length) {
        return new TextWatcher() {
            String previousString = "";

            @Override
            public void onTextChanged(final CharSequence s, final int start,
                    final int before, final int count) {
            }

            @Override
            public void beforeTextChanged(final CharSequence s,
                    final int start, final int count, final int after) {
                previousString = s.toString();
            }

            @Override
            public void afterTextChanged(final Editable s) {
                clear.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                // The rollback calls setText, which runs this watcher again with text within the
                // limit.
                if (StringHelper.getGraphemeLength(s.toString()) > MAX_ID) {
                    content.setText(previousString);
                    content.setSelection(content.length());
                }
                // The counter is optional, so the watcher also works for an input without one.
                if (length != null) {
                    length.setText(String.format(TEXT_LENGTH_FORMAT,
                            StringHelper.getGraphemeLength(content.getText()
                                    .toString()), MAX_ID));
                }
                changeSaveButtonStatus();
            }
        };
    }

    /**
     * Lets a tap anywhere in a field's container focus its EditText.
     */
    private View.OnClickListener getOnClickListener(final View contentView) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                contentView.requestFocus();
            }
        };
    }

    /**
     * On focus: the clear icon shows only if there is text, the title shows and the hint is
     * cleared so it does not duplicate the title. On blur: the clear icon hides, and an empty
     * field hides its title and gets its hint back.
     */
    private View.OnFocusChangeListener getOnFocusChangeListener(
            final View titleView, final TextView contentView,
            final View clearIcon, final String hint) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                final boolean hasText = StringUtils.isNotEmpty(contentView
                        .getText().toString());
                if (hasFocus) {
                    clearIcon.setVisibility(hasText ? View.VISIBLE
                            : View.GONE);
                    titleView.setVisibility(View.VISIBLE);
                    contentView.setHint("");
                } else {
                    clearIcon.setVisibility(View.GONE);
                    if (!hasText) {
                        titleView.setVisibility(View.GONE);
                        contentView.setHint(hint);
                    }
                }
            }
        };
    }

    private View.OnClickListener getClearTextListener(final EditText editText) {
        return new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // setText runs the field's watcher, which also updates the counter and Save state;
                // the clear button is then hidden directly.
                editText.setText("");
                editText.requestFocus();
                v.setVisibility(View.GONE);
            }
        };
    }

    @Override
    public void onBackPressed() {
        // Save being enabled is taken as a sign of unsaved input, so the user is asked to confirm
        // before leaving; otherwise the screen closes at once.
        if (!fSaveButton.isEnabled()) {
            close();
        } else {
            UIHelper.confirm(this, getString(R.string.unsave_msg),
                    getString(R.string.com_continue), new ConfirmListener() {
                        @Override
                        public void onConfirm() {
                            close();
                        }

                        @Override
                        public void onCancel() {

                        }
                    });
        }
    }

    /**
     * Leaving registration clears the account info, temp auth key and current user, so a
     * half-finished sign-up leaves no user logged in.
     */
    private void close() {
        if (!isEditProfileActivity) {
            AccountHelper.resetAccountInfo();
            AccountHelper.setTempAuthKey(null);
            AccountHelper.setCurrentUser(null);
        }
        // Calls the superclass directly, as this class's onBackPressed would show the confirmation
        // again.
        super.onBackPressed();
        overridePendingTransition(R.anim.anim_fade_in,
                R.anim.anim_slide_from_left);
    }

    private String getNewName() {
        return getTrimText(fName);
    }

    private String getNewId() {
        return getTrimText(fId);
    }

    /**
     * Encoded so it can be compared with, and sent as, the stored bio form.
     */
    private String getNewBio() {
        return StringHelper.encode(getTrimText(fBio));
    }

    private String getTrimText(final EditText editText) {
        return editText.getText().toString().trim();
    }

    private void hideKeyboard(final View view) {
        if (view != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Returns false with no message when the name or ID is blank, which the disabled Save button
     * normally prevents; an ID that fails PATTERN gives the ID format alert.
     */
    protected boolean checkEssentialField() {
        boolean okay = false;
        if (!StringUtils.isBlank(getNewName())
                && !StringUtils.isBlank(getNewId())) {
            final String newId = getNewId();
            okay = PATTERN.matcher(newId).matches();
            if (!okay) {
                UIHelper.alert(this, getString(R.string.id_chk_msg));
            }
        }
        return okay;
    }

    protected void hideProgressLayer() {
        // do Nothing;
    }

    protected void showProgressLayer() {
        // do Nothing;
    }

    private void takePictureActivity() {
        // Starts the camera screen through checkPermission, passing the launch as a Runnable
        // together with location, camera and storage permissions.
        checkPermission(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(RegisterActivity.this,
                        TakeProfileImageActivity.class);
                startActivityForResult(intent, REQUEST_TAKE_PICTURE);
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Opens a chooser for any image in external media; the pick comes back in onActivityResult
     * with REQUEST_SELECT_IMAGE_FILE.
     */
    private void openPictureActivity() {
        final Intent intent = new Intent(Intent.ACTION_PICK,
                android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(
                Intent.createChooser(intent, "Select File"),
                REQUEST_SELECT_IMAGE_FILE);
    }

    private void recorodVideoActivity() {
        checkPermission(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(RegisterActivity.this,
                        RecordProfileVideoActivity.class);
                startActivityForResult(intent, REQUEST_TAKE_VIDEO);
            }
        }, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Clears the image fields on fUser and the view, and cancels any pending re-upload; an edit
     * then differs from the snapshot, so Save can turn on.
     */
    private void deleteProfileImage() {
        fNeedToProfileImageUploadOBS = false;
        fUser.setImageUrl(null);
        fUser.setThumbnailHash(null);
        fPhoto.clear();
        fPhoto.setImageDrawable(null);
        changeSaveButtonStatus();
    }

    @Override
    protected void onActivityResult(final int requestCode,
            final int resultCode, final Intent data) {
        // -1 is Activity.RESULT_OK; a cancelled pick or one with no data string is ignored.
        if (-1 == resultCode && REQUEST_SELECT_IMAGE_FILE == requestCode) {
            if (data == null || StringUtils.isBlank(data.getDataString())) {
                return;
            }
            final Intent intent = new Intent(this,
                    ProfileImageCropActivity.class);
            // Hands the picked URI to the crop screen and asks it to upload the result to OBS.
            intent.putExtra("profileImageTempFileUri", data.getDataString());
            intent.putExtra("uploadObs", true);
            startActivityForResult(intent, REQUEST_CROP_PROFILE_IMAGE);
        }
    }

    /**
     * Walks the view tree from the root and gives each view that is not an EditText a touch
     * listener that hides the keyboard. It skips the three field containers and the agreement
     * checkbox, and does not go into them, so taps there keep their own focus handling.
     */
    private void editTextOutsideClick(final View view) {
        if (!EditText.class.isInstance(view) && isNotContainer(view)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(final View v, final MotionEvent event) {
                    hideKeyboard(view);
                    // Returns false so the touch still reaches the view's own handlers.
                    return false;
                }
            });
        }
        if (view instanceof ViewGroup && isNotContainer(view)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View innerView = ((ViewGroup) view).getChildAt(i);
                editTextOutsideClick(innerView);
            }
        }
    }

    private boolean isNotContainer(final View view) {
        // fAgreeCheckBox is null in edit mode, hence the null check before equals.
        return !fNameContainer.equals(view) && !fIdContainer.equals(view)
                && !fBioContainer.equals(view)
                && (fAgreeCheckBox == null || !fAgreeCheckBox.equals(view));
    }

    /**
     * Maps null, empty or whitespace-only input to "", e.g. "  " becomes "", so stored and
     * compared image and bio values are never null.
     */
    private String defaultEmtpy(final String input) {
        return StringUtils.isBlank(input) ? "" : input;
    }

    /**
     * Opens the in-app web view with the page URL and the link label as its title.
     */
    private void showWebView(final String url, final String title) {
        final Intent intent = new Intent(RegisterActivity.this,
                WebViewActivity.class);
        intent.putExtra("webview_url", url);
        intent.putExtra("webview_title", title);
        startActivity(intent);
    }

}
