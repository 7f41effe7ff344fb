/*
 * Drives an EPG grid that loads listings day by day and tracks the reservation state of its cells.
 * loadSchedule starts a listing request. ScheduleLoadListener builds the day slots on the first
 * result and hands each day's rows to a ScheduleLoader thread, which lays out the cells and calls
 * restartLoad so startNextLoad fetches neighbouring days one request at a time. Shown days are
 * queued by day id for slotHandler, which merges ProgramListLoader entries into cells; cells
 * awaiting confirmation are polled every 60 seconds through cellStatusHandler. startPrograms runs
 * a separate device-record queue polled every 10 seconds. setScale must run before layout, since
 * it sets rowHeight and laneHeight.
 */
package app.epg.reserve;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.zennolor.avc.diga.main.MOJApplication;
import com.zennolor.avc.diga.moj.R;

import app.remote.BaseApiRequest;

import app.ui.AppUtils;

import app.device2.DeviceRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Three locks each guard one area: stateLock the listing request, slotLock the day-id queue, and
 * cellLock the pending-cell queue. The Handler fields use the no-argument constructor, so their
 * messages run on the looper of the thread that constructs this controller.
 */
public class EpgGridController {

    /** Listener for schedule data */
    public static interface GuideListener
    {
        /**
         * Called when time row is constructed and ready
         */
        public void onTimeRowsReady(boolean init, String key, boolean reset, int maxWidth, ArrayList<ArrayList<ReservationDetail>> programs, ArrayList<PagingInfo> timeRows, String datetime, HashMap<String, Integer> dateIndex);

        /**
         * Called when all queued programs have been processed
         */
        public void onLoadFinished();

        /**
         * Called with the progress of the current program
         */
        public void onProgramSelected(DeviceRecord item, String progress);

        /**
         * Receives cells whose reservation fields changed, either from resultHandler after a day's
         * entries are merged or from the record status callback after confirmation.
         */
        public void onCellsLoaded(ArrayList<ReservationDetail> cells);
    }

    /** Listener for schedule load errors */
    public static interface SelectionListener
    {
        /**
         * Called when loading the schedule fails
         */
        public void onSelectionChanged(boolean reset, String selectedTime);
    }


    /** Listener for schedule data */
    private GuideListener guideListener = null;

    /** Listener for schedule load errors */
    private SelectionListener selectionListener = null;

    /**
     * Used for resources, the application context, and for runOnUiThread in ScheduleLoader.
     */
    private Activity activity;
    private ArrayList<Channel> channels;
    /**
     * Set by setScale; loadDimensions reads its service width, and ScheduleLoader reads its row
     * height for the anchor offset.
     */
    private EpgZoom scale;
    /**
     * Cells whose genre holds a tran id from a merged entry and that wait for a record status
     * result; guarded by cellLock and drained by cellStatusHandler.
     */
    private ArrayList<ReservationDetail> pendingCells = new ArrayList<ReservationDetail>();
    /**
     * One ChannelRow per day in ascending day order, built by addTimeSlots; a slot's programRows
     * stay null until ScheduleLoader fills that day.
     */
    private ArrayList<ChannelRow> timeSlots = new ArrayList<ChannelRow>();
    /**
     * Rebuilt by selectVisibleSlots: the selected day first, then the next day, then the previous
     * one.
     */
    private ArrayList<ChannelRow> visibleSlots = new ArrayList<ChannelRow>();
    /**
     * Passed unchanged to every listing and program-list request.
     */
    private String serviceKey = null;
    private String currentDate;
    private int rowHeight;
    private int laneHeight;
    private boolean favoritesOnly = false;
    /**
     * Zero until the first successful initial load, then the day id of that load; refresh uses
     * zero to choose a full reload over restartLoad.
     */
    private int loadMode = 0;
    /**
     * Number of days before the loaded day given to addTimeSlots; dayCount is the count of days
     * after.
     */
    private int sourceType = 0;
    private int dayCount = 0;
    /**
     * Day id in the form AppUtils.dateToInt produces; startNextLoad centres visibleSlots on it.
     */
    private int selectedTime;
    /**
     * Set by stopLoading; while true, enqueueCell, enqueueSlot, startSlotThread, startCellThread
     * and startNextLoad return without work, until startCellLoad or restartLoad clears it.
     */
    private boolean stopped = false;
    /**
     * True for the request that starts a schedule and false for follow-up day requests; onLoaded
     * and ScheduleLoader branch on it.
     */
    private boolean loading = false;
    /**
     * Callbacks return early when this is null, which is how stopLoading discards a result already
     * in flight.
     */
    private BaseApiRequest loadTask = null;
    /**
     * Sorted union of the time keys from every loaded day; its iteration order gives each key its
     * global index in indexTimes.
     */
    private TreeSet<String> loadedKeys = new TreeSet<String>();
    private Object stateLock = new Object();
    /**
     * Blocks a second listing request while one is outstanding; cleared by restartLoad and
     * stopLoading.
     */
    private boolean started = false;
    private Object slotLock = new Object();
    /**
     * True while a slotHandler chain runs, so startSlotThread posts at most one starting message
     * per chain.
     */
    private boolean slotRequestPending = false;
    private BaseApiRequest slotLoadTask = null;
    /**
     * FIFO of day ids. The head is the day being loaded and is removed only when its request
     * finishes or its slot is missing, after which the next message is sent.
     */
    private ArrayList<Integer> pendingSlotIds = new ArrayList<Integer>();
    /**
     * Processes the head of pendingSlotIds: requests that day's program list and merges the
     * returned entries into the day's cells on a worker thread.
     */
    private Handler slotHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (pendingSlotIds.size() > 0) {

                // get selected timeid
                int selectedTimeId = pendingSlotIds.get(0);
                // get slot
                ChannelRow slot = findSlotByStart(selectedTimeId);
                // check if channel exists
                if (slot == null) {

                    // A day id with no slot is popped, and the chain either continues with the
                    // next id or ends.
                    synchronized (slotLock) {
                        if (pendingSlotIds.size() != 0) {
                            // remove task
                            pendingSlotIds.remove(0);
                        }

                        // determine status
                        if (pendingSlotIds.size() != 0) {
                            // quit handler
                            slotHandler.sendEmptyMessage(0);

                        }
                        else {

                            slotRequestPending = false;
                        }

                        return;
                    }
                }

                // timestamp
                final String timeline = AppUtils.intDateToString(selectedTimeId);

                ProgramListLoader loader = new ProgramListLoader(activity.getApplicationContext());

                // Kept so resetSlotState can stop the request and so the callback can recognise a
                // cancelled request by a null field.
                slotLoadTask = loader.load(timeline, serviceKey, new ProgramListLoader.ProgramListCallback() {

                    @Override
                    public void onResult(final int status, final String id, final ArrayList<ProgramEntry> entries) {

                        ((Thread) new Thread(new Runnable() {

                            @Override
                            public void run() {

                                // The result is processed on a fresh thread. The slot is found
                                // again from the id the loader returns, and a missing slot drops
                                // the result.
                                ChannelRow slot = findSlotByTime(id);

                                if (slot == null) {
                                    return;
                                }

                                // Null means resetSlotState or clearSlotState ran after the
                                // request started, so this result is discarded.
                                if (slotLoadTask == null) {
                                    return;
                                }

                                slotLoadTask = null;

                                // Status 2 returns with no change to the cells or the queue.
                                if (status == 2) {
                                    return;
                                }

                                // Status 1 leaves the cells untouched and moves on to the next
                                // queued day.
                                if (status == 1) {

                                    synchronized (slotLock) {
                                        if (pendingSlotIds.size() != 0) {
                                            // remove task
                                            pendingSlotIds.remove(0);
                                        }

                                        // determine status
                                        if (pendingSlotIds.size() != 0) {
                                            // quit handler
                                            slotHandler.sendEmptyMessage(0);

                                        }
                                        else {

                                            slotRequestPending = false;
                                        }

                                        return;
                                    }
                                }

                                // Every cell touched by the reset or by the merge is collected
                                // here, so the listener gets one list per day.
                                ArrayList<ReservationDetail> changes = new ArrayList<ReservationDetail>();

                                // These are the same row lists ScheduleLoader stored on the slot,
                                // so edits here change the cells the grid already shows.
                                ArrayList<ArrayList<ReservationDetail>> programRows = slot.programRows;

                                boolean matchingTran = false;

                                /* reset program properties before update */
                                for (int i = 0; i < programRows.size(); i++) {

                                    for (int j = 0; j < programRows.get(i).size(); j++) {

                                        ReservationDetail detail = programRows.get(i).get(j);

                                        // Clears the three reservation fields first, so a cell
                                        // with no entry in this result ends with no reservation
                                        // state. Only cells that had some state are reported as
                                        // changed.
                                        if (detail.getEndTime() != null || detail.getReserveTime() != null || detail.getGenre() != null) {

                                            detail.setEndTime(null);
                                            detail.setReserveTime(null);
                                            detail.setGenre(null);

                                            changes.add(detail);
                                        }
                                    }
                                }


                                // Each entry updates at most one cell: the first whose tran id
                                // matches the entry's event id ignoring case and whose rec flag
                                // equals the entry's channel code.
                                for (int i = 0; i < entries.size(); i++) {

                                    ProgramEntry entry = entries.get(i);

                                    String epgId = entry.getEventId();

                                    String recordKey = entry.getChannelCode();

                                    /* find the program matching this record state entry */
                                    matchingTran = false;

                                    // The label lets a match in the inner loop leave both loops;
                                    // matchingTran also ends the outer loop.
                                    loop:
                                    for (int j = 0; j < programRows.size() && matchingTran == false; j++) {

                                        for (int k = 0; k < programRows.get(j).size(); k++) {

                                            ReservationDetail detail = programRows.get(j).get(k);

                                            String transition = detail.getTranId();
                                            String category = detail.getRecFlag();

                                            if (transition != null && transition.equalsIgnoreCase(epgId) && category != null && category.equals(recordKey)) {

                                                // Added even if the reset above already added this
                                                // cell, so a cell can appear twice in changes.
                                                changes.add(detail);

                                                matchingTran = true;

                                                // Reserve time takes the entry's reserve flag, and
                                                // end time takes its rec flag.
                                                detail.setReserveTime(entry.getReserveFlag());
                                                detail.setEndTime(entry.getRecFlag());

                                                // Genre gets the entry's tran id when the reserve
                                                // value is "NN11" or "RR11", or, with no reserve
                                                // value, when the end value is "TR11". A non-null
                                                // genre marks the cell for record status polling.
                                                if (detail.getReserveTime() != null) {
                                                    if (detail.getReserveTime().equals("NN11")
                                                            || detail.getReserveTime().equals("RR11")) {

                                                        detail.setGenre(entry.getTranId());

                                                    }
                                                }
                                                else if (detail.getEndTime() != null) {
                                                    if (detail.getEndTime().equals("TR11")) {

                                                        detail.setGenre(entry.getTranId());
                                                    }
                                                }

                                                // Queued before the poll is started, so the first
                                                // status message finds the cell.
                                                if (detail.getGenre() != null) {

                                                    /* add to pending queue */
                                                    enqueueCell(detail);

                                                    startCellThread();
                                                }

                                                // A null title keeps the cell's existing title.
                                                if (entry.getTitle() != null) {
                                                    detail.setTitle(entry.getTitle());
                                                }

                                                break loop;
                                            }
                                        }
                                    }
                                }

                                // Posted through resultHandler, so the listener is called on that
                                // handler's looper thread rather than on this worker thread.
                                if (changes.size() != 0) {
                                    Message msg = Message.obtain();
                                    msg.obj = changes;
                                    resultHandler.sendMessage(msg);
                                }

                                // Pops the finished day and either chains the next message or ends
                                // the chain by clearing slotRequestPending.
                                synchronized (slotLock) {
                                    if (pendingSlotIds.size() != 0) {
                                        // remove task
                                        pendingSlotIds.remove(0);
                                    }

                                    // determine status
                                    if (pendingSlotIds.size() != 0) {
                                        // quit handler
                                        slotHandler.sendEmptyMessage(0);

                                    }
                                    else {

                                        slotRequestPending = false;
                                    }

                                    return;
                                }
                            }
                        })).start();
                    }
                });
            }
        }
    };

    /**
     * Delivers change lists from slot worker threads to onCellsLoaded on the looper thread; the
     * list travels in msg.obj.
     */
    private Handler resultHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // get list
            ArrayList<ReservationDetail> items = AppUtils.cast(msg.obj);

            if (guideListener != null) {
                // send list
                guideListener.onCellsLoaded(items);
            }
        }
    };

    /**
     * Guards pendingCells, cellsPending and cellTask.
     */
    private Object cellLock = new Object();
    /**
     * True from the first message until a poll ends with the queue empty.
     */
    private boolean cellsPending = false;
    private BaseApiRequest cellTask = null;
    /**
     * Sends one record status request per message covering every pending cell, and confirms those
     * whose genre matches an entry's tran id.
     */
    private Handler cellStatusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            if (pendingCells.size() > 0) {

                RecordStatusLoader loader = new RecordStatusLoader(activity.getApplicationContext());

                cellTask = loader.loadRecordStatus(new RecordStatusLoader.StatusCallback() {

                    @Override
                    public void onLoaded(int status, String id, String reserveTime, ArrayList<RecordStatusLoader.RecordEntry> entries) {

                        // Null means a clear or reset ran after the request began, so this result
                        // is discarded.
                        if (cellTask == null) {
                            return;
                        }

                        cellTask = null;

                        // Status 2 returns without scheduling another poll.
                        if (status == 2) {

                            return;
                        }

                        // Status 1 tries again in 60 seconds while cells still wait, otherwise
                        // ends polling.
                        if (status == 1) {

                            synchronized (cellLock) {
                                // determine status
                                if (pendingCells.size() != 0) {

                                    // retry later
                                    cellStatusHandler.sendEmptyMessageDelayed(0, 60000);

                                }
                                else {
                                    cellsPending = false;
                                }

                                return;
                            }
                        }

                        // Cells confirmed by this result; they are passed to onCellsLoaded
                        // directly from this callback.
                        ArrayList<ReservationDetail> changes = new ArrayList<ReservationDetail>();
                        /* update pending items and remove them from the queue */

                        synchronized (cellLock) {
                            // Walks backwards, so removing index i does not shift cells not yet
                            // checked.
                            for (int i = pendingCells.size() - 1; i >= 0 ; i--) {
                                ReservationDetail detail = pendingCells.get(i);

                                for (int j = 0; j < entries.size(); j++) {
                                    RecordStatusLoader.RecordEntry entry = entries.get(j);

                                    // The genre holds the tran id copied at merge time, which is
                                    // the key into the status entries.
                                    if (detail.getGenre().equals((entry.tranId))) {

                                        changes.add(detail);

                                        if (detail.getReserveTime() != null) {

                                            // Outcome per pending value: "NN11" becomes "RR00" on
                                            // an OK result and null otherwise; "RR11" becomes null
                                            // on OK and "RR00" otherwise. For example, a cell
                                            // holding "RR11" whose entry result is not "OK" ends
                                            // with "RR00".
                                            if (detail.getReserveTime().equals("NN11")) {

                                                /* check if failure */
                                                if (entry.result.equals("OK")) {
                                                    detail.setReserveTime("RR00");
                                                }
                                                else {
                                                    detail.setReserveTime(null);
                                                }
                                            }
                                            else if (detail.getReserveTime().equals("RR11")) {

                                                if (entry.result.equals("OK")) {
                                                    detail.setReserveTime(null);
                                                }
                                                else {
                                                    detail.setReserveTime("RR00");
                                                }
                                            }
                                        }

                                        // The end value is checked separately, so one entry can
                                        // settle both fields: "TR11" becomes null on OK and "TR00"
                                        // otherwise.
                                        if (detail.getEndTime() != null) {
                                            if (detail.getEndTime().equals("TR11")) {

                                                if (entry.result.equals("OK")) {
                                                    detail.setEndTime(null);
                                                }
                                                else {
                                                    detail.setEndTime("TR00");
                                                }
                                            }
                                        }

                                        // Clearing genre and removing the cell ends its polling.
                                        // The break keeps later entries with the same tran id from
                                        // matching it again.
                                        detail.setGenre(null);

                                        pendingCells.remove(i);

                                        break;
                                    }
                                }
                            }
                        }

                        if (changes.size() != 0 && guideListener != null) {

                            guideListener.onCellsLoaded(changes);
                        }

                        // Cells not matched in this result stay queued and are checked again in 60
                        // seconds.
                        synchronized (cellLock) {
                            // determine status
                            if (pendingCells.size() != 0) {

                                // retry later
                                cellStatusHandler.sendEmptyMessageDelayed(0, 60000);

                            }
                            else {
                                cellsPending = false;
                            }

                            return;
                        }
                    }
                });
            }
        }
    };
    /**
     * Request for the current device record; its callback returns early once this is null.
     */
    private BaseApiRequest detailTask = null;
    /**
     * Status poll for the current channel id; cleared by startPrograms and releaseTasks so stale
     * callbacks return early.
     */
    private BaseApiRequest statusTask = null;
    /**
     * Consumed from the front by loadProgramDetail. This is the caller's list, so removals and
     * releaseTasks' clear act on it.
     */
    private ArrayList<DeviceRecord> queuedPrograms = null;
    /**
     * Record whose progress is tracked; null means the next loadProgramDetail call takes a new one
     * from the queue.
     */
    private DeviceRecord currentProgram = null;
    /**
     * Id returned by the reservation request and matched against status entry tran ids; null stops
     * the poll.
     */
    private String currentChannelId = null;
    /**
     * True while a status poll chain runs, so requestStatusUpdate starts at most one.
     */
    private boolean statusRequested = false;
    /**
     * Runs loadProgramDetail one second after a record finishes.
     */
    private Handler nextProgramHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // load program
            loadProgramDetail();
        }
    };
    /**
     * Polls record status every 10 seconds for the current channel id and reports that record's
     * progress.
     */
    private Handler statusHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            if (currentChannelId != null) {
                RecordStatusLoader loader = new RecordStatusLoader(activity.getApplicationContext());

                statusTask = loader.loadRecordStatus(new RecordStatusLoader.StatusCallback() {

                    @Override
                    public void onLoaded(int status, String id, String result, ArrayList<RecordStatusLoader.RecordEntry> entries) {

                        if (statusTask == null) {
                            return;
                        }

                        statusTask = null;

                        if (status == 2) {

                            return;
                        }

                        // Status 1 retries in 10 seconds if a channel is still tracked.
                        if (status == 1) {

                            if (currentChannelId != null) {
                                // send message delay
                                statusHandler.sendEmptyMessageDelayed(0, 10000);

                            }
                            else {
                                statusRequested = false;
                            }

                            return;
                        }

                        if (currentChannelId != null) {
                            // Searched from the end, so the last entry with the matching tran id
                            // is used.
                            for (int i = entries.size() - 1; i >= 0 ; i--) {
                                if (entries.get(i).tranId.equals(currentChannelId)) {
                                    // get progress
                                    String progress = entries.get(i).progress;

                                    // get result
                                    String success = entries.get(i).result;

                                    if (guideListener != null) {
                                        // send item
                                        guideListener.onProgramSelected(currentProgram, progress);
                                    }

                                    // check progress
                                    if (progress.equals("100%") || success != null && !success.equals("OK")) {
                                        // clear item
                                        currentProgram = null;
                                        // A progress of "100%" or a result other than "OK"
                                        // finishes the record; clearing the id also ends this poll
                                        // below.
                                        currentChannelId = null;

                                        // load next program
                                        nextProgramHandler.sendEmptyMessageDelayed(0, 1000);
                                    }

                                    break;
                                }
                            }
                        }

                        // Keeps polling while the record is unfinished; otherwise releases the
                        // flag so the next record can start a poll.
                        if (currentChannelId != null) {

                            // send message delay
                            statusHandler.sendEmptyMessageDelayed(0, 10000);

                        }
                        else {
                            statusRequested = false;
                        }
                    }
                });
            }
        }
    };


    /**
     * setScale must be called before any cells are laid out, because rowHeight and laneHeight come
     * from it.
     */
    public EpgGridController(Activity activity)
    {
        this.activity = activity;
    }

    /**
     * Get channels
     * @return list of channels
     */
    public ArrayList<Channel> getChannels()
    {
        // Null until the first initial listing succeeds.
        return channels;
    }

    /**
     * Select time and start loading around it
     * @param selectedTime selected timestamp
     */
    public void selectTime(String selectedTime)
    {
        // set time
        this.selectedTime = AppUtils.dateToInt(selectedTime);

        // start next load
        startNextLoad();
    }

    /**
     * Shift time slots
     * @param scrollX previous timestamp id
     * @param category timestamp id
     */
    public void shiftSlots(int scrollX, int category)
    {
        // Finds the position of the newly shown day, or -1 when no slot has this id; the other
        // slots' scroll offsets are rebuilt from it in one direction only.
        int timeId = indexOfSlot(category);

        // set offset
        if (scrollX > category) {
            // Moving to an earlier day: each slot from timeId down is placed its own width left of
            // the slot after it. For example, if slot 3 starts at 5000 and slot 2 has a
            // startOffset of 1000, slot 2 moves to 4000.
            for (int i = timeId; i >= 0; i--) {
                timeSlots.get(i).setScrollX(timeSlots.get(i + 1).getScrollX() - timeSlots.get(i).startOffset);
            }
        }
        else {

            // Otherwise each slot after timeId starts where the slot before it ends: that slot's
            // scrollX plus its startOffset.
            for (int i = timeId + 1; i < timeSlots.size(); i++) {
                timeSlots.get(i).setScrollX(timeSlots.get(i - 1).getScrollX() + timeSlots.get(i - 1).startOffset);
            }
        }

        // link with previous row
        if (timeId > 0) {
            // current row
            ChannelRow current = timeSlots.get(timeId);
            // previous row
            ChannelRow previous = timeSlots.get(timeId - 1);

            // Links the day's edges per channel row. The current day's first cell points back to
            // the previous day's last cell, and an enabled last cell takes the first cell's start
            // key as its end. The loop indexes the neighbour's rows with the current day's row
            // count.
            if (previous.programRows != null) {
                for (int i = 0; i < current.programRows.size(); i++) {
                    ArrayList<ReservationDetail> previousDetails = previous.programRows.get(i);
                    ArrayList<ReservationDetail> currentDetails = current.programRows.get(i);

                    if (previousDetails.size() != 0 && currentDetails.size() != 0) {
                        ReservationDetail previousDetail = previousDetails.get(previousDetails.size() - 1);
                        ReservationDetail currentDetail = currentDetails.get(0);

                        currentDetail.setNextItem(previousDetail);

                        if (previousDetail.isEnabled()) {
                            previousDetail.setEventId(currentDetail.getChannel());
                        }
                    }
                }
            }
        }

        // link with next row
        if (timeId < (timeSlots.size() - 1)) {
            // current row
            ChannelRow current = timeSlots.get(timeId);
            // next row
            ChannelRow next = timeSlots.get(timeId + 1);

            // Same linking toward the next day: its first cell points back to this day's last
            // cell, which ends at that cell's start key if still enabled.
            if (next.programRows != null) {
                for (int i = 0; i < current.programRows.size(); i++) {
                    ArrayList<ReservationDetail> nextDetails = next.programRows.get(i);
                    ArrayList<ReservationDetail> currentDetails = current.programRows.get(i);

                    if (nextDetails.size() != 0 && currentDetails.size() != 0) {
                        ReservationDetail nextDetail = nextDetails.get(0);
                        ReservationDetail currentDetail = currentDetails.get(currentDetails.size() - 1);

                        nextDetail.setNextItem(currentDetail);

                        if (currentDetail.isEnabled()) {
                            currentDetail.setEventId(nextDetail.getChannel());
                        }
                    }
                }
            }
        }
    }

    /**
     * Refresh current timestamp
     */
    public void refresh()
    {
        // Zero means no initial load has succeeded yet, so a new initial listing is requested with
        // no date; otherwise only the day-by-day sequence restarts.
        if (loadMode == 0) {

            // The queues are cleared without stopping their requests; those callbacks find a null
            // task field and return.
            clearCellState();
            clearSlotState();

            startCellLoad(null);
        }
        else {
            // restart load
            restartLoad();
        }
    }

    /**
     * Set cell scale
     * @param scale Scale to be applied to component
     */
    public void setScale(EpgZoom scale)
    {
        // loadDimensions reads this scale, so it must not be null.
        this.scale = scale;

        loadDimensions();
    }

    /**
     * Set schedule selection listener
     * @param selectionListener Selection listener
     */
    public void setSelectionListener(SelectionListener selectionListener)
    {
        this.selectionListener = selectionListener;
    }

    /**
     * Set schedule data listener
     * @param guideListener Guide data listener
     */
    public void setGuideListener(GuideListener guideListener)
    {
        this.guideListener = guideListener;
    }

    /**
     * Start programs
     * @param programs List of programs to start
     */
    public void startPrograms(ArrayList<DeviceRecord> programs)
    {
        // clear tasks
        detailTask = null;
        // Old callbacks see these nulls and return, so switching lists does not mix results.
        statusTask = null;

        // Held by reference, so loadProgramDetail removes records from the caller's list.
        queuedPrograms = programs;
        currentProgram = null;
        currentChannelId = null;
        statusRequested = false;

        // load program
        loadProgramDetail();
    }

    /**
     * Load scheduler
     * @param curDateTime Current time
     * @param listingSet Number of days before the current day
     * @param listingType Number of days from the current day
     * @param temporary Service key
     */
    public void loadSchedule(String curDateTime, int listingSet, int listingType, String temporary, boolean hidden)
    {
        serviceKey = temporary;
        // hidden becomes the favourites filter passed to every listing request.
        favoritesOnly = hidden;
        sourceType = listingSet;
        dayCount = listingType;
        loadTask = null;

        // Both queues are emptied before the new listing request is started.
        clearCellState();
        clearSlotState();

        startCellLoad(curDateTime);
    }

    /**
     * Cancel all scheduled requests
     */
    public void cancelAll()
    {
        // stop loading
        stopLoading();

        // stop slot loading
        resetSlotState();

        // stop cell loading
        resetCellState();
    }

    /**
     * Release loading handlers
     */
    public void releaseTasks()
    {
        // check if task exists
        if (detailTask != null) {

            // stop request
            detailTask.stopRequest();
        }

        // update task
        detailTask = null;

        // check if task exists
        if (statusTask != null) {

            // stop task
            statusTask.stopRequest();
        }

        // update task
        statusTask = null;

        // Clears the caller's list too, since the field holds the same reference.
        if (queuedPrograms != null) {
            queuedPrograms.clear();
        }

        // drop a pending next-program load
        nextProgramHandler.removeMessages(0);

        // reset queue
        queuedPrograms = null;

        // reset program
        currentProgram = null;

        // reset channel
        currentChannelId = null;

        // enable request
        statusRequested = false;
    }

    /**
     * Release handlers and listener references
     */
    public void release()
    {
        // Stops listing, slot and cell requests before the slots are dropped; the program queue is
        // left to releaseTasks.
        cancelAll();

        clearTimeSlots();

        guideListener = null;
    }

    /**
     * Stop loading request
     */
    private void stopLoading()
    {
        // lock request
        synchronized (stateLock) {
            // set value
            stopped = true;
            // Cleared together with stopped being set, so startNextLoad returns at the stopped
            // check until restartLoad.
            started = false;

            // check task loading
            if (loadTask != null) {
                // stop request
                loadTask.stopRequest();

                // set value
                loadTask = null;
            }
        }
    }

    /**
     * Clear scheduler slots
     */
    private void clearTimeSlots()
    {
        // Stops each slot's channelInfo request before the slots are discarded.
        for (int i = 0; i < timeSlots.size(); i++) {
            ChannelRow timeSlot = timeSlots.get(i);

            // check request exists
            if (timeSlot.channelInfo != null) {
                // stop request
                timeSlot.channelInfo.stopRequest();

                // update value
                timeSlot.channelInfo = null;
            }
        }

        // clear slots
        timeSlots.clear();

        // clear visible slots
        visibleSlots.clear();
    }

    /**
     * Clear time slot loading state
     */
    private void clearSlotState()
    {
        // lock request
        synchronized (slotLock) {

            // Unlike resetSlotState, the running request is forgotten but not stopped, and slot
            // expanded flags are kept.
            slotRequestPending = false;
            pendingSlotIds.clear();
            slotLoadTask = null;
        }
    }

    /**
     * Clear cell loading state
     */
    private void clearCellState()
    {
        // lock request
        synchronized (cellLock) {

            // Unlike resetCellState, the running request is forgotten, not stopped.
            cellsPending = false;
            pendingCells.clear();
            cellTask = null;
        }
    }

    /**
     * Reset time slot cell loading state
     */
    private void resetSlotState()
    {
        // lock request
        synchronized (slotLock) {

            // Also clears every slot's expanded and reserved flags below, so startNextLoad can
            // queue those days again.
            slotRequestPending = false;
            pendingSlotIds.clear();

            // check request loading
            if (slotLoadTask != null) {
                // stop request
                slotLoadTask.stopRequest();

                // set value
                slotLoadTask = null;
            }

            for (int i = 0; i < timeSlots.size(); i++) {

                ChannelRow timeSlot = timeSlots.get(i);

                timeSlot.expanded = false;
                timeSlot.reserved = false;
            }
        }
    }

    /**
     * Reset cell loading state
     */
    private void resetCellState()
    {
        // lock request
        synchronized (cellLock) {

            // Stops the running record status request as well as emptying the queue.
            cellsPending = false;
            pendingCells.clear();

            // check task exists
            if (cellTask != null) {
                // stop request
                cellTask.stopRequest();

                // set value
                cellTask = null;
            }
        }
    }

    /**
     * Build time detail row
     * @param selectedTime selected time
     */
    public ArrayList<PagingInfo> buildTimeRow(String selectedTime)
    {
        // Unlike buildTimeCells, gives each of the 24 hours the same width, however many program
        // keys fall inside it.
        ArrayList<PagingInfo> timeRow = new ArrayList<PagingInfo>();
        // Twenty-five stamps run from hour 0 of the day to hour 0 of the next day; only the first
        // 24 become cells here.
        String[] hoursStamp = new String[25];

        // get category
        ChannelRow category = findSlotByTime(selectedTime);

        // set initial time
        Calendar timeCal = AppUtils.parseCalendar(selectedTime.substring(0, 8));

        for (int i = 0; i <= 24; i++)
        {
            // Each stamp is year, month, day and hour followed by "0000", 14 digits, so characters
            // 8 to 10 hold the hour.
            hoursStamp[i] = String.format("%04d", timeCal.get(Calendar.YEAR));
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.MONTH) + 1);
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.DAY_OF_MONTH));
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.HOUR_OF_DAY));
            hoursStamp[i] += "0000";

            // increment
            timeCal.add(Calendar.HOUR_OF_DAY, 1);
        }

        // find timebar position
        for (int i = 0; i < 24; i++) {

            String fromTime = hoursStamp[i];

            int pixelDimens = (int) activity.getResources().getDimension(R.dimen.epg_time_scroll_width);
            int abstractDimens = ((MOJApplication) activity.getApplicationContext()).getHourHeight();

            // rowHeight comes from loadDimensions, so setScale must be called first or this
            // division by zero throws. For example, an hour height of 120 and rowHeight 10 give a
            // count of 12, and hour 3 an offset of 360.
            int hourSize = (abstractDimens / rowHeight);

            // The offset is hour i times the hour height, so hour 3 with a height of 120 starts at
            // 360.
            PagingInfo timeOffset = new PagingInfo();
            timeOffset.setName(fromTime.substring(8, 10) + "\n" + activity.getResources().getString(R.string.hour));
            timeOffset.setTimestamp(AppUtils.parseLong(fromTime));
            timeOffset.setCount(hourSize);
            timeOffset.setOffset(abstractDimens * i);
            timeOffset.setTotal(pixelDimens);
            timeOffset.setIndex(abstractDimens);
            timeOffset.setCategory(category);

            timeRow.add(timeOffset);
        }

        return timeRow;
    }

    /**
     * Restart load according to channel and date selection
     */
    private void restartLoad()
    {
        // lock request
        synchronized (stateLock) {

            // Clears both flags so the next unselected visible day is requested even after a stop.
            stopped = false;
            started = false;

            startNextLoad();
        }
    }

    /**
     * Start next loading request
     */
    private void startNextLoad()
    {
        // lock request
        synchronized (stateLock) {

            // Only one listing request runs at a time; ScheduleLoader calls restartLoad after each
            // day, which clears this flag.
            if (started == true) {
                return;
            }

            if (stopped) {
                return;
            }

            // choose visible rows around the selected date
            selectVisibleSlots(selectedTime);

            // First pass: every visible day not yet queued is queued for the program-list merge.
            for (int i = 0; i < visibleSlots.size(); i++) {
                // current category
                ChannelRow category = visibleSlots.get(i);

                // check category is visible
                if (category.visible == false || category.expanded) {
                    continue;
                }

                // enqueue category
                enqueueSlot(category);

                // request slot thread to run
                startSlotThread();
            }

            // Second pass: requests the first visible day not yet loaded and returns. When every
            // visible day is selected, the loop ends with started false and no request.
            for (int i = 0; i < visibleSlots.size(); i++)
            {
                // current category
                ChannelRow category = visibleSlots.get(i);

                // check category is selected
                if (category.selected) {
                    continue;
                }

                // select slot as scheduled
                String timeId = category.getLabel();

                // set selected
                category.selected = true;

                // False marks this as a follow-up load, so onLoaded does not rebuild the slots
                // or channels.
                loading = false;

                // create request
                loadTask = new EpgLoader(activity).loadListing(timeId, serviceKey, favoritesOnly, new ScheduleLoadListener());

                // set value
                started = true;

                return;
            }
        }
    }


    /**
     * Choose the time slot of the given day and its neighbours
     * @param dayOffset day used to find time slots
     */
    private void selectVisibleSlots(int dayOffset)
    {
        // clear visible slots
        visibleSlots.clear();

        // Stays -1 when no slot has the day id; the check below then adds slot 0 as the next day
        // and no previous day.
        int index = -1;

        for (int i = 0; i < timeSlots.size(); i++) {

            // Compares day ids; the first match is the selected day.
            if (timeSlots.get(i).getChannelId() == dayOffset) {

                // add slot
                visibleSlots.add(timeSlots.get(i));

                index = i;

                break;
            }
        }

        // add next slot
        if (index < timeSlots.size() - 1) {
            visibleSlots.add(timeSlots.get(index + 1));
        }

        // add previous slot
        if (index > 0) {
            visibleSlots.add(timeSlots.get(index - 1));
        }
    }

    /**
     * Add time slots
     * @param localTime current day
     * @param before number of days before the current day
     * @param after number of days from the current day
     */
    private void addTimeSlots(int localTime, int before, int after)
    {
        // set date
        Calendar calendar = AppUtils.toCalendar(localTime);
        // Steps back before + 1 days, so the first increment lands on the earliest day. With
        // before 2 and after 5, seven slots run from two days before the given day to four days
        // after it.
        calendar.add(Calendar.DAY_OF_MONTH, (before * -1) - 1);

        // set dimensions
        for (int i = 0; i < before + after; i++)
        {
            // add day
            calendar.add(Calendar.DAY_OF_MONTH, 1);

            // get calendar
            int timeStamp = AppUtils.calendarToInt(calendar);

            // width of a whole day
            int abstractWidth = ((MOJApplication) activity.getApplicationContext()).getHourHeight() * 24;

            // A day slot is 24 times the hour height wide. Slots are laid end to end, so slot i
            // starts at i * width.
            ChannelRow timeSlot = new ChannelRow(timeStamp, abstractWidth);
            timeSlot.setScrollX(abstractWidth * i);

            // add slot
            timeSlots.add(timeSlot);
        }
    }

    /**
     * Get slot index from time row
     * @param channelId time stamp
     * @return index of slot
     */
    private int indexOfSlot(int channelId)
    {
        // search for slot
        for (int i = 0; i < timeSlots.size(); i++) {

            if (timeSlots.get(i).getChannelId() == channelId) {

                // return slot
                return i;
            }
        }

        return -1;
    }

    /**
     * Find slot by start day
     * @param channelId time stamp
     * @return slot or null
     */
    private ChannelRow findSlotByStart(int channelId)
    {
        for (int i = 0; i < timeSlots.size(); i++) {

            if (timeSlots.get(i).getChannelId() == channelId) {

                return timeSlots.get(i);
            }
        }

        // Null when no slot has this day id; callers treat that as a day outside the built range.
        return null;
    }

    /**
     * Find slot by date string
     * @param time date string
     * @return slot or null
     */
    private ChannelRow findSlotByTime(String time)
    {
        return findSlotByStart(AppUtils.dateToInt(time));
    }

    /**
     * Start slot loading
     */
    private void startSlotThread()
    {
        // The flag is read without the lock here; the posting itself happens on a new thread that
        // takes slotLock.
        if (stopped) {
            return;
        }

        ((Thread) new Thread(new Runnable() {

            // Posts the starting message only if no chain runs; days queued meanwhile are reached
            // by the running chain.
            @Override
            public void run() {
                // lock queue
                synchronized (slotLock) {
                    // check request pending
                    if (!slotRequestPending) {

                        // start handler
                        slotHandler.sendEmptyMessage(0);

                        // set value
                        slotRequestPending = true;
                    }
                }
            }
        })).start();
    }

    /**
     * Start cell loading
     */
    private void startCellThread()
    {
        // Same pattern for the cell queue: a message is posted only when no poll is running.
        if (stopped) {
            return;
        }

        ((Thread) new Thread(new Runnable() {

            @Override
            public void run() {
                // lock queue
                synchronized (cellLock) {
                    // check request pending
                    if (!cellsPending) {

                        // start handler
                        cellStatusHandler.sendEmptyMessage(0);

                        // set value
                        cellsPending = true;
                    }
                }
            }
        })).start();
    }

    /**
     * Start loading list of programs found from timestamp
     * @param selectedTime current time to load schedule
     */
    private void startCellLoad(String selectedTime)
    {
        // lock request
        synchronized (stateLock) {

            // loading true marks an initial load. onLoaded then builds the day slots from the
            // result.
            stopped = false;
            loading = true;

            // create request
            loadTask = new EpgLoader(activity).loadListing(selectedTime, serviceKey, favoritesOnly, new ScheduleLoadListener());

            // set value
            started = true;
        }
    }

    /**
     * Task listener for schedule loading
     */
    public class ScheduleLoadListener implements EpgLoader.LoadCallback
    {
        /**
         * Handles both the initial listing and the follow-up day listings started by
         * startNextLoad.
         */
        @Override
        public void onLoaded(int status, String id, String scheduleId, ArrayList<ArrayList<ReservationDetail>> programRows, ArrayList<Channel> channels, String selectedTime, String date, TreeSet<String> timeStamps)
        {
            // Null means stopLoading ran after this request started, so the result is dropped.
            if (loadTask == null) {
                return;
            }

            loadTask = null;

            // Status 2 returns without notifying anyone.
            if (status == 2)
            {
                return;
            }

            // Status 1 reports the failure with the loading flag as reset and the returned id as
            // the time, then stops loading so queued work halts until a new load.
            if (status == 1)
            {
                if (selectionListener != null) {
                    selectionListener.onSelectionChanged(loading, id);
                }

                // stop loading
                stopLoading();

                return;
            }

            // Kept for getCurrentDate.
            currentDate = date;

            // new load
            if (loading)
            {
                // The first eight characters of the selected time give the day that anchors the
                // slots.
                String dateKey = selectedTime.substring(0, 8);
                // The day id also records that an initial load succeeded; refresh compares it
                // against zero.
                loadMode = AppUtils.dateToInt(dateKey);

                // initialize slots
                addTimeSlots(loadMode, sourceType, dayCount);

                // set channels
                EpgGridController.this.channels = channels;

                // Without a schedule id, the loaded day itself becomes the selected day and the
                // key handed to ScheduleLoader.
                if (scheduleId == null)
                {
                    // set date time
                    EpgGridController.this.selectedTime = loadMode;

                    scheduleId = dateKey;
                }
                else
                {
                    EpgGridController.this.selectedTime = AppUtils.dateToInt(scheduleId);
                }
            }

            // start cell load
            loadCells(scheduleId, selectedTime, programRows, timeStamps);
        }
    }

    /**
     * Load cells to be rendered by EPG
     * @param scheduleKey date of schedule
     * @param selectedTime selected time of schedule
     * @param programRows program rows
     * @param timeStamps time stamps
     */
    private void loadCells(String scheduleKey, String selectedTime, ArrayList<ArrayList<ReservationDetail>> programRows, TreeSet<String> timeStamps)
    {
        // load cells
        new Thread(new ScheduleLoader(EpgGridController.this, scheduleKey, selectedTime, timeStamps, programRows)).start();
    }

    /**
     * Add program cell to load queue
     * @param program program to be added
     */
    private void enqueueCell(ReservationDetail program)
    {
        // Dropped while stopped; the caller's following startCellThread also returns while
        // stopped.
        if (stopped) {
            return;
        }

        // lock queue
        synchronized (cellLock) {

            pendingCells.add(program);
        }
    }

    /**
     * Add time slots queue
     * @param category category to be added
     */
    private void enqueueSlot(ChannelRow category)
    {
        if (stopped) {
            return;
        }

        // Marked before queuing, so startNextLoad's first pass skips this day on later rounds.
        category.expanded = true;

        // lock queue
        synchronized (slotLock) {

            // Queues the day id, not the slot; slotHandler looks the slot up again when the id
            // reaches the head.
            pendingSlotIds.add(category.getChannelId());
        }
    }

    /**
     * Link program cells and set their time spans
     * @param rows array of program rows
     * @param mappings time index map
     * @return array of program rows
     */
    private ArrayList<ArrayList<ReservationDetail>> linkCells(ArrayList<ArrayList<ReservationDetail>> rows, HashMap<String, Integer> mappings)
    {
        // Gives each cell an end key and a span. An enabled cell that is not last in its row ends
        // at the next cell's start key and is disabled; a last cell keeps its own end key until
        // shiftSlots links it to the next day.
        for (int i = 0; i < rows.size(); i++) {

            for (int j = 0; j < rows.get(i).size(); j++) {
                ReservationDetail entry = rows.get(i).get(j);

                if (entry.isEnabled() && j < (rows.get(i).size() - 1)) {
                    ReservationDetail next = rows.get(i).get(j + 1);

                    entry.setEventId(next.getChannel());
                    entry.setEnabled(false);
                }

                String key = entry.getChannel();
                String item = entry.getEventId();

                // Both keys must be in the index, or unboxing the missing value throws.
                int from = mappings.get(key);
                int to = mappings.get(item);
                // The span counts index positions, not minutes: a start at index 3 and an end at
                // index 7 give 4.
                int total = to - from;

                entry.setRecordMode(total);
            }
        }

        return rows;
    }

    /**
     * Set cell positions and sizes
     * @param rows array of program rows
     * @param mappings time index map
     */
    private void layoutCells(ArrayList<ArrayList<ReservationDetail>> rows, HashMap<String, Integer> mappings)
    {
        // select program
        int laneY = 0;

        /* add program items to grid */
        for (int i = 0; i < rows.size(); i++) {

            // Each row is one lane; laneY grows by laneHeight per row.
            ArrayList<ReservationDetail> cellRow = rows.get(i);

            for (int j = 0; j < cellRow.size(); j++) {
                ReservationDetail cell = cellRow.get(j);

                String k = cell.getChannel();

                // Vertical position: the time scroll width plus the lane offset, stored through
                // setDuration.
                int laneX = (int) activity.getResources().getDimension(R.dimen.epg_time_scroll_width) + laneY;
                // Horizontal position: the start key's index times rowHeight, so index 12 with
                // rowHeight 10 gives 120.
                int laneLeft = mappings.get(k) * rowHeight;

                cell.setDuration(laneX);
                cell.setChannelNumber(laneLeft);
                cell.setPriority(laneHeight);

                // Width is span times rowHeight, so a span of 4 with rowHeight 10 gives 40.
                cell.setProgramType(cell.getRecordMode() * rowHeight);
            }

            // increment value
            laneY += laneHeight;
        }
    }

    /**
     * Build time index from loaded time keys
     * @return map of time index
     */
    private HashMap<String, Integer> indexTimes()
    {
        // Indexes across every loaded day, since loadedKeys holds all days' keys in sorted order.
        int index = 0;

        HashMap<String, Integer> dateIndex = new HashMap<String, Integer>();

        for (String dateKey : loadedKeys) {

            dateIndex.put(dateKey, index++);
        }

        return dateIndex;
    }

    /**
     * Build time index from given array of date
     * @param rowdate rowdate of programs
     * @param dateTime array of date/time
     * @return map of time index
     */
    private HashMap<String, Integer> buildTimeIndex(String rowdate, TreeSet<String> dateTime)
    {
        // Adds the day's 25 hour keys into the passed set, changing it, then numbers the set in
        // sorted order. With hour 0, one program start before hour 1, and hour 1, the indices are
        // 0, 1 and 2.
        int index = 0;

        HashMap<String, Integer> dateIndex = new HashMap<String, Integer>();
        String[] hoursStamp = new String[25];

        // set initial time
        Calendar timeCal = AppUtils.parseCalendar(rowdate.substring(0, 8));

        for (int i = 0; i <= 24; i++) {

            hoursStamp[i] = String.format("%04d", timeCal.get(Calendar.YEAR));
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.MONTH) + 1);
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.DAY_OF_MONTH));
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.HOUR_OF_DAY));
            hoursStamp[i] += "0000";

            // increment
            timeCal.add(Calendar.HOUR_OF_DAY, 1);
        }

        // add hour keys
        for (int i = 0; i < 25; i++) {
            // The hour keys make sure buildTimeCells finds every hour boundary in the index.
            dateTime.add(hoursStamp[i]);
        }

        for (String dateKey : dateTime) {

            dateIndex.put(dateKey, index++);
        }

        return dateIndex;
    }

    /**
     * Build time detail row
     * @param dateKey selected time
     * @param dateIndex index of dates
     * @param category category row
     */
    private ArrayList<PagingInfo> buildTimeCells(String dateKey, HashMap<String, Integer> dateIndex, ChannelRow category)
    {
        // Makes each hour cell as wide as the number of keys inside it, keeping the time row
        // aligned with the cells placed by layoutCells.
        ArrayList<PagingInfo> timeRow = new ArrayList<>();
        String[] hoursStamp = new String[25];

        // set initial time
        Calendar timeCal = AppUtils.parseCalendar(dateKey.substring(0, 8));

        for (int i = 0; i <= 24; i++) {

            hoursStamp[i] = String.format("%04d", timeCal.get(Calendar.YEAR));
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.MONTH) + 1);
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.DAY_OF_MONTH));
            hoursStamp[i] += String.format("%02d", timeCal.get(Calendar.HOUR_OF_DAY));
            hoursStamp[i] += "0000";

            // increment
            timeCal.add(Calendar.HOUR_OF_DAY, 1);
        }

        // find timebar position
        for (int i = 0; i < 24; i++) {

            String fromTime = hoursStamp[i];
            String toTime = hoursStamp[i + 1];

            // With hour 0 at index 0 and hour 1 at index 4, three program keys fall inside, so the
            // hour gets count 4 and a width of 4 times rowHeight.
            int startX = dateIndex.get(fromTime);
            int totalCount = dateIndex.get(toTime);

            int width = totalCount - startX;

            int fromX = dateIndex.get(fromTime);
            int fromY = rowHeight * width;

            int pixelDimens = (int) activity.getResources().getDimension(R.dimen.epg_time_scroll_width);

            PagingInfo timeOffset = new PagingInfo();
            timeOffset.setName(fromTime.substring(8, 10) + "\n" + activity.getResources().getString(R.string.hour));
            timeOffset.setTimestamp(AppUtils.parseLong(fromTime));
            timeOffset.setCount(width);
            timeOffset.setOffset(fromX * rowHeight);
            timeOffset.setTotal(pixelDimens);
            // The pixel width is stored through setIndex, while setOffset holds the pixel start.
            timeOffset.setIndex(fromY);
            timeOffset.setCategory(category);

            timeRow.add(timeOffset);
        }

        return timeRow;
    }

    /**
     * Get current date
     * @return current date
     */
    public String getCurrentDate()
    {
        return currentDate;
    }

    /**
     * Get total width of time row
     * @param items time row items
     */
    public int totalWidth(ArrayList<PagingInfo> items)
    {
        // Sum of count times rowHeight, which equals the day's width in the units layoutCells
        // uses.
        int result = 0;

        for (int i = 0; i < items.size(); i++)
        {
            // get item
            PagingInfo item = items.get(i);

            // get count
            int count = item.getCount();

            // get total offset
            result += (count * rowHeight);
        }

        return result;
    }

    /**
     * Request status update
     */
    private void requestStatusUpdate()
    {
        // Only one poll chain runs; calls made while it runs do nothing.
        if (!statusRequested) {

            // update status
            statusHandler.sendEmptyMessage(0);

            // set value
            statusRequested = true;
        }
    }

    /**
     * Load cell dimensions
     */
    private void loadDimensions()
    {
        // get line height
        rowHeight = (int) activity.getResources().getDimension(R.dimen.epg_line_default_size);

        // get lane height
        laneHeight = (int) scale.getServiceWidth();
    }

    /**
     * Load next detail on queue
     */
    private void loadProgramDetail()
    {
        // A non-null current record is requested again; otherwise the next record is taken from
        // the queue front, and an empty queue reports onLoadFinished.
        if (currentProgram == null) {

            if (queuedPrograms.size() == 0) {
                if (guideListener != null) {
                    // notify EPG that task is done
                    guideListener.onLoadFinished();
                }

                return;
            }

            // get program
            currentProgram = queuedPrograms.get(0);

            // remove first item
            queuedPrograms.remove(0);
        }

        // Requests with the record's device id. The task is stored before the callback can run,
        // and the callback checks it against null.
        detailTask = new ReservationRequester(activity.getApplicationContext()).request(currentProgram.session.getDeviceId(), new ReservationRequester.ReservationCallback() {

            @Override
            public void onResult(int status, String id, String reserveTime, String result) {

                if (detailTask == null) {
                    return;
                }

                detailTask = null;

                if (status == 2) {
                    return;
                }

                // Status 0 stores the result as the id to poll and starts polling; any other
                // status skips to the next record.
                if (status == 0) {
                    // update channel
                    currentChannelId = result;

                    requestStatusUpdate();

                }
                else {
                    // reset program
                    currentProgram = null;

                    // load next program
                    loadProgramDetail();
                }
            }
        });

        // A null request means nothing was started, so the next record is tried at once.
        if (detailTask == null) {
            // reset program
            currentProgram = null;

            // load next program
            loadProgramDetail();
        }
        else {
            // Announces the new record at "0%" before any status arrives.
            guideListener.onProgramSelected(currentProgram, "0%");
        }
    }

    /**
     * Package-level static accessors let ScheduleLoader and ScheduleRenderer reach the private
     * state and methods of a controller instance.
     */
    static TreeSet<String> getLoadedKeys(EpgGridController grid)
    {
        return grid.loadedKeys;
    }

    static HashMap<String, Integer> buildTimeIndexFor(EpgGridController grid, String date, TreeSet<String> keys)
    {
        return grid.buildTimeIndex(date, keys);
    }

    static ArrayList<ArrayList<ReservationDetail>> linkCellsFor(EpgGridController grid, ArrayList<ArrayList<ReservationDetail>> rows, HashMap<String, Integer> mappings)
    {
        return grid.linkCells(rows, mappings);
    }

    static void layoutCellsFor(EpgGridController grid, ArrayList<ArrayList<ReservationDetail>> rows, HashMap<String, Integer> mappings)
    {
        grid.layoutCells(rows, mappings);
    }

    static ChannelRow findSlotByStartFor(EpgGridController grid, int channelId)
    {
        return grid.findSlotByStart(channelId);
    }

    /**
     * Read from ScheduleLoader's worker thread without a lock.
     */
    static boolean isLoading(EpgGridController grid)
    {
        return grid.loading;
    }

    static ArrayList<PagingInfo> buildTimeCellsFor(EpgGridController grid, String dateKey, HashMap<String, Integer> dateIndex, ChannelRow category)
    {
        return grid.buildTimeCells(dateKey, dateIndex, category);
    }

    static EpgZoom getScale(EpgGridController grid)
    {
        return grid.scale;
    }

    static Activity getActivity(EpgGridController grid)
    {
        return grid.activity;
    }

    static void enqueueSlotFor(EpgGridController grid, ChannelRow category)
    {
        grid.enqueueSlot(category);
    }

    static void startSlotThreadFor(EpgGridController grid)
    {
        grid.startSlotThread();
    }

    static void restartLoadFor(EpgGridController grid)
    {
        grid.restartLoad();
    }

    static GuideListener getGuideListener(EpgGridController grid)
    {
        return grid.guideListener;
    }

    static HashMap<String, Integer> indexTimesFor(EpgGridController grid)
    {
        return grid.indexTimes();
    }
}
