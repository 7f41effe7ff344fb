/*
 * Runs on the UI thread through runOnUiThread from ScheduleLoader and passes one built day to the
 * guide listener: the loader's date, rows and datetime, the loading flag as reset, the anchor
 * offset as maxWidth, the hour cells, and an index over every loaded key.
 */
package app.epg.reserve;

import java.util.ArrayList;

class ScheduleRenderer implements Runnable
{
        private final boolean loading;
        private final int offset;
        private final ArrayList renderRows;
    	private final ScheduleLoader loader;

		ScheduleRenderer(ScheduleLoader loader, boolean loading, int offset, ArrayList renderRows)
    	{
    		this.loader = loader;
    		this.loading = loading;
    		this.offset = offset;
    		this.renderRows = renderRows;
    	}
		
		@Override
		public void run()
		{
			if(EpgGridController.getGuideListener(loader.grid) != null)
			{
				// send handler
	        	EpgGridController.getGuideListener(loader.grid).onTimeRowsReady(
	        			true,
	        			loader.date,
	        			loading,
	        			offset,
	        			loader.rows,
	        			renderRows,
						loader.datetime,
                        EpgGridController.indexTimesFor(loader.grid)
	        	);
			}
		}
		
}
