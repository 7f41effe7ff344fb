/*
 * Shows a recorder's program list and the device's local download records in one filterable
 * ListView, with per-row download, play, delete, cancel and error actions. onCreateView fetches
 * the shared services and views, so it must run before bindDevice. bindDevice registers the
 * listeners and can call loadDeviceList; in local mode that searches for the device on a
 * background worker, adds items for running tasks, then pages through startDownload, and the last
 * page merges in local records through addDownloadedItems. Each data change ends by pushing the
 * spinner's selected text through ContentFilter, whose publishResults swaps the adapter's visible
 * list and posts a redraw to the main looper. Task, renderer and transaction listeners update
 * items and views in place, and unregisterListeners or detach remove them again.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.main.dlna.upnp.SearchDeviceResult;
import com.zennolor.avc.diga.main.utility.FloatingButton;
import com.zennolor.avc.diga.moj.R;

import app.device2.DeviceRecord;
import app.dlc.ContentRecord;
import app.dlc.DownloadTaskHandler;
import app.dlna.control.DeviceDescription;
import app.dlna.control.DlnaManager;
import dmr.control.DmrController;
import app.parse.ConnectionState;
import app.parse.MediaItem;
import app.epg.model.ContentDetail;
import app.epg.model.MediaInfo;
import app.epg.model.OptionList;
import app.remote.BaseApiRequest;
import app.remote.DigaApiClient;
import app.remote.StatusMonitor;
import app.ui.AppUtils;
import app.ui.BackgroundWorker;
import app.ui.LoadingDialog;
import app.ui.MessageDialog;
import app.ui.WebDialogBuilder;

import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * クライアントから取り出し済のコンテンツリストを表示する。
 */
@SuppressWarnings({ "MismatchedQueryAndUpdateOfCollection", "deprecation" })
public class DownloadContentsFragment extends Fragment {
    // Callbacks to the host. onStopRecording receives the transaction id stored on the error bar,
    // onRendererPlay receives the renderer name given to bindDevice, onRefresh is used instead of
    // a local reload when localMode is false, and detach sends null to onConnectionChanged.
    public interface ContentActionListener {
        void onPlayItem(MediaItem item, int contentId);
        void onStopRecording(String recordingId);
        void onErrorClick();
        void onRendererPlay(String rendererName);
        void onRefresh();
        void onConnectionChanged(ConnectionState state);
    }
    // 1回のリクエストで取得する件数
    private final int contentType = 16;
    // Created in onCreateView. Shown by loadDeviceList and by the delete confirmation, and
    // dismissed by loadContents, by each page result in startDownload, and by showDownloadError.
    private LoadingDialog progressDialog = null;
    // Holds whichever overflow submenu or delete confirmation was shown last. Both are assigned
    // here, so isSubScreenShown and closeSubScreen act on the one currently on screen.
    private AlertDialog busyDialog = null;
    private FloatingButton controlButton;
    private TextView friendlyNameText = null;
    private Spinner filterSpinner = null;
    // Set by bindDevice and cleared by unregisterListeners. isActive reports it.
    private boolean active = false;
    private String rendererName;
    // When false, the download and refresh buttons call listener.onRefresh, and loadContents shows
    // no warning or error.
    private boolean localMode = true;
    // Set by bindDevice and used for every device lookup, including the quality label in each row.
    private String deviceId;
    private final String initialId = "0";
    // Shared by every click handler, so a tap on any control blocks taps on all the others for
    // CLICK_DELAY milliseconds.
    private long lastClickTime = 0;
    // Its tag holds the id of the transaction whose result is shown. The close button and
    // onTransactionDone read it back.
    private RelativeLayout errorStatusLayout = null;
    private ContentActionListener listener = null;

    private MOJApplication app = null;
    private DownloadTaskHandler downloadTaskHandler = null;
    private DigaApiClient apiClient = null;
    private DlnaManager dlnaManager = null;
    private DmrController dmrController = null;
    private StatusMonitor statusMonitor = null;

    private ListView programList = null;
    private ContentAdapter adapter = null;
    // Master list that ContentFilter reads. It is also the adapter's base list, although getCount
    // and getItem read only the filtered list.
    private ArrayList<ContentItem> allItems = null;
    // Device entries that already have a record with key 2. They are held here and enter allItems
    // only when addDownloadedItems meets their record id, so they take the record order.
    private ArrayList<ContentItem> pendingItems = null;
    private TextView noContentsText = null;
    private AlertDialog alertDialog = null;
    // Non-null while the first copy-once question is open. showCopyConfirm returns early while it
    // is set, so repeated taps do not stack dialogs.
    private MessageDialog copyDialog = null;
    // Non-null while the second copy-once confirmation is open. Cleared by either answer or by
    // onStop.
    private MessageDialog confirmDialog = null;
    private RelativeLayout warningLayout = null;
    private TextView warningMessage = null;

    // Runs the device search and every page request in order. cancelTasks nulls it, and
    // loadDeviceList makes a new one before posting.
    private BackgroundWorker worker = null;

    // ダウンロードのアダプタクラス
    class ContentAdapter extends ArrayAdapter<ContentItem> {
        // filter結果リスト
        private ArrayList<ContentItem> items = null;
        /**
         * Created on first getFilter call and then reused.
         */
        private Filter contentFilter;
        private LayoutInflater  inflater = null;

        /**
         * contents goes to the superclass, so adapter.clear() empties allItems too. Rows come only
         * from items, which stays empty until a filter result is published.
         */
        public ContentAdapter(Context context, ArrayList<ContentItem> contents) {

            super(context, R.layout.dlc_list_cell, contents);

            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            items = new ArrayList<>();
        }

        /**
         * Reads the filtered list, not the list passed to the constructor.
         */
        @Override
        public ContentItem getItem(int i) {
            return items.get(i);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Filter getFilter() {
            if (contentFilter == null) {
                contentFilter = new ContentFilter();
            }
            return contentFilter;
        }

        /**
         * Rebuilds every listener on each call because list cells are recycled. The cell's tag is
         * set to its item, and updateCellState and contentListener's findViewWithTag rely on that.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {

            if (view == null) {
                // Inflated without a parent, so recycled cells are reused as they are and only new
                // cells are inflated.
                view = inflater.inflate(R.layout.dlc_list_cell, null);
            }

            final ContentItem item = items.get(position);

            // Cell has back reference to parent program
            view.setTag(item);

            // text setting
            TextView textTitle = (TextView)view.findViewById(R.id.dlc_text_title);
            textTitle.setText(item.info.thumbnail.title);

            // OverflowMenu button
            ImageView overflowImg = (ImageView)view.findViewById(R.id.dlc_overflow_img);
            // Opens a bottom submenu with play-from-start, delete and cancel. It is only reachable
            // when the button is enabled, which needs a record with status 2.
            overflowImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickDelayPassed()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View rootView = inflater.inflate(R.layout.dlc_list_submenu, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setView(rootView);
                    // The submenu replaces any earlier busyDialog reference, so closeSubScreen
                    // cancels this one.
                    busyDialog = builder.show();
                    // 視聴ボタンの設定
                    rootView.findViewById(R.id.overflow_play_top).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            busyDialog.cancel();
                            int id = item.contentId;
                            // Play from the submenu always starts at zero. A tap on the row
                            // resumes from the record's resume point instead.
                            item.info.thumbnail.resumePosition = "0";
                            listener.onPlayItem(item.info.thumbnail, id);
                        }
                    });
                    // 削除ボタンの設定
                    rootView.findViewById(R.id.overflow_delete).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            busyDialog.cancel();

                            // 削除の確認ダイアログを表示
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setIcon(android.R.drawable.ic_dialog_alert);
                            builder.setMessage(getString(R.string.alert_delete_download_content));
                            // The progress dialog is shown and dismissed within the same click
                            // handler, around the synchronous handler call.
                            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    progressDialog.show();
                                    // Removal goes through downloadTaskHandler.retryDownload with the
                                    // record id. The item is then reset to the no-record state
                                    // (contentId 0, state 0, no progress, no message), so it reads
                                    // as not downloaded.
                                    downloadTaskHandler.retryDownload(item.contentId);
                                    item.contentId = 0;
                                    item.downloadState = 0;
                                    item.downloadProgress = 0;
                                    item.errorMessage = null;
                                    progressDialog.dismiss();
                                    // アイテムを直接削除する場合はUIスレッドへpost
                                    if (item.pageNumber == 0) {
                                        postToMainLooper(new Runnable() {
                                            @Override
                                            public void run() {
                                                allItems.remove(item);
                                                adapter.notifyDataSetChanged();
                                                programList.invalidate();
                                            }
                                        });
                                    }
                                    // In the Downloaded view the item no longer has a status-2
                                    // record, so the filter runs again to drop it from the visible
                                    // list.
                                    final String selection = (String)filterSpinner.getSelectedItem();
                                    if (selection.equals(getString(R.string.downloaded))) {
                                        postToMainLooper(new Runnable() {
                                            @Override
                                            public void run() {
                                                adapter.getFilter().filter(selection);
                                                adapter.notifyDataSetChanged();
                                                programList.invalidate();
                                            }
                                        });
                                    }
                                }
                            });
                            builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            busyDialog = builder.show();
                        }
                    });
                    // キャンセルボタンの設定
                    rootView.findViewById(R.id.overflow_cancel).setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            busyDialog.cancel();
                        }
                    });
                    // The gravity is set after show() because the dialog's window attributes are
                    // applied to the window that is on screen.
                    final WindowManager.LayoutParams attr = busyDialog.getWindow().getAttributes();
                    attr.gravity = Gravity.BOTTOM;
                    busyDialog.getWindow().setAttributes(attr);
                }
            });

            ContentRecord dlcRecord = null;
            // The overflow button is enabled only when contentId is non-zero and a record with
            // status 2 exists. The short-circuit skips the record lookup when contentId is 0.
            if (item.contentId == 0 || (dlcRecord = downloadTaskHandler.getRecordById(item.contentId)) == null || dlcRecord.status != 2) {
                overflowImg.setEnabled(false);
            } else {
                overflowImg.setEnabled(true);
            }

            // DownloadButtonの設定
            final ImageView downloadImg = (ImageView)view.findViewById(R.id.dlc_download_img);
            // In local mode this checks the content and queues a download. Otherwise it asks the
            // host to refresh.
            downloadImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickDelayPassed()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    if (localMode) {
                        // Disabled while the background check runs so a second tap cannot queue a
                        // second download. A failed check or a cancelled copy-once dialog makes it
                        // clickable again.
                        downloadImg.setClickable(false);

                        // checkContentAvailable runs on a new thread. Every view change from here
                        // on is routed back to the UI thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                DownloadTaskHandler.TakeoutCheckResult ret = downloadTaskHandler.checkContentAvailable(item.fileName, item.filePath, item.info.thumbnail);
                                // A negative status shows ret.message, if it is not empty, and
                                // ends without queueing anything.
                                if (ret.status < 0) {
                                    showDownloadError(null, ret.message);
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadImg.setClickable(true);
                                        }
                                    });
                                    return;
                                }
                                // A dubbingCount of 1 passes through showCopyConfirm's two dialogs
                                // before the download is queued with its first flag true. Any
                                // other count queues at once with all flags false.
                                if (ret.dubbingCount == 1) {
                                    showCopyConfirm(downloadImg, new Runnable() {
                                        @Override
                                        public void run() {
                                            downloadTaskHandler.enqueueDownload(item.fileName, item.filePath, item.info.thumbnail, item.info.title, true, false, false);
                                            // Linking the row to the new record id lets
                                            // contentListener's updates for that task reach this
                                            // item.
                                            item.contentId = downloadTaskHandler.findRecordIdFor(item.info.thumbnail, item.info.title, 0);
                                            applyCreatedFilter();
                                        }
                                    });
                                } else {
                                    downloadTaskHandler.enqueueDownload(item.fileName, item.filePath, item.info.thumbnail, item.info.title, false, false, false);
                                    item.contentId = downloadTaskHandler.findRecordIdFor(item.info.thumbnail, item.info.title, 0);
                                    applyCreatedFilter();
                                }
                            }
                        }).start();
                    } else {
                        listener.onRefresh();
                    }
                }
            });

            // error imageの設定
            ImageView errorImg = (ImageView)view.findViewById(R.id.dlc_error_img);
            // Shows the stored error, then moves the task to state 6 and deletes the record. The
            // message is built first, because it reads item.errorMessage.
            errorImg.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickDelayPassed()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();

                    String errorTitle = getString(R.string.wal_download_error_title);
                    String errorMessage = getString(R.string.wal_download_error_msg) + "<BR><BR>" + item.errorMessage;
                    showDownloadError(errorTitle, errorMessage);

                    DownloadTaskHandler.DownloadTask task = downloadTaskHandler.findTaskById(item.contentId);
                    if (task != null) {
                        // State 6 makes updateCellState skip the record lookup, so the row redraws
                        // as not downloaded even if stale data remains.
                        task.setState(6, 0, null);
                    }
                    downloadTaskHandler.deleteRecord(item.contentId);
                    // ダウンロード可表示に戻す
                    downloadImg.setVisibility(View.VISIBLE);
                    downloadImg.setClickable(true);
                    downloadImg.setEnabled(true);

                    v.setVisibility(View.INVISIBLE);
                }
            });

            // progressの設定
            final ProgressBar progress = (ProgressBar)view.findViewById(R.id.dlc_download_progress);
            // A tap cancels the running download for this item. The progress bar stays unclickable
            // until updateCellState enables it again.
            progress.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isClickDelayPassed()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    progress.setClickable(false);
                    downloadTaskHandler.cancelDownload(item.contentId, false);
                }
            });

            // 追加情報の設定
            TextView textExtraInfo = (TextView)view.findViewById(R.id.dlc_program_extrainfo);
            // Start time and format are both handled in Tokyo time, so the shown date does not
            // depend on the phone's time zone.
            Date date = new Date(AppUtils.parseTokyoTime(item.info.thumbnail.startTime));
            DateFormat df = AppUtils.createTokyoFormat(getString(R.string.wal_date_format));
            String duration = "";
            if (item.info.thumbnail.duration != null && !item.info.thumbnail.duration.isEmpty()) {
                // duration is in seconds and is shown in whole minutes. For example, "5400" gives
                // 90 and "59" gives 0. A non-numeric value makes parseInt throw.
                duration = getString(R.string.wal_duration_format_m, (Integer.parseInt(item.info.thumbnail.duration)/60));
            }
            textExtraInfo.setText(df.format(date) + duration);

            // 品質設定
            TextView textQuality = (TextView)view.findViewById(R.id.dlc_program_quality);
            // info.title holds an option value, which the device option list maps back to a
            // display label. A null label leaves the text empty.
            String quality = app.findDevice(deviceId).getLabelForValue(item.info.title);
            textQuality.setText(quality != null ? quality : "");
            // タスクの進行具合を表示
            DownloadTaskHandler.DownloadTask task = null;
            // A live task overrides the stored state, progress and message before the cell is
            // drawn, so recycled rows show current progress.
            if ((task = downloadTaskHandler.findTaskById(item.contentId)) != null) {
                item.downloadState = task.getState();
                item.downloadProgress = task.getProgress();
                item.errorMessage = task.getStatusMessage();
            }
            updateCellState(view);


            // 録画詳細リスナの設定
            view.findViewById(R.id.linearLayout).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!isClickDelayPassed()) {
                        return;
                    }
                    lastClickTime = System.currentTimeMillis();
                    ContentRecord record = downloadTaskHandler.getRecordById(item.contentId);
                    if (record != null && record.status == 2) {
                        // Tapping the row plays only downloaded items (record status 2), resuming
                        // at resumePoint / 1000 seconds.
                        item.info.thumbnail.resumePosition = String.valueOf(record.resumePoint/1000);
                        listener.onPlayItem(item.info.thumbnail, item.contentId);
                    }
                }
            });

            return view;
        }

        /**
         * Builds the visible list from allItems by matching the spinner text against the filter
         * strings. publishResults applies the result on the UI thread.
         */
        private class ContentFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence listFilterCharSequence) {
                try {
                    FilterResults results = new FilterResults();
                    // Null or empty text returns the master list itself, not a copy.
                    if (listFilterCharSequence == null || listFilterCharSequence.length() == 0) {
                        results.values = allItems;
                        results.count = allItems.size();
                    } else {
                        // 「すべての番組」の場合
                        if (listFilterCharSequence.equals(getString(R.string.filter_all))) {
                            results.values = allItems;
                            results.count = allItems.size();
                        } else {
                            // The master list is copied under a lock and the copy is scanned, so
                            // changes to allItems during the scan do not disturb the loop.
                            ArrayList<ContentItem> results_ = new ArrayList<>();
                            ArrayList<ContentItem> clone = new ArrayList<>();
                            synchronized (this) {
                                clone.addAll(allItems);
                            }
                            for (int i = 0; i < clone.size(); i++) {
                                ContentItem item = clone.get(i);
                                // フィルタリング(作成待ちor作成済or作成中のみ表示)
                                int contentId = item.contentId;
                                // Downloaded keeps items whose record exists with status 2.
                                // contentId 0 finds no record and is skipped.
                                if (listFilterCharSequence.equals(getString(R.string.downloaded))) {
                                    // ダウンロード済、情報なしorステータスがダウンロード済
                                    ContentRecord r = downloadTaskHandler.getRecordById(contentId);
                                    if (r == null || r.status != 2) {
                                        continue;
                                    }
                                } else if (listFilterCharSequence.equals(getString(R.string.creating))) {
                                    // 作成待ちorタスクなしorステータスが作成待ち
                                    if (!item.statusCode.equals("1") || contentId != 0) {
                                        continue;
                                    }
                                } else if (!listFilterCharSequence.equals(getString(R.string.created))
                                        || !item.statusCode.equals("2") || contentId != 0) {
                                    // 作成済　or 情報なし
                                    continue;
                                }
                                results_.add(item);
                            }
                            results.values = results_;
                            results.count = results_.size();
                        }
                    }
                    return results;
                } catch (Exception e) {
                    return null;
                }
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence listFilterCharSequence, FilterResults filterResults) {
                // A null result from a failed filter run keeps the current rows.
                if (filterResults == null) {
                    return;
                }
                try {
                    // filter結果をリストに設定
                    items = (ArrayList<ContentItem>)AppUtils.cast(filterResults.values);

                    Runnable uiThread = null;
                    // UIの更新
                    if (filterResults.count > 0) {
                        programList.setVisibility(View.VISIBLE);
                        noContentsText.setVisibility(View.INVISIBLE);
                        uiThread = new Runnable() {
                            @Override
                            public void run() {
                                notifyDataSetChanged();
                                programList.invalidate();
                            }
                        };

                    } else {
                        programList.setVisibility(View.INVISIBLE);

                        noContentsText.setVisibility(View.VISIBLE);

                        // The empty text depends on the spinner's current selection, not on the
                        // filter text passed in. The two can differ when a filter was started with
                        // other text.
                        final String selection = (String) filterSpinner.getSelectedItem();
                        if (selection.equals(getString(R.string.filter_all))) {
                            noContentsText.setText(R.string.export_contents_list_nocontents);
                        } else if (selection.equals(getString(R.string.created))) {
                            noContentsText.setText(R.string.export_contents_list_nocreated);
                        } else if (selection.equals(getString(R.string.creating))) {
                            noContentsText.setText(R.string.export_contents_list_nocreating);
                        } else if (selection.equals(getString(R.string.downloaded))) {
                            noContentsText.setText(R.string.export_contents_list_nodownloaded);
                        }
                        uiThread = new Runnable() {
                            @Override
                            public void run() {
                                // Invalidating tells the ListView the data set is no longer valid,
                                // rather than only redrawing it.
                                notifyDataSetInvalidated();
                            }
                        };
                    }
                    // Both branches end here, so the redraw always happens on the main looper
                    // after the list swap.
                    postToMainLooper(uiThread);
                } catch (Exception ignored) {
                }
            }
        }
    }
    // アプリ内番組リスト。（すべて/作成待ち/作成済/ダウンロード済）
    class ContentItem {
        /**
         * info.title holds an option value or a record title, and info.thumbnail is the media item
         * passed to playback and to the handler.
         */
        MediaInfo info;
        /**
         * Id of the local record or task, or 0 when none exists. Filters, cell state and listener
         * updates all key on it.
         */
        int contentId;
        /**
         * Copied from the device entry, 0 for items built from local records, and replaced by the
         * parsed task message when a task reaches state 3.
         */
        int pageNumber;
        /**
         * Device status text. "1" and "2" drive the Creating and Created filters and labels, and
         * local items get "".
         */
        String statusCode;
        String fileName;
        String filePath;
        int downloadState;
        int downloadProgress;
        String errorMessage;
    }

    // At most one error dialog exists. A call made while one is showing is dropped, and the OK
    // button clears the reference so the next error can show.
    private void showErrorDialog(String title, String msg) {
        if (alertDialog == null) {
            WebDialogBuilder alertDialogBuilder = new WebDialogBuilder(getActivity());
            alertDialogBuilder.setContent(title, msg);
            alertDialogBuilder.setCancelable(false);
            alertDialogBuilder.setPositiveButton(getResources().getString(R.string.ok), new Runnable() {
                @Override
                public void run() {
                    alertDialog = null;
                }
            });
            alertDialog = (AlertDialog)alertDialogBuilder.build();
            alertDialog.show();
        }
    }

    // Can be called from any thread. Off the main thread the dialog is built through
    // runOnUiThread.
    private void showErrorOnUi(final String title, final String msg) {
        if (isOnMainThread()) {
            showErrorDialog(title, msg);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(title, msg);
                }
            });
        }
    }

    // Stops queued worker jobs and the in-flight page request. Because worker becomes null,
    // anything that posts to it afterwards needs a new worker first, as loadDeviceList creates.
    private void cancelTasks() {
        if (worker != null) {
            worker.cancelPending();
            worker = null;
        }

        if (pendingTask != null) {
            pendingTask.stopRequest();
            pendingTask = null;
        }
    }

    // Shrinks the view vertically to zero over 100 ms and sets it GONE when the animation ends. A
    // view that is not VISIBLE is left alone.
    private void hideView(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            Animation anim = new ScaleAnimation(1f, 1f, 1f, 0f);
            anim.setDuration(100);
            anim.setFillAfter(false);
            anim.setFillBefore(true);
            anim.setFillEnabled(true);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                }
            });
            view.startAnimation(anim);
        }
    }

    // Makes the view visible first, then grows it from zero height over 100 ms. A view already
    // VISIBLE is left alone.
    private void showView(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
            Animation anim = new ScaleAnimation(1f, 1f, 0f, 1f);
            anim.setDuration(100);
            anim.setFillAfter(false);
            anim.setFillBefore(true);
            anim.setFillEnabled(true);
            view.startAnimation(anim);
        }
    }

    // Ends a load that did not page through the device. It adds local records, then in local mode
    // warns that the device is absent if any record exists, or otherwise shows errorMsg. An empty
    // errorMsg shows nothing. Called from worker threads, so views change only inside
    // runOnUiThread.
    private void loadContents(String deviceId, String errorMsg) {
        // With a null deviceId nothing is added and the count is 0, so in local mode the error
        // path is taken.
        int size = deviceId != null ? addDownloadedItems(deviceId) : 0;
        if (localMode) {
            if (size != 0) {
                // エラーメッセージを出す
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        warningMessage.setText(getString(R.string.export_contents_list_no_device));
                        warningLayout.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                showDownloadError(null, errorMsg);
            }
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Filtering with the current selection rebuilds the visible rows from what was
                // just added.
                adapter.getFilter().filter((String)filterSpinner.getSelectedItem());
                progressDialog.dismiss();
                adapter.notifyDataSetChanged();
                programList.invalidate();
            }
        });
    }
    // リストの取得 Start
    private void loadDeviceList(final String deviceId) {
        // Must run on the UI thread because it touches the dialog and the views. It empties the
        // master, pending and filtered lists before any new data arrives.
        progressDialog.show();
        allItems.clear();
        pendingItems.clear();
        adapter.items.clear();
        adapter.clear();
        warningLayout.setVisibility(View.GONE);
        final DeviceRecord record = app.findItemById(deviceId);
        // The network path is taken only in local mode, when the device has a session and its
        // option list reports audio or video. Every other case goes straight to loadContents with
        // an error text.
        if (localMode) {
            // 録画可能なデバイスの場合
            if (record != null && record.session != null) {
                DeviceDescription desc = record.session;
                OptionList list = app.findDevice(desc.getDeviceId());
                if (list.getHasAudio() || list.getHasVideo()) {
                    // A new worker replaces the one nulled by cancelTasks, so a reload always
                    // posts to a live queue.
                    worker = new BackgroundWorker("DLCFragmentTaskHandler");
                    worker.post(new Runnable() {
                        @Override
                        public void run() {
                            SearchDeviceResult result = downloadTaskHandler.searchDevice(record.session.getUdn());
                            // When the device is not found, the empty message makes loadContents
                            // list local records without an error dialog.
                            if (result == null) {
                                loadContents(deviceId, "");
                                return;
                            }
                            final String ipAddress = result.getIpAddress();
                            final String port = record.session.getRsregPort();
                            // Items for running tasks are added before any page arrives, so they
                            // come first in allItems.
                            addCreatedItems(deviceId);
                            worker.post(new Runnable() {
                                @Override
                                public void run() {
                                    // The first page starts at 0 and asks for contentType entries,
                                    // which is 16.
                                    startDownload(null, 0, contentType, ipAddress, port, deviceId);
                                }
                            });
                        }
                    });
                    return;
                }
            }
            loadContents(deviceId, getString(R.string.get_download_contents_list_failed));
        } else {
            loadContents(deviceId, getString(R.string.export_contents_list_nocontents));
        }
    }

    // Requests one page and handles its result in the callback. Each following page is posted to
    // worker, so requests run one at a time.
    private void startDownload(String startPage, final int start, final int size, final String host, final String port, final String deviceId) {
        pendingTask = apiClient.startFileRequest(startPage, start, size, host, port, new DigaApiClient.DownloadCallback() {
            @Override
            public void onDownloadResult(int result, String status, String id, String errorMessage, final int count, final int total, ArrayList<ContentDetail> items) {
                // Only result 1 is processed. Result 3 returns with nothing loaded, and any other
                // result falls back to loadContents with the list-failed message.
                if (result != 1) {
                    if (result != 3) {
                        loadContents(deviceId, getString(R.string.get_download_contents_list_failed));
                    }
                    return;
                }
                // A reply whose status is not "OK" ends paging and shows the server's error text
                // through loadContents.
                if (!status.equals("OK")) {
                    loadContents(deviceId, errorMessage);
                    return;
                }
                for (int i = 0; i < items.size(); i++) {
                    ContentDetail item = items.get(i);
                    // Only entries marked downloadable "1" whose quality index has a value in the device
                    // option list are listed.
                    if (!item.downloadable.equals("1")) continue;
                    MediaInfo info = new MediaInfo();
                    // qualityIdx is parsed as an integer and mapped to an option value, so a
                    // non-numeric index throws inside the callback.
                    info.title = app.findDevice(deviceId).getValueById(Integer.valueOf(item.qualityIdx));
                    if (info.title == null) continue;
                    MediaItem media = new MediaItem();
                    media.setFromContent(deviceId, item);
                    info.thumbnail = media;
                    ContentItem content = new ContentItem();
                    content.info = info;
                    content.pageNumber = item.pageNumber;
                    content.statusCode = item.statusCode;
                    content.fileName = item.fileName;
                    content.filePath = item.filePath;

                    ContentRecord existing;
                    // A record found with key 1 or key 4 hides the device entry entirely.
                    if ((existing = downloadTaskHandler.findRecord(info.thumbnail, info.title, 1)) != null
                            || (existing = downloadTaskHandler.findRecord(info.thumbnail, info.title, 4)) != null) {
                        continue;
                    }
                    // A key-2 record links the entry to that record and holds it in pendingItems,
                    // so addDownloadedItems can place it in record order.
                    if ((existing = downloadTaskHandler.findRecord(info.thumbnail, info.title, 2)) != null) {
                        content.contentId = existing.id;
                        // Removes an earlier pending item with the same record id, so the newer
                        // entry replaces it instead of being listed twice.
                        for (int k = 0; k < pendingItems.size(); k++) {
                            if (pendingItems.get(k).contentId == content.contentId) {
                                pendingItems.remove(k);
                                break;
                            }
                        }
                        // The resume point is the record's resumePoint in whole seconds. For
                        // example, 95500 ms gives "95".
                        long duration = existing.resumePoint / 1000;
                        info.thumbnail.resumePosition = String.valueOf(duration);
                        pendingItems.add(content);
                    } else {
                        allItems.add(content);
                    }
                }
                // 全件取得済み
                if (start + count >= total) {
                    addDownloadedItems(deviceId);
                } else {
                    // 次のリクエストを呼び出す
                    worker.post(new Runnable() {
                        @Override
                        public void run() {
                            int nextStart = start + count;
                            // The page size shrinks to what remains, so the last request never
                            // asks past total.
                            int nextSize = (size >= (total - nextStart)) ? (total - nextStart) : size;
                            startDownload(null, nextStart, nextSize, host, port, deviceId);
                        }
                    });
                }
                // The list is refiltered after every page, so rows appear while later pages load.
                postToMainLooper(new Runnable() {
                    @Override
                    public void run() {
                        adapter.getFilter().filter((String)filterSpinner.getSelectedItem());
                        progressDialog.dismiss();
                        adapter.notifyDataSetChanged();
                        programList.invalidate();
                    }
                });
            }
        });
    }

    // Minimum gap in milliseconds between accepted taps, compared against lastClickTime.
    final long CLICK_DELAY = 500;

    // Compares only and does not store the time. Each caller sets lastClickTime itself after a
    // passed check. A tap exactly 500 ms after the last one is still rejected.
    private boolean isClickDelayPassed() {
        long currentTime = System.currentTimeMillis();
        if (currentTime  > lastClickTime + CLICK_DELAY) {
            return true;
        }
        return false;
    }

    // Undoes the listener registration done in bindDevice and marks the fragment inactive. It does
    // not stop running loads; cancelTasks does that.
    public void unregisterListeners() {
        active = false;
        downloadTaskHandler.removeTaskListener(contentListener);
        dmrController.removeListener(rendererListener);
        statusMonitor.removeListener(errorListener);
        rendererName = null;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * True while a row's overflow submenu or its delete confirmation is open.
     */
    public boolean isSubScreenShown() {
        return busyDialog != null && busyDialog.isShowing();
    }

    /**
     * Closes the overflow submenu or delete confirmation, as its cancel button does.
     */
    public void closeSubScreen() {
        // busyDialog must be non-null here, so callers should check isSubScreenShown first.
        busyDialog.cancel();
    }

    // Removes only the task listener, tells the host the connection is gone, and stops the worker
    // and any page request.
    public void detach() {
        downloadTaskHandler.removeTaskListener(contentListener);
        listener.onConnectionChanged(null);
        cancelTasks();
    }

    public void setListener(ContentActionListener listener) {
        this.listener =  listener;
    }

    // The fragment is marked active and every listener is registered before any load starts, so
    // task updates during the load are not missed.
    public void bindDevice(boolean local, String deviceId, boolean loadContent, String rendererName) {
        active = true;
        localMode = local;
        downloadTaskHandler.addTaskListener(contentListener);
        dmrController.addListener(rendererListener);
        statusMonitor.addListener(errorListener);
        this.deviceId = deviceId;
        this.rendererName = rendererName;
        // Outside local mode, the screen name and device id are saved as a JSON string for the
        // offline last-screen record. A JSON failure is only printed.
        if (!local) {
            try {
                JSONObject session = new JSONObject();
                session.put("item", "dev_menu_export_content_list");
                session.put("deviceId16", deviceId);
                app.setOfflineLastScreen(session.toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Only a requested load cancels earlier work, updates the header name and reloads the
        // list. Without it the current rows stay.
        if (loadContent) {
            cancelTasks();
            DeviceRecord record = app.findItemById(this.deviceId);
            if (record != null && record.session != null) {
                friendlyNameText.setText(record.session.getFriendlyName());
            } else {
                friendlyNameText.setText(R.string.not_registered_device);
            }
            loadDeviceList(this.deviceId);
        }
        // エラー状態の読み込み
        StatusMonitor.LastResult result = statusMonitor.getLastResult();
        // The error bar is shown only when the last result has both a transaction id and a result
        // text. Otherwise it is hidden.
        if (result.transactionId.isEmpty() || result.result.isEmpty()) {
            errorStatusLayout.setVisibility(View.GONE);
        } else {
            ((TextView) errorStatusLayout.findViewById(R.id.error_text)).setText(result.result);
            errorStatusLayout.setTag(result.transactionId);
            errorStatusLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    // Fragments need a public no-argument constructor so the system can recreate them.
    public DownloadContentsFragment() {
    }

    // The page request in flight. Each startDownload call replaces it, and cancelTasks stops and
    // clears it.
    BaseApiRequest pendingTask = null;

    @Override
    public View onCreateView(LayoutInflater localInflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // All service references below come from the application object, so they exist only after
        // this method has run.
        View rootView = localInflater.inflate(R.layout.fragment_download_contents, container, false);
        // ネットワーク操作用クラス初期化

        app = (MOJApplication)getActivity().getApplication();
        dlnaManager = app.getDlnaManager();
        downloadTaskHandler = app.getDownloadTaskHandler();
        apiClient = app.getDigaApiClient();
        dmrController = app.getDmrController();
        statusMonitor = app.getStatusMonitor();
        // A first worker is created here, but loadDeviceList replaces it for each load.
        worker = new BackgroundWorker("DLCFragmentTaskHandler");

        // ヘッダの設定
        // メニューの設定
        ImageView overflowImg = (ImageView)rootView.findViewById(R.id.dlc_menu_img);
        overflowImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The side menu opens only when the host activity is a MOJBrowserActivity. Any
                // other activity makes the cast throw.
                MOJBrowserActivity owner = (MOJBrowserActivity)getActivity();
                if (owner != null) {
                    owner.openSideMenu(null);
                }
            }
        });

        // リフレッシュボタンの設定
        ImageView updateImg = (ImageView)rootView.findViewById(R.id.dlc_update_img);
        updateImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClickDelayPassed()) {
                    return;
                }
                lastClickTime = System.currentTimeMillis();
                // In local mode, refresh cancels running work, empties the lists and reloads from
                // the device. Otherwise the host handles the refresh.
                if (localMode) {
                    cancelTasks();
                    allItems.clear();
                    pendingItems.clear();
                    adapter.clear();
                    // デバイス一覧の再ロードを行う
                    loadDeviceList(deviceId);
                } else {
                    listener.onRefresh();
                }
            }
        });

        // Both lists must exist before the adapter is built on allItems and before any filter
        // runs.
        allItems = new ArrayList<>();
        pendingItems = new ArrayList<>();

        friendlyNameText = (TextView) rootView.findViewById(R.id.dlc_friendly_name);
        filterSpinner = (Spinner) rootView.findViewById(R.id.dlc_filter_spinner);
        // スピナーアダプターを先に作る
        ArrayAdapter<CharSequence> sAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.dlc_filter, R.layout.dlc_spinner_item);
        sAdapter.setDropDownViewResource(R.layout.dlc_spinner_dropdown_item);
        filterSpinner.setAdapter(sAdapter);

        // スピナーのアイテムが選択された時のイベントリスナ
        filterSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {

                // 選択されたアイテムでフィルタする
                String selection = (String)filterSpinner.getSelectedItem();
                // The selected text goes straight into the filter, so the spinner's entries must
                // match the filter strings exactly.
                adapter.getFilter().filter(selection);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // ドロップタウンリストを表示するためのレイアウトリスナ
        rootView.findViewById(R.id.dlc_filter).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // スピナーを表示させる
                filterSpinner.performClick();
            }
        });

        programList = (ListView) rootView.findViewById(R.id.dlc_program_list);

        noContentsText = (TextView) rootView.findViewById(R.id.dlc_program_list_nocontents);

        // allItems is passed as the base list, so adapter.clear() also clears allItems.
        adapter = new ContentAdapter(getActivity(), allItems);
        programList.setAdapter(adapter);

        // Do initial filtering on all contents
        adapter.getFilter().filter(getString(R.string.filter_all));

        // initialize progress dialog
        progressDialog = new LoadingDialog(getActivity());

        // Hidden or shown by rendererListener according to the current renderer id. Its tap passes
        // rendererName to the host.
        controlButton = (FloatingButton) rootView.findViewById(R.id.dlc_renderer_control_button);
        controlButton.setContent(0, getString(R.string.play_control), R.drawable.fbtn_control_m);
        controlButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRendererPlay(rendererName);
            }
        });

        warningMessage = (TextView) rootView.findViewById(R.id.dlc_warning_message);
        warningLayout = (RelativeLayout) rootView.findViewById(R.id.dlc_warning);
        warningLayout.setVisibility(View.GONE);

        errorStatusLayout = (RelativeLayout) rootView.findViewById(R.id.error_status);
        // A tap on the error text is passed to the host without arguments.
        errorStatusLayout.findViewById(R.id.error_text).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onErrorClick();
            }
        });
        // The close button passes the stored transaction id to the host. A tag that is not a
        // String is ignored.
        errorStatusLayout.findViewById(R.id.error_close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    String transactionId = (String)errorStatusLayout.getTag();
                    listener.onStopRecording(transactionId);
                } catch (Exception e) {
                    // ignore
                }
            }
        });
        return rootView;
    }

    // Called by the download handler with a task id. Every item carrying that contentId takes the
    // new state, progress and message.
    private DownloadTaskHandler.TaskListener contentListener = new DownloadTaskHandler.TaskListener() {
        @Override
        public void onTaskUpdated(final int taskId, MediaItem content, int state, int progress, String errorMessage) {
            for (int i = 0; i < allItems.size(); i++) {
                final ContentItem item = allItems.get(i);
                if (item.contentId != taskId) continue;
                item.downloadState = state;
                item.downloadProgress = progress;
                item.errorMessage = errorMessage;
                // Redraws are posted to the main looper because this callback is not assumed to
                // run on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                // The list redraws only when a visible cell is bound to the item, which
                // findViewWithTag finds through the tag set in getView.
                if (programList.findViewWithTag(item) != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            programList.invalidate();
                        }
                    });
                }
                // In state 3 the message text is parsed as the item's pageNumber, and the current
                // filter runs again for any selection other than All.
                if (item.downloadState == 3) {
                    item.pageNumber = Integer.valueOf(errorMessage);
                    final String selection = (String) filterSpinner.getSelectedItem();
                    if (selection.equals(getString(R.string.downloaded))
                            || selection.equals(getString(R.string.created))
                            || selection.equals(getString(R.string.creating))) {
                        adapter.getFilter().filter(selection);
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            adapter.notifyDataSetChanged();
                            programList.invalidate();
                        }
                    });
                }
            }
        }
    };

    // Renderer id 0 hides the control button. Any other id shows it.
    private DmrController.IdListener rendererListener = new DmrController.IdListener() {
        @Override
        public void onIdChanged(int newId) {
            controlButton.setVisibility(newId == 0 ? View.GONE : View.VISIBLE);
        }
    };

    // Shows the first transaction that is not old and whose result is not "OK", and hides the bar
    // when that transaction finishes.
    StatusMonitor.TransactionListener errorListener = new StatusMonitor.TransactionListener() {
        @Override
        public void onRefresh() {
        }

        @Override
        public void onTransactionsUpdated(ArrayList<StatusMonitor.TransactionRecord> records) {
            for (int i = 0; i < records.size(); i++) {
                StatusMonitor.TransactionRecord record = records.get(i);
                // Old records and records with an "OK" result are skipped. Only the first
                // remaining one is shown, because the loop breaks after it.
                if (record.oldFlag || record.result.equals("OK")) continue;
                TextView errorText = (TextView) errorStatusLayout.findViewById(R.id.error_text);
                errorText.setText(record.result);
                errorStatusLayout.setTag(record.id);
                if (!errorStatusLayout.isShown()) {
                    showView(errorStatusLayout);
                }
                break;
            }
        }

        @Override
        public void onTransactionDone(String transactionId) {
            // The bar hides only when the finished transaction is the one whose id is stored in
            // the bar's tag.
            if (errorStatusLayout.isShown()) {
                try {
                    String errorId = (String) errorStatusLayout.getTag();
                    if (errorId != null && errorId.equals(transactionId)) {
                        hideView(errorStatusLayout);
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
    };

    // Appends every local record for the device to allItems, from the last record back to the
    // first. A record whose id equals a pending item's contentId reuses that item; any other
    // record gets a new item with pageNumber 0, statusCode "" and its resume point taken from
    // resumePoint / 1000.
    private int addDownloadedItems(String deviceId) {
        // Returns the record count, not the number of new items, and loadContents uses it to
        // choose between the warning and the error.
        ArrayList<ContentRecord> items = downloadTaskHandler.listRecordsByDevice(deviceId);
        for (int i = items.size() - 1; i >= 0; i--) {
            ContentRecord record = items.get(i);
            boolean found = false;
            // A linear search for each record, so a pending item enters allItems at its record's
            // place.
            for (int k = 0; k < pendingItems.size(); k++) {
                if (record.id == pendingItems.get(k).contentId) {
                    allItems.add(pendingItems.get(k));
                    found = true;
                    break;
                }
            }
            if (!found) {
                MediaItem media = new MediaItem();
                media.setFromRecord(record);
                media.resumePosition = String.valueOf(record.resumePoint / 1000);
                MediaInfo info = new MediaInfo();
                info.title = record.title;
                info.thumbnail = media;

                ContentItem item = new ContentItem();
                item.info = info;
                item.contentId = record.id;
                item.pageNumber = 0;
                item.statusCode = "";
                allItems.add(item);
            }
        }
        // The count includes records that reused a pending item.
        return items.size();
    }

    // Adds an item for each channel record that has a running task with content, copying the
    // task's live progress, state and message. Records without a task or content are skipped.
    private void addCreatedItems(String deviceId) {
        ArrayList<ContentRecord> items = downloadTaskHandler.listRecordsByChannel(deviceId);
        for (int i = items.size() - 1; i >= 0; i--) {
            ContentRecord record = items.get(i);
            DownloadTaskHandler.DownloadTask task = downloadTaskHandler.findTaskById(record.id);
            if (task == null) continue;
            MediaItem media = task.getContent();
            if (media == null) continue;
            MediaInfo info = new MediaInfo();
            info.title = record.title;
            info.thumbnail = media;

            ContentItem item = new ContentItem();
            item.info = info;
            item.contentId = record.id;
            item.downloadProgress = task.getProgress();
            item.downloadState = task.getState();
            item.errorMessage = task.getStatusMessage();
            item.pageNumber = 0;
            item.statusCode = "";
            allItems.add(item);
        }
    }


    // True only on the thread that owns the main looper.
    static boolean isOnMainThread() {
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    // Posts to the main looper from any thread. Even on the UI thread the runnable runs later, not
    // at once.
    private void postToMainLooper(Runnable r) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

    // Two questions in sequence on the UI thread. Confirming both runs runnable, and cancelling
    // either makes view clickable again. The runnable then runs on the UI thread.
    private void showCopyConfirm(final View view, final Runnable runnable) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A first question already open means a run is in progress, so this request is
                // dropped.
                if (copyDialog != null) {return;}
                copyDialog = new MessageDialog(getActivity(),
                        getString(R.string.alert_download_copyonce_content),
                        new MessageDialog.MessageDialogListener() {
                            @Override
                            public void onConfirm() {
                                copyDialog = null;
                                confirmDialog = new MessageDialog(
                                        getActivity(),
                                        getString(R.string.alert_confirm_download_copyonce_content),
                                        new MessageDialog.MessageDialogListener() {
                                            @Override
                                            public void onConfirm() {
                                                confirmDialog = null;
                                                runnable.run();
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
                                copyDialog = null;
                            }
                        });
                copyDialog.show();
            }
        });
    }

    // ダウンロードエラーメッセージ
    private void showDownloadError(final String title, final String message) {
        // Null or empty messages are dropped before any UI work, and the progress dialog stays as
        // it is.
        if (message == null || message.isEmpty()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
                showErrorOnUi(title, message);
            }
        });
    }

    // Refilters only for the Created and Creating views, where a new contentId changes membership.
    // Can be called off the UI thread, so the work is posted.
    private void applyCreatedFilter() {
        final String selection = (String) filterSpinner.getSelectedItem();
        if (selection.equals(getString(R.string.created)) || selection.equals(getString(R.string.creating))) {
            postToMainLooper(new Runnable() {
                @Override
                public void run() {
                    adapter.getFilter().filter(selection);
                    adapter.notifyDataSetChanged();
                    programList.invalidate();
                }
            });
        }
    }

    // Sets the row's buttons, progress and status text from item.downloadState. States 1, 2 and 5
    // show the progress bar and a blank status, state 4 shows the error image, and any other state
    // shows the download button.
    private void updateCellState(View view) {
        ContentItem item = (ContentItem) view.getTag();
        int state = item.downloadState;
        boolean shouldSkip = false;
        boolean completed = false;
        // State 1 shows an empty but clickable bar, and state 2 shows item.downloadProgress. Both
        // leave the status text blank.
        if (state == 1) {
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(false);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_download_progress).setEnabled(true);
            view.findViewById(R.id.dlc_download_progress).setClickable(true);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);
            ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
            shouldSkip = true;
        } else if (state == 2) {
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(false);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_download_progress).setEnabled(true);
            view.findViewById(R.id.dlc_download_progress).setClickable(true);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);
            ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(item.downloadProgress);
            shouldSkip = true;
        } else if (state == 5) {
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(false);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_download_progress).setClickable(false);
            view.findViewById(R.id.dlc_download_progress).setEnabled(false);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.VISIBLE);
            shouldSkip = true;
        } else if (state == 4) {
            // エラー表示
            view.findViewById(R.id.dlc_download_img).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.dlc_error_img).setClickable(true);
            view.findViewById(R.id.dlc_error_img).setVisibility(View.VISIBLE);
            view.findViewById(R.id.dlc_download_progress).setClickable(false);
            view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
            ((ProgressBar) view.findViewById(R.id.dlc_download_progress)).setProgress(0);
        } else {
            // State 3 counts as completed without a lookup, and state 6 as not completed. Any
            // other state asks the handler for a status-2 record.
            if (state == 3) {
                completed = true;
            } else if (state != 6) {
                ContentRecord record = downloadTaskHandler.getRecordById(item.contentId);
                completed = record != null && record.status == 2;
            }
            // Completed rows show a disabled download button. Others show it enabled and
            // clickable.
            if (completed) {
                // ダウンロード終了
                view.findViewById(R.id.dlc_download_img).setEnabled(false);
                view.findViewById(R.id.dlc_download_img).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar)view.findViewById(R.id.dlc_download_progress)).setProgress(0);
            } else {
                // 未ダウンロード
                view.findViewById(R.id.dlc_download_img).setEnabled(true);
                view.findViewById(R.id.dlc_download_img).setClickable(true);
                view.findViewById(R.id.dlc_download_img).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dlc_error_img).setClickable(false);
                view.findViewById(R.id.dlc_error_img).setVisibility(View.INVISIBLE);
                view.findViewById(R.id.dlc_download_progress).setClickable(false);
                view.findViewById(R.id.dlc_download_progress).setVisibility(View.INVISIBLE);
                ((ProgressBar)view.findViewById(R.id.dlc_download_progress)).setProgress(0);
            }
        }
        // ステータス設定
        if (!shouldSkip) {
            if (completed) {
                ((TextView) view.findViewById(R.id.dlc_program_stat)).setText(R.string.downloaded);
                return;
            } else if (item.statusCode.equals("1")) {
                ((TextView)view.findViewById(R.id.dlc_program_stat)).setText(R.string.creating);
                return;
            } else if (item.statusCode.equals("2")) {
                ((TextView)view.findViewById(R.id.dlc_program_stat)).setText(R.string.created);
                return;
            }
        }
        ((TextView) view.findViewById(R.id.dlc_program_stat)).setText("");
    }

    // Calls Spinner's non-public onDetachedFromWindow by reflection, and a failure is only
    // printed. Every dialog is then closed and its field cleared, so later guards do not see a
    // stale instance.
    @Override
    public void onStop() {
        if (filterSpinner != null) {
            try {
                Method method = Spinner.class.getDeclaredMethod("onDetachedFromWindow");
                method.setAccessible(true);
                method.invoke(filterSpinner);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (busyDialog != null) {
            busyDialog.cancel();
            busyDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }

        if (copyDialog != null) {
            copyDialog.dismiss();
            copyDialog = null;
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        super.onStop();
    }
}
