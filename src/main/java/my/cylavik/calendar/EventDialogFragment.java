/*
 * Shows a dialog listing the events in the shared birthday list that CalendarUtils.isEventOnDate
 * places on the given year, month and day. The list is filtered once, when the dialog is built,
 * and shown in a ListView through BirthdayArrayAdapter. Tapping a row dismisses the dialog and
 * opens ChildActivity with extras chosen by the event's type.
 */
package my.cylavik.calendar;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

import my.cylavik.BirthdayBean;
import my.cylavik.BirthdayViewModel;
import my.cylavik.ChildActivity;
import my.cylavik.MyBirthday;
import my.cylavik.R;
import my.cylavik.util.CalendarUtils;
import my.cylavik.view.adapter.BirthdayArrayAdapter;

public class EventDialogFragment extends DialogFragment {
    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";
    /**
     * Read from the arguments in onCreate; they stay 0 if none were set.
     */
    private int year, month, day;

    public static EventDialogFragment newInstance(int year, int month, int day) {
        EventDialogFragment fragment = new EventDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        args.putInt(ARG_MONTH, month);
        args.putInt(ARG_DAY, day);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            year = getArguments().getInt(ARG_YEAR);
            month = getArguments().getInt(ARG_MONTH);
            day = getArguments().getInt(ARG_DAY);
        }
    }

    /**
     * The shared list must already hold a value: a null from getValue() makes the loop throw. Each
     * event's birthday and the event itself go to isEventOnDate, so the matching rule lives there.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        BirthdayViewModel viewModel = ((MyBirthday) requireActivity().getApplication()).getSharedViewModel();
        
        // 篩選出當天的事件
        List<BirthdayBean> dayEvents = new ArrayList<>();
        ArrayList<BirthdayBean> mainDataList = viewModel.getMainDataList2().getValue();
        for (BirthdayBean event : mainDataList) {
            if (CalendarUtils.isEventOnDate(event.getBirthday(), year, month, day, event)) {
                dayEvents.add(event);
            }
        }

        // 使用 BirthdayArrayAdapter 顯示事件
        BirthdayArrayAdapter adapter = new BirthdayArrayAdapter(
            requireContext(),
            R.layout.view_list_item,
            dayEvents.toArray(new BirthdayBean[0]),  // 傳入實際的事件資料
            3,
            year
        );

        // 建立自定義布局
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_event_list, null);
        ListView listView = dialogView.findViewById(R.id.eventsListView);
        listView.setAdapter(adapter);

        // 設定點擊事件
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // 取得被點擊的事件
            BirthdayBean event = (BirthdayBean) parent.getItemAtPosition(position);
            
            // 關閉對話框
            dismiss();
            
            // 跳轉到詳細頁面
            Intent intent = new Intent(getActivity(), ChildActivity.class);
            // The name extra is set for every event type; the remaining extras depend on the type.
            intent.putExtra("name", event.getName());
            
            // Type 4 events open the holiday entry by row id. All other types open in view mode
            // with their row, contact and app ids, all as int, as the editor reads them.
            if (event.getEventType() == 4) {
                intent.putExtra("selectItem", 0);
                intent.putExtra("id_holiday", (int)event.getRowId());
            } else {
                intent.putExtra("action", "view");
                intent.putExtra("_id", (int)event.getRowId());
                intent.putExtra("contact_id", (int)event.getContactId());
                intent.putExtra("app_id", (int)event.getAppId());
                intent.putExtra("selectItem", 3);
            }
            
            startActivity(intent);
        });

        // The only button closes the dialog; opening an event is done by tapping its row.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setView(dialogView)
               .setPositiveButton(R.string.ok, (dialog, id) -> dialog.dismiss());
        return builder.create();
    }

}
