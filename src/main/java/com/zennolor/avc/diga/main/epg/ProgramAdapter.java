/*
 * Feeds a RecyclerView of EPG program cells from lists of ReservationDetail, one outer list per
 * group, and keeps a parallel index slotBuckets[group][date index][start hour].
 * findProgramIdsInRange uses that index to collect the adapter positions of programs near a time
 * window without scanning every item. setChannelIds must run before setPrograms, because each
 * group's buckets are sized from the date map it builds; appendPrograms then adds into the
 * existing buckets. Each program's rating field is overwritten with its running index, and the
 * adapter uses that index as the item position for change notifications. bindProgramView draws the
 * title, start minute, background and status icons, and places the cell by scaling stored pixel
 * values by the EpgZoom row height over the default line size.
 */
package com.zennolor.avc.diga.main.epg;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zennolor.avc.diga.moj.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import app.ui.AppUtils;

import app.epg.reserve.EpgZoom;
import app.epg.reserve.ReservationDetail;

/**
 * Program View Adapter
 */
public class ProgramAdapter extends RecyclerView.Adapter<ProgramAdapter.ProgramViewHolder> {

    /**
     * Codes matched against the program's reserve flag in bindProgramView; each selects a
     * background drawable, and any other value keeps the default divider.
     */
    private final String doramaGenre = "3";
    private final String movieGenre = "6";
    private final String sportsGenre = "1";
    private final String musicGenre = "4";
    private final String animeGenre = "7";

    /**
     * Leading spaces put before the title when the reserve or the loading icon is shown; the
     * loading one is longer.
     */
    private final String reservedPadding = "     ";
    private final String loadingPadding = "           ";
    private Activity activity;
    private EpgZoom displayConfig;

    /*
     * Running index assigned to each program
     */
    private int nextItemIndex = 0;

    /**
     * Default line size in pixels, read once here; stored program heights are in these units, and
     * bindProgramView scales them by rowHeight divided by this value.
     */
    private float defaultLineSize = 0;
    /**
     * Maps each int from setChannelIds to its list position; that position is the middle index of
     * slotBuckets.
     */
    private HashMap<Integer, Integer> channelIndexMap = new HashMap<Integer, Integer>();
    /**
     * Same ints in input order; findProgramIdsInRange uses the first and last entries as the lower
     * and upper bounds of its range.
     */
    private ArrayList<Integer> channelIds = new ArrayList<Integer>();

    /**
     * Programs bucketed by group, date index and start hour
     */
    private ArrayList<ArrayList<ArrayList<ArrayList<ReservationDetail>>>> slotBuckets = new ArrayList<ArrayList<ArrayList<ArrayList<ReservationDetail>>>>();
    /**
     * Flat list backing the adapter; the rating values assigned while building point at positions
     * in this list.
     */
    private ArrayList<ReservationDetail> programs = new ArrayList<ReservationDetail>();
    /**
     * Receives the detail URL on a click; it must be set before any clickable cell is tapped.
     */
    ProgramClickListener clickListener;
    /**
     * Numeric string compared with each program's event id in bindProgramView; set it with
     * setCurrentTime before binding, since Long.valueOf throws on null or non-numeric text.
     */
    private String currentTime;

    public ProgramAdapter(Activity activity) {
        this.activity = activity;
        defaultLineSize = activity.getResources().getDimension(R.dimen.epg_line_default_size);
    }

    /**
     * Flattens the programs and rebuilds the hour buckets
     */
    private ArrayList<ReservationDetail> flattenPrograms(ArrayList<ArrayList<ReservationDetail>> multiPrograms) {
        ArrayList<ReservationDetail> list = new ArrayList<ReservationDetail>();
        // Ratings restart at 0 and all buckets are discarded, so this is a full rebuild.
        nextItemIndex = 0;
        slotBuckets.clear();
        // Each outer list becomes one group, and every group gets one 24-entry hour list per
        // mapped date, sized from channelIndexMap as it stands now.
        for (int dayIndex = 0; dayIndex < multiPrograms.size(); dayIndex++) {
            ArrayList<ArrayList<ArrayList<ReservationDetail>>> daySlots = new ArrayList<ArrayList<ArrayList<ReservationDetail>>>();
            for (int i = 0; i < channelIndexMap.size(); i++) {
                ArrayList<ArrayList<ReservationDetail>> hourSlots = new ArrayList<ArrayList<ReservationDetail>>();
                for (int l = 0; l < 24; l++) {
                    hourSlots.add(new ArrayList<ReservationDetail>());
                }
                daySlots.add(hourSlots);
            }
            for (int programIndex = 0; programIndex < multiPrograms.get(dayIndex).size(); programIndex++) {
                ReservationDetail program = multiPrograms.get(dayIndex).get(programIndex);
                // Builds year*10000 + month*100 + day so the start date can be looked up in
                // channelIndexMap; the lookup only succeeds if that equals an int stored by
                // setChannelIds.
                int epgDate = program.getStartYear() * 10000
                        + program.getStartMonth() * 100
                        + program.getStartDay();
                int slot = -1;
                if (channelIndexMap.get(epgDate) != null) {
                    slot = channelIndexMap.get(epgDate);
                }
                // Used directly as the hour index, so for a mapped program getStartHour must
                // return 0 to 23 or get() throws.
                int startSlot = program.getStartHour();
                // The running index written into rating equals this program's position in the
                // returned list and is later used as its adapter position.
                program.setRating(nextItemIndex);
                // A program whose date is not mapped stays out of the buckets but still goes into
                // the list, so it is drawn yet never found by findProgramIdsInRange.
                if (slot != -1) {
                    daySlots.get(slot).get(startSlot).add(program);
                }
                nextItemIndex++;
                list.add(program);
            }
            slotBuckets.add(daySlots);
        }
        return list;
    }

    /**
     * Recomputes the duration of a program from the given time map; returns true if it changed
     */
    private boolean adjustDuration(HashMap<String, Integer> startTimes, ReservationDetail program) {
        try {
            // The channel string and the event id string are both keys into the same map; the
            // duration is the value for the event id minus the value for the channel, e.g. 630 -
            // 600 = 30. A missing key makes intValue throw, and the catch turns that into false.
            int startTime = startTimes.get(program.getChannel()).intValue();
            int eventId = startTimes.get(program.getEventId()).intValue();
            int durationTime = eventId - startTime;
            // Only a changed value updates the program, so a repeated call with the same map
            // returns false.
            if (program.getRecordMode() != durationTime) {
                program.setRecordMode(durationTime);
                // Height in default-line pixels: a duration of 30 with a line size of 2.0 gives
                // 60, which binding later scales by the zoom ratio.
                int programHeight =
                        (int) (durationTime * (activity.getResources().getDimension(R.dimen.epg_line_default_size)));
                program.setProgramType(programHeight);
                // Refresh the item
                int itemIndex = program.getRating();
                // Rating holds the item's adapter position, as assigned when the lists were built.
                notifyItemChanged(itemIndex);
                return true;
            }
        } catch (Exception e) {

        }
        return false;
    }

    /**
     * Collects the appended programs into the existing hour buckets.
     */
    private ArrayList<ReservationDetail> collectPrograms(ArrayList<ArrayList<ReservationDetail>> multiPrograms) {
        ArrayList<ReservationDetail> list = new ArrayList<ReservationDetail>();
        // Unlike flattenPrograms, this neither resets nextItemIndex nor creates buckets: outer
        // index i writes into existing group i, so the appended data must not have more outer
        // lists than slotBuckets has groups, and channelIndexMap must be unchanged since the last
        // setPrograms.
        for (int dayIndex = 0; dayIndex < multiPrograms.size(); dayIndex++) {
            for (int programIndex = 0; programIndex < multiPrograms.get(dayIndex).size(); programIndex++) {
                ReservationDetail program = multiPrograms.get(dayIndex).get(programIndex);
                int epgDate = program.getStartYear() * 10000
                        + program.getStartMonth() * 100
                        + program.getStartDay();
                Integer slotIndex = channelIndexMap.get(epgDate);
                int slot = slotIndex != null ? slotIndex : -1;
                int startSlot = program.getStartHour();
                // Numbering continues after the existing items, so the new ratings match the
                // positions appendPrograms inserts at.
                program.setRating(nextItemIndex);
                if (slot != -1) {
                    slotBuckets.get(dayIndex).get(slot).get(startSlot).add(program);
                }
                nextItemIndex++;
                list.add(program);
            }
        }
        return list;
    }

    /**
     * Returns the number of program groups
     *
     * @return number of groups
     */
    public int getGroupCount() {
        // Equals the number of outer lists given to the last setPrograms.
        return slotBuckets.size();
    }

    public ArrayList<Integer> findProgramIdsInRange(String startTime, int startGroup,
                                                    final int groupCount, int endHour) {

        // Collects ratings, that is adapter positions, of the programs in a window of groups and
        // hours; the list is not deduplicated.
        ArrayList<Integer> programIds = new ArrayList<Integer>();

        // With no dates set there is no range to clamp to.
        if (channelIds.size() == 0) {
            return programIds;
        }

        // The window ends three hours after startTime plus endHour; e.g. endHour 5 reaches eight
        // hours ahead.
        Calendar endHourCal = AppUtils.parseCalendar(startTime);
        endHourCal.add(Calendar.HOUR_OF_DAY, endHour + 3);
        int endHourInt = AppUtils.calendarToInt(endHourCal);
        int endHourHour = endHourCal.get(Calendar.HOUR_OF_DAY);

        // Clamps the end to the last date in channelIds, and to that date's final hour.
        if (channelIds.get(channelIds.size() - 1).intValue() < endHourInt) {
            // 終了時刻は段組の外
            endHourInt = channelIds.get(channelIds.size() - 1).intValue();
            endHourHour = 23;
        }

        Calendar startHourCal = AppUtils.parseCalendar(startTime);
        // The window starts two hours before startTime.
        startHourCal.add(Calendar.HOUR_OF_DAY, -2);
        int startHourHour = startHourCal.get(Calendar.HOUR_OF_DAY);
        int startHourInt = AppUtils.calendarToInt(startHourCal);

        // Clamps the start to the first date, from its hour 0.
        if (channelIds.get(0).intValue() > startHourInt) {
            // 開始時刻は段組の外
            startHourInt = channelIds.get(0).intValue();
            startHourHour = 0;
        }

        int nowStartGroup = startGroup;
        int nowEndGroup = startGroup + groupCount;

        // Three groups of margin on each side, clamped to 0..groups-1; e.g. startGroup 1,
        // groupCount 4 and 6 groups give -2..8, clamped to 0..5.
        int startGroupWithMargin = nowStartGroup - 3;
        int endGroupWithMargin = nowEndGroup + 3;

        int groups = getGroupCount();
        int startGroupWithMarginFixed = (startGroupWithMargin >= 0) ? startGroupWithMargin : 0;
        startGroupWithMarginFixed = (startGroupWithMarginFixed >= groups) ? groups - 1 : startGroupWithMarginFixed;
        int endGroupWithMarginFixed = (endGroupWithMargin >= 0) ? endGroupWithMargin : 0;
        endGroupWithMarginFixed = (endGroupWithMarginFixed >= groups) ? groups - 1 : endGroupWithMarginFixed;

        // Both bounds must be keys of channelIndexMap; after clamping they are, and otherwise
        // calendarToInt must produce a value stored by setChannelIds.
        int startChannelIndex = channelIndexMap.get(startHourInt) != null ? channelIndexMap.get(startHourInt) : -1;
        int endChannelIndex = channelIndexMap.get(endHourInt) != null ? channelIndexMap.get(endHourInt) : -1;

        if (startChannelIndex == -1 || endChannelIndex == -1) {
            // 範囲設定に問題があれば、即終了
            return programIds;
        }

        for (int currentGroup = startGroupWithMarginFixed;
             currentGroup <= endGroupWithMarginFixed; currentGroup++) {

            // flg records whether any bucket in the window held a program for this group; lastRsv
            // keeps the first program of the first non-empty bucket.
            boolean flg = false;
            ReservationDetail lastRsv = null;
            for (int currentChannel = startChannelIndex; currentChannel <= endChannelIndex; currentChannel++) {
                int currentHour = 0;
                int currentEndHour = 23;

                // Only the first date starts at the start hour and only the last stops at the end
                // hour; dates in between scan all 24 hours, and a single date uses both limits.
                if (currentChannel == startChannelIndex) {
                    currentHour = startHourHour;
                }
                if (currentChannel == endChannelIndex) {
                    currentEndHour = endHourHour;
                }
                while (currentHour <= currentEndHour) {
                    ArrayList<ReservationDetail> rsvList = slotBuckets.get(currentGroup).get(currentChannel).get(currentHour);
                    for (int i = 0; i < rsvList.size(); i++) {
                        ReservationDetail rsv = rsvList.get(i);
                        int rating = rsv.getRating();
                        programIds.add(rating);
                    }

                    if (!flg && rsvList.size() > 0) {
                        flg = true;
                        lastRsv = rsvList.get(0);
                    }
                    currentHour++;
                }
            }

            if (!flg) {
                // 範囲内に番組がない場合、直前の番組を追加
                outer:
                for (int currentChannel = startChannelIndex; currentChannel >= 0; currentChannel--) {
                    // Walks backwards from the hour before the start hour on the start date, then
                    // through all 24 hours of each earlier date, and adds only the latest program
                    // of the first non-empty bucket; a start hour of 0 moves straight to the
                    // previous date.
                    int currentEndHour = 23;
                    int currentHour = startHourHour - 1;

                    if (currentChannel != startChannelIndex) {
                        currentHour = currentEndHour;
                    }
                    while (currentHour >= 0) {
                        ArrayList<ReservationDetail> rsvList = slotBuckets.get(currentGroup).get(currentChannel).get(currentHour);
                        if (rsvList.size() > 0) {
                            ReservationDetail rsv = rsvList.get(rsvList.size() - 1);
                            programIds.add(rsv.getRating());
                            break outer;
                        }
                        currentHour--;
                    }
                }
            } else {
                // 直後の番組を追加
                ReservationDetail nextRsv = lastRsv.getNextItem();
                // Adds the item that follows the first program found, which may already be in the
                // list.
                if (nextRsv != null) {
                    programIds.add(nextRsv.getRating());
                }
            }
        }

        return programIds;
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder programViewHolder, int i) {
        bindProgramView(programViewHolder, i);
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The layout root must be a ProgramView, because it is cast here and read back as one in
        // binding and clicks.
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.program_view, viewGroup, false);
        ((ProgramView) view).initViews(activity);
        return new ProgramViewHolder(view);
    }

    public void notifyProgramsChanged(ArrayList<ReservationDetail> programs) {
        // Each program's rating is used as its adapter position.
        for (int i = 0; i < programs.size(); i++) {
            notifyItemChanged(programs.get(i).getRating());
        }
    }

    public void setPrograms(ArrayList<ArrayList<ReservationDetail>> programs) {
        // Call setChannelIds first, since the buckets are sized from its map.
        this.programs = flattenPrograms(programs);
        notifyDataSetChanged();
    }

    public void setChannelIds(ArrayList<String> list) {
        // Both structures are rebuilt; a repeated input value keeps its last index in the map but
        // appears twice in channelIds.
        channelIndexMap.clear();
        channelIds.clear();

        for (int index = 0; index < list.size(); index++) {
            // The int from AppUtils.dateToInt is the key that flattenPrograms and
            // findProgramIdsInRange look up.
            int time = AppUtils.dateToInt(list.get(index));
            channelIndexMap.put(time, index);
            channelIds.add(time);
        }
    }

    public void setDisplayConfig(EpgZoom config) {
        this.displayConfig = config;
    }

    public void setClickListener(ProgramClickListener listener) {
        this.clickListener = listener;
    }

    public void layoutProgramView(ProgramViewHolder holder, int i) {
        // Repositions an already bound cell for the current zoom without touching its text or
        // icons.
        ProgramView view = (ProgramView) holder.itemView;
        ReservationDetail program = programs.get(i);
        int channelNumber = program.getChannelNumber();
        int directionCategory = program.getCategory()
                .getBaseOffset();
        int y = channelNumber + directionCategory;
        int programHeight = program.getProgramType();
        float gapHeight = displayConfig.getRowHeight();
        float lineMinSize = activity.getResources().getDimension(R.dimen.epg_line_default_size);
        float textHeight = displayConfig.getLineHeight();
        // ratio converts default-line pixels to zoomed pixels; e.g. a row height of 3 over a line
        // size of 2 gives 1.5, so a stored height of 60 becomes 90.
        float ratio = gapHeight / lineMinSize;
        int height = (int) (programHeight * ratio);
        y = (int) (y * ratio);
        view.setParamY(y);
        view.setParamHeight(height);
        view.setTextHeightPerLine(textHeight);
        // Integer division truncates, so a height of 90 with a line height of 20 allows 4 lines;
        // at least one line is kept.
        int maxLine = height / displayConfig.getLineHeight();
        if (maxLine == 0) {
            maxLine = 1;
        }
        holder.getNameView(holder)
                .setLines(maxLine);

        ViewGroup.LayoutParams curPP = view.getLayoutParams();
        // The layout height is recordMode rows of rowHeight, e.g. 30 * 3 = 90, which matches the
        // scaled height when programType came from adjustDuration.
        curPP.height = (int) (program.getRecordMode() * gapHeight);
        view.setLayoutParams(curPP);
    }

    @Override
    public int getItemCount() {
        return programs.size();
    }

    public void appendPrograms(ArrayList<ArrayList<ReservationDetail>> programs) {
        // After clearPrograms, setPrograms must run before this, since collectPrograms writes into
        // slotBuckets groups that clearing removed.
        int start = this.programs.size();
        ArrayList<ReservationDetail> list = collectPrograms(programs);
        this.programs.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * Recomputes the durations of the flagged programs from the given time map.
     */
    public void updateDurations(HashMap<String, Integer> list) {
        // The flags mark which programs still wait for a duration, and a flag is cleared only when
        // its call changed the duration. When both flags are set and the first call makes the
        // change, the second call sees the stored value and returns false, leaving enabled set.
        for (int i = 0; i < programs.size(); i++) {
            ReservationDetail program = programs.get(i);
            if (program.isRecordable() && adjustDuration(list, program)) {
                program.setRecordable(false);
            }

            if (program.isEnabled() && adjustDuration(list, program)) {
                program.setEnabled(false);
            }

        }
    }

    public void clearPrograms() {
        // Ratings are not renumbered here; the next setPrograms restarts them at 0.
        this.programs.clear();
        slotBuckets.clear();
        notifyDataSetChanged();
    }

    public void bindProgramView(ProgramViewHolder holder, int i) {
        ReservationDetail program = programs.get(i);
        ProgramView view = (ProgramView) holder.itemView;
        String title = program.getTitle();
        String channel = program.getChannel();
        String eventId = program.getEventId();
        String reserveFlag = program.getReserveFlag();
        String detailUrl = program.getLogoUrl();
        String reserveTime = program.getReserveTime();
        String endTime = program.getEndTime();
        String genre = program.getGenre();
        // The event id and the current time are compared as numbers, so both must be numeric
        // strings.
        long eventTime = Long.valueOf(eventId);
        long current = Long.valueOf(currentTime);
        // A program whose event id value is lower than the current time value is treated as past.
        boolean isBlackout = eventTime < current;
        String startMinute = null;
        // Background and both icons are reset first, because holders are recycled and would
        // otherwise keep the previous item's state.
        view.setBackgroundResource(R.drawable.program_divider);
        holder.getReserveFlagView(holder)
                .setVisibility(View.INVISIBLE);
        holder.getProgressFlagView(holder)
                .setVisibility(View.INVISIBLE);
        holder.getStartTimeView(holder)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, displayConfig.getTextSize());
        holder.getNameView(holder)
                .setTextSize(TypedValue.COMPLEX_UNIT_PX, displayConfig.getTextSize());
        // Takes the characters at indexes 10 and 11 of the channel string, so that string must be
        // at least 12 characters long.
        startMinute = channel.substring(10, 12);
        // Only a past program without an end time is grayed out and made unclickable.
        if (isBlackout && endTime == null) {
            //Gray out a past program
            //Set program name to null
            view.setBackgroundResource(R.drawable.program_grayout_divider);
            holder.getNameView(holder)
                    .setText(null);
            //Set start time to null
            holder.getStartTimeView(holder)
                    .setText(null);
            holder.getStartTimeView(holder)
                    .setVisibility(View.GONE);
            //Disable click on the program
            holder.setClickable(false);
            //Set start minute to null
            view.setStartMinute(null);
        } else {
            //TextView
            holder.getNameView(holder)
                    .setText(title);
            //Background
            if (reserveFlag != null) {
                // The reserve flag is compared with the genre codes; an unmatched value keeps the
                // default divider.
                if (reserveFlag.equals(animeGenre)) {
                    //アニメ
                    view.setBackgroundResource(R.drawable.program_anime_divider);
                } else if (reserveFlag.equals(doramaGenre)) {
                    //ドラマ
                    view.setBackgroundResource(R.drawable.program_dorama_divider);
                } else if (reserveFlag.equals(movieGenre)) {
                    //映画
                    view.setBackgroundResource(R.drawable.program_movie_divider);
                } else if (reserveFlag.equals(sportsGenre)) {
                    //スポーツ
                    view.setBackgroundResource(R.drawable.program_sports_divider);
                } else if (reserveFlag.equals(musicGenre)) {
                    //音楽
                    view.setBackgroundResource(R.drawable.program_music_divider);
                }
            }
            //Start time
            holder.getStartTimeView(holder)
                    .setText(startMinute);
            holder.getStartTimeView(holder)
                    .setVisibility(View.VISIBLE);
            holder.getNameView(holder)
                    .setTextColor(Color.BLACK);
            //Enable click program
            holder.setClickable(true);
            //Set start minute
            view.setStartMinute(startMinute);
        }

        // These overlays run after either branch, so a grayed-out program with a genre or a
        // reserve time gets its title back beside the icon; genre takes precedence over reserve
        // time.
        if (genre != null) {
            //Show progress icon
            holder.getProgressFlagView(holder)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_loading));
            holder.getProgressFlagView(holder)
                    .setVisibility(View.VISIBLE);
            //TextView
            holder.getNameView(holder)
                    .setText(loadingPadding + title);
        } else if (reserveTime != null) {
            //Show reserve icon
            holder.getReserveFlagView(holder)
                    .setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.ic_rsv));
            holder.getReserveFlagView(holder)
                    .setVisibility(View.VISIBLE);
            //TextView
            holder.getNameView(holder)
                    .setText(reservedPadding + title);
            //Text color and background
            holder.getNameView(holder)
                    .setTextColor(Color.WHITE);
            // The reserved background replaces any genre background chosen above.
            view.setBackgroundResource(R.drawable.program_reserved_divider);
        }

        // The x position and width come from duration and priority and are not scaled; only y and
        // height are multiplied by the zoom ratio.
        int startPos = program.getDuration();
        int channelNumber = program.getChannelNumber();
        int directionCategory = program.getCategory()
                .getBaseOffset();
        int y = channelNumber + directionCategory;
        int width = program.getPriority();
        int programHeight = program.getProgramType();
        float gapHeight = displayConfig.getRowHeight();
        float textHeight = displayConfig.getLineHeight();
        // Uses the cached line size, while layoutProgramView reads the same resource each time.
        float ratio = gapHeight / defaultLineSize;
        y = (int) (y * ratio);
        int height = (int) (programHeight * ratio);
        int maxLine = height / displayConfig.getLineHeight();
        if (maxLine == 0) {
            maxLine = 1;
        }
        view.setParamX(startPos);
        view.setParamY(y);
        view.setParamWidth(width);
        view.setParamHeight(height);
        view.setDetailUrl(detailUrl);
        view.setTextHeightPerLine(textHeight);
        holder.getNameView(holder)
                .setLines(maxLine);
        ViewGroup.LayoutParams reserveParams = holder.getReserveFlagView(holder)
                .getLayoutParams();
        // The reserve icon is a square one line high, padded from the display config; the progress
        // icon gets only its height set.
        reserveParams.width = (int) (displayConfig.getLineHeight());
        reserveParams.height = (int) (displayConfig.getLineHeight());
        holder.getReserveFlagView(holder)
                .setLayoutParams(reserveParams);
        int padding = (int) (displayConfig.getReserveButtonPadding());
        holder.getReserveFlagView(holder)
                .setPadding(padding, padding, padding, padding);

        ViewGroup.LayoutParams progressParams = holder.getProgressFlagView(holder)
                .getLayoutParams();
        progressParams.height = (int) (displayConfig.getLineHeight());
        holder.getProgressFlagView(holder)
                .setLayoutParams(progressParams);


        ViewGroup.LayoutParams curPP = view.getLayoutParams();
        // Width is the service column width from the display config, and height is recordMode rows
        // of rowHeight.
        curPP.width = (int) (displayConfig.getServiceWidth());
        curPP.height = (int) (program.getRecordMode() * gapHeight);
        view.setLayoutParams(curPP);

    }

    public void setCurrentTime(String currentTime) {
        this.currentTime = currentTime;
    }

    /**
     * Called with the detail URL stored on the tapped ProgramView.
     */
    public interface ProgramClickListener {
        public void onProgramClick(String detailUrl);
    }

    public class ProgramViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        private TextView nameView;
        private TextView startTimeView;
        /**
         * Set on each bind; a grayed-out program turns it off so taps are ignored.
         */
        private boolean clickable;
        private ImageView reserveFlagView;
        private ImageView progressFlagView;

        public ProgramViewHolder(View v) {
            super(v);
            // The holder itself handles clicks on the whole cell.
            v.setOnClickListener(this);
            this.nameView = (TextView) v.findViewById(R.id.program_name);
            this.startTimeView = (TextView) v.findViewById(R.id.program_starttime);
            this.reserveFlagView = (ImageView) v.findViewById(R.id.program_reserve_flag);
            this.progressFlagView = (ImageView) v.findViewById(R.id.program_progress_flag);
            clickable = true;
        }

        public void setClickable(boolean clickable) {
            this.clickable = clickable;
        }

        @Override
        public void onClick(View view) {
            if (clickable) {
                // The URL is read from the view, where bindProgramView stored the program's logo
                // URL as its detail URL.
                String url = ((ProgramView) view).getDetailUrl();
                clickListener.onProgramClick(url);
            }
        }

        /**
         * These getters return the fields of the holder passed in rather than of this one; callers
         * pass the same holder.
         */
        TextView getNameView(ProgramViewHolder holder) {
            return holder.nameView;
        }

        TextView getStartTimeView(ProgramViewHolder holder) {
            return holder.startTimeView;
        }

        ImageView getReserveFlagView(ProgramViewHolder holder) {
            return holder.reserveFlagView;
        }

        ImageView getProgressFlagView(ProgramViewHolder holder) {
            return holder.progressFlagView;
        }
    }

}
