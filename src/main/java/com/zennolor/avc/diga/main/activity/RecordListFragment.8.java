package com.zennolor.avc.diga.main.activity;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;

import dmr.control.DmrController;
import app.dlc.DownloadTaskHandler;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import app.epg.model.CategoryInfo;
import app.epg.model.SceneInfo;
import remote.BaseApiRequest;
import remote.RemoteApi;
import remote.StatusMonitor;
import app.ui.TabView;

/**
 * Fragment with three tabs (program, rec, channel) that share one search box, one result list, a
 * search panel toggle and floating buttons. All UI wiring is done in onCreateView.
 */
public class RecordListFragment extends Fragment implements View.OnClickListener {

    /**
     * Tab indices must match the order in which onCreateView adds the tabs: 0 program, 1 rec, 2
     * channel.
     */
    private static final int PGM = 0;
    private static final int REC = 1;
    private static final int CHANNEL = 2;
    /**
     * Debounce delay in milliseconds. A search from typing runs 2000 ms after the last text
     * change.
     */
    private static final int REFRESH_INTERVAL = 2000;

    private DownloadTaskHandler downloadManager = null;
    private RemoteApi searchService = null;

    private MOJApplication application = null;
    private StatusMonitor playbackController = null;
    private DmrController dataManager = null;
    private TableLayout recordTable;
    private TableLayout recSearchCondition;

    private TextView messageView;
    private int currentIndex;
    private ListView resultList;
    private FrameLayout loadingLayout;
    private LinearLayout contentLayout;
    private LinearLayout footerLayout;

    private String channelKey;
    private final int pageSize;
    private final int columnCount;

    private RecListAdapter downloadAdapter;
    private ProgramListAdapter categoryAdapter;

    private BaseApiRequest cachedPage;
    private BaseApiRequest pageInfo;

    private String broadcastType;
    private String durationType;
    private String searchKeyword;

    private View anchorView;
    private TabHost tabHost;
    private TabWidget tabWidget;
    private String currentKey;
    private RelativeLayout bottomPanel;

    private DmrController.IdListener pendingRequest;

    private boolean enabled = true;
    private boolean isPaused = false;

    private RelativeLayout footerRoot;
    private ImageView thumbnailView;

    private RelativeLayout footerLayout2;

    private ArrayList<CategoryInfo> programItems;
    private String programSearchText;
    private ArrayList<RecItem> downloadItems;

    private TableLayout sceneRecSearchCondition;
    private TableLayout channelSearchCondition;
    private RelativeLayout contentLayout2;
    private ChannelListAdapter channelListAdapter;
    private Button searchButton;
    private ArrayList<SceneInfo> channelItems;
    private String cachedProgramQuery;
    private TableLayout conditionTable;
    private EditText searchEdit;

    private ImageView leftArrow;
    private ImageView crawlIcon;

    private FloatingButton fab;

    private ArrayList<SceneItem> sceneItems;
    private ImageView prevIcon;
    private SwipeAndShareView swipeShareView = null;
    private WeakReference<RecItem> itemRef;

    private boolean busy = false;
    private FloatingButton floatingButton;

    private RelativeLayout crawlingLayout;
    private AlertDialog dialog;
    private final String errorCodeKey;
    private RelativeLayout firstPanel;
    private RelativeLayout recTabLayout;
    private RelativeLayout conditionLayout;
    private final String defaultValue;
    private final String keyPrefix;
    /**
     * Size in dip for all three tab titles.
     */
    private float titleTextSize = 15;
    private int listPosition;

    private SwipeRefreshLayout swipeRefresh;

    private RemoteApi.StatusCallback statusCallback;
    private RemoteApi.RecordCallback recordCallback;

    private SwipeAndShareView.EventListener swipeListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_allreclist, container, false);
        anchorView = view;
        application = ((MOJApplication) getActivity().getApplication());
        searchService = application.getDownloader();
        dataManager = application.getNotifier();
        downloadManager = application.getPairs();
        playbackController = application.getTitleManager();
        leftArrow = view.findViewById(R.id.wal_menu_img);
        leftArrow.setOnClickListener(RecordListFragment.this);
        crawlIcon = view.findViewById(R.id.wal_update_img);
        crawlIcon.setOnClickListener(RecordListFragment.this);
        crawlingLayout = view.findViewById(R.id.wal_crawling);
        recordTable = view.findViewById(R.id.pgm_search_condition);
        recSearchCondition = view.findViewById(R.id.allrec_rec_search_condition);
        channelSearchCondition = view.findViewById(R.id.allrec_channel_search_condition);
        sceneRecSearchCondition = view.findViewById(R.id.scene_rec_search_condition);
        conditionTable = view.findViewById(R.id.scene_channel_search_condition);
        // This sets the soft input mode on the whole activity window, not only this fragment, so
        // the layout does not resize or pan when the keyboard opens.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        searchEdit = view.findViewById(R.id.edit_text);
        searchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Hide the keyboard as soon as the search box loses focus.
                if (!hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {
                // Exactly one text change is swallowed after setBusy(true), which the
                // return-screen tap sets. The flag is cleared here so the next change runs
                // normally.
                if (isBusy(RecordListFragment.this)) {
                    setBusy(RecordListFragment.this, false);
                    return;
                }
                // Each change restarts the countdown, so only the last of a burst of keystrokes
                // triggers a search.
                if (getRefreshTimer(RecordListFragment.this) != null) {
                    getRefreshTimer(RecordListFragment.this).cancel();
                    getRefreshTimer(RecordListFragment.this).purge();
                    setRefreshTimer(RecordListFragment.this, null);
                }
                // Start to refresh timer after text data added
                setRefreshTimer(RecordListFragment.this, new Timer());
                // TimerTask runs on the timer's own thread, not the UI thread, so all view work is
                // posted through getHandler.
                getRefreshTimer(RecordListFragment.this).schedule(new TimerTask() {
                    @Override
                    public void run() {
                        getHandler(RecordListFragment.this).post(new Runnable() {
                            @Override
                            public void run() {
                                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                                // Empty text refreshes the tab content first. The empty string is
                                // then still stored below.
                                if (getSearchEdit(RecordListFragment.this).getText().length() == 0) {
                                    updateTabContent(RecordListFragment.this, tabIndex);
                                }
                                String stringText = getSearchEdit(RecordListFragment.this).getText().toString();
                                // Unlike Enter and the search button, the debounced search writes
                                // the text to all three search values, whatever the tab or scene
                                // mode.
                                setKeywordType(RecordListFragment.this, stringText);
                                setKeyword(RecordListFragment.this, stringText);
                                setSearchText(RecordListFragment.this, stringText);

                                updatePageNumber(RecordListFragment.this, tabIndex);
                            }
                        });
                    }
                }, REFRESH_INTERVAL);
            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2,
                                      int arg3) {
                // The icon only changes when the text length crosses between 0 and 1 or more.
                // Empty text keeps just the left search icon.
                if (cs.length() >= 1) {
                    loadSearchIcons(RecordListFragment.this);
                } else {
                    getSearchEdit(RecordListFragment.this).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_m, 0, 0, 0);
                }
            }
        });
        searchEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN of Enter is handled and consumed. ACTION_UP and other keys fall
                // through to the default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                    // The program tab uses the search text. The other tabs use the keyword in
                    // scene mode and the keyword type otherwise. A pending debounce timer is left
                    // running here.
                    if (tabIndex == 0) {
                        setSearchText(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                    } else {
                        if (isSceneMode(RecordListFragment.this)) {
                            setKeyword(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                        } else {
                            setKeywordType(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                        }
                    }

                    // While the no-result layout is shown, submitting also closes it and resets
                    // the toggle icon.
                    if (getNoResultLayout(RecordListFragment.this).isShown()) {
                        initSwipeArea(RecordListFragment.this, getNoResultLayout(RecordListFragment.this));
                        getSearchIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                    }
                    return true;
                }
                return false;
            }
        });
        searchEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // With empty text the touch is not consumed, so normal cursor and focus handling
                // runs.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (getSearchEdit(RecordListFragment.this).getText().toString().length() < 1) {
                        return false;
                    } else {
                        // Index 2 of getCompoundDrawables is the right drawable. It is read only
                        // when the text is non-empty, after loadSearchIcons has run.
                        loadSearchIcons(RecordListFragment.this);
                    }

                    // Touch on the right-hand drawable clears the text
                    if (motionEvent.getRawX() >= getSearchEdit(RecordListFragment.this).getRight() -
                            getSearchEdit(RecordListFragment.this).getCompoundDrawables()[2]
                                    .getBounds()
                                    .width()) {
                        // Clearing the text fires afterTextChanged, which schedules a debounced
                        // search with the empty text.
                        getSearchEdit(RecordListFragment.this).getEditableText().clear();
                        return true;
                    }
                    return false;
                }
                return false;
            }
        });
        searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_search_m, 0, 0, 0);
        // Search button
        searchButton = view.findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while isInteractive reports false.
                if (!isInteractive(RecordListFragment.this))
                    return;
                // Cancel the pending debounce timer so the typed text is not searched a second
                // time after this immediate search.
                if (getRefreshTimer(RecordListFragment.this) != null) {
                    getRefreshTimer(RecordListFragment.this).cancel();
                    getRefreshTimer(RecordListFragment.this).purge();
                    setRefreshTimer(RecordListFragment.this, null);
                }
                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                if (tabIndex == 0) {
                    setSearchText(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                } else {
                    if (isSceneMode(RecordListFragment.this)) {
                        setKeyword(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                    } else {
                        setKeywordType(RecordListFragment.this, getSearchEdit(RecordListFragment.this).getText().toString());
                    }
                }
                updatePageNumber(RecordListFragment.this, tabIndex);
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                if (getNoResultLayout(RecordListFragment.this).isShown()) {
                    initSwipeArea(RecordListFragment.this, getNoResultLayout(RecordListFragment.this));
                    getSearchIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                }
            }
        });
        contentLayout2 = view.findViewById(R.id.search_box);
        footerLayout2 = view.findViewById(R.id.search_condition);
        sceneItems = new ArrayList<SceneItem>();
        prevIcon = view.findViewById(R.id.search_select_img);
        // Toggles the search panel. When the no-result layout is shown, the tap closes it and
        // shows btn_net_switch. Otherwise it opens the panel for the current tab and shows
        // btn_net_switch2.
        prevIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                if (getNoResultLayout(RecordListFragment.this).isShown()) {
                    initSwipeArea(RecordListFragment.this, getNoResultLayout(RecordListFragment.this));
                    getSearchIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch));
                } else {
                    // The search view is rebuilt only when there are no scene items yet.
                    if (getSceneItems(RecordListFragment.this).size() == 0) {
                        refreshSearchView(RecordListFragment.this);
                    }
                    showPanelIndex(RecordListFragment.this, tabIndex);
                    setupRefreshView(RecordListFragment.this, getNoResultLayout(RecordListFragment.this));
                    getSearchIcon(RecordListFragment.this).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.btn_net_switch2));
                }
            }
        });
        footerRoot = view.findViewById(R.id.return_screen);
        thumbnailView = view.findViewById(R.id.return_screen_img);
        thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                getToolbarPanel(RecordListFragment.this).setVisibility(View.GONE);
                // Set before onReturnScreenClick so the next text change in the search box is
                // ignored.
                setBusy(RecordListFragment.this, true);
                getListener(RecordListFragment.this).onReturnScreenClick();
            }
        });
        tabHost = view.findViewById(R.id.tabHost);
        // setup() must run before addTab when the TabHost comes from a layout instead of a
        // TabActivity.
        tabHost.setup();
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(getString(R.string.tab_program));
        // The indicator labels and sort images given here are replaced further down by the tab
        // titles and hidden.
        tabSpec.setIndicator(new TabView(getActivity(), getString(R.string.date),R.drawable.sort_desc));
        tabSpec.setContent(R.id.program_tab);
        tabHost.addTab(tabSpec);

        //Here add second tab
        tabSpec = tabHost.newTabSpec(getString(R.string.tab_rec));
        tabSpec.setIndicator(new TabView(getActivity(), getString(R.string.title),R.drawable.sort_desc));
        tabSpec.setContent(R.id.rec_tab);
        tabHost.addTab(tabSpec);

        tabSpec = tabHost.newTabSpec(getString(R.string.tab_channel));
        tabSpec.setIndicator(new TabView(getActivity(), getString(R.string.title),R.drawable.sort_desc));
        tabSpec.setContent(R.id.channel_tab);
        tabHost.addTab(tabSpec);

        // The fragment opens on the rec tab (index 1).
        tabHost.setCurrentTab(1);
        tabWidget = tabHost.getTabWidget();
        // disable the strip
        tabWidget.setStripEnabled(false);

        //disable the divider line
        tabWidget.setShowDividers(TabWidget.SHOW_DIVIDER_NONE);
        firstPanel = view.findViewById(R.id.program_tab);
        recTabLayout = view.findViewById(R.id.rec_tab);
        conditionLayout = view.findViewById(R.id.channel_tab);

        // The tab views are not focusable, so they take no key focus away from the search box.
        tabWidget.getChildTabViewAt(0).setFocusable(false);
        tabWidget.getChildTabViewAt(1).setFocusable(false);
        tabWidget.getChildTabViewAt(2).setFocusable(false);

        tabWidget.getChildTabViewAt(0).findViewById(R.id.tab_sort_img).setVisibility(View.GONE);
        tabWidget.getChildTabViewAt(1).findViewById(R.id.tab_sort_img).setVisibility(View.GONE);
        tabWidget.getChildTabViewAt(2).findViewById(R.id.tab_sort_img).setVisibility(View.GONE);


        TextView tv = tabWidget.getChildTabViewAt(0).findViewById(R.id.tab_title);
        tv.setText(R.string.tab_program);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,titleTextSize);
        tv = tabWidget.getChildTabViewAt(1).findViewById(R.id.tab_title);
        tv.setText(R.string.tab_rec);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,titleTextSize);
        tv = tabWidget.getChildTabViewAt(2).findViewById(R.id.tab_title);
        tv.setText(R.string.tab_channel);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,titleTextSize);
        // Switch tabs only when the touch is released inside the tab
        tabWidget.getChildTabViewAt(0).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (0 < event.getX() &&
                            event.getX() < v.getWidth() &&
                            0 < event.getY() &&
                            event.getY() < v.getHeight()) {
                        showPanelIndex(RecordListFragment.this, PGM);
                        updateTabContent(RecordListFragment.this, PGM);
                        updatePageNumber(RecordListFragment.this, PGM);
                        getTabHost(RecordListFragment.this).setCurrentTab(PGM);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(1).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (0 < event.getX() &&
                            event.getX() < v.getWidth() &&
                            0 < event.getY() &&
                            event.getY() < v.getHeight()) {
                        showPanelIndex(RecordListFragment.this, REC);
                        updateTabContent(RecordListFragment.this, REC);
                        updatePageNumber(RecordListFragment.this, REC);
                        getTabHost(RecordListFragment.this).setCurrentTab(REC);
                    }
                    return true;
                }
                return false;
            }
        });
        tabWidget.getChildTabViewAt(2).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (0 < event.getX() &&
                            event.getX() < v.getWidth() &&
                            0 < event.getY() &&
                            event.getY() < v.getHeight()) {
                        showPanelIndex(RecordListFragment.this, CHANNEL);
                        updateTabContent(RecordListFragment.this, CHANNEL);
                        updatePageNumber(RecordListFragment.this, CHANNEL);
                        getTabHost(RecordListFragment.this).setCurrentTab(CHANNEL);
                    }
                    return true;
                }
                return false;
            }
        });

        swipeShareView = view.findViewById(R.id.swipe_and_share_view_on_allrecList);
        swipeShareView.setEventListener(swipeListener);
        fab = view.findViewById(R.id.allrec_renderer_control_button);
        fab.setContent(0, getString(R.string.play_control), R.drawable.fbtn_control_m);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getListener(RecordListFragment.this).onRendererControlClick(getCurrentKey(RecordListFragment.this));
            }
        });
        loadingLayout = view.findViewById(R.id.program_loading);
        resultList = view.findViewById(R.id.program_list);

        // Every touch is also forwarded to the swipe-and-share view. While loading, events are
        // consumed so the list does not scroll. The first UP, CANCEL or OUTSIDE then clears
        // loading, re-enables the scrollbar and consumes that event.
        resultList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent mE) {
                // Runs on every touch event, not only on ACTION_DOWN.
                refreshPanels(RecordListFragment.this);
                getSwipeShareView(RecordListFragment.this).onTouch(null, mE);
                if (mE.getAction() == MotionEvent.ACTION_UP ||
                        mE.getAction() == MotionEvent.ACTION_CANCEL ||
                        mE.getAction() == MotionEvent.ACTION_OUTSIDE
                ) {
                    if (isLoading(RecordListFragment.this)) {
                        setLoading(RecordListFragment.this, false);
                        getListView(RecordListFragment.this).setVerticalScrollBarEnabled(true);
                        return true;
                    } else {

                        return false;
                    }
                }
                return isLoading(RecordListFragment.this);
            }
        });
        messageView = view.findViewById(R.id.program_nocontents);
        floatingButton = view.findViewById(R.id.allrec_scenesearch_button);
        floatingButton.setContent(3, getString(R.string.disp_scenesearch), R.drawable.btn_search_w);
        // Toggles scene mode. The label always names the other mode: entering scene mode shows
        // disp_programsearch, and leaving it shows disp_scenesearch again.
        floatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPanels(RecordListFragment.this);
                int tabIndex = getTabHost(RecordListFragment.this).getCurrentTab();
                if (!isSceneMode(RecordListFragment.this)) {
                    getFloatingButton(RecordListFragment.this).setContent(3, getString(R.string.disp_programsearch),
                            R.drawable.btn_search_w);
                    setSceneMode(RecordListFragment.this, true);

                } else {
                    getFloatingButton(RecordListFragment.this).setContent(3, getString(R.string.disp_scenesearch),
                            R.drawable.btn_search_w);
                    setSceneMode(RecordListFragment.this, false);
                }

                // If the no-result layout is open, it is refreshed for the current tab before the
                // content is reloaded.
                if (getNoResultLayout(RecordListFragment.this).isShown()) {
                    showPanelIndex(RecordListFragment.this, tabIndex);
                }

                updateTabContent(RecordListFragment.this, tabIndex);

                updatePageNumber(RecordListFragment.this, tabIndex);
            }
        });
        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        downloadAdapter = new RecListAdapter(getActivity().getApplicationContext(), downloadItems);
        categoryAdapter = new ProgramListAdapter(getActivity().getApplicationContext(), programItems);
        channelListAdapter = new ChannelListAdapter(getActivity().getApplicationContext(), channelItems);

        // Whichever adapter changes, the scroll state is recomputed for the tab that is current at
        // that moment.
        downloadAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateScrollState(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
            }
        });
        categoryAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateScrollState(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
            }
        });
        channelListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                updateScrollState(RecordListFragment.this, getTabHost(RecordListFragment.this).getCurrentTab());
            }
        });

        bottomPanel = view.findViewById(R.id.error_status);
        bottomPanel.findViewById(R.id.error_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getListener(RecordListFragment.this).onErrorTextClick();
            }
        });
        bottomPanel.findViewById(R.id.error_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any exception, such as a tag that is not a String, is swallowed, so the close
                // tap then does nothing. A null tag is passed on to onErrorCloseClick.
                try {
                    RelativeLayout relativeLayout = getEmptyLayout(RecordListFragment.this);
                    String tag = (String) relativeLayout.getTag();
                    getListener(RecordListFragment.this).onErrorCloseClick(tag);
                } catch (Exception e) {
                }
            }
        });

        // Inflated with a null parent, so it is not attached here and the layout_* attributes of
        // its root are not applied.
        contentLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.pgmsearch_footer, null);
        footerLayout = view.findViewById(R.id.unmovable_footer);
        return view;
    }
}
