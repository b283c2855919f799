/*
 * Runs the main reading screen: onCreate sets up the toolbar, a navigation drawer whose expandable
 * list shows the book catalog, an optional ad fragment, the VerseManager and a local broadcast
 * receiver. The catalog lives in groupArray, childArray and bookNameMap, which buildCatalog
 * refills in place. It is rebuilt the next time the drawer opens after a bible-version or
 * voice-setting screen returns. Menu items open other activities through ActivityResultLaunchers.
 * Their callbacks reload verses, refresh display settings, or jump to a chosen book, chapter and
 * verse through VerseManager's static members. Every onStart checks the network on a background
 * thread and may point SpeakPlayService at a bible that will be read by text-to-speech.
 */
package com.jalbeza.bible;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalbeza.audio.AudioLink;
import com.jalbeza.audio.AudioUtil;
import com.jalbeza.audio.SpeakPlayService;
import com.jalbeza.dto.BookItem;
import com.jalbeza.setting.BibleConfig;
import com.jalbeza.setting.BilingualSettingActivity;
import com.jalbeza.setting.FontColorSettingActivity;
import com.jalbeza.setting.VoiceSettingActivity;
import com.jalbeza.user.UserActivity;
import com.jalbeza.util.Util;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainNewActivity extends BaseActivity {
    public static final int ACTIVITY_REQUEST_CODE_SEARCH = 1;
    public static final int ACTIVITY_REQUEST_CODE_SETTING = 2;
    public static final int ACTIVITY_REQUEST_CODE_FONT_SETTING = 3;
    public static final int ACTIVITY_REQUEST_CODE_BOOKMARK = 4;
    public static final int ACTIVITY_REQUEST_CODE_NOTE = 5;
    public static final int ACTIVITY_REQUEST_CODE_BIBLE_VERSION = 6;
    /**
     * Assigned in onCreate, so it refers to whichever instance of this activity was created most
     * recently.
     */
    public static MainNewActivity app;
    /**
     * Maps a book id to its display name, which holds a second line when a second bible in another
     * language is set; filled for every book by the catalog build.
     */
    public Map<Integer, String> bookNameMap = new HashMap<>();
    /**
     * Holds one testament header per drawer group; childArray at the same index holds that group's
     * rows. CatalogAdapter is given these same list objects, so they are cleared and refilled
     * rather than replaced.
     */
    List<BookItem> groupArray = new ArrayList<>();
    /**
     * Each inner list holds book rows (item type 0), plus one chapter-list row (type 2) directly
     * after each expanded book.
     */
    List<List<BookItem>> childArray = new ArrayList<>();
    private VerseManager verseManager;
    /**
     * Set by the bible-version and voice-setting results and cleared in onDrawerOpened, so the
     * catalog is rebuilt once on the next drawer opening instead of on every opening.
     */
    boolean needReloadCatalog = false;
    /**
     * Kept in a field so onDestroy can unregister the same receiver object.
     */
    private BroadcastReceiver messageReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        // Both configurations are initialised before buildCatalog, which reads bible data through
        // AudioLink.
        AudioLink.initBibleConfig(this);
        AudioUtil.initConfig(this);
        this.app = this;
        // keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Toolbar toolBar = findViewById(R.id.toolBar);
        // A single space rather than an empty string makes the Toolbar create its title and
        // subtitle views.
        toolBar.setTitle(" ");
        toolBar.setSubtitle(" ");
        setSupportActionBar(toolBar);

        final DrawerLayout drawerLayout = findViewById(R.id.drawer);
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolBar, R.string.open_string, R.string.close_string){
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Because the adapter shares groupArray and childArray, refilling them and calling
                // notifyDataSetChanged is enough to redraw the drawer list.
                if(needReloadCatalog) {
                    buildCatalog();
                   ((CatalogAdapter)((ExpandableListView) drawerView.findViewById(R.id.menu_list)).getExpandableListAdapter()).notifyDataSetChanged();
                    needReloadCatalog = false;
                }
            }
        };
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // syncState after registering the toggle makes the navigation icon match the drawer's
        // current open or closed state.
        actionBarDrawerToggle.syncState();
        View.OnClickListener drawListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        };
        // The toolbar's children at index 0 and 1 both open the drawer; the toolbar must already
        // have at least two children here, or getChildAt returns null.
        for(int i = 0; i <= 1; i++) {
            toolBar.getChildAt(i).setOnClickListener(drawListener);
        }
        // Any failure reading the package version is swallowed, leaving the version label as the
        // layout defines it.
        try {
            ((TextView) findViewById(R.id.tvVersion)).setText("V" + this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
        } catch (Exception e) {
        }
        Util.isInstallFromGooglePlay(this);
        // show the ad fragment unless this is a debug build or ads were bought off
        if(!Util.isAppDebug(this)
                && !getSharedPreferences("BIBLE", MODE_PRIVATE).getBoolean("billing", false)) {
            boolean showAd = !Util.getBoolConfigValue("NO_ADS");
            FragmentManager fm = getFragmentManager();
            // The tag lookup keeps a recreated activity, whose FragmentManager restores the
            // earlier ad fragment, from adding a second one.
            Fragment adFragment = fm.findFragmentByTag("adFragmentTag");
            if(adFragment == null && showAd) {
                // The fragment is created by reflection from its class name; when that yields
                // null, no ad is added and nothing else changes.
                adFragment = (Fragment) Util.createNewObject("com.jalbeza.adsmodule.AdFragment");
                if(adFragment != null) {
                    FragmentTransaction transaction = fm.beginTransaction();
                    transaction.add(R.id.main_frame, adFragment, "adFragmentTag");
                    transaction.commit();
                }
            }
        }
        // The lists must be filled before initCatalogUI hands them to the adapter, and the
        // VerseManager must exist before it is passed to the receiver.
        buildCatalog();
        initCatalogUI();
        verseManager = new VerseManager(this);
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        messageReceiver = new BroadcastManager(this, verseManager);
        // 注册广播
        IntentFilter intentFilter = new IntentFilter();
        // Besides audio player events, this action also carries checkNetwork's "onError"
        // broadcast.
        intentFilter.addAction("com.jalbeza.audio");
        intentFilter.addAction("note");
        intentFilter.addAction("com.jalbeza.billing");
        broadcastManager.registerReceiver(messageReceiver, intentFilter);
    }

    /**
     * A bible qualifies when it has neither an audio array nor an audio URL, or when it has a
     * locale set. For example, if the first bible has an audio URL and no locale and the second
     * has a locale, the second code goes to SpeakPlayService. If no second code is saved, nothing
     * changes.
     */
    void checkTTS() {
        // use text-to-speech for the first bible without recorded audio, else for such a second bible
        boolean googleSkipSetup = false;
        SharedPreferences preferences = getSharedPreferences("BIBLE", MODE_PRIVATE);
        String bibleCode = preferences.getString("first_bible_code", null);
        // Requires first_bible_code to be saved and present in AudioLink.bibleMap, since the
        // result is dereferenced directly.
        BookItem firstBookItem = AudioLink.bibleMap.get(bibleCode);
        if((firstBookItem.getAudioArray() == null
                && firstBookItem.getAudioUrl() == null) || firstBookItem.getLocale() != null) {
            googleSkipSetup = true;
        } else {
            // bibleCode is reused, so from here on it names the second bible, and that is the code
            // handed to SpeakPlayService if it qualifies.
            bibleCode = preferences.getString("second_bible_code", null);
            if(bibleCode != null) {
                BookItem secondBookItem = AudioLink.bibleMap.get(bibleCode);
                if ((secondBookItem.getAudioArray() == null
                        && secondBookItem.getAudioUrl() == null) || secondBookItem.getLocale() != null) {
                    googleSkipSetup = true;
                }
            }
        }
        if(googleSkipSetup) {
            SpeakPlayService.bibleCode = bibleCode;
            SpeakPlayService.setSpeedAndPitch(this);
        }
    }

    /**
     * Runs on its own thread because the lookup and isReachable block, up to 30000 ms (30 s).
     * Success sends nothing. Failure or any exception is reported on the "com.jalbeza.audio" action
     * with status "onError", so the same receiver that handles audio errors shows it.
     */
    void checkNetwork() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                boolean connectFlag = false;
                try {
                    // An exception leaves connectFlag false, so a lookup failure is reported the
                    // same way as an unreachable host.
                    connectFlag = InetAddress.getByName("android.bibleapp.example").isReachable(30000);
                } catch (Exception e) {
                    Log.e("bibleapp", "network unreachable!", e);
                }
                if(connectFlag) {
                    return;
                }
                Intent intent = new Intent();
                intent.setAction("com.jalbeza.audio");
                intent.putExtra("status", "onError");
                intent.putExtra("errorMessage", "network error, please check network!");
                // The application context stays valid even if the activity is destroyed during the
                // up-to-30-second wait.
                LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
            }
        };
        thread.start();
    }

    /**
     * Clears the three collections in place, then tries a static initCatalog on AudioUtil by
     * reflection; this class's own initCatalog fills them only when that call yields false.
     */
    void buildCatalog() {
        groupArray.clear();
        childArray.clear();
        bookNameMap.clear();
        if(!Util.invokeStaticBooleanMethod("initCatalog", AudioUtil.class, new Class[]{Context.class, List.class, List.class, Map.class}, new Object[]{this, groupArray, childArray, bookNameMap})) {
            this.initCatalog(this, groupArray, childArray, bookNameMap);
        }
    }

    void initCatalogUI() {
        ExpandableListView menuList = findViewById(R.id.menu_list);
        // Passing null removes the default group expand arrow.
        menuList.setGroupIndicator(null);
        final CatalogAdapter menuListAdapter = new CatalogAdapter(this, groupArray, childArray);
        menuList.setAdapter(menuListAdapter);
        menuList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, final int childPosition, long id) {
                final BookItem bookItem = childArray.get(groupPosition).get(childPosition);
                if(bookItem.getItemType() != 0) {// book entry
                    // Only book rows react; clicks on chapter-list rows (type 2) are left to the
                    // adapter's own views and to default handling.
                    return false;
                }
                // The chapter row always sits directly after its book, so collapse removes index
                // childPosition + 1 and expand inserts there. For example, with books A and B at 0
                // and 1, clicking B gives A, B, B-chapters; clicking B again removes index 2. The
                // expanded flag keeps insertions and removals paired.
                if(bookItem.isExpanded()) {
                    childArray.get(groupPosition).remove(childPosition + 1);
                } else {
                    BookItem chaptersItem = new BookItem(bookItem);
                    chaptersItem.setItemType(2);// chapter list entry
                    childArray.get(groupPosition).add(childPosition + 1, chaptersItem);
                    // Posted so the scroll runs after the list has laid out the new row: 80 pixels
                    // over 300 ms.
                    parent.post(new Runnable() {
                        @Override
                        public void run() {
                            parent.smoothScrollBy(80, 300);
                        }
                    });
                }
                bookItem.setExpanded(!bookItem.isExpanded());
                menuListAdapter.notifyDataSetChanged();
                return false;
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            int orientation = this.getResources().getConfiguration().orientation;
        }
        if(newConfig.hardKeyboardHidden != Configuration.KEYBOARDHIDDEN_NO) {
            int hardKeyboardHidden = newConfig.hardKeyboardHidden;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is prepared, from build-config flags and the
        // billing list.
        if(Util.getBoolConfigValue("HAS_PAID")) {
            menu.findItem(R.id.menu_full).setVisible(true);
        } else {
            menu.findItem(R.id.menu_full).setVisible(false);
        }
        menu.findItem(R.id.privacy_policy).setVisible(true);

        // The in-app purchase item shows only for a non-null, non-empty billing list, which
        // clickIAP relies on.
        if(AudioLink.billingList != null && AudioLink.billingList.size() > 0) {
            menu.findItem(R.id.menu_iap).setVisible(true);
        } else {
            menu.findItem(R.id.menu_iap).setVisible(false);
        }

        if(Util.getBoolConfigValue("MENU_BIBLE_SETTING")) {
            menu.findItem(R.id.menu_bible_setting).setVisible(true);
        } else {
            menu.findItem(R.id.menu_bible_setting).setVisible(false);
        }
        menu.findItem(R.id.navigation_bible_version).setVisible(true);
        if(!Util.getBoolConfigValue("HAS_TTS")) {
            menu.findItem(R.id.menu_audio_setting).setVisible(false);
            menu.findItem(R.id.menu_tts_setting).setVisible(false);
        } else {
            menu.findItem(R.id.menu_audio_setting).setVisible(true);
            menu.findItem(R.id.menu_tts_setting).setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.main_toolbar_menu, menu);
        // Extra items come from an assets file named by the MENU_JSON build-config value. That
        // file holds an array of objects with "order", "title", "method" and "action" fields.
        Object menuJSONObject = Util.getBuildConfigValue("MENU_JSON");
        if(menuJSONObject != null) {
            final String menuJSONString = menuJSONObject.toString();
            String menuJSON = Util.getTextFromAssetsFile(this, menuJSONString, "utf-8");
            try {
                JSONArray menuJSONArray = new JSONArray(menuJSON);
                for(int i = 0; i < menuJSONArray.length(); i ++) {
                    JSONObject jsonObject = menuJSONArray.getJSONObject(i);
                    int order = jsonObject.optInt("order", 0);
                    String title = jsonObject.optString("title");
                    final String method = jsonObject.optString("method");
                    // Every added item has id 0, so onOptionsItemSelected matches none of them and
                    // falls to default; the click listener does the work instead.
                    MenuItem menuItem = menu.add(0, 0, order, title);
                    String action = jsonObject.optString("action");
                    if ("always".equalsIgnoreCase(action)) {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    } else {
                        menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    }
                    menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Calls the static AudioUtil method named by "method" with this
                            // activity; returning false lets the click still reach
                            // onOptionsItemSelected.
                            Util.invokeStaticMethod(method, AudioUtil.class, new Class[]{Activity.class}, new Object[]{MainNewActivity.this});
                            return false;
                        }
                    });
                }
            } catch (Exception e) {
                Log.e("bibleapp", menuJSONString, e);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_bible_setting://Bible Setting
                this.clickBibleSetting();
                break;
            case R.id.menu_audio_setting://Audio setting
                this.clickSpeakSetting();
                break;
            case R.id.navigation_next://Next
                // Chapter navigation goes through static VerseManager methods that take the
                // activity, not through the verseManager field.
                VerseManager.goNext(this);
                break;
            case R.id.navigation_previous://Previous
                VerseManager.goPrevious(this);
                break;
            case R.id.navigation_search://Search
                this.clickSearch();
                break;
            case R.id.menu_account:
                this.clickAccount();
                break;
            case R.id.menu_note:
                this.clickNotes();
                break;
            case R.id.menu_bookmark:
                this.clickBookmarks();
                break;
            case R.id.navigation_bible_version://Bible Select
                this.clickBibleVersion(item);
                break;
            case R.id.menu_tts_setting://Audio engine setting
                this.clickEngineSetting();
                break;
            case R.id.menu_feedback://Feedback
                this.clickEmail();
                break;
            case R.id.menu_full://Ads Free
                this.clickAdFree();
                break;
            case R.id.menu_iap:
                this.clickIAP();
                break;
            case R.id.menu_background://setting font color
                this.clickFontColorSetting();
                break;
            case R.id.privacy_policy://Privacy Policy
                clickPrivacyPolicy();
                break;
            default:
                break;
        }
        // The superclass handler runs for every item, including those handled above.
        return super.onOptionsItemSelected(item);
    }
    public void clickSearch() {
        Intent intent = new Intent(MainNewActivity.this, SearchActivity.class);
        // Search and bookmarks share this launcher, so a result from either jumps to the returned
        // verse.
        searchLauncher.launch(intent);
    }
    void clickAccount() {
        UserActivity.getUserFromServer(MainNewActivity.this);
    }
    public void clickNotes() {
        Intent intent = new Intent(MainNewActivity.this, NotesActivity.class);
        // Started without a launcher, so returning from notes triggers no reload.
        startActivity(intent);
    }
    public void clickBookmarks() {
        Intent intent = new Intent(MainNewActivity.this, BookmarksActivity.class);
        searchLauncher.launch(intent);
    }
    public void clickBibleVersion(MenuItem item) {
        boolean needEnglish = Util.getBoolConfigValue("NEED_ENGLISH");
        boolean hasThirdBible = Util.getBoolConfigValue("HAS_THIRD_BIBLE");
        // Without either flag, a dialog offers first or second bible. Position 0 or 1 is passed on
        // as the "index" extra, and position 2 (Cancel) does nothing. With either flag, the
        // bilingual settings screen opens instead.
        if(!needEnglish && !hasThirdBible) {
            AlertDialog.Builder alBuilder = new AlertDialog.Builder(MainNewActivity.this);
            alBuilder.setTitle("Select Bible Version");
            final String items[] = {"First Bible", "Second Bible", "Cancel"};
            alBuilder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int position) {
                    if(position < items.length - 1) {
                        MainNewActivity.this.selectBibleVersion(position);
                    }
                }
            });
            alBuilder.show();
        } else {
            this.clickBibleSetting();
        }
    }
    void selectBibleVersion(int type) {
        Intent intent = new Intent(MainNewActivity.this, BibleVersionActivity.class);
        intent.putExtra("index", type);
        // Shares bibleVersionLauncher with clickBibleSetting, so both lead to a verse reload and a
        // catalog rebuild.
        bibleVersionLauncher.launch(intent);
    }

    void clickInterstitial() {
        Util.invokeStaticMethod("showInterstitial", "com.jalbeza.adsmodule.AdFragment",
                new Class[] {Context.class, Boolean.class}, new Object[] {this, true});
    }

    void clickFontColorSetting() {
        Intent intent = new Intent(MainNewActivity.this, FontColorSettingActivity.class);
        fontColorLauncher.launch(intent);
    }

    void clickTest() {
        startActivity(new Intent(this, TestActivity.class));
    }

    void clickIAP(){
        AlertDialog.Builder alBuilder = new AlertDialog.Builder(MainNewActivity.this);
        alBuilder.setTitle("Experience App without Ads");
        // The dialog lists every billing title followed by "Cancel". For two products the items
        // are title0, title1, Cancel, and position 0 or 1 maps to the same index in
        // AudioLink.billingList. Requires a non-null billing list, which the menu guarantees by
        // hiding this item otherwise.
        final String titleArray[] = new String[AudioLink.billingList.size() + 1];
        for(int i = 0; i < AudioLink.billingList.size(); i ++) {
            titleArray[i] = AudioLink.billingList.get(i).get("title");
        }
        titleArray[AudioLink.billingList.size()] = "Cancel";
        final Activity activity = this;
        alBuilder.setItems(titleArray, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int position) {
                if(position < titleArray.length - 1) {
                    String productId = AudioLink.billingList.get(position).get("product_id");
                    String productType = AudioLink.billingList.get(position).get("product_type");
                    // The product id and type are passed by reflection to a static buy method of
                    // an in-app billing helper class, with this activity.
                    Util.invokeStaticMethod("buy", "com.jalbeza.iabmodule.IABUtil", new Class[]{Activity.class, String.class, String.class}, new Object[]{activity, productId, productType});
                }
            }
        });
        alBuilder.show();
    }

    void clickAdFree() {
        Util.goPaidVersion(MainNewActivity.this);
    }

    void clickGoogleSetting() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.tts"));
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.tts"));
            startActivity(intent);
        }
    }
    void clickEngineSetting() {
        // Opens the system text-to-speech settings by action name; any Throwable, such as no
        // matching activity, shows manual instructions instead.
        try {
            Intent intent = new Intent();
            intent.setAction("com.android.settings.TTS_SETTINGS");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Throwable error) {
            Toast.makeText(this,"Please switch to Google TTS engine: Settings > Voice input & output > Text-to-speech settings > Default Engine", Toast.LENGTH_LONG).show();
        }
    }

    void clickSpeakSetting() {
        Intent intent = new Intent(MainNewActivity.this, VoiceSettingActivity.class);
        speakLauncher.launch(intent);
    }

    void clickBibleSetting() {
        Intent intent = new Intent(MainNewActivity.this, BilingualSettingActivity.class);
        bibleVersionLauncher.launch(intent);
    }

    void clickEmail() {
        Util.sendEmail(this, "support@bibleapp.example", "[Android]Suggestions for Free NWT Chinese Bible", "");
    }
    void clickPrivacyPolicy() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.bibleapp.example/bible/privacy_policy.html")));
    }

    ActivityResultLauncher searchLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult o) {
            // The callback also fires when the user backs out, in which case data is normally null
            // and nothing happens.
            Intent data = o.getData();
            if(data == null) {
                return;
            }
            if (data.getExtras() != null) {
                // getInt yields 0 for a missing key, so a result without these extras selects book
                // 0, chapter 0.
                int book = data.getExtras().getInt("book");
                int chapter = data.getExtras().getInt("chapter");
                int verseId = data.getExtras().getInt("verse");
                String bibleCode = data.getExtras().getString("bibleCode");
                // The verse id and bible code are stored in VerseManager's static fields before
                // selectChapter loads the chapter.
                VerseManager.needScrollVerseId = verseId;
                VerseManager.needScrollBibleCode = bibleCode;
                VerseManager.selectChapter(MainNewActivity.this.getApplicationContext(), book, chapter);
            }
        }
    });
    ActivityResultLauncher bibleVersionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult o) {
            // Runs whatever the result code, so even a cancelled settings screen reloads the
            // verses and marks the catalog for rebuild.
            verseManager.reloadVerse(MainNewActivity.this.getApplicationContext());
            needReloadCatalog = true;
        }
    });
    ActivityResultLauncher fontColorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult o) {
            // Only display settings change here; the catalog is left as it is.
            verseManager.updateUISetting();
        }
    });
    ActivityResultLauncher speakLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult o) {
            verseManager.reloadVerse(MainNewActivity.this.getApplicationContext());
            needReloadCatalog = true;
        }
    });

    public VerseManager getVerseManager() {
        return verseManager;
    }

    /**
     * Reads the first and second bible codes from preferences. Book names come from the first
     * bible; the second bible's names are appended on a new line only when its language differs
     * from the first's. Books are sorted into old, new and deuterocanonical lists, then wrapped in
     * group headers chosen by the first bible's testament value.
     */
    void initCatalog(Context context, List<BookItem> groupArray, List<List<BookItem>> childArray, Map<Integer, String> bookNameMap) {
        SharedPreferences preferences = context.getSharedPreferences("BIBLE", MODE_PRIVATE);
        String bibleCode1 = preferences.getString("first_bible_code", null);
        String bibleCode2 = preferences.getString("second_bible_code", null);
        List bookNameList1 = Arrays.asList(AudioLink.getBookNameArray(bibleCode1));
        String language2 = null;
        List bookNameList2 = null;
        int chapterNumberList2[] = null;
        String language1 = AudioLink.getLanguage(bibleCode1);
        if(bibleCode2 != null) {
            language2 = AudioLink.getLanguage(bibleCode2);
            // language1 must be non-null, since equalsIgnoreCase is called on it.
            if (language2 != null && !language1.equalsIgnoreCase(language2)) {
                String bookNameList[] = AudioLink.getBookNameArray(bibleCode2);
                if(bookNameList != null) {
                    bookNameList2 = Arrays.asList(bookNameList);
                }
            }
        }
        int chapterNumberList1[] = AudioLink.getChapterCountArray(bibleCode1);

        if(bibleCode2 != null) {
            chapterNumberList2 = AudioLink.getChapterCountArray(bibleCode2);
        }
        // Ids below this bound count as old testament: 40 when ids are 1-based positions, or 470
        // when the bible's own book numbers are used.
        int testamentIndex = 40;
        if(BibleConfig.useBookNumber) {
            testamentIndex = 470;
        } else {
            testamentIndex = 40;
        }
        int bookNumberList[] = AudioLink.getBookNumberArray(bibleCode1);
        List<BookItem> oldArray = new ArrayList<>();
        List<BookItem> newArray = new ArrayList<>();
        List<BookItem> deuterocanonicalArray = new ArrayList<>();
        for (int i = 0; i < bookNameList1.size(); i++) {
            BookItem bookItem = new BookItem();
            if(BibleConfig.useBookNumber) {
                // With book numbers, bookNumberList must be at least as long as the first bible's
                // name list.
                bookItem.setId(bookNumberList[i]);
            } else {
                bookItem.setId(i + 1);
            }
            if(chapterNumberList2 == null) {
                bookItem.setChapters(chapterNumberList1[i]);
            } else {
                // Uses the larger chapter count of the two bibles; a book missing from the shorter
                // second array counts as 0. For example, counts 150 and 151 give 151.
                bookItem.setChapters(Math.max(chapterNumberList1[i], i < chapterNumberList2.length ? chapterNumberList2[i] : 0));
            }
            StringBuilder bookName;
            if (bibleCode2 != null) {
                bookName = new StringBuilder((String) bookNameList1.get(i));
                // When the second name list is shorter, the remaining books keep only the first
                // bible's name.
                if (bookNameList2 != null && i < bookNameList2.size()) {
                    bookName.append("\n" + bookNameList2.get(i));
                }
            } else {
                bookName = new StringBuilder((String) bookNameList1.get(i));
            }
            bookItem.setName(bookName.toString());
            bookItem.setItemType(0);// book entry
            // Example with positional ids: i = 0 gives id 1, which is old; i = 39 gives id 40,
            // which is new; i = 65 gives id 66, which is new. With 73 names, i = 66 gives id 67,
            // which is deuterocanonical.
            if(bookItem.getId() < testamentIndex) {
                oldArray.add(bookItem);
            }else if (bookNameList1.size() > 66 && i >= 66){
                deuterocanonicalArray.add(bookItem);
            } else {
                newArray.add(bookItem);
            }
            // Every book is mapped here, even one whose group is not added below.
            bookNameMap.put(bookItem.getId(), bookItem.getName());
        }
        int bibleType = AudioLink.bibleMap.get(bibleCode1).getTestament();
        //check old Testament
        if(bibleType < 2) {
            BookItem fatherBook = new BookItem();
            StringBuilder showName = new StringBuilder();
            Object st1 = Util.getBuildConfigValue("OLD_TESTAMENT");
            Object st2 = Util.getBuildConfigValue("OLD_TESTAMENT_SECOND");
            if(st1 == null) {
                showName.append("Old Testament");
            } else {
                showName.append(st1);
            }
            if(st2 != null) {
                showName.append("\n" + st2);
            }
            fatherBook.setName(showName.toString());
            groupArray.add(fatherBook);
            // For a group header, the chapters field holds the number of books in that group.
            fatherBook.setChapters(oldArray.size());
            childArray.add(oldArray);
        }
        //check new Testament
        if(bibleType == 0) {
            BookItem fatherBook = new BookItem();
            StringBuilder showName = new StringBuilder();
            Object st1 = Util.getBuildConfigValue("NEW_TESTAMENT");
            Object st2 = Util.getBuildConfigValue("NEW_TESTAMENT_SECOND");
            if(st1 == null) {
                showName.append("New Testament");
            } else {
                showName.append(st1);
            }
            if(st2 != null) {
                showName.append("\n" + st2);
            }
            fatherBook.setName(showName.toString());
            groupArray.add(fatherBook);
            fatherBook.setChapters(newArray.size());
            childArray.add(newArray);
        }
        //Deuterocanonical
        if(bookNameList1.size() > 66) {
            BookItem fatherBook = new BookItem();
            StringBuilder showName = new StringBuilder();
            Object st1 = Util.getBuildConfigValue("DEUTEROCANONICAL");
            Object st2 = Util.getBuildConfigValue("DEUTEROCANONICAL_SECOND");
            if(st1 == null) {
                showName.append("Deuterocanonical");
            } else {
                showName.append(st1);
            }
            if(st2 != null) {
                showName.append("\n" + st2);
            }
            fatherBook.setName(showName.toString());
            groupArray.add(fatherBook);
            fatherBook.setChapters(deuterocanonicalArray.size());
            childArray.add(deuterocanonicalArray);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        // Jumps to a chapter only when both book_id and chapter_id extras are present.
        if(extras != null && extras.containsKey("book_id") && extras.containsKey("chapter_id")) {
            VerseManager.selectChapter(this, extras.getInt("book_id"), extras.getInt("chapter_id"));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so returning to the foreground repeats both checks. The network
        // check finishes asynchronously, after checkTTS has already run.
        checkNetwork();
        checkTTS();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    @Override
    protected void onDestroy() {
        // AudioPlayer goes on to the next chapter by itself; a new screen registers its own receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(messageReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first permission's result is checked; a denial shows a toast and requests
        // nothing again.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Toast.makeText(this,"Please enable storage permission in Android Setting.",Toast.LENGTH_LONG).show();
        }
    }
}
