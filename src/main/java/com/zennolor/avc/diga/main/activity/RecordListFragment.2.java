package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.main.utility.SwipeAndShareView;
import com.zennolor.avc.diga.moj.R;
import device.DeviceInfo;
import device.DeviceSession;
import app.dlc.DownloadTaskHandler;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import app.epg.model.CategoryInfo;
import model.RecorderInfo;
import app.epg.model.SceneInfo;
import record.DeviceRecord;
import app.remote.ApiRequestTask;
import app.remote.DigaApiClient;
import app.remote.RecordListRequest;
import remote.SearchConstants;
import app.ui.BackgroundWorker;

public class RecordListFragment extends Fragment implements View.OnClickListener {

	private RelativeLayout deviceSceneTabLayout;
	private RelativeLayout bottomLayout;
	private String[] defaultValues;
	private TableLayout recordTable;
	private TableLayout conditionTableB;
	private TableLayout channelSearchCondition;
	private FloatingButton floatingButton;
	private TableLayout sceneRecSearchCondition;
	private String currentKey;
	private TableLayout conditionTable;
	// Container layout in each tab
	private RelativeLayout programTabLayout;
	private RelativeLayout sceneTabLayout;
	private MOJApplication application = null;
	private DigaApiClient searchService = null;
	private DownloadTaskHandler downloadManager = null;
	private boolean isKeywordSearch = false;
	private boolean isCompact = false;
	private boolean isPaused = false;
	private SwipeAndShareView swipeShareView = null;
	private DeviceSession deviceSession = null;
	private final int itemTotal;
	private final int columnCount;
	private final int maxRetryCount;
	private AlertDialog dialog;
	private AlertDialog dialog2;
	private String sortKey;
	private final String fragmentTag;
	private FloatingButton searchButton;
	private Timer refreshTimer;
	private ApiRequestTask pageInfo;
	private BackgroundWorker programManager;
	private FrameLayout emptyContainer;
	private ListView resultList;
	private TextView messageView;
	private SwipeRefreshLayout swipeRefresh;
	private RecordListAdapter2 downloadAdapter;
	private RecordListAdapter categoryAdapter;
	private SceneSearchAdapter channelListAdapter;
	private LinearLayout contentLayout;
	private ArrayList<CategoryInfo> programItems;
	private ArrayList<RecordItem> downloadItems;
	private ArrayList<WeakReference<RecordItem>> itemRefs;
	private WeakReference<RecordItem> itemRef;
	private ImageView thumbnailView;
	// Param for searching request
	private String genreType;
	private String recorderId;
	private String dateFilter;
	private String periodType;
	private String durationType;
	private String channelKey;
	private int currentPosition;
	private int deviceIndex;
	private int lastTabIndex;
	private final int maxItemCount;
	private ArrayList<SceneInfo> channelItems;
	private String sceneRecorderId;
	private String keyword;
	private String cachedProgramQuery;
	private String broadcastType;
	private String currentSortKey;
	private int loadOffset;
	private int loadingPageId;
	private RecordActionListener listener;
	private DigaApiClient.ResponseListener responseListener;
	private final String defaultValue;
	private long lastUpdateTime;
	private AlertDialog errorDialog;
	private DownloadTaskHandler.TaskListener dialogListener;
	ArrayList<WeakReference<RecordItem>> pendingItemRefs;
	private int[] pageCounts;
	private int[] colWidths;
	private int[] cellCounts;
	private int[] margins;
	private int[] colorIds;
	private String[] optionKeys;
	private String[] optionNames;
	private String[] optionValues;
	private String[] crawlIds;
	private int[][] conditionLabelRes;
	private int[][] conditionValueRes;
	private int[][] buttonIdsA;

	private void removeAllTables() {
		recordTable.removeAllViews();
		conditionTableB.removeAllViews();
		channelSearchCondition.removeAllViews();
		sceneRecSearchCondition.removeAllViews();
		conditionTable.removeAllViews();
	}

	/**
	 * These static accessors let code outside the instance methods read and set the fragment's
	 * private fields.
	 */
	static TextView messageViewOf(RecordListFragment fragment) {
		return fragment.messageView;
	}

	static void assignProgramManager(RecordListFragment fragment, BackgroundWorker worker) {
		fragment.programManager = worker;
	}

	// Resets the counters and the search conditions to their defaults
	private void resetSearchConditions() {
		for (int i = 0; i < pageCounts.length; i++) {
			pageCounts[i] = 0;
		}
		for (int i = 0; i < colWidths.length; i++) {
			colWidths[i] = 0;
		}
		for (int i = 0; i < cellCounts.length; i++) {
			cellCounts[i] = 0;
		}
		for (int i = 0; i < margins.length; i++) {
			margins[i] = 0;
		}
		for (int i = 0; i < colorIds.length; i++) {
			colorIds[i] = 0;
		}
		String[] keys = optionKeys;
		keys[0] = RecordListRequest.AUTORESERVE_NO;
		keys[1] = RecordListRequest.DEFAULT_CHANNEL_TYPE;
		keys[2] = RecordListRequest.DEFAULT_PLAY;
		keys[3] = RecordListRequest.DEFAULT_EMPTY;
		keys[4] = RecordListRequest.DEFAULT_AUTORESERVE;
		keys[5] = RecordListRequest.DEFAULT_GENRE;
		keys[6] = RecordListRequest.SORT_KEY_DATE;
		keys[7] = RecordListRequest.SORT_ORDER_DESC;
		String[] names = optionNames;
		names[0] = RecordListRequest.AUTORESERVE_NO;
		names[1] = RecordListRequest.DEFAULT_CHANNEL_TYPE;
		names[2] = RecordListRequest.DEFAULT_PLAY;
		names[3] = RecordListRequest.DEFAULT_EMPTY;
		names[4] = RecordListRequest.DEFAULT_AUTORESERVE;
		names[5] = RecordListRequest.DEFAULT_GENRE;
		names[6] = RecordListRequest.SORT_KEY_DATE;
		names[7] = RecordListRequest.SORT_ORDER_DESC;
		String[] values = optionValues;
		values[0] = "0";
		values[1] = "1";
		values[2] = "";
		values[3] = "";
		values[4] = "";
		String[] ids = crawlIds;
		ids[0] = "0";
		ids[1] = "1";
		ids[2] = "";
		ids[3] = "";
		ids[4] = "";
	}

	static ArrayList downloadItemsOf(RecordListFragment fragment) {
		return fragment.downloadItems;
	}

	static void assignRefreshTimer(RecordListFragment fragment, Timer timer) {
		fragment.refreshTimer = timer;
	}

	/**
	 * Collapses the view vertically over 100 ms, but only if it is visible. Fill-after is off, so
	 * the view would snap back to full size. Setting GONE in onAnimationEnd keeps it hidden. The
	 * current tab's scroll state is then updated because the layout height changed.
	 */
	private void hideWithAnimation(final View view) {
		final Animation slide_bottom_to_top;
		if (view.getVisibility() == View.VISIBLE) {
			// The pivot defaults to the top-left corner, so the view shrinks toward its top edge.
			slide_bottom_to_top = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f);
			slide_bottom_to_top.setDuration(100);
			slide_bottom_to_top.setFillAfter(false);
			slide_bottom_to_top.setFillBefore(true);
			slide_bottom_to_top.setFillEnabled(true);
			slide_bottom_to_top
					.setAnimationListener(new Animation.AnimationListener() {

						@Override
						public void onAnimationStart(Animation animation) {

						}

						@Override
						public void onAnimationRepeat(Animation animation) {

						}

						@Override
						public void onAnimationEnd(Animation animation) {
							view.setVisibility(View.GONE);
							RecordListFragment fragment = RecordListFragment.this;
							callUpdateScrollState(fragment, tabHostOf(fragment)
									.getCurrentTab());
						}
					});

			view.startAnimation(slide_bottom_to_top);
		}
	}

	static RecordListAdapter2 downloadAdapterOf(RecordListFragment fragment) {
		return fragment.downloadAdapter;
	}

	static void assignItemRef(RecordListFragment fragment, WeakReference ref) {
		fragment.itemRef = ref;
	}

	/**
	 * Grows the view from zero height over 100 ms, and returns at once if it is already visible.
	 * It is made VISIBLE first so it is drawn while growing.
	 */
	private void showWithAnimation(final View view) {
		if (view.getVisibility() == View.VISIBLE) {
			return;
		}
		final Animation slide_bottom_to_top;
		view.setVisibility(View.VISIBLE);
		slide_bottom_to_top = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f);
		slide_bottom_to_top.setDuration(100);
		slide_bottom_to_top.setFillAfter(false);
		slide_bottom_to_top.setFillBefore(true);
		slide_bottom_to_top.setFillEnabled(true);
		view.startAnimation(slide_bottom_to_top);
		slide_bottom_to_top.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				RecordListFragment fragment = RecordListFragment.this;
				callUpdateScrollState(fragment, tabHostOf(fragment).getCurrentTab());
			}
		});
	}

	static FloatingButton floatingButtonOf(RecordListFragment fragment) {
		return fragment.floatingButton;
	}

	static void callUpdateRowView(RecordListFragment fragment, View view, int position) {
		fragment.updateRowView(view, position);
	}

	private String getProgramNameAt(int position) {
		List<DeviceRecord> programs = application.getItems();
		// A position past the end gives null. Negative positions are not checked.
		if (position >= programs.size())
			return null;
		return programs.get(position).program.getName();
	}

	static String currentKeyOf(RecordListFragment fragment) {
		return fragment.currentKey;
	}

	static void callShowInfoMessage(RecordListFragment fragment, String title, String message) {
		fragment.showInfoMessage(title, message);
	}

	// Returns the first non-zero task count found for the recorder's keys, or 0
	private int countDeviceTasks(DeviceInfo device, String recorderKey) {
		RecorderInfo recorder = application.getRecorder(recorderKey);
		// Only connected or registered recorders are counted, and any other recorder gives 0.
		// getRecorder must not return null here. Types are tried in RecorderInfo.TYPES order, and
		// null keys are skipped.
		if (recorder.isConnected() || recorder.isRegistered()) {
			int count = 0;
			for (int i = 0; i < RecorderInfo.TYPES.length; i++) {
				String key = recorder.getValue(RecorderInfo.TYPES[i]);
				if (key != null) {
					count = downloadManager.countTasks(device, key, 2);
					if (count != 0) {
						return count;
					}
				}
			}
			return count;
		}
		return 0;
	}

	static RelativeLayout bottomLayoutOf(RecordListFragment fragment) {
		return fragment.bottomLayout;
	}

	static void callShowErrorMessage(RecordListFragment fragment, String title, String message) {
		fragment.showErrorMessage(title, message);
	}

	// Cancels running requests and rebuilds the content of the given tab
	private void switchTab(int tab) {
		// Stop the previous tab's request and queued work before the lists they fill are cleared
		// below.
		if (pageInfo != null) {
			pageInfo.cancel();
			pageInfo = null;
		}
		if (programManager != null) {
			programManager.cancel();
			programManager = null;
		}
		prepareTab(tab);
		// A fresh worker is made on every switch because the old one was just cancelled. This
		// happens before any early return below.
		programManager = new BackgroundWorker(RecordListFragment.class.getSimpleName());
		if (tab == 0) {
			downloadItems.clear();
			itemRefs.clear();
			pendingItemRefs.clear();
			itemRef.clear();
			programItems.clear();
			channelItems.clear();
			// messageView, swipeRefresh and emptyContainer are shared by all three tabs. A view
			// can have only one parent, so every tab layout is emptied before one of them re-adds
			// them. Adding a view that is still attached elsewhere throws IllegalStateException.
			programTabLayout.removeAllViews();
			sceneTabLayout.removeAllViews();
			deviceSceneTabLayout.removeAllViews();
			emptyContainer.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.INVISIBLE);
			programTabLayout.addView(messageView);
			programTabLayout.addView(swipeRefresh);
			programTabLayout.addView(emptyContainer);
			searchButton.setVisibility(View.GONE);
			// The footer holds the loading indicator. The count check keeps repeated tab switches
			// from adding it twice.
			if (resultList.getFooterViewsCount() == 0) {
				resultList.addFooterView(contentLayout);
			}
			resultList.setAdapter(categoryAdapter);
			// An empty query sends no request and shows the input prompt instead.
			// cachedProgramQuery must be non-null here.
			if (cachedProgramQuery.equals(SearchConstants.EMPTY_KEYWORD)) {
				emptyContainer.setVisibility(View.INVISIBLE);
				if (resultList.isShown()) {
					resultList.setVisibility(View.INVISIBLE);
				}
				if (!messageView.isShown()) {
					messageView.setText(R.string.msg_search_inputpgmname);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				contentLayout.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
				resultList.setAdapter(categoryAdapter);
				programManager.post(new Runnable() {
					@Override
					public void run() {
						// Requests the first page of up to 50 entries from index 0.
						callRequestSearchPage(RecordListFragment.this, 50, 0);
					}
				});
			}
			updateFooterVisibility(0);
		} else if (tab == 1) {
			downloadItems.clear();
			itemRefs.clear();
			pendingItemRefs.clear();
			itemRef.clear();
			programItems.clear();
			channelItems.clear();
			programTabLayout.removeAllViews();
			sceneTabLayout.removeAllViews();
			deviceSceneTabLayout.removeAllViews();
			emptyContainer.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.INVISIBLE);
			sceneTabLayout.addView(messageView);
			sceneTabLayout.addView(swipeRefresh);
			sceneTabLayout.addView(emptyContainer);
			searchButton.setVisibility(View.VISIBLE);
			if (resultList.getFooterViewsCount() == 0) {
				resultList.addFooterView(contentLayout);
			}
			// Without a keyword search the recorded scene list is loaded. With one, an empty
			// keyword only shows the prompt.
			if (!isKeywordSearch) {
				contentLayout.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
				resultList.setAdapter(downloadAdapter);
				programManager.post(new Runnable() {
					@Override
					public void run() {
						assignSceneListType(RecordListFragment.this, RecordListRequest.SCENE_LIST_RECORDED);
						callRequestSceneList(RecordListFragment.this, 50, 0);
					}
				});
			} else if (keyword.equals("")) {
				emptyContainer.setVisibility(View.INVISIBLE);
				if (resultList.isShown()) {
					resultList.setVisibility(View.INVISIBLE);
				}
				if (!messageView.isShown()) {
					messageView.setText(R.string.msg_search_inputscene);
					messageView.setVisibility(View.VISIBLE);
				}
			} else {
				contentLayout.findViewById(R.id.program_loading).setVisibility(View.GONE);
				resultList.setAdapter(channelListAdapter);
				programManager.post(new Runnable() {
					@Override
					public void run() {
						// Tab 1 passes "0" and tab 2 passes "1" as the search target for the same
						// scene search.
						assignSearchTarget(RecordListFragment.this, "0");
						callSearchScene(RecordListFragment.this, 300);
					}
				});
			}
			updateFooterVisibility(1);
		} else if (tab == 2) {
			downloadItems.clear();
			itemRefs.clear();
			pendingItemRefs.clear();
			itemRef.clear();
			programItems.clear();
			channelItems.clear();
			programTabLayout.removeAllViews();
			sceneTabLayout.removeAllViews();
			deviceSceneTabLayout.removeAllViews();
			emptyContainer.setVisibility(View.VISIBLE);
			resultList.setVisibility(View.INVISIBLE);
			messageView.setVisibility(View.INVISIBLE);
			deviceSceneTabLayout.addView(messageView);
			deviceSceneTabLayout.addView(swipeRefresh);
			deviceSceneTabLayout.addView(emptyContainer);
			searchButton.setVisibility(View.VISIBLE);
			// Look for a recorder that is able to search scenes
			ArrayList<RecorderInfo> recorders = application.getRecorders(true);
			boolean found = false;
			// A recorder qualifies only when its status is non-null, not "0", and it supports
			// scene search. One qualifying recorder is enough.
			for (int i = 0; i < recorders.size(); i++) {
				String status = application.getRecorderStatus(recorders.get(i).id);
				if (status != null && !status.equals("0") && recorders.get(i).supportsSceneSearch()) {
					found = true;
					break;
				}
			}
			// With no qualifying recorder the no-recorder message is shown. The method returns
			// before the footer is added or updateFooterVisibility(2) runs.
			if (!found) {
				showNoRecorderMessage(true);
				return;
			}
			if (resultList.getFooterViewsCount() == 0) {
				resultList.addFooterView(contentLayout);
			}
			if (!isKeywordSearch) {
				// A recorder picked in the conditions must itself support scene search. The
				// default empty value skips this check. recorderId must be non-null.
				if (!recorderId.equals(RecordListRequest.DEFAULT_EMPTY)
						&& !application.getRecorder(recorderId).supportsSceneSearch()) {
					showNoRecorderMessage(false);
					return;
				}
				contentLayout.findViewById(R.id.program_loading).setVisibility(View.VISIBLE);
				resultList.setAdapter(downloadAdapter);
				programManager.post(new Runnable() {
					@Override
					public void run() {
						assignSceneListType(RecordListFragment.this, RecordListRequest.SCENE_LIST_RECORDER);
						callRequestSceneList(RecordListFragment.this, 50, 0);
					}
				});
			} else {
				// In keyword mode the scene recorder is checked instead. An empty string means
				// none was picked.
				if (!sceneRecorderId.equals("")
						&& !application.getRecorder(sceneRecorderId).supportsSceneSearch()) {
					showNoRecorderMessage(false);
					return;
				}
				if (keyword.equals("")) {
					emptyContainer.setVisibility(View.INVISIBLE);
					if (resultList.isShown()) {
						resultList.setVisibility(View.INVISIBLE);
					}
					if (!messageView.isShown()) {
						messageView.setText(R.string.msg_search_inputscene);
						messageView.setVisibility(View.VISIBLE);
					}
				} else {
					contentLayout.findViewById(R.id.program_loading).setVisibility(View.GONE);
					resultList.setAdapter(channelListAdapter);
					programManager.post(new Runnable() {
						@Override
						public void run() {
							assignSearchTarget(RecordListFragment.this, "1");
							callSearchScene(RecordListFragment.this, 300);
						}
					});
				}
			}
			updateFooterVisibility(2);
		}
	}

	static ArrayList channelItemsOf(RecordListFragment fragment) {
		return fragment.channelItems;
	}

	static void callHandleItemView(RecordListFragment fragment, View view) {
		fragment.handleItemView(view);
	}

	private void requestSearchPage(int sendCount, final int startIndex) {
		// Index 0 starts a new list, so the offset is reset.
		if (startIndex == 0) {
			loadOffset = 0;
		}

		pageInfo = searchService.startDeviceRequest(sendCount, startIndex, cachedProgramQuery, broadcastType, currentSortKey, new DigaApiClient.InfoCallback2() {
			@Override
			public void onResult(int result, final String errCode,
								 final String code, final String message, final int total,
								 final int count,
								 final ArrayList<CategoryInfo> entries) {
				final RecordListFragment fragment = RecordListFragment.this;
				// The reply can arrive after the fragment is detached or inactive. It then returns
				// without touching any view, counter or list.
				if (fragment.isDetached() || fragment.getActivity() == null || !fragment.isActive()) return;
				Activity act;
				Runnable resultPage;
				if (result == 1) {
					if (errCode.equals("OK")) {
						assignTotalCount(fragment, total);
						// The loaded count marks the end of this page. For example, startIndex 50
						// plus count 50 gives 100. With a total of 100 the loading footer is
						// hidden.
						assignLoadedCount(fragment, startIndex + count);
						if (count > 0) {
							// Entries are appended, so earlier pages stay in the list. A fresh
							// search relies on switchTab having cleared programItems.
							for (int i = 0; i < entries.size(); i++) {
								CategoryInfo cat = entries.get(i);
								programItemsOf(fragment).add(cat);
							}
							if (loadedCountOf(fragment) == totalCountOf(fragment)) {
								contentLayoutOf(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
							}
							act = fragment.getActivity();
							resultPage = new Runnable() {
								@Override
								public void run() {
									if (emptyContainerOf(fragment).isShown()) {
										emptyContainerOf(fragment).setVisibility(View.INVISIBLE);
									}
									if (!resultListOf(fragment).isShown()) {
										resultListOf(fragment).setVisibility(View.VISIBLE);
									}
									if (messageViewOf(fragment).isShown()) {
										messageViewOf(fragment).setVisibility(View.INVISIBLE);
									}
									categoryAdapterOf(fragment).notifyDataSetChanged();
									resultListOf(fragment).invalidate();
								}
							};
						} else {
							act = fragment.getActivity();
							resultPage = new Runnable() {
								@Override
								public void run() {
									contentLayoutOf(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
									if (emptyContainerOf(fragment).isShown()) {
										emptyContainerOf(fragment).setVisibility(View.INVISIBLE);
									}
									if (resultListOf(fragment).isShown()) {
										resultListOf(fragment).setVisibility(View.INVISIBLE);
									}
									if (!messageViewOf(fragment).isShown()) {
										messageViewOf(fragment).setText(R.string.allreclist_noprograms);
										messageViewOf(fragment).setVisibility(View.VISIBLE);
									}
								}
							};
						}
					} else {
						// The server's message is shown when present. The generic search failure
						// text is used when it is null or empty.
						if (message != null && !message.isEmpty()) {
							callShowErrorMessage(fragment, null, message);
						} else {
							callShowErrorMessage(fragment, null, fragment.getString(R.string.error_searchpgm_failed));
						}
						act = fragment.getActivity();
						resultPage = new Runnable() {
							@Override
							public void run() {
								contentLayoutOf(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
								if (emptyContainerOf(fragment).isShown()) {
									emptyContainerOf(fragment).setVisibility(View.INVISIBLE);
								}
								// On failure, pages already loaded stay visible. The no-programs
								// message appears only when the adapter is empty.
								if (categoryAdapterOf(fragment).getCount() == 0) {
									if (resultListOf(fragment).isShown()) {
										resultListOf(fragment).setVisibility(View.INVISIBLE);
									}
									if (!messageViewOf(fragment).isShown()) {
										messageViewOf(fragment).setText(R.string.allreclist_noprograms);
										messageViewOf(fragment).setVisibility(View.VISIBLE);
									}
								}
							}
						};
					}
				} else if (result == 3) {
					// Result 3 leaves the UI as it is and posts nothing.
					return;
				} else {
					callShowErrorMessage(fragment, null, fragment.getString(R.string.error_searchpgm_failed));
					act = fragment.getActivity();
					resultPage = new Runnable() {
						@Override
						public void run() {
							contentLayoutOf(fragment).findViewById(R.id.program_loading).setVisibility(View.GONE);
							if (emptyContainerOf(fragment).isShown()) {
								emptyContainerOf(fragment).setVisibility(View.INVISIBLE);
							}
							if (categoryAdapterOf(fragment).getCount() == 0) {
								if (resultListOf(fragment).isShown()) {
									resultListOf(fragment).setVisibility(View.INVISIBLE);
								}
								if (!messageViewOf(fragment).isShown()) {
									messageViewOf(fragment).setText(R.string.allreclist_noprograms);
									messageViewOf(fragment).setVisibility(View.VISIBLE);
								}
							}
						}
					};
				}

				// Every branch that reaches here has set both act and resultPage. The view changes
				// inside resultPage are run on the UI thread.
				act.runOnUiThread(resultPage);
			}
		});
	}
}
