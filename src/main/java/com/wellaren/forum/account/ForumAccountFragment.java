/*
 * Shows the account and forum actions for one forum module as two cardslib cards.
 * onActivityCreated reads the module id from the fragment arguments and looks up the module
 * record. It hides both cards and starts AccountLoadTask, which loads the forum config and user in
 * the background. The task then rebuilds both cards and invalidates the options menu, so search
 * visibility follows the loaded state. The refresh item and request code 111 run the load again.
 * Row clicks start activities keyed by each item's key, and the sign-out row clears stored
 * credentials before running SignOutTask. The inner card classes read the fragment's appContext,
 * moduleId and account fields.
 */
package com.wellaren.forum.account;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.wellaren.activity.MainActivity;
import com.wellaren.activity.forum.ForumConversationActivity;
import com.wellaren.activity.forum.ForumMessageActivity;
import com.wellaren.activity.forum.ForumPeopleActivity;
import com.wellaren.activity.forum.ForumProfileActivity;
import com.wellaren.activity.forum.ForumSearchActivity;
import com.wellaren.activity.forum.ForumSettingsActivity;
import com.wellaren.activity.forum.ForumSignInActivity;
import com.wellaren.activity.forum.ForumSignUpActivity;
import com.wellaren.activity.forum.ForumStatisticsActivity;
import com.wellaren.context.ApplicationContext;
import com.wellaren.fragment.BaseFragment;
import com.wellaren.helper.ColorUtils;
import com.wellaren.helper.ErrorLogger;
import com.wellaren.data.forum.ForumModule;
import com.wellaren.util.BackgroundTask;
import com.doctor.mike.R;
import com.facebook.common.util.UriUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.view.CardViewNative;

import java.util.ArrayList;
import java.util.List;

public final class ForumAccountFragment extends BaseFragment implements SearchView.OnCloseListener, SearchView.OnQueryTextListener {
    /**
     * Application context cast to the app's own type, set in onCreate; every later callback reads
     * config, forum database and preferences through it.
     */
    protected ApplicationContext appContext;
    /**
     * Module id read from the arguments; it is passed to every database call and as the
     * ARG_MODULE_ID extra to every activity started here.
     */
    protected long moduleId;
    /**
     * Module record from the forum database; both cards and the menu read its sign-in state,
     * config and user, and fetchAccount checks its forumConfig and user fields to decide what to
     * load.
     */
    private ForumModule account;
    private SearchView searchView;
    /**
     * Both card views stay hidden from onActivityCreated until the first load finishes and fills
     * them.
     */
    private CardViewNative accountCard;
    private CardViewNative forumCard;
    /**
     * Stays null until onCreateOptionsMenu runs; onQueryTextSubmit collapses it after a search.
     */
    protected MenuItem searchItem = null;
    /**
     * Most recent load; the refresh item starts a new one only when this is null or its status is
     * FINISHED.
     */
    private AccountLoadTask loadTask;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu is required, or the menu callbacks below are never called for this
        // fragment.
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The activity is attached by onCreate, so getActivity is usable here to reach the
        // application context.
        appContext = (ApplicationContext) getActivity().getApplicationContext();

    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the exact string DARK picks the dark layout; any other value falls through to the
        // light one. The same rule picks the row layout and header title color further down.
        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
            return inflater.inflate(R.layout.forum_account_dark, null);
        } else {
            return inflater.inflate(R.layout.forum_account_light, null);
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Bundle.getLong returns 0 when the key is absent, so the caller must put ARG_MODULE_ID in
        // the arguments.
        moduleId = getArguments().getLong("ARG_MODULE_ID");
        account = appContext.forumDatabase.getForumModule(moduleId);
        // The cards are found through the activity's view hierarchy, which holds the inflated
        // fragment layout once the activity is created.
        accountCard = (CardViewNative) getActivity().findViewById(R.id.card_account);
        accountCard.setVisibility(View.GONE);
        forumCard = (CardViewNative) getActivity().findViewById(R.id.card_forum);
        forumCard.setVisibility(View.GONE);

        // The first load runs on every creation, so the cards and menu are filled without user
        // action.
        loadTask = new AccountLoadTask();
        loadTask.execute();
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The refresh item stays visible in every case; only the search item is shown or hidden
        // below.
        inflater.inflate(R.menu.forum_browse_option_menu, menu);
        try {
            MenuItem refreshItem = menu.findItem(R.id.menu_refresh);
            searchItem = menu.findItem(R.id.menu_search);

            // search is shown only inside MainActivity and when the module allows it
            if ((account.isSearchSupported() || account.isSignedIn()) && getActivity() instanceof MainActivity) {
                // Shown only when the module supports search or the user is signed in, and only
                // inside MainActivity.
                searchItem.setVisible(true);

                searchView = (SearchView) searchItem.getActionView();
                try {
                    searchView.setIconifiedByDefault(true);
                    searchView.setQueryHint(getString(R.string.search_hint));
                    // The search manager may be absent, so searchable info is set only when it
                    // exists; the listeners are set either way.
                    SearchManager searchManager = (SearchManager) appContext.getSystemService(Context.SEARCH_SERVICE);
                    if (null != searchManager) {
                        // Searchable info comes from the hosting activity's component, so the view
                        // uses that activity's search configuration.
                        SearchableInfo searchInfo = searchManager.getSearchableInfo(getActivity().getComponentName());
                        searchView.setSearchableInfo(searchInfo);
                    }
                    searchView.setOnQueryTextListener(this);
                    searchView.setOnCloseListener(this);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }

                // Icons follow the action bar background: a white contrast color gives white
                // icons, anything else black. Color.parseColor throws on a malformed color string,
                // and the outer catch then logs it and leaves the default icons.
                if (ColorUtils.getContrastColor(Color.parseColor(appContext.configManager.config.ActionBarBgColor)) == Color.WHITE) {
                    refreshItem.setIcon(R.drawable.ic_refresh_white_24dp);
                    searchItem.setIcon(R.drawable.ic_search_white_24dp);
                } else {
                    refreshItem.setIcon(R.drawable.ic_refresh_black_24dp);
                    searchItem.setIcon(R.drawable.ic_search_black_24dp);
                }
            } else {
                // Without search support and sign-in, or outside MainActivity, search is hidden
                // and the refresh icon keeps its default.
                searchItem.setVisible(false);
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // A tap while a load is running is ignored, so two loads never rebuild the cards
                // at once from this item.
                if (loadTask == null || loadTask.status == BackgroundTask.TaskStatus.FINISHED) {
                    loadTask = new AccountLoadTask();
                    loadTask.execute();
                }
                break;
        }
        // The super result is returned, so the refresh tap is not reported as handled here.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 111 triggers a reload, and it starts a new task without checking
        // whether one is running; other codes are ignored.
        switch (requestCode) {
            case 111:
                loadTask = new AccountLoadTask();
                loadTask.execute();
                break;
        }
    }

    @Override
    public final boolean onQueryTextSubmit(String query) {
        // The search screen gets the module id and the raw query text through extras.
        Intent intent = new Intent(appContext, ForumSearchActivity.class);
        intent.putExtra("ARG_MODULE_ID", moduleId);
        intent.putExtra("ARG_SEARCH_QUERY", query);
        appContext.startActivity(intent);

        // Collapsing returns the action bar to its icon state after each submit.
        searchItem.collapseActionView();
        // Returning true marks the submit as handled, so SearchView does not run its own default
        // search handling.
        return true;
    }

    @Override
    public final boolean onQueryTextChange(String newText) {
        // Returning false leaves text changes to SearchView's default handling; nothing filters as
        // the user types.
        return false;
    }

    @Override
    public final boolean onClose() {
        // Returning false lets SearchView run its normal close behaviour of clearing and
        // iconifying.
        return false;
    }

    // Signs out of the forum and clears the stored credentials
    private final class SignOutTask extends BackgroundTask {
        private boolean signedOut;

        @Override
        protected final void onPreExecute() {
        }

        @Override
        protected final Object doInBackground() {
            // The database sign-out runs off the UI thread, then the in-memory user name and
            // password on the database are cleared. Stored preferences are cleared by the dialog
            // before this task starts.
            signedOut = appContext.forumDatabase.signOut(moduleId);
            appContext.forumDatabase.userName = null;
            appContext.forumDatabase.password = null;
            return null;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            try {
                // isAdded is checked because the fragment may be detached by the time the sign-out
                // finishes.
                if (!isAdded()) {
                    return;
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return;
            }
        }

    }

    private final class AccountLoadTask extends BackgroundTask {
        @Override
        protected final Object doInBackground() {
            // Returns fetchAccount's success flag; onPostExecute does not read it and rebuilds the
            // cards either way.
            return fetchAccount();
        }

        @Override
        protected final void onPreExecute() {
            try {
                // If the view is not ready, the lookup throws, the catch logs it, and the load
                // goes ahead without a spinner.
                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
                progressBar.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Skip when the fragment is no longer attached
            if (!isAdded())
                return;
            // A fresh card is built on each load, so its rows and header reflect the module state
            // at this moment.
            AccountCard card = new AccountCard(appContext);
            card.A();

            // The first load sets the card on the view; later loads replace the existing one
            // instead.
            if (accountCard.getCard() == null) {
                accountCard.setCard(card);
            } else {
                accountCard.replaceCard(card);
            }
            accountCard.setVisibility(View.VISIBLE);

            ForumCard card2 = new ForumCard(appContext);
            card2.A();

            if (forumCard.getCard() == null) {
                forumCard.setCard(card2);
            } else {
                forumCard.replaceCard(card2);
            }
            forumCard.setVisibility(View.VISIBLE);
            // The search item follows the loaded config and user.
            getActivity().supportInvalidateOptionsMenu();

            try {
                // getView can be null once the view is destroyed, and then the fade is skipped.
                if (getView() != null) {
                    ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);

                    Animation fadeOut = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.fade_out_fast);
                    // A view animation does not change visibility, so the listener hides the bar
                    // when the fade ends; without it the bar would reappear at full opacity.
                    fadeOut.setAnimationListener(new FadeOutListener(progressBar));
                    progressBar.startAnimation(fadeOut);
                }
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Loads the forum config only when the module has none, and the user only when none is
         * loaded. When the database holds no credentials, the user name and password saved in
         * preferences for this module are handed to it before loadUser. It returns true when no
         * step throws; any exception is logged and gives false.
         */
        private Boolean fetchAccount() {
            try {
                if (account.forumConfig == null) {
                    appContext.forumDatabase.loadForumConfig(moduleId);
                }

                if (account.user == null) {
                    if (!appContext.forumDatabase.hasCredentials()) {
                        String forumUser = appContext.preferences.getForumUserName(account);
                        String forumPass = appContext.preferences.getForumPassword(account);
                        appContext.forumDatabase.setCredentials(forumUser, forumPass);
                    }
                    appContext.forumDatabase.loadUser(moduleId);
                }
                return true;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
            }
            return false;
        }
    }

    final class FadeOutListener implements Animation.AnimationListener {
        /**
         * Progress bar to hide; only onAnimationEnd acts on it.
         */
        private ProgressBar progressBar;

        public FadeOutListener(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        public final void onAnimationEnd(Animation animation) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

    }

    // //////////// ACCOUNT CARD /////////////

    public final class AccountCard extends CardWithList {
        /**
         * Rows built by initChildren; rebuilt on every call.
         */
        private List<CardWithList.ListObject> items;

        public AccountCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            // The header shows the user name and avatar when signed in with a non-empty name;
            // otherwise it shows the generic account title and has no imageUrl, so its icon falls
            // back to the theme default avatar.
            AccountCardHeader header = new AccountCardHeader(getContext());
            if (account.isSignedIn() && !TextUtils.isEmpty(account.user.userName)) {
                header.setTitle(account.user.userName);
                header.imageUrl = account.user.avatarUrl;
            } else {
                header.setTitle(getString(R.string.account));
            }
            return header;
        }

        @Override
        protected final void initCard() {
            a(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            // Rows depend on sign-in state and module features. Signed out with signUpEnabled "1"
            // gives SIGNIN, SIGNUP. Signed in with messages supported but no conversations gives
            // MESSAGE, PROFILE, SIGNOUT.
            items = new ArrayList<CardWithList.ListObject>();

            if (!account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_in);
                item.key = "SIGNIN";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            // Sign-up needs a loaded config whose signUpEnabled is exactly "1"; a null config or
            // value hides the row.
            if (!account.isSignedIn() && account.forumConfig != null && account.forumConfig.signUpEnabled != null
                    && account.forumConfig.signUpEnabled.equals("1")) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_up);
                item.key = "SIGNUP";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            if (account.isSignedIn() && account.isMessageSupported()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.messages);
                item.key = "MESSAGE";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            if (account.isSignedIn() && account.isConversationSupported()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.conversations);
                item.key = "CONVERSATION";
                item.iconRes = R.drawable.ic_message_grey600_18dp;
                items.add(item);
            }

            // Profile and sign-out are present for every signed-in user, whatever the module
            // supports.
            if (account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.profile);
                item.key = "PROFILE";
                item.iconRes = R.drawable.ic_account_circle_grey600_48dp;
                items.add(item);
            }

            if (account.isSignedIn()) {
                AccountCardItem item = new AccountCardItem(this);
                item.title = getString(R.string.sign_out);
                item.key = "SIGNOUT";
                item.iconRes = R.drawable.ic_person_grey600_18dp;
                items.add(item);
            }

            return items;
        }

        @Override
        public View a(CardWithList.ListObject object, View convertView) {
            // convertView is expected to come from the layout given by getChildLayoutId, which
            // holds row_label, row_value and icon.
            TextView tvLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView tvValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView img = (ImageView) convertView.findViewById(R.id.icon);

            AccountCardItem item = (AccountCardItem) object;

            tvLabel.setText(item.title);
            tvValue.setText(item.value);
            img.setImageResource(item.iconRes);
            // The same semi-transparent blue tint, alpha 200 of 255, is applied to every row icon,
            // so one grey drawable set serves both themes.
            img.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            // Same DARK rule as the fragment layout, so rows match the chosen background.
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        // //////////// ACCOUNT CARD HEADER /////////////
        public final class AccountCardHeader extends CardHeader {

            /**
             * Avatar URL set only by initCardHeader for a signed-in user; null or empty selects
             * the bundled default avatar.
             */
            public String imageUrl;

            public AccountCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(View view) {
                // The header view can be null, and then nothing is bound.
                if (view != null) {
                    // Set Ico
                    SimpleDraweeView titleIco = (SimpleDraweeView) view
                            .findViewById(R.id.card_header_ico);
                    if (titleIco != null) {
                        try {
                            // With no avatar URL, a bundled drawable matched to the theme is
                            // loaded through a resource URI, so both branches use the same Fresco
                            // pipeline.
                            if (TextUtils.isEmpty(imageUrl)) {
                                if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder
                                                    .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_dark))
                                                    .build());
                                    // Tap-to-retry is off, so a failed image load leaves the
                                    // placeholder instead of waiting for a tap.
                                    controllerBuilder.setTapToRetryEnabled(false);
                                    // Passing the old controller lets Fresco reuse the existing
                                    // controller when the header is bound again.
                                    titleIco.setController(controllerBuilder
                                            .setOldController(titleIco.getController()).build());

                                } else {
                                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                            .setImageRequest(ImageRequestBuilder
                                                    .newBuilderWithSource(UriUtil.getUriForResourceId(R.drawable.default_avatar_light))
                                                    .build());
                                    controllerBuilder.setTapToRetryEnabled(false);
                                    titleIco.setController(controllerBuilder
                                            .setOldController(titleIco.getController()).build());
                                }
                            } else {
                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                                controllerBuilder.setTapToRetryEnabled(false);
                                titleIco.setController(controllerBuilder
                                        .setOldController(titleIco.getController()).build());
                            }
                        } catch (Exception ex) {
                            // Any failure while parsing the URL or building the request is logged,
                            // and the icon is left as it was.
                            ErrorLogger.log(ex);
                        }
                    }

                    // Set Title
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the title given to setTitle in initCardHeader.
                        title.setText(mTitle);
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }

                }
            }

        }

        public final class AccountCardItem extends CardWithList.DefaultListObject {
            /**
             * Row text shown as the label.
             */
            public String title;
            /**
             * Optional second text shown in row_value.
             */
            public String value;
            public int iconRes;
            /**
             * Action id that the click listener compares by equals, so every row must have a
             * non-null key; initChildren sets one on each row it builds.
             */
            public String key;

            public AccountCardItem(Card parent) {
                super(parent);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void a(CardWithList.ListObject object) {
                        // The clicked object is cast back to this type, which holds because the
                        // card only adds AccountCardItem rows.
                        AccountCardItem i = (AccountCardItem) object;
                        if (i.key.equals("MESSAGE")) {
                            Intent intent = new Intent(appContext, ForumMessageActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (i.key.equals("CONVERSATION")) {
                            Intent intent = new Intent(appContext, ForumConversationActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (i.key.equals("SETTINGS")) {
                            Intent intent = new Intent(appContext, ForumSettingsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (i.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (i.key.equals("PROFILE")) {
                            // Sign-in is checked again on click because the state may have changed
                            // since the rows were built; when signed out the click does nothing.
                            if (account.isSignedIn()) {
                                Intent intent = new Intent(appContext, ForumProfileActivity.class);
                                intent.putExtra("ARG_MODULE_ID", moduleId);
                                intent.putExtra("ARG_USER_NAME", account.user.userName);
                                intent.putExtra("ARG_USER_ID", account.user.userId);
                                appContext.startActivity(intent);
                            }
                        } else if (i.key.equals("SIGNIN")) {
                            Intent intent = new Intent(appContext, ForumSignInActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Started through the activity with request code 3, so the result is
                            // delivered to the activity's onActivityResult.
                            getActivity().startActivityForResult(intent, 3);
                        } else if (i.key.equals("SIGNUP")) {
                            Intent intent = new Intent(appContext, ForumSignUpActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            // Sign-up also goes through the activity, with request code 7.
                            getActivity().startActivityForResult(intent, 7);
                        } else if (i.key.equals("SIGNOUT")) {
                            new AlertDialog.Builder(getActivity())
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setMessage(getString(R.string.sign_out_prompt))
                                    .setPositiveButton(getString(R.string.yes),
                                            new DialogInterface.OnClickListener() {

                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Confirming clears the in-memory user first, so
                                                    // isSignedIn and the header change right away. Then
                                                    // the saved credentials for this module are erased
                                                    // and the database sign-out runs in the background.
                                                    // The navigation is refreshed only when hosted by
                                                    // MainActivity.
                                                    account.user = null;
                                                    appContext.preferences.setForumUserName(account, null);
                                                    appContext.preferences.setForumPassword(account, null);
                                                    new SignOutTask().execute();
                                                    if (getActivity() instanceof MainActivity) {
                                                        ((MainActivity) getActivity()).refreshNavigation();
                                                    }
                                                }

                                            }).setNegativeButton(getString(R.string.no), null)
                                    .show();
                        }
                    }
                });
            }

        }
    }

    // //////////// FORUM CARD ///////////////////

    public final class ForumCard extends CardWithList {

        /**
         * Rows built by initChildren; rebuilt on every call.
         */
        private List<CardWithList.ListObject> items;

        public ForumCard(Context context) {
            super(context);
        }

        @Override
        protected final CardHeader initCardHeader() {
            ForumCardHeader header = new ForumCardHeader(getContext());
            // The forum header always uses the fixed forum title and sets no imageUrl.
            header.setTitle(getString(R.string.forum));
            return header;
        }

        @Override
        protected final void initCard() {
            this.a(false);
        }

        @Override
        protected final List<CardWithList.ListObject> initChildren() {
            items = new ArrayList<CardWithList.ListObject>();

            // People needs a loaded config and an unrestricted module, plus either peopleVisible
            // exactly "1" or a signed-in user. For example, a signed-out user with peopleVisible
            // null sees only STATISTICS.
            if (account.forumConfig != null && !account.isRestricted()
                    && ((account.forumConfig.peopleVisible != null && account.forumConfig.peopleVisible.equals("1"))
                    || account.isSignedIn())) {
                ForumCardItem item = new ForumCardItem(this);
                item.title = getString(R.string.people);
                item.key = "PEOPLE";
                item.iconRes = R.drawable.ic_group_grey600_48dp;
                items.add(item);
            }

            // Statistics is added in every case, so this card always has at least one row.
            ForumCardItem item = new ForumCardItem(this);
            item.title = getString(R.string.statistics);
            item.key = "STATISTICS";
            item.iconRes = R.drawable.ic_view_list_grey600_18dp;
            items.add(item);

            return items;
        }

        @Override
        public View a(CardWithList.ListObject object, View convertView) {
            TextView tvLabel = (TextView) convertView.findViewById(R.id.row_label);
            TextView tvValue = (TextView) convertView.findViewById(R.id.row_value);
            ImageView img = (ImageView) convertView.findViewById(R.id.icon);

            ForumCardItem item = (ForumCardItem) object;

            tvLabel.setText(item.title);
            tvValue.setText(item.value);
            img.setImageResource(item.iconRes);
            // Same icon tint as the account card rows.
            img.setColorFilter(Color.argb(200, 60, 178, 239));

            return convertView;
        }

        @Override
        public int getChildLayoutId() {
            // Same DARK rule as the account card rows.
            if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                return R.layout.forum_account_cardwithlist_item_dark;
            } else {
                return R.layout.forum_account_cardwithlist_item_light;
            }
        }

        // //////////// FORUM CARD ITEM /////////////

        public final class ForumCardItem extends CardWithList.DefaultListObject {
            public String title;
            public String value;
            public int iconRes;
            /**
             * Matched in the click listener by equals; each row built in initChildren sets it.
             */
            public String key;

            public ForumCardItem(Card parent) {
                super(parent);
                setOnItemClickListener(new CardWithList.OnItemClickListener() {
                    @Override
                    public final void a(CardWithList.ListObject object) {
                        ForumCardItem i = (ForumCardItem) object;
                        // Both keys open their screen with only the module id; any other key does
                        // nothing.
                        if (i.key.equals("STATISTICS")) {
                            Intent intent = new Intent(appContext, ForumStatisticsActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        } else if (i.key.equals("PEOPLE")) {
                            Intent intent = new Intent(appContext, ForumPeopleActivity.class);
                            intent.putExtra("ARG_MODULE_ID", moduleId);
                            appContext.startActivity(intent);
                        }
                    }
                });
            }

        }

        // //////////// CARD HEADER /////////////

        public final class ForumCardHeader extends CardHeader {

            /**
             * Never assigned here, so the header icon is hidden.
             */
            public String imageUrl;

            public ForumCardHeader(Context context) {
                super(context, R.layout.forum_account_cardwithlist_header_main);
            }

            @Override
            public final void a(View view) {
                if (view != null) {
                    // Set Ico
                    SimpleDraweeView titleIco = (SimpleDraweeView) view
                            .findViewById(R.id.card_header_ico);
                    if (titleIco != null) {
                        try {
                            if (TextUtils.isEmpty(imageUrl)) {
                                // With no image URL the icon is removed from the layout rather
                                // than showing a default picture.
                                titleIco.setVisibility(View.GONE);
                            } else {
                                PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder()
                                        .setImageRequest(ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build());
                                controllerBuilder.setTapToRetryEnabled(false);
                                titleIco.setController(controllerBuilder
                                        .setOldController(titleIco.getController()).build());
                            }
                        } catch (Exception ex) {
                            ErrorLogger.log(ex);
                        }
                    }

                    // Set Title
                    TextView title = (TextView) view.findViewById(R.id.card_header_title);
                    if (title != null) {
                        // mTitle holds the title given to setTitle in initCardHeader.
                        title.setText(mTitle);
                        if (appContext.configManager.config.PrimaryBgColor.equals("DARK")) {
                            title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_dark_title));
                        } else {
                            title.setTextColor(appContext.getResources().getColor(
                                    R.color.theme_light_title));
                        }
                    }

                }
            }

        }

    }

}
