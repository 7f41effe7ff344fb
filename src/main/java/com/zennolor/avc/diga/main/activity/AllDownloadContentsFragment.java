/*
 * Shows the downloaded content records held by the app's DownloadTaskHandler as a list, placed
 * under two tabs that sort by date or by title. Tapping the tab that is already selected switches
 * that sort between ascending and descending. Each row shows a download, progress or error button
 * depending on its state, and task callbacks from the handler keep those row states up to date. A
 * bar at the top shows the first failed, still-current transaction reported by StatusMonitor.
 * onCreateView must build the views before activate is called, and each activate registers three
 * listeners that unregisterListeners removes again.
 */
package com.zennolor.avc.diga.main.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import dmr.control.DmrController;
import app.epg.model.MediaInfo;
import app.epg.model.OptionList;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.remote.StatusMonitor;
import app.ui.AppUtils;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.ui.TabView;
import app.ui.WebDialogBuilder;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Fragment that hosts the list. It listens for tab changes itself, so that onTabChanged can move
 * the single list view into the container of whichever tab is selected.
 */
public class AllDownloadContentsFragment extends Fragment implements TabHost.OnTabChangeListener {
    /**
     * Taken from the hosting activity in onCreateView. It supplies the download handler, DMR
     * controller, status monitor, the known devices and their option lists.
     */
    private MOJApplication app = null;

    /**
     * The three collaborators below are fetched from app in onCreateView, so any method that uses
     * them needs onCreateView to have run first.
     */
    private DownloadTaskHandler downloadTaskHandler = null;
    private DmrController dmrController = null;
    private StatusMonitor statusMonitor = null;

    private ListView listView = null;
    private ContentsAdapter adapter = null;
    /**
     * The one list that both the fragment and the adapter read. The adapter overrides getItem and
     * getCount to index it directly, so every change to it must be followed by
     * notifyDataSetChanged for the rows to match.
     */
    private ArrayList<ListItem> items = null;
    private TextView emptyText = null;

    /**
     * Floating button that is visible only while the DMR controller reports a non-zero id. See
     * visibilityListener.
     */
    private FloatingButton controlButton;

    private TabHost tabHost;
    private RelativeLayout dateTab;
    private RelativeLayout titleTab;
    private TabWidget tabWidget;

    private int selectedTabColor;
    private int unselectedTabColor;
    /**
     * Tab title size, applied in DIP units in onCreateView.
     */
    private float textSize = 15;
    private final int dateTabIndex = 0;
    private final int titleTabIndex = 1;
    /**
     * sortState only ever toggles between these two values: the initial state means descending,
     * and the asc state means ascending.
     */
    private final int initialSortState = 0;
    private final int ascSortState = 1;

    private final String dateSortKey = "date";
    private final String titleSortKey = "title";
    private final String ascOrder = "asc";
    private final String descOrder = "desc";
    /**
     * Holds the deviceId passed to activate rather than a sort field. The control button hands it
     * to showControl, and unregisterListeners clears it to null.
     */
    private String sortKey;

    private int sortState = initialSortState;

    /**
     * A null dialog field means no dialog of that kind is showing. The create paths use this to
     * avoid stacking a second dialog, and onStop closes whatever is still open.
     */
    private MessageDialog copyOnceDialog = null;
    private MessageDialog confirmDialog = null;
    private AlertDialog errorDialog = null;

    private LoadingDialog loadingDialog = null;
    /**
     * The last dialog opened from a row's overflow menu, either the submenu or the delete
     * confirmation that replaces it.
     */
    private AlertDialog currentDialog = null;

    /**
     * True from activate until unregisterListeners. It does not follow loadList, which runs to
     * completion without ever changing it.
     */
    private boolean loading = false;
    private final String noneId = "0";
    /**
     * One timestamp shared by every row button, so a tap on any row blocks taps on all rows for
     * the next 500 ms.
     */
    private long lastClickTime = 0;
    /**
     * Error bar whose tag carries the id of the transaction it is showing. onTransactionDone and
     * the close button both read that tag.
     */
    private RelativeLayout errorStatusView = null;

    /**
     * Must be set through setListener before the user can tap anything, because the click handlers
     * call it without a null check.
     */
    private ContentsListener listener = null;

    /**
     * Callbacks to the host: content info reset, error dismissal and detail, playback of a row,
     * and the renderer control screen.
     */
    public interface ContentsListener {
        void setContentInfo(ConnectionState cs);

        void dismissError2(String transactionId);

        void playItem(MediaItem mi, int programId);

        void showControl(String sortKey);

        void openErrorDetail();
    }

    /**
     * ダウンロードコンテンツマネージャのイベントリスナ
     */
    private DownloadTaskHandler.TaskListener contentsListener = new DownloadTaskHandler.TaskListener() {

        // Can arrive off the main thread, so the UI refresh is posted to the main looper, while
        // the fields of the matching ListItem are written here on the caller's thread. Every item
        // whose programId matches is updated. The refresh is posted only when the row is currently
        // bound, which findViewWithTag detects through the ListItem tag that getView sets. A row
        // that is not bound picks up the live state from findTaskById the next time it is bound.
        @Override
        public void onTaskUpdated(int programId, MediaItem item, int state, int progress, String errorMessage) {
            for (int i = 0; i < items.size(); i++) {
                ListItem d = items.get(i);
                if (d.programId == programId) {
                    d.state = state;
                    d.progress = progress;
                    d.errorMessage = errorMessage;
                    // ListItem does not override equals, so the match is by identity with the
                    // ListItem that getView stored as the row tag.
                    View row = listView.findViewWithTag(d);
                    if (row != null) {
                        postToMainThread(new Runnable() {
                            @Override
                            public void run() {
                                adapter.notifyDataSetChanged();
                                listView.invalidate();
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * DmrController リスナ
     */
    private DmrController.IdListener visibilityListener = new DmrController.IdListener() {
        // Any non-zero DMR id shows the control button, and 0 removes it from the layout with
        // GONE.
        @Override
        public void onIdChanged(int dmrId) {
            controlButton.setVisibility(dmrId != 0 ? View.VISIBLE : View.GONE);
        }
    };

    /**
     * ステータスモニタ リスナ
     */
    private StatusMonitor.TransactionListener statusListener = new StatusMonitor.TransactionListener() {
        // Only records without oldFlag are checked, and the first whose result is not "OK" fills
        // the bar. The break stops there, so one error is shown at a time. When every current
        // record is OK, the bar is left exactly as it was.
        @Override
        public void onTransactionsUpdated(ArrayList<StatusMonitor.TransactionRecord> list) {
            for (int i = 0; i < list.size(); ++i) {
                StatusMonitor.TransactionRecord item = list.get(i);
                if (item.oldFlag) {
                    continue;
                }
                // エラーチェックする必要があるのは、有効期限内のログのみ。
                if (!item.result.equals("OK")) {
                    // エラーが出たので表示。
                    TextView textView = (TextView) errorStatusView.findViewById(R.id.error_text);
                    textView.setText(item.result);
                    errorStatusView.setTag(item.id);
                    // animateShow already ignores a view that is visible. This check also skips it
                    // when an ancestor hides the bar, because isShown considers parents.
                    if (!errorStatusView.isShown()) {
                        animateShow(errorStatusView);
                    }
                    break;
                }
            }
        }

        // Hides the bar only when it is on screen and its tag equals the finished transaction's
        // id, so finishing an unrelated transaction leaves a shown error in place.
        @Override
        public void onTransactionDone(String id) {
            if (errorStatusView.isShown()) {
                // A tag that is not a String would make the cast throw, and the catch turns that
                // into doing nothing.
                try {
                    String transactionId = (String) errorStatusView.getTag();
                    if (transactionId != null) {
                        if (transactionId.equals(id)) {
                            animateHide(errorStatusView);
                        }
                    }
                } catch (Exception e) {
                    // 無視。
                }
            }
        }

        @Override
        public void onRefresh() {
            // 無視。
        }
    };

    // エラーダイアログ表示
    private void createErrorDialog(String title, String message) {
        // At most one error dialog exists at a time. Later requests are dropped until OK clears
        // the field or onStop cancels the dialog.
        if (errorDialog == null) {
            WebDialogBuilder dlgBuilder = new WebDialogBuilder(getActivity());
            dlgBuilder.setContent(title, message);
            dlgBuilder.setCancelable(false);
            dlgBuilder.setPositiveButton(getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    errorDialog = null;
                }
            });
            errorDialog = (AlertDialog) dlgBuilder.build();
            errorDialog.show();
        }
    }

    // エラーダイアログを表示
    private void showErrorDialog(final String title, final String message) {
        // Dialogs must be built on the UI thread, so calls from worker threads, such as the
        // download thread, are re-posted through the activity.
        if (isOnMainThread()) {
            createErrorDialog(title, message);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    createErrorDialog(title, message);
                }
            });
        }
    }

    // エラー表示を消す。
    private void animateHide(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            // Scales only the height, from 1 down to 0, over 100 ms. Because fillAfter is false
            // the view would spring back to full size at the end, so the end listener sets it to
            // GONE.
            Animation animIn = new ScaleAnimation(1f, 1f, 1f, 0f);
            // アニメーションの動作時間
            animIn.setDuration(100);
            animIn.setFillBefore(true);
            animIn.setFillAfter(false);
            animIn.setFillEnabled(true);
            animIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // アニメーションが終了したら、非表示にする
                    view.setVisibility(View.GONE);
                }
            });
            // 任意のViewにAnimationを登録
            view.startAnimation(animIn);
        }
    }

    // エラー表示を出す
    private void animateShow(final View view) {
        // The view is made VISIBLE before starting, otherwise the animation would draw nothing.
        // The height grows from 0 to 1 while the width stays at 1.
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            Animation animIn = new ScaleAnimation(1f, 1f, 0f, 1f);
            animIn.setDuration(100);
            animIn.setFillBefore(true);
            animIn.setFillAfter(false);
            animIn.setFillEnabled(true);
            // 任意のViewにAnimationを登録
            view.startAnimation(animIn);
        }
    }

    /**
     * Rebuilds items synchronously on the calling thread from listRecordsByKey, with the loading
     * dialog shown while it runs. Every row starts as state 3 with progress 100, and getView later
     * overwrites those values with the live task's state when one exists. Both the date and title
     * paths call this with "asc" or "desc".
     */
    private void loadList(String sortKey, String orderKey) {
        loadingDialog.show();

        items.clear();
        adapter.clear();

        ArrayList<ContentRecord> dcis = downloadTaskHandler.listRecordsByKey(sortKey, orderKey);
        for (int i = 0; i < dcis.size(); i++) {
            ContentRecord dci = dcis.get(i);

            MediaItem contentItem = new MediaItem();
            contentItem.setFromRecord(dci);
            // Example: a resumePoint of 90500 becomes "90" through integer division by 1000.
            contentItem.resumePosition = String.valueOf(dci.resumePoint / 1000);

            MediaInfo item = new MediaInfo();
            item.title = dci.title;
            item.thumbnail = contentItem;

            ListItem item2 = new ListItem();
            item2.item = item;
            item2.programId = dci.id;
            item2.state = 3;
            item2.progress = 100;
            items.add(item2);
        }
        // Must run before the empty check below, so that a list that shrank to nothing redraws
        // with no rows before it is hidden.
        adapter.notifyDataSetChanged();

        loadingDialog.dismiss();

        // When the list is empty the text depends on the devices. If any known device can take
        // out recordings or channels, the plain "no contents" text is shown. Otherwise a linked
        // message is shown, and LinkMovementMethod makes its links clickable.
        if (items.size() == 0) {
            // Walks the known devices and stops at the first whose option list reports audio or
            // video, which decides which empty message appears.
            ArrayList<DeviceRecord> devices = app.getItems();
            boolean displayOrgMsg = false;
            for (int i = 0; i < devices.size(); i++) {
                DeviceRecord devInfo = devices.get(i);
                OptionList device = app.findDevice(devInfo.session.getDeviceId());

                boolean conviJ = device.getHasAudio();
                boolean conviG = device.getHasVideo();
                if (conviJ || conviG) {
                    displayOrgMsg = true;
                }
                if (displayOrgMsg) {
                    break;
                }
            }

            // The list stays laid out but INVISIBLE, so emptyText can take its place within the
            // same tab container.
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.VISIBLE);
            if (displayOrgMsg) {
                emptyText.setText(getString(R.string.all_export_contents_list_nocontents));
                emptyText.setMovementMethod(null);
            } else {
                MovementMethod movement = LinkMovementMethod.getInstance();
                emptyText.setMovementMethod(movement);
                emptyText.setText(AppUtils.toSpanned(getString(R.string.all_export_contents_list_device_not_registered,
                        getString(R.string.all_exported_contents_list_device_not_registered_ataghead),
                        getString(R.string.all_exported_contents_list_device_not_registered_atagtail))));
            }
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Puts both tab icons back to the descending image and resets sortState, so the next tap on
     * the current tab sorts ascending. activate and onTabChanged both call it.
     */
    private void resetSortIcons() {
        ImageView dateSortImage = (ImageView) tabWidget.getChildTabViewAt(dateTabIndex).findViewById(R.id.tab_sort_img);
        ImageView titleSortImage = (ImageView) tabWidget.getChildTabViewAt(titleTabIndex).findViewById(R.id.tab_sort_img);
        dateSortImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_desc));
        titleSortImage.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_desc));
        sortState = initialSortState;
    }

    /**
     * Strictly greater than, so with lastClickTime 1000, taps at 1400 or 1500 are rejected and a
     * tap at 1501 is accepted.
     */
    private boolean isClickAllowed() {
        return System.currentTimeMillis() > lastClickTime + 500;
    }

    /**
     * Compares the current thread with the main looper's thread. showErrorDialog uses it to decide
     * whether to re-post.
     */
    static boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * Builds a new main-looper Handler on each call, so it can be used from any thread, including
     * the download worker.
     */
    private void postToMainThread(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Two confirmation dialogs in a row, both built on the UI thread. The action runs, on the UI
     * thread, only after both are confirmed. A cancel at either step makes the button clickable
     * again, because the caller disabled it before starting. The copyOnceDialog guard stops a
     * second chain from starting while the first is still open.
     */
    private void confirmCopyOnceDownload(final View view, final Runnable action) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (copyOnceDialog != null)
                    return;

                copyOnceDialog = new MessageDialog(getActivity(), getString(R.string.alert_download_copyonce_content),
                        new MessageDialog.MessageDialogListener() {
                            @Override
                            public void onConfirm() {
                                copyOnceDialog = null;

                                confirmDialog = new MessageDialog(getActivity(),
                                        getString(R.string.alert_confirm_download_copyonce_content),
                                        new MessageDialog.MessageDialogListener() {
                                            @Override
                                            public void onConfirm() {
                                                confirmDialog = null;
                                                action.run();
                                            }

                                            @Override
                                            public void onCancel() {
                                                view.setClickable(true);
                                                confirmDialog = null;
                                            }
                                        });

                                confirmDialog.show();
                            }

                            @Override
                            public void onCancel() {
                                view.setClickable(true);
                                copyOnceDialog = null;
                            }
                        });

                copyOnceDialog.show();
            }
        });
    }

    /**
     * Runs on the UI thread, where it dismisses the loading dialog before the error dialog
     * appears, so the two never overlap.
     */
    private void hideLoadingThenShowError(final String title, final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingDialog.dismiss();

                showErrorDialog(title, message);
            }
        });
    }

    /**
     * Adapter over the shared items list. ArrayAdapter keeps the list it is given, so
     * adapter.clear and adapter.remove change items too.
     */
    class ContentsAdapter extends ArrayAdapter<ListItem> {
        private LayoutInflater inflater;

        public ContentsAdapter(Context context, ArrayList<ListItem> objects) {
            super(context, R.layout.dlc_list_cell, objects);
            // The inflater is taken from the context passed in, which is the activity in
            // onCreateView.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public ListItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Rows are recycled, so each bind re-applies the tag, texts and every click listener. The
         * listeners capture finalItem, which means a recycled row always acts on the item it
         * currently shows.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.dlc_list_cell, null);
            }

            final ListItem item = items.get(position);
            // updateItemView and onTaskUpdated's findViewWithTag both find the row's ListItem
            // through this tag, so it must be set before either runs.
            convertView.setTag(item);

            final ListItem finalItem = item;
            TextView titleText = (TextView) convertView.findViewById(R.id.dlc_text_title);
            titleText.setText(item.item.thumbnail.title);

            // オーバーフローボタン
            convertView.findViewById(R.id.dlc_overflow_img).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same 500 ms debounce as the other row buttons, using the shared
                    // lastClickTime.
                    if (!isClickAllowed())
                        return;
                    lastClickTime = System.currentTimeMillis();

                    // Opens a bottom-aligned submenu with play from start, delete and cancel. Play
                    // and delete are hidden when the row has no content record.
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View layout = inflater.inflate(R.layout.dlc_list_submenu, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(layout);
                    currentDialog = builder.show();

                    // 再生(最初から)
                    View playDialogTopButton = layout.findViewById(R.id.overflow_play_top);
                    playDialogTopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentDialog.cancel();

                            // The record is looked up again at tap time, because it may have been
                            // deleted while the menu was open.
                            ContentRecord dci = downloadTaskHandler.getRecordById(finalItem.programId);
                            if (dci != null) {
                                // A resume position of "0" makes playback start from the
                                // beginning, whereas a row tap uses the stored resume point.
                                finalItem.item.thumbnail.resumePosition = "0";
                                listener.playItem(finalItem.item.thumbnail, dci.id);
                            }
                        }
                    });
                    ContentRecord dci = downloadTaskHandler.getRecordById(finalItem.programId);
                    if (dci == null) {
                        playDialogTopButton.setVisibility(View.GONE);
                    }

                    // 削除
                    View deleteDialogButton = layout.findViewById(R.id.overflow_delete);
                    deleteDialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentDialog.cancel();

                            AlertDialog.Builder delBuilder = new AlertDialog.Builder(getActivity());
                            delBuilder.setIcon(android.R.drawable.ic_dialog_alert);
                            delBuilder.setMessage(getString(R.string.alert_delete_download_content));
                            delBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes the confirmation, then calls retryDownload for the
                                    // row's programId with the loading dialog around the call, and
                                    // finally removes the row locally.
                                    dialog.cancel();

                                    loadingDialog.show();
                                    downloadTaskHandler.retryDownload(finalItem.programId);
                                    loadingDialog.dismiss();

                                    // Removes the row by identity from the shared list. If that
                                    // empties a visible list, the plain empty message is shown in
                                    // its place.
                                    items.remove(finalItem);
                                    if (items.size() == 0 && listView.isShown()) {
                                        listView.setVisibility(View.INVISIBLE);
                                        emptyText.setText(getString(R.string.all_export_contents_list_nocontents));
                                        emptyText.setVisibility(View.VISIBLE);
                                    }
                                    adapter.notifyDataSetChanged();
                                    listView.invalidate();
                                }
                            });
                            delBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            currentDialog = delBuilder.show();
                        }
                    });
                    if (downloadTaskHandler.getRecordById(finalItem.programId) == null) {
                        deleteDialogButton.setVisibility(View.GONE);
                    }

                    // キャンセル
                    View cancelDialogButton = layout.findViewById(R.id.overflow_cancel);
                    cancelDialogButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            currentDialog.cancel();
                        }
                    });

                    // The gravity is changed after show, because the dialog's window and its
                    // attributes are used only once it has been shown.
                    WindowManager.LayoutParams params = currentDialog.getWindow().getAttributes();
                    params.gravity = Gravity.BOTTOM;
                    currentDialog.getWindow().setAttributes(params);
                }
            });

            // "↓" ボタン
            final ImageView finalDownloadImg = (ImageView) convertView.findViewById(R.id.dlc_download_img);
            // The availability check and enqueue run on a new thread. A negative status shows the
            // error and re-enables the button. A dubbingCount of 1 first requires the two-step
            // confirmation, and every other count enqueues right away. Both enqueue paths then
            // look up the new record id.
            finalDownloadImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickAllowed())
                        return;
                    lastClickTime = System.currentTimeMillis();

                    // Disabled until the attempt ends in an error or a cancelled confirmation, so
                    // a second tap cannot start a parallel check.
                    finalDownloadImg.setClickable(false);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            DownloadTaskHandler.DownloadTask downloadTask = downloadTaskHandler.findTaskById(finalItem.programId);
                            String origin = downloadTask.getOrigin();
                            String sourceTag = downloadTask.getSourceTag();
                            MediaItem content = downloadTask.getContent();

                            DownloadTaskHandler.TakeoutCheckResult result =
                                    downloadTaskHandler.checkContentAvailable(origin, sourceTag, content);

                            if (result.status < 0) {
                                String message = result.message;

                                // A null title leaves the error dialog with the message only.
                                hideLoadingThenShowError(null, message);

                                postToMainThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        finalDownloadImg.setClickable(true);
                                    }
                                });

                                return;
                            }

                            if (result.dubbingCount == 1) {
                                confirmCopyOnceDownload(finalDownloadImg, new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadTaskHandler.enqueueDownload(origin, sourceTag, content, finalItem.item.title,
                                                true, false, false);

                                        // The enqueue creates a new record, so programId is
                                        // pointed at it. Without this, onTaskUpdated and
                                        // findTaskById would keep matching the old id.
                                        finalItem.programId = downloadTaskHandler.findRecordIdFor(content, finalItem.item.title, 0);
                                    }
                                });
                            } else {
                                downloadTaskHandler.enqueueDownload(origin, sourceTag, content, finalItem.item.title,
                                        false, false, false);

                                finalItem.programId = downloadTaskHandler.findRecordIdFor(content, finalItem.item.title, 0);
                            }
                        }
                    }).start();
                }
            });
            // All three state buttons are hidden at bind time, and updateItemView then shows the
            // right one for the row's state.
            finalDownloadImg.setVisibility(View.INVISIBLE);

            // "!" ボタン
            final ImageView errorImg = (ImageView) convertView.findViewById(R.id.dlc_error_img);
            // Shows the stored error text, then puts the task into state 6 and deletes its record.
            // The row therefore swaps the error button for the download button so the user can
            // start again.
            errorImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickAllowed()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    String title = getString(R.string.wal_download_error_title);
                    // The message is HTML for WebDialogBuilder. The two BR tags separate the fixed
                    // text from the task's error message.
                    String message = getString(R.string.wal_download_error_msg) + "<BR><BR>";
                    message += finalItem.errorMessage;

                    hideLoadingThenShowError(title, message);

                    DownloadTaskHandler.DownloadTask task = downloadTaskHandler.findTaskById(finalItem.programId);
                    if (task != null) {
                        task.setState(6, 0, null);
                    }

                    downloadTaskHandler.deleteRecord(finalItem.programId);

                    finalDownloadImg.setVisibility(View.VISIBLE);
                    finalDownloadImg.setClickable(true);
                    finalDownloadImg.setEnabled(true);

                    v.setVisibility(View.INVISIBLE);
                }
            });
            errorImg.setVisibility(View.GONE);

            // "処理中" ボタン
            final ProgressBar finalDownloadProgress = (ProgressBar) convertView.findViewById(R.id.dlc_download_progress);
            // While a download is in progress, tapping the progress bar cancels it, and the bar
            // stays unclickable until updateItemView enables it again.
            finalDownloadProgress.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickAllowed())
                        return;
                    lastClickTime = System.currentTimeMillis();

                    finalDownloadProgress.setClickable(false);
                    downloadTaskHandler.cancelDownload(finalItem.programId, false);
                }
            });
            finalDownloadProgress.setVisibility(View.INVISIBLE);

            // 非表示
            TextView programStatText = (TextView) convertView.findViewById(R.id.dlc_program_stat);
            programStatText.setVisibility(View.GONE);

            TextView extraText = (TextView) convertView.findViewById(R.id.dlc_program_extrainfo);

            // Formats the start time with the app's date format through AppUtils' Tokyo helpers.
            // The duration text is appended straight after it.
            long broadcastTime = AppUtils.parseTokyoTime(item.item.thumbnail.startTime);
            DateFormat sdf = AppUtils.createTokyoFormat(getString(R.string.wal_date_format));
            String timeText = sdf.format(new Date(broadcastTime));

            String timeString = "";
            if (item.item.thumbnail.duration != null && !item.item.thumbnail.duration.isEmpty()) {
                // Integer division, so a duration of "5400" gives 90 and "59" gives 0. A
                // non-numeric value would throw NumberFormatException.
                int minutes = Integer.parseInt(item.item.thumbnail.duration) / 60;
                timeString = getString(R.string.wal_duration_format_m, minutes);
            }
            extraText.setText(timeText + timeString);

            TextView qualityText = (TextView) convertView.findViewById(R.id.dlc_program_quality);

            // The quality label is looked up in the device's option list using the row's title. A
            // missing label shows as empty text.
            OptionList device = app.findDevice(item.item.thumbnail.deviceId);
            String qualityLabel = device.getLabelForValue(item.item.title);
            if (qualityLabel == null) {
                qualityLabel = "";
            }
            qualityText.setText(qualityLabel);

            // When a live task exists, its state, progress and message replace the values loadList
            // set, so a row recreated mid-download still shows its progress.
            DownloadTaskHandler.DownloadTask downloadTask = downloadTaskHandler.findTaskById(item.programId);
            if (downloadTask != null) {
                item.state = downloadTask.getState();
                item.progress = downloadTask.getProgress();
                item.errorMessage = downloadTask.getStatusMessage();
            }

            // Has to run after the tag and the state sync above, because it reads the state
            // through the tag.
            updateItemView(convertView);

            convertView.findViewById(R.id.linearLayout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickAllowed())
                        return;
                    lastClickTime = System.currentTimeMillis();

                    // A tap on the row plays it only when its record exists and has status 2,
                    // resuming at the stored point. The example in loadList shows how that value
                    // is derived.
                    ContentRecord dci = downloadTaskHandler.getRecordById(finalItem.programId);
                    if (dci != null) {
                        if (dci.status == 2) {
                            finalItem.item.thumbnail.resumePosition = String.valueOf(dci.resumePoint / 1000);
                            listener.playItem(finalItem.item.thumbnail, dci.id);
                        }
                    }
                }
            });

            return convertView;
        }
    }

    // 行の状態に応じて各ボタンの表示を切り替える
    private void updateItemView(View view) {
        ListItem item = (ListItem) view.getTag();
        switch (item.state) {
            case 3:
                view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
                view.findViewById(R.id.dlc_overflow_img).setEnabled(true);
                return;
            // Only state 2 shows real progress on the bar. State 1 shows the bar at 0.
            case 2:
                view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setEnabled(true);
                view.findViewById(R.id.dlc_download_progress).setClickable(true);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);
                ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(item.progress);
                break;
            case 1:
                view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setEnabled(true);
                view.findViewById(R.id.dlc_download_progress).setClickable(true);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);
                ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
                break;
            // Shows an enabled download button, which is how a row returns after the error button
            // deletes its record.
            case 6:
                view.findViewById(R.id.dlc_download_img).setEnabled(true);
                view.findViewById(R.id.dlc_download_img).setClickable(true);
                view.findViewById(R.id.dlc_download_img).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
                break;
            // The only state in which the error button is visible and clickable.
            case 4:
                view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(true);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
                break;
            // Hides all three controls but, unlike the other cases, leaves the bar's progress
            // value as it was.
            case 5:
                view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                break;
            // Any other state: if the record is gone or does not have status 2, the row is
            // removed. Otherwise the row looks like state 3.
            default:
                int id = item.programId;
                ContentRecord dci = downloadTaskHandler.getRecordById(id);
                if ((dci == null) || (dci.status != 2)) {
                    view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.dlc_error_img).setClickable(false);
                    view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.dlc_download_progress).setClickable(false);
                    view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                    ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
                    view.findViewById(R.id.dlc_overflow_img).setEnabled(false);
                    // The removal is posted because this runs inside getView, where changing the
                    // adapter's data is unsafe. adapter.remove also takes the item out of items.
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adapter.remove(item);
                            listView.invalidate();
                        }
                    });
                    return;
                }
                view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
                view.findViewById(R.id.dlc_overflow_img).setEnabled(true);
                return;
        }
        // Reached only by the states that break out of the switch, so the overflow menu is
        // disabled while a task is active, failed or ready to download again.
        view.findViewById(R.id.dlc_overflow_img).setEnabled(false);
    }

    /**
     * Removes only the download task listener and tells the host to clear its content info. The
     * DMR and status listeners stay registered until unregisterListeners.
     */
    public void releaseContents() {
        downloadTaskHandler.removeTaskListener(contentsListener);
        listener.setContentInfo(null);
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Undoes each registration made by activate. Calling it without a matching activate still
     * clears loading and sortKey.
     */
    public void unregisterListeners() {
        loading = false;
        downloadTaskHandler.removeTaskListener(contentsListener);
        dmrController.removeListener(visibilityListener);
        statusMonitor.removeListener(statusListener);
        sortKey = null;
    }

    public void setListener(ContentsListener cl) {
        this.listener = cl;
    }

    /**
     * Registers the three listeners each time it is called, so calls are expected to alternate
     * with unregisterListeners. Unless resuming, it records this screen as the last offline
     * screen. When reload is set it reloads the current tab in descending order, and it then
     * restores the error bar and resets the sort icons to match.
     */
    public void activate(boolean resume, boolean reload, String deviceId) {
        loading = true;

        downloadTaskHandler.addTaskListener(contentsListener);
        dmrController.addListener(visibilityListener);
        statusMonitor.addListener(statusListener);
        sortKey = deviceId;

        if (!resume) {
            // リジューム時以外にセッションを更新する。
            try {
                JSONObject json = new JSONObject();
                json.put("item", "all_export_content_list");
                // Saved as a small JSON object whose item field names this list. Any JSON failure
                // is only printed, and activation continues.
                app.setOfflineLastScreen(json.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (reload) {
            int tabIndex = tabHost.getCurrentTab();
            if (tabIndex == dateTabIndex) {
                // Always descending, whatever sortState was before. resetSortIcons at the end
                // brings the icons and state back in line with that.
                loadList(dateSortKey, descOrder);
            } else if (tabIndex == titleTabIndex) {
                loadList(titleSortKey, descOrder);
            }
        }

        // Restores the error bar without animation. An empty transaction id or an empty result
        // hides it.
        StatusMonitor.LastResult res = statusMonitor.getLastResult();
        if (res.transactionId.isEmpty() || res.result.isEmpty()) {
            errorStatusView.setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) errorStatusView.findViewById(R.id.error_text);
            textView.setText(res.result);
            errorStatusView.setTag(res.transactionId);
            errorStatusView.setVisibility(View.VISIBLE);
        }

        resetSortIcons();
    }

    /**
     * Both attach overloads only call super.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    /**
     * Inflates the layout, wires the collaborators, the list and adapter, the control button, both
     * tabs with their sort toggles, and the error bar. No list is loaded here, and the first load
     * comes from activate with reload or from a tab change.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_alldownload_contents, container, false);

        app = ((MOJApplication) getActivity().getApplication());
        downloadTaskHandler = app.getDownloadTaskHandler();
        dmrController = app.getDmrController();
        statusMonitor = app.getStatusMonitor();

        // メニューボタン
        ImageView menuButton = (ImageView) root.findViewById(R.id.dlc_menu_img);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cast assumes the host is MOJBrowserActivity. A detached fragment has a null
                // activity, which the check skips.
                MOJBrowserActivity activity = (MOJBrowserActivity) getActivity();
                if (activity != null) {
                    activity.openSideMenu(null);
                }
            }
        });

        // リロードボタン
        ImageView reloadButton = (ImageView) root.findViewById(R.id.dlc_update_img);
        // Reloads the current tab in descending order but leaves sortState and the icons
        // unchanged.
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                items.clear();
                adapter.clear();

                int tabIndex = tabHost.getCurrentTab();
                if (tabIndex == dateTabIndex) {
                    loadList(dateSortKey, descOrder);
                } else if (tabIndex == titleTabIndex) {
                    loadList(titleSortKey, descOrder);
                }
            }
        });


        // items has to exist before the adapter is built, because the adapter reads the field
        // directly.
        items = new ArrayList<ListItem>();
        listView = (ListView) root.findViewById(R.id.dlc_program_list);
        emptyText = (TextView) root.findViewById(R.id.dlc_program_list_nocontents);
        adapter = new ContentsAdapter(getActivity(), items);
        listView.setAdapter(adapter);

        this.loadingDialog = new LoadingDialog(getActivity());

        controlButton = (FloatingButton) root.findViewById(R.id.dlc_renderer_control_button);
        controlButton.setContent(0, getString(R.string.play_control), R.drawable.fbtn_control_m);
        controlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.showControl(sortKey);
            }
        });

        tabHost = (TabHost) root.findViewById(R.id.tabHost);
        selectedTabColor = ContextCompat.getColor(getActivity(), R.color.white);
        unselectedTabColor = ContextCompat.getColor(getActivity(), R.color.menu_blue2);
        // setup must run before addTab when a TabHost is found in a layout rather than hosted by a
        // TabActivity.
        tabHost.setup();
        TabHost.TabSpec dateSpec = tabHost.newTabSpec(getString(R.string.date));
        dateSpec.setIndicator(new TabView(getActivity(), getString(R.string.date), R.drawable.sort_desc));
        dateSpec.setContent(R.id.dlc_date_tab);
        tabHost.addTab(dateSpec);
        TabHost.TabSpec titleSpec = tabHost.newTabSpec(getString(R.string.title));
        titleSpec.setIndicator(new TabView(getActivity(), getString(R.string.title), R.drawable.sort_desc));
        titleSpec.setContent(R.id.dlc_title_tab);
        tabHost.addTab(titleSpec);
        // The initial tab is selected before the listener is attached at the end of this block, so
        // onTabChanged does not fire for it.
        tabHost.setCurrentTab(dateTabIndex);
        tabWidget = tabHost.getTabWidget();

        dateTab = root.findViewById(R.id.dlc_date_tab);
        titleTab = root.findViewById(R.id.dlc_title_tab);

        tabWidget.getChildTabViewAt(dateTabIndex).setBackgroundResource(R.drawable.reclist_tabbg_color);
        tabWidget.getChildTabViewAt(dateTabIndex).setFocusable(false);
        tabWidget.getChildTabViewAt(titleTabIndex).setBackgroundResource(R.drawable.reclist_tabbg_color);
        tabWidget.getChildTabViewAt(titleTabIndex).setFocusable(false);

        TextView dateTitle = ((TextView) tabWidget.getChildTabViewAt(dateTabIndex).findViewById(R.id.tab_title));
        dateTitle.setTextColor(selectedTabColor);
        dateTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);

        TextView titleTitle = ((TextView) tabWidget.getChildTabViewAt(titleTabIndex).findViewById(R.id.tab_title));
        titleTitle.setTextColor(unselectedTabColor);
        titleTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        tabHost.setOnTabChangedListener(this);
        sortState = initialSortState;

        // On ACTION_UP on the date tab when it is already current, flips between ascending and
        // descending, updating the icon and reloading. When the tab is not current yet, it only
        // resets the icon, and onTabChanged does the load. Returning false lets TabHost still
        // handle the touch and switch tabs.
        tabWidget.getChildTabViewAt(dateTabIndex).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (tabHost.getCurrentTab() == dateTabIndex) {
                        ImageView image = (ImageView) tabWidget.getChildTabViewAt(dateTabIndex).findViewById(R.id.tab_sort_img);
                        if (sortState == initialSortState) {
                            image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_asc));
                            sortState = ascSortState;
                            loadList(dateSortKey, ascOrder);
                        } else if (sortState == ascSortState) {
                            image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_desc));
                            sortState = initialSortState;
                            loadList(dateSortKey, descOrder);
                        }
                    } else {
                        ImageView image = (ImageView) tabWidget.getChildTabViewAt(dateTabIndex).findViewById(R.id.tab_sort_img);
                        image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_desc));
                        sortState = initialSortState;
                    }
                }
                return false;
            }
        });
        // Same toggle as the date tab, but using the title sort key.
        tabWidget.getChildTabViewAt(titleTabIndex).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    if (tabHost.getCurrentTab() == titleTabIndex) {
                        ImageView image = (ImageView) tabWidget.getChildTabViewAt(titleTabIndex).findViewById(R.id.tab_sort_img);
                        if (sortState == initialSortState) {
                            image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_asc));
                            sortState = ascSortState;
                            loadList(titleSortKey, ascOrder);
                        } else if (sortState == ascSortState) {
                            image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_desc));
                            sortState = initialSortState;
                            loadList(titleSortKey, descOrder);
                        }
                    } else {
                        ImageView image = (ImageView) tabWidget.getChildTabViewAt(titleTabIndex).findViewById(R.id.tab_sort_img);
                        image.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.sort_desc));
                        sortState = initialSortState;
                    }
                }
                return false;
            }
        });

        // エラーステータスバー
        errorStatusView = root.findViewById(R.id.error_status);
        // Tapping the error text asks the host to open the error details.
        TextView errorText = (TextView) errorStatusView.findViewById(R.id.error_text);
        errorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.openErrorDetail();
            }
        });

        // The close button passes the bar's transaction id to the host. Hiding the bar happens
        // later, when onTransactionDone reports that same id.
        View closeBtn = errorStatusView.findViewById(R.id.error_close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String transactionId = (String) errorStatusView.getTag();
                    listener.dismissError2(transactionId);
                } catch (Exception e) {
                    // 無視。
                }
            }
        });

        return root;
    }

    /**
     * Closes every dialog this fragment may have open and nulls each field, so the null guards
     * allow new dialogs after a restart.
     */
    @Override
    public void onStop() {
        if (currentDialog != null) {
            currentDialog.cancel();
            currentDialog = null;
        }

        if (errorDialog != null) {
            errorDialog.cancel();
            errorDialog = null;
        }

        if (copyOnceDialog != null) {
            copyOnceDialog.dismiss();
            copyOnceDialog = null;
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        super.onStop();
    }

    /**
     * listView and emptyText are shared between the two tab containers. Each switch clears the
     * other container and adds them to the selected one, since a view can have only one parent. It
     * then loads the selected sort in descending order. Only the title branch sets the adapter
     * again.
     */
    @Override
    public void onTabChanged(String tabId) {
        TextView dateTitle = ((TextView) tabWidget.getChildTabViewAt(dateTabIndex).findViewById(R.id.tab_title));
        TextView titleTitle = ((TextView) tabWidget.getChildTabViewAt(titleTabIndex).findViewById(R.id.tab_title));
        resetSortIcons();
        if (getString(R.string.date).equals(tabId)) {
            dateTitle.setTextColor(selectedTabColor);
            titleTitle.setTextColor(unselectedTabColor);
            titleTab.removeAllViews();

            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            dateTab.addView(emptyText);
            dateTab.addView(listView);
            emptyText.setText(R.string.all_export_contents_list_nocontents);

            loadList(dateSortKey, descOrder);
        } else if (getString(R.string.title).equals(tabId)) {
            dateTitle.setTextColor(unselectedTabColor);
            titleTitle.setTextColor(selectedTabColor);
            dateTab.removeAllViews();
            listView.setVisibility(View.INVISIBLE);
            emptyText.setVisibility(View.INVISIBLE);
            titleTab.addView(emptyText);
            titleTab.addView(listView);
            emptyText.setText(R.string.all_export_contents_list_nocontents);

            listView.setAdapter(adapter);
            loadList(titleSortKey, descOrder);
        }
    }

    /**
     * One row: the display data, the program id used to match task callbacks, the task state code,
     * progress, and the last error message.
     */
    class ListItem {
        MediaInfo item;
        int programId;
        int state;
        int progress;
        String errorMessage;

        private ListItem() {
        }
    }
}
