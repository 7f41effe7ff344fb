package com.zennolor.avc.diga.main.activity;

import app.remote.MatomeListingRequest2;

// class starting task to load program list
class ProgramListLoader implements Runnable
{

	// constructor
	// RecListFragment		fragment	a fragment object
	// SummaryItem			summary		summary information
	// int					limit		limit
	// int					offset		offset
	// final String			genre		genre
	// final String			category	category
	ProgramListLoader(RecListFragment frag, RecListFragment.SummaryItem summ, int lim, int off, final String gnr, final String cat)
	{
		// The offset must be the index of this page's first program, because the callback adds the
		// page count to it to get the loaded count.
		fragment = frag;
		summaryItem = summ;
		limit = lim;
		offset = off;
		genre = gnr;
		category = cat;
	}
	
	// overridden function
	// start task to load
	@Override
	public void run()
	{
		// start task and store pending task
		RecListFragment.setPendingTask
		(
			this.fragment,
			RecListFragment.getRemoteApi(this.fragment).startPairing
			(
				this.summaryItem.summary.channelName,
				MatomeListingRequest2.digit3,
				this.limit,
				this.offset,
				RecListFragment.getDeviceId(this.fragment),
				this.genre,
				this.category,

				// set callback to receive result
				new ProgramListCallback(this)
			)
		);
	}

	/**
	 * These fields are read by ProgramListCallback when the result arrives.
	 */
	final RecListFragment.SummaryItem summaryItem;
	final RecListFragment fragment;
    final int limit;
    final int offset;
    final String genre;
    final String category;
}
