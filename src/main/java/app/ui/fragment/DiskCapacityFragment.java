/*
 * Shows remaining recording hours and the last update time for the disks that DeviceDetailFragment
 * passes in the arguments bundle. Type "0" fills the HDD panel and any other type fills the
 * USB-HDD panel. A panel is made VISIBLE only when a disk of its kind is in the list.
 */
package app.ui.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennolor.avc.diga.main.activity.DeviceDetailFragment;
import com.zennolor.avc.diga.moj.R;

import app.ui.AppUtils;
import app.device2.DiskInfo;

import java.util.ArrayList;

public class DiskCapacityFragment extends Fragment {
	private ArrayList<DiskInfo> diskData;
	private final String hddTypeCode;
	private final String usbTypeCode;
	private boolean deviceType;

	private LinearLayout diskRemainLayout;
	private TextView diskRemainTitle;
	private TextView diskRemainHour;
	private TextView diskUpdateDate;
	private LinearLayout usbRemainLayout;
	private TextView usbRemainTitle;
	private TextView usbRemainHour;
	private TextView usbUpdateDate;

	public DiskCapacityFragment() {
		// "0" marks the built-in HDD; any other type value is treated as USB-HDD.
		hddTypeCode = "0";
		usbTypeCode = "1";
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_disk_capacity, container, false);
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		// The arguments and the disk list must both be present, since a null list fails at size()
		// below.
		diskData = AppUtils.cast(arguments.getSerializable(DeviceDetailFragment.DISK_DATA_LIST_KEY));
		deviceType = arguments.getBoolean(DeviceDetailFragment.SHOW_DEVICE_TYPE_KEY);

		diskRemainLayout = (LinearLayout) view.findViewById(R.id.hdd_remain_layout);
		diskRemainTitle = (TextView) view.findViewById(R.id.hdd_remain_title);
		diskRemainHour = (TextView) view.findViewById(R.id.hdd_remain_hour);
		diskUpdateDate = (TextView) view.findViewById(R.id.hdd_update_date);
		usbRemainLayout = (LinearLayout) view.findViewById(R.id.usbhdd_remain_layout);
		usbRemainTitle = (TextView) view.findViewById(R.id.usbhdd_remain_title);
		usbRemainHour = (TextView) view.findViewById(R.id.usbhdd_remain_hour);
		usbUpdateDate = (TextView) view.findViewById(R.id.usbhdd_update_date);

		// true selects the R.string.normal label, false the R.string.dr label; it fills the second
		// slot of the hour string.
		String recordMode = deviceType ? getResources().getString(R.string.normal) :
				getResources().getString(R.string.dr);
		// When several disks share a type, each later one overwrites the texts of the earlier one.
		for (int i = 0; i < diskData.size(); i++) {
			DiskInfo disk = diskData.get(i);
			//HDD
			if (hddTypeCode.equals(disk.type)) {
				diskRemainLayout.setVisibility(LinearLayout.VISIBLE);
				diskRemainTitle.setText(getResources().getString(R.string.hdd_remain));
				diskRemainHour.setText(String.format(
						getString(R.string.hour_string), disk.remainHour, recordMode));
				// updateDate needs at least 12 characters: characters 0–7 go to formatDateSlashes
				// and 8–11 to formatTimeHhmm, and a shorter string throws
				// StringIndexOutOfBoundsException.
				diskUpdateDate.setText(String.format(
						getString(R.string.disk_info_update_date), AppUtils.formatDateSlashes(
								disk.updateDate.substring(0, 8)) + " " + AppUtils.formatTimeHhmm(disk.updateDate
								.substring(8, 12))));
				//USB-HDD
			} else {
				usbRemainLayout.setVisibility(LinearLayout.VISIBLE);
				// A null disk name is shown as an empty string.
				usbRemainTitle.setText(String.format(
						getString(R.string.usbhdd_remain), disk.name == null ? "" : disk.name));
				usbRemainHour.setText(String.format(
						getString(R.string.hour_string), disk.remainHour, recordMode));
				usbUpdateDate.setText(String.format(
						getString(R.string.disk_info_update_date), AppUtils.formatDateSlashes(
								disk.updateDate.substring(0, 8)) + " " + AppUtils.formatTimeHhmm(disk.updateDate
								.substring(8, 12))));
			}
		}
		return view;
	}
}
