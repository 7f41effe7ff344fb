package app.epg.reserve;

import app.ui.AppUtils;

import com.zennolor.avc.diga.main.MOJApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

/**
 * Load schedule cells for EPG
 */
class ScheduleLoader implements Runnable
{
    final EpgGridController grid;
    final String date;
    final String datetime;
    final ArrayList rows;
    final TreeSet keys;

    ScheduleLoader(EpgGridController grid, String date, String datetime, TreeSet keys, ArrayList rows)
    {
        this.grid = grid;
        this.date = date;
        this.datetime = datetime;
        this.keys = keys;
        this.rows = rows;
    }

    @Override
    public void run()
    {
        // When the listing is for the selected day, the selected time gets its own key and so its
        // own index.
        if(date.equals(datetime.substring(0, 8)))
        {
            keys.add(datetime);
        }

        // get date index (adds the day's hour keys to keys)
        HashMap<String, Integer> dateIndex = EpgGridController.buildTimeIndexFor(grid, date, keys);

        // add to current map, hour keys included, so the whole guide's index counts the rows this day has
        EpgGridController.getLoadedKeys(grid).addAll(keys);
        // link record cells
        EpgGridController.linkCellsFor(grid, rows, dateIndex);
        // layout cells
        EpgGridController.layoutCellsFor(grid, rows, dateIndex);

        // get integer date
        int dateKey = AppUtils.dateToInt(date);
        // get category
        ChannelRow category = EpgGridController.findSlotByStartFor(grid, dateKey);

        // check value
        if (EpgGridController.isLoading(grid)) {
            // set value
            category.selected = true;
        }

        // build time row
        ArrayList<PagingInfo> items = EpgGridController.buildTimeCellsFor(grid, date, dateIndex, category);

        // track total offset
        int totalWidth = grid.totalWidth(items);

        // set category for each item
        for (int i = 0; i < rows.size(); i++) {

            // get list
            ArrayList<ReservationDetail> cellRow = (ArrayList<ReservationDetail>) rows.get(i);

            for (int j = 0; j < cellRow.size(); j++) {
                // get cell
                ReservationDetail cell = cellRow.get(j);
                // set category
                cell.setCategory(category);
            }
        }

        // offset
        category.startOffset = totalWidth;
        
        // program rows
        category.programRows = rows;

        // get status
        boolean status = EpgGridController.isLoading(grid);
        int anchorPos = 0;

        if (!status)
        {
            // get row height
            float heightDp = EpgGridController.getScale(grid).getRowHeight();

            // set initial time position
            int visualPx = ((MOJApplication) EpgGridController.getActivity(grid).getApplicationContext()).getHourHeight();
            // Starts one full day, 24 times the hour height, to the left. Each hour cell's count
            // times the row height is then added back.
            int visualY = -1 * (visualPx * 24);

            anchorPos = visualY;

            for (int i = 0; i < items.size(); i++) {
                anchorPos = (int) (anchorPos + (items.get(i).getCount() * heightDp));
            }
        }

        // Runs on a worker thread, so the listener is called on the UI thread.
        EpgGridController.getActivity(grid).runOnUiThread(new ScheduleRenderer(this, status, anchorPos, items));

        // set category visible
        category.visible = true;

        // enqueue category
        EpgGridController.enqueueSlotFor(grid, category);

        // request slot load
        EpgGridController.startSlotThreadFor(grid);

        // restart load
        EpgGridController.restartLoadFor(grid);
    }
}
